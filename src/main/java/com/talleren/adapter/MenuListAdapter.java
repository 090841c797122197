/*
 * Renders the sliding menu rows from a list of MenuItem, drawing the row at selectedItem with a
 * highlight colour, selected icon and text colour, and showing a count badge on one row. The
 * constructor expects the activity to be a SlidingFragmentActivity, which creates the font. The
 * setters only store values; rows change the next time getView runs, for example after
 * notifyDataSetChanged.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.app.SlidingFragmentActivity;
import com.talleren.model.MenuItem;

import java.util.ArrayList;

/**
 * The Class MenuListAdapter is the adapter class for slider menu list.
 */
public class MenuListAdapter extends BaseAdapter {

    /**
     * The menu list.
     */
    private ArrayList<MenuItem> menuList;

    /**
     * The inflater.
     */
    private LayoutInflater inflater;

    /**
     * The selected item.
     */
    private int selectedItem = 0;

    /**
     * The activity.
     */
    private Activity activity;

    /**
     * typeface for the slider item
     */
    private Typeface typeFaceGeoSense;

    /**
     * Index of the only row that can show the badge; defaults to index 4, the fifth row.
     */
    private int notificationCountPosition = 4;
    /**
     * Badge number; 0 or less hides the badge.
     */
    private int notificationCount = 0;

    /**
     * Instantiates a new menu list adapter.
     *
     * @param activity the activity
     * @param menuList the menu list
     */
    public MenuListAdapter(Activity activity, ArrayList<MenuItem> menuList) {

        this.menuList = menuList;
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        // Any activity that is not a SlidingFragmentActivity makes this cast throw
        // ClassCastException.
        typeFaceGeoSense = ((SlidingFragmentActivity) activity).createTypeFace("VarelaRound-Regular.ttf");
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public int getNotificationCountPosition() {
        return notificationCountPosition;
    }

    public void setNotificationCountPosition(int notificationCountPosition) {
        this.notificationCountPosition = notificationCountPosition;
    }

    /**
     * Gets the selected item.
     *
     * @return the selected item
     */
    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Sets the selected item.
     *
     * @param selectedItem the new selected item
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {

        return menuList.size();
    }

    @Override
    public Object getItem(int position) {

        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // This fresh holder is discarded when a recycled row supplies its own holder from the tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_slider_menu, null);
            // The font is applied only to newly inflated rows; recycled rows already carry it.
            setAllTypeface(convertView);
            holder.rltRoot = (RelativeLayout) convertView.findViewById(R.id.rlt_layout_root);
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_menu_item);
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_menu_icon);
            holder.imgBackgroud = (ImageView) convertView.findViewById(R.id.img_background);
            holder.txtNotificationCountPosition = (TextView) convertView.findViewById(R.id.txt_notification);

            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Each row is first reset to the unselected look, because a recycled row may still carry
        // the highlight of the item it showed before.
        holder.txtName.setText(menuList.get(position).getItemTitle());
        holder.imgIcon.setImageResource(menuList.get(position).getIcon());
        holder.txtName.setTextColor(Color.BLACK);
        holder.rltRoot.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));

        // Only the single row at selectedItem gets the highlight; setting selectedItem to -1 or
        // past the end highlights nothing.
        if (position == selectedItem) {

            holder.rltRoot.setBackgroundColor(activity.getResources().getColor(R.color.menu_selector_color));
            holder.imgIcon.setImageResource(menuList.get(position).getIconSelected());
            holder.txtName.setTextColor(activity.getResources().getColor(R.color.menu_text));
        }

        // Visible only on the badge row and only with a positive count; e.g. count 3 at position 4
        // shows "3" there, while count 0 hides it everywhere.
        holder.txtNotificationCountPosition.setVisibility(position == notificationCountPosition ? (notificationCount > 0 ? View.VISIBLE : View.GONE) : View.GONE);
        // The text is set on every row, even where the badge is hidden.
        holder.txtNotificationCountPosition.setText(notificationCount + "");

        return convertView;
    }

    /**
     * Sets the all typeface.
     *
     * @param v the new all typeface
     */
    private void setAllTypeface(View v) {

        // Recurses into non-empty ViewGroups and sets the font on leaf TextViews.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeFaceGeoSense);
        }
    }

    /**
     * The Class ViewHolder.
     */
    class ViewHolder {

        /**
         * Child views looked up once per inflated row and reused through the row's tag.
         */
        RelativeLayout rltRoot;
        TextView txtName, txtNotificationCountPosition;
        ImageView imgIcon, imgBackgroud;
    }
}
