/*
 * Holds one post: text, author, owning hub, photo, counts, the viewer's spread and subscription
 * flags, and a clickable location box. It is filled from a ParsePost, from an objectId alone, or
 * from a Parcel whose read order mirrors writeToParcel. The counter methods adjust counts locally
 * by one, and the share helpers build on objectId. Image height and width feed
 * getImageAspectRatio. LocationDeserializer maps a latitude/longitude JSON object to a Location.
 */
package com.evdedex.data;

import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdedex.network.ParsePost;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.parse.ParseGeoPoint;

import java.lang.reflect.Type;
import java.util.Date;

public class OmnioPost implements Parcelable {

    public static final int POST_PIC_DIMEN = 1024;
    private static final String COMMENT_DEFAULT = "Loading..";
    private static final String LINK_PATH = "https://www.placeboard.example/p/";
    private static final String APP_PATH = "android-app://in.agora/https/www.placeboard.example/p/";

    /**
     * getText shows "Loading.." while this is null.
     */
    protected String comment;
    String objectId;
    private String context;
    String locationString;
    /**
     * The box's text, whether it is clickable, and the Location it opens are filled from the
     * ParsePost keys of the same names.
     */
    boolean isLocationBoxClickable;
    Location clickLocation;

    private int spreads;
    private int numberOfReplies;
    private int distance;
    private boolean spreadByAuthUser;
    private boolean subscribedByAuthUser;

    boolean isEditable;
    Date createdAt;
    public Date getCreatedAt() {
        return createdAt;
    }
    public String getObjectId() { return objectId; }

    public String getText() {
        return comment != null ? comment :  COMMENT_DEFAULT;
    }
    public int getSpread() {
        return spreads;
    }
    public boolean isEditable() {
        return isEditable;
    }
    /**
     * The spread and reply counters change only locally, one step per call, and no lower bound is
     * enforced.
     */
    public void incrementSpread() {
        spreads += 1;
    }
    public void decrementSpread() {
        spreads -= 1;
    }
    public void incrementReplies() { numberOfReplies += 1; }
    public void decrementReplies() { numberOfReplies -= 1; }
    public int getNoReplies() { return numberOfReplies; }
    protected OmnioUser user;
    public OmnioUser getUser() {
        return user;
    }
    public boolean getSpreadByUser() {
        return spreadByAuthUser;
    }
    public void setSpreadByUser(boolean val) {
        spreadByAuthUser = val;
    }
    public boolean getSubscribedByUser() {  return subscribedByAuthUser; }
    public void setSubscribedByUser(boolean val) {  subscribedByAuthUser = val; }

    public int getDistance() {
        return distance;
    }

    public boolean isLocationClickable() {
        return isLocationBoxClickable;
    }
    public Location locationBoxClickLocation() {
        return clickLocation;
    }
    public String locationBoxDisplayString() {
        return locationString;
    }

    OmnioHub hub;
    public OmnioHub getHub() {
        return hub;
    }
    public String getHubName() {
        return hub != null ? hub.getName() : null;
    }

    OmnioFile image;
    public OmnioFile getPhotoFile() {
        return image;
    }

    public String getPostCreatorName() {
        return user == null ? "Anonymous" : user.getName();
    }
    public String getPostCreatorPicURL() {
        return user == null ? null : user.getUserImageURL();
    }
    public String getPostCreatorKarmaString() {
        return user == null ? "" : user.getKarmaString();
    }
    public String getContextString() {
        return context;
    }

    public String getLink() {
        return LINK_PATH + objectId;
    }
    public Uri getAppUri() {
        return Uri.parse(APP_PATH + objectId);
    }
    public String getShareText() {
        return getPostCreatorName() + " posted: " + getText() + " - HereNow - " + getLink();
    }

    /**
     * Gives imageDetails.image1 the height and width of the post photo, used only for the aspect
     * ratio and the parcel.
     */
    private static class ImageDimen {
        int height;
        int width;}
    private static class ImageStupidity {
        ImageDimen image1;}
    ImageStupidity imageDetails;

    /**
     * Returns 0 when there is no photo. It returns 1 when no dimensions are known or width is 0,
     * and height/width otherwise. For example, height 600 and width 800 give 0.75, computed in
     * float because of the 1f factor.
     */
    public float getImageAspectRatio() {
        float aspect = image == null ? 0 :
        imageDetails == null || imageDetails.image1 == null || imageDetails.image1.width == 0 ? 1 :
        1f * imageDetails.image1.height/ imageDetails.image1.width;

        return aspect;
    }

