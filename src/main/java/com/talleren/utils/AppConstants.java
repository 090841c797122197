package com.talleren.utils;

/**
 * Interface <AppConstants> holds the complete set of app based constants to be used throughout app
 */
public interface AppConstants
{


    static final int PASSWORD_LENGHT = 6;
    static final int MOOV_MONEY_PAYMENT_UPDATE = 4321;
    static final int EVOUCHER_UPDATE = 2356;
    static final int LOW_CREDIT_UPDATE = 22222;
    static final String IS_TO_NOTIFICATION = "IS_TO_NOTIFICATION";
    static final String LOGIN_TYPE = "LOGIN_TYPE";

    static final String INVOICE_FLOW = "INVOICE_FLOW";
    static final int INVOICE_FLOW_PROCESS = 2154;

    /**
     * Broadcast actions must match the receiver's filter exactly, including each value's spelling;
     * every one here shares the com.talleren.driver prefix.
     */
    static final String CREDIT_UPDATE_BROADCAST = "com.talleren.driver.CreditUpdateBrodcast";
    static final String EVOUCHER_CREDIT_UPDATE_BROADCAST = "com.talleren.driver.EvoucherCreditUpdate";


    static final String REGISTRATION = "Registration";
    static final String SIGN_UP = "Sign Up";
    static final String BUSINESS_OWNER = "Corporate Login";
    static final String DRIVER_LOGIN = "Driver Login";
    static final String OPERATOR = "Operator Login";
    static final String PASSENGER_LOGIN = "Customer Login";

    /*
    Login over,
    Now general intercommunication details
     */
    static final String GALLERY_IMAGE_ARRAY = "GALLERY_IMAGE_ARRAY";
    static final long MAX_MILEAGE_THRESHOLD = 400;
    static final String ERROR_MSG = "ERROR-BUSSINESS";
    static final String SUCCESS_MSG = "SUCCESS";

    /**
     * Four distinct codes 0 to 3, one per HTTP verb; a new verb needs a value not already used.
     */
    static final int GET_METHOD = 0;
    static final int POST_METHOD = 1;
    static final int PUT_METHOD = 2;
    static final int DELETE_METHOD = 3;
    /*
        -- LATITUDE LONGITUDE for airport */

    static final double AIRPORT_LATITUDE = 5.255633;
    /**
     * Decimal degrees; the negative longitude places the point west of the prime meridian.
     */
    static final double AIRPORT_LONGITUDE = -3.930770;

    /**
     * Field <PRIVACY_POLICY> is used to send privacy policy url to PrivacyPolicyActivity as string extra
     */
    static final String PRIVACY_POLICY = "PRIVACY_POLICY";


    /**
     * Field <TRIP_STATUS> is a String in which the status of previous booking status is saved and is used to find which screen appear when after login successfully.
     */
    static final String TRIP_STATUS = "trip_status";

    static final String MY_BOOKING_HISTORY = "MY_BOOKING_HISTORY";


    static final String TRIP_DATE_TIME = "tripDateTime";

    /**
     * Filed <ENGLISH_LANGUAGE> is a string which is sent to the server to get the data in english language
     */
    static final String ENGLISH_LANGUAGE = "en";

    /**
     * Android's media scanner skips any directory holding a file with this name, keeping its
     * images out of gallery apps.
     */
    static final String NOMEDIA_FILE = ".nomedia";
    /**
     * Field <DATE_FORMAT> is a string which holds the required date format
     */
    static final String DATE_FORMAT = "dd-MM-yyyy, hh:mm aa";

    /**
     * Field <SHORT_DATE_FORMAT> is a string which holds the time-only date format
     */
    static final String SHORT_DATE_FORMAT = "hh:mm aa";

    /**
     * Field <HH_MM_DATE_FORMAT> is a string which holds the required date format
     */
    static final String HH_MM_DATE_FORMAT = "HH:mm";
    /**
     * Field <LES_BON_PLANS_TIME_FORMAT> is a string which holds the required date format
     */
    static final String LES_BON_PLANS_TIME_FORMAT = "HH:mm";


    /**
     * Field <CANCEL> is a string which is used to cancel the booking request
     */
    static final String CANCEL = "CANCEL";

    /**
     * Field <UPDATE> is a string which is used to update the current booking status
     */
    static final String UPDATE = "UPDATE";

    /**
     * Field <CHANGE_PICKUP_DESTINATION> is a string which is used to state that the alert is related to change pick-up / destination
     * request from driver
     */
    static final String CHANGE_PICKUP_DESTINATION = "CHANGE_PICKUP_DESTINATION";

