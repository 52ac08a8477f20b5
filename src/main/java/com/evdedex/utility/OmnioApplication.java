/*
 * Starts process-wide services once the app is created. It stores the application context for
 * static string lookups, installs leak detection, registers Parse subclasses and then configures
 * Parse with a server address from resources. It then sets up Facebook, Twitter, analytics and
 * Tapstream. It also holds a static referrer tag and helpers for connectivity and hiding the
 * keyboard.
 */
package com.evdedex.utility;

import in.agora.R;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evdedex.network.ParseHub;
import com.evdedex.network.ParseNotification;
import com.evdedex.network.ParsePost;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.squareup.leakcanary.LeakCanary;
import com.tapstream.sdk.Config;
import com.tapstream.sdk.Tapstream;

public class OmnioApplication extends Application {

    public static final boolean APPDEBUG = true;
    public static final String APPTAG = "Omnio";

    /**
     * Tags for where the user came from, stored in the static referrer below, which starts as
     * REFERER_INVALID.
     */
    public static final String REFERER_HERENOW_TOOLS = "hereNowTools";
    public static final String REFERER_PERSONAL_NOTIFICATION = "personalNotification";
    public static final String REFERER_AMBIENT_NOTIFICATION = "ambientNotification";
    public static final String REFERER_HOME_LOCATION = "homeLocation";
    public static final String REFERER_MY_DETAILS = "myProfile";
    public static final String REFERER_USER_PROFILE = "otherUserProfile";
    public static final String REFERER_TELEPORT = "teleport";
    public static final String REFERER_INVALID = "invalid";
    public static final String REFERER_LINK = "externalLink";

    private static String referrer = REFERER_INVALID;

    public static String getReferer() {
        return referrer;
    }

    public static void setReferer(String referer) {
        OmnioApplication.referrer = referer;
    }


    public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";

    /**
     * Set in onCreate; setting throws a NullPointerException if called before then.
     */
    private static Context appContext;

    /**
     * A server address from the settings (string resources), read with the application's context.
     */
    public static String setting(int resId) {
        return appContext.getString(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        LeakCanary.install(this);
        // Subclasses are registered before Parse.initialize so fetched objects come back as these
        // types.
        ParseObject.registerSubclass(ParsePost.class);
        ParseObject.registerSubclass(ParseHub.class);
        ParseObject.registerSubclass(ParseNotification.class);
        // setting already works here because appContext was assigned above.
        Parse.initialize(new Parse.Configuration.Builder(this).applicationId(PARSE_APPLICATION_ID)
                .clientKey("YOUR_PARSE_CLIENT_KEY").server(setting(R.string.parse_server_url)).build());
        ParseFacebookUtils.initialize(this, 1212);
        ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");
        AnalyticsManager.initializeAnalyticsTracker(this);
        Config config = new Config();
        Tapstream.create(this, "YOUR_TAPSTREAM_ACCOUNT_NAME", "YOUR_TAPSTREAM_DEVELOPER_SECRET", config);

    }

    /**
     * Also true while a connection is still being set up, and false when there is no active
     * network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no view has focus; the focused view's window token identifies which
     * window's keyboard to hide.
     */
    public static void hideKeyboard(Activity act) {
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
