package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Marker: a point on the stand-in map, equal only to itself (so it can
 * be a map key). Made by GoogleMap.addMarker, which passes the map's {@link Host}.
 */
public final class Marker {

    /**
     * The stand-in map that shows the marker.
     */
    public interface Host {
        void onMarkerRemoved(Marker marker);

        void onMarkerChanged(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final Host host;
    private final MarkerOptions options;
    private LatLng position;
    private boolean visible = true;

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Moves the marker; the stand-in map calls it while the user drags the marker.
     */
    public void setPosition(LatLng position) {
        this.position = position;
        host.onMarkerChanged(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.onMarkerChanged(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isDraggable() {
        return options.isDraggable();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        host.onMarkerRemoved(this);
    }

    public void showInfoWindow() {
        host.onShowInfoWindow(this);
    }
}
