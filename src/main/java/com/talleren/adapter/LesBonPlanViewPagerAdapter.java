/*
 * Shows each BonPlansResponseModel in the constructor's list as one pager page: it inflates a
 * card, fills in the title, address, image, a combined "neighbourhood | type | distance" line and
 * an open/closed status, then wires up tap callbacks. instantiateItem adds the inflated view to
 * the container and returns it as the page key. destroyItem removes that same object, and
 * isViewFromObject matches them by identity. Taps on the page and on the book button go through
 * private listener classes to two public callback interfaces. The setters must supply both
 * callbacks before any page or button is tapped, because the listeners call them directly.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class LesBonPlanViewPagerAdapter extends PagerAdapter {

    private Activity activity;
    /**
     * Regular font applied to every TextView in each page; the title and status also get its bold
     * style.
     */
    private Typeface typeFacevarelaRound;
    private ViewPagerItemClickListener viewPagerItemClickListener;
    private BookNowClickListener bookNowClickListener;
    private LayoutInflater layoutInflater;
    /**
     * The constructor replaces this empty list with the caller's own list, not a copy, so getCount
     * and instantiateItem see whatever the caller later puts in it.
     */
    private ArrayList<BonPlansResponseModel> bonPlansResponseModelArrayList = new ArrayList<BonPlansResponseModel>();

    public LesBonPlanViewPagerAdapter(Activity activity, Typeface typeFacevarelaRound, ArrayList<BonPlansResponseModel> bonPlansResponseModelArrayList) {
        super();
        this.activity = activity;
        this.bonPlansResponseModelArrayList = bonPlansResponseModelArrayList;
        // The inflater comes from the context held by ApplicationController rather than from the
        // activity passed in.
        layoutInflater = (LayoutInflater) ApplicationController.context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.typeFacevarelaRound = typeFacevarelaRound;
    }

    /**
     * One page per model; an empty list gives a pager with no pages.
     */
    public int getCount() {
        return bonPlansResponseModelArrayList.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the inflated view itself as the key; the cast
        // expects the item layout's root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false so the page root itself is returned; it is added to the container
        // explicitly before being returned.
        View itemView = layoutInflater.inflate(R.layout.item_les_bon_plan_pager, container,
                false);
        SimpleDraweeView imgLesBonPlan = (SimpleDraweeView) itemView.findViewById(R.id.img_les_bon_plan);
        TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
        TextView txtCurrentStatus = (TextView) itemView.findViewById(R.id.txt_current_status);
        TextView txtDiscountsValue = (TextView) itemView.findViewById(R.id.txt_discounts_value);
        TextView txtAddress = (TextView) itemView.findViewById(R.id.txt_address);
        Button btnBook = (Button) itemView.findViewById(R.id.btn_book);
        TextView txtBonPlanInfo = (TextView) itemView.findViewById(R.id.txt_bon_plan_info);

        // The regular font must be applied to the whole tree first, because the next two lines
        // then switch the title and status to bold; reversing the order would undo the bold.
        setAllTypeface(itemView);
        txtTitle.setTypeface(typeFacevarelaRound, Typeface.BOLD);
        txtCurrentStatus.setTypeface(typeFacevarelaRound, Typeface.BOLD);
        // Built as "neighbourhood | type | distance km", leaving out empty parts; e.g. "Centre",
        // "Spa", 2.5 gives "Centre | Spa | 2.5" plus the km string.
        String bonPlanInfo = "";
        String neighbourHood = bonPlansResponseModelArrayList.get(position)
                .getNeighbourHood();
        String typeName = bonPlansResponseModelArrayList.get(position).getTypeName();
        int bonPlanTypeId = bonPlansResponseModelArrayList.get(position).getBonPlanTypeId();
        double distance = bonPlansResponseModelArrayList.get(position).getDistance();
        int currentStatus = bonPlansResponseModelArrayList.get(position)
                .getCurrentStatus();
        // An empty name, address or picture leaves the layout's default content in place.
        if (!TextUtils.isEmpty(bonPlansResponseModelArrayList.get(position).getBonPlanName())) {
            txtTitle.setText(bonPlansResponseModelArrayList.get(position).getBonPlanName());
        }

        if (!TextUtils.isEmpty(bonPlansResponseModelArrayList.get(position).getAddress())) {
            txtAddress.setText(bonPlansResponseModelArrayList.get(position).getAddress());
        }
        if (!TextUtils.isEmpty(bonPlansResponseModelArrayList.get(position).getProfilePic())) {
            loadLesBonPlansImage(bonPlansResponseModelArrayList.get(position).getProfilePic(), imgLesBonPlan);
        }

        // A non-zero type id takes precedence over the model's own typeName, which is kept only
        // when the id is 0.
        if(bonPlanTypeId!=0){
            typeName=getCategoryTypeName(bonPlanTypeId);
        }

        if (!TextUtils.isEmpty(neighbourHood)) {
            // Only names of 21 or more characters are cut, and then to the first 19; a
            // 20-character name stays whole, while a 25-character one becomes 19.
            if (neighbourHood.length() > 20) {
                neighbourHood = neighbourHood.substring(0, 19);
            }
            bonPlanInfo = neighbourHood + " | ";
        }

        if (!TextUtils.isEmpty(typeName)) {
            bonPlanInfo = bonPlanInfo  + "" + typeName + " | ";
        }
        // The distance uses Java's default double formatting with no rounding, so 3.0 prints "3.0"
        // and 1.2345 prints "1.2345".
        bonPlanInfo = bonPlanInfo  + "" + distance + "" + activity.getString(R.string.km);

        txtBonPlanInfo.setText(bonPlanInfo);

        // Only status 1 means open; 0 or any other value shows the closed text in dark red.
        if (currentStatus == 1) {
            txtCurrentStatus.setText(activity.getString(R.string.status_opened));
            txtCurrentStatus.setTextColor(activity.getResources().getColor(R.color.dark_green));
        } else {
            txtCurrentStatus.setText(activity.getString(R.string.status_closed));
            txtCurrentStatus.setTextColor(activity.getResources().getColor(R.color.dark_red));
        }

        // Each listener captures the model for this position, so the callback receives that item
        // regardless of which page is showing later.
        itemView.setOnClickListener(new ViewPagerItemClickedListener(bonPlansResponseModelArrayList.get(position)));
        btnBook.setOnClickListener(new BookNowClickedListener(bonPlansResponseModelArrayList.get(position)));
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast matches the RelativeLayout cast in isViewFromObject.
        container.removeView((RelativeLayout) object);

    }

    /**
     * Builds the full URL by concatenating the server base and project name with the relative
     * path, with no separator inserted here; the placeholder is configured on the view before the
     * network URI is assigned.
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
     * Walks the view tree depth-first and sets the font on leaf TextViews, which includes Buttons
     * since Button extends TextView; a ViewGroup with no children is left untouched.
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

    /**
     * Receives the model of a page tapped anywhere outside the book button.
     */
    public interface ViewPagerItemClickListener {
        public void onViewPagerItemClick(BonPlansResponseModel bonPlansResponseModel);
    }

    public interface BookNowClickListener {
        public void onBookNowClick(BonPlansResponseModel bonPlansResponseModel);
    }

    private class ViewPagerItemClickedListener implements View.OnClickListener {
        private String event;
        private BonPlansResponseModel bonPlansResponseModel;

        public ViewPagerItemClickedListener(BonPlansResponseModel bonPlansResponseModel) {
            this.bonPlansResponseModel = bonPlansResponseModel;
        }

        @Override
        public void onClick(View v) {
            // Reads the outer field at tap time, so the callback may be set after pages are
            // created but must be set before the first tap.
            viewPagerItemClickListener.onViewPagerItemClick(bonPlansResponseModel);
        }
    }

    private class BookNowClickedListener implements View.OnClickListener {
        private BonPlansResponseModel bonPlansResponseModel;

        public BookNowClickedListener(BonPlansResponseModel bonPlansResponseModel) {
            this.bonPlansResponseModel = bonPlansResponseModel;
        }

        @Override
        public void onClick(View v) {
            bookNowClickListener.onBookNowClick(bonPlansResponseModel);
        }
    }

    /**
     * Only stores the callback; existing pages pick it up because their listeners read this field
     * when clicked.
     */
    public void setViewPagerItemClickListener(ViewPagerItemClickListener viewPagerItemClickListener) {
        this.viewPagerItemClickListener = viewPagerItemClickListener;
    }

    public void setBookNowClickListener(BookNowClickListener bookNowClickListener) {
        this.bookNowClickListener = bookNowClickListener;
    }

    /**
     * The activity is passed so BonPlansUtils can resolve the category name for the id.
     */
    private String getCategoryTypeName(int bonPlanTypeId) {
        String categoryName= BonPlansUtils.getCategoryName(bonPlanTypeId, activity);
        return categoryName;
    }
}
