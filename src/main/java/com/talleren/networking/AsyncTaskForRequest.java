package com.talleren.networking;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.model.AddLocationModel;
import com.talleren.model.BonPlansListRequestModel;
import com.talleren.model.BookACarModel;
import com.talleren.model.CarMileageModel;
import com.talleren.model.CardDetailsModel;
import com.talleren.model.ChangePickUpDestinationRequestModel;
import com.talleren.model.DestinationValidateModel;
import com.talleren.model.DriverSignUpModel;
import com.talleren.model.EVoucherModel;
import com.talleren.model.EndTripModel;
import com.talleren.model.EstimateFareModel;
import com.talleren.model.MTNModel;
import com.talleren.model.MoovMoneyModel;
import com.talleren.model.PassengerLocationUpdateModel;
import com.talleren.model.PickupValidateModel;
import com.talleren.model.PromoCodeModel;
import com.talleren.model.RegisterModel;
import com.talleren.model.RentalBookingRequestModel;
import com.talleren.model.TransactionHistoryModel;
import com.talleren.model.UserModel;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DeviceUtils;
import com.talleren.utils.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class that provides the getters for all the async tasks.
 * It provides the instance of this class that performs the the api network call operation.
 * 
 */
public class AsyncTaskForRequest {

	/**
	 * Returns the api call async task object for login api
	 *
	 * @param email
	 *            email id of the user
	 * @param password
	 *            password of the user
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getLoginApiTask(String email, String password, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Only email, password and role id are set. Default Gson leaves out fields that are null,
		// so other object fields of UserModel are not sent.
		UserModel userModel = new UserModel();
		userModel.setEmail(email);
		userModel.setPassword(password);
		// The role id is sent as the string "6". The forgot-password body sends the same literal,
		// so the two must stay in step.
		userModel.setRoleId("6");
		model.setPostJsonString(new Gson().toJson(userModel));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.LOGIN_URL));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.authorize_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for e-voucher recharge api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param eVoucherModel
	 *            e-voucher details
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRechargeNowTask(Activity currentActivity, EVoucherModel eVoucherModel,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The caller's voucher model is the whole body. Default Gson leaves out fields that are
		// null.
		model.setPostJsonString(new Gson().toJson(eVoucherModel));
		Logger.debug(new Gson().toJson(eVoucherModel));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.EVOUCHER_URL));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.authorize_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for logout api
	 *
	 * @param mileageValue
	 *            current mileage of the car
	 * @param endShift
	 *            end shift flag
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getLogoutApiTask(String mileageValue, String endShift, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Both values are joined without encoding. For example, mileage 1500 and flag true give
		// LOGOUT_URL + "?mileage=1500&flagEndShift=true". No body is set, only the query.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.LOGOUT_URL + "?mileage="
				+ mileageValue + "&flagEndShift=" + endShift);
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Delete
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(3);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.signout_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for signup api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param userModel
	 *            sign up details model object
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getSignUpApiTask(Activity currentActivity, UserModel userModel,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// The caller's model is the whole body, and default Gson leaves out its null fields. The
		// same text is logged again below.
		asyncModel.setPostJsonString(new Gson().toJson(userModel));
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.SIGNUP_URL));
		Logger.debug(asyncModel.getRequestUrl());
		Logger.debug("PostJsonString---->" + new Gson().toJson(userModel));

		// Set Header
		addHeader(currentActivity, asyncModel);

		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(1);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.register_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for passenger edit profile option
	 *
	 * @param userModel
	 *            Edit profile details model object
	 * @param activity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getEditProfileApiTask(UserModel userModel, Activity activity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// Serialized against UserModel.class, so only UserModel's own fields are written, even
		// when a subclass instance is passed.
		model.setPostJsonString(new Gson().toJson(userModel, UserModel.class));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.UPDATE_USER_DETAILS_URL_1));

		Logger.debug(model.getRequestUrl());
		Logger.debug("post json" + new Gson().toJson(userModel, UserModel.class));

		/*
		 * Set Http Method and Set The Callback Object
		 */
		// Set Header
		addHeader(activity, model);

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(activity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(activity, model);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(2);
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.save_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for promo code api
	 *
	 * @param promoCodeModel
	 *            promo code details
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getPromoCodeApiTask(PromoCodeModel promoCodeModel, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The caller's promo model is the whole body. Default Gson leaves out its null fields.
		model.setPostJsonString(new Gson().toJson(promoCodeModel));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.PROMO_CODE_URL));

