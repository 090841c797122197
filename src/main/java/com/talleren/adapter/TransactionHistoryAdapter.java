/*
 * Lists payment transactions and lets pending ones be checked or confirmed against the server.
 * getView hides every optional widget and then shows the set for the row: pending MTN rows get a
 * status button, other pending rows a confirm button, and finished rows an icon and status chosen
 * by payment type. Each button writes its row into selectedPosition and starts an ApiCallAsyncTask
 * whose delegate is built right after and copies that index. When the result arrives, the delegate
 * rewrites that row's status string and calls notifyDataSetChanged, so the next getView moves the
 * row into its new branch. A non-MTN confirmation may also show a dialog whose OK can finish the
 * activity.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.delegate.CommunicationInterface;
import com.talleren.dialogs.CommonInfoDialog;
import com.talleren.model.MessageModel;
import com.talleren.model.TransactionHistoryModel;
import com.talleren.model.TransactionResponseModel;
import com.talleren.networking.ApiCallAsyncTask;
import com.talleren.networking.ApiCallAsyncTaskDelegate;
import com.talleren.networking.AsyncTaskForRequest;
import com.talleren.networking.ResponseParser;
import com.talleren.passenger.TransactionHistoryActivity;
import com.talleren.utils.AlertDialogMessage;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;
import com.talleren.utils.Logger;

import java.util.List;

/**
 * Shows transaction history rows; pending rows offer confirm or status-check buttons, and each API
 * result rewrites the status of the row selected when its request started, then redraws.
 */
public class TransactionHistoryAdapter extends BaseAdapter {

  private Typeface typeFaceMyriad;
  private Typeface typeFaceGeosans;
  private Activity activity;
  private List<TransactionHistoryModel> transactionHistoryModels;
  private LayoutInflater inflater;
  private ResponseParser responseParser;
  private AppPreferenceManager appPreferenceManager;
  /**
   * Index of the row whose confirm or status button was tapped last; each result callback writes
   * to the row that was selected when its request started.
   */
  private int selectedPosition;

