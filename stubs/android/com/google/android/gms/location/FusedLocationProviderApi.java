package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' FusedLocationProviderApi: fixes come from Android's
 * LocationManager (the gps, network and fused providers, whichever has them), on the main looper, at
 * the request's interval and no closer together than its fastest interval. The priority doesn't pick
 * providers: every one of them is asked. Like the real API, each call throws IllegalStateException
 * while the client isn't connected.
 */
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Starts updates; the newest fix already known is delivered first (posted), then each new one.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        long fastest = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
        android.location.LocationListener forward = new android.location.LocationListener() {
            private long lastDelivered = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (lastDelivered < 0 || now - lastDelivered >= fastest) {
                    lastDelivered = now;
                    listener.onLocationChanged(location);
                }
            }
        };
        registered.put(listener, forward);
        for (String provider : providers(manager)) {
            try {
                manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, forward, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // a provider this app may not use
            }
        }
        Location last = newest(manager);
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (registered.get(listener) == forward) {
                    listener.onLocationChanged(last);
                }
            });
        }
        return done();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = manager(client);
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
        return done();
    }

    /**
     * The newest fix any provider has, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        return newest(manager(client));
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(LocationManager manager) {
        List<String> present = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                present.add(provider);
            }
        }
        return present;
    }

    private static Location newest(LocationManager manager) {
        Location newest = null;
        for (String provider : providers(manager)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // a provider this app may not read
            }
        }
        return newest;
    }

    private static PendingResult<Status> done() {
        return new PendingResult<>(() -> new Status(CommonStatusCodes.SUCCESS));
    }
}
