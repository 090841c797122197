/*
 * Builds camera moves as functions run against the map's camera and projection when applied.
 * Unlike Google Maps, fitting bounds with padding before layout throws nothing and fits to the
 * display size instead.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for the Google Maps CameraUpdateFactory: camera moves for the stand-in map (bounds are
 * fitted in Web Mercator, as a map shows them).
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((camera, projection) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((camera, projection) -> new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((camera, projection) -> new CameraPosition(camera.target, camera.zoom - 1, camera.tilt, camera.bearing));
    }

    /**
     * Fits the bounds into the map's padded area, keeping padding pixels free on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((camera, projection) -> fit(bounds, projection.right - projection.left,
                projection.bottom - projection.top, padding, projection.density));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((camera, projection) -> fit(bounds, width, height, padding, projection.density));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
        double tile = Projection.TILE * density;
        double zoom = Math.min(Math.log((width - 2.0 * padding) / ((east - west) * tile)),
                Math.log((height - 2.0 * padding) / ((south - north) * tile))) / Math.log(2);
        return new CameraPosition(Projection.at((west + east) / 2, (north + south) / 2),
                Double.isNaN(zoom) ? GoogleMap.MIN_ZOOM : (float) zoom, 0, 0);
    }
}
