/*
 * Each text change bumps a query counter and starts a lookup, and only the answer whose number is
 * still the latest reaches the list. The predictions list is kept in step with the adapter, so a
 * tapped row position maps to its suggestion. Lookups pass a null client, which the stub
 * GeoDataApi never reads.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' place autocomplete screen: a search field and the list of
 * suggestions the server replacement gives for its text (through Places.GeoDataApi). Picking one
 * looks the place up and finishes with RESULT_OK and the place ({@link PlaceAutocomplete#getPlace});
 * a failed lookup finishes with {@link PlaceAutocomplete#RESULT_ERROR} and its status; back cancels.
 * Views are built in code.
 */
public class PlaceAutocompleteActivity extends Activity {

    private final List<AutocompletePrediction> predictions = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private int queries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText search = new EditText(this);
        search.setHint("Search");
        search.setSingleLine(true);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> pick(predictions.get(position)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                search(text.toString().trim());
            }
        });
    }

    /**
     * Asks for suggestions; only the answer to the latest text is shown.
     */
    private void search(String text) {
        int query = ++queries;
        if (text.isEmpty()) {
            show(new ArrayList<>());
            return;
        }
        Places.GeoDataApi.getAutocompletePredictions(null, text, null, null).setResultCallback(buffer -> {
            if (query == queries) {
                List<AutocompletePrediction> found = new ArrayList<>();
                for (AutocompletePrediction prediction : buffer) {
                    found.add(prediction);
                }
                show(found);
            }
        });
    }

    private void show(List<AutocompletePrediction> found) {
        predictions.clear();
        predictions.addAll(found);
        adapter.clear();
        for (AutocompletePrediction prediction : found) {
            adapter.add(prediction.getFullText(null).toString());
        }
    }

    private void pick(AutocompletePrediction prediction) {
        Places.GeoDataApi.getPlaceById(null, prediction.getPlaceId()).setResultCallback(places -> {
            Intent data = new Intent();
            if (places.getStatus().isSuccess()) {
                Place place = places.get(0);
                data.putExtra(PlaceAutocomplete.EXTRA_ADDRESS, place.getAddress().toString())
                        .putExtra(PlaceAutocomplete.EXTRA_LATITUDE, place.getLatLng().latitude)
                        .putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, place.getLatLng().longitude);
                setResult(RESULT_OK, data);
            } else {
                data.putExtra(PlaceAutocomplete.EXTRA_STATUS_CODE, places.getStatus().getStatusCode())
                        .putExtra(PlaceAutocomplete.EXTRA_STATUS_MESSAGE, places.getStatus().getStatusMessage());
                setResult(PlaceAutocomplete.RESULT_ERROR, data);
            }
            places.release();
            finish();
        });
    }
}
