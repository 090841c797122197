/*
 * Shows the credit top-up screen. When the view is created it displays the cached credit balance
 * and refreshes it in the background. The user picks one of four fixed amounts or the e-voucher
 * option; Continue then either opens the e-voucher screen or checks the transaction status before
 * opening the payment screen with the chosen amount. The radio buttons are kept exclusive by hand:
 * each click handler clears all five and checks its own, and the four amount handlers write the
 * shared amount field that the status callback later reads. A low-credit preference flag turns the
 * left button into a back button that returns to menu item 0 instead of toggling the sliding menu.
 */
package com.talleren.fragment.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.dialogs.CommonTwoActionDialog;
import com.talleren.model.CreditModel;
import com.talleren.model.TransactionStatusModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.passenger.CreditPaymentActivity;
import com.talleren.passenger.EVoucherActivity;
import com.talleren.passenger.PassengerMenuActivity;
import com.talleren.ui.AbstractFragment;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppConstants;
import com.talleren.utils.AppPreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CreditFragment extends AbstractFragment implements AppConstants{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    // ui instances
    private ImageButton ibtnMenu,ibtnRight, ibtnClearTextField,ibtnRefresh;
    private Activity activity;
    private SlidingFragmentActivity slidingFragmentActivity;
    private View view,fragmentView;
    private TextView txtAmount1, txtAmount2, txtAmount3,
            txtAmount4,txtEvoucher,txtCreditAmount;
    private RadioButton rbtnAmount1, rbtnAmount2, rbtnAmount3,
            rbtnAmount4,rbtnEVoucher;
    private Button btnContinue;
    private CommonTwoActionDialog commonTwoActionDialog;
    /**
     * Amount sent as the "Amount" extra to the payment screen. Only the four amount listeners
     * change it after creation, so choosing the e-voucher option keeps the last amount picked.
     */
    private int amount;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CreditFragment.
     */
    public static CreditFragment newInstance(String param1, String param2) {
        // The parameters travel in the arguments bundle rather than constructor fields so the
        // framework can restore them when it re-creates the fragment.
        CreditFragment fragment = new CreditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CreditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_credit, container, false);
        activity = getActivity();

        initView(view);
        initListener();
        // The balance request runs asynchronously, so its callback may overwrite the balance label
        // some time after this method returns.
        getCreditApi();
        // Starts at the first option's value, 1500, even though the e-voucher option is the one
        // checked at start.
        amount = 1500;
        return view;
    }

    private void initView(View view) {
        // Base setup runs first because the inherited txtHeader and appPreferenceManager fields
        // are used just below.
        super.initUI(view);
        fragmentView = view;

        txtHeader.setText(activity.getResources().getString(R.string.talleren_credits));
        txtHeader.setBackground(getResources().getDrawable(R.drawable.nav_bar));

        ibtnMenu = (ImageButton) view.findViewById(R.id.ibtn_left);
        ibtnMenu.setVisibility(View.VISIBLE);
        // While the low-credit flag is set, the left button shows a back icon, matching the branch
        // in MenuButtonOnClickListener.
        if(appPreferenceManager.getLowCreditStatus()){
            ibtnMenu.setImageResource(R.drawable.btn_back);
        }
        ibtnRight = (ImageButton)view.findViewById(R.id.ibtn_right);
        ibtnRight.setVisibility(View.GONE);
        ibtnClearTextField = (ImageButton)view.findViewById(R.id.ibtn_clear_text_field);
        ibtnRefresh = (ImageButton)view.findViewById(R.id.ibtn_refresh);
        ibtnRefresh.setVisibility(View.GONE);

        // The host activity must be a SlidingFragmentActivity, or this cast throws
        // ClassCastException.
        slidingFragmentActivity = (SlidingFragmentActivity) getActivity();

        txtAmount1=(TextView)view.findViewById(R.id.txt_amount1);
        txtAmount2=(TextView)view.findViewById(R.id.txt_amount2);
        txtAmount3=(TextView)view.findViewById(R.id.txt_amount3);
        txtAmount4=(TextView)view.findViewById(R.id.txt_amount4);
        txtEvoucher=(TextView)view.findViewById(R.id.txt_evoucher);
        rbtnAmount1=(RadioButton)view.findViewById(R.id.rbtn_first);
        rbtnAmount2=(RadioButton)view.findViewById(R.id.rbtn_second);
        rbtnAmount3=(RadioButton)view.findViewById(R.id.rbtn_third);
        rbtnAmount4=(RadioButton)view.findViewById(R.id.rbtn_fourth);
        rbtnEVoucher=(RadioButton)view.findViewById(R.id.rbtn_evoucher);
        txtCreditAmount=(TextView)view.findViewById(R.id.txt_credit_amount);
        // Shows the cached balance from preferences right away; GetCreditApiResult replaces it
        // once the server replies.
        txtCreditAmount.setText(activity.getResources().getString(R.string.currency_name) +
                new AppPreferenceManager(activity).getCreditBalance());
        btnContinue=(Button)view.findViewById(R.id.btn_continue);
        btnContinue.setTypeface(createTypeFace("VarelaRound-Regular.ttf"));

        rbtnAmount1.setTag(1);
        rbtnAmount2.setTag(2);
        rbtnAmount3.setTag(3);
        rbtnAmount4.setTag(4);
        rbtnEVoucher.setTag(0);
        // The e-voucher option is checked by default, so pressing Continue without picking an
        // amount opens the voucher screen.
        rbtnEVoucher.setChecked(true);
        rbtnAmount1.setChecked(false);
        rbtnAmount2.setChecked(false);
        rbtnAmount3.setChecked(false);
        rbtnAmount4.setChecked(false);
    }

    private void initListener(){
        ibtnMenu.setOnClickListener(new MenuButtonOnClickListener());
        rbtnAmount1.setOnClickListener(new RadioButton1OnClickListener());
        rbtnAmount2.setOnClickListener(new RadioButton2OnClickListener());
        rbtnAmount3.setOnClickListener(new RadioButton3OnClickListener());
        rbtnAmount4.setOnClickListener(new RadioButton4OnClickListener());
        rbtnEVoucher.setOnClickListener(new RadioButtonEVoucherClickListener());
        btnContinue.setOnClickListener(new ContinueOnClickListener());
    }

    private void getCreditApi(){
        GetCreditApiResult getCreditApiResult = new GetCreditApiResult();
        ApiCallAsyncTask apiCallAsyncTask=AsyncTaskForRequest.getCreditBalanceApiTask(activity,getCreditApiResult);
        // The progress bar is hidden so the balance refresh runs without blocking the screen; the
        // task is passed to its own execute call as the argument.
        apiCallAsyncTask.setProgressBarVisible(false);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    /**
     * The pattern "00" has no fraction digits, so the value is rounded to a whole number and
     * padded to at least two digits: 7.6 gives "08" and 123.4 gives "123". The US symbols keep the
     * output free of locale-specific digits.
     */
    public String formatFigureToTwoPlaces(double value) {
        Locale.getDefault();
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( Locale.US );
        otherSymbols.setDecimalSeparator( '.' );
        DecimalFormat myFormatter = new DecimalFormat( "00", otherSymbols );
        String output = myFormatter.format( value );

        return output;
    }

    /**
     * Resets all five options to unchecked with the default text colour; every option listener
     * calls this first and then highlights only its own button.
     */
    private void setDefaultRadioButton(){
        txtAmount1.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtAmount2.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtAmount3.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtAmount4.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        txtEvoucher.setTextColor(getResources().getColor(R.color.credit_choose_amount));
        rbtnAmount1.setChecked(false);
        rbtnAmount2.setChecked(false);
        rbtnAmount3.setChecked(false);
        rbtnAmount4.setChecked(false);
        rbtnEVoucher.setChecked(false);

    }

    /**
     * The four amount listeners differ only in the button they highlight and the amount they
     * store: 1500, 5000, 10000 and 15000.
     */
    private class RadioButton1OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount1.setChecked(true);
            txtAmount1.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount=1500;
        }
    }

    private class RadioButton2OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount2.setChecked(true);
            txtAmount2.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount=5000;
        }
    }

    private class RadioButton3OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount3.setChecked(true);
            txtAmount3.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount=10000;
        }
    }

    private class RadioButton4OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnAmount4.setChecked(true);
            txtAmount4.setTextColor(getResources().getColor(R.color.credit_amount_color));
            amount=15000;
        }
    }
    /**
     * Leaves amount unchanged, because this path never reaches the payment screen.
     */
    private class RadioButtonEVoucherClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setDefaultRadioButton();
            rbtnEVoucher.setChecked(true);
            txtEvoucher.setTextColor(getResources().getColor(R.color.credit_amount_color));
        }
    }

    private class ContinueOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // With e-voucher checked, the voucher screen opens; otherwise the status check must
            // succeed before payment. Results go to the host activity's onActivityResult, not to
            // this fragment.
            if(rbtnEVoucher.isChecked()) {
                Intent bundle = new Intent(activity, EVoucherActivity.class);
                activity.startActivityForResult(bundle, EVOUCHER_UPDATE);
            }else {
                getTransactionStatusApi();
            }
        }
    }

    private class MenuButtonOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // In low-credit mode, both low-credit flags are cleared and a PassengerMenuActivity
            // host is switched to menu item 0. Any other host gets no navigation on that path.
            if(appPreferenceManager.getLowCreditStatus()){
                appPreferenceManager.setLowCreditStatus(false);
                appPreferenceManager.setIsLowCreditUpdate(false);

                if (activity instanceof PassengerMenuActivity) {
                    ((PassengerMenuActivity)activity).onMenuSelected(0);
                    ((PassengerMenuActivity)activity).setMenuItem(0);
                }

            }else {
                slidingFragmentActivity.toggle();
            }
        }
    }

    /**
     * Unlike the balance refresh, this call keeps the task's default progress setting, because its
     * result drives navigation.
     */
    private void getTransactionStatusApi(){
        GetTransactionStatusApiResult getTransactionStatusApiResult = new GetTransactionStatusApiResult();
        ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.getTransactionStatusApiTask(activity,getTransactionStatusApiResult);
        apiCallAsyncTask.execute(apiCallAsyncTask);
    }

    private class GetCreditApiResult implements ApiCallAsyncTaskDelegate {
        @Override
        public void apiCallResult(String json) {
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            // The body is parsed twice: Gson supplies the credit value, and the response parser
            // checks the reply and raises its error dialog when the reply is not valid.
            CreditModel creditModel = new Gson().fromJson(json,CreditModel.class);
            // Gson returns null for a null or empty body, and the parser shows an error reply; the
            // cached balance and labels then keep their old values.
            if(creditModel != null && responseParser.getCreditBalanceModel(json) != null){
                appPreferenceManager.setCreditDetailsData(json);
                // Rounds up to a whole number before caching, so 12.3 is stored as "13".
                int credits = (int)Math.ceil(creditModel.getCredit());
                appPreferenceManager.setCreditBalance(""+credits);

                // Menu entry 4 gets the same balance text, so the side menu stays in step with
                // this screen.
                if (activity instanceof PassengerMenuActivity) {
                    ((PassengerMenuActivity)activity).setMenuTitle(4, activity.getResources().getString(
                            R.string.talleren_credits) + "    " +
                            activity.getResources().getString(R.string.currency_name) + new AppPreferenceManager(activity).getCreditBalance());
                }
                // Reads the balance back from preferences, so the label shows the value just
                // stored.
                txtCreditAmount.setText(activity.getResources().getString(R.string.currency_name) +
                        new AppPreferenceManager(activity).getCreditBalance());
            }

        }
    }

    /**
     * Empty handler, so acknowledging an API error dialog triggers no extra action in this
     * fragment.
     */
    private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
        @Override
        public void onAlertDialogOkButtonListener() {

        }
    }

    private class GetTransactionStatusApiResult implements ApiCallAsyncTaskDelegate{
        @Override
        public void apiCallResult(String json) {
            // The listener is set only for the duration of this parse and cleared right after it,
            // so it applies to this response alone.
            responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
            TransactionStatusModel tempModel=  responseParser.getTransactionStatusModel(json);
            responseParser.setAlertDialogListener(null);
            Intent bundle;
            // A null model means parsing failed. In that case nothing else happens here, and any
            // error display is left to the parser.
            if(tempModel != null){
                // Status 200 opens the payment screen with the chosen amount under the
                // MOOV_MONEY_PAYMENT_UPDATE request code in both branches of the low-credit check.
                // Any other code shows the confirmation dialog instead.
                if(tempModel.getStatusCode() == 200){
                    if(appPreferenceManager.getLowCreditStatus()){
                        bundle = new Intent(activity, CreditPaymentActivity.class);
                        bundle.putExtra("Amount",amount);
                        activity.startActivityForResult(bundle,
                                MOOV_MONEY_PAYMENT_UPDATE);
                    }else{
                        bundle = new Intent(activity, CreditPaymentActivity.class);
                        bundle.putExtra("Amount",amount);
                        activity.startActivityForResult(bundle,
                                MOOV_MONEY_PAYMENT_UPDATE);
                    }
                }else{
                    showDialog();
                }
            }
        }
    }

    /**
     * The first two arguments label the cancel and ok buttons, and the dialog shows the
     * transaction status message. setCancelable lets the user close it with the back key.
     */
    private void showDialog(){
        commonTwoActionDialog = new CommonTwoActionDialog(activity,activity.getString(R.string.cancel),
                activity.getString(R.string.ok), activity.getString(R.string.transaction_status_msg),
                "", new okClickListener(),
                new cancelClickListener());
        commonTwoActionDialog.setCancelable(true);
        commonTwoActionDialog.show();
    }

    private class cancelClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Dismisses only a dialog that exists and is still showing, so a repeated tap does
            // nothing.
            if(commonTwoActionDialog != null && commonTwoActionDialog.isShowing()){
                commonTwoActionDialog.dismiss();
            }
        }
    }

    private class okClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(commonTwoActionDialog != null && commonTwoActionDialog.isShowing()){
                commonTwoActionDialog.dismiss();
            }
            // Besides closing the dialog, ok takes a PassengerMenuActivity host to the transaction
            // history screen so the user can see the pending transaction's state.
            if (activity instanceof PassengerMenuActivity) {
                ((PassengerMenuActivity)activity).setTransactionHistoryScreen();
            }
        }
    }
}
