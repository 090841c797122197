package com.talleren.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Fonts and navigation shared by the screens and dialogs.
 */
public class UiUtils {

    private static UiUtils instance;

    /** Each font file is read from the assets once. */
    private final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static UiUtils getInstance() {
        if (instance == null) {
            instance = new UiUtils();
        }
        return instance;
    }

    /**
     * @param fontFile a font file in the app's assets, e.g. "VarelaRound-Regular.ttf"
     */
    public synchronized Typeface createTypeFace(Context context, String fontFile) {
        Typeface typeface = typefaces.get(fontFile);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontFile);
            typefaces.put(fontFile, typeface);
        }
        return typeface;
    }

    /**
     * Opens the screen with the bundle as its extras; the current screen stays below it.
     */
    public void goToActivity(Activity activity, Class<? extends Activity> targetActivity, Bundle bundle) {
        Intent intent = new Intent(activity, targetActivity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }
}
