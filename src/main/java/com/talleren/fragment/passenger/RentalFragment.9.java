package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.CreditModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.models.ElementModel;
import com.talleren.models.RowsModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;
import java.util.ArrayList;
import java.util.Collections;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment{
		
    private Activity activity;
		
	private boolean isSearching = true;
	private Marker passengerMarker;
	private Marker pickupActiveTripMarker;
	private Marker carActiveTripMarker;
	private boolean isDriverEngaged = false;
	private String tripStatus = "";
	private double driverDestLat, driverDestLng;
	private Double driverLat;
	private Double driverLng;
	private boolean focusOnCar = true;
	private BookingStatusResponseModel bookingStatusResponseModel;
	private FocusOnCarCountDownTimer focusOnCarCountDownTimer;
	private long eta;

	private Double currentLatitude;
	private Double currentLongitude;
	private Double newLatitude;
	private Double newLongitude;

	private TextView txtInfoWindow;
	private ArrayList<Marker> carMarkerList;
	private String carId;

    private Button btnBookNow;
    public ImageButton ibtnSedan;
    public ImageButton ibtnHatchBack;
    public ImageButton ibtnSuv;

    private boolean isGooglePlaceWidget = false;

	private boolean isAddressLoaded = false;

	private int start = 0;


	/**
	 * handling marker click listener
	 */
	private class CarMarkerOnClickListener implements GoogleMap.OnMarkerClickListener{

		@Override
		public boolean onMarkerClick(Marker marker) {
			if (marker.equals(pickupActiveTripMarker)) {
				return true;
			}
			else if (marker.equals(passengerMarker)) {

				return true;
			}
			else if(marker != null){

				return true;
			}
			return true;
		}
	}

	/**
	 * handling marker info window
	 */
	private class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
		@Override
		public View getInfoWindow(Marker marker) {
			// Returning a non-null view replaces the whole info window. Returning null falls back
			// to getInfoContents, which also returns null, so the map draws its default window.
			View view = null;
			String reachingTime = "";
			// Branch order decides the text. The pickup marker wins over trip status, trip status
			// over the active-trip pair, and that pair over the passenger and car markers.
			if (marker.equals(pickupActiveTripMarker)) {

				reachingTime = calculateReachingTime(
						pickupActiveTripMarker.getPosition().latitude,
						pickupActiveTripMarker.getPosition().longitude,
						marker.getPosition().latitude,
						marker.getPosition().longitude);

				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int) CommonUtils.dpTopx(50, activity));
					txtReachingTime.setText(reachingTime);
				}

			}
			else if (tripStatus != null
					&& tripStatus.equalsIgnoreCase("started")) {
				reachingTime = getActivity().getResources().getString(
						R.string._running_trip);


				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}

			}
			else if (tripStatus != null
					&& (tripStatus.equalsIgnoreCase("pending")
							||  tripStatus.equalsIgnoreCase("new"))) {
				reachingTime = getActivity().getResources().getString(
						R.string.request_pending);

				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			else if(pickupActiveTripMarker != null && carActiveTripMarker != null){
				// calculate reaching time
				reachingTime = calculateReachingTime(
						pickupActiveTripMarker.getPosition().latitude,
						pickupActiveTripMarker.getPosition().longitude,
						carActiveTripMarker.getPosition().latitude,
						carActiveTripMarker.getPosition().longitude);


				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			else if (marker.equals(passengerMarker) && passengerMarker != null) {


				if(carMarkerList != null && !carMarkerList.isEmpty()) {
					LatLng firstMarkerPosition =  carMarkerList.get(0).getPosition();


					reachingTime = calculateReachingTime(
							passengerMarker.getPosition().latitude,
							passengerMarker.getPosition().longitude,
							firstMarkerPosition.latitude,
							firstMarkerPosition.longitude);


					if (getActivity() != null) {

						view = getActivity().getLayoutInflater().inflate(
								R.layout.item_min_reached, null);
						TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
						txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
						txtReachingTime.setText(reachingTime);
					}
				}
				else {
					// With no car markers, the text depends on whether a nearby-cars reply has
					// come back yet. isSearching is cleared by both branches of that reply.
					if(isSearching) {
						reachingTime = getActivity().getResources().getString(
								R.string.searching);
					}
					else {
						reachingTime = getActivity().getResources().getString(
								R.string.no_cars);
					}

					if (getActivity() != null) {

						view = getActivity().getLayoutInflater().inflate(
								R.layout.item_min_reached, null);
						TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
						txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
						txtReachingTime.setText(reachingTime);
					}
				}
			}
			else if(passengerMarker != null){

				reachingTime = calculateReachingTime(
						passengerMarker.getPosition().latitude,
						passengerMarker.getPosition().longitude,
						marker.getPosition().latitude,
						marker.getPosition().longitude);


				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			else {
				reachingTime = getActivity().getResources().getString(
						R.string.pickup_unknown);

				if (getActivity() != null) {

					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_min_reached, null);
					TextView txtReachingTime =(TextView) view.findViewById(R.id.txt_address);
					txtReachingTime.setWidth((int)CommonUtils.dpTopx(50,activity));
					txtReachingTime.setText(reachingTime);
				}
			}
			
			return view;
		}


		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}

	private class MapCenterRunnable implements Runnable {

		@Override
		public void run() {

			if (newLatitude != null) {

				setCurrentMarkerInCenter(newLatitude, newLongitude);

			} else {
				setCurrentMarkerInCenter(
						currentLatitude, currentLongitude);
			}

		}
	}

	private class MapBoundRunnable implements Runnable {

		private LatLngBounds.Builder builder;

		public MapBoundRunnable(LatLngBounds.Builder builder) {
			this.builder = builder;
		}

		@Override
		public void run() {

			boundToMap(builder);
		}
	}

    // Stores the raw reply and a rounded-up balance. A credit of 12.3 is saved as "13".
    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate{

        @Override
        public void apiCallResult (String result) {

            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            final Gson gson = new Gson();


            CreditModel creditModel = gson.fromJson(result, CreditModel.class);

            if (creditModel != null) {

                appPreferenceManager.setCreditDetailsData(result);


                int creditBalance = (int) Math.ceil(creditModel.getCredit());


                appPreferenceManager.setCreditBalance("" + creditBalance);

                // Menu item 4 gets the credit title only when the host is PassengerMenuActivity
                // and the stored role is "passenger".
                if(activity instanceof PassengerMenuActivity)
                {
                    if(appPreferenceManager.getUserRole()
                            .equalsIgnoreCase("passenger")){
                        ((PassengerMenuActivity) activity).setMenuTitle(4,
                                activity.getResources()
                                        .getString(R.string.talleren_credits)+"    "+activity.getResources()
                                        .getString(R.string.currency_name)+new AppPreferenceManager(activity)
                                        .getCreditBalance());
                    }

                }
            }

        }
    }


	/**
	 * get current car location
	 */
	private class GetNearbyCarsApiResultDelegate implements
			ApiCallAsyncTaskDelegate {

		private String carTypeId;

		/**
		 * carId is the car type that was queried. "1" selects the SUV button, "2" the hatchback,
		 * and any other value the sedan, whether or not cars were found.
		 */
		private GetNearbyCarsApiResultDelegate(String carId) {

			carTypeId = carId;
		}

		@Override
		public void apiCallResult(String result) {
			Logger.debug("Nearby Cars--->"+result);
			final ArrayList<NearbyCarsModel> nearbyCarsList = responseParser
					.getNearbyCarsModel(result);

			if (nearbyCarsList != null && !nearbyCarsList.isEmpty()) {

				if(carTypeId.equals("1")){
					ibtnSuv.setSelected(true);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(false);
				}else if(carTypeId.equals("2")){
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(true);
				}else{
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(true);
					ibtnHatchBack.setSelected(false);
				}

				// Cleared in both branches, so the info window stops showing the searching text.
				isSearching = false;
				
				// Only the first entry in the list, taken before the reverse, sets the driver
				// position. A driver whose status is not "free" counts as engaged and brings its
				// destination and remaining eta. Any parse or null failure here leaves the
				// previous values in place.
				try {

					driverLat =  Double.parseDouble(nearbyCarsList.get(0).getLatitude());
					driverLng =  Double.parseDouble(nearbyCarsList.get(0).getLongitude());

					if(!nearbyCarsList.get(0).getDriverStatus().equalsIgnoreCase("free")){
						eta = nearbyCarsList.get(0).getEta();
						driverDestLat = nearbyCarsList.get(0).getDestinationLatitude();
						driverDestLng = nearbyCarsList.get(0).getDestinationLongitude();
						isDriverEngaged = true;
					}
					else{
						isDriverEngaged = false;
					}
				} catch (Exception e1) {

				}
				
				Collections.reverse(nearbyCarsList);

				if (carMarkerList != null) {
					clearCarPins();
				}
                // Booking is enabled only on this path, when at least one car came back.
                btnBookNow.setEnabled(true);
                btnBookNow.setClickable(true);
				btnBookNow.setBackgroundResource(R.drawable.selector_book_car);


				// A place picked by the user takes precedence over the device location as the
				// pickup point.
				if(newLatitude != null){
					setCurrentLocationMarker(newLatitude, newLongitude);
				}
				else{
					setCurrentLocationMarker(currentLatitude, currentLongitude);
				}

				LatLngBounds.Builder builder = new LatLngBounds.Builder();

				for (final Marker marker : carMarkerList) {
					builder.include(marker.getPosition());
				}

				boundToMap(builder);

				if(!carMarkerList.isEmpty()) {
					ApiCallAsyncTask apiCallAsyncTaskCalculateETA;
					// A free driver is timed from the last car marker. An engaged driver is timed
					// from its current destination, and its remaining eta is added when the reply
					// arrives.
					if(!isDriverEngaged) {
						apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
								.getDistanceAsyncTask(newLatitude, newLongitude, carMarkerList.get(carMarkerList.size() - 1).getPosition().latitude,
										carMarkerList.get(carMarkerList.size() - 1).getPosition().longitude,
										activity, new ETANearByApiCallResult());
					}
					else{
						apiCallAsyncTaskCalculateETA = AsyncTaskForRequest
								.getDistanceAsyncTask(newLatitude, newLongitude, driverDestLat,
										driverDestLng, activity,
										new ETANearByApiCallResult());
					}
					apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
					apiCallAsyncTaskCalculateETA
							.execute(apiCallAsyncTaskCalculateETA);
				}

			} else {

				if(carTypeId.equals("1")){
					ibtnSuv.setSelected(true);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(false);
				}else if(carTypeId.equals("2")){
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(false);
					ibtnHatchBack.setSelected(true);
				}else{
					ibtnSuv.setSelected(false);
					ibtnSedan.setSelected(true);
					ibtnHatchBack.setSelected(false);
				}

				isSearching = false;

				// An empty reply clears the marker list, so the info window falls back to the
				// no-cars or searching text.
				if (carMarkerList != null && !carMarkerList.isEmpty()) {
					carMarkerList.clear();
				}
				setCurrentLocationMarker(newLatitude, newLongitude);

				txtInfoWindow.setText(activity.getResources().getString(R.string.no_cars));

			}

		}
	}
	/**
	 * api call for distance calculate
	 */
	private class ETANearByApiCallResult implements
			ApiCallAsyncTaskDelegate {

		@Override
		public void apiCallResult(String response) {

			final Gson gson = new Gson();

			try {

				DistanceResponseModel distanceResponseModel = gson
						.fromJson(response,
								DistanceResponseModel.class);

				// For these two statuses a toast is shown and the info text is left as it was.
				if (distanceResponseModel.getStatus().equalsIgnoreCase("ZERO_RESULTS") 
						|| distanceResponseModel.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {

					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.error_occured),
							Toast.LENGTH_LONG).show();

				} else {
					
					// A missing or ZERO_RESULTS element status returns silently, keeping the
					// earlier text.
					if(distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() == null || distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")){
						return;
					}

					// The sum starts at 1 and is then divided to whole minutes. For one element of
					// 299 s, (1 + 299) / 60 = 5. Anything under 59 s gives 0.
					int totalTime = 1;

					for (int i = 0; i < distanceResponseModel.getRows().get(0)
							.getElements().size(); i++) {
						totalTime = totalTime
								+ distanceResponseModel.getRows().get(0)
										.getElements().get(0).getDuration().getValue();
					}

					// seconds to minutes
					totalTime = totalTime / 60;
					
					// eta is in milliseconds. An engaged driver with eta 600000 adds 600000 / 1000
					// / 60 = 10 minutes.
					if(eta > 0 && isDriverEngaged){
						totalTime = totalTime + (int)(eta/1000/60);
					}


					String reachingTime = totalTime + " minutes "
							+ getActivity().getResources().getString(R.string.away);

					// Zero minutes shows a separate string instead of "0 minutes".
					if (totalTime == 0) {
						reachingTime = getActivity().getResources().getString(
								R.string.away_1);
					}
					
					txtInfoWindow.setText(reachingTime);
				}

			} catch (Exception exception) {

			}

		}

	}
    /**
     * handle call driver click
     */
    private class CallDriverOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if(bookingStatusResponseModel != null ){
                if(bookingStatusResponseModel.getDriverNumber() != null && !bookingStatusResponseModel.getDriverNumber().equalsIgnoreCase("")){
                    // ACTION_CALL dials immediately and needs the CALL_PHONE permission. A null or
                    // empty driver number shows a dialog instead.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:"+bookingStatusResponseModel.getDriverNumber()));
                    activity.startActivity(callIntent);
                }else{
                    showDialog(activity.getResources().getString(R.string.driver_number_unavailable),"",false);
                }

            }


        }
    }
	private class ApiErrorOkButtonListener implements
			AlertDialogMessage.AlertDialogListener {

		@Override
		public void onAlertDialogOkButtonListener() {

		}

	}
    /**
     * handle click of address field
     */
    private class addressTextViewClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
    	
            try {
                  // The flags are reset before the picker opens so the screen shows the searching
                  // state until a place is loaded. The result comes back under request code 1020.
                  isGooglePlaceWidget = true;
                  txtInfoWindow.setText(activity.getResources().getString(R.string.searching));
                  isAddressLoaded = false;
        
                  Intent intent = new PlaceAutocomplete.IntentBuilder(1)
                        .build(activity);
                  startActivityForResult(intent, 1020);


            } catch (GooglePlayServicesRepairableException e) {
            } catch (GooglePlayServicesNotAvailableException e) {
            }
        }
    }

	/**
	 * timer to change camera focus from map to car after specified seconds
	 * 
	 */
	private class FocusOnCarCountDownTimer extends CountDownTimer{


		public FocusOnCarCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			
			focusOnCar = true;
			
			if (carActiveTripMarker!=null) {
				animateCameraOnMarker(carActiveTripMarker.getPosition());
			}
		}
		
	}
	
	private class MapOverlayOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			if (focusOnCarCountDownTimer != null) {
				focusOnCarCountDownTimer.cancel();
			}
			
			// Each touch restarts a single 10 s countdown, and the interval equals the duration,
			// so the camera returns to the car 10 s after the last touch.
			focusOnCarCountDownTimer = new FocusOnCarCountDownTimer(10000,10000);
			focusOnCarCountDownTimer.start();

			if (carActiveTripMarker != null) {
				carActiveTripMarker.showInfoWindow();
			}

			// Always returns false so the touch still reaches the map underneath.
			switch (event.getAction()) {

			default:
				return false;
			}

		}
	}
	
	
	private DriverLocationModel driverLocationModel;

	/**
	 * driver location api response parser class
	 */
		private class DriverLocationApiCallResult implements
				ApiCallAsyncTaskDelegate {
	
			@Override
			public void apiCallResult(String response) {
				
				final DriverLocationModel driverLocationModel = responseParser
						.getDriverLocationModel(response);
	
				// An empty tour id or "-1" means no active trip, and the reply is ignored.
				if (driverLocationModel != null && !TextUtils.isEmpty(driverLocationModel.getTourId())
						&& !driverLocationModel.getTourId().trim().equalsIgnoreCase("-1")) {
									handleTripStatusResponse(response, true);
				}
	
			}
		}
	
		/**
		 * 	class for count down timer to get status of trip after few seconds
		 */
		private class DriverLocationApiCountDownTimer extends CountDownTimer{
	
			public DriverLocationApiCountDownTimer(long milliSecond,
					long countDownInterval) {
				super(milliSecond, countDownInterval);
			}
	
			@Override
			public void onFinish() {
				// The location API is called on every tick and again at finish, so one countdown
				// issues several requests.
				callDriverLocationApi();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				callDriverLocationApi();
			}
	
		} 
	}
