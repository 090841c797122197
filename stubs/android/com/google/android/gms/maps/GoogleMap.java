/*
 * Keeps markers, polylines, camera and listeners in memory and paints them over a flat background.
 * Unlike Google Maps, it loads no tiles, draws no tilt or bearing, and its camera moves jump
 * instead of animating.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Maps GoogleMap: no tiles, a plain surface with a neutral background that
 * keeps the markers, polylines, camera and listeners the code sets, draws the lines, marker icons and
 * the device location, and takes touch: a tap on a marker clicks it, a drag that starts on a
 * draggable marker drags it, any other drag pans the camera. Every camera move (animateCamera, a pan,
 * the my-location button) sets the camera and then calls the OnCameraChangeListener on the main
 * looper; animateCamera is posted there, never run inside the call.
 */
public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int BACKGROUND = 0xffe8e4da, LOCATION_DOT = 0xff1e63d0, DEFAULT_PIN = 0xffd32f2f;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final Map<Polyline, PolylineOptions> polylines = new LinkedHashMap<>();
    private final Map<BitmapDescriptor, Drawable> icons = new HashMap<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private final Rect padding = new Rect();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private Surface surface;
    private Button myLocationButton;
    private Marker infoWindowMarker;
    private View infoWindow;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            if (marker == infoWindowMarker) {
                hideInfoWindow();
            }
            redraw();
        }

        @Override
        public void onMarkerChanged(Marker marker) {
            redraw();
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            showInfoWindow(marker);
        }
    };

    GoogleMap() {
    }

    /**
     * Makes the map's view; SupportMapFragment calls it from onCreateView.
     */
    View createView(Context context) {
        surface = new Surface(context);
        myLocationButton = null;
        infoWindow = null;
        infoWindowMarker = null;
        refreshControls();
        return surface;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, host);
        markers.put(marker, options);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(line -> {
            polylines.remove(line);
            redraw();
        });
        polylines.put(polyline, options);
        redraw();
        return polyline;
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike Google Maps, which animates over time, this jumps to the target on the next
        // main-looper turn, with no animation or duration.
        main.post(() -> moveCamera(update.move.apply(camera, getProjection())));
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The device's newest known location while the my-location layer is on, else null.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled || surface == null) {
            return null;
        }
        // Unlike Google Maps, which takes fixes from its location source, this picks the newest
        // last-known fix across all LocationManager providers, compared by fix time.
        LocationManager manager = (LocationManager) surface.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // a provider this app may not read
            }
        }
        return newest;
    }

    public Projection getProjection() {
        DisplayMetrics metrics = (surface != null ? surface.getResources() : Resources.getSystem()).getDisplayMetrics();
        boolean laidOut = surface != null && surface.getWidth() > 0 && surface.getHeight() > 0;
        int width = laidOut ? surface.getWidth() : metrics.widthPixels;
        int height = laidOut ? surface.getHeight() : metrics.heightPixels;
        return new Projection(camera, metrics.density, padding.left, padding.top, width - padding.right, height - padding.bottom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        refreshControls();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        redraw();
    }

    /**
     * No traffic layer on the plain surface.
     */
    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Posts a drawing of the map's view (at least 1x1 pixel) to the callback on the main looper.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> {
            boolean laidOut = surface != null && surface.getWidth() > 0 && surface.getHeight() > 0;
            Bitmap bitmap = Bitmap.createBitmap(laidOut ? surface.getWidth() : 1, laidOut ? surface.getHeight() : 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(BACKGROUND);
            if (laidOut) {
                surface.draw(new Canvas(bitmap));
            }
            callback.onSnapshotReady(bitmap);
        });
    }

    private void moveCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt, position.bearing);
        redraw();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    private void redraw() {
        if (surface != null) {
            surface.requestLayout();
            surface.invalidate();
        }
    }

    /**
     * Shows the my-location button while the my-location layer and the button are both on.
     */
    void refreshControls() {
        if (surface == null) {
            return;
        }
        boolean shown = myLocationEnabled && uiSettings.myLocationButtonEnabled;
        if (shown && myLocationButton == null) {
            myLocationButton = new Button(surface.getContext());
            // Unlike the icon button of Google Maps, this is a text button pinned to the top end.
            // It ignores setPadding, which in Google Maps also moves the controls.
            myLocationButton.setText("My location");
            myLocationButton.setOnClickListener(v -> clickMyLocationButton());
            surface.addView(myLocationButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (myLocationButton != null) {
            myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        redraw();
    }

    private void clickMyLocationButton() {
        if (onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location location = getMyLocation();
        if (location != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    /**
     * A marker click: the listener first; unless it consumes the click, the info window opens and
     * the camera centres on the marker.
     */
    private void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        showInfoWindow(marker);
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /**
     * Opens the adapter's window (or its contents, or the marker title, on a white frame) above the
     * marker, in place of any open one.
     */
    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        if (surface == null || !markers.containsKey(marker)) {
            return;
        }
        Context context = surface.getContext();
        View view = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (view == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null && marker.getTitle() != null) {
                TextView title = new TextView(context);
                // Only the title is shown; the default window of Google Maps also shows the
                // marker's snippet.
                title.setText(marker.getTitle());
                title.setTextColor(Color.BLACK);
                contents = title;
            }
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(Color.WHITE);
            int inset = Math.round(8 * surface.getResources().getDisplayMetrics().density);
            frame.setPadding(inset, inset, inset, inset);
            detach(contents);
            frame.addView(contents);
            view = frame;
        }
        detach(view);
        infoWindowMarker = marker;
        infoWindow = view;
        // Unlike Google Maps, which renders the info window to a still image, the view is added
        // live, so its own clicks and later changes take effect.
        surface.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void hideInfoWindow() {
        if (infoWindow != null && surface != null) {
            surface.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    private Drawable icon(MarkerOptions options) {
        BitmapDescriptor descriptor = options.getIcon();
        if (descriptor == null || surface == null) {
            return null;
        }
        if (!icons.containsKey(descriptor)) {
            icons.put(descriptor, descriptor.load(surface.getContext()));
        }
        return icons.get(descriptor);
    }

    /**
     * Where a marker's icon is drawn: centred above its point (a 24 dp square without an icon).
     */
    private Rect iconBounds(Marker marker, Projection projection) {
        Drawable icon = icon(markers.get(marker));
        int side = Math.round(24 * projection.density);
        int width = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : side;
        int height = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : side;
        Point point = projection.toScreenLocation(marker.getPosition());
        return new Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
    }

    /**
     * The map's view: draws and takes touch for the map; holds the my-location button and the open
     * info window.
     */
    private final class Surface extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private Marker touched;
        private boolean moved, dragging;

        Surface(Context context) {
            super(context);
            setBackgroundColor(BACKGROUND);
            setWillNotDraw(false);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (infoWindow != null) {
                Rect icon = iconBounds(infoWindowMarker, getProjection());
                int width = infoWindow.getMeasuredWidth(), height = infoWindow.getMeasuredHeight();
                infoWindow.layout(icon.centerX() - width / 2, icon.top - height, icon.centerX() - width / 2 + width, icon.top);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = getProjection();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (PolylineOptions line : polylines.values()) {
                Path path = new Path();
                for (LatLng point : line.getPoints()) {
                    Point at = projection.toScreenLocation(point);
                    if (path.isEmpty()) {
                        path.moveTo(at.x, at.y);
                    } else {
                        path.lineTo(at.x, at.y);
                    }
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            Location here = getMyLocation();
            if (here != null) {
                Point at = projection.toScreenLocation(new LatLng(here.getLatitude(), here.getLongitude()));
                paint.setColor(LOCATION_DOT);
                // A fixed 8 dp dot, without the accuracy circle that Google Maps draws around the
                // location.
                canvas.drawCircle(at.x, at.y, 8 * projection.density, paint);
            }
            for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
                if (!entry.getKey().isVisible()) {
                    continue;
                }
                Rect bounds = iconBounds(entry.getKey(), projection);
                Drawable icon = icon(entry.getValue());
                if (icon != null) {
                    icon.setBounds(bounds);
                    icon.draw(canvas);
                } else {
                    // Without an icon, the default marker is a red filled circle, not the pin
                    // image of Google Maps.
                    paint.setColor(DEFAULT_PIN);
                    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            // Only the first pointer is read, so there are no pinch, double-tap or rotate gestures
            // as in Google Maps, and no zoom buttons. Zoom changes only through camera updates.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    moved = dragging = false;
                    touched = markerAt(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!moved && Math.hypot(x - downX, y - downY) < touchSlop) {
                        break;
                    }
                    if (!moved) {
                        moved = true;
                        // A drag starts once the finger passes the touch slop on a draggable
                        // marker, whereas Google Maps needs a long press first.
                        dragging = touched != null && touched.isDraggable();
                        if (dragging && onMarkerDragListener != null) {
                            onMarkerDragListener.onMarkerDragStart(touched);
                        }
                    }
                    Projection projection = getProjection();
                    if (dragging) {
                        touched.setPosition(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
                        if (onMarkerDragListener != null) {
                            onMarkerDragListener.onMarkerDrag(touched);
                        }
                    } else {
                        Point centre = projection.toScreenLocation(camera.target);
                        centre.offset(Math.round(lastX - x), Math.round(lastY - y));
                        camera = new CameraPosition(projection.fromScreenLocation(centre), camera.zoom, camera.tilt, camera.bearing);
                        redraw();
                    }
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (onMarkerDragListener != null) {
                            onMarkerDragListener.onMarkerDragEnd(touched);
                        }
                    } else if (moved) {
                        moveCamera(camera);
                    } else if (touched != null) {
                        clickMarker(touched);
                    } else {
                        hideInfoWindow();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        private Marker markerAt(float x, float y) {
            Projection projection = getProjection();
            List<Marker> all = new ArrayList<>(markers.keySet());
            for (int i = all.size() - 1; i >= 0; i--) {
                if (all.get(i).isVisible() && iconBounds(all.get(i), projection).contains(Math.round(x), Math.round(y))) {
                    return all.get(i);
                }
            }
            return null;
        }
    }
}
