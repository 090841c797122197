/*
 * Builds one ViewPager page per BonPlansResponseModel: it inflates a layout, applies the supplied
 * typeface to every text view, then fills the name, address, a server image and an info line of
 * neighbourhood, category and distance. The pager calls instantiateItem to create and attach a
 * page, isViewFromObject to match a page to the key it returned, and destroyItem to detach it. The
 * page view itself serves as that key, and both casts require its root to be a RelativeLayout. An
 * open or closed status is written, but its view stays hidden.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talleren.R;
import com.talleren.application.ApplicationController;
import com.talleren.model.BonPlansResponseModel;
import com.talleren.networking.AbstractApiModel;
import com.talleren.utils.BonPlansUtils;
import com.talleren.utils.ImageUtils;

import java.util.ArrayList;

public class BonPlanDetailViewPagerAdapter extends PagerAdapter {

    private Activity activity;
    private Typeface typeFacevarelaRound;
    private ArrayList<BonPlansResponseModel> bonPlansResponseModelArrayList = new ArrayList<>();
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;
    private LayoutInflater layoutInflater;

    public BonPlanDetailViewPagerAdapter(Activity activity, Typeface varelaTypeface, ArrayList<BonPlansResponseModel> bonPlansResponseModelArrayList) {
        this.activity = activity;
        this.bonPlansResponseModelArrayList = bonPlansResponseModelArrayList;
        // The inflater comes from the app-wide context in ApplicationController, not from the
        // activity.
        layoutInflater = (LayoutInflater) ApplicationController.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeFacevarelaRound = varelaTypeface;
    }

    @Override
    public int getCount() {
        return bonPlansResponseModelArrayList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page returned by instantiateItem is its own key; the cast throws unless the layout
        // root is a RelativeLayout.
        return view == ((RelativeLayout) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false, so the page is added to the container only once, explicitly,
        // before returning.
        View itemView = layoutInflater.inflate(R.layout.item_les_bon_plan_pager, container, false);

        SimpleDraweeView imgLesBonPlan = (SimpleDraweeView) itemView.findViewById(R.id.img_les_bon_plan);
        TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
        TextView txtCurrentStatus = (TextView) itemView.findViewById(R.id.txt_current_status);
        TextView txtAddress = (TextView) itemView.findViewById(R.id.txt_address);
        TextView txtBonPlanInfo = (TextView) itemView.findViewById(R.id.txt_bon_plan_info);

        // The plain typeface goes on every text view first; the two calls after it then switch the
        // title and status to the bold style.
        setAllTypeface(itemView);

        txtTitle.setTypeface(typeFacevarelaRound, Typeface.BOLD);
        txtCurrentStatus.setTypeface(typeFacevarelaRound, Typeface.BOLD);
        // The status view stays hidden even though its text and colour are set further down.
        txtCurrentStatus.setVisibility(View.GONE);

        String uiInfo = "";
        int typeId = bonPlansResponseModelArrayList.get(position).getBonPlanTypeId();
        String areaName = bonPlansResponseModelArrayList.get(position).getNeighbourHood();
        String typeName  = bonPlansResponseModelArrayList.get(position).getTypeName();
        double distance = bonPlansResponseModelArrayList.get(position).getDistance();
        int currentStatus = bonPlansResponseModelArrayList.get(position).getCurrentStatus();

        // An empty name, address or picture leaves the layout's own content in place.
        if (!TextUtils.isEmpty(bonPlansResponseModelArrayList.get(position).getBonPlanName())) {
            txtTitle.setText(bonPlansResponseModelArrayList.get(position).getBonPlanName());
        }

        if (!TextUtils.isEmpty(bonPlansResponseModelArrayList.get(position).getAddress())) {
            txtAddress.setText(bonPlansResponseModelArrayList.get(position).getAddress());
        }

        if (!TextUtils.isEmpty(bonPlansResponseModelArrayList.get(position).getProfilePic())) {
            loadLesBonPlansImage(bonPlansResponseModelArrayList.get(position).getProfilePic(), imgLesBonPlan);
        }

        // Parsing UI Info
        if (typeId != 0) {
            typeName = getCategoryTypeName(typeId);
        }

        if (!TextUtils.isEmpty(areaName)) {
            // Neighbourhood names over 20 characters are cut to their first 19, so a 25-character
            // name shows 19 and a 20-character one shows whole.
            if (areaName.length() > 20) {
                areaName = areaName.substring(0 , 19);
            }

            uiInfo = areaName + " | ";
        }

        if (!TextUtils.isEmpty(typeName)) {
            uiInfo = uiInfo + "" + typeName+  " | ";
        }

        // The distance uses Double's default text with no rounding: area "Centre", type "Cafe" and
        // 1.5 give "Centre | Cafe | 1.5" followed by the km string. Empty parts drop out together
        // with their separators.
        uiInfo = uiInfo + "" +  distance +  "" + activity.getString(R.string.km);
        txtBonPlanInfo.setText(uiInfo);

        // Only 1 counts as open; every other value shows closed in red.
        if (currentStatus == 1) {
            txtCurrentStatus.setText(activity.getString(R.string.status_opened));
            txtCurrentStatus.setTextColor(activity.getResources().getColor(R.color.dark_green));
        } else {
            txtCurrentStatus.setText(activity.getString(R.string.status_closed));
            txtCurrentStatus.setTextColor(activity.getResources().getColor(R.color.dark_red));
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    private void loadLesBonPlansImage(String imageName, SimpleDraweeView imgLesBonPlan) {
        // The URL is the server base address, then the project name, then the image name, joined
        // with no separator added.
        String photoUrl = AbstractApiModel.SERVER_BASE_IP + AbstractApiModel.SERVER_BASE_PROJECT_NAME + imageName;

        if (!TextUtils.isEmpty(imageName)) {
            ImageUtils.setPlaceHolderFresco(imgLesBonPlan);
            imgLesBonPlan.setImageURI(ImageUtils.setImageUriNetworkUrl(photoUrl));
        }
    }

    /**
     * @param parentView Method to recursively set font globally to every Textview child of parent view.
     */
    private void setAllTypeface(View parentView) {
        if (parentView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parentView;

            if (group.getChildCount() == 0) {
                return;
            }

            for (int i = 0; i < group.getChildCount(); i++) {
                setAllTypeface(group.getChildAt(i));
            }

        } else if (parentView instanceof TextView) {
            ((TextView) parentView).setTypeface(typeFacevarelaRound);
        }
    }

    /**
     * Maps a category id to its display name through BonPlansUtils.
     */
    private String getCategoryTypeName(int typeId) {
        String typeName = BonPlansUtils.getCategoryName(typeId, activity);
        return typeName;
    }
}
