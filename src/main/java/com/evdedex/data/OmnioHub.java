/*
 * Holds one space: name, description, creator, favorite state and count, distance, suggested
 * radius, photo, last-post summary and location. It is copied from a ParseHub, from an objectId
 * alone, or from a Parcel. The Parcel constructor must read fields in the same order as
 * writeToParcel. Nested OmnioUser, OmnioFile and OmnioPost values are parceled through their own
 * Parcelable code. Getters turn missing values into defaults or null, so callers can read a partly
 * filled hub. getLink, getAppUri and getShareText all build on objectId.
 */
package com.evdedex.data;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdedex.network.ParseHub;
import com.parse.ParseGeoPoint;

import java.util.Date;

public class OmnioHub implements Parcelable {
    public static final int HUB_PIC_DIMEN = 128;
    private static final String DEFAULT_NAME = "Space";
    /**
     * getLink and getAppUri append objectId to these bases. A null objectId is appended as the
     * text "null".
     */
    private static final String LINK_PATH = "https://www.placeboard.example/s/";
    private static final String APP_PATH = "android-app://in.agora/https/www.placeboard.example/s/";

    private String name;
    private String objectId;
    private String description;
    Location location;
    private boolean savedByAuthUser;
    private int saves;
    private boolean allowedToPost;
    private int distance;
    private int suggestedRadius;
    private OmnioUser user;
    private OmnioUser lastPostByUser;
    /**
     * Wraps the last post time in an object with an iso field. getLastPostTime unwraps it and
     * returns null when absent.
     */
    DateHelper timeOfLastPost;

    OmnioFile image;
    private OmnioPost latestPost;
    private static class DateHelper {
        Date iso;
        public DateHelper(Date date) {
            iso = date;
        }
    }

    private Date createdAt;
    public Date getCreatedAt() {
        return createdAt;
    }

    public String getObjectId() {
        return objectId;
    }

    public boolean descriptionPresent() {
        return description != null;
    }

    public boolean isUserAllowedToPost() {
        return allowedToPost;
    }

    public String getDescription() {
        // Returns "" instead of null so display code always gets text. descriptionPresent is the
        // way to tell "no description" from an empty one.
        return description == null ? "" : description;
    }

    public int getSuggestedRadius() {
        return suggestedRadius;
    }

    public String getName() {
        return name != null ? name : DEFAULT_NAME;
    }

    public OmnioUser getCreator() {
        return user;
    }

    public String getCreatorName() {
        return user != null ? user.getName() : "Anonymous";
    }

    public int getDistance() {
        return distance;
    }

    public Location getLocation() {
        return location;
    }

    public boolean getFavorite() {
        return savedByAuthUser;
    }

    /**
     * Each call moves saves by one in the direction of val. For example, saves 4 with
     * setFavorite(true) gives 5, and setFavorite(false) then gives 4 again. The previous
     * savedByAuthUser value is not consulted.
     */
    public void setFavorite(boolean val) {
        if (val) {
            saves += 1;
        } else {
            saves -= 1;
        }
        savedByAuthUser = val;
    }

    public int getFavoriteCount() {
        return saves;
    }

    public OmnioFile getPhotoFile() {
        return image;
    }

    public String getPhotoURL() {
        return image != null ? image.getURL() : null;
    }

    public Date getLastPostTime() {
        return timeOfLastPost != null ? timeOfLastPost.iso : null;
    }
    
    public String getLastPostUsername() {
        return lastPostByUser != null ? lastPostByUser.getName() : null;
    }

    public String getLastPostText() {
        return latestPost != null ? latestPost.getText() : null;
    }

    public String getLink() {
        return LINK_PATH + objectId;
    }

    public Uri getAppUri() {
        return Uri.parse(APP_PATH + objectId);
    }

    /**
     * Uses getName, so a hub without a name shares as the default "Space".
     */
    public String getShareText() {
        return getName() + " - Spaces on HereNow " + getLink();
    }

