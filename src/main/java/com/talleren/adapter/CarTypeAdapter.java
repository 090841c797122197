/*
 * Shows each VehicleDetailModel as a row with its vehicle type name in a VarelaRound typeface
 * loaded from assets, a blank fare and a hidden info button. getView inflates a new row on every
 * call and never reuses convertView. The public vehicleDetailModels list is the same list handed
 * to ArrayAdapter, and getCount reads it.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.model.VehicleDetailModel;
import com.talleren.utils.AppConstants;

import java.util.ArrayList;

public class CarTypeAdapter extends ArrayAdapter<VehicleDetailModel> implements AppConstants {
    private Activity mActivity;
    private LayoutInflater inflater;
    //Fonts
    private Typeface typefaceOpenSansRegular;
    private int selectedPosition = 0;
    public ArrayList<VehicleDetailModel> vehicleDetailModels;

    public CarTypeAdapter(Activity activity, ArrayList<VehicleDetailModel> tempList) {
        super(activity, R.layout.item_car_type, tempList);
        this.mActivity = activity;
        this.vehicleDetailModels = tempList;
        this.inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loaded once here and reused for every row.
        this.typefaceOpenSansRegular = Typeface.createFromAsset(mActivity.getAssets(), "VarelaRound-Regular.ttf");
    }

    @Override
    public int getCount() {
        // Size of vehicleDetailModels, the same list reference the superclass holds.
        return vehicleDetailModels.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        // convertView is ignored and a new row is inflated each time, so the holder set as the tag
        // below is never read back.
        convertView = inflater.inflate(R.layout.item_car_type, parent, false);
        viewHolder.txtCarType = (TextView) convertView.findViewById(R.id.txt_car_type);
        viewHolder.txtFare = (TextView) convertView.findViewById(R.id.txt_fare);
        viewHolder.ibtnInfo = (ImageButton) convertView.findViewById(R.id.ibtn_info);
        viewHolder.imgCar = (ImageView) convertView.findViewById(R.id.img_car);
        // The info button is hidden, the fare left empty and the car image untouched, so only the
        // type name varies by row.
        viewHolder.ibtnInfo.setVisibility(View.GONE);
        viewHolder.txtCarType.setText(vehicleDetailModels.get(position).getVehicleType());
        viewHolder.txtFare.setText("");


        convertView.setTag(viewHolder);
        setfont(viewHolder);

        return convertView;
    }

    private void setfont(ViewHolder viewHolder) {
        viewHolder.txtFare.setTypeface(typefaceOpenSansRegular);
        viewHolder.txtCarType.setTypeface(typefaceOpenSansRegular);
    }

    public class ViewHolder {
        ImageButton ibtnInfo;
        TextView txtCarType;
        TextView txtFare;
        ImageView imgCar;
    }
}
