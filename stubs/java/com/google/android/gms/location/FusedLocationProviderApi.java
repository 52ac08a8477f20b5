// Stand-in for Google Play services' FusedLocationProviderApi, answered by the platform
// LocationManager. getLastLocation gives the newest last known fix of the enabled providers.
// A request registers with every provider but the passive one (the platform delivers only from
// the enabled ones), stops itself after the request's numUpdates fixes or expiration duration,
// and replaces an earlier request for the same listener or PendingIntent. A PendingIntent is sent
// each fix in the extra KEY_LOCATION_CHANGED, as Play services does; the relay lives in this
// process.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared map ties each app listener or PendingIntent to the platform listeners made for it.
 * Register first clears the key's old entry, and unregister drops the entry and detaches its
 * listeners when updates are removed, a PendingIntent is cancelled, the update count runs out or
 * the request has expired. A platform listener delivers only while its own list is still the one
 * mapped to its key, so fixes for a replaced or removed request are dropped.
 */
public final class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private interface Delivery {
        void deliver(Location location);
    }

    /** Platform listeners registered for each app listener or PendingIntent. */
    private final Map<Object, List<android.location.LocationListener>> requests =
            new HashMap<Object, List<android.location.LocationListener>>();

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()
                    || (location.getTime() == newest.getTime() && location.getAccuracy() < newest.getAccuracy()))) {
                newest = location;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        register(client, request, listener, new Delivery() {
            @Override
            public void deliver(Location location) {
                listener.onLocationChanged(location);
            }
        });
        return success();
    }

    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final PendingIntent callbackIntent) {
        final Context context = client.getContext().getApplicationContext();
        register(client, request, callbackIntent, new Delivery() {
            @Override
            public void deliver(Location location) {
                Intent fillIn = new Intent();
                fillIn.putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    unregister(manager(client), callbackIntent);
                }
            }
        });
        return success();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        unregister(manager(client), listener);
        return success();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        unregister(manager(client), callbackIntent);
        return success();
    }

    private void register(GoogleApiClient client, LocationRequest request, final Object key,
                          final Delivery delivery) {
        final LocationManager manager = manager(client);
        unregister(manager, key);
        final List<android.location.LocationListener> listeners = new ArrayList<android.location.LocationListener>();
        final long expiresAt = request.expirationDuration == Long.MAX_VALUE ? Long.MAX_VALUE
                : SystemClock.elapsedRealtime() + request.expirationDuration;
        final int[] updatesLeft = {request.numUpdates};
        for (String provider : manager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (requests.get(key) != listeners) {
                        return;
                    }
                    if (SystemClock.elapsedRealtime() > expiresAt) {
                        unregister(manager, key);
                        return;
                    }
                    if (--updatesLeft[0] <= 0) {
                        unregister(manager, key);
                    }
                    delivery.deliver(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.add(platformListener);
            // Only the interval reaches the platform, with a minimum distance of 0; priority and
            // fastestInterval are ignored, whereas Play services uses the priority to choose its
            // sources and the fastest interval to cap how often fixes arrive.
            manager.requestLocationUpdates(provider, request.interval, 0, platformListener, Looper.getMainLooper());
        }
        requests.put(key, listeners);
    }

    private void unregister(LocationManager manager, Object key) {
        List<android.location.LocationListener> listeners = requests.remove(key);
        if (listeners != null) {
            for (android.location.LocationListener listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    private static PendingResult<Status> success() {
        return new PendingResult<Status>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
