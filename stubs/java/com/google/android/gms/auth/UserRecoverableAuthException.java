// Stand-in for Google Play services' UserRecoverableAuthException: a token request the user can
// fix through the screen of getIntent(). The GoogleAuthUtil stand-in never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
