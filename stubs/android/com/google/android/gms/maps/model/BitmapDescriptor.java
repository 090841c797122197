package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps BitmapDescriptor: a marker image, here a drawable resource.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Loads the image for the stand-in map to draw; null when the resource can't be loaded.
     */
    public Drawable load(Context context) {
        try {
            return context.getResources().getDrawable(resourceId, context.getTheme());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
