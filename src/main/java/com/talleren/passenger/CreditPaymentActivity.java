/*
 * Shows a credit top-up screen where the user picks Moov Money or MTN, enters a number and sends a
 * payment request for the amount passed in the starting intent. The mode buttons set paymentModeId
 * and swap the visible input panel. Pay Now validates the input, builds the matching request model
 * and starts an async API task whose delegate parses the reply. A successful reply opens an info
 * dialog whose action tag later drives DialogDelegate, which either opens the transaction history
 * or finishes with RESULT_OK.
 */
package com.talleren.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.MTNModel;
import com.talleren.model.MTNResponseModel;
import com.talleren.model.MoovMoneyModel;
import com.talleren.model.MoovMoneyResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.ui.AbstractFragmentActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.Logger;
import com.talleren.utils.ValidationRule;
import com.talleren.utils.AppConstants;

/*
 *this class for MOOV money and MTN payment selection
 */

public class CreditPaymentActivity extends AbstractFragmentActivity
{
	// Widget GUI
	private Activity activity;
	private Button btnPaynow;
	private ImageButton ibtnMoovMoney,ibtnMTN;
	private EditText etMobile,etMtnNumber,etToken;
	private TextView txtPaymentModeDetails,txtPayAmount,txtInstruction2;
	private RelativeLayout rltMoovMoney,rltOther;

