/*
 * Shows the fare details of one rental package in a dialog, read from the response model passed to
 * the constructor. Once the dialog is created, onCreate prepares the window and content view, then
 * initUI finds the views, loads the font, attaches the close listener, applies the typeface and
 * fills every label through setData. The close button only dismisses the dialog, and nothing is
 * reported back to the caller.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;

import java.text.NumberFormat;

public class PackageInfoDialog extends Dialog {
	private Activity activity;
	private double toll = 0.0, tips = 0.0;
	private ApiCallAsyncTaskDelegate delegate;
	private RentalPackageDetailResponseModel packageResponseModel;
	private TextView txtAddTime, txtAddCharge, txtPkgDes;
	private TextView txtAddTimeVal, txtAddChargeVal, txtPkgDesVal,
			txtVehicleName;
	private ImageButton ibtnClose;
	private AppPreferenceManager appPreferenceManager;
	private Typeface typeFaceGeosansLight;
	private NumberFormat formatter;

	/**
	 * The model is only stored here; its fare details are read later, when setData runs from
	 * onCreate.
	 */
	public PackageInfoDialog(Activity activity,RentalPackageDetailResponseModel packageData) {
		super(activity);
		this.activity = activity;
		packageResponseModel = packageData;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		formatter = ApplicationController.getNumberFormatter();

		// The no-title feature has to be requested before setContentView, because Android refuses
		// window features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_package_info);
		appPreferenceManager = new AppPreferenceManager(activity);
		// A color of 0 is fully transparent, so only the rounded shapes drawn by the layout show,
		// not the default dialog frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		initUI();
	}

	private void initUI() {
		txtAddTime = (TextView) findViewById(R.id.txt_add_time);
		txtAddCharge = (TextView) findViewById(R.id.txt_add_dis);
		txtPkgDes = (TextView) findViewById(R.id.txt_pkg_desc);

		txtAddTimeVal = (TextView) findViewById(R.id.txt_add_time_value);
		txtAddChargeVal = (TextView) findViewById(R.id.txt_add_dis_value);
		txtPkgDesVal = (TextView) findViewById(R.id.txt_pkg_desc_value);
		ibtnClose = (ImageButton) findViewById(R.id.ibtn_close);
		txtVehicleName = (TextView) findViewById(R.id.txt_vehicle_name);
		// The font is read from the application's assets each time the dialog is created, before
		// the typeface step uses it.
		typeFaceGeosansLight = Typeface.createFromAsset(activity
				.getApplicationContext().getAssets(),
				"VarelaRound-Regular.ttf");
		// These three calls rely on every field above being looked up first, since each one
		// dereferences the views and would throw if run before the lookups.
		setListener();
		setTypeface();
		setData();
	}

	private void setData() {

		// TextUtils.isEmpty also accepts null, so a missing car type id skips the mapping and the
		// vehicle name keeps whatever text the layout gave it.
		if (!TextUtils.isEmpty(packageResponseModel.getRentalFareDetails().getCarTypeId())) {

			// The id is trimmed before comparing, so " 2 " still selects the classic label; any id
			// other than 1, 2 or 3 sets no text.
			if (packageResponseModel.getRentalFareDetails().getCarTypeId().trim()
					.equalsIgnoreCase("1")) {
				txtVehicleName.setText(activity.getString(R.string.taxi));
			} else if (packageResponseModel.getRentalFareDetails().getCarTypeId()
					.trim().equalsIgnoreCase("2")) {
				txtVehicleName.setText(activity.getString(R.string.classic));
			} else if (packageResponseModel.getRentalFareDetails().getCarTypeId()
					.trim().equalsIgnoreCase("3")) {
				txtVehicleName.setText(activity.getString(R.string.vip));
			}
		}

		String totalMin = packageResponseModel.getRentalFareDetails()
				.getRentalHours();
		String totalKM = packageResponseModel.getRentalFareDetails()
				.getRentalKilometer();

		// The description is written only when both hours and kilometers are present; otherwise
		// the label keeps its layout text.
		if (!TextUtils.isEmpty(totalMin) && !TextUtils.isEmpty(totalKM)) {

			txtPkgDes
					.setText(DateUtils.calculateRentalDuration(totalMin,activity)
							+ "\n"
							+ String.format(
									activity.getString(R.string.format_hours_km),
									totalKM));

		}

		// The three fare values are passed as they come from the model into the same fare format
		// string, with no number formatting of their own.
		txtPkgDesVal.setText(String.format(
				activity.getString(R.string.formatted_fare),
				packageResponseModel.getRentalFareDetails().getRentalCharges()));

		txtAddChargeVal
				.setText(String.format(activity
						.getString(R.string.formatted_fare),
						packageResponseModel.getRentalFareDetails()
								.getRentalAdditionalKilometerCharges()));
		txtAddCharge.setText(R.string.additional_km);
		txtAddTime.setText(R.string.additional_minutes);
		txtAddTimeVal
				.setText(String.format(activity
						.getString(R.string.formatted_fare),
						packageResponseModel.getRentalFareDetails()
								.getRentalAdditionalMinuteCharges()));
	}

	private void setListener() {
		ibtnClose.setOnClickListener(new CancelOnClickListener());
	}

	private void setTypeface() {
		txtAddCharge.setTypeface(typeFaceGeosansLight);
		txtAddTime.setTypeface(typeFaceGeosansLight);
		txtPkgDes.setTypeface(typeFaceGeosansLight);
	}

	/**
	 * Dismissing is the only action, so closing the dialog has no other effect.
	 */
	private class CancelOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	}

}
