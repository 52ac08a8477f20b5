/*
 * Wraps a Parse user record in a plain Parcelable snapshot so that user data can pass between
 * Android components. The public constructor copies the alias, karma, karma text, bio, id,
 * creation date and both profile pictures out of a ParseUser, and it tolerates fields that were
 * never fetched. The getters then fill in fallbacks for missing values. writeToParcel and the
 * private Parcel constructor must handle the fields in exactly the same order, and CREATOR
 * connects that constructor to Android's Parcelable machinery.
 */
package com.evdedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.Date;

public class OmnioUser implements Parcelable {
    private String alias;
    private int karma;
    private String karmaStr;
    private OmnioFile profile48px;
    private OmnioFile profile256px;
    private String objectId;
    private String bio;
    Date createdAt;

    public static final String DEFAULT_USERNAME = "Anonymous";
    public static final int USER_PROFILE_PIC_DIMEN = 256;


    public Date getCreatedAt() {
        return createdAt;
    }


    /**
     * A null bio comes back as an empty string. getNameRaw below returns the alias unchanged, so
     * callers can tell an unset alias apart from the "Anonymous" fallback that getName gives.
     */
    public String getBio(){return (bio == null) ? "" : bio; }

    public String getName() {
        return  (alias == null) ? DEFAULT_USERNAME :  alias ;
    }

    public String getNameRaw(){ return alias; }

    public String getObjectId() {
        return objectId;
    }


    public String getUserImageURL(){
        return (profile48px != null) ? profile48px.getURL() : null;
    }

    /**
     * Prefers the large picture and falls back to the small one. It returns null only when neither
     * file was loaded.
     */
    public String getUserLargeImageURL(){
        return (profile256px != null) ? profile256px.getURL() :
                (profile48px != null) ? profile48px.getURL() : null;
    }

    public int getKarma() {
        return karma;
    }

    public String getKarmaString() {
        return (karmaStr != null) ? karmaStr : "";
    }

    public OmnioUser(ParseUser user) {
        // All four reads share one try block. If one of them throws IllegalStateException, the
        // reads after it are skipped and those fields keep their defaults. For example, if the
        // alias read throws, karma stays 0 and karmaStr and bio stay null, so the getters return
        // "Anonymous", 0, "" and "".
        try {
            alias = user.getString("alias");
            karma = user.getInt("karma");
            karmaStr = user.getString("karmaStr");
            bio = user.getString("bio");
        } catch (IllegalStateException e){
            // errors if you're getting data unfetched, on purpose ignore it while constructing the object
        }
        objectId = user.getObjectId();
        createdAt = user.getCreatedAt();
        // Each picture gets its own try block, so a failure reading one file does not lose the
        // other.
        try {
            ParseFile picture = user.getParseFile("profile48px");
            if (picture != null)
                profile48px = new OmnioFile(picture);
        } catch (IllegalStateException e){
            // errors if you're getting data unfetched, on purpose ignore it while constructing the object
        }
        try {
            ParseFile picture = user.getParseFile("profile256px");
            if (picture != null)
                profile256px = new OmnioFile(picture);
        } catch (IllegalStateException e){
            // errors if you're getting data unfetched, on purpose ignore it while constructing the object
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here (karma, alias, karmaStr, bio, objectId, small picture, large
        // picture, createdAt) is the contract the Parcel constructor reads back. Reordering either
        // side shifts every later field.
        out.writeInt(karma);
        ParcelableUtils.write(out, alias);
        ParcelableUtils.write(out, karmaStr);
        ParcelableUtils.write(out, bio);
        ParcelableUtils.write(out, objectId);
        ParcelableUtils.write(out, profile48px, flags);
        ParcelableUtils.write(out, profile256px, flags);
        ParcelableUtils.write(out, createdAt);
    }

    /**
     * Rebuilds the object by reading the fields in the same order that writeToParcel wrote them.
     */
    private OmnioUser(Parcel in) {
        karma = in.readInt();
        alias = ParcelableUtils.readString(in);
        karmaStr = ParcelableUtils.readString(in);
        bio = ParcelableUtils.readString(in);
        objectId = ParcelableUtils.readString(in);
        profile48px = ParcelableUtils.readParcelable(in, OmnioFile.class.getClassLoader());
        profile256px = ParcelableUtils.readParcelable(in, OmnioFile.class.getClassLoader());
        createdAt = ParcelableUtils.readDate(in);
    }

    public static final Creator<OmnioUser> CREATOR = new Creator<OmnioUser>() {
        public OmnioUser createFromParcel(Parcel in) {
            return new OmnioUser(in);
        }

        public OmnioUser[] newArray(int size) {
            return new OmnioUser[size];
        }
    };
}
