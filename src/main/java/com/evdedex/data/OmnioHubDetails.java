/*
 * Extends OmnioHub with a post count read from the hub's "numberOfPosts" key.
 */
package com.evdedex.data;

import com.evdedex.network.ParseHub;

public class OmnioHubDetails extends OmnioHub {
    public int numberOfPosts;

    public OmnioHubDetails(ParseHub hub) {
        super(hub);
        numberOfPosts = hub.getInt("numberOfPosts");
    }
}
