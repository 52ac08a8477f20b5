// Stand-in for Google Play services' Api: a named service a GoogleApiClient is built with.
// Only the name is kept; no service lies behind it here.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