	// Class member
	private ApiCallAsyncTask apiCallAsyncTask;
	/**
	 * 1 means Moov Money and 2 means MTN; both validateData and the Pay Now switch branch on this
	 * value.
	 */
	private int paymentModeId=1;
	/**
	 * Comes from the "Amount" intent extra and stays 0 without it, in which case Pay Now sends
	 * nothing.
	 */
	private int amount=0;
	/**
	 * Filled by validateData just before the matching API call, so it always reflects the latest
	 * input.
	 */
	private MoovMoneyModel moovMoneyModel;
	private MTNModel mtnModel;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_payment);
		activity = this;
		// getInt falls back to 0 if the extra holds no int.
		if(getIntent().hasExtra("Amount"))
			amount = getIntent().getExtras().getInt("Amount",0);
		setStatusBar();
		// initUI must run before setUI, because setUI writes into txtPayAmount, which initUI looks
		// up.
		initUI();
		setUI();
	}

	/*
	* initialize the views
	* init data
	* set listener
	* set text
	* set view visibility
	* set default value
	 */
	@Override
	public void initUI() {
		super.initUI();


		txtHeader.setText(activity.getResources().getString(R.string.talleren_credits));

		txtNotificationCount.setVisibility(View.GONE);
		txtPaymentModeDetails= (TextView) findViewById(R.id.txt_payment_mode_details);
		txtPayAmount= (TextView) findViewById(R.id.txt_order_amount);
		etMobile= (EditText) findViewById(R.id.et_moov_mobile);
		btnPaynow = (Button) findViewById(R.id.btn_paynow);
		ibtnMoovMoney = (ImageButton) findViewById(R.id.ibtn_moov_money);
		ibtnMTN = (ImageButton) findViewById(R.id.ibtn_mtn_money);
		txtInstruction2= (TextView) findViewById(R.id.txt_instruction2_mtn);
		rltMoovMoney =(RelativeLayout)findViewById(R.id.rlt_layout_moov);
		rltOther=(RelativeLayout)findViewById(R.id.rlt_layout_other);
		etMtnNumber=(EditText)findViewById(R.id.et_mtn_no);
		etToken= (EditText) findViewById(R.id.et_mtn_token);
		initListener();
		// initializeLayout clears both selections and hides both panels, and the next lines then
		// reselect Moov Money as the default mode.
		initializeLayout();
		paymentModeId=1;
		ibtnMoovMoney.setImageResource(R.drawable.moov_money_selected);
		rltMoovMoney.setVisibility(View.VISIBLE);
		txtPaymentModeDetails.setText(activity.getResources().getString(R.string.moov_details));


	}
	/*
	* set the data of order
	* set payable amount
	 */
	private void setUI()
	{
		// The currency string and the number are joined directly, so an amount of 500 shows as the
		// currency name followed by 500.
		txtPayAmount.setText(activity.getResources().getString(R.string.currency_name)+amount);
		etMobile.setText("");

	}

	/*
	* set click listener to the button
	 */
	private void initListener()
	{
		btnPaynow.setOnClickListener(new PayNowClickListener());
		ibtnMoovMoney.setOnClickListener(new MoovClickListener());
		ibtnMTN.setOnClickListener(new MTNClickListener());

	}

	/*
	* set default values
	 */
	private void initializeLayout()
	{
		// Both mode listeners call this first, so only the newly chosen mode ends up highlighted
		// and its panel visible.
		ibtnMoovMoney.setImageResource(R.drawable.moov_money);
		ibtnMTN.setImageResource(R.drawable.mtn_mobile);
		rltMoovMoney.setVisibility(View.GONE);
		rltOther.setVisibility(View.GONE);
	}
	/*
	* click listener to show mobile
	 */
	private class MoovClickListener implements View.OnClickListener
	{
		
		public void onClick(View v)
		{
			initializeLayout();
			ibtnMoovMoney.setImageResource(R.drawable.moov_money_selected);
			rltMoovMoney.setVisibility(View.VISIBLE);
			// Switching modes keeps whatever was typed in either panel; only the mode flag decides
			// which field is read.
			paymentModeId=1;
		}
	}

	/*
	* click listener to show mtn number
	 */
	private class MTNClickListener implements View.OnClickListener
	{

		public void onClick(View v)
		{
			initializeLayout();
			ibtnMTN.setImageResource(R.drawable.mtn_mobile_selected);
			rltOther.setVisibility(View.VISIBLE);
			paymentModeId=2;
		}
	}

	/*
	* add the amount to account
	 */
	private class PayNowClickListener implements View.OnClickListener
	{
		public void onClick(View view)
		{
			// A failed validation has already shown its own dialog, so nothing else happens here.
			if(validateData())
			{
				// A zero amount passes validation but silently skips the API call.
				if(amount >0){
					switch (paymentModeId)
					{
						case 1:
							moovMoneyPaymentApi(moovMoneyModel);
							break;
						case 2:
							MTNPaymentApi(mtnModel);
							break;
					}
				}

			}
		}
	}

	/*
   * validate the fields
   * return true if fields are valid
   */
	private boolean validateData()
	{
		ValidationRule validationRule = new ValidationRule();
		AlertDialogMessage alert = new AlertDialogMessage();
		String mobile =  etMobile.getText().toString().trim();
		if(paymentModeId==1)
		{
			if (mobile.equalsIgnoreCase(""))
			{
				showDialog(activity.getResources().getString(R.string.msg_mobile),"",true);
				return false;
			}

			// Any trimmed number shorter than seven characters is rejected, so "123456" fails and
			// "1234567" passes.
			if(mobile.length()< 7)
			{
				showDialog(getString(R.string.msg_mobile_valid),"",true);
				return false;
			}
			moovMoneyModel=new MoovMoneyModel();
			moovMoneyModel.setDestMsisdn(mobile);
			// The amount is sent as text, so 500 becomes "500".
			moovMoneyModel.setAmount(amount+"");
		}
		else if(paymentModeId==2)
		{
			if(etMtnNumber.getText().toString()== null || etMtnNumber.getText().toString().length()==0)
			{
				showDialog(getString(R.string.mtn_no_msg),"",true);
				return false;
			}
			mtnModel=new MTNModel();
			// Unlike the Moov model, the MTN model takes the amount as an int.
			mtnModel.setBalance(amount);
			mtnModel.setSubscriptionId(etMtnNumber.getText().toString().trim());
			mtnModel.setToken(null);
		}

		return true;
	}

	/*
	* call api for moov money
	 */

	private void moovMoneyPaymentApi(MoovMoneyModel moovMoneyModel)
	{
		MoovMoneyPaymentCallResult  moovMoneyPaymentCallResult =new MoovMoneyPaymentCallResult ();
		// The task gets the delegate, so the reply arrives later in
		// MoovMoneyPaymentCallResult.apiCallResult rather than here.
		apiCallAsyncTask = AsyncTaskForRequest.moovMoneyPaymentApiTask(moovMoneyModel,activity,moovMoneyPaymentCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	/*
	* call api for mtn
	 */
	private void MTNPaymentApi(MTNModel mtnModel)
	{
		MTNPaymentCallResult mtnPaymentCallResult =new MTNPaymentCallResult ();
		// The reply for this call is handled by MTNPaymentCallResult.apiCallResult.
		apiCallAsyncTask = AsyncTaskForRequest.MTNPaymentApiTask(mtnModel,activity,mtnPaymentCallResult);
		apiCallAsyncTask.execute(apiCallAsyncTask);
	}

	/*
	* click listener for OK button
	* in api call failure
	 */
	private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener
	{

		
		/**
		 * Left empty, so pressing OK on a parser error dialog only dismisses it and the user stays
		 * on this screen.
		 */
		public void onAlertDialogOkButtonListener()
		{
		}
	}

	/*
	* call back for Moov money
	* Response will be listened here
	 */

	private class MoovMoneyPaymentCallResult implements ApiCallAsyncTaskDelegate
	{
		
		public void apiCallResult(String result)
		{
			// The listener is set just for this parse and cleared right after, so it covers only
			// error dialogs raised while this reply is parsed.
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			MoovMoneyResponseModel tempModel=responseParser.getMoovMoneySuccessModel(result);
			responseParser.setAlertDialogListener(null);
			if (tempModel != null)
			{
				// The dialog cannot be cancelled, so the user must press OK, and the
				// "Transaction_History" tag then reaches DialogDelegate.setCommunication.
				showDialog(tempModel.getMessage(),"Transaction_History",false);

				Logger.debug("moov money result"+result);
			}
		}
	}

	/*
	* call back for MTN
	* Response will be listened here
	 */
	private class MTNPaymentCallResult implements ApiCallAsyncTaskDelegate
	{
		

		public void apiCallResult(String result)
		{
			responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
			MTNResponseModel tempModel=responseParser.getMTNResponseModel(result);
			responseParser.setAlertDialogListener(null);
			if (tempModel != null)
			{
				// This tag makes DialogDelegate open the transaction history every time, without
				// checking the low credit status.
				showDialog(tempModel.getMessage(),"MTN_Transaction_History",false);

				Logger.debug("moov money result"+result);
			}
		}
	}

	/**
	 * Tags are matched ignoring case; the empty tag used by validation dialogs matches neither
	 * branch, so those dialogs just close.
	 */
	public class DialogDelegate implements CommunicationInterface
	{
		
		public void setCommunication(String message)
		{
			if(message.equalsIgnoreCase("Transaction_History"))
			{
				// With low credit still flagged the history screen opens and its result comes back
				// in onActivityResult; otherwise the caller gets RESULT_OK at once.
				if(new AppPreferenceManager(activity).getLowCreditStatus())
				{
					Intent intent_trans_history = new Intent(activity,TransactionHistoryActivity.class);
					startActivityForResult(intent_trans_history,AppConstants.MOOV_MONEY_PAYMENT_UPDATE);
				}
				else
				{
					activity.setResult(RESULT_OK);
					finish();
				}

			}
			else if(message.equalsIgnoreCase("MTN_Transaction_History"))
			{
				Intent intentMTNHistory = new Intent(activity,TransactionHistoryActivity.class);
				startActivityForResult(intentMTNHistory,AppConstants.MOOV_MONEY_PAYMENT_UPDATE);
			}
		}
	}

	private void showDialog(String message, String Action, boolean isCancelable)
	{
		// A fresh DialogDelegate is made for each dialog and is handed the action tag together
		// with the message.
		CommonInfoDialog dialog = new CommonInfoDialog(activity,activity.getResources().getString(R.string.ok), message,Action,new DialogDelegate());
		dialog.show();
		// Cancelability is set after show, so each dialog gets the caller's choice: validation
		// errors can be dismissed, payment results cannot.
		dialog.setCancelable(isCancelable);
	}

	/*
	* result of startActivityForResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as the user backing out of the history screen, leaves this
		// screen open.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{

				case AppConstants.MOOV_MONEY_PAYMENT_UPDATE:

					// If the low credit flag is still set, the user stays here to pay again; once
					// it clears, RESULT_OK goes back to whoever opened this screen.
					if(new AppPreferenceManager(activity).getLowCreditStatus())
					{

					}
					else
					{
						setResult(RESULT_OK);
					finish();
					}

					break;

				default:
					break;
			}
		}};
}
