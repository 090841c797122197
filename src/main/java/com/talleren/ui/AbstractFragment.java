package com.talleren.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.application.ApplicationController;
import com.talleren.model.TourDetailModel;
import com.talleren.networking.DriverOnDutyApi;
import com.talleren.networking.ResponseParser;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;

/**
 * Base of the menu screens' fragments, the fragment counterpart of AbstractFragmentActivity: it
 * holds the preference manager and response parser, wires the shared header and forwards the
 * helper methods to an ActivityHelperImpl built with the host activity.
 */
public abstract class AbstractFragment extends Fragment implements AppConstants {

	protected AppPreferenceManager appPreferenceManager;
	protected ResponseParser responseParser;
	protected TextView txtHeader, txtBadgeCount;
	protected ImageButton ibtnLeft, ibtnRight, ibtnLocation, ibtnRefresh, ibtnAppLogo;
	protected View imgNavbar;
	protected Typeface typefaceRegularRound;
	private ActivityHelper ah;

	/**
	 * Set here, before onCreateView, because subclasses read the preferences while building their
	 * view.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Activity activity = (Activity) context;
		appPreferenceManager = new AppPreferenceManager(activity);
		responseParser = new ResponseParser(activity);
		ah = new ActivityHelperImpl(activity);
	}

	/**
	 * Finds the header views in the fragment's view. Each one is null when the layout lacks it.
	 * The left button opens and closes the side menu, the right one switches a driver's duty.
	 */
	public void initUI(View view) {
		typefaceRegularRound = createTypeFace("VarelaRound-Regular.ttf");
		txtHeader = (TextView) view.findViewById(R.id.txt_heading);
		txtBadgeCount = (TextView) view.findViewById(R.id.txt_notification_count);
		ibtnLeft = (ImageButton) view.findViewById(R.id.ibtn_left);
		ibtnRight = (ImageButton) view.findViewById(R.id.ibtn_right);
		ibtnLocation = (ImageButton) view.findViewById(R.id.ibtn_location);
		ibtnRefresh = (ImageButton) view.findViewById(R.id.ibtn_refresh);
		ibtnAppLogo = (ImageButton) view.findViewById(R.id.ibtn_app_logo);
		imgNavbar = view.findViewById(R.id.img_navbar);

		if (txtBadgeCount != null) {
			txtBadgeCount.setText("" + ApplicationController.BADGE_COUNT);
			txtBadgeCount.setVisibility(ApplicationController.BADGE_COUNT <= 0 ? View.GONE : View.VISIBLE);
		}
		setHeaderTypeface();
		if (ibtnLeft != null) {
			ibtnLeft.setOnClickListener(new MenuButtonOnClickListener());
		}
		if (ibtnRight != null) {
			ibtnRight.setImageResource(appPreferenceManager.getDriverOnDutyStatus() ? R.drawable.icon_log_out
					: R.drawable.icon_log_out_disable);
			ibtnRight.setOnClickListener(new DriverOnlineOfflineButtonOnClickListener());
			// As in AbstractFragmentActivity: only a driver without a running tour may switch duty.
			if (appPreferenceManager.getUserRole().equalsIgnoreCase("driver")) {
				boolean onTour = TourDetailModel.getCurrentTourId() != null && appPreferenceManager.getDriverOnDutyStatus();
				ibtnRight.setVisibility(onTour ? View.INVISIBLE : View.VISIBLE);
			} else {
				ibtnRight.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setHeaderTypeface() {
		if (txtHeader != null)
			txtHeader.setTypeface(createTypeFace("VarelaRound-Regular.ttf"));
	}

	public Typeface createTypeFace(String typefacePathAndName) {
		return ah.createTypeFace(typefacePathAndName);
	}

	public void hideKeyboard(View currentView) {
		ah.hideKeyboard(currentView);
	}

	public boolean isNetworkAvailable(Activity activity) {
		return ah.isNetworkAvailable(activity);
	}

	public void goToActivity(Activity currentActivityContext, Class<? extends Activity> activity, Bundle bundle) {
		ah.goToActivity(currentActivityContext, activity, bundle);
	}

	public void switchToActivity(Activity currentActivityContext, Class<? extends Activity> activity, Bundle bundle) {
		ah.switchToActivity(currentActivityContext, activity, bundle);
	}

	public void displayToastMessage(String message) {
		if (getActivity() != null) {
			Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			if (toast.getView() instanceof LinearLayout) {
				View child = ((LinearLayout) toast.getView()).getChildAt(0);
				if (child instanceof TextView)
					((TextView) child).setTypeface(typefaceRegularRound);
			}
			toast.show();
		}
	}

	private class MenuButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (getActivity() instanceof SlidingFragmentActivity)
				((SlidingFragmentActivity) getActivity()).toggle();
		}
	}

	private class DriverOnlineOfflineButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View currentView) {
			new DriverOnDutyApi(getActivity(), ibtnRight).callDriverOnDutyApi();
		}
	}
}