    /**
     * Leaves context and imageDetails unset, so a post built here with a photo reports aspect
     * ratio 1. The user, hub and photo are wrapped only when present.
     */
    public OmnioPost (ParsePost post) {
        distance = post.getDistance();
        comment = post.getText();
        createdAt = post.getCreatedAt();
        spreads = post.getSpread();
        numberOfReplies = post.getNoReplies();
        spreadByAuthUser = post.getSpreadByUser();
        subscribedByAuthUser = post.getSubscribedByUser();
        objectId = post.getObjectId();
        isEditable = post.getBoolean("isEditable");
        isLocationBoxClickable = post.getBoolean("isLocationBoxClickable");
        locationString = post.getString("locationString");

        if (post.getParseGeoPoint("clickLocation") != null) {
            ParseGeoPoint geo = post.getParseGeoPoint("clickLocation");
            // The provider is "parsepost", and only latitude and longitude are copied from the geo
            // point.
            clickLocation = new Location("parsepost");
            clickLocation.setLatitude(geo.getLatitude());
            clickLocation.setLongitude(geo.getLongitude());
        }

        if (post.getUser() != null) {
            user = new OmnioUser(post.getUser());
        }
        if(post.getHub() !=null) {
            // The hub becomes a full OmnioHub, which is then parceled inside this post.
            hub = new OmnioHub(post.getHub());
        }
        if (post.getPhotoFile() != null) {
            image = new OmnioFile(post.getPhotoFile());
        }
    }

    /**
     * Only objectId is set, so getText gives "Loading.." and getPostCreatorName "Anonymous" until
     * more data arrives.
     */
    public OmnioPost(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Lets subclasses start with every field at its default and fill what they need.
     */
    protected OmnioPost() {}

    public int describeContents() {
        return 0;
    }

    public static final Creator<OmnioPost> CREATOR = new Creator<OmnioPost>() {
        public OmnioPost createFromParcel(Parcel in) {
            return new OmnioPost(in);
        }

        public OmnioPost[] newArray(int size) {
            return new OmnioPost[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, comment);
        ParcelableUtils.write(out, objectId);
        ParcelableUtils.write(out, context);
        ParcelableUtils.write(out, locationString);
        out.writeInt(spreads);
        out.writeInt(numberOfReplies);
        out.writeInt(distance);
        // Missing dimensions are written as 1x1. The reader always rebuilds imageDetails, and the
        // aspect ratio after a round trip is 1, the same as before.
        int height = 1;
        int width = 1;
        if (imageDetails != null && imageDetails.image1 != null) {
            height = imageDetails.image1.height;
            width = imageDetails.image1.width;
        }
        out.writeInt(height);
        out.writeInt(width);
        out.writeByte((byte) (spreadByAuthUser ? 1 : 0));
        out.writeByte((byte) (subscribedByAuthUser ? 1 : 0));
        out.writeByte((byte) (isEditable ? 1 : 0));
        out.writeByte((byte) (isLocationBoxClickable ? 1 : 0));
        ParcelableUtils.write(out, user, flags);
        ParcelableUtils.write(out, hub, flags);
        ParcelableUtils.write(out, image, flags);
        ParcelableUtils.write(out, createdAt);
        ParcelableUtils.write(out, clickLocation, flags);
    }

    /**
     * Reads in the same order writeToParcel writes: four strings, three counts, height and width,
     * four flag bytes, three nested objects, the date and the click location.
     */
    private OmnioPost(Parcel in) {
        comment = ParcelableUtils.readString(in);
        objectId = ParcelableUtils.readString(in);
        context = ParcelableUtils.readString(in);
        locationString = ParcelableUtils.readString(in);
        spreads = in.readInt();
        numberOfReplies = in.readInt();
        distance = in.readInt();
        // imageDetails is always non-null after reading, even for a post without a photo.
        imageDetails = new ImageStupidity();
        imageDetails.image1 = new ImageDimen();
        imageDetails.image1.height = in.readInt();
        imageDetails.image1.width = in.readInt();
        spreadByAuthUser = in.readByte() != 0;
        subscribedByAuthUser = in.readByte() != 0;
        isEditable = in.readByte() != 0;
        // Same test as the other flags: any non-zero byte means true.
        isLocationBoxClickable = in.readByte() == 0 ? false : true;
        user = ParcelableUtils.readParcelable(in, OmnioUser.class.getClassLoader());
        hub = ParcelableUtils.readParcelable(in, OmnioHub.class.getClassLoader());
        image = ParcelableUtils.readParcelable(in, OmnioFile.class.getClassLoader());
        createdAt = ParcelableUtils.readDate(in);
        clickLocation = ParcelableUtils.readParcelable(in, Location.class.getClassLoader());
    }

    /**
     * Reads a JSON object with latitude and longitude members into a Location with provider
     * "OmnioFormat". It fails the same way as the lat/lng mapper when the element is not an object
     * or a member is missing.
     */
    public static class LocationDeserializer implements JsonDeserializer<Location> {
        @Override
        public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jo = (JsonObject) json;
            Location location = new Location("OmnioFormat");
            location.setLatitude(jo.get("latitude").getAsDouble());
            location.setLongitude(jo.get("longitude").getAsDouble());
            return location;
        }
    }
}
