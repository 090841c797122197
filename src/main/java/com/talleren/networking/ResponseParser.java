/*
 * Turns raw server response strings into Gson model objects, screening each one for an error
 * payload and showing any server message to the user. Most public getters first pass the string to
 * parseIntoError. Only when that reports no error do they deserialize the same string into the
 * requested type; otherwise they return null. parseIntoError and showSuccessMsg read the string as
 * a MessageModel and join its messages with commas. They show the result in a CommonInfoDialog, a
 * Toast or an optional TextView, chosen by status code, whether an Activity is held, and
 * isToShowErrorDailog. Taps on the dialog's OK button come back through DialogDelegate, so the
 * listener, text view and flag setters must run before parsing to have any effect.
 */
package com.talleren.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talleren.LoginActivity;
import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.googleplacemodels.GeoCodeModel;
import com.talleren.googleplacemodels.PlaceMapModel;
import com.talleren.model.AddLocationResponseModel;
import com.talleren.model.AirportFeeModel;
import com.talleren.model.BonPlansListRequestModel;
import com.talleren.model.BonPlansListResponseModel;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.model.BookingResponseModel;
import com.talleren.model.BookingStatusResponseModel;
import com.talleren.model.CarMileageModel;
import com.talleren.model.ChangePickupDestinationResponseModel;
import com.talleren.model.ChargesModel;
import com.talleren.model.CityModel;
import com.talleren.model.CreditApiModel;
import com.talleren.model.DriverLocationModel;
import com.talleren.model.EVoucherResponseModel;
import com.talleren.model.EditProfileResponseModel;
import com.talleren.model.EstimateFareResponseModel;
import com.talleren.model.ExpireResponseModel;
import com.talleren.model.ExtendedRentalResponseModel;
import com.talleren.model.FareDetailModel;
import com.talleren.model.FavouriteLocationModel;
import com.talleren.model.GetPickupDestinationResponseModel;
import com.talleren.model.MTNResponseModel;
import com.talleren.model.MessageModel;
import com.talleren.model.MinMaxTimeModel;
import com.talleren.model.MoovMoneyResponseModel;
import com.talleren.model.NearbyCarsModel;
import com.talleren.model.NotificationHistoryModel;
import com.talleren.model.RentalPackageDetailResponseModel;
import com.talleren.model.RentalPackageListResponseModel;
import com.talleren.model.StateModel;
import com.talleren.model.TourDetailModel;
import com.talleren.model.TourResponseModel;
import com.talleren.model.TransactionHistoryModel;
import com.talleren.model.TransactionStatusModel;
import com.talleren.model.TripInvoiceModel;
import com.talleren.model.UserModel;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.CommonUtils;
import com.talleren.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResponseParser {
    /**
     * Used for the HTML error toast and by InvalidSessionAlertDialogOkButtonListener. It holds the
     * application context when built from an Activity, or the given context otherwise.
     */
    private Context context;
    /**
     * Stays null when the Context constructor is used. In that case every dialog, and the 400
     * toast in parseIntoError, is skipped.
     */
    private Activity activity;
    private Gson gson;
    private AlertDialogMessage alertDialogMessage;
    /**
     * The dialog most recently opened by showDialog. It is kept so the next showDialog can dismiss
     * it first, which leaves at most one of this parser's dialogs on screen.
     */
    private CommonInfoDialog commonInfoDialog;
    /**
     * When set, DialogDelegate calls this on every OK tap instead of running its own
     * invalid-session handling.
     */
    private AlertDialogMessage.AlertDialogListener alertDialogListener;
    /**
     * Fallback target for messages when no dialog is shown (no Activity, or the dialog flag is
     * off). It is made visible and given the joined message text.
     */
    private TextView txtErrorMsg;

    /**
     * Defaults to true. When false, generic error messages and success messages go to txtErrorMsg
     * instead of a dialog. The 401 dialog and the 400 toast ignore this flag.
     */
    private boolean isToShowErrorDailog = true;

    public void setAlertDialogListener(AlertDialogMessage.AlertDialogListener alertDialogListener) {
        this.alertDialogListener = alertDialogListener;
    }

    public void setTxtErrorMsg(TextView txtErrorMsg) {
        this.txtErrorMsg = txtErrorMsg;
    }

    /**
     * Any exception from getApplicationContext is swallowed, which leaves context unset while
     * activity is still stored.
     */
    public ResponseParser(Activity activity) {
        this.activity = activity;
        try {
            if (activity.getApplicationContext() != null) {
                context = activity.getApplicationContext();
            }
        } catch (Exception e) {
        }
        gson = new Gson();
        alertDialogMessage = new AlertDialogMessage();
    }

    /**
     * Builds a parser with no Activity, so errors surface only through the HTML toast or
     * txtErrorMsg.
     */
    public ResponseParser(Context context) {
        this.context = context;
        gson = new Gson();
        alertDialogMessage = new AlertDialogMessage();
    }

    public void setToShowErrorDailog(boolean isToShow) {
        this.isToShowErrorDailog = isToShow;
    }

    /**
     * Typical getter. The response is parsed twice: once as a MessageModel to screen for errors,
     * then as the target type. Returns null if an error was found and shown. response must be
     * non-null because parseIntoError calls contains on it. If the string is not valid JSON,
     * parseIntoError returns false and the fromJson below throws JsonSyntaxException to the
     * caller.
     */
    public UserModel getUserModel(String response) {
        UserModel userModel = null;
        if (!parseIntoError(response)) {
            userModel = gson.fromJson(response, UserModel.class);
        }
        return userModel;
    }

    public EVoucherResponseModel getVoucherResponseModel(String response) {
        EVoucherResponseModel tempModel = null;
        if (!parseIntoError(response)) {
            tempModel = gson.fromJson(response, EVoucherResponseModel.class);
        }
        return tempModel;
    }

    public AddLocationResponseModel getAddLocationResponseModel(String response) {
        AddLocationResponseModel addLocationResponseModel = null;
        if (!parseIntoError(response)) {
            addLocationResponseModel = gson.fromJson(response, AddLocationResponseModel.class);
        }
        return addLocationResponseModel;
    }

    public BookingResponseModel getBookingResponseModel(String response) {
        BookingResponseModel bookingResponseModel = null;
        if (!parseIntoError(response)) {
            bookingResponseModel = gson.fromJson(response, BookingResponseModel.class);
        }
        return bookingResponseModel;
    }

    public BookingStatusResponseModel getBookingStatusResponse(String response) {
        BookingStatusResponseModel bookingStatusResponseModel = null;
        if (!parseIntoError(response)) {
            bookingStatusResponseModel = gson.fromJson(response, BookingStatusResponseModel.class);
        }
        return bookingStatusResponseModel;
    }

    public TripInvoiceModel getTripInvoiceModel(String response) {
        TripInvoiceModel tripInvoiceModel = null;
        if (!parseIntoError(response)) {
            tripInvoiceModel = gson.fromJson(response, TripInvoiceModel.class);
        }
        return tripInvoiceModel;
    }

    public MTNResponseModel getMTNResponseModel(String response) {
        MTNResponseModel messageModel = null;
        if (!parseIntoError(response)) {
            messageModel = gson.fromJson(response, MTNResponseModel.class);
        }
        return messageModel;
    }


    /**
     * Parses into the same MessageModel type that parseIntoError uses. It therefore returns a
     * model only for payloads whose type is neither "error" nor "ERROR-BUSSINESS".
     */
    public MessageModel getSuccessModel(String response) {
        MessageModel messageModel = null;
        if (!parseIntoError(response)) {
            messageModel = gson.fromJson(response, MessageModel.class);
        }
        return messageModel;
    }

    public EstimateFareResponseModel getEstimateResponse(String response) {
        EstimateFareResponseModel messageModel = null;
        if (!parseIntoError(response)) {
            messageModel = gson.fromJson(response, EstimateFareResponseModel.class);
        }
        return messageModel;
    }

    public MoovMoneyResponseModel getMoovMoneySuccessModel(String response) {
        MoovMoneyResponseModel messageModel = null;
        if (!parseIntoError(response)) {
            messageModel = gson.fromJson(response, MoovMoneyResponseModel.class);
        }
        return messageModel;
    }

    public ChargesModel getChargesModel(String response) {
        ChargesModel chargesModel = null;
        if (!parseIntoError(response)) {
            chargesModel = gson.fromJson(response, ChargesModel.class);
        }
        return chargesModel;
    }

    public TransactionStatusModel getTransactionStatusModel(String response) {
        TransactionStatusModel messageModel = null;
        if (!parseIntoError(response)) {
            messageModel = gson.fromJson(response, TransactionStatusModel.class);
        }
        return messageModel;
    }

    public CreditApiModel getCreditBalanceModel(String response) {
        CreditApiModel messageModel = null;
        if (!parseIntoError(response)) {
            messageModel = gson.fromJson(response, CreditApiModel.class);
        }
        return messageModel;
    }

    /**
     * Parses without the error screen, so no dialog or toast is shown. Any exception from Gson is
     * logged and null is returned.
     */
    public MessageModel getErrorModel(String response) {
        MessageModel messageModel = null;
        try {
            messageModel = gson.fromJson(response, MessageModel.class);
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        return messageModel;
    }

    public TourDetailModel getCurrentJobModel(String response) {
        TourDetailModel jobBookingHistoryModel = null;
        if (!parseIntoError(response)) {
            jobBookingHistoryModel = gson.fromJson(response, TourDetailModel.class);
        }
        return jobBookingHistoryModel;
    }

    public AirportFeeModel getAirportFeeModel(String response) {
        AirportFeeModel airportFeeModel = null;
        if (!parseIntoError(response)) {
            airportFeeModel = gson.fromJson(response, AirportFeeModel.class);
        }
        return airportFeeModel;
    }

    /**
     * A JSON array fails to parse as a MessageModel object, so parseIntoError catches the
     * JsonSyntaxException and returns false. That lets array responses reach this list parse. Gson
     * builds an ArrayList for a List type by default, which is what makes the assignment to
     * ArrayList work.
     */
    public ArrayList<NearbyCarsModel> getNearbyCarsModel(String response) {
        ArrayList<NearbyCarsModel> nearbyCarsList = null;
        if (!parseIntoError(response)) {
            Type carType = new TypeToken<List<NearbyCarsModel>>() {
            }.getType();
            nearbyCarsList = gson.fromJson(response, carType);
        }
        return nearbyCarsList;
    }

    public ArrayList<TransactionHistoryModel> getTransactionHistoryResponse(String response) {
        ArrayList<TransactionHistoryModel> transactionHistoryModels = null;
        if (!parseIntoError(response)) {
            Type carType = new TypeToken<List<TransactionHistoryModel>>() {
            }.getType();
            transactionHistoryModels = gson.fromJson(response, carType);
        }
        return transactionHistoryModels;
    }


    /**
     * Same list path as the other TypeToken getters. An array response skips the error screen
     * entirely, so an error can only be reported here if the server sends an object.
     */
    public ArrayList<FareDetailModel> getCarTypeList(String response) {
        ArrayList<FareDetailModel> fareDetailList = null;
        if (!parseIntoError(response)) {
            Type carType = new TypeToken<List<FareDetailModel>>() {
            }.getType();
            fareDetailList = gson.fromJson(response, carType);
        }
        return fareDetailList;
    }

    public FareDetailModel getFareModel(String response) {
        FareDetailModel fareDetailModel = null;
        if (!parseIntoError(response)) {
            fareDetailModel = gson.fromJson(response, FareDetailModel.class);
        }
        return fareDetailModel;
    }

    public ExpireResponseModel getExpireResponseModel(String response) {
        ExpireResponseModel expireResponseModel = null;
        if (!parseIntoError(response)) {
            expireResponseModel = gson.fromJson(response, ExpireResponseModel.class);
        }
        return expireResponseModel;
    }

    public DriverLocationModel getDriverLocationModel(String response) {
        DriverLocationModel driverLocationModel =null;
        if (!parseIntoError(response)) {
            driverLocationModel = gson.fromJson(response, DriverLocationModel.class);
        }
        return driverLocationModel;
    }

    /**
     * Returns a list of TourDetailModel, the same model getCurrentJobModel returns for a single
     * object.
     */
    public ArrayList<TourDetailModel> getPassengerBookingHistoryList(String response) {
        ArrayList<TourDetailModel> passBookingHistoryList = null;
        if (!parseIntoError(response)) {
            Type bookingHistoryType = new TypeToken<List<TourDetailModel>>() {
            }.getType();
            passBookingHistoryList = gson.fromJson(response, bookingHistoryType);
        }
        return passBookingHistoryList;
    }

    public TourResponseModel getTourResponseModel(String response) {
        TourResponseModel tourResponseModel = null;
        if (!parseIntoError(response)) {
            tourResponseModel = gson.fromJson(response, TourResponseModel.class);
        }
        return tourResponseModel;
    }

    /**
     * Returns a model only when its prediction list has at least one entry. An empty or missing
     * list returns null and, when an Activity is held, shows the no-suggestion dialog.
     */
    public PlaceMapModel getPlaceMapModel(String response) {
        PlaceMapModel model = null;
        if (!parseIntoError(response)) {
            PlaceMapModel placeMapModel = gson.fromJson(response, PlaceMapModel.class);
            if (placeMapModel != null && placeMapModel.getPredictionList() != null &&
                    placeMapModel.getPredictionList().size() > 0) {
                model = placeMapModel;
            } else if (activity != null) {
                showDialog(activity.getResources().getString(R.string.no_place_suggestion),"",false);
            }
        }
        return model;
    }

    /**
     * Accepts the model only when its result list is non-empty. Otherwise it shows a fixed English
     * alert through AlertDialogMessage and returns null.
     */
    public GeoCodeModel getGeoCodeModel(String response) {
        GeoCodeModel model = null;
        if (!parseIntoError(response)) {
            GeoCodeModel geoCodeModel = new Gson().fromJson(response, GeoCodeModel.class);
            if (geoCodeModel != null && geoCodeModel.getResultGeoCodeList()
                    != null && geoCodeModel.getResultGeoCodeList().size() > 0) {
                model = geoCodeModel;
            } else {
                alertDialogMessage.showAlert(activity,"No place suggestion found try " +
                        "some other place found.",false);
            }
        }
        return model;
    }

    /**
     * Uses a new Gson instance rather than the shared field; with default settings the result is
     * the same.
     */
    public NotificationHistoryModel getNotificationHistoryModel(String response) {
        NotificationHistoryModel notificationHistoryModel = null;
        if (!parseIntoError(response)) {
            notificationHistoryModel = new Gson().fromJson(response, NotificationHistoryModel.class);
        }
        return notificationHistoryModel;
    }

    /**
     * Returns true only for the HTML error page or a MessageModel whose type is "error" or
     * "ERROR-BUSSINESS", in any case. It shows the joined message as a side effect before
     * returning.
     */
    private boolean parseIntoError(String response) {
        MessageModel messageModel;
        boolean isError = false;
        // A server HTML error page is matched by its fixed prefix and only gets the generic toast;
        // JSON parsing is not attempted, and the response counts as an error.
        if (response.contains("<!DOCTYPE html><html><head><title>Apache Tomcat/8.0.26 - Error" +
                " report</title><style type=\"text/css\">H1 {font-family:Tahoma,Arial,sans")) {
            isError = true;
            Toast.makeText(context, context.getResources().
                    getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        } else {
            // Only JsonSyntaxException is caught. Arrays, non-object JSON and malformed text all
            // come back as "not an error" here, and the caller's own parse decides what happens
            // next.
            try {
                messageModel = gson.fromJson(response, MessageModel.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return isError;
            }
            // A payload with no type field, for example a plain data object, is treated as
            // success.
            if (messageModel != null && messageModel.getType() != null) {
                if (messageModel.getType().equalsIgnoreCase("error") ||
                        messageModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
                    isError = true;
                    String message = "";
                    if (messageModel.getMessages() != null) {
                        // Messages are joined with commas and the trailing comma is then cut. For
                        // example ["Bad card","Try again"] builds "Bad card,Try again," and ends
                        // as "Bad card,Try again". With no messages the text stays empty, because
                        // lastIndexOf returns -1.
                        for (String msg : messageModel.getMessages()) {
                            message = message + msg + ",";
                        }
                    }
                    if (message.lastIndexOf(',') != -1) {
                        message = message.substring(0, message.lastIndexOf(','));
                    }
                    // A 401 shows a dialog whose action is "invalid_session", so that
                    // DialogDelegate can start session expiry when OK is tapped. Without an
                    // Activity nothing is shown, although true is still returned.
                    if (messageModel.getStatusCode() == 401) {
                        if (activity != null)
                            showDialog(message, "invalid_session",false);
                    } else if (messageModel.getStatusCode() == 400 && activity != null) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other status code uses the dialog when an Activity is held and the
                        // flag is on. Otherwise it writes to txtErrorMsg if one was supplied, and
                        // if neither applies the message is dropped silently.
                        if (activity != null && isToShowErrorDailog) {
                            showDialog(message,"",false);
                        } else {
                            if (txtErrorMsg != null) {
                                txtErrorMsg.setVisibility(View.VISIBLE);
                                txtErrorMsg.setText(message);
                            }
                        }
                    }
                }
            }
        }
        return isError;
    }

    /**
     * The mirror of parseIntoError for success payloads. It returns true only when type equals
     * "SUCCESS" in any case, and shows the joined messages through the same dialog or TextView
     * rule. Malformed JSON is printed and returns false.
     */
    public boolean showSuccessMsg(String response) {
        boolean isSuccess = false;
        MessageModel messageModel;
        try {
            messageModel = gson.fromJson(response, MessageModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return isSuccess;
        }
        if (messageModel != null && messageModel.getType() != null) {
            if (messageModel.getType().equalsIgnoreCase("SUCCESS")) {
                String message = "";
                isSuccess = true;
                if (messageModel.getMessages() != null) {
                    for (String msg : messageModel.getMessages()) {
                        message = message + msg + ",";
                    }
                }
                if (message.lastIndexOf(',') != -1) {
                    message = message.substring(0, message.lastIndexOf(','));
                }
                // isToShowErrorDailog also governs success messages here, not only errors.
                if (activity != null && isToShowErrorDailog) {
                    showDialog(message,"",false);
                } else {
                    if (txtErrorMsg != null) {
                        txtErrorMsg.setVisibility(View.VISIBLE);
                        txtErrorMsg.setText(message);
                    }
                }
            }
        }
        return isSuccess;
    }

    public EditProfileResponseModel getEditProfileResponseModel(String response) {
        EditProfileResponseModel editProfileResponseModel = null;
        if (!parseIntoError(response)) {
            editProfileResponseModel = gson.fromJson(response, EditProfileResponseModel.class);
        }
        return editProfileResponseModel;
    }

    /**
     * Returns the profileImageURL string from the top-level JSON object. It returns an empty
     * string when the error screen trips, or when the key is missing or the JSON is malformed (the
     * JSONException is printed).
     */
    public String getUserImageUploadResponseModel(String response) {
        String userImageUrl = "";
        if (!parseIntoError(response)) {
            JSONObject jsonObject;
            try {
                jsonObject = (JSONObject) new JSONTokener(response).nextValue();
                userImageUrl = jsonObject.getString("profileImageURL");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userImageUrl;
    }

    /**
     * Produces the same comma-joined text as the error and success paths. messageModel must be
     * non-null, because getMessages is called on it directly.
     */
    public String getMessage(MessageModel messageModel) {
        String message = "";
        if (messageModel.getMessages() != null) {
            for (String msg : messageModel.getMessages()) {
                message = message + msg + ",";
            }
        }
        if (message.lastIndexOf(',') != -1) {
            message = message.substring(0, message.lastIndexOf(','));
        }
        return message;
    }

    /**
     * List getter for favourite locations. An array response bypasses the error screen as
     * described for getNearbyCarsModel.
     */
    public ArrayList<FavouriteLocationModel> getFavLocationsList(String response) {
        ArrayList<FavouriteLocationModel> favouriteLocationModels = null;
        if (!parseIntoError(response)) {
            Type type = new TypeToken<List<FavouriteLocationModel>>() {
            }.getType();
            favouriteLocationModels = gson.fromJson(response, type);
        }
        return favouriteLocationModels;
    }

    /**
     * Reuses the array path. A null result means an error object was found and already shown to
     * the user.
     */
    public ArrayList<StateModel> getStateModelList(String response) {
        ArrayList<StateModel> stateList = null;
        if (!parseIntoError(response)) {
            Type stateType = new TypeToken<List<StateModel>>() {
            }.getType();
            stateList = gson.fromJson(response, stateType);
        }
        return stateList;
    }

    /**
     * Same as getStateModelList but for cities; the TypeToken variable name is shared only by
     * name.
     */
    public ArrayList<CityModel> getCityModelList(String response) {
        ArrayList<CityModel> citiesList = null;
        if (!parseIntoError(response)) {
            Type stateType = new TypeToken<List<CityModel>>() {
            }.getType();
            citiesList = gson.fromJson(response, stateType);
        }
        return citiesList;
    }

    /**
     * Dismisses the previous dialog only if it is still showing. A dialog the user already closed
     * is left alone.
     */
    private void dismissEarlierDialog() {
        if (commonInfoDialog != null) {
            if (commonInfoDialog.isShowing()) {
                commonInfoDialog.dismiss();
            }
        }
    }

    /**
     * Every caller in this class checks for a non-null Activity first, because the dialog is built
     * from it. The delete argument becomes setCancelable, and all calls here pass false, so back
     * presses and outside taps do not close the dialog.
     */
    private void showDialog(String message, String action, boolean delete) {
        dismissEarlierDialog();
        // A new DialogDelegate is attached to each dialog. It reads alertDialogListener when
        // tapped, not when created, so a listener set later still applies.
        commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok),
                message, action, new DialogDelegate());
        commonInfoDialog.show();
        commonInfoDialog.setCancelable(delete);
    }

    /**
     * Receives the dialog's callback string. An installed alertDialogListener takes priority for
     * every dialog, so the invalid-session branch runs only when no listener was set.
     */
    public class DialogDelegate implements CommunicationInterface {
        @Override
        public void setCommunication(String message) {
            if (alertDialogListener != null) {
                alertDialogListener.onAlertDialogOkButtonListener();
            } else {
                // Matches the "invalid_session" action that parseIntoError passes for 401 errors,
                // and hands the Activity to CommonUtils to end the session.
                if(message.equalsIgnoreCase("invalid_session")) {
                    CommonUtils.getInstance().sessionExpired(activity);
                }
            }
        }
    }

    /**
     * Clears all stored preferences and then opens LoginActivity from context.
     */
    private class InvalidSessionAlertDialogOkButtonListener implements AlertDialogMessage.AlertDialogListener {

        @Override
        public void onAlertDialogOkButtonListener() {
            AppPreferenceManager appPreferenceManager = new AppPreferenceManager(context);
            appPreferenceManager.clearAllData();
            Intent intent = new Intent(context, LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because context may be the application context,
            // and starting an activity from a non-Activity context without it throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * Rental package list arrives as a single object model here, not as a TypeToken list. So an
     * error object in it is caught by the screen.
     */
    public RentalPackageListResponseModel getRentalPackageResponseModel(String response) {
        RentalPackageListResponseModel tempModel = null;
        if (!parseIntoError(response)) {
            tempModel = gson.fromJson(response, RentalPackageListResponseModel.class);
        }
        return tempModel;
    }

    public RentalPackageDetailResponseModel getRentalPackageDetailResponseModel(String response) {
        RentalPackageDetailResponseModel rentalFareDetails = null;
        if (!parseIntoError(response)) {
            rentalFareDetails = gson.fromJson(response, RentalPackageDetailResponseModel.class);
        }
        return rentalFareDetails;
    }

    /**
     * Parsed into ExtendedRentalResponseModel after the screen. A null return means the error was
     * already shown or the body was empty.
     */
    public ExtendedRentalResponseModel getExtendedRentalResponseModel(String response) {
        ExtendedRentalResponseModel rentalFareDetails = null;
        if (!parseIntoError(response)) {
            rentalFareDetails = gson.fromJson(response, ExtendedRentalResponseModel.class);
        }
        return rentalFareDetails;
    }

    public CarMileageModel getCarMileageResponseModel(String response) {
        CarMileageModel carMileageDetails = null;
        if (!parseIntoError(response)) {
            carMileageDetails = gson.fromJson(response, CarMileageModel.class);
        }
        return carMileageDetails;
    }

    /**
     * Returns MinMaxTimeModel, or null after an error payload was reported to the user.
     */
    public MinMaxTimeModel getMinMaxTimeResponseModel(String response) {
        MinMaxTimeModel carMileageDetails = null;
        if (!parseIntoError(response)) {
            carMileageDetails = gson.fromJson(response, MinMaxTimeModel.class);
        }
        return carMileageDetails;
    }

    public GetPickupDestinationResponseModel getPickupDestinationResponseModel(String response) {
        GetPickupDestinationResponseModel carMileageDetails = null;
        if (!parseIntoError(response)) {
            carMileageDetails = gson.fromJson(response, GetPickupDestinationResponseModel.class);
        }
        return carMileageDetails;
    }
    /**
     * Single-object bon plans model. Malformed JSON here still throws from fromJson, unlike the
     * list variant below.
     */
    public BonPlansResponseModel  getLesBonPlansResponseModel(String response) {
        BonPlansResponseModel bonPlansResponseModel = null;
        if (!parseIntoError(response)) {
            bonPlansResponseModel = gson.fromJson(response, BonPlansResponseModel.class);
        }
        return bonPlansResponseModel;
    }
    /**
     * Unlike the other getters, this one also catches any exception from the final parse. It logs
     * the message and returns null instead of throwing.
     */
    public BonPlansListResponseModel  getLesBonPlansListResponseModel(String response) {
        BonPlansListResponseModel bonPlansListResponseModel = null;
        if (!parseIntoError(response)) {
            try {
            bonPlansListResponseModel = gson.fromJson(response, BonPlansListResponseModel.class);
            } catch (Exception e) {
                Logger.debug(e.getMessage());
            }
        }
        return bonPlansListResponseModel;
    }

    /**
     * Deserializes a response string into BonPlansListRequestModel, using the same
     * screen-then-parse sequence as the response getters.
     */
    public BonPlansListRequestModel  getLesBonPlansListRequestModel(String response) {
        BonPlansListRequestModel bonPlansListRequestModel = null;
        if (!parseIntoError(response)) {
            bonPlansListRequestModel = gson.fromJson(response, BonPlansListRequestModel.class);
        }
        return bonPlansListRequestModel;
    }

    /**
     * Last of the screen-then-parse getters. A "SUCCESS" payload passes the screen and is parsed,
     * but no success message is shown unless showSuccessMsg is also called.
     */
    public ChangePickupDestinationResponseModel getChangePickupDestinationResponseModel(String response) {
        ChangePickupDestinationResponseModel changePickupDestinationResponseModel = null;
        if (!parseIntoError(response)) {
            changePickupDestinationResponseModel = gson.fromJson(response, ChangePickupDestinationResponseModel.class);
        }
        return changePickupDestinationResponseModel;
    }
}
