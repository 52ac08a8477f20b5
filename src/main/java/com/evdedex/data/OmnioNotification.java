/*
 * Holds one in-app notification: a type string, the acting user, the related post, a thumbnail,
 * HTML display text and a seen flag. The class declares no setters for these except setSeen.
 */
package com.evdedex.data;

import android.text.Html;

import java.util.Date;

public class OmnioNotification {

    /**
     * The TYPE_ constants are indexes into this array, for example TYPES[TYPE_REPLY_SPREAD] is
     * "reply-spread", so both must change together.
     */
    public static final String[] TYPES = {"reply","spread","reply-spread","space-new-member", "share",
                             "post-spam-reported", "reply-spam-reported", "does-nothing"};

    public static final int TYPE_REPLY = 0;
    public static final int TYPE_SPREAD = 1;
    public static final int TYPE_REPLY_SPREAD = 2;
    public static final int TYPE_SPACE_NEW_MEMBER = 3;
    public static final int TYPE_SHARE = 4;
    public static final int TYPE_REPORTED_POST = 5;
    public static final int TYPE_REPORTED_REPLY = 6;
    public static final int TYPE_DOES_NOTHING = 7;

    private String displayString;

    public String type;
    private OmnioPost post;
    private OmnioUser byUser;

    private String objectId;
    public String getObjectId() {
        return objectId;
    }

    public CharSequence getTextHTML(){
        // Renders displayString as HTML into a CharSequence, or returns an empty string when it is
        // null.
        return displayString != null ? Html.fromHtml(displayString) : "";
    }

    public OmnioFile thumbnail;
    /**
     * Starts false, so seenBefore is true unless active has been set true. setSeen returns it to
     * false.
     */
    private Boolean active = false;
    public boolean seenBefore() {
        return !active ;
    }
    public void setSeen() {
        active = false;
    }

    public String getType() {
        return type;
    }
    public OmnioPost getPost() {
        return post;
    }
    public OmnioUser getActor() {
        return byUser;
    }

    Date createdAt;
    public Date getCreatedAt(){
        return createdAt;
    }

    public String getPhotoURL() {
        return byUser != null ? byUser.getUserImageURL() : null;
    }
}
