/*
 * Extends the user snapshot with reply, post and spread counts, read from the same ParseUser after
 * the base constructor has copied the common fields.
 */
package com.evdedex.data;

import com.parse.ParseUser;

public class OmnioUserDetails extends OmnioUser {
    public int replies;
    public int spreads;
    public int posts;

    public OmnioUserDetails (ParseUser profile) {
        super(profile);
        replies = profile.getInt("replies");
        posts = profile.getInt("posts");
        spreads = profile.getInt("spreads");
    }

}
