// Stand-in for the Facebook SDK's AppEventsLogger (app events for Facebook analytics): app
// activations and logged events are not recorded.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }
}
