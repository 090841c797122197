package com.talleren.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helper.
 */
public class InputUtils {

    private static InputUtils instance;

    public static InputUtils getInstance() {
        if (instance == null) {
            instance = new InputUtils();
        }
        return instance;
    }

    /**
     * Hides the keyboard from the window the view is attached to. A null view does nothing.
     */
    public void hideKeyboard(Activity activity, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
