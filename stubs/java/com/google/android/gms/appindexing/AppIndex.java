// Stand-in for Google Play services' App Indexing entry point: the API handle and AppIndexApi,
// which records nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api APP_INDEX_API = new Api("AppIndex.APP_INDEX_API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }
}
