package com.talleren.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over plain strings: the country dial codes, or the hour and minute numbers of
 * the date-time dialogs. getItem returns the string itself, which callers read back through
 * Spinner.getSelectedItem().toString().
 */
public class CountryCodeAdapter extends ArrayAdapter<String> {

	public CountryCodeAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
