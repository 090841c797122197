/*
 * Feeds an AutoCompleteTextView with place suggestions. The widget calls getFilter; the filter's
 * performFiltering runs the blocking Places query in getAutocomplete off the UI thread, and
 * publishResults swaps in the list that getCount, getItem and getView read from. When a suggestion
 * is chosen, its full text is what goes into the field.
 */
package com.talleren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talleren.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of an AutoCompleteTextView, fetched from the Places Geo Data API for the typed text
 * and shown with their primary and secondary texts. The bounds bias the results and may be null.
 */
public class AddressAutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

	/**
	 * Replaced as a whole by publishResults rather than changed in place; the ArrayAdapter's own
	 * list stays empty, which is why getCount and getItem are overridden.
	 */
	private List<AutocompletePrediction> resultList = new ArrayList<AutocompletePrediction>();
	private GoogleApiClient googleApiClient;
	private LatLngBounds bounds;
	private AutocompleteFilter placeFilter;

	public AddressAutoCompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds,
			AutocompleteFilter filter) {
		// A built-in two-line row: getView puts the primary text in text1 and the secondary text
		// in text2.
		super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
		this.googleApiClient = googleApiClient;
		this.bounds = bounds;
		this.placeFilter = filter;
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public AutocompletePrediction getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent inflates or reuses the row, and both texts are then set from the prediction.
		View row = super.getView(position, convertView, parent);
		AutocompletePrediction item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.getPrimaryText(null));
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getSecondaryText(null));
		return row;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Runs on the filter's own thread, so the query may block.
				if (constraint != null) {
					List<AutocompletePrediction> predictions = getAutocomplete(constraint);
					results.values = predictions;
					results.count = predictions.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Zero results empty the list and tell the view its data is no longer valid.
				if (results != null && results.count > 0) {
					resultList = (List<AutocompletePrediction>) results.values;
					notifyDataSetChanged();
				} else {
					resultList = new ArrayList<AutocompletePrediction>();
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// Decides the text placed in the field when a row is picked: the prediction's full
				// text rather than the object's toString.
				return resultValue instanceof AutocompletePrediction
						? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
			}
		};
	}

	/**
	 * Asks the Places API for the suggestions of the text; an empty list when the query fails.
	 */
	private List<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
		List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
		// await blocks until the API answers, which is why this runs only from performFiltering.
		AutocompletePredictionBuffer buffer = Places.GeoDataApi
				.getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter).await();
		if (buffer.getStatus().isSuccess()) {
			for (AutocompletePrediction prediction : buffer)
				predictions.add(prediction);
		} else {
			Logger.error("Place autocomplete failed: " + buffer.getStatus().toString());
		}
		// The buffer is released on both paths, after its predictions have been read.
		buffer.release();
		return predictions;
	}
}
