// Stand-in for Google Play services' GoogleAuthUtil. No Google account service is there to ask,
// so getToken makes the token from the account name: TOKEN_PREFIX + accountName. The app sends
// it as "code" to the googlePlusSignIn cloud function, which finds or creates the user for that
// account from it.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String TOKEN_PREFIX = "local-google-account:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account name");
        }
        return TOKEN_PREFIX + accountName;
    }
}
