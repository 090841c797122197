/*
 * Lets the user pick one of eight place categories and look up listings for it around a chosen
 * point. On creation it reads a GPS fix, stores its coordinates, and reverse-geocodes them so the
 * address can be shown and kept in pickupPlace; the user can refresh from GPS or pick another
 * point through the Places autocomplete screen, which overwrites the same three fields. A category
 * tap turns those fields into a list request and runs it asynchronously. A non-empty result opens
 * BonPlansMapListActivity with the response and request as JSON extras; an empty one shows a toast
 * naming the category.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.ResultGeoCodeModel;
import com.talleren.model.BonPlansListRequestModel;
import com.talleren.model.BonPlansListResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AutoScrollViewPager;
import com.talleren.utils.BonPlansUtils;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.CommonUtils.LesBonPlansTypes;
import com.talleren.utils.GPSTracker;

public class BonPlansCategoryActivity extends AbstractFragmentActivity
{
	private Activity			activity;
	/**
	 * Pickup address, latitude and longitude shared by the GPS path, the autocomplete path and
	 * every category request; 0 and "" mean no usable location yet.
	 */
	private String				pickupPlace			= "";
	private double				pickupLatitude		= 0;
	private double				pickupLongitude		= 0;
	private AutoScrollViewPager	viewPager;
	private TextView			txtLesBonsPlans0, txtLesBonsPlans1, txtLesBonsPlans2, txtLesBonsPlans3, txtLesBonsPlans4, txtLesBonsPlans5, txtLesBonsPlans6,
			txtLesBonsPlans7, txtLocation;
	private ImageButton			ibtnLesBonsPlans0, ibtnLesBonsPlans1, ibtnLesBonsPlans2, ibtnLesBonsPlans3, ibtnLesBonsPlans4, ibtnLesBonsPlans5,
			ibtnLesBonsPlans6, ibtnLesBonsPlans7, ibtnCurrentLocation;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bon_plans_category);
		activity = this;
		// initUI must come before setTypeFace and setListeners because both dereference the views
		// it looks up.
		initUI();
		setStatusBar();
		setTypeFace();
		setListeners();
		// The first lookup runs without the progress dialog; the refresh button passes true
		// instead.
		setCurrentLocationAddress(false);
	}

	@Override
	public void initUI()
	{
		super.initUI();
		txtHeader.setText(getResources().getString(R.string.header_les_bons_plans));
		ibtnRight.setVisibility(View.INVISIBLE);
		ibtnLocation.setVisibility(View.GONE);
		txtNotificationCount.setVisibility(View.INVISIBLE);
		txtLesBonsPlans0 = (TextView) findViewById(R.id.txt_les_bons_plans_0);
		txtLesBonsPlans1 = (TextView) findViewById(R.id.txt_les_bons_plans_1);
		txtLesBonsPlans2 = (TextView) findViewById(R.id.txt_les_bons_plans_2);
		txtLesBonsPlans3 = (TextView) findViewById(R.id.txt_les_bons_plans_3);
		txtLesBonsPlans4 = (TextView) findViewById(R.id.txt_les_bons_plans_4);
		txtLesBonsPlans5 = (TextView) findViewById(R.id.txt_les_bons_plans_5);
		txtLesBonsPlans6 = (TextView) findViewById(R.id.txt_les_bons_plans_6);
		txtLesBonsPlans7 = (TextView) findViewById(R.id.txt_les_bons_plans_7);
		ibtnLesBonsPlans0 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_0);
		ibtnLesBonsPlans1 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_1);
		ibtnLesBonsPlans2 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_2);
		ibtnLesBonsPlans3 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_3);
		ibtnLesBonsPlans4 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_4);
		ibtnLesBonsPlans5 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_5);
		ibtnLesBonsPlans6 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_6);
		ibtnLesBonsPlans7 = (ImageButton) findViewById(R.id.ibtn_les_bons_plans_7);
		txtLocation = (TextView) findViewById(R.id.txt_location);
		ibtnCurrentLocation = (ImageButton) findViewById(R.id.ibtn_current_location);
	}

	private void setTypeFace()
	{
		txtLesBonsPlans0.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans1.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans2.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans3.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans4.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans5.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans6.setTypeface(typefaceRegularRound, Typeface.BOLD);
		txtLesBonsPlans7.setTypeface(typefaceRegularRound, Typeface.BOLD);
	}

	private void goToLesBonPlansListScreen(LesBonPlansTypes ePickupType)
	{
		// Each case forwards its own constant unchanged, so any other constant falls to default
		// and nothing happens.
		switch (ePickupType)
		{
			case AROUND_ME:
				goToLesBonPlansDetails(LesBonPlansTypes.AROUND_ME);
				break;
			case EVENTS:
				goToLesBonPlansDetails(LesBonPlansTypes.EVENTS);
				break;
			case SHOPPING_CENTERS:
				goToLesBonPlansDetails(LesBonPlansTypes.SHOPPING_CENTERS);
				break;
			case RESTAURANTS:
				goToLesBonPlansDetails(LesBonPlansTypes.RESTAURANTS);
				break;
			case BARS:
				goToLesBonPlansDetails(LesBonPlansTypes.BARS);
				break;
			case LOUNGES:
				goToLesBonPlansDetails(LesBonPlansTypes.LOUNGES);
				break;
			case HOTELS:
				goToLesBonPlansDetails(LesBonPlansTypes.HOTELS);
				break;
			case PHARMACIES:
				goToLesBonPlansDetails(LesBonPlansTypes.PHARMACIES);
				break;
			default:
				break;
		}
	}

	private void setListeners()
	{
		ibtnLesBonsPlans0.setOnClickListener(new LesBonPlans0ClickListener());
		ibtnLesBonsPlans1.setOnClickListener(new LesBonPlans1ClickListener());
		ibtnLesBonsPlans2.setOnClickListener(new LesBonPlans2ClickListener());
		ibtnLesBonsPlans3.setOnClickListener(new LesBonPlans3ClickListener());
		ibtnLesBonsPlans4.setOnClickListener(new LesBonPlans4ClickListener());
		ibtnLesBonsPlans5.setOnClickListener(new LesBonPlans5ClickListener());
		ibtnLesBonsPlans6.setOnClickListener(new LesBonPlans6ClickListener());
		ibtnLesBonsPlans7.setOnClickListener(new LesBonPlans7ClickListener());
		ibtnCurrentLocation.setOnClickListener(new CurrentLocationClickListener());
		txtLocation.setOnClickListener(new LocationSelectionClickListener());
	}

	private Location getCurrentLocation()
	{
		Location loc = null;
		// A new tracker is built on every call; the result can be null, which
		// setCurrentLocationAddress handles.
		GPSTracker tracker = new GPSTracker(activity);
		loc = tracker.getLocation();
		return loc;
	}

	private class LesBonPlans0ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.AROUND_ME);
		}
	}

	private class LesBonPlans1ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.EVENTS);
		}
	}

	private class LesBonPlans2ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.SHOPPING_CENTERS);
		}
	}

	private class LesBonPlans3ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.RESTAURANTS);
		}
	}

	private class LesBonPlans4ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.BARS);
		}
	}

	private class LesBonPlans5ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.LOUNGES);
		}
	}

	private class LesBonPlans6ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.HOTELS);
		}
	}

	private class LesBonPlans7ClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLesBonPlansListScreen(CommonUtils.LesBonPlansTypes.PHARMACIES);
		}
	}

	private void goToLesBonPlansDetails(LesBonPlansTypes lesBonPlansType)
	{
		// All four checks must pass before any request is sent. While the reverse geocode is
		// pending, the label shows the loading text but pickupPlace is still "", so taps get the
		// toast. A coordinate of exactly 0 is rejected like a missing one, and so is the
		// unknown-location placeholder set by ReverseGeoCodeApiCallResult.
		if (pickupLatitude != 0 && pickupLongitude != 0 && !TextUtils.isEmpty(pickupPlace) && !pickupPlace.trim().equalsIgnoreCase(activity.getString(R.string.unknown_location)))
		{
			BonPlansListRequestModel bonPlansListRequestModel = getLesBonPlansRequestModel(lesBonPlansType);
			if (bonPlansListRequestModel != null)
			{
				ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getLesBonPlansListApiTask(activity, 0, bonPlansListRequestModel, true,
						new LesBonPlansApiCallResult(bonPlansListRequestModel));
				apiCallAsyncTask.execute(apiCallAsyncTask);
			}
		}
		else
			displayToastMessage(activity.getString(R.string.please_check_location));
	}

	private BonPlansListRequestModel getLesBonPlansRequestModel(LesBonPlansTypes lesBonPlansType)
	{
		BonPlansListRequestModel bonPlansListRequestModel = new BonPlansListRequestModel();
		// The category id comes from the enum ordinal. The first constant sends a null id, and any
		// other sends its ordinal as text, so ordinal 3 becomes "3". Reordering LesBonPlansTypes
		// changes the ids sent.
		if (lesBonPlansType.ordinal() == 0)
			bonPlansListRequestModel.setBonPlanTypeId(null);
		else
			bonPlansListRequestModel.setBonPlanTypeId("" + lesBonPlansType.ordinal());
		bonPlansListRequestModel.setLatitude(pickupLatitude);
		bonPlansListRequestModel.setLongitude(pickupLongitude);
		return bonPlansListRequestModel;
	}

	private class LesBonPlansApiCallResult implements ApiCallAsyncTaskDelegate
	{
		/**
		 * The request is kept so the response can be forwarded with it and its category id can be
		 * recovered for the empty-result message.
		 */
		private BonPlansListRequestModel	bonPlansListRequestModel;

		public LesBonPlansApiCallResult(BonPlansListRequestModel requestModel)
		{
			this.bonPlansListRequestModel = requestModel;
		}

		@Override
		public void apiCallResult(String jsonObject)
		{
			BonPlansListResponseModel bonPlansListResponseModel = responseParser.getLesBonPlansListResponseModel(jsonObject);
			// A response that fails to parse, or that has no list, is dropped silently with no
			// toast.
			if (bonPlansListResponseModel != null && bonPlansListResponseModel.getBonPlansList() != null)
			{
				if (bonPlansListResponseModel.getBonPlansList().size() > 0)
				{
					Bundle bundle = new Bundle();
					// The address is read when the response arrives, so a location picked while
					// the call was running is the one passed on.
					bonPlansListRequestModel.setPickupPlace(pickupPlace);
					// Both models travel as JSON strings under these keys; the receiving screen
					// must read the same key names.
					bundle.putString("LES_BON_PLANS_LIST_JSON", new Gson().toJson(bonPlansListResponseModel).toString());
					bundle.putString("LES_BON_PLANS_REQUEST_JSON", new Gson().toJson(bonPlansListRequestModel).toString());
					goToActivity(activity, BonPlansMapListActivity.class, bundle);
				}
				else
				{
					// This reverses getLesBonPlansRequestModel: "3" parses back to 3, and a null
					// id maps to 0, the first ordinal. Either way showNoDataError gets the
					// ordinal.
					if (!TextUtils.isEmpty(bonPlansListRequestModel.getBonPlanTypeId()))
					{
						int categoryType = Integer.parseInt(bonPlansListRequestModel.getBonPlanTypeId());
						BonPlansCategoryActivity.this.showNoDataError(categoryType);
					}
					else
						BonPlansCategoryActivity.this.showNoDataError(0);
				}
			}
		}
	}

	private void callReverseGeoLocationApi(Double latitude, Double longitude, boolean showDialog)
	{
		// The Double arguments are unboxed for the zero tests, and the null checks run first, so a
		// null never reaches the unboxing. A zero coordinate skips the lookup, leaving the label
		// and pickupPlace as they were.
		if (latitude != null && longitude != null && latitude != 0 && longitude != 0)
		{
			ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getReverseGeoCodeFromMapApi(activity, latitude, longitude, new ReverseGeoCodeApiCallResult());
			apiCallAsyncTask.setProgressBarVisible(showDialog);
			apiCallAsyncTask.execute(apiCallAsyncTask);
		}
	}

	private void setCurrentLocationAddress(boolean showDialog)
	{
		Location location = getCurrentLocation();
		// A fix with either coordinate at 0 is treated as no fix. The stored coordinates are then
		// kept, and only a toast is shown.
		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0)
		{
			// The coordinates are stored at once, but pickupPlace is only replaced when the
			// reverse-geocode callback runs.
			txtLocation.setText(activity.getString(R.string.loading));
			pickupLatitude = location.getLatitude();
			pickupLongitude = location.getLongitude();
			callReverseGeoLocationApi(pickupLatitude, pickupLongitude, showDialog);
		}
		else
			displayToastMessage(activity.getString(R.string.please_check_location));
	}

	private class ReverseGeoCodeApiCallResult implements ApiCallAsyncTaskDelegate
	{
		@Override
		public void apiCallResult(String jsonObject)
		{
			// A null model, an empty or null result list, or the first result's formatted address
			// decides pickupPlace. Both failure cases store the unknown-location string, which
			// goToLesBonPlansDetails then refuses.
			GeoCodeModel geoCodeModel = responseParser.getGeoCodeModel(jsonObject);
			if (geoCodeModel == null)
			{
				pickupPlace = activity.getResources().getString(R.string.unknown_location);
				txtLocation.setText(pickupPlace);
			}
			else if (geoCodeModel.getResultGeoCodeList() != null && geoCodeModel.getResultGeoCodeList().size() > 0)
			{
				pickupPlace = ((ResultGeoCodeModel) geoCodeModel.getResultGeoCodeList().get(0)).getFormattedAddress();
				txtLocation.setText(pickupPlace);
			}
			else
			{
				pickupPlace = activity.getResources().getString(R.string.unknown_location);
				txtLocation.setText(pickupPlace);
			}
		}
	}

	private void goToLocationSelection()
	{
		try
		{
			// Any exception while building or starting the autocomplete intent is swallowed, so
			// the tap then does nothing.
			Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(activity);
			// Request code 1020 must match the check in onActivityResult.
			startActivityForResult(intent, 1020);
		}
		catch (Exception e)
		{}
	}

	private class CurrentLocationClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			setCurrentLocationAddress(true);
		}
	}

	private class LocationSelectionClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			goToLocationSelection();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The keyboard is hidden on every result, whatever the request code or outcome.
		hideKeyboard(txtLocation);
		if (requestCode == 1020)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Place mPlace = PlaceAutocomplete.getPlace(activity, data);
				// Only a place with coordinates updates the pickup state. Its address is taken
				// from autocomplete directly, with no reverse-geocode call, and a cancelled pick
				// leaves the previous location in place.
				if (mPlace.getLatLng() != null)
				{
					LatLng mLatLng = mPlace.getLatLng();
					pickupLatitude = mLatLng.latitude;
					pickupLongitude = mLatLng.longitude;
					pickupPlace = mPlace.getAddress().toString();
					txtLocation.setText(pickupPlace);
				}
			}
			else if (resultCode == PlaceAutocomplete.RESULT_ERROR)
			{
				PlaceAutocomplete.getStatus(activity, data);
			}
		}
	}

	private void showNoDataError(int category)
	{
		// The category number is turned into a display name by BonPlansUtils and put into the
		// formatted unavailable-data message.
		displayToastMessage(String.format(activity.getResources().getString(R.string.bon_plan_data_unavailable), BonPlansUtils.getCategoryName(category, activity)));
	}
}
