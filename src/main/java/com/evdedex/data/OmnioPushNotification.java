/*
 * A public-field holder for a push message. The type, image_type and category strings are meant to
 * be compared with the constants declared here. header, content, URL and playSound carry display
 * details. Data bundles an optional user, post and hub.
 */
package com.evdedex.data;

public class OmnioPushNotification {
    public String type;
    public String image_type;
    public String imageURL;
    public String pushId;

    public static final String NOTIF_TYPE_OPEN_APP = "home";
    public static final String NOTIF_TYPE_OPEN_HUB = "hub";
    public static final String NOTIF_TYPE_OPEN_POST = "post";
    public static final String NOTIF_TYPE_OPEN_USER = "user";
    public static final String NOTIF_TYPE_OPEN_NOTIFICATIONS = "pullnotifications";
    public static final String NOTIF_TYPE_OPEN_SETTINGS = "settings";
    public static final String NOTIF_TYPE_OPEN_URL = "URL";

    public static final String IMAGE_TYPE_TRENDING = "trending";
    public static final String IMAGE_TYPE_NEARBY = "nearby";
    public static final String IMAGE_TYPE_PERSON_WITHOUT_IMAGE = "person_without_image";
    public static final String IMAGE_TYPE_SPACE_WITHOUT_IMAGE = "space_without_image";
    public static final String IMAGE_TYPE_URL = "url";

    public static final String CATEGORY_PERSONAL = "interactive";
    public static final String CATEGORY_AMBIENT = "ambient";

    public String header;
    public String content;
    public String URL;
    public boolean playSound;
    public String category;
    public Data data;

    /**
     * A non-static inner class, so each Data instance belongs to an enclosing
     * OmnioPushNotification.
     */
    public class Data {
        public OmnioUser user;
        public OmnioPost post;
        public OmnioHub hub;
    }
}