    /**
     * Field <IS_DESTINATION> marks that the key / extra must have either passenger details or destination details
     */
    static final String IS_DESTINATION = "IS_DESTINATION";

    /**
     * Field <IS_LES_BON_PLAN_UPCOMING_BOOKING> marks that the key / extra must have less bon plan upcoming booking list details
     */
    static final String IS_LES_BON_PLAN_UPCOMING_BOOKING = "IS_LES_BON_PLAN_UPCOMING_BOOKING";

    /**
     * Field <IS_JOB_STARTED> marks that the key / extra must have either passenger details or destination details
     * Field <IS_JOB_ENDED> marks that the key / extra must dispose the previous job details
     */
    static final String IS_JOB_STARTED = "IS_JOB_STARTED", IS_JOB_ENDED = "IS_JOB_ENDED";

    /**
     * Field <TRIP_INVOICE_DATA> marks that the key / extra must have trip invoice details
     */
    static final String TRIP_INVOICE_DATA = "TRIP_INVOICE_DATA";

    /**
     * Field <NO_INVOICE_MSG> marks that trip invoice will not be generated here since customer cancelled this trip
     */
    static final String NO_INVOICE_MSG = "No invoice generated as you have cancelled this trip.";

    /**
     * Field <NETWORK_ERROR> marks a keyword Network Error
     */
    static final String NETWORK_ERROR = "Network error! Please try after some time.";


    /**
     * Field <SERVER_EXCEPTION> marks a keyword Server Exception
     */
    static final String SERVER_EXCEPTION = "Something went wrong. Please try after sometime.";

    /**
     * Field <UNKNOW_ERROR> marks a keyword Unknow Error
     */
    static final String UNKNOW_ERROR = "Unknow error! Please try again.";

    /**
     * Field <COMMUNICATION_PROBLEM> is a constant string that holds the meaning of occurence of disconnected server
     */
    static final String COMMUNICATION_PROBLEM = "Communication problem, please try after sometime.";
    static final String TRIP_EXPIRED = "This trip was expired.";
    static final String INTERNET_CONNECTION_SLOW = "Internet connection is slow, please try again.";
    static final String CREATE_ORDER_MODEL = "CREATE_ORDER_MODEL";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String LOCATION_TIME = "location_time";
    static final String ACCURACY = "ACCURACY";
    static final String EXTERNAL_DIR = "/talleren";
    static final String DRIVER_PROFILE_DIR = "driver_profile";
    static final String FREE = "free";
    static final String EXPIRED = "expired";
    static final String QUEUE_JOB_BROADCAST = "com.talleren.driver.QUEUE_JOB_BROADCAST";

    /**
     * Every field of an interface is implicitly public, static and final, so the fields here
     * declared without final are constants too and cannot be reassigned at runtime.
     */
    static String RL_NEW = "rl-new", RL_ASSIGNED = "rl-assigned", RL_ACCEPTED = "rl-accepted", RL_EXPIRED = "rl-expired", RL_REASSIGNED = "rl-reassigned";
    /**
     * Month comes before day here, unlike DATE_FORMAT; 03-07 reads as month 3, day 7, and HH is
     * the 24-hour clock.
     */
    static String RENTAL_BOOKING_DATE_FORMAT = "MM-dd-yyyy HH:mm:ss";
    /**
     * MMM yields a locale-dependent abbreviated month name, and the pattern ends with a space, so
     * formatted text carries that space and text being parsed must contain it.
     */
    static String RIDE_LATER_DATE_FORMAT = "dd MMM yyyy, HH:mm ";

