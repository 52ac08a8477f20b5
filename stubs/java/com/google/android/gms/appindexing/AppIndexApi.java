// Stand-in for Google Play services' AppIndexApi: the screen views the app reports are not
// recorded; each call answers success.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class AppIndexApi {
    AppIndexApi() {
    }

    public PendingResult<Status> view(GoogleApiClient client, Activity activity, Uri appUri, String title,
                                      Uri webUrl, List<?> outLinks) {
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
        return new PendingResult<Status>(new Status(0));
    }
}