    /**
     * The creator, last poster, photo, last post time and location are wrapped only when the
     * ParseHub returns them, so each stays null otherwise. latestPost is not set by this
     * constructor.
     */
    public OmnioHub (ParseHub hub) {
        name = hub.getName();
        objectId = hub.getObjectId();
        description = hub.getDescription();
        suggestedRadius = hub.getSuggestedRadius();
        allowedToPost = hub.getBoolean("allowedToPost");
        if(hub.getCreator() !=null) {
            user = new OmnioUser(hub.getCreator());
        }
        distance = hub.getDistance();
        savedByAuthUser = hub.getFavorite();
        saves = hub.getFavoriteCount();
        if (hub.getPhotoFile() != null) {
            image = new OmnioFile(hub.getPhotoFile());
        }
        if (hub.getLastPostTime() != null) {
            timeOfLastPost =  new DateHelper(hub.getLastPostTime());
        }
        if (hub.getParseUser("lastPostByUser") != null) {
            lastPostByUser = new OmnioUser(hub.getParseUser("lastPostByUser"));
        }
        if (hub.getParseGeoPoint("location") != null) {
            ParseGeoPoint geo = hub.getParseGeoPoint("location");
            // The geo point is copied into a Location with provider "parsehub", keeping only
            // latitude and longitude.
            location = new Location("parsehub");
            location.setLatitude(geo.getLatitude());
            location.setLongitude(geo.getLongitude());
        }
        createdAt = hub.getCreatedAt();
    }

    /**
     * Only objectId is set, so getName yields "Space", getCreatorName "Anonymous" and the counts
     * 0.
     */
    public OmnioHub(String objectid) {
        this.objectId = objectid;
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<OmnioHub> CREATOR = new Creator<OmnioHub>() {
        public OmnioHub createFromParcel(Parcel in) {
            return new OmnioHub(in);
        }

        public OmnioHub[] newArray(int size) {
            return new OmnioHub[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, name);
        ParcelableUtils.write(out, objectId);
        ParcelableUtils.write(out, description);
        out.writeInt(saves);
        out.writeInt(distance);
        out.writeInt(suggestedRadius);
        // Booleans are stored as one byte, 1 or 0, and read back as true for any non-zero byte.
        out.writeByte((byte) (savedByAuthUser ? 1 : 0));
        out.writeByte((byte) (allowedToPost ? 1 : 0));
        ParcelableUtils.write(out, user, flags);
        ParcelableUtils.write(out, lastPostByUser, flags);
        ParcelableUtils.write(out, image, flags);
        ParcelableUtils.write(out, latestPost, flags);
        ParcelableUtils.write(out, createdAt);
        // A null Date is still written when there is no last post time, so the reader's second
        // readDate slot stays aligned.
        if (timeOfLastPost != null) {
            ParcelableUtils.write(out, timeOfLastPost.iso);
        } else {
            ParcelableUtils.write(out, (Date)null);
        }
        ParcelableUtils.write(out, location, flags);
    }

    /**
     * Reads the exact field order writeToParcel writes: three strings, three ints, two flag bytes,
     * four nested objects, two dates, then location.
     */
    private OmnioHub(Parcel in) {
        name = ParcelableUtils.readString(in);
        objectId = ParcelableUtils.readString(in);
        description = ParcelableUtils.readString(in);
        saves = in.readInt();
        distance = in.readInt();
        suggestedRadius = in.readInt();
        savedByAuthUser = in.readByte() != 0;
        allowedToPost = in.readByte() != 0;
        user = ParcelableUtils.readParcelable(in, OmnioUser.class.getClassLoader());
        lastPostByUser = ParcelableUtils.readParcelable(in, OmnioUser.class.getClassLoader());
        image = ParcelableUtils.readParcelable(in, OmnioFile.class.getClassLoader());
        latestPost = ParcelableUtils.readParcelable(in, OmnioPost.class.getClassLoader());
        createdAt = ParcelableUtils.readDate(in);
        Date lastPostTime = ParcelableUtils.readDate(in);
        // The date is rewrapped in DateHelper only when non-null, matching the ParseHub
        // constructor.
        if (lastPostTime != null) {
            timeOfLastPost = new DateHelper(lastPostTime);
        }
        location = ParcelableUtils.readParcelable(in, Location.class.getClassLoader());
    }
}
