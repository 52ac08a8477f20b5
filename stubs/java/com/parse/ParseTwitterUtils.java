// Stand-in for ParseTwitterUtils (Parse's Twitter login, a separate library beside the Parse
// Android SDK). Twitter sign-in can't be had here, so a login completes through the Parse
// server's anonymous login (ParseAnonymousUtils) and the resulting ParseUser goes to the app's
// callback on the main thread, as a Twitter login would.
package com.parse;

import android.content.Context;

public final class ParseTwitterUtils {
    private ParseTwitterUtils() {
    }

    public static void initialize(String consumerKey, String consumerSecret) {
    }

    public static void logIn(Context context, LogInCallback callback) {
        ParseFacebookUtils.logInAnonymously(callback);
    }
}
