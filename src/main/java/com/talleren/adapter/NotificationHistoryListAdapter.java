/*
 * Lists NotificationModel entries in their natural sort order, each row showing a greeting with
 * the stored first name, the message and a relative time. At most one row, the one at
 * positionSwipeToDelete, shows a delete button and an overlay; tapping that overlay hides both and
 * clears the position. Collections.sort runs in the constructor and in notifyDataSetChanged, so it
 * reorders the caller's list in place and requires NotificationModel to be Comparable.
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

import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.model.NotificationModel;
import com.talleren.utils.AppPreferenceManager;
import com.talleren.utils.DateUtils;

import java.util.Collections;
import java.util.List;

public class NotificationHistoryListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private Typeface typeFaceMyriad;
    private Typeface typeFaceButton;
    private List<NotificationModel> notificationMapsList;
    /**
     * -1 means no row is in delete mode, since list positions start at 0.
     */
    private int positionSwipeToDelete = -1;
    private AppPreferenceManager appPreferenceManager;

    public NotificationHistoryListAdapter(Activity activity, List<NotificationModel> notificationMapsList) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.notificationMapsList = notificationMapsList;
        typeFaceMyriad = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
        typeFaceButton = ((SlidingFragmentActivity) activity).createTypeFace("Varela-Regular.ttf");
        appPreferenceManager = new AppPreferenceManager(activity);
        Collections.sort(notificationMapsList);
    }

    /**
     * Swaps the list without sorting; call notifyDataSetChanged afterwards to sort it and redraw.
     */
    public void setNotificationMapsList(List<NotificationModel> notificationMapsList) {
        this.notificationMapsList = notificationMapsList;
    }

    /**
     * The position refers to the sorted order and takes effect on the next getView.
     */
    public void setPositionSwipeToDelete(int positionSwipeToDelete) {
        this.positionSwipeToDelete = positionSwipeToDelete;
    }

    @Override
    public int getCount() {
        return notificationMapsList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationMapsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notification_list, null);
            // The tree-wide font is applied before setHolderView so that the delete button's own
            // font, set there, is not overwritten.
            setAllTypeface(convertView);
            setHolderView(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first name is re-read from preferences on every bind, so a changed name appears on
        // the next redraw.
        holder.txtName.setText(activity.getString(R.string.hi) + " " + appPreferenceManager.getFirstName() + ",");
        holder.txtMessage.setText(notificationMapsList.get(position).getMessage());
        Long createdAt = notificationMapsList.get(position).getCreatedAt();
        holder.txtTimeAgo.setText(DateUtils.getInstance().getTimeDifference(createdAt));

        // Both branches set visibility because rows are recycled; without the else branch a reused
        // row could keep another row's delete state.
        if (positionSwipeToDelete == position) {
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.imgOverlay.setVisibility(View.VISIBLE);
            // The overlay listener is attached only to the row in delete mode and works on that
            // row's own holder.
            holder.imgOverlay.setOnClickListener(new OverlayClickListner(holder));

        } else {
            holder.btnDelete.setVisibility(View.GONE);
            holder.imgOverlay.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void setHolderView(ViewHolder holder, View convertView) {
        holder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
        holder.txtMessage = (TextView) convertView.findViewById(R.id.txt_msg);
        holder.txtTimeAgo = (TextView) convertView.findViewById(R.id.txt_time_ago);
        holder.imgOverlay = (ImageView) convertView.findViewById(R.id.img_my_booking_history_overlay);
        holder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
        // Button extends TextView, so it was already given the general font; this line replaces it
        // with the button font.
        holder.btnDelete.setTypeface(typeFaceButton);

    }

    class ViewHolder {
        TextView txtName, txtMessage, txtTimeAgo;
        ImageView imgOverlay;
        Button btnDelete;
    }

    private void setAllTypeface(View v) {
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeFaceMyriad);
        }
    }

    private class OverlayClickListner implements View.OnClickListener {
        private ViewHolder holder;

        public OverlayClickListner(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Hides the views of the tapped row directly and clears the position, so later binds
            // also keep them hidden.
            holder.btnDelete.setVisibility(View.GONE);
            holder.imgOverlay.setVisibility(View.GONE);
            positionSwipeToDelete = -1;

        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before the superclass call makes the redrawn positions, including
        // positionSwipeToDelete, refer to the sorted order.
        Collections.sort(notificationMapsList);
        super.notifyDataSetChanged();
    }
}
