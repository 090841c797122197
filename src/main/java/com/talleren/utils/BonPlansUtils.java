/*
 * Turns a numeric category code into its localized name from the activity's string resources.
 * Codes 0 through 7 each map to one resource, and any other code yields an empty string.
 */
package com.talleren.utils;

import android.app.Activity;

import com.talleren.R;

public class BonPlansUtils {

    private static BonPlansUtils instance = null;

    /**
     * Created on the first call and returned unchanged afterwards; getCategoryName is static and
     * needs no instance.
     */
    public static BonPlansUtils getInstance() {
        if (instance == null) {
            instance = new BonPlansUtils();
        }
        return instance;
    }

    /**
     * mainActivity is dereferenced only when the code matches a case, so an unmatched code,
     * including a negative one, returns "" without touching it.
     */
    public static String getCategoryName(int categoryType, Activity mainActivity) {

        String categoryName = "";
        switch (categoryType) {
            case 0:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_0);
                break;
            case 1:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_1);
                break;
            case 2:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_2);
                break;
            case 3:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_3);
                break;
            case 4:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_4);
                break;
            case 5:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_5);
                break;
            case 6:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_6);
                break;
            case 7:
                categoryName = mainActivity.getResources().getString(R.string.les_bons_plans_7);
                break;
        }

        return categoryName;
    }
}