		Logger.debug(model.getRequestUrl());
		Logger.debug(model.getPostJsonString());
		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.calculate_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for get version api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getVersionApiCallAsyncTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The role id "6" never equals "5", so the driver version api is always used
		if ("6".equals("5")) {
			model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.VERSION_API_URL));
		} else {
			model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DRIVER_VERSION_API_URL));
		}

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}



	/**
	 * Returns the api call async task object for upcoming jobs api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getUpcomingJobsApiCallAsyncTask(Activity currentActivity, int page,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The page number is followed by the fixed segment 10. For example, page 3 gives
		// UPCOMING_JOBS_URL + "3/10.json". The page is used as given, with no check for zero or
		// negatives.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.UPCOMING_JOBS_URL + page
				+ "/10.json"));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for add favourite location api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask addLocationApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, AddLocationModel addLocationModel) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No progress message is set for this call; only cancelling is turned off.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.ADD_FAVOURITE_LOCATION));

		// The caller's location model is the whole body.
		model.setPostJsonString(new Gson().toJson(addLocationModel));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for car fare api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCarFareApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No parameters and no body. The response depends only on the session and language
		// headers.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CAR_FARE_URL));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// No progress message is set here; only cancelling is turned off.
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}


	/**
	 * Returns the api call async task object for airport fee api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getAirportFeeApiTask(Activity currentActivity,
													   ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No parameters and no body, like the car fare call. No progress message is set.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.AIRPORT_FEE_URL));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for user history api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param page
	 *            passing page for loading data for pagination
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getUserHistoryApiTask(Activity currentActivity, int page,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate,String time) {
		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same page shape as upcoming jobs. For example, page 2 gives USER_HISTORY_URL +
		// "2/10.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.USER_HISTORY_URL + page
				+ "/10.json"));
				// afterTime is passed as the String given. A null time reaches setParam as null.
				model.setParam("afterTime",time);
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.book_history_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	public static ApiCallAsyncTask getCurrentHistoryApiTask(Activity currentActivity, String operatorId, int page,
															ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The operator id comes before the page. For example, id "7" and page 1 give
		// OPERATOR_HISTORY_URL + "7/1/10.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.OPERATOR_HISTORY_URL +operatorId+"/"+ page
				+ "/10.json"));
		// afterTime is fixed at 0 and passed as an int, unlike the String time taken by the user
		// history call.
		model.setParam("afterTime", 0);
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.book_history_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}


	/**
	 * Returns the api call async task object for book a car api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getBookACarOperatorApiTask(BookACarModel bookACarModel, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The body and URL match getBookACarApiTask exactly, so the two calls build identical
		// requests.
		model.setPostJsonString(new Gson().toJson(bookACarModel));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.BOOK_A_CAR_URL));

		Logger.debug(model.getRequestUrl());
		Logger.debug(model.getPostJsonString());
		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.search_cab_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for device registration confirm
	 * api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRegisterDeviceAsyncTask(Context currentActivity,String gcmId,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
		// Takes a plain Context, so registration can be built outside an activity. The progress
		// bar is hidden further down.
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		// The SDK level is sent as text, for example "23". Manufacturer and model go in unchanged
		// from Build.
		String version = Build.VERSION.SDK_INT + "";
		Logger.debug("Device os " + version);

		// Device details Model
		RegisterModel registerModel = new RegisterModel();
		registerModel.setDeviceType("android");
		registerModel.setAppName(currentActivity.getResources().getString(R.string.app_name));
		// A fixed literal, not read from the installed package, so it does not follow the build's
		// version name.
		registerModel.setAppVersion("2.1");
		// The device id comes from DeviceUtils, and the push token is the gcmId passed in. A null
		// token is left out, because default Gson drops null fields.
		registerModel.setDeviceUid(DeviceUtils.getDeviceId(currentActivity));
		registerModel.setDeviceToken(gcmId);
		registerModel.setDeviceName(manufacturer);
		registerModel.setDeviceModel(model);
		registerModel.setDeviceVersion(version);
		AppPreferenceManager mPreferenceManager = new AppPreferenceManager(currentActivity);
		// Sent as the text form of the stored notification setting. Badge and sound are always the
		// string "true".
		registerModel.setPushAlert(mPreferenceManager.getNotificationSent() + "");
		registerModel.setPushBadge("true");
		registerModel.setPushSound("true");
		Gson gson = new Gson();
		String jsonString = gson.toJson(registerModel);
		Logger.debug("Register post json" + jsonString);


		/*
		 * Set Request Url and Header. Set request parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// The URL is joined with + here. A null part would be written as the text null instead of
		// throwing, as concat does elsewhere.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
				+ AbstractApiModel.DEVICE_REGISTRATION_URL);
		// The headers are added right after the body, before the task exists. The task only
		// reaches them through the model set below.
		abstractApiModel.setPostJsonString(jsonString);

		addHeader(currentActivity, abstractApiModel);

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask registerApiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		registerApiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		registerApiCallAsyncTask.setHttpMethod(1);

		registerApiCallAsyncTask.setApiModel(abstractApiModel);

		// // Set Values For Progress Bar
		registerApiCallAsyncTask.setProgressBarVisible(false);

		return registerApiCallAsyncTask;
	}



	/**
	 * Returns the api call async task object for Place search
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param placeToSearch
	 *            keyword to the predictions are fetched
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getPlaceSearchAsyncTaskModel(Activity currentActivity, String placeToSearch,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(AbstractApiModel.MAP_PLACE_SUGGESSION_API);
		// The text is encoded here, before it reaches setParam. A space in the search text becomes
		// + and a comma becomes %2C.
		model.setParam("input", URLEncoder.encode(placeToSearch));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(false);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.category_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}


	/**
	 * Returns the api call async task object for geo code api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param place_Id
	 *            place id to be geocoded
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getGeoCodeFromMapApi(Activity currentActivity, String place_Id,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The place id is appended to the URL without encoding. Only the key goes through
		// URLEncoder.
		model.setRequestUrl(AbstractApiModel.MAP_GEOCODE_PLACEID_API_URL + place_Id);
		model.setParam("key", URLEncoder.encode(AbstractApiModel.PLACE_API_KEY));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for reverse geo code api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param lat
	 *            input latitude field
	 * @param lng
	 *            input longitude field
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getReverseGeoCodeFromMapApi(Activity currentActivity, Double lat, Double lng,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(AbstractApiModel.MAP_GEOCODE_API_URL);
		// The pair is encoded as a single value, so the comma goes out as %2C. For example, 6.5
		// and 2.25 give "6.5%2C2.25". URLEncoder.encode(String) uses the platform default charset.
		model.setParam("latlng", URLEncoder.encode(lat + "," + lng));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for pickup geo fencing check api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param lat
	 *            pickup location latitude
	 * @param lng
	 *            pickup location longitude
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getPickupGeoFencingApi(Activity currentActivity, Double lat, Double lng,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The body is built here from the two coordinates, passed through setsLatitude and
		// setsLongitude. The caller supplies no model.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.PICKUP_LOCATION_VALIDATE_URL));

		PickupValidateModel requestModel = new PickupValidateModel();
		requestModel.setsLatitude(lat);
		requestModel.setsLongitude(lng);

		model.setPostJsonString(new Gson().toJson(requestModel));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for  destination geo fencing check ApI
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param requestParameters
	 *            Destination latitude and longitude.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDestinationGeoFencingApi(Activity currentActivity, DestinationValidateModel requestParameters,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Unlike the pickup check, the caller builds the destination model, and it is sent as it
		// is.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DESTINATION_LOCATION_VALIDATE_URL));

		model.setPostJsonString(new Gson().toJson(requestParameters));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}



	/**
	 * Returns the api call async task object for estimate fare api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param estimateFareModel
	 *            estimate fare parameters
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getEstimateFare(Activity currentActivity,
			EstimateFareModel estimateFareModel,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The caller's estimate model is the whole body. Default Gson leaves out its null fields.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.ESTIMATE_FARE_API_URL));
		model.setPostJsonString(new Gson().toJson(estimateFareModel));
		
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}


	/**
	 * Returns the api call async task object for push notification api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param status
	 *            Boolean switch
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask pushNotificationApiTask(Boolean status, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// The status goes into the path as true or false. For example, true gives
		// PUSH_NOTIFICATION_URL + "true.json". A null Boolean gives "null.json". No body is set.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.PUSH_NOTIFICATION_URL+status+".json");
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);


		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for Forgot password
	 * 
	 * @param emailId
	 *            email id of the user
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getForgotPasswordApiTask(String emailId, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Android's JSONObject.put removes a key whose value is null. So a null email leaves the
		// body as {"roleId":"6"}.
		JSONObject object = new JSONObject();
		try {
			object.put("email", emailId);
			// Same role id literal as the login body. Changing one without the other sends
			// different values to the two calls.
			object.put("roleId", "6");

		} catch (JSONException e) {
			// Not reached with these literal keys and String values. If it were, the body would
			// hold only the keys put before the failure.
			e.printStackTrace();
		}
		abstractApiModel.setPostJsonString(object.toString());
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.FORGOT_PASSWORD_URL));

		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);


		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for book a car api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getBookACarApiTask(BookACarModel bookACarModel, Activity currentActivity,
																	ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Shares BOOK_A_CAR_URL with the operator and rental booking calls. The body is the
		// caller's model, with its null fields left out.
		model.setPostJsonString(new Gson().toJson(bookACarModel));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.BOOK_A_CAR_URL));

		Logger.debug(model.getRequestUrl());
		Logger.debug(model.getPostJsonString());
		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.search_cab_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for driver status api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param dutyStatus
	 *            status of duty on /duty off
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverDutyStatusAysncTask(Activity currentActivity, boolean dutyStatus,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// The primitive flag always gives "true.json" or "false.json" after DRIVER_DUTY_STATUS. No
		// body is set.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.DRIVER_DUTY_STATUS
				+ dutyStatus + ".json");
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for passenger Cancellation charge api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCancellationChargesApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No parameters and no body. This returns the general passenger charges, without a trip
		// id.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CANCELLAION_CHARGES_PASSENGER_URL));
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(0);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}


	/**
	 * Returns the api call async task object for passenger airport Cancellation charge api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getAirportCancellationChargesApiTask(Activity currentActivity,
															   ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate,String tripId) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The trip id is appended without encoding, before ".json". For example, "42" gives
		// AIRPORT_CANCELLAION_CHARGES_PASSENGER_URL + "42.json", and a null id gives "null.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.AIRPORT_CANCELLAION_CHARGES_PASSENGER_URL+tripId+".json"));
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(0);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for passenger cancel trip api
	 * 
	 * @param tourId
	 *            tripId of current
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCancelTripPassengerApiTask(String tourId, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No body is set. The trip id in the path alone picks the trip: "42" gives
		// CANCEL_TRIP_PASSENGER_URL + "42.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.CANCEL_TRIP_PASSENGER_URL + tourId
				+ ".json");
		Logger.debug(model.getRequestUrl());
		
		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(2);
		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.cancel_trip_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for driver cancel trip api
	 * 
	 * @param tourId
	 *            tripId of current
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCancelTripDriverApiTask(String mileageValue, String tourId, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The trip id goes in the path and the mileage in the query. For example, "42" and "980"
		// give CANCEL_TRIP_DRIVER_URL + "42.json?mileage=980".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.CANCEL_TRIP_DRIVER_URL + tourId
				+ ".json?mileage=" + mileageValue);
		Logger.debug(model.getRequestUrl());
		
		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, model);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(2);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.cancel_trip_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for notification api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getNotificationApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, long lastCreatedTime) {
		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.NOTIFICATION_HISTORY_URL));
		// Always page 1. Only afterTime changes between calls, and it is taken from
		// lastCreatedTime.
		model.setParam("pageNo", 1);
		model.setParam("afterTime", lastCreatedTime);
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;

	}

	/**
	 * Returns the api call async task object for current jobs api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCurrentJobAsyncTask(boolean progressChanger, FragmentActivity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// No parameters and no body. The caller's flag below decides whether the progress bar
		// shows.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CURRENT_JOBS_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(0);
		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.check_job_wait));
		asyncTask.setProgressBarCancellable(false);
		// Set last, from the caller's flag, so it decides whether the progress bar shows for this
		// call.
		asyncTask.setProgressBarVisible(progressChanger);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for route api
	 * 
	 * @param pickUpLat
	 *            pickup location latitude
	 * @param pickUpLng
	 *            pickup location longitute
	 * @param destLat
	 *            destination latitude
	 * @param destLng
	 *            des longitude
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRouteAsyncTask(Double pickUpLat, Double pickUpLng, Double destLat, Double destLng,
			Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The coordinates are joined in their Double.toString form and are not encoded. Values
		// below 0.001 in size switch to exponent form: 0.0005 becomes 5.0E-4. A null Double
		// becomes the text null.
		model.setRequestUrl(AbstractApiModel.GOOGLE_API_BASE_URL + "directions/json?origin=" + pickUpLat + ","
				+ pickUpLng + "&destination=" + destLat + "," + destLng + "&mode=driving&sensor=false");
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.calculate_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for route distance api
	 * 
	 * @param pickUpLat
	 *            pickup location latitude
	 * @param pickUpLng
	 *            pickup location longitute
	 * @param destLat
	 *            destination latitude
	 * @param destLng
	 *            des longitude
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDistanceAsyncTask(Double pickUpLat, Double pickUpLng, Double destLat, Double destLng,
			Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The coordinates are joined with the same Double.toString rules as the route URL above.
		// The key is appended raw here, while the geocode call passes it through URLEncoder first.
		model.setRequestUrl(AbstractApiModel.GOOGLE_API_BASE_URL + "distancematrix/json?origins=" + pickUpLat + ","
				+ pickUpLng + "&destinations=" + destLat + "," + destLng + "&mode=driving&key="+AbstractApiModel.PLACE_API_KEY);
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.calculate_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for driver start trip api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            current trip Id of that particular trip
	 * @param startMileage
	 *            mileage at the start of the trip
	 * @param changePickUpDestinationRequestModel
	 *            changed pickup/destination details, or null
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverStartTripApiAsyncTask(Activity currentActivity, String tripId,String startMileage, ChangePickUpDestinationRequestModel changePickUpDestinationRequestModel,
																  ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Trip id and mileage are joined without encoding. For example, trip 42 and mileage 1200
		// give START_TOUR_URL + "42.json?mileage=1200". A null mileage is written as the text
		// null.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.START_TOUR_URL + tripId+ ".json?mileage="+startMileage);

		if (changePickUpDestinationRequestModel!=null){
			// When a change model is given, it becomes the whole body. Default Gson leaves out
			// fields that are null, so only the fields that were set are sent.
			abstractApiModel.setPostJsonString(new Gson().toJson(changePickUpDestinationRequestModel));
		}else {
			// With no change model, the body is built by hand. Android's JSONObject.put with a
			// null value removes that key. So "tourId" never appears, and the body sent is
			// {"source":true}.
			JSONObject object = new JSONObject();
			try {
				object.put("tourId", null);
				object.put("source", true);

			} catch (JSONException e) {
				// Not reached with these literal keys, since a null value removes the key rather
				// than throwing. If it were, the body would hold only the keys put before the
				// failure.
				e.printStackTrace();
			}
			abstractApiModel.setPostJsonString(object.toString());
		}



		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for driver Accept a trip api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            current trip Id of that particular trip
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverAcceptTripApiAsyncTask(Activity currentActivity, String tripId,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// No body. The trip id in the path picks the trip: "42" gives ACCEPT_TOUR_URL + "42.json".
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.ACCEPT_TOUR_URL + tripId
				+ ".json");
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}


	/**
	 * Returns the api call async task object for driver cancel a trip api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            current trip Id of that particular trip
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverCancelTripApiAsyncTask(Activity currentActivity, String tripId,
														   ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// The mileage is fixed at 0 here, unlike the driver cancel calls that take a mileage
		// value.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.CANCEL_TOUR_URL + tripId
				+ ".json?mileage=0");
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for driver waiting api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            current trip Id of that particular trip
	 * @param mileage
	 *            current mileage of the car
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverWaitingTripApiAsyncTask(Activity currentActivity, String tripId,String mileage,
																	ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Same shape as the other driver trip steps. For example, "42" and "980" give
		// WAITING_TOUR_URL + "42.json?mileage=980".
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.WAITING_TOUR_URL + tripId
				+ ".json?mileage=" + mileage);
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for trip end api
	 * 
	 * @param fareDetailModel
	 *            input parameters fare details model object
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getTripEndApiCallAsyncTask(EndTripModel fareDetailModel,
			Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.END_TOUR_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask;
		// With no activity, the application context builds the task, supplies the header
		// preferences and supplies the progress text. So this call can be built without a screen.
		if (currentActivity == null) {
			asyncTask = new ApiCallAsyncTask(ApplicationController.getContext());
		} else {
			asyncTask = new ApiCallAsyncTask(currentActivity);
		}

		// The fare model is serialized twice, once for the body and once for the log line below.
		// Default Gson leaves out fields that are null.
		abstractApiModel.setPostJsonString(new Gson().toJson(fareDetailModel));
		Logger.debug(new Gson().toJson(fareDetailModel));
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);

		// Set Header
		if (currentActivity == null) {

			// The header contents are the same as in the activity branch. Only the context used to
			// read preferences and resources differs.
			addHeader(ApplicationController.getContext(), abstractApiModel);

			// Set Values For Progress Bar
			asyncTask.setProgressBarVisible(true);
			asyncTask.setProgressBarMessage(ApplicationController.getContext().getResources()
					.getString(R.string.end_trip_wait));
		} else {

			addHeader(currentActivity, abstractApiModel);

			// Set Values For Progress Bar
			asyncTask.setProgressBarVisible(true);
			asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.end_trip_wait));
		}
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for near by cars api
	 * 
	 * @param lat
	 *            current lat pickup location where the jobs should fetched
	 * @param lng
	 *            current lng pickup location where the jobs should fetched
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getNearByCarsApiCallAsyncTask(Double lat, Double lng, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, String carId) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// The coordinates are passed as query parameters, not joined into the path. The Double
		// objects reach setParam as they are, including null.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.NEARBY_CARS_URL);
		abstractApiModel.setParam("lati", lat);
		abstractApiModel.setParam("longi", lng);
		abstractApiModel.setParam("carTypeId", carId);
		
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(0);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar

		asyncTask.setProgressBarVisible(false);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for badge count api
	 * 
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getBadgeCountApiCallAsyncTask(Context currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Takes a plain Context, so the badge count can be read outside an activity. The progress
		// bar stays hidden.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.BADGE_COUNT_URL);
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(0);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar

		asyncTask.setProgressBarVisible(false);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for passenger update location api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask updatePassengerLocationApi(Context currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, double lat, double lng) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
				+ AbstractApiModel.PASSENGER_LOCATION_UPDATE_URL);
		// The coordinates are primitive doubles, so the body always carries both numbers. Zero is
		// written as 0.0.
		PassengerLocationUpdateModel locationUpdateModel = new PassengerLocationUpdateModel();
		locationUpdateModel.setLatitude(lat);
		locationUpdateModel.setLongitude(lng);
		abstractApiModel.setPostJsonString(new Gson().toJson(locationUpdateModel));
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(false);
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for deleting an item in
	 * notification list
	 * 
	 * @param notificationMessageId
	 *            APNS notification message id of the notification to be
	 *            deleted.
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDeleteNotificationMessageApiTask(String notificationMessageId,
			Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel
				.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.NOTIFICATION_HISTORY_URL));
		// Same URL as the notification list. The message id parameter and method code 3 set this
		// call apart.
		abstractApiModel.setParam("apnsNotificationMessageId", notificationMessageId);

		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Delete
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(3);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.deleting_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for change password api
	 * 
	 * @param oldPassword
	 *            old user password
	 * @param newPassword
	 *            new user password
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getChangePasswordApiCallAsyncTask(String oldPassword, String newPassword,
			Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("oldPassword", oldPassword);
		jsonObject.addProperty("newPassword", newPassword);
		// toString keeps null members, so a null old or new password is sent as a JSON null, not
		// left out. Both values are JSON strings.
		abstractApiModel.setPostJsonString(jsonObject.toString());
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CHANGE_PASSWORD_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.password_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for reset notification count api
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask resetNotificationCountApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.RESET_NOTIFICATION_COUNT_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarVisible(false);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task for Trip invoice api
	 * 
	 * @param tourId
	 *            current tour id
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getTripInvoiceApiTask(String tourId, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// The tour id is appended without encoding, before ".json". For example, "42" gives
		// GET_TRIP_INVOICE_URL + "42.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.GET_TRIP_INVOICE_URL + tourId
				+ ".json"));
		Logger.debug(model.getRequestUrl());

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Header
		addHeader(currentActivity, model);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.fetching_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task for passenger expire trip api
	 *
	 * @param tourId
	 *            current tour id
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getExpireTripPassengerApiTask(String tourId, Activity currentActivity,
														ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// Same path shape as the invoice. No progress message is set, and the bar is hidden below.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.EXPIRE_TRIP_PASSENGER_URL + tourId
				+ ".json"));
		Logger.debug(model.getRequestUrl());

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Header
		addHeader(currentActivity, model);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(2);

		// Set Values For Progress Bar

		apiCallAsyncTask.setProgressBarVisible(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task to set tip api
	 *
	 * @param tipValue
	 *            tip value to be set
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getTipSetApiTask(String tipValue,
													Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("tip", tipValue);
		// new Gson().toJson leaves out null members by default. So a null tip gives the body {}
		// rather than {"tip":null}. The rating calls below use toString instead, which keeps
		// nulls.
		abstractApiModel.setPostJsonString(new Gson().toJson(jsonObject));
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.SET_TIP_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.save_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for driver edit profile option
	 * 
	 * @param userModel
	 *            Edit profile details model object
	 * @param activity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverEditProfileApiTask(UserModel userModel, Activity activity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// Serialized against UserModel.class, like the passenger profile. A subclass instance is
		// written with UserModel's fields only.
		model.setPostJsonString(new Gson().toJson(userModel, UserModel.class));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.UPDATE_DRIVER_DETAILS_URL));

		Logger.debug(model.getRequestUrl());
		Logger.debug("post json" + new Gson().toJson(userModel, UserModel.class));

		/*
		 * Set Http Method and Set The Callback Object
		 */
		// Set Header
		addHeader(activity, model);

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(activity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(activity, model);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(2);
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.save_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for the logged-in user's details
	 *
	 * @param activity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getUserInfoAsyncTask(Activity activity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// No parameters and no body: the user is the one the session header names.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.USER_DETAILS_URL));
		Logger.debug(model.getRequestUrl());

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(activity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(activity, model);

		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task for the rating given by the driver
	 *
	 * @param tripId
	 *            current trip id
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRatingByDriverApiTask(String tripId,String driverNotes,
															String rating,Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("tripId", tripId);
		jsonObject.addProperty("note", driverNotes);
		jsonObject.addProperty("rate", rating);
		// JsonObject.toString writes null members, so a null note goes out as "note":null.
		// addProperty with a String keeps the rating a JSON string: "4" is sent as "rate":"4", not
		// as a number.
		abstractApiModel.setPostJsonString(jsonObject.toString());
		Logger.debug(jsonObject.toString());
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DRIVER_RATING_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.submit_rating_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task for the rating given by the passenger
	 *
	 * @param tripId
	 *            current trip id
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRatingByPassengerApiTask(String tripId,String passengerNotes,
															   String rating,Activity currentActivity, ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("tripId", tripId);
		jsonObject.addProperty("note", passengerNotes);
		jsonObject.addProperty("rate", rating);
		// Same body rules as the driver rating: toString keeps nulls, and the rating stays a JSON
		// string. For example, "5" is sent as "rate":"5".
		abstractApiModel.setPostJsonString(jsonObject.toString());
		Logger.debug(jsonObject.toString());
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.PASSENGER_RATING_URL));
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.submit_rating_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for states list api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param countryId
	 *            country id whose states are fetched
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getStatesApiCallAsyncTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, int countryId) {

		AbstractApiModel model = new AbstractApiModel();
		// The country id is joined after a slash. For example, 12 gives STATES_URL + "/12.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.STATES_URL + "/" + countryId
				+ ".json"));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		// A fixed English literal, not a string resource, so it does not follow the locale sent in
		// the language header.
		apiCallAsyncTask.setProgressBarMessage("Loading state list, please wait...");
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns API call as  for card details save.
	 * 
	 * @param cardDetailsModel
	 *            cardDetails model object
	 * @param activity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getSaveCardDetailsApiTask(CardDetailsModel cardDetailsModel, Activity activity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// Serialized against CardDetailsModel.class, so only that class's fields are written, even
		// for a subclass instance.
		model.setPostJsonString(new Gson().toJson(cardDetailsModel, CardDetailsModel.class));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.UPDATE_CARD_URL));

		Logger.debug(model.getRequestUrl());
		Logger.debug("post json" + new Gson().toJson(cardDetailsModel, CardDetailsModel.class));

		/*
		 * Set Http Method and Set The Callback Object
		 */
		// Set Header
		addHeader(activity, model);

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(activity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(activity, model);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(2);
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.save_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;

	}

	/**
	 * Returns Acync task object for number verification
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param errorCode
	 *            verification code for verifying the user
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getNumberVerificationAsyncTask(Activity currentActivity, String errorCode,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.NUMBER_VERIFICATION_URL));
		// The code is sent as the verificationCode parameter. No body is set.
		model.setParam("verificationCode", errorCode);
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);

		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, model);
		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(2);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.verifying_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}
	/**
	 * Returns Acync task object for resending the verification code
	 * 
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getResendApiCallAsyncTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// No body and no parameters. The session header alone identifies the user whose code is
		// resent.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.RESEND_VERIFICATION_CODE_URL));
		Logger.debug(model.getRequestUrl());

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task for update phone number
	 * 
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @param phoneNo
	 *            updated phone number
	 * @param phoneCode
	 *            updated phone number code
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getUpdatePhoneNumberAsyncTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, String phoneNo, String phoneCode) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// Only "&phoneNoCode=" is added here, so the number is appended straight after whatever
		// UPDATE_PHONE_NUMBER ends with. Neither value is encoded. For example, 97000000 and 229
		// give ...97000000&phoneNoCode=229.
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.UPDATE_PHONE_NUMBER
				+ phoneNo + "&phoneNoCode=" + phoneCode));
		Logger.debug(asyncModel.getRequestUrl());

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Header
		addHeader(currentActivity, asyncModel);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(asyncModel);
		apiCallAsyncTask.setHttpMethod(2);
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.update_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for driver signup api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverSignUpApiTask(DriverSignUpModel driverSignUpModel, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// The caller's driver model is the whole body. The same text is logged again below.
		asyncModel.setPostJsonString(new Gson().toJson(driverSignUpModel));
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DRIVER_SIGNUP_URL));
		Logger.debug(asyncModel.getRequestUrl());
		Logger.debug("PostJsonString---->" + new Gson().toJson(driverSignUpModel));
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(1);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.register_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}
	/**
	 * Returns the api call async task object for driver current location api
	 * 
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverLocationApi(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {
		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No parameters. The progress bar is hidden, and no message is set.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DRIVER_CURRENT_LOCATION));
		Logger.debug(model.getRequestUrl());
		// Set Header
		addHeader(currentActivity, model);

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, model);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);

		apiCallAsyncTask.setProgressBarVisible(false);
		return apiCallAsyncTask;

	}


	/**
	 * Returns the api call async task for driver cancel trip and unavailable api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getpassengerUnavailableApiTask(String mileageValue, String tourId, Activity currentActivity,
															   ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same shape as the driver cancel call. For example, "42" and "980" give
		// PASSENGER_UNAVAILABLE_URL + "42.json?mileage=980".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.PASSENGER_UNAVAILABLE_URL + tourId
				+ ".json?mileage=" + mileageValue);
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, model);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(2);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.cancel_trip_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}


	/** Sets the header for the service
	 * @param context
	 * @param abstractApiModel
     */
	private static void addHeader(Context context, AbstractApiModel abstractApiModel){
		// Every factory in this class calls this to set the request headers. Each call builds a
		// new list of three headers and hands it to the model, in this order: session key,
		// language code, content type. The session key is read from preferences now, while the
		// task is being built. The value stored at that moment is what goes into the header
		// object.
		AppPreferenceManager apm = new AppPreferenceManager(context);
		HeaderData headerData = new HeaderData();
		headerData.setHeaderKey(AbstractApiModel.X_API_KEY);
		headerData.setHeaderValue(apm.getSessionKey());

		HeaderData headerData1 = new HeaderData();
		headerData1.setHeaderKey(AbstractApiModel.X_LANGUAGE_CODE);
		// Supported languages are sent as they are, any other falls back to English
		if (("en,fr,").contains(Locale.getDefault().getLanguage() +",")) {
			// Reached when the device language plus a comma occurs in "en,fr,". For example, "fr"
			// gives "fr,", which is found, so "fr" is sent as the language code.
			headerData1.setHeaderValue(Locale.getDefault().getLanguage());
		}else {
			// Reached for any other language. For example, "de" gives "de,", which does not occur
			// in "en,fr,", so "en" is sent.
			headerData1.setHeaderValue("en");
		}

		HeaderData headerData2 = new HeaderData();
		// The content type is the JSON type on every request, including those that set no body,
		// such as the plain list and status reads.
		headerData2.setHeaderKey(AbstractApiModel.CONTENT_TYPE);
		headerData2.setHeaderValue(AbstractApiModel.APPLICATION_JSON);

		ArrayList<HeaderData> headersList = new ArrayList<HeaderData>();
		headersList.add(headerData);
		headersList.add(headerData1);
		headersList.add(headerData2);
		abstractApiModel.setHeader(headersList);
	}

	/**
	 * Returns the api call async task object for cities list api
	 *
	 * @param activity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCitiesApiCallAsyncTask(Activity activity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, int stateCode) {

		AbstractApiModel model = new AbstractApiModel();
		// The state code is joined after a slash. For example, 3 gives CITIES_URL + "/3.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CITIES_URL + "/" + stateCode
				+ ".json"));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(activity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(activity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for passenger booking status api
	 *
	 * @param context
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRequestStatusApiCallAsyncTask(Context context,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// Takes a plain Context. No progress message is set, and the bar is hidden below.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.PASSENGER_BOOKING_STATUS_URL));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(context);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(context, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(false);
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns Api call task object for moov payment made by the passenger
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask moovMoneyPaymentApiTask(MoovMoneyModel moovMoneyModel, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// The caller's payment model is the whole body. Default Gson leaves out its null fields.
		asyncModel.setPostJsonString(new Gson().toJson(moovMoneyModel));
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.MOOV_MONEY_REQUEST_URL));
		Logger.debug(asyncModel.getRequestUrl());
		Logger.debug("PostJsonString---->" + new Gson().toJson(moovMoneyModel));
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(1);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns mtn payment request api task
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask MTNPaymentApiTask(MTNModel moovMoneyModel, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// The MTN model passed in is the whole body, serialized the same way as the other payment
		// request.
		asyncModel.setPostJsonString(new Gson().toJson(moovMoneyModel));
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.MTN_REQUEST_URL));
		Logger.debug(asyncModel.getRequestUrl());
		Logger.debug("PostJsonString---->" + new Gson().toJson(moovMoneyModel));
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(1);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns update locations api task
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask updateLocationsApiTask(Activity currentActivity,
			AddLocationModel addLocationModel,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		asyncModel.setPostJsonString(new Gson().toJson(addLocationModel));
		// Same URL as addLocationApiTask. The two differ only in method code, 2 here and 1 there.
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.ADD_FAVOURITE_LOCATION));
		Logger.debug(asyncModel.getRequestUrl());
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(2);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns update remove locations api task
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask removeLocationsApiTask(Activity currentActivity, String id,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// Shares GET_FAV_LOCATIONS_URL with the list call. For example, id "15" gives ...15.json
		// here, while the list adds a page and "/10.json".
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.GET_FAV_LOCATIONS_URL
				+ id + ".json"));
		Logger.debug(asyncModel.getRequestUrl());
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(3);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for favourite locations api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getFavLocationsApiTask(Activity currentActivity, int pageCount,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// searchText is always sent empty. For example, page 1 gives GET_FAV_LOCATIONS_URL +
		// "1/10.json?searchText=".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.GET_FAV_LOCATIONS_URL
				+ pageCount + "/10.json?searchText="));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for credit balance api
	 *
	 * @param activity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCreditBalanceApiTask(Activity activity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// No parameters and no body. The balance read depends only on the session header.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CREDIT_BALANCE_URL));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(activity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(activity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(activity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for advance booking api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param page
	 *            passing page for loading data for pagination
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getAdvanceBookingApiTask(Activity currentActivity, int page,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same page shape as the history calls. For example, page 2 gives
		// ADVANCE_BOOKING_HISTORY_URL + "2/10.json". No progress message is set.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.ADVANCE_BOOKING_HISTORY_URL
				+ page + "/10.json"));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for transaction api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getTransactionStatusApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.TRANSACTION_STATUS_URL));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarVisible(true);
		// Uses the R.string.loading resource, not loading_wait as most calls here do.
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getString(R.string.loading));
		// Set Header
		addHeader(currentActivity, model);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);

		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for transaction history api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask transactionHistoryApiTask(Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, int pageCount) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same page shape. For example, page 4 gives TRASACTION_HISTORY_URL + "4/10.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.TRASACTION_HISTORY_URL
				+ pageCount + "/10.json"));

		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Header
		addHeader(currentActivity, model);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for moov payment confirm api
	 * for passenger
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask MoovPaymentConfirmTask(Activity currentActivity,
			TransactionHistoryModel transactionHistoryModel,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// The caller's transaction model is the whole body for the confirm step.
		asyncModel.setPostJsonString(new Gson().toJson(transactionHistoryModel));
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.MOOV_MONEY_CONFIRM_URL));
		Logger.debug(asyncModel.getRequestUrl());
		Logger.debug("PostJsonString---->" + new Gson().toJson(transactionHistoryModel));
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(1);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for mtn payment gateway confirm api
	 * for passenger
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask MTNConfirmTask(Activity currentActivity,
			String transactionId,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel asyncModel = new AbstractApiModel();
		// The transaction id goes in the path, and no body is set. For example, "T1" gives
		// MTN_CONFIRM_URL + "T1.json".
		asyncModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.MTN_CONFIRM_URL
				+ transactionId + ".json"));
		Logger.debug(asyncModel.getRequestUrl());

		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, asyncModel);
		// Set Http Method Type
		asyncTask.setApiModel(asyncModel);
		asyncTask.setHttpMethod(0);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for driver On the way trip api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param tourId
	 *            current trip Id of that particular trip
	 * @param mileage
	 *            current mileage of the car
	 * @param cancelReasonAsyncTaskDelegate   callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverOnTheWayTripApiAsyncTask(Activity currentActivity, String tourId,String mileage,
			ApiCallAsyncTaskDelegate cancelReasonAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Same shape as the waiting step. The delegate passed in is set as the callback, whatever
		// its name.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.ON_THE_WAY_TOUR_URL + tourId
				+ ".json?mileage=" + mileage);
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(cancelReasonAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}


	/**
	 * Returns the api call async task object for driver location update api
	 *
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            Api call callback methods handler.
	 * @return api call async task
	 */
	public static ApiCallAsyncTask updateDrivererLocationApi(Context currentActivity,
														 ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, double lat, double lng) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL
				+ AbstractApiModel.DRIVER_LOCATION_UPDATE_URL);
		// Driver updates reuse the passenger location model. Only the URL differs from
		// updatePassengerLocationApi.
		PassengerLocationUpdateModel locationUpdateModel = new PassengerLocationUpdateModel();
		locationUpdateModel.setLatitude(lat);
		locationUpdateModel.setLongitude(lng);
		abstractApiModel.setPostJsonString(new Gson().toJson(locationUpdateModel));
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(false);
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for rental packages api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRentalPackageApiCallAsyncTask(int searchHoursFrom, int searchHoursTo, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		String parameters =  "/"+searchHoursFrom +"/"+searchHoursTo+".json";

		AbstractApiModel model = new AbstractApiModel();
		// The hours go into the path. For example, 2 and 8 give RENTAL_PACKAGE_URL + "/2/8.json".
		// Nothing checks that the first is below the second.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.RENTAL_PACKAGE_URL+parameters));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarVisible(true

		);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for rental package details api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param rentalFareId
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRentalPackageDetailsApiCallAsyncTask(String rentalFareId,String carTypeId, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		String parameters =  "/"+rentalFareId +"/"+ carTypeId +".json";

		AbstractApiModel model = new AbstractApiModel();
		// The fare id and car type id are joined as "/" + fare id + "/" + car type id + ".json".
		// For example, "4" and "1" give "/4/1.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.RENTAL_PACKAGE_DETAILS_URL+parameters));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarVisible(true

		);
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}


	/**
	 * Returns the api call async task object for rental book a car api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRentalBookACarApiTask(RentalBookingRequestModel bookACarModel, Activity currentActivity,
													 ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same URL as the standard booking calls. Only the body type, RentalBookingRequestModel,
		// sets rental bookings apart.
		model.setPostJsonString(new Gson().toJson(bookACarModel));
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.BOOK_A_CAR_URL));

		Logger.debug(model.getRequestUrl());
		Logger.debug(model.getPostJsonString());
		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for near by rental cars  api
	 *
	 * @param lat
	 *            current lat pickup location where the jobs should fetched
	 * @param lng
	 *            current lng pickup location where the jobs should fetched
	 * @param currentActivity
	 *            current activity as context
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getNearByRentalCarsApiCallAsyncTask(Double lat, Double lng, Activity currentActivity,
														 ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate, String carId) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Same parameters as getNearByCarsApiCallAsyncTask, sent to the rental URL. The progress
		// bar stays hidden.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.NEARBY_RENTAL_CARS_URL);
		abstractApiModel.setParam("lati", lat);
		abstractApiModel.setParam("longi", lng);
		abstractApiModel.setParam("carTypeId", carId);

		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(0);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar

		asyncTask.setProgressBarVisible(false);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for extended package radio button event api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getExtendedPackageApiTask(String tourId, String extendedTimeInMinutes, Activity currentActivity,
													 ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();

		JSONObject object = new JSONObject();
		try {
			// Both values go as JSON strings: "30" is sent as "extendedTime":"30", not as a
			// number. A null tourId or time removes that key instead of sending null.
			object.put("tourId", tourId);
			object.put("extendedTime", extendedTimeInMinutes);

		} catch (JSONException e) {
			// Not reached with these literal keys and String values. If it were, the body would
			// hold only the keys put before the failure.
			e.printStackTrace();
		}
		model.setPostJsonString(object.toString());

		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.RENTAL_EXTENDED_PACKAGE_URL));

		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, model);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(1);

		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for passenger rental Cancellation charge api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRentalCancellationChargesApiTask(Activity currentActivity,String tourId,
													   ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The tour id is appended without encoding. For example, "42" gives
		// RENTAL_CANCELLATION_CHARGES_PASSENGER_URL + "42.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.RENTAL_CANCELLATION_CHARGES_PASSENGER_URL+tourId+".json"));
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(0);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for car mileage api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getCarMileageApiTask(Activity currentActivity,
															   ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CAR_MILEAGE_URL));
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Get
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(0);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}


	/**
	 * Returns the api call async task object for send car mileage
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask sendCarMileageApiTask(Activity currentActivity,CarMileageModel carMileageModel,
														ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same URL as getCarMileageApiTask. That call reads with code 0, and this one sends the
		// body with code 2.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CAR_MILEAGE_URL));
		model.setPostJsonString(new Gson().toJson(carMileageModel));
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(2);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call task object for Report and Logout Api
	 */
	public static ApiCallAsyncTask getReportAndLogoutApiTask(Activity currentActivity,String eventReason,String
			eventId,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.REPORT_AND_LOGOUT_URL));

		JSONObject jsonObject = new JSONObject();
		try {
			// A null eventId or reason removes that key from the body rather than sending a JSON
			// null. Both values go as strings.
			jsonObject.put("reportId",eventId );
			jsonObject.put("reportText",eventReason);
		} catch (JSONException e) {
			// Not reached with these literal keys and String values. If it were, the body would
			// hold only the keys put before the failure.
			e.printStackTrace();
		}
		abstractApiModel.setPostJsonString(jsonObject.toString());
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Post
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(1);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.signout_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call task object for driver arrived to pick up location api
	 */
	public static ApiCallAsyncTask driverArrivedApiTask(Activity currentActivity,String startMileage,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DRIVER_ARRIVED_URL));
		CarMileageModel carMileageModel = new CarMileageModel();
		// Only the mileage is set on a fresh model. Fields left null are not sent with default
		// Gson.
		carMileageModel.setMileage(startMileage);
		abstractApiModel.setPostJsonString(new Gson().toJson(carMileageModel));
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}


	/**
	 * Returns the api call task object for driver job option event
	 */
	public static ApiCallAsyncTask driverJobOptionsEventApiTask(Activity currentActivity,CarMileageModel carMileageModel,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.DRIVER_JOB_OPTIONS_EVENT_URL));

		// The caller's mileage model is sent as it is.
		abstractApiModel.setPostJsonString(new Gson().toJson(carMileageModel));
		Logger.debug(abstractApiModel.getRequestUrl());

		// Set Header
		addHeader(currentActivity, abstractApiModel);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;

	}

	/**
	 * Returns the api call async task object for min and max time api
	 */
	public static ApiCallAsyncTask getMinMaxTimeApiTask(Activity currentActivity,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// No parameters and no body. No progress message or visibility is set here.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.MIN_MAX_TIME_URL));

		Logger.debug(model.getRequestUrl());

		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for Ride later driver accept trip api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            current trip Id of that particular trip
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRideLaterDriverAcceptTripApiAsyncTask(Activity currentActivity, String tripId,
																	 ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// Same shape as the immediate accept. For example, "42" gives RIDE_LATER_ACCEPT_TOUR_URL +
		// "42.json".
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.RIDE_LATER_ACCEPT_TOUR_URL + tripId
				+ ".json");
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.loading_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for Ride later driver cancel trip api
	 *
	 * @param tourId
	 *            tripId of current
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getRideLaterCancelTripDriverApiTask(String mileageValue, String tourId, Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// Same shape as the immediate driver cancel, sent to the ride-later URL.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.RIDE_LATER_CANCEL_TRIP_DRIVER_URL + tourId
				+ ".json?mileage=" + mileageValue);
		Logger.debug(model.getRequestUrl());

		// Set Header
		addHeader(currentActivity, model);
		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		// Set Header
		addHeader(currentActivity, model);

		// Set Http Method Type
		asyncTask.setApiModel(model);
		asyncTask.setHttpMethod(2);

		// Set Values For Progress Bar
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.cancel_trip_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for change pick up destination api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask changePickUpDestinationApi(ChangePickUpDestinationRequestModel changePickUpDestinationRequestModel,
			Activity currentActivity,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel abstractApiModel = new AbstractApiModel();
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.CHANGE_PICKUP_DESTINATION_URL));
		// The caller's change model is the whole body. Default Gson leaves out its null fields.
		abstractApiModel.setPostJsonString(new Gson().toJson(changePickUpDestinationRequestModel));
		Logger.debug(abstractApiModel.getRequestUrl());


		// The task gets the passed activity, but the header preferences and the progress text come
		// from ApplicationController.context.
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);
		// Set Header
		addHeader(ApplicationController.context, abstractApiModel);
		// // Set Values For Progress Bar
		asyncTask.setProgressBarMessage(ApplicationController.context.getResources()
				.getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for pickup / destination details api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            booking id to be fetched
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getPickupDestinationApiTask(Activity currentActivity, String tripId,boolean isSource ,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// isSource goes into the path as true or false. For example, trip "42" and true give
		// ...42/true.json.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.GET_PICKUP_DESTINATION_URL
				+ tripId+"/"+isSource+".json"));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(ApplicationController.context.getResources()
				.getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}


	/**
	 * Returns the api call async task object for les bon plans list
	 *
     *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getLesBonPlansListApiTask(Activity currentActivity, int page,
			BonPlansListRequestModel requestParameters,
			boolean isProgressNeeded,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		AbstractApiModel model = new AbstractApiModel();
		// The fixed segment here is 5, not the 10 used by the other list calls. For example, page
		// 2 gives GET_LES_BON_PLANS_URL + "2/5.json". The filter travels in the JSON body.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.GET_LES_BON_PLANS_URL+page+"/5.json"));
		Logger.debug(model.getRequestUrl());
		model.setPostJsonString(new Gson().toJson(requestParameters));
		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(1);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(ApplicationController.context.getResources()
				.getString(R.string.please_wait));
		// Set from the caller's flag, so the caller decides whether the bar shows. The message
		// above is read from ApplicationController.context, not the activity.
		apiCallAsyncTask.setProgressBarVisible(isProgressNeeded);
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for driver cancel trip with reason api
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param apiCallAsyncTaskDelegate
	 *            callback method handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getDriverCancelTripWithReasonApiAsyncTask(Activity currentActivity, String tripId,
			String mileage,String eventId,
			ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel abstractApiModel = new AbstractApiModel();
		// The mileage and reason id both go into the query without encoding. For example, "42",
		// "980" and "3" give ...42.json?mileage=980&reasonId=3.
		abstractApiModel.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL + AbstractApiModel.CANCEL_TOUR_WITH_REASON_URL + tripId
				+ ".json?mileage=" + mileage+ "&reasonId=" + eventId);
		Logger.debug(abstractApiModel.getRequestUrl());

		/*
		 * Initiate api call class. Deliver heading to delegate. Set header.
		 * Set-Http-Method to Put
		 */
		ApiCallAsyncTask asyncTask = new ApiCallAsyncTask(currentActivity);
		asyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		asyncTask.setApiModel(abstractApiModel);
		asyncTask.setHttpMethod(2);

		// Set Header
		addHeader(currentActivity, abstractApiModel);

		// Set Values For Progress Bar
		asyncTask.setProgressBarVisible(true);
		asyncTask.setProgressBarMessage(currentActivity.getResources().getString(R.string.please_wait));
		asyncTask.setProgressBarCancellable(false);
		return asyncTask;
	}

	/**
	 * Returns the api call async task object for get change pick up destination details
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param tripId
	 *            current trip id
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getChangePickupDestinationDetailsApiTask(Activity currentActivity, String tripId,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The trip id is appended without encoding. For example, "42" gives
		// GET_CHANGE_PICKUP_DESTINATION_URL + "42.json".
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.GET_CHANGE_PICKUP_DESTINATION_URL
				+ tripId+".json"));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(ApplicationController.context.getResources()
				.getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}

	/**
	 * Returns the api call async task object for Accept reject Pickup destination change
	 *
	 * @param currentActivity
	 *            current activity as context.
	 * @param changePickupDestinationId
	 *            id of the pickup / destination change request
	 * @param status
	 *            accept or reject status
	 * @param apiCallAsyncTaskDelegate
	 *            callback methid handler that will receive the values
	 * @return api call async task
	 */
	public static ApiCallAsyncTask getAcceptRejectPickupDestinationApiTask(Activity currentActivity, String changePickupDestinationId,String status,ApiCallAsyncTaskDelegate apiCallAsyncTaskDelegate) {

		/*
		 * Set URL and Parameters
		 */
		AbstractApiModel model = new AbstractApiModel();
		// The id and status are joined in the path. For example, id "9" and status s give
		// ACCEPT_REJECT_CHANGE_PICKUP_DEST_URL + "9/s.json". No body is set.
		model.setRequestUrl(AbstractApiModel.SERVER_BASE_API_URL.concat(AbstractApiModel.ACCEPT_REJECT_CHANGE_PICKUP_DEST_URL
				+ changePickupDestinationId+"/"+status+".json"));
		Logger.debug(model.getRequestUrl());

		/*
		 * Set Http Method and Set The Callback Object
		 */
		ApiCallAsyncTask apiCallAsyncTask = new ApiCallAsyncTask(currentActivity);
		apiCallAsyncTask.setApiCallAsyncTaskDelegate(apiCallAsyncTaskDelegate);

		// Set Http Method Type
		apiCallAsyncTask.setApiModel(model);
		apiCallAsyncTask.setHttpMethod(0);
		// Set Header
		addHeader(currentActivity, model);

		// Set Values For Progress Bar
		apiCallAsyncTask.setProgressBarMessage(ApplicationController.context.getResources()
				.getString(R.string.please_wait));
		apiCallAsyncTask.setProgressBarCancellable(false);
		return apiCallAsyncTask;
	}



}
