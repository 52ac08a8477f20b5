// Stand-in for Google Play services' Status: a status code and, when the user can fix the cause,
// the Intent of the screen that fixes it (started by startResolutionForResult).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Starts the fixing screen for a result; does nothing when there is none.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startActivityForResult(resolution, requestCode);
        }
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
