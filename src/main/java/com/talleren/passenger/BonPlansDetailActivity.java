/*
 * Shows the detail screen for one bon plan that arrives as JSON in the launching intent: it parses
 * the plan, fills in the description, website, phone and discount, builds a photo pager and the
 * weekly opening hours, and pins the plan's location on a map. onCreate fixes the order: initUI
 * binds the views and requests the map, getIntentData parses the model, setData fills the views,
 * and setListener wires the two click handlers. The map and the model meet through the googleMap
 * field, which GoogleMapSetup sets once the map is ready. Both that callback and a delayed task in
 * setData try to place the marker, so whichever runs with both the map and the model available
 * draws it. Opening hours reach seven per-day setters through setWorkingHoursData. The taxi row
 * forwards the same JSON and pickup location to the pickup confirmation screen.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talleren.R;
import com.talleren.adapter.BonPlanDetailViewPagerAdapter;
import com.talleren.model.BonPlansDateModel;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AutoScrollViewPager;
import com.talleren.utils.BonPlansDateUtils;

import java.util.ArrayList;

public class BonPlansDetailActivity extends AbstractFragmentActivity {
    private Activity activity;
    /**
     * For each weekday there is a status view, shown only when that day gets no hours, plus a
     * morning range view and an evening range view that the per-day setters fill.
     */
    private TextView txtWebsite, txtPhoneNumber, txtDescription, txtMondayStatus, txtMondayMorningTime, txtMondayEveningTime,
            txtTuesdayStatus, txtTuesdayMorningTime, txtTuesdayEveningTime, txtWednesdayStatus, txtWednesdayMorningTime,
            txtWednesdayEveningTime, txtThursdayStatus, txtThursdayMorningTime, txtThursdayEveningTime, txtFridayStatus,
            txtFridayMorningTime, txtFridayEveningTime, txtSaturdayStatus, txtSaturdayMorningTime, txtSaturdayEveningTime,
            txtSundayStatus, txtSundayMorningTime, txtSundayEveningTime, txtGetMeWithTaxi, txtTallerenDiscount;
    private RelativeLayout rltLayoutTaxi, rltLayoutWithDiscount;
    /**
     * Parsed from the intent extra; stays null when the extra is missing or empty, and then
     * setData writes nothing into the views.
     */
    private BonPlansResponseModel bonPlansResponseModel;
    private AutoScrollViewPager viewPager;
    private BonPlanDetailViewPagerAdapter lesBonPlanViewPagerAdapter;
    /**
     * Null until GoogleMapSetup receives the map; the marker code checks this field before
     * drawing.
     */
    private GoogleMap googleMap;
    /**
     * The raw JSON is kept alongside the parsed model so BookClickListener can forward it
     * unchanged; the pickup location is only forwarded, never read here.
     */
    private String lesBonPlansJson, lesBonPlanPickupLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bon_plans_detail);
        activity = this;
        // initUI and getIntentData must both run before setData, because setData writes into the
        // bound views and the pager and reads the parsed model.
        initUI();
        getIntentData();
        setData();
        // Listeners read the fields only when clicked, so they see whatever getIntentData stored.
        setListener();
    }

    private void setListener() {
        rltLayoutTaxi.setOnClickListener(new BookClickListener());
        txtPhoneNumber.setOnClickListener(new CallClickListener());
    }

    @Override
    public void initUI() {
        super.initUI();

        // The notification badge inherited from AbstractFragmentActivity is hidden on this screen.
        txtNotificationCount.setVisibility(View.GONE);
        txtWebsite = (TextView) findViewById(R.id.txt_website);
        txtPhoneNumber = (TextView) findViewById(R.id.txt_phone_number);
        txtDescription = (TextView) findViewById(R.id.txt_description);
        txtMondayStatus = (TextView) findViewById(R.id.txt_monday_status);
        txtMondayMorningTime = (TextView) findViewById(R.id.txt_monday_morning_time);
        txtMondayEveningTime = (TextView) findViewById(R.id.txt_monday_evening_time);
        txtTuesdayStatus = (TextView) findViewById(R.id.txt_tuesday_status);
        txtTuesdayMorningTime = (TextView) findViewById(R.id.txt_tuesday_morning_time);
        txtTuesdayEveningTime = (TextView) findViewById(R.id.txt_tuesday_evening_time);
        txtWednesdayStatus = (TextView) findViewById(R.id.txt_wednesday_status);
        txtWednesdayMorningTime = (TextView) findViewById(R.id.txt_wednesday_morning_time);
        txtWednesdayEveningTime = (TextView) findViewById(R.id.txt_wednesday_evening_time);
        txtThursdayStatus = (TextView) findViewById(R.id.txt_thursday_status);
        txtThursdayMorningTime = (TextView) findViewById(R.id.txt_thursday_morning_time);
        txtThursdayEveningTime = (TextView) findViewById(R.id.txt_thursday_evening_time);
        txtFridayStatus = (TextView) findViewById(R.id.txt_friday_status);
        txtFridayMorningTime = (TextView) findViewById(R.id.txt_friday_morning_time);
        txtFridayEveningTime = (TextView) findViewById(R.id.txt_friday_evening_time);
        txtSaturdayStatus = (TextView) findViewById(R.id.txt_saturday_status);
        txtSaturdayMorningTime = (TextView) findViewById(R.id.txt_saturday_morning_time);
        txtSaturdayEveningTime = (TextView) findViewById(R.id.txt_saturday_evening_time);
        txtSundayStatus = (TextView) findViewById(R.id.txt_sunday_status);
        txtSundayMorningTime = (TextView) findViewById(R.id.txt_sunday_morning_time);
        txtSundayEveningTime = (TextView) findViewById(R.id.txt_sunday_evening_time);
        txtGetMeWithTaxi = (TextView) findViewById(R.id.txt_get_me_with_taxi);
        txtTallerenDiscount = (TextView) findViewById(R.id.txt_talleren_discount);
        rltLayoutTaxi = (RelativeLayout) findViewById(R.id.rlt_layout_taxi);
        rltLayoutWithDiscount = (RelativeLayout) findViewById(R.id.rlt_layout_with_discount);

        viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
        // Auto-scroll is configured here with a 5000 ms interval, before setData gives the pager
        // its adapter.
        viewPager.startAutoScroll();
        viewPager.setInterval(5000);
        viewPager.setBorderAnimation(false);
        viewPager.setCycle(true);
        viewPager.setStopScrollWhenTouch(true);

        // From API 19 (KitKat) on, FLAG_LAYOUT_NO_LIMITS lets the window content extend beyond the
        // screen decorations, such as under the status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        // The layout must contain the mapView fragment; findFragmentById returns null otherwise
        // and the next line would throw. getMapAsync delivers the map later to
        // GoogleMapSetup.onMapReady.
        final SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);
        supportMapFragment.getMapAsync(new GoogleMapSetup());
    }

    private void getIntentData() {
        if (getIntent() != null) {
            // These two keys match the ones BookClickListener writes when it starts the next
            // screen.
            lesBonPlansJson = getIntent().getStringExtra("LES_BON_PLANS_DETAILS_JSON");
            lesBonPlanPickupLocation = getIntent().getStringExtra("LES_BON_PLANS_PICKUP_LOCATION");

            // Parsing happens only for non-empty JSON, so an absent or empty extra leaves
            // bonPlansResponseModel null.
            if (!TextUtils.isEmpty(lesBonPlansJson)) {
                bonPlansResponseModel = responseParser.getLesBonPlansResponseModel(lesBonPlansJson);
            }
        }
    }

    /**
     * With a null model the whole body is skipped. The views then keep their layout defaults, and
     * the delayed marker task is never posted.
     */
    private void setData() {
        if (bonPlansResponseModel != null) {
            setAutScrollPagerAdapter();
            manageOpeningAndClosingDates();

            if (!TextUtils.isEmpty(bonPlansResponseModel.getDescription())) {
                txtDescription.setText(bonPlansResponseModel.getDescription());
            }
            if (!TextUtils.isEmpty(bonPlansResponseModel.getWebsite())) {
                txtWebsite.setText(bonPlansResponseModel.getWebsite());
            } else {
                txtWebsite.setText(activity.getString(R.string.website_na));
            }
            if (!TextUtils.isEmpty(bonPlansResponseModel.getPhoneNo())) {
                // The shown number has a space between the code and the number, while
                // CallClickListener dials them joined. For example, code "+33" and number
                // "600000000" display as "+33 600000000" but dial as "tel:+33600000000".
                txtPhoneNumber.setText(bonPlansResponseModel.getPhoneNoCode() + " " + bonPlansResponseModel.getPhoneNo());
            } else {
                txtPhoneNumber.setText(activity.getString(R.string.phone_na));
            }

            // The discount and taxi block is adjusted only for roles other than "operator" and
            // "business owner", compared case-insensitively; for those two roles the views keep
            // their layout visibility.
            if (!(appPreferenceManager.getUserRole().equalsIgnoreCase("operator") ||
                    appPreferenceManager.getUserRole().equalsIgnoreCase("business owner"))) {
                // A positive discount shows the discount layout and hides the taxi label with
                // INVISIBLE, so the label still keeps its space. For a discount of 10, the text is
                // the minus-symbol string, then 10, then the per_off string.
                if (bonPlansResponseModel.getBonDiscount() > 0) {
                    rltLayoutWithDiscount.setVisibility(View.VISIBLE);
                    txtGetMeWithTaxi.setVisibility(View.INVISIBLE);

                    txtTallerenDiscount.setText(activity.getString(R.string.symbol_minus) + bonPlansResponseModel.getBonDiscount() +
                            activity.getString(R.string.per_off));
                    txtTallerenDiscount.setVisibility(View.VISIBLE);
                } else {
                    rltLayoutWithDiscount.setVisibility(View.GONE);
                    txtGetMeWithTaxi.setVisibility(View.VISIBLE);
                }
            }

            // The map arrives asynchronously through GoogleMapSetup, so the marker is placed 600
            // ms later instead of at once. If the map is still null at that point, no marker is
            // placed here and GoogleMapSetup places it once the map is ready.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (googleMap != null) {
                        double lat = bonPlansResponseModel.getLatitude();
                        double longit = bonPlansResponseModel.getLongitude();
                        // A latitude or longitude of exactly 0 counts as missing, so a place on
                        // the equator or the prime meridian gets no marker. onMapReady applies the
                        // same test.
                        if (lat != 0 && longit != 0) {
                            setPlaceMarker(lat, longit);
                        }
                    }
                }
            }, 600);
        }
    }

    private void manageOpeningAndClosingDates() {
        // date type 1: opening hours given per day of week
        if (bonPlansResponseModel.getDateType() == 1) {
            // A null or empty day list leaves every day view at its layout state.
            if (bonPlansResponseModel.getBonPlansDateList() != null && bonPlansResponseModel.getBonPlansDateList().size() > 0) {
                for (int count = 0; count < bonPlansResponseModel.getBonPlansDateList().size(); count++) {
                    BonPlansDateModel bonPlansDateModel = bonPlansResponseModel.getBonPlansDateList().get(count);
                    // getDay is shifted by one into the 1..7 numbering of setWorkingHoursData, so
                    // 0 becomes 1 (Sunday) and 3 becomes 4 (Wednesday). Values outside 0..6 fall
                    // through the switch and change nothing.
                    int daysOfWeek = bonPlansDateModel.getDay() + 1;
                    long openingMorningTime = bonPlansDateModel.getOpeningMorningHours();
                    long closingMorningTime = bonPlansDateModel.getClosingMorningHours();
                    long openingEveningTime = bonPlansDateModel.getOpeningEveningHours();
                    long closingEveningTime = bonPlansDateModel.getClosingEveningHours();
                    setWorkingHoursData(daysOfWeek, openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                }
            }
        } else {
            // Every other date type uses a single start/end range, and one set of morning and
            // evening hours applies to each weekday that the range touches.
            long startDateTimeInMillis = bonPlansResponseModel.getStartDate();
            long endDateTimeInMillis = bonPlansResponseModel.getEndDate();

            // A zero start or end is treated as no range, and no day views are written.
            if (startDateTimeInMillis != 0 && endDateTimeInMillis != 0) {
                long openingMorningTime = bonPlansResponseModel.getDateOpeningMorningHours();
                long closingMorningTime = bonPlansResponseModel.getDateClosingMorningHours();
                long openingEveningTime = bonPlansResponseModel.getDateOpeningEveningHours();
                long closingEveningTime = bonPlansResponseModel.getDateClosingEveningHours();

                long currentTimeInMillis = BonPlansDateUtils.getCurrentTimeInMillis();
                long diffInStartAndEndDate = endDateTimeInMillis - startDateTimeInMillis;

                // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week.
                long sevenDaysTimeInMillis = 604800000L;
                long sevenDaysFromStartDateInMillis = startDateTimeInMillis + sevenDaysTimeInMillis;

                BonPlansDateUtils.getCurrentDayOfweek();

                // Hours are shown only while the current time lies within the range, ends
                // included; before or after it, nothing is written.
                if (currentTimeInMillis >= startDateTimeInMillis && currentTimeInMillis <= endDateTimeInMillis) {
                    int daysOfWeek;
                    // A range of a week or more is walked for exactly seven 24-hour steps from the
                    // start, so each weekday gets the same hours once.
                    if (diffInStartAndEndDate >= sevenDaysTimeInMillis) {
                        for (long date = startDateTimeInMillis; date < sevenDaysFromStartDateInMillis; date += 86400000L) {

                            daysOfWeek = BonPlansDateUtils.getDayOfweek(date);
                            setWorkingHoursData(daysOfWeek, openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                        }
                    } else {
                        // A shorter range stops before the end instant. For example, a start on
                        // Monday 10:00 and an end on Wednesday 09:00 visit Monday and Tuesday
                        // only, because Wednesday 10:00 is past the end; days that are not visited
                        // keep their layout state.
                        for (long date = startDateTimeInMillis; date < endDateTimeInMillis; date += 86400000L) {
                            daysOfWeek = BonPlansDateUtils.getDayOfweek(date);
                            setWorkingHoursData(daysOfWeek, openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                        }
                    }
                }
            }
        }
    }

    private void setAutScrollPagerAdapter() {
        // The pager gets one page per photo, each page being a copy of the plan that carries that
        // photo.
        lesBonPlanViewPagerAdapter = new BonPlanDetailViewPagerAdapter(activity, typefaceRegularRound,
                getBonPlanModifiedListModel());
        viewPager.setAdapter(lesBonPlanViewPagerAdapter);
    }

    /**
     * Builds one page model per non-empty picture, in the order one to five. For example, with
     * only picOne and picThree set, the list has two copies. When all five are empty, the original
     * model alone is returned, so the pager always has at least one page.
     */
    private ArrayList<BonPlansResponseModel> getBonPlanModifiedListModel() {
        ArrayList<BonPlansResponseModel> lesBonPlansModels = new ArrayList<>();
        boolean allPicsEmpty = true;

        if (!TextUtils.isEmpty(bonPlansResponseModel.getPicOne())) {
            allPicsEmpty = false;
            lesBonPlansModels.add(getLesBonPlanModifiedModel(bonPlansResponseModel.getPicOne()));
        }
        if (!TextUtils.isEmpty(bonPlansResponseModel.getPicTwo())) {
            allPicsEmpty = false;
            lesBonPlansModels.add(getLesBonPlanModifiedModel(bonPlansResponseModel.getPicTwo()));
        }
        if (!TextUtils.isEmpty(bonPlansResponseModel.getPicThree())) {
            allPicsEmpty = false;
            lesBonPlansModels.add(getLesBonPlanModifiedModel(bonPlansResponseModel.getPicThree()));
        }
        if (!TextUtils.isEmpty(bonPlansResponseModel.getPicFour())) {
            allPicsEmpty = false;
            lesBonPlansModels.add(getLesBonPlanModifiedModel(bonPlansResponseModel.getPicFour()));
        }
        if (!TextUtils.isEmpty(bonPlansResponseModel.getPicFive())) {
            allPicsEmpty = false;
            lesBonPlansModels.add(getLesBonPlanModifiedModel(bonPlansResponseModel.getPicFive()));
        }

        if (allPicsEmpty) {
            lesBonPlansModels.add(bonPlansResponseModel);
        }
        return lesBonPlansModels;
    }

    /**
     * Creates a new model that copies the fields the pager pages use and puts the given photo in
     * profilePic. Fields not copied here, such as website, phone, coordinates and the five
     * pictures, stay at the defaults of a new BonPlansResponseModel.
     */
    private BonPlansResponseModel getLesBonPlanModifiedModel(String image) {
        BonPlansResponseModel modifiedBonPlansResponseModel = new BonPlansResponseModel();

        modifiedBonPlansResponseModel.setCurrentStatus(bonPlansResponseModel.getCurrentStatus());
        modifiedBonPlansResponseModel.setDistance(bonPlansResponseModel.getDistance());
        modifiedBonPlansResponseModel.setBonPlanId(bonPlansResponseModel.getBonPlanId());
        modifiedBonPlansResponseModel.setAddress(bonPlansResponseModel.getAddress());
        modifiedBonPlansResponseModel.setBonDiscount(bonPlansResponseModel.getBonDiscount());
        modifiedBonPlansResponseModel.setBonPlanName(bonPlansResponseModel.getBonPlanName());
        modifiedBonPlansResponseModel.setBonPlansDateList(bonPlansResponseModel.getBonPlansDateList());
        modifiedBonPlansResponseModel.setDateType(bonPlansResponseModel.getDateType());
        modifiedBonPlansResponseModel.setDescription(bonPlansResponseModel.getDescription());
        modifiedBonPlansResponseModel.setNeighbourHood(bonPlansResponseModel.getNeighbourHood());
        modifiedBonPlansResponseModel.setRanking(bonPlansResponseModel.getRanking());
        modifiedBonPlansResponseModel.setTypeName(bonPlansResponseModel.getTypeName());
        modifiedBonPlansResponseModel.setBonPlanTypeId(bonPlansResponseModel.getBonPlanTypeId());
        // The photo URL goes into profilePic, which is the field each page reads its picture from.
        modifiedBonPlansResponseModel.setProfilePic(image);
        return modifiedBonPlansResponseModel;
    }

    /**
     * Stores the map once it is ready and places the marker as well, in case the delayed task in
     * setData ran before the map was ready.
     */
    private class GoogleMapSetup implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap gMap) {
            // From here on, the delayed task in setData and any later setPlaceMarker call can use
            // the map.
            googleMap = gMap;
            if (bonPlansResponseModel != null && bonPlansResponseModel.getLatitude() != 0
                    && bonPlansResponseModel.getLongitude() != 0) {
                setPlaceMarker(bonPlansResponseModel.getLatitude(), bonPlansResponseModel.getLongitude());
            }
        }
    }

    /**
     * Does nothing while the map is null. clear() removes any earlier marker first, so if both the
     * delayed task and onMapReady place the pin, the map still shows a single one.
     */
    private void setPlaceMarker(double lat, double longitude) {
        if (googleMap != null) {
            googleMap.clear();
            Marker marker;
            // The marker uses the app's bon plan pin drawable and is fixed in place rather than
            // draggable.
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, longitude)).icon((BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_les_bon_plan_map_pin))).draggable(false);
            marker = googleMap.addMarker(markerOptions);
            marker.setVisible(true);
            animateCameraOnMarker(marker.getPosition());
        }
    }

    /**
     * The caller must make sure googleMap is non-null, since this method does not check it. Zoom
     * 14 with bearing 0 frames the pin north-up at street level, and animateCamera moves there
     * smoothly instead of jumping.
     */
    private void animateCameraOnMarker(LatLng currentLocation) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(14.0f).bearing(0).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    // daysOfWeek follows java.util.Calendar: 1 = Sunday ... 7 = Saturday
    private void setWorkingHoursData(int daysOfWeek, long openingMorningTime, long closingMorningTime, long openingEveningTime,
                                     long closingEveningTime) {
        // Values outside 1..7 match no case and are ignored.
        switch (daysOfWeek) {
            case 1:
                setSundayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
            case 2:
                setMondayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
            case 3:
                setTuesdayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
            case 4:
                setWednesdayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
            case 5:
                setThursdayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
            case 6:
                setFridayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
            case 7:
                setSaturdayTiming(openingMorningTime, closingMorningTime, openingEveningTime, closingEveningTime);
                break;
        }
    }

    /**
     * Hides the "no hours" status first, then shows each range whose opening or closing time is
     * non-zero, formatted as 24-hour "HH:mm - HH:mm". The status reappears only when both ranges
     * are zero. The range views are only ever made visible here, never hidden.
     */
    private void setSundayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtSundayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtSundayMorningTime.setVisibility(View.VISIBLE);
            txtSundayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtSundayEveningTime.setVisibility(View.VISIBLE);
            txtSundayEveningTime.setText(opETime + " - " + clETime);
        }
        // checkEmpty is true once either range has been written, so the status view shows only
        // when neither one was.
        if (!checkEmpty) {
            txtSundayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as setSundayTiming, applied to the Monday views.
     */
    private void setMondayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtMondayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtMondayMorningTime.setVisibility(View.VISIBLE);
            txtMondayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtMondayEveningTime.setVisibility(View.VISIBLE);
            txtMondayEveningTime.setText(opETime + " - " + clETime);
        }
        if (!checkEmpty) {
            txtMondayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as setSundayTiming, applied to the Tuesday views.
     */
    private void setTuesdayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtTuesdayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtTuesdayMorningTime.setVisibility(View.VISIBLE);
            txtTuesdayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtTuesdayEveningTime.setVisibility(View.VISIBLE);
            txtTuesdayEveningTime.setText(opETime + " - " + clETime);
        }
        if (!checkEmpty) {
            txtTuesdayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as setSundayTiming, applied to the Wednesday views.
     */
    private void setWednesdayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtWednesdayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtWednesdayMorningTime.setVisibility(View.VISIBLE);
            txtWednesdayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtWednesdayEveningTime.setVisibility(View.VISIBLE);
            txtWednesdayEveningTime.setText(opETime + " - " + clETime);
        }
        if (!checkEmpty) {
            txtWednesdayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as setSundayTiming, applied to the Thursday views.
     */
    private void setThursdayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtThursdayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtThursdayMorningTime.setVisibility(View.VISIBLE);
            txtThursdayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtThursdayEveningTime.setVisibility(View.VISIBLE);
            txtThursdayEveningTime.setText(opETime + " - " + clETime);
        }
        if (!checkEmpty) {
            txtThursdayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as setSundayTiming, applied to the Friday views.
     */
    private void setFridayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtFridayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtFridayMorningTime.setVisibility(View.VISIBLE);
            txtFridayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtFridayEveningTime.setVisibility(View.VISIBLE);
            txtFridayEveningTime.setText(opETime + " - " + clETime);
        }
        if (!checkEmpty) {
            txtFridayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as setSundayTiming, applied to the Saturday views.
     */
    private void setSaturdayTiming(long openingMorningTime, long closingMorningTime, long openingEveningTime, long closingEveningTime) {
        boolean checkEmpty = false;

        txtSaturdayStatus.setVisibility(View.GONE);

        if (openingMorningTime != 0 || closingMorningTime != 0) {
            checkEmpty = true;
            String opMTime = BonPlansDateUtils.getTimeFromLong(openingMorningTime, "HH:mm");
            String clMTime = BonPlansDateUtils.getTimeFromLong(closingMorningTime, "HH:mm");

            txtSaturdayMorningTime.setVisibility(View.VISIBLE);
            txtSaturdayMorningTime.setText(opMTime + " - " + clMTime);
        }
        if (openingEveningTime != 0 || closingEveningTime != 0) {
            checkEmpty = true;
            String opETime = BonPlansDateUtils.getTimeFromLong(openingEveningTime, "HH:mm");
            String clETime = BonPlansDateUtils.getTimeFromLong(closingEveningTime, "HH:mm");

            txtSaturdayEveningTime.setVisibility(View.VISIBLE);
            txtSaturdayEveningTime.setText(opETime + " - " + clETime);
        }
        if (!checkEmpty) {
            txtSaturdayStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the phone dialer with the number filled in; ACTION_DIAL lets the user confirm the call
     * and needs no call permission. The click does nothing when there is no model or no phone
     * number.
     */
    private class CallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (bonPlansResponseModel != null && !TextUtils.isEmpty(bonPlansResponseModel.getPhoneNo())) {
                // The code and the number are joined with no separator here, unlike the displayed
                // text.
                String contactNumber = bonPlansResponseModel.getPhoneNoCode() + bonPlansResponseModel.getPhoneNo();
                if (!TextUtils.isEmpty(contactNumber)) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + contactNumber));
                    activity.startActivity(callIntent);
                }
            }
        }
    }

    /**
     * Starts the pickup confirmation screen with the same JSON and pickup location, under the same
     * keys this screen reads. The click does nothing when the JSON is empty, so a screen opened
     * without the extra cannot proceed to booking.
     */
    private class BookClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(lesBonPlansJson)) {
                Bundle bundle = new Bundle();
                bundle.putString("LES_BON_PLANS_DETAILS_JSON", lesBonPlansJson);
                bundle.putString("LES_BON_PLANS_PICKUP_LOCATION", lesBonPlanPickupLocation);
                goToActivity(activity, BonPlansConfirmPickupActivity.class, bundle);

            }
        }
    }
}
