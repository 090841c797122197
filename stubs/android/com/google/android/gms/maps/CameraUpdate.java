package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.BiFunction;

/**
 * Stand-in for the Google Maps CameraUpdate: a camera move, worked out from the camera and the map's
 * projection when the stand-in map applies it.
 */
public final class CameraUpdate {

    final BiFunction<CameraPosition, Projection, CameraPosition> move;

    CameraUpdate(BiFunction<CameraPosition, Projection, CameraPosition> move) {
        this.move = move;
    }
}
