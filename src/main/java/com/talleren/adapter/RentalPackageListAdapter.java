/*
 * Backs a single-choice list of rental packages in which each row is a radio button labelled with
 * a duration built from the package hours, plus a distance line built from its kilometres. A tap
 * on a row's radio stores that row's index and redraws the list so only that row stays checked. It
 * then passes the tapped package to the listener given through setOnPackageRadioClickListener,
 * which must be set before any tap because onClick calls it unconditionally. The first row is
 * checked until the user picks another.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.model.RentalPackageResponseModel;
import com.talleren.utils.AppConstants;
import com.talleren.utils.DateUtils;

import java.util.ArrayList;

public class RentalPackageListAdapter extends ArrayAdapter<RentalPackageResponseModel> implements AppConstants {

    private LayoutInflater inflater;
    public ArrayList<RentalPackageResponseModel> packageResponseModels;
    private Activity mActivity;
    private Typeface typefaceOpenSansRegular;
    /**
     * Starts at 0, so the first package is shown checked before any tap.
     */
    private int selectedPosition = 0;
    private PackageRadioClickListener onPackageRadioClickListener;

    public RentalPackageListAdapter(Activity activity, ArrayList<RentalPackageResponseModel> tempList) {
        super(activity, R.layout.item_rental_package, tempList);
        mActivity = activity;
        packageResponseModels = tempList;
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typefaceOpenSansRegular = Typeface.createFromAsset(mActivity.getAssets(), "VarelaRound-Regular.ttf");
    }

    public interface PackageRadioClickListener {
        public void onPackageRadioSelection(RentalPackageResponseModel responseModel);
    }

    @Override
    public int getCount() {
        return packageResponseModels.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        // A new row is inflated on every call instead of reusing convertView, so no text or
        // checked state carries over from another package.
        convertView = inflater.inflate(R.layout.item_rental_package, viewGroup, false);

        holder.rbPackage = (RadioButton) convertView.findViewById(R.id.rb_package);

        holder.txtDistance = (TextView) convertView.findViewById(R.id.txt_distance);


        String rentalHours = packageResponseModels.get(position).getRentalHours();
        String rentalKM = packageResponseModels.get(position).getRentalKilometer();
        // Both values must be non-empty; otherwise the row keeps its layout defaults and shows no
        // duration or distance.
        if (!TextUtils.isEmpty(rentalHours) && !TextUtils.isEmpty(rentalKM)) {
            holder.rbPackage.setText(DateUtils.calculateRentalDuration(rentalHours, mActivity));
            holder.txtDistance.setText(String.format(mActivity.getString(R.string.format_hours_km), rentalKM));
        }

        holder.rbPackage.setChecked(position == selectedPosition);
        // The boxed position travels with the radio so the click handler can read back which row
        // was tapped.
        holder.rbPackage.setTag(Integer.valueOf(position));


        holder.rbPackage.setOnClickListener(new PackageRadioClicked(packageResponseModels.get(position)));

        convertView.setTag(holder);
        setfont(holder);

        return convertView;
    }

    /**
     * Holds the package of the row it was attached to, while the row index itself comes from the
     * view tag.
     */
    private class PackageRadioClicked implements View.OnClickListener {
        RentalPackageResponseModel rentalPackageResponseModel;

        public PackageRadioClicked(RentalPackageResponseModel rentalPackageResponseModel) {
            this.rentalPackageResponseModel = rentalPackageResponseModel;
        }

        @Override
        public void onClick(View v) {
            selectedPosition = (Integer) v.getTag();
            // The redraw makes getView re-evaluate position == selectedPosition for every row,
            // unchecking the previously checked one.
            notifyDataSetChanged();
            onPackageRadioClickListener.onPackageRadioSelection(rentalPackageResponseModel);
        }
    }

    public class ViewHolder {
        RadioButton rbPackage;
        TextView txtDistance;
    }

    private void setfont(ViewHolder holder) {
        holder.rbPackage.setTypeface(typefaceOpenSansRegular);
    }

    public void setOnPackageRadioClickListener(PackageRadioClickListener onPackageRadioClickListener) {
        this.onPackageRadioClickListener = onPackageRadioClickListener;
    }
}