    /**
     * Plain booking statuses; ride-later statuses use the rl- prefixed values instead.
     */
    static String STATUS_NEW = "new", STATUS_STARTED = "started", STATUS_PENDING = "pending", STATUS_ASSIGNED = "assigned", STATUS_ACCEPTED = "accepted";
    /**
     * STATUS_EXPIRED has the same value as EXPIRED, so either name matches the same status text.
     */
    static String STATUS_EXPIRED = "expired", ADD = "ADD", DELETE = "DELETE", STATUS_ENDED = "ended";
    static String STATUS_IN_PROGRESS = "inprogress";
    /**
     * Status values mix spaces, underscores and '&' with no shared pattern, so each must be kept
     * character for character wherever it is matched.
     */
    static String STATUS_CANCELLED_BY_PASSENGER = "cancelled by passenger";
    static String STATUS_DRIVER_END_SHIFT = "driver_end_shift";
    static String STATUS_CANCELLED_BY_DRIVER = "cancelled by driver";
    static String STATUS_ON_THE_WAY = "on the way";
    static String STATUS_DRIVER_ARRIVED = "driver_arrived";
    static String STATUS_WAITING = "arrived & waiting";
    static String STATUS_PASSENGER_UNAVALIABLE = "passenger unavailable";
    static final String NOTIFICATION_TYPE_NEW_JOB = "new_job";
    static final String NOTIFICATION_TYPE_AUTO_ACCEPT = "auto_accept";
    static final String NOTIFICATION_TYPE_CHANGE_PICKUP_DESTINATION = "tcpd";
    static final String NOTIFICATION_TYPE_CANCEL_BY_PASSENGER = "cancel_by_passenger";
    static String BUSINESS_OWNER_ROLE = "business owner";
    static String OPERATOR_ROLE = "operator";
    /**
     * Role ids are Strings, so they must be compared with equals; "6" and the int 6 are not
     * interchangeable.
     */
    static final String DRIVER_ROLE_ID = "6";
    static final String PASSENGER_ROLE_ID = "5";
    static final int MINIMUM_RETRY_TO_UPLOAD = 6, MINIMUM_IMAGE_COUNT_TO_UPLOAD = 3;
    static final String ANDROID = "android";

    static final String DRIVER = "driver";
    static final String PASSENGER = "passenger";
    static final String FONT_TYPE_HELVETICA_NEUE_LT_PRO_47_LIGHT_CONDENSED = "HelveticaNeueLTProCom47LightCondensed.ttf";
    static final String FONT_TYPE_VARELA_REGULAR = "Varela-Regular.ttf";
    static final String FONT_TYPE_VARELA_ROUND = "VarelaRound-Regular.ttf";
    static final String DEST_LOCATION_PROCESS_BROADCAST = "com.talleren.driver.DestinationLocationBroadcastReceiver";
    static final String LOCATION_PROCESS_BROADCAST = "com.talleren.driver.PickupLocationBroadcastReceiver";
    /**
     * 24 * 60 * 60 * 1000 = 86400000; the L suffix makes the literal a long.
     */
    static final long ONE_DAY_IN_MILLIS = 86400000L;

    static final String CANCEL_BY_DRIVER_BROADCAST = "com.talleren.driver.CancelByDriverBroadcast";
    static final String PASSENGER_REASSIGN_CURRENT_BOOKING_BROADCAST = "com.talleren.driver.PassengerReassignCurrentBookingBroadcast";
    static final String PASSENGER_CURRENT_BOOKING_BROADCAST = "com.talleren.driver.PassengerCurrentBookingBrodcast";
    static final String DRIVER_ONLINE_BROADCAST = "com.talleren.driver.DriverOnlineBroadcast";
    static final String PASSENGER_CURRENT_BOOKING_JSON = "PASSENGER_CURRENT_BOOKING_JSON";

    static final String LOCATION_BROADCAST = "com.talleren.driver.LocationBroadcast";
    static final String REQUEST_PROCESS_BROADCAST = "com.talleren.driver.RequestProcessBroadcastReceiver";
    static final String NEW_JOB_BROADCAST = "com.talleren.driver.NewJobBroadCast";
    static final String CANCEL_JOB_BROADCAST = "com.talleren.driver.CancelJobBroadcast";
    static final String CHANGE_PICKUP_DESTINATION_BROADCAST = "com.talleren.driver.ChangePickupDestinationBroadcast";
    static final String GPS_STATUS_TRACKING_BROADCAST = "com.talleren.driver.GpsStatusTrackingBroadcast";
    static final String DRIVER_VALID_LOCATION_BROADCAST = "com.talleren.driver.DriverValidLocationBroadcast";
    static final String SOCKET_STATUS_BROADCAST = "com.talleren.driver.SocketStatusBroadcast";
    static final String BADGE_COUNT_BROADCAST = "com.talleren.driver.BadgeCountBroadcast";

    /**
     * Pickup and destination use separate codes so their results can be told apart; new codes must
     * not collide with these, 1020, 1234, 1243 or the other request and result codes.
     */
    static final int FAV_LOCATION_REQUEST_CODE = 1121;
    static final int FAV_DESTINATION_LOCATION_REQUEST_CODE = 1122;

