// Stand-in for Google Play services' GooglePlayServicesUtil. No Play services app is there to
// update or enable, so there is no error dialog to offer: getErrorDialog returns null.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
