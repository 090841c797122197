package com.talleren;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talleren.ui.AbstractFragmentActivity;

/**
 * Help page of the settings: how to use the app, for a driver when the extra "is_driver" is true,
 * otherwise for a passenger.
 */
public class HelpActivity extends AbstractFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initUI();
		setStatusBar();
	}

	@Override
	public void initUI() {
		super.initUI();
		ibtnRight.setVisibility(View.INVISIBLE);
		txtHeader.setText(getString(R.string.help));
		boolean isDriver = getIntent().getBooleanExtra("is_driver", false);
		((TextView) findViewById(R.id.txt_help)).setText(isDriver ? R.string.help_text_driver : R.string.help_text_passenger);
	}
}