    /**
     * Field <PLACE_AUTOCOMPLETE_REQUEST_CODE> marks the request code which is used for autocompletting the place
     */
    static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1020;

    static final String FARE_JSON = "FARE_JSON";
    static final String PICK_UP_LATITUDE = "pick_up_latitude";
    static final String PICK_UP_LONGITUDE = "pick_up_longitude";
    /**
     * 30 * 1000 = 30000, the same value as DRIVER_LOCATION_UPDATE_INTERVAL.
     */
    static int SOCKET_CHECK_UPDATE_INTERVAL = 30 * 1000;
    static final String LES_BON_PLANS_PICKUP_LOCATION = "LES_BON_PLANS_PICKUP_LOCATION";
    static final String LES_BON_PLANS_LIST_JSON = "LES_BON_PLANS_LIST_JSON";
    static final String LES_BON_PLANS_REQUEST_JSON = "LES_BON_PLANS_REQUEST_JSON";
    static final String LES_BON_PLANS_DETAILS_JSON = "LES_BON_PLANS_DETAILS_JSON";

    /**
     * Two date modes, 1 for days of the week and 2 for a specific date; the values must stay
     * distinct.
     */
    static final int LES_BON_PLANS_DAYS_OF_WEEK_DATE = 1;
    static final int LES_BON_PLANS_SPECIFIC_DATE = 2;

    static int BON_PLAN_CLOSED_STATUS = 0;
    static int BON_PLAN_OPENED_STATUS = 1;

    static int BON_PLAN_IMAGE_SLIDE_INTERVAL = 5000;


    static String IS_ONLINE = "IS_ONLINE";
    static String IS_OFFLINE = "IS_OFFLINE";

    static int DRIVER_LOCATION_UPDATE_INTERVAL = 30000;

    static final String DRIVER_JOB_OPTION_EVENT_ONE = "101";
    static final String DRIVER_JOB_OPTION_EVENT_TWO = "102";
    static final String DRIVER_JOB_OPTION_EVENT_THREE = "103";
    static final String AIRPORTDROP = "3";
    static final String PICKNDROP = "1";
    /**
     * Event ids are Strings and some repeat: "1" is both DRIVER_END_SHIFT_EVENT_ID and PICKNDROP,
     * so a value means nothing without the field it is compared against.
     */
    static final String DRIVER_END_SHIFT_EVENT_ID = "1";
    /**
     * Held as a String so the leading zero survives; as an int literal it would be 124.
     */
    static final String PAYMENT_UPDATE = "0124";
    static final String THIRD_VERIFICATION_LOGOUT_EVENT_ID = "203";
    /**
     * The three logout ids run 201, 202, 203 for first, second and third verification, though they
     * are declared in a different order.
     */
    static final String FIRST_VERIFICATION_LOGOUT_EVENT_ID = "201";
    static final String SECOND_VERIFICATION_LOGOUT_EVENT_ID = "202";
    static final String CANCELLED_BY_PASSENGER_EVENT = "10";
    static final String SOCKET_STATUS = "SOCKET_BROADCAST_STATUS";
    static final String MESSAGE_TO_DISPLAY = "message_to_display";
    static final String DRIVER_ONLINE = "You are now online.";
    static final String DRIVER_OFFLINE = "You are now offline.";

    /**
     * Same values as RL_NEW, RL_ACCEPTED and RL_ASSIGNED above; both sets must change together or
     * string matches between them stop agreeing.
     */
    static final String RL_STATUS_NEW = "rl-new";
    static final String RL_STATUS_ACCEPTED = "rl-accepted";
    static final String RL_STATUS_ASSIGNED = "rl-assigned";

    static final String PASSENGER_FIRST_NAME = "PASSENGER_FIRST_NAME";
    static final String PASSENGER_LAST_NAME = "PASSENGER_LAST_NAME";
    static final String ACCEPT = "accept";
    static final String REJECT = "reject";

    static final String IS_RENTAL = "IS_RENTAL";
    static final String IS_PASSENGER = "IS_PASSENGER";
    static final String IS_AIRPORT = "IS_AIRPORT";

    /**
     * 15 * 60 * 1000 = 900000, fifteen minutes when read as milliseconds; the int product fits
     * before it widens to long.
     */
    static final long RENTAL_EXTENDED_TIME_THRESHOLD = 15 * 60 * 1000;

