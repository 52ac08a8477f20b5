// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient failed to connect.
// The GoogleApiClient stand-in never fails, so none is made by the stand-ins; an error here has
// no resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
