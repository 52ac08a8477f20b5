// Stand-in for ParseFacebookUtils (Parse's Facebook login, a separate library beside the Parse
// Android SDK). Facebook sign-in can't be had here, so a login completes through the Parse
// server's anonymous login (ParseAnonymousUtils) and the resulting ParseUser goes to the app's
// callback on the main thread, as a Facebook login would.
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    /** callbackRequestCode is the request code the Facebook login screen would answer with. */
    public static void initialize(Context context, int callbackRequestCode) {
    }

    public static Task<ParseUser> logInWithReadPermissionsInBackground(Activity activity,
            Collection<String> permissions, LogInCallback callback) {
        return logInAnonymously(callback);
    }

    /** No Facebook login screen is started, so there is no result to take. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Logs in through the Parse server's anonymous login and hands the outcome to callback (if
     * any) on the main thread.
     */
    static Task<ParseUser> logInAnonymously(final LogInCallback callback) {
        Task<ParseUser> task = ParseAnonymousUtils.logInInBackground();
        if (callback != null) {
            task.continueWith(new Continuation<ParseUser, Void>() {
                @Override
                public Void then(Task<ParseUser> task) {
                    Exception error = task.getError();
                    ParseException parseError = error == null ? null
                            : error instanceof ParseException ? (ParseException) error
                            : new ParseException(error);
                    callback.done(task.getResult(), parseError);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
        return task;
    }
}
