/*
 * Shows the passenger's referral offer and code, and lets them share a signup link. On view
 * creation it first restores the credit model from the JSON cached in preferences. It then starts
 * a credit-balance request, and the reply handler refreshes that model, the cache and the
 * on-screen texts. The share button's handler reads the same creditModel field, so it works from
 * cached data until the reply arrives and does nothing while the field is null.
 */
package com.talleren.fragment.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.model.CreditModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ReferFriendsFragment extends AbstractFragment {
	
	private View view;
	private TextView txtReferString;
	private TextView txtReferCode;
	private Button btnReferNow;
	
	private Activity activity;
	private CreditModel creditModel;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_referral, null);
		
		activity = getActivity();
		initView(view);
		
		// Restoring the cached model before the request lets sharing work before any reply comes
		// back; if no cached data parses to a model, creditModel stays null.
		String creditData = appPreferenceManager.getCreditDetailsData();
		creditModel = new Gson().fromJson(creditData, CreditModel.class);
		creditApiCall();
		
		return view;
	}
	
	public void initView(View view){
		super.initUI(view);
		txtHeader.setText(getResources().getString(R.string.menu_refer_friends));
		txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));
		btnReferNow = (Button) view.findViewById(R.id.btn_refer_now);
		txtReferString = (TextView) view.findViewById(R.id.txt_refer_string);
		txtReferCode = (TextView) view.findViewById(R.id.txt_refer_code);
		ibtnRefresh.setVisibility(View.GONE);
		
		btnReferNow.setOnClickListener(new onReferNowClick());
		
	}
	
	private void creditApiCall(){
		ApiCallAsyncTask creditAsyncTask = AsyncTaskForRequest
				.getCreditBalanceApiTask(activity,
						new PassengerRatingApiResult());
		creditAsyncTask.execute(creditAsyncTask);
	}
	
	
/**
 * Delegate passed by creditApiCall; it runs on the fragment's own fields, so it can replace
 * creditModel and update the views directly.
 */
private class PassengerRatingApiResult implements ApiCallAsyncTaskDelegate{
		
		@Override
		public void apiCallResult(String result) {
			// A reply that parses to null, or an error reply (no referral code), leaves the cached
			// model in place.
			CreditModel parsedModel = new Gson().fromJson(result, CreditModel.class);
			if(parsedModel != null && parsedModel.getReferralCode() != null){
				creditModel = parsedModel;
				// The raw reply is cached so the next onCreateView starts from the latest data.
				appPreferenceManager.setCreditDetailsData(result);
				// Credit is stored as a rounded whole number, e.g. 12.6 becomes "13".
				int currentCredit = (int) Math.round(creditModel.getCredit());
				appPreferenceManager.setCreditBalance(currentCredit+"");
				
				// The refer_string resource holds the placeholders myAmount and friendAmount, each
				// replaced by the matching benefit as formatted by formatFigureToTwoPlaces.
				String referString = activity.getResources().getString(R.string.refer_string)
						.replace("myAmount", ""+formatFigureToTwoPlaces(creditModel.getSenderBenefit()))
						.replace("friendAmount",""+ formatFigureToTwoPlaces(creditModel.getReceiverBenefit()));
				txtReferString.setText(referString);
				txtReferCode.setText(creditModel.getReferralCode());
			}
			
		}
	}

	public String formatFigureToTwoPlaces(double value){
			Locale currentLocale = Locale.getDefault();
		  DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		  otherSymbols.setDecimalSeparator('.');
		  // The pattern "#0" writes no fraction digits and at least one integer digit, so 7.6
		  // gives "8" and 0.4 gives "0"; US symbols keep the digits and separators the same in
		  // every locale.
		  DecimalFormat myFormatter = new DecimalFormat("#0",otherSymbols);
		  return myFormatter.format(value);		
	}

	
	private class onReferNowClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The language parameter is 2 when the default locale's language is English and 1 for
			// any other language.
			int lang = 1;
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("en")){
				lang = 2;
			}
			if(creditModel != null){
				// The install_talleren text has tempAmount replaced by the unformatted sender
				// benefit, followed by the signup URL carrying the referral code and language,
				// e.g. ending in "?referralCode=ABC&language=2".
				String link = activity.getResources().getString(R.string.install_talleren).replace("tempAmount","" + creditModel.getSenderBenefit()) + AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME
						+ "/signup.do?referralCode=" + creditModel.getReferralCode()
						+ "&language="+lang;
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.talleren_referral));
				share.putExtra(android.content.Intent.EXTRA_TEXT, link);
				activity.startActivity(share); 
			}
		}
	}
	

}
