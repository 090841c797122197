package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/**
 * Stand-in for the Google Maps Polyline: a line on the stand-in map, which it leaves on remove().
 */
public final class Polyline {

    private final Consumer<Polyline> onRemove;

    public Polyline(Consumer<Polyline> onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.accept(this);
    }
}
