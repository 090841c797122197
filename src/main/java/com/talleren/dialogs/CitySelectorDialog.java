/*
 * Shows a searchable list of cities and reports the one tapped to the CityDialogResult delegate.
 * The caller's list is shown directly and filled again in place on each keystroke, while a copy
 * taken in the constructor stays the full source for filtering. Typing keeps only cities whose
 * names start with the typed text, ignoring case, and an empty field brings back every city. A tap
 * reports the item at that position in the current filtered list, hides the keyboard and closes
 * the dialog.
 */
package com.talleren.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talleren.R;
import com.talleren.listeners.CityDialogResult;
import com.talleren.model.CityModel;
import com.talleren.utils.InputUtils;

import java.util.ArrayList;

public class CitySelectorDialog extends Dialog {

    private EditText etSelectCity;
    private ListView lvCity;
    private Activity activity;
    private CityDialogResult delegate;
    private ArrayList<CityModel> cityList, mainCityList;
    private ArrayAdapter<CityModel> cityAdapter;

    public CitySelectorDialog(Activity activity, ArrayList<CityModel> cityList,
                              CityDialogResult delegate) {

        super(activity);
        this.activity = activity;
        this.cityList = cityList;
        this.delegate = delegate;
        // The full copy lets clearing the search restore every city after the shown list has been
        // narrowed.
        mainCityList = new ArrayList<>();
        mainCityList.addAll(cityList);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(activity.getResources().getString(R.string.select_city));
        setContentView(R.layout.dialog_state_selector);
        initUI();
    }

    private void initUI() {

        etSelectCity = (EditText) findViewById(R.id.et_state);
        etSelectCity.setHint(activity.getResources().getString(R.string.enter_city));
        lvCity = (ListView) findViewById(R.id.lv_states);
        setListener();
        setAdapter();
    }

    private void setAdapter() {

        // The adapter wraps cityList itself, so clearing and refilling that list and then
        // notifying updates the rows.
        cityAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_dropdown_item_1line, cityList);

        lvCity.setAdapter(cityAdapter);

    }

    private void setListener() {

        etSelectCity.addTextChangedListener(new CityTextWatcher());
        lvCity.setOnItemClickListener(new CityListViewOnItemClickListener());
    }

    private class CityListViewOnItemClickListener implements ListView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes the filtered list, which matches the rows shown at that moment.
            delegate.setState(cityList.get(position));
            InputUtils.getInstance().hideKeyboard(activity, etSelectCity);
            dismiss();
        }
    }

    private class CityTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String constraint = s.toString();
            ArrayList<CityModel> nCityModelList;

            if(constraint == null || constraint.length() == 0){

                // An empty search shows the full copy.
                nCityModelList = mainCityList;
            } else {

                nCityModelList = new ArrayList<>();

                for(CityModel cityModel : mainCityList){

                    // Compares the start of the name, ignoring case: "ber" matches "Bern" and
                    // "Berlin" but not "Alberta".
                    if(cityModel.getCityName().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        nCityModelList.add(cityModel);
                    }
                }

            }

            // The lists are separate objects, so clearing cityList leaves mainCityList whole even
            // when it is the source being copied back.
            cityList.clear();
            cityList.addAll(nCityModelList);
            cityAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