  /**
   * The activity must be a TransactionHistoryActivity or a SlidingFragmentActivity, because the
   * else branch casts to the latter without checking; both supply createTypeFace for the two
   * fonts.
   */
  public TransactionHistoryAdapter(Activity activity, List<TransactionHistoryModel> passengerBookingHistoryList) {
    this.activity = activity;
    inflater = LayoutInflater.from(activity);
    appPreferenceManager = new AppPreferenceManager(activity);
    transactionHistoryModels = passengerBookingHistoryList;
    if (activity instanceof TransactionHistoryActivity) {
      typeFaceMyriad = ((TransactionHistoryActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
      typeFaceGeosans = ((TransactionHistoryActivity) activity).createTypeFace("Varela-Regular.ttf");
    } else {
      typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
      typeFaceGeosans = ((SlidingFragmentActivity) activity).createTypeFace("Varela-Regular.ttf");
    }

    responseParser = new ResponseParser(activity);

  }

  @Override
  public int getCount() {
    return transactionHistoryModels.size();
  }

  @Override
  public Object getItem(int position) {
    return transactionHistoryModels.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder holder = new ViewHolder();
    if (position == 0) {
      Logger.debug("Position -->" + position);
    }
    // Views are inflated and looked up only for a new row; a recycled row brings its holder back
    // from the tag set below.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_transaction_action, null);
      // Fonts are applied once per inflated row, so a recycled row keeps its font without walking
      // the view tree again.
      setAllTypeface(convertView);
      holder.txtAmount = (TextView) convertView.findViewById(R.id.txt_amount);
      holder.txtAmountValue = (TextView) convertView.findViewById(R.id.txt_amount_value);
      holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
      holder.txtDateValue = (TextView) convertView.findViewById(R.id.txt_date_value);
      holder.txtOrderId = (TextView) convertView.findViewById(R.id.txt_orderid);
      holder.txtOrderIdValue = (TextView) convertView.findViewById(R.id.txt_orderid_value);
      holder.btnConfirmPayment = (Button) convertView.findViewById(R.id.btn_confirm_pay);
      holder.txtLiveTransaction = (TextView) convertView.findViewById(R.id.txt_live_transaction);
      holder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
      holder.txtStatusValue = (TextView) convertView.findViewById(R.id.txt_status_value);
      holder.txtTransacionModeName = (TextView) convertView.findViewById(R.id.txt_transaction_mode_name);
      holder.txtRefer = (TextView) convertView.findViewById(R.id.txt_refer);
      holder.txtReferValue = (TextView) convertView.findViewById(R.id.txt_refer_value);
      holder.txtEmail = (TextView) convertView.findViewById(R.id.txt_email);
      holder.txtEmailValue = (TextView) convertView.findViewById(R.id.txt_email_value);

      holder.imgStatus = (ImageView) convertView.findViewById(R.id.img_transaction_status);
      holder.imgTransactionType = (ImageView) convertView.findViewById(R.id.img_transaction_type);
      holder.imgTransactionLogo = (ImageView) convertView.findViewById(R.id.img_icon_type);
      holder.btnGetStatus = (Button) convertView.findViewById(R.id.btn_mtn_status);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Every optional widget is hidden and the order id shown before branching, because a recycled
    // row may still show widgets from a row of another type; each branch then turns on only what
    // it needs.
    holder.btnConfirmPayment.setVisibility(View.GONE);
    holder.txtLiveTransaction.setVisibility(View.GONE);
    holder.txtStatus.setVisibility(View.GONE);
    holder.txtStatusValue.setVisibility(View.GONE);
    holder.imgTransactionLogo.setVisibility(View.GONE);
    holder.imgStatus.setVisibility(View.GONE);
    holder.imgTransactionType.setVisibility(View.GONE);
    holder.txtTransacionModeName.setVisibility(View.GONE);
    holder.btnGetStatus.setVisibility(View.GONE);
    holder.txtRefer.setVisibility(View.GONE);
    holder.txtReferValue.setVisibility(View.GONE);
    holder.txtEmail.setVisibility(View.GONE);
    holder.txtEmailValue.setVisibility(View.GONE);
    holder.txtOrderId.setVisibility(View.VISIBLE);
    holder.txtOrderIdValue.setVisibility(View.VISIBLE);
    // The match ignores case, so the lowercase "pending" written by the MTN result callback also
    // lands here and keeps the status button on that row.
    if (transactionHistoryModels.get(position).getStatus().equalsIgnoreCase("Pending")) {
      // Each draw attaches a new listener holding this row's index, which the tap copies into
      // selectedPosition.
      holder.btnConfirmPayment.setOnClickListener(new ConfirmPaymentOnClickListener(position));
      holder.txtOrderIdValue.setText(transactionHistoryModels.get(position).getOrderId());
      // createdAt must be a numeric string, or Long.parseLong throws NumberFormatException and the
      // row cannot be drawn.
      holder.txtDateValue.setText(new DateUtils().getDateFromLong(Long.parseLong(transactionHistoryModels.get(position).getCreatedAt()), "dd MMM yyyy     hh:mm:ss aa"));
      holder.txtAmountValue.setText(transactionHistoryModels.get(position).getAmount());
      holder.btnConfirmPayment.setVisibility(View.VISIBLE);
      holder.imgTransactionLogo.setVisibility(View.VISIBLE);
      holder.txtLiveTransaction.setVisibility(View.VISIBLE);

      if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("MTN")) {
        holder.imgTransactionLogo.setImageResource(R.drawable.mtn_icon);
        // A pending MTN row swaps the confirm button for the status button and shows a pending
        // status whatever the stored text.
        holder.btnConfirmPayment.setVisibility(View.GONE);
        holder.txtStatusValue.setVisibility(View.VISIBLE);
        holder.txtStatus.setVisibility(View.VISIBLE);
        holder.imgStatus.setVisibility(View.VISIBLE);
        holder.imgStatus.setImageResource(R.drawable.icon_pending_payment);
        holder.txtStatusValue.setText(R.string.pending);
        holder.btnGetStatus.setVisibility(View.VISIBLE);
        holder.btnGetStatus.setOnClickListener(new MTNConfirmPaymentOnClickListener(position));
      } else {
        holder.imgTransactionLogo.setImageResource(R.drawable.img_logo_moov);
      }
    } else {
      holder.txtOrderIdValue.setText(transactionHistoryModels.get(position).getOrderId());
      holder.txtDateValue.setText(new DateUtils().getDateFromLong(Long.parseLong(transactionHistoryModels.get(position).getCreatedAt()), "dd MMM yyyy      hh:mm:ss aa"));
      holder.txtAmountValue.setText(transactionHistoryModels.get(position).getAmount());
      // The raw status string is shown first; some payment-type branches below replace it with a
      // localized label.
      holder.txtStatusValue.setText(transactionHistoryModels.get(position).getStatus());
      holder.txtTransacionModeName.setVisibility(View.VISIBLE);
      holder.imgTransactionType.setVisibility(View.VISIBLE);
      holder.txtTransacionModeName.setText(transactionHistoryModels.get(position).getPaymentType());
      holder.txtStatusValue.setVisibility(View.VISIBLE);
      holder.txtStatus.setVisibility(View.VISIBLE);
      holder.imgStatus.setVisibility(View.VISIBLE);
      holder.imgStatus.setImageResource(R.drawable.img_success);
      // The payment type selects the icon; an unrecognized type falls through to the last branch,
      // which draws the Moov icon and treats any status other than "failed" as success.
      if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("Super Admin")) {
        holder.imgTransactionType.setImageResource(R.drawable.img_logo_admin);
      } else if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("Orange Money")) {
        holder.imgTransactionType.setImageResource(R.drawable.small_orange_money);

        if (transactionHistoryModels.get(position).getStatus().equalsIgnoreCase("failed")) {
          holder.imgStatus.setImageResource(R.drawable.img_failed);
        } else {
          holder.imgStatus.setImageResource(R.drawable.img_success);
        }

      } else if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("eVoucher")) {
        holder.imgTransactionType.setImageResource(R.drawable.voucher);
      } else if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("MTN")) {
        holder.imgTransactionType.setImageResource(R.drawable.small_mtn_mobile);

        // "Successful" is the text both MTN result paths write on success, so a confirmed row
        // redraws here with the success icon and label.
        if (transactionHistoryModels.get(position).getStatus().contains("Successful")) {
          holder.imgStatus.setImageResource(R.drawable.img_success);
          holder.txtStatusValue.setText(R.string.success);
        } else if (transactionHistoryModels.get(position).getStatus().equalsIgnoreCase("1000")) {
          holder.imgStatus.setImageResource(R.drawable.icon_pending_payment);
          holder.txtStatusValue.setText(R.string.pending);
        } else {
          holder.imgStatus.setImageResource(R.drawable.img_failed);
          holder.txtStatusValue.setText(R.string.failed);
        }
      } else if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("Joining") ||
          transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("Referred")) {
        // Referral rows show the other person's name and email in place of the order id.
        holder.txtRefer.setVisibility(View.VISIBLE);
        holder.txtReferValue.setVisibility(View.VISIBLE);
        holder.txtEmail.setVisibility(View.VISIBLE);
        holder.txtEmailValue.setVisibility(View.VISIBLE);
        holder.txtOrderId.setVisibility(View.GONE);
        holder.txtOrderIdValue.setVisibility(View.GONE);
        holder.imgTransactionType.setImageResource(R.drawable.img_gift_small);
        holder.txtEmailValue.setText(transactionHistoryModels.get(position).getEmail());
        holder.txtReferValue.setText(transactionHistoryModels.get(position).getFullName());
        // "Joining" picks the referred_by label and "Referred" picks referred_to for the same name
        // field.
        if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("Joining")) {
          holder.txtRefer.setText(R.string.referred_by);
        } else {
          holder.txtRefer.setText(R.string.referred_to);
        }
      } else if (transactionHistoryModels.get(position).getPaymentType().equalsIgnoreCase("Extra Credits")) {
        // Extra credits always show success and an exchange label in place of the payment type
        // name, whatever the stored status.
        holder.imgStatus.setImageResource(R.drawable.img_success);
        holder.txtStatusValue.setText(R.string.success_);
        holder.imgTransactionType.setImageResource(R.drawable.img_logo_admin);
        holder.txtTransacionModeName.setText(activity.getString(R.string.echange));
      } else {
        holder.imgTransactionType.setImageResource(R.drawable.small_moov_money);

        if (transactionHistoryModels.get(position).getStatus().equalsIgnoreCase("failed")) {
          holder.imgStatus.setImageResource(R.drawable.img_failed);
        } else {
          holder.imgStatus.setImageResource(R.drawable.img_success);
        }
      }
    }
    return convertView;
  }

  private class MTNConfirmPaymentOnClickListener implements View.OnClickListener {

    private int position;

    public MTNConfirmPaymentOnClickListener(int position) {
      this.position = position;
    }

    @Override
    public void onClick(View view) {

      // Set before the request starts; the result keeps this row even if another tap comes in
      // while the request is running.
      selectedPosition = position;
      // Only the transaction id is sent; the row to update is known from selectedPosition, which
      // the result delegate copies when it is constructed.
      MTNTransactionConfirmApi(transactionHistoryModels.get(position).getTransactionId());
    }
  }

  private class ConfirmPaymentOnClickListener implements View.OnClickListener {

    private int position;
    private String status;

    public ConfirmPaymentOnClickListener(int position) {
      this.position = position;
      this.status = status;
    }

    @Override
    public void onClick(View view) {

      // Set before transactionConfirmApi builds its delegate, whose field initializer reads this
      // value.
      selectedPosition = position;

      transactionConfirmApi(transactionHistoryModels.get(position));
    }
  }

  /**
   * Filled once per inflated row and kept in the row's tag so recycled rows skip the lookups.
   */
  class ViewHolder {
    TextView txtOrderId, txtOrderIdValue;
    TextView txtDate, txtDateValue;
    TextView txtAmount, txtAmountValue;
    Button btnConfirmPayment, btnGetStatus;
    TextView txtLiveTransaction;
    TextView txtStatus, txtStatusValue;
    ImageView imgStatus;
    ImageView imgTransactionType;
    ImageView imgTransactionLogo;
    TextView txtTransacionModeName;
    TextView txtRefer;
    TextView txtReferValue;
    TextView txtEmail;
    TextView txtEmailValue;
  }

  /**
   * Walks the view tree depth first and gives the regular font to every TextView leaf, which
   * includes buttons since Button extends TextView; a ViewGroup with no children gets nothing.
   */
  private void setAllTypeface(View view) {

    if ((view instanceof ViewGroup)
        && ((ViewGroup) view).getChildCount() != 0) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        setAllTypeface(((ViewGroup) view).getChildAt(i));
    } else if (view instanceof TextView) {

      ((TextView) view).setTypeface(typeFaceMyriad);
    }

  }

  /*
  Transaction confirmation api
   */
  private void transactionConfirmApi(TransactionHistoryModel transactionHistoryModel) {
    // Built after selectedPosition is set, so its rowPosition holds the tapped row.
    TransactionConfirmResult transactionHistoryResult = new TransactionConfirmResult();
    ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.MoovPaymentConfirmTask(activity, transactionHistoryModel, transactionHistoryResult);
    apiCallAsyncTask.execute(apiCallAsyncTask);
  }

  /*
  MTN Transaction confirmation api
   */

  private void MTNTransactionConfirmApi(String transactionId) {
    MTNTransactionConfirmResult transactionHistoryResult = new MTNTransactionConfirmResult();
    ApiCallAsyncTask apiCallAsyncTask = AsyncTaskForRequest.MTNConfirmTask(activity, transactionId, transactionHistoryResult);
    apiCallAsyncTask.execute(apiCallAsyncTask);
  }

  private class TransactionConfirmResult implements ApiCallAsyncTaskDelegate {
    /**
     * A field initializer, so the index is fixed when the delegate is built rather than read when
     * the response arrives.
     */
    private final int rowPosition = selectedPosition;

    @Override
    public void apiCallResult(String json) {

      // The raw JSON is matched as text, so the markers only match with no spaces around the
      // colon; a response with neither marker leaves the status unchanged but still redraws.
      if (json.contains("\"type\":\"SUCCESS\"")) {
        // "success" does not match "Pending", so the row redraws in the finished branch; for a
        // Moov payment the catch-all branch shows the success icon because the status is not
        // "failed".
        transactionHistoryModels.get(rowPosition).setStatus("success");
      } else if (json.contains("\"type\":\"ERROR-BUSSINESS\"")) {
        transactionHistoryModels.get(rowPosition).setStatus("failed");
      }

      notifyDataSetChanged();
      // The error listener is set only while getSuccessModel parses this response and is cleared
      // right after, so later parses by the same parser do not keep it.
      responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
      MessageModel tempModels = responseParser.getSuccessModel(json);
      responseParser.setAlertDialogListener(null);
      if (tempModels != null) {
        // Only the first message is shown; the "Transaction_History" action is what DialogDelegate
        // checks for, and the dialog is made non-cancelable.
        showDialog(tempModels.getMessages()[0], "Transaction_History", false);
        Logger.debug("moov money result" + json);
      }
    }
  }


  private class MTNTransactionConfirmResult implements ApiCallAsyncTaskDelegate {
    private final int rowPosition = selectedPosition;

    @Override
    public void apiCallResult(String json) {

      // Gson returns null for empty input, in which case the rows and list are left untouched.
      TransactionResponseModel transactionResponseModel = new Gson().fromJson(json, TransactionResponseModel.class);
      if (transactionResponseModel != null) {
        // With a type present, SUCCESS or ERROR-BUSSINESS sets the status; any other type leaves
        // it unless the status text says the transaction was processed.
        if (transactionResponseModel.getType() != null) {
          if (transactionResponseModel.getType().equalsIgnoreCase("SUCCESS")) {
            transactionHistoryModels.get(rowPosition).setStatus("Successful");
          } else if (transactionResponseModel.getType().equalsIgnoreCase("ERROR-BUSSINESS")) {
            transactionHistoryModels.get(rowPosition).setStatus("failed");
          }
          // When a type is present, the status may still be missing.
          if ("Pending".equalsIgnoreCase(transactionResponseModel.getStatus())) {
            // A pending status only shows a toast and does not change the row.
            Toast.makeText(activity, transactionResponseModel.getStatus(), Toast.LENGTH_LONG).show();
          } else if (transactionResponseModel.getStatus() != null && transactionResponseModel.getStatus().contains("Successfully processed transaction")) {
            transactionHistoryModels.get(rowPosition).setStatus("Successful");
          }
        } else {
          // Without a type, any non-empty status is shown as a toast and then classified in order:
          // a "Successfully processed transaction" substring marks success; "ERROR-BUSSINESS",
          // text containing "error" in any case, or exactly "Authentication failed" marks failed;
          // anything else becomes "pending". For example "Authentication failed" contains no
          // "error", so only the last test catches it.
          if (transactionResponseModel.getStatus() != null && transactionResponseModel.getStatus().length() > 0) {
            Toast.makeText(activity, transactionResponseModel.getStatus(), Toast.LENGTH_LONG).show();

            if (transactionResponseModel.getStatus().contains("Successfully processed transaction")) {
              transactionHistoryModels.get(rowPosition).setStatus("Successful");
            } else if (transactionResponseModel.getStatus().equalsIgnoreCase("ERROR-BUSSINESS") ||
                transactionResponseModel.getStatus().toLowerCase().contains("error") ||
                transactionResponseModel.getStatus().equalsIgnoreCase("Authentication failed")) {
              transactionHistoryModels.get(rowPosition).setStatus("failed");
            } else {
              transactionHistoryModels.get(rowPosition).setStatus("pending");
            }
          }
        }

        // Runs for any parsed response, even one with neither type nor status, redrawing the rows
        // with whatever status they now hold.
        notifyDataSetChanged();
        responseParser.setAlertDialogListener(new ApiErrorOkButtonListener());
      }
    }
  }

  private void showDialog(String message, String action, boolean cancelable) {
    // The action string and a new DialogDelegate go to the dialog together; DialogDelegate acts
    // only on the "Transaction_History" action.
    CommonInfoDialog commonInfoDialog = new CommonInfoDialog(activity, activity.getResources().getString(R.string.ok), message, action, new DialogDelegate());
    commonInfoDialog.show();
    commonInfoDialog.setCancelable(cancelable);
  }

  /**
   * The OK handler is empty, so an error alert raised through the parser has no follow-up action
   * here.
   */
  private class ApiErrorOkButtonListener implements AlertDialogMessage.AlertDialogListener {
    @Override
    public void onAlertDialogOkButtonListener() {
    }

  }


  /**
   * After the transaction dialog, finishes the activity with RESULT_OK only when both the
   * low-credit-update flag and the low-credit status are set, clearing that status before
   * finishing.
   */
  public class DialogDelegate implements CommunicationInterface {
    @Override
    public void setCommunication(String message) {
      if (message.equalsIgnoreCase("Transaction_History")) {

        if (appPreferenceManager.getIsLowCreditUpdate()) {
          if (new AppPreferenceManager(activity).getLowCreditStatus()) {
            new AppPreferenceManager(activity).setLowCreditStatus(false);
            new AppPreferenceManager(activity).setLowCreditStatus(false);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
          }
        }
      }
    }
  }
}
