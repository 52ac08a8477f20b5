// Stand-in for the Tapstream SDK (install attribution): nothing is sent or recorded.
package com.tapstream.sdk;

import android.app.Application;

public class Tapstream {
    private Tapstream() {
    }

    public static void create(Application application, String accountName, String developerSecret, Config config) {
    }
}
