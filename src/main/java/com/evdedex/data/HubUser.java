/*
 * Extends OmnioUser with an allowedToPost flag, built from the same ParseUser.
 */
package com.evdedex.data;

import com.parse.ParseUser;

public class HubUser extends OmnioUser {
    public boolean allowedToPost;

    public boolean isAllowedToPost() {
        return allowedToPost;
    }

    public HubUser(ParseUser user) {
        super(user);
    }
}
