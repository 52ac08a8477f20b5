// Stand-in for Google Play services' LocationRequest: what a fused location request asks for.
// The FusedLocationProviderApi stand-in hands the interval to the platform LocationManager and
// itself stops the request after numUpdates fixes or once the expiration duration has passed.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 3600000;
    long fastestInterval = 600000;
    int numUpdates = Integer.MAX_VALUE;
    /** Milliseconds from the time the request is made; Long.MAX_VALUE for never. */
    long expirationDuration = Long.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        this.expirationDuration = millis;
        return this;
    }
}
