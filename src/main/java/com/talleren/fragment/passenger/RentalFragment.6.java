package com.talleren.fragment.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.adapter.RentalPackageListAdapter;
import com.talleren.delegate.CommunicationInterfaceBoth;
import com.talleren.dialogs.DateTimeDialog;
import com.talleren.dialogs.PackageInfoDialog;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.DirectionsJSONParser;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.ExtendedRentalResponseModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageListResponseModel;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.models.DistanceResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.LocationListActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class RentalFragment extends AbstractFragment {

    private GoogleMap mapBookCar;
    private Activity activity;
    private RadioButton rbTaxi;
    private RadioButton rbClassic;
    private RadioButton rbVip;
    private ImageButton ibtnRentalClassicInfo;
    private ImageButton ibtnRentalVIPInfo;
    private ImageView ivRentalCar2;
    private ImageView ivRentalCar3;
    private TextView txtCar2;
    private TextView txtCar3;
    private TextView txtCar2WithFare;
    private TextView txtCar3WithFare;
    private TextView txtCar2RentalFare;
    private TextView txtCar3RentalFare;
    private String carId;
    private Button btnBookNow;
    private boolean isGooglePlaceWidget = false;
    private int start = 0;
    private boolean loadMore = true;

    private ArrayList<RentalPackageResponseModel> rentalPackageList;
    private RentalPackageResponseModel rentalPackageResponseModel;
    private int listPosition = 0;
    private RentalPackageDetailResponseModel rentalPackageDetailResponseModel;
    private boolean isPackageDetailListViewed;

    private LinearLayout lnLayoutVehiclePackage;
    private LinearLayout lnLayoutPackage;
    public String tourId;
    private long eta;
    private BookingStatusResponseModel bookingStatusResponseModel;
    private DriverLocationModel driverLocationModel;

    private class RadioTaxiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // carId "1", "2" and "3" match the taxi, classic and VIP buttons; each listener checks
            // its own button and unchecks the other two.
            carId = "1";
            rbTaxi.setChecked(true);
            rbClassic.setChecked(false);
            rbVip.setChecked(false);
            // Details are fetched only once a package with a fare id is selected; before the first
            // page loads, only the car type changes.
            if (rentalPackageResponseModel != null &&
                    !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }

        }
    }

    private class RadioClassicClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            carId = "2";
            // Only the chosen car shows its plain and rental fare labels and its info button; the
            // other car shows its label with fare.
            ivRentalCar2.setSelected(true);
            ivRentalCar2.setFocusable(true);
            ivRentalCar2.setImageResource(R.drawable.img_rental_car_2_selected);
            ivRentalCar3.setImageResource(R.drawable.img_rental_car_3);
            ivRentalCar3.setSelected(false);
            ivRentalCar3.setFocusable(false);

            txtCar2.setVisibility(View.VISIBLE);
            txtCar2RentalFare.setVisibility(View.VISIBLE);
            txtCar2WithFare.setVisibility(View.GONE);

            txtCar3.setVisibility(View.GONE);
            txtCar3RentalFare.setVisibility(View.GONE);
            txtCar3WithFare.setVisibility(View.VISIBLE);

            ibtnRentalClassicInfo.setVisibility(View.VISIBLE);
            ibtnRentalVIPInfo.setVisibility(View.GONE);

            rbTaxi.setChecked(false);
            rbClassic.setChecked(true);
            rbVip.setChecked(false);
            if (rentalPackageResponseModel != null &&
                    !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }
        }
    }

    private class RadioVipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            carId = "3";
            ivRentalCar3.setSelected(true);
            ivRentalCar3.setFocusable(true);

            ivRentalCar2.setSelected(false);
            ivRentalCar2.setFocusable(false);
            ivRentalCar2.setImageResource(R.drawable.img_rental_car_2);
            ivRentalCar3.setImageResource(R.drawable.img_rental_car_3_selected);

            txtCar2.setVisibility(View.GONE);
            txtCar2RentalFare.setVisibility(View.GONE);
            txtCar2WithFare.setVisibility(View.VISIBLE);

            txtCar3.setVisibility(View.VISIBLE);
            txtCar3RentalFare.setVisibility(View.VISIBLE);
            txtCar3WithFare.setVisibility(View.GONE);

            ibtnRentalClassicInfo.setVisibility(View.GONE);
            ibtnRentalVIPInfo.setVisibility(View.VISIBLE);

            rbTaxi.setChecked(false);
            rbClassic.setChecked(false);
            rbVip.setChecked(true);

            if (rentalPackageResponseModel != null &&
                    !TextUtils.isEmpty(rentalPackageResponseModel.getRentalFareId())) {
                getRentalPackageDetailsApi(rentalPackageResponseModel.getRentalFareId());
            }
        }
    }

    private class RentalPackageApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            Logger.debug(result);
            // The server's HTML error page is treated as a failed call and is never handed to the
            // parser.
            if (result.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(activity
                        , activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser = new ResponseParser(activity);
                RentalPackageListResponseModel tempModel = responseParser.getRentalPackageResponseModel(result);

                ArrayList<RentalPackageResponseModel> tempModels = tempModel.getRentalFareLists();

                // A null list ends paging; the scroll listener only requests more while loadMore
                // is true.
                if (tempModels == null) {
                    loadMore = false;
                } else {
                    // On the first page only, the first package becomes the default selection, so
                    // the car type listeners can fetch its details before the user picks one.
                    if (start == 0 && !tempModels.isEmpty()) {
                        rentalPackageResponseModel = tempModel.getRentalFareLists().get(0);
                    }

                    // Only an empty first page disables booking; an empty later page falls through
                    // to the else branch, adds nothing and leaves booking enabled.
                    if (tempModels.size() == 0 && start == 0) {
                        Toast.makeText(activity, R.string.no_rental_msg, Toast.LENGTH_LONG).show();
                        btnBookNow.setEnabled(false);
                        btnBookNow.setClickable(false);
                        btnBookNow.setBackgroundResource(R.drawable.btn_book_reject);
                    } else {
                        btnBookNow.setEnabled(true);
                        btnBookNow.setClickable(true);
                        btnBookNow.setBackgroundResource(R.drawable.selector_book_car);

                        rentalPackageList.addAll(tempModels);
                        setAdapter();
                    }
                }
            }
        }
    }

    private class RentalPackageDetailsApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            Logger.debug(result);
            if (result.contains("<!DOCTYPE html><html><head>")) {
                Toast.makeText(activity
                        , activity.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                responseParser = new ResponseParser(activity);
                rentalPackageDetailResponseModel = responseParser.getRentalPackageDetailResponseModel(result);

                // A null detail model leaves the car info view as it was.
                if (rentalPackageDetailResponseModel != null) {
                    showInfoViewCarTypeWise();
                }
            }
        }
    }

    private class PackageRadioClick implements RentalPackageListAdapter.PackageRadioClickListener {
        @Override
        public void onPackageRadioSelection(RentalPackageResponseModel radioRentalPackageResponseModel) {
            setRentalPackageResponse(radioRentalPackageResponseModel);
        }
    }

    private class RentalPackageListScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            int nextPosition = firstVisibleItem + 1;
            // Fires when the last row is visible: first + 1 + visible > total is the same as first
            // + visible >= total, e.g. first 5, visible 5, total 10 gives 11 > 10.
            if ((nextPosition + visibleItemCount) > (totalItemCount)) {
                if (rentalPackageList != null) {
                    // Load the next page once at least a full page of new items has arrived
                    if (loadMore && rentalPackageList.size() - start > 9) {
                        listPosition = nextPosition;
                        // The next request's offset is the number of rows already held, e.g. 10
                        // rows loaded gives start = 10.
                        start = rentalPackageList.size();
                        getPackageApi();
                        // Cleared so that further scroll events can't start a second request for
                        // the same page.
                        loadMore = false;
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private class PackageInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing until package details have loaded; the dialog can't be cancelled by
            // back or outside touch.
            if (rentalPackageDetailResponseModel != null) {
                PackageInfoDialog packageInfoDialog = new PackageInfoDialog(activity,
                        rentalPackageDetailResponseModel);
                packageInfoDialog.show();
                packageInfoDialog.setCancelable(false);
            }
        }
    }

    private class PackageBackClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hidePackageInfoList();
        }
    }

    private class VehicleBackClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Goes back from the vehicle view to the package list and clears the detail flag.
            lnLayoutVehiclePackage.setVisibility(View.GONE);
            lnLayoutPackage.setVisibility(View.VISIBLE);
            isPackageDetailListViewed = false;
        }
    }

    private class ETACalculateApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            String status;

            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel = gson.fromJson(result, DistanceResponseModel.class);

                status = distanceResponseModel.getStatus();
                // Both error statuses only show a toast; no ETA is shown or stored for them.
                if (status.equalsIgnoreCase("ZERO_RESULTS") || status.equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() != null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {

                            displayETA(distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue());
                        }
                    }

                }

            } catch (Exception e) {

            }
        }
    }

    private class ETACalculateOneTimeApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            String status;

            Gson gson = new Gson();
            try {
                DistanceResponseModel distanceResponseModel = gson.fromJson(result, DistanceResponseModel.class);

                status = distanceResponseModel.getStatus();
                if (status.equalsIgnoreCase("ZERO_RESULTS") || status.equalsIgnoreCase("INVALID_REQUEST")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_LONG).show();
                } else {
                    if (distanceResponseModel.getRows().get(0).getElements().get(0).getStatus() != null && !distanceResponseModel.getRows().get(0).getElements().get(0).getStatus().equalsIgnoreCase("ZERO_RESULTS")) {
                        for (int i = 0; i < distanceResponseModel.getRows().get(0).getElements().size(); i++) {
                            // The duration value is read as seconds and turned into whole minutes
                            // by integer division, e.g. 150 gives 2; a value of 0 or 1 becomes 1.
                            eta = distanceResponseModel.getRows().get(0).getElements().get(0).getDuration().getValue();
                            if (eta > 1) {
                                eta = eta / 60;
                            } else {
                                eta = 1;
                            }
                        }
                    }
                    //  Calculate ETA
                    ApiCallAsyncTask apiCallAsyncTaskCalculateETA = AsyncTaskForRequest.getDistanceAsyncTask(driverLocationModel.getDriverDestinationLatitude(), driverLocationModel.getDriverDestinationLongitude(), driverLocationModel.getSlatitude(), driverLocationModel.getSlongitude(), activity, new ETACalculateApiCallResult());
                    apiCallAsyncTaskCalculateETA.setProgressBarVisible(false);
                    apiCallAsyncTaskCalculateETA.execute(apiCallAsyncTaskCalculateETA);
                }

            } catch (Exception e) {

            }
        }
    }

    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        boolean isQueuedJobRoute = false;

        ParserTask(boolean isQueueJob) {
            isQueuedJobRoute = isQueueJob;
        }

        // Parsing the data in non-ui thread
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                // Any parse failure is logged and yields null, which onPostExecute treats as no
                // route.
                jObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();
                routes = parser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            ArrayList<LatLng> points;
            PolylineOptions lineOptions = null;
            // Traversing through all the routes
            MarkerOptions markerOptions = new MarkerOptions();
            if (result != null) {
                if (!result.isEmpty()) for (int i = 0; i < result.size(); i++) {
                    points = new ArrayList<>();
                    lineOptions = new PolylineOptions();

                    List<HashMap<String, String>> path = result.get(i);

                    // Fetching all the points in i-th route
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        double lat = Double.parseDouble(point.get("lat"));
                        double lng = Double.parseDouble(point.get("lng"));
                        LatLng position = new LatLng(lat, lng);

                        points.add(position);
                    }

                    // Adding all the points in the route to LineOptions
                    lineOptions.addAll(points);
                    lineOptions.width(5);
                    // Queued job routes are red; other routes use the green button colour, and
                    // keep the default colour if the activity is gone.
                    if (!isQueuedJobRoute) {
                        if (activity != null)
                            lineOptions.color(activity.getResources().getColor(R.color.color_green_btn_press));
                    } else {
                        lineOptions.color(Color.RED);
                    }
                }
            }

            // lineOptions is rebuilt for every route, so only the last route is drawn; with no
            // routes nothing is added to the map.
            if (lineOptions != null) {
                mapBookCar.addPolyline(lineOptions);
            }
        }
    }

    private class DownloadTask extends AsyncTask<String, Void, String> {
        boolean isQueuedJobRoute = false;

        DownloadTask(boolean isQueuedJobRoute) {
            this.isQueuedJobRoute = isQueuedJobRoute;
        }

        @Override
        protected String doInBackground(String... url) {
            // On a download failure an empty string is passed on; the parser then fails on it,
            // returns null routes, and nothing is drawn.
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ParserTask parserTask = new ParserTask(isQueuedJobRoute);
            parserTask.execute(result);
        }
    }

    public class ExtendedTimeDialogDelegate implements CommunicationInterfaceBoth {
        @Override
        public void setCommunication(String message, String whichButton) {
            // Only an "ok" press, in any letter case, with a known tourId sends the extension; the
            // dialog message is passed as its value.
            if (whichButton.equalsIgnoreCase("ok")) {
                if (!TextUtils.isEmpty(tourId)) {
                    callExtendedPackageApi(tourId, message);
                }
            }
        }
    }

    private class ExtendedApiCallResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String result) {
            ExtendedRentalResponseModel extendedRentalResponseModel = responseParser.getExtendedRentalResponseModel(result);

            // Only a positive remaining time is applied; a null model or a remaining time of zero
            // or less leaves the running timer untouched.
            if (extendedRentalResponseModel != null && extendedRentalResponseModel.getRemainingTime() > 0) {
                Toast.makeText(activity, extendedRentalResponseModel.getMessage(), Toast.LENGTH_SHORT).show();
                // The old timer is removed before the booking times are replaced and the timer
                // restarts, so a single timer runs on the new values.
                removeExtendedRentalHandler();
                bookingStatusResponseModel.setArrivedAndWaitingTime(extendedRentalResponseModel.getArrivedAndWaitingTime());
                bookingStatusResponseModel.setPackageTimeInMillis(extendedRentalResponseModel.getPackageTimeInMillis());
                bookingStatusResponseModel.setRemainingTime(extendedRentalResponseModel.getRemainingTime());
                // Free waiting time is set to zero once the package is extended.
                bookingStatusResponseModel.setFreeWaitingTime(0);
                manageRentalPackageTimer();
            }
        }
    }

    private class ExtendTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showExtendTimeDialog();
        }
    }

    private class DateTimeInputListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            DateTimeDialog dateTimeDialog = new DateTimeDialog(activity);
            dateTimeDialog.show();
        }
    }

    private class favLocationIconClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Set before the location list opens. The list is started from the host activity, so
            // its result reaches the activity's onActivityResult with request code 1121.
            isGooglePlaceWidget = true;
            Intent intent = new Intent(activity, LocationListActivity.class);
            activity.startActivityForResult(intent, 1121);
        }
    }
}
