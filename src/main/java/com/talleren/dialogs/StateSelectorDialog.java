/*
 * Shows a searchable list of states and reports the one the user taps to a StateDialogResult. The
 * caller's list backs the ArrayAdapter directly and is refilled in place as the user types, while
 * a copy taken in the constructor keeps every entry for filtering. Tapping a row passes that entry
 * to the delegate, hides the keyboard and closes the dialog.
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
import com.talleren.listeners.StateDialogResult;
import com.talleren.model.StateModel;
import com.talleren.utils.InputUtils;

import java.util.ArrayList;

public class StateSelectorDialog extends Dialog {

    private Activity activity;
    private EditText etSelectState;
    private ListView lvStates;
    private StateDialogResult delegate;
    private ArrayAdapter<StateModel> stateAdapter;

    /**
     * The caller's own list, shared with the adapter; filtering clears and refills it, so the
     * caller sees it shrink too.
     */
    private ArrayList<StateModel> statesList;

    /**
     * Copy of all entries taken at construction and never changed; filtering always starts from
     * it, so deleting letters brings entries back.
     */
    private ArrayList<StateModel> mainStatesList;

    public StateSelectorDialog(Activity activity, ArrayList<StateModel> statesList, StateDialogResult delegate) {
        super(activity);
        this.activity = activity;
        this.statesList = statesList;
        this.delegate = delegate;
        mainStatesList = new ArrayList<>();
        mainStatesList.addAll(statesList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activity.getResources().getString(R.string._select_state));
        setContentView(R.layout.dialog_state_selector);
        initUI();
    }

    private void initUI() {
        etSelectState = (EditText) findViewById(R.id.et_state);
        lvStates = (ListView) findViewById(R.id.lv_states);
        // Listeners go on before setAdapter assigns stateAdapter; the watcher needs the adapter,
        // which is in place before any typing.
        setListener();
        setAdapter();
    }

    private void setAdapter() {
        etSelectState.setHint(activity.getResources().getString(R.string.enter_state));
        // ArrayAdapter shows each StateModel through its toString.
        stateAdapter = new ArrayAdapter<StateModel>(activity, android.R.layout.simple_dropdown_item_1line, statesList);
        lvStates.setAdapter(stateAdapter);
    }

    private void setListener() {
        etSelectState.addTextChangedListener(new StateTextWatcher());
        lvStates.setOnItemClickListener(new StatesListViewOnItemClickListener());
    }

    private class StatesListViewOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the filtered statesList, which is the adapter's current content, so
            // the tapped row and the reported entry match.
            delegate.setState(statesList.get(position));
            InputUtils.getInstance().hideKeyboard(activity, etSelectState);
            dismiss();
        }
    }

    private class StateTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            ArrayList<StateModel> nStateModelList;

            if (text != null && text.length() != 0) {
                nStateModelList = new ArrayList<>();
                for (StateModel stateModel : mainStatesList) {
                    // Case-insensitive prefix match on the state name, using the default locale:
                    // typing "ca" keeps "California" but not "North Carolina".
                    if (stateModel.getStateName().toUpperCase().startsWith(s.toString().toUpperCase())) {
                        nStateModelList.add(stateModel);
                    }
                }
            } else {
                // Empty text shows the full list again.
                nStateModelList = mainStatesList;
            }

            // Refilled in place rather than replaced, because the adapter holds this same list
            // object; notifyDataSetChanged then redraws the rows.
            statesList.clear();
            statesList.addAll(nStateModelList);
            stateAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
