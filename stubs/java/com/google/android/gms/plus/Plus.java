// Stand-in for Google Play services' Google+ entry point: the API handle, the sign-in scope and
// AccountApi, which names the device's account (see Account).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
