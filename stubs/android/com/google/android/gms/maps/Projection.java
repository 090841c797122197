package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the Google Maps Projection: converts between points on the stand-in map's view and
 * latitude/longitude, in Web Mercator with 256 dp tiles, the camera target at the centre of the
 * padded area (tilt and bearing are not drawn).
 */
public final class Projection {

    static final int TILE = 256;

    final CameraPosition camera;
    final float density;
    final int left, top, right, bottom;
    private final double worldSize;

    Projection(CameraPosition camera, float density, int left, int top, int right, int bottom) {
        this.camera = camera;
        this.density = density;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.worldSize = TILE * density * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - y(camera.target.latitude);
        return new Point((int) Math.round((left + right) / 2.0 + dx * worldSize),
                (int) Math.round((top + bottom) / 2.0 + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return at(x(camera.target.longitude) + (point.x - (left + right) / 2.0) / worldSize,
                y(camera.target.latitude) + (point.y - (top + bottom) / 2.0) / worldSize);
    }

    /**
     * Longitude as a share of the world's width, from the west edge.
     */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a share of the world's height, from the north edge.
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng at(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
