/*
 * Feeds a ListView with one row per BonPlansResponseModel, filling in the title, address, image, a
 * "neighbourhood | type | distance km" line and an open/closed status, with a book button per row.
 * Rows follow the view-holder pattern: views are looked up and fonts set once when a row is
 * inflated, then each getView rebinds the data. Every position is declared as its own view type. A
 * book tap goes to the callback registered with setBookNowClickListener, which must be set before
 * any button is tapped.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talleren.R;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.utils.BonPlansUtils;
import com.talleren.utils.ImageUtils;

import java.util.ArrayList;

public class LesBonPlansListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater mLayoutInflater;
    private Typeface typeFacevarelaRound;
    private BookNowClickListener bookNowClickListener;
    /**
     * The constructor swaps in the caller's list by reference, so the adapter reflects later
     * changes to it once notified.
     */
    private ArrayList<BonPlansResponseModel> bonPlansResponseModelArrayList = new ArrayList<BonPlansResponseModel>();

    public LesBonPlansListAdapter(Activity activity, Typeface typeFacevarelaRound, ArrayList<BonPlansResponseModel> bonPlansResponseModelArrayList) {
        this.activity = activity;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.bonPlansResponseModelArrayList = bonPlansResponseModelArrayList;
        this.typeFacevarelaRound = typeFacevarelaRound;
    }


    @Override
    public int getCount() {
        return bonPlansResponseModelArrayList.size();
    }

    @Override
    public BonPlansResponseModel getItem(int position) {
        return bonPlansResponseModelArrayList.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // Together with getItemViewType, this gives each position its own view type, so a recycled
        // convertView handed to getView was built for this same position.
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is new only when convertView is null; otherwise the holder stored in its tag is
        // reused.
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the row's layout params come from the ListView when it
            // is added.
            convertView = mLayoutInflater.inflate(R.layout.item_les_bon_plans, null);
            holder = new ViewHolder();
            holder.imgLesBonPlan = (SimpleDraweeView) convertView.findViewById(R.id.img_les_bon_plan);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
            holder.txtCurrentStatus = (TextView) convertView.findViewById(R.id.txt_current_status);
            holder.txtAddress = (TextView) convertView.findViewById(R.id.txt_address);
            holder.btnBook = (Button) convertView.findViewById(R.id.btn_book);
            holder.txtBonPlanInfo = (TextView) convertView.findViewById(R.id.txt_bon_plan_info);

            // Fonts are set only here because recycled rows keep them; bold for the title and
            // status must come after the tree-wide regular font or it would be overwritten.
            setAllTypeface(convertView);
            holder.txtTitle.setTypeface(typeFacevarelaRound, Typeface.BOLD);
            holder.txtCurrentStatus.setTypeface(typeFacevarelaRound, Typeface.BOLD);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BonPlansResponseModel bonPlansResponseModel = bonPlansResponseModelArrayList.get(position);
        String bonPlanInfo = "";
        String neighbourHood = bonPlansResponseModelArrayList.get(position).getNeighbourHood();
        String typeName = bonPlansResponseModel.getTypeName();
        int bonPlanTypeId = bonPlansResponseModel.getBonPlanTypeId();
        double distance = bonPlansResponseModelArrayList.get(position).getDistance();
        int currentStatus = bonPlansResponseModelArrayList.get(position).getCurrentStatus();

        // A non-zero type id replaces the model's typeName with the category name; with id 0 the
        // model's typeName is used as is.
        if(bonPlanTypeId!=0){
            typeName=getCategoryTypeName(bonPlanTypeId);
        }

        // Title, address and image are updated only when non-empty, so an empty value leaves
        // whatever the row already shows.
        if (!TextUtils.isEmpty(bonPlansResponseModel.getBonPlanName())) {
            holder.txtTitle.setText(bonPlansResponseModel.getBonPlanName());
        }

        if (!TextUtils.isEmpty(bonPlansResponseModel.getAddress())) {
            holder.txtAddress.setText(bonPlansResponseModel.getAddress());
        }

        if (!TextUtils.isEmpty(bonPlansResponseModel.getProfilePic())) {
            loadLesBonPlansImage(bonPlansResponseModel.getProfilePic(), holder.imgLesBonPlan);
        }
        if (!TextUtils.isEmpty(neighbourHood)) {
            // Names longer than 20 characters are cut to their first 19; a 20-character name is
            // kept.
            if (neighbourHood.length() > 20) {
                neighbourHood = neighbourHood.substring(0, 19);
            }
            bonPlanInfo = neighbourHood + " | ";
        }

        if (!TextUtils.isEmpty(typeName)) {
            bonPlanInfo = bonPlanInfo  + typeName + " | ";
        }
        // Same format as the pager card: e.g. "Centre", no type, 0.8 gives "Centre | 0.8" plus the
        // km string, using default double formatting.
        bonPlanInfo = bonPlanInfo  + distance + activity.getString(R.string.km);



        holder.txtBonPlanInfo.setText(bonPlanInfo);

        // Only status 1 counts as open; every other value is shown as closed.
        if (currentStatus == 1) {
            holder.txtCurrentStatus.setText(activity.getString(R.string.status_opened));
            holder.txtCurrentStatus.setTextColor(activity.getResources().getColor(R.color.dark_green));
        } else {
            holder.txtCurrentStatus.setText(activity.getString(R.string.status_closed));
            holder.txtCurrentStatus.setTextColor(activity.getResources().getColor(R.color.dark_red));
        }

        // Replaced on every bind so the button of a recycled row reports the model currently shown
        // in it.
        holder.btnBook.setOnClickListener(new BookNowClickedListener(bonPlansResponseModel));

        return convertView;
    }


    /**
     * Concatenates the server base, project name and relative path into the image URL and
     * configures the placeholder before assigning the URI.
     */
    private void loadLesBonPlansImage(String bannerImage, final SimpleDraweeView imgLesbonPlan) {
        String bannerImageUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + bannerImage;

        if (!TextUtils.isEmpty(bannerImage)) {
            String imageName = bannerImageUrl;

            ImageUtils.setPlaceHolderFresco(imgLesbonPlan);
            imgLesbonPlan.setImageURI(ImageUtils.setImageUriNetworkUrl(imageName));
        }
    }

    /**
     * Cached child views of a row, stored in its tag so rebinding skips findViewById.
     */
    private static class ViewHolder {
        private SimpleDraweeView imgLesBonPlan;
        private TextView txtTitle;
        private TextView txtCurrentStatus;
        private TextView txtAddress;
        private Button btnBook;
        private TextView txtBonPlanInfo;
    }

    /**
     * Recursive font walk; leaf TextViews and Buttons get the regular font, and empty ViewGroups
     * are skipped.
     */
    private void setAllTypeface(View v) {
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() != 0) {

            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setAllTypeface(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeFacevarelaRound);
        }
    }

    public interface BookNowClickListener {
        public void onBookNowClick(BonPlansResponseModel bonPlansResponseModel);
    }

    private class BookNowClickedListener implements View.OnClickListener {
        private BonPlansResponseModel bonPlansResponseModel;

        public BookNowClickedListener(BonPlansResponseModel bonPlansResponseModel) {
            this.bonPlansResponseModel = bonPlansResponseModel;
        }

        @Override
        public void onClick(View v) {
            // The callback is read when the button is tapped, so it can be registered after rows
            // exist.
            bookNowClickListener.onBookNowClick(bonPlansResponseModel);
        }
    }


    public void setBookNowClickListener(BookNowClickListener bookNowClickListener) {
        this.bookNowClickListener = bookNowClickListener;
    }

    /**
     * Resolves the display name for a non-zero type id through BonPlansUtils, using the activity.
     */
    private String getCategoryTypeName(int bonPlanTypeId) {
        String categoryName= BonPlansUtils.getCategoryName(bonPlanTypeId, activity);
        return categoryName;
    }
}