    static final int CHANGE_PICKUP_DESTINATION_AGREE_TIME = 40;
    /**
     * Help section ids run 1 to 10 with no gaps or repeats, passenger ones first, so each maps to
     * one section.
     */
    static final int HELP_PASS_GETTING_STATED = 1;
    static final int HELP_PASS_FARE_CALC = 2;
    static final int HELP_PASS_CURRENT_BOOKING = 3;
    static final int HELP_PASS_BOOKING_HISTORY = 4;
    static final int HELP_PASS_CANCELLATION = 5;
    static final int HELP_PASS_NOTIF_SETTING = 6;
    static final int HELP_DRIVER_GETTING_STATED = 7;
    static final int HELP_DRIVER_CURRENT_BOOKING = 8;
    static final int HELP_DRIVER_JOB_HISTORY = 9;
    static final int HELP_DRIVER_NOTIF_SETTING = 10;
    static final int TALLEREN_CREDITS_POSITION = 4;
    /**
     * Cancellation reason codes 1 to 3; each must stay unique.
     */
    static final int CANCEL_WITH_TRIP_CANNOT_COMPLETE = 1;
    static final int CANCEL_WITH_PASSENGER_UNAVAILABLE = 2;
    static final int CANCEL_WITH_CUSTOMER_ASKED_TO = 3;
    static final int CACHING_COUNT = 5;
    static final String HELP_TYPE = "HELP_TYPE";
    static final String BADGE_COUNT = "badge_count";
    static final String USER_TOUR_ID = "userTourId";
    static final String TOUR_ID = "tourId";
    static final String TOUR_MODEL = "TOUR_MODEL";
    static final String ADVANCE_BOOKING_BROADCAST = "com.talleren.driver.AdvanceBookingBroadcast";
    /**
     * Float literals are stored as the nearest float, so 2.1f is not exactly 2.1.
     */
    static float DRIVER_APP_VERSION = 1.0f;
    static float APP_VERSION = 2.1f;
    static final String MILEAGE = "MILEAGE";
    static final int NOTIFICATION_PHOTOSTORY_UPLOADED = 555;

    public static final String D_LAT = "D_LAT";
    public static final String D_LNG = "D_LNG";
    public static final String S_LAT = "S_LAT";
    public static final String S_LNG = "S_LNG";
    public static final String ADDRESS = "ADDRESS";

    /**
     * Field <RESULT_GET_DESTINATION> is a integer that holds the request value for get destination
     */
    static final int RESULT_GET_DESTINATION = 1234;

    /**
     * Field <RESULT_GET_PICKUP> is a integer that holds the request value for get pickup
     */
    static final int RESULT_GET_PICKUP = 1243;

    /**
     * Field <RESULT_RENTAL_BOOKING_SUCCESS> is a integer that holds the result value which indicates the request values for sending rental booking details to booking confirmation
     */
    static final int RESULT_RENTAL_BOOKING_SUCCESS = 4568;

    /**
     * Field <RESULT_BOOKING_SUCCESS> is a integer that holds the result value which indicates the request values for sending booking details to booking confirmation
     */
    static final int RESULT_BOOKING_SUCCESS = 4567;

    /**
     * Field <RESULT_UPCOMING_BOOKINGS> is a integer that holds the result value which indicates the request values for showing upcoming bookings activity
     */
    static final int RESULT_UPCOMING_BOOKINGS = 4599;

    //new job notification key
    static final String NEW_JOB_NOTIFICATION = "NEW_JOB_NOTIFICATION";

    //cancel job notification key
    static final String CANCEL_JOB_BY_PASSENGER_NOTIFICATION = "CANCEL_JOB_BY_PASSENGER_NOTIFICATION";

    //cancel job by driver notification key
    static final String CANCEL_JOB_BY_DRIVER_NOTIFICATION = "CANCEL_JOB_BY_DRIVER_NOTIFICATION";


    //cancel job by passenger popup key
    static final String CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP = "CANCEL_JOB_BY_PASSENGER_NOTIFICATION_POPUP";


    /**
     * Field <NEW_RIDE_LATER_JOB_NOTIFICATION> is a string which indicates the broadcast receiver of new ride later notification service
     */
    static final String NEW_RIDE_LATER_JOB_NOTIFICATION = "NEW_RIDE_LATER_JOB_NOTIFICATION";
    //    booking_type key
    static final String CURRENT_BOOKING = "CURRENT_BOOKING";

    // regex matching leading zeros while keeping a lone zero
    static final String REMOVE_LEADING_ZERO_PATTERN = "^0+(?!$)";

    static final int MAX_NEIGHBOURHOOD_CHAR_ALLOWED = 20;
}
