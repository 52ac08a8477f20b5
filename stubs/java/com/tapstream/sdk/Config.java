// Stand-in for the Tapstream SDK's Config (install attribution settings): the app sets nothing
// on it.
package com.tapstream.sdk;

public class Config {
    public Config() {
    }
}
