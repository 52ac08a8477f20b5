// Stand-in for Google Play services' SettingsApi. The check reads the platform LocationManager:
// SUCCESS when a location provider other than the passive one is enabled, else
// RESOLUTION_REQUIRED, whose resolution opens the system's location settings screen.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                enabled = true;
            }
        }
        Status status = enabled
                ? new Status(LocationSettingsStatusCodes.SUCCESS)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(status));
    }
}
