/*
 * Shows a horizontal list of vehicle types as selectable cards, each with a type name and a car
 * image chosen by position and selection state. The constructor marks the first vehicle selected.
 * A tap on a card passes that vehicle to the listener, then clears the selected flag on every
 * vehicle, sets it on the tapped one and redraws all cards. The list is held by reference, so
 * these flag changes are made on the caller's own objects.
 */
package com.talleren.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleren.R;
import com.talleren.model.VehicleDetailModel;
import com.talleren.utils.AppConstants;

import java.util.ArrayList;

public class CarTypeHorAdapter extends RecyclerView.Adapter<CarTypeHorAdapter.MyViewHolder> implements AppConstants{
    /**
     * The holders' click handlers read and change the selection flags of these same objects.
     */
    public ArrayList<VehicleDetailModel> vehicleDetailModels;
    private final OnItemClickListener listener;

    private Typeface typefaceOpenSansRegular;
    private Activity mActivity;

    /**
     * Marking item 0 selected gives the list a highlighted card before any tap; the flags of the
     * other items are left as passed in.
     */
    public CarTypeHorAdapter(Activity activity, ArrayList<VehicleDetailModel> tempModels,OnItemClickListener listener) {
        vehicleDetailModels = tempModels;
        if(vehicleDetailModels!=null && !vehicleDetailModels.isEmpty()){
            vehicleDetailModels.get(0).setSelected(true);
        }
        mActivity = activity;
        // Loaded once per adapter and applied to both text views on every bind.
        typefaceOpenSansRegular = Typeface.createFromAsset(mActivity.getAssets(), "VarelaRound-Regular.ttf");

        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_car_type, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The info button and fare text are reset on every bind, so a recycled holder shows
        // neither.
        holder.ibtnInfo.setVisibility(View.GONE);
        setfont(holder);
        holder.txtCarType.setText(vehicleDetailModels.get(position).getVehicleType());
        holder.txtFare.setText("");

        if (position == 0){
            holder.imgCar.setBackgroundResource(R.drawable.selector_rental_car_2);
        }else if(position == 1){
            holder.imgCar.setBackgroundResource(R.drawable.selector_rental_car_3);
        }
        // This image stays for positions 2 and up, e.g. a selected vehicle at position 3 shows
        // img_rental_car_1_selected.
        holder.imgCar.setBackgroundResource(vehicleDetailModels.get(position).isSelected() ? R.drawable.img_rental_car_1_selected : R.drawable.img_rental_car_1);

        // Positions 0 and 1 have their own selected and unselected images; any later position keeps
        // the image set just above.
        if(vehicleDetailModels.get(position).isSelected()) {
            if (position == 0){
                holder.imgCar.setBackgroundResource(R.drawable.img_rental_car_2_selected);
            }else if(position == 1){
                holder.imgCar.setBackgroundResource(R.drawable.img_rental_car_3_selected);
            }
        }else{
            if(position == 0){
                holder.imgCar.setBackgroundResource(R.drawable.img_rental_car_2);
            }else if(position == 1){
                holder.imgCar.setBackgroundResource(R.drawable.img_rental_car_3);
            }
        }
        // The click handler is set again on every bind so that it captures this item and position.
        holder.bind(vehicleDetailModels.get(position), listener,position);
    }

    @Override
    public int getItemCount() {
        return vehicleDetailModels.size();
    }

    private void setfont(MyViewHolder holder){
        holder.txtFare.setTypeface(typefaceOpenSansRegular);
        holder.txtCarType.setTypeface(typefaceOpenSansRegular);

    }

    public interface OnItemClickListener {
        void onItemClick(VehicleDetailModel item);
    }

    /**
     * Looks up the four child views once per inflated card so binds can reuse them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtCarType, txtFare;
        ImageButton ibtnInfo;
        ImageView imgCar;

        public MyViewHolder(View convertView) {
            super(convertView);
            txtCarType = (TextView) convertView.findViewById(R.id.txt_car_type);
            txtFare = (TextView) convertView.findViewById(R.id.txt_fare);
            ibtnInfo = (ImageButton) convertView.findViewById(R.id.ibtn_info);
            imgCar = (ImageView) convertView.findViewById(R.id.img_car);

        }

        public void bind(final VehicleDetailModel item, final OnItemClickListener listener,final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before the flags change, so it still sees the previous
                    // selection in the list.
                    listener.onItemClick(item);
                    for (int i = 0; i < vehicleDetailModels.size(); i++){
                        vehicleDetailModels.get(i).setSelected(false);
                    }
                    // Uses the position captured at bind time to pick the vehicle to select.
                    vehicleDetailModels.get(position).setSelected(true);
                    // A full redraw is used because both the old and the new selected card must
                    // change image.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
