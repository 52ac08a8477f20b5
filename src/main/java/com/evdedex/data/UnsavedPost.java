/*
 * Holds the contents of a post that has not been saved yet, either a new post or an edit of an
 * existing one, and lets it travel between components as a Parcelable. The constructor used
 * decides the mode. Only the edit constructor sets objectId, so isEdit is true only for edits,
 * while the new-post constructor fills in location, hub, place and the location-box flag.
 * writeToParcel and the private Parcel constructor share one field order, with the booleans packed
 * as single bytes.
 */
package com.evdedex.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class UnsavedPost implements Parcelable{
    public String comment;
    public String objectId = null;
    public String referer;
    public String photoFile;
    public boolean imageChanged;
    public OmnioHub hub;
    public boolean isLocationBoxClickable;
    public GooglePlaceDetails place;
    public Location location;

    /**
     * Edit mode depends only on objectId being non-null, so a new post must leave objectId at its
     * null default.
     */
    public boolean isEdit() {
        return objectId != null;
    }

    /**
     * Image presence is judged only by the photoFile string, not by imageChanged.
     */
    public boolean hasImage() {
        return photoFile != null;
    }

    /**
     * For new posts
     */
    public UnsavedPost(String comment, Location location, OmnioHub newHub, String photoFile, GooglePlaceDetails place, boolean isLocationBoxClickable) {
        this.comment = comment;
        this.location = location;
        this.hub = newHub;
        this.photoFile = photoFile;
        this.place = place;
        this.isLocationBoxClickable = isLocationBoxClickable;
    }

    /**
     * For edit posts
     */
    public UnsavedPost(String id, String comment, boolean imageChanged, String photoFile) {
        this.objectId = id;
        this.comment = comment;
        this.imageChanged = imageChanged;
        this.photoFile = photoFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, comment);
        ParcelableUtils.write(out, objectId);
        ParcelableUtils.write(out, referer);
        ParcelableUtils.write(out, photoFile);
        // Each boolean is written as one byte, 1 or 0, and read back as true for any non-zero
        // byte.
        out.writeByte((byte) (imageChanged ? 1 : 0));
        out.writeByte((byte) (isLocationBoxClickable ? 1 : 0));
        ParcelableUtils.write(out, hub, flags);
        ParcelableUtils.write(out, place, flags);
        ParcelableUtils.write(out, location, flags);
    }

    /**
     * Must read the fields in the same order writeToParcel wrote them. A mismatch would, for
     * example, put the referer into objectId and silently turn a new post into an edit.
     */
    private UnsavedPost(Parcel in) {
        comment = ParcelableUtils.readString(in);
        objectId = ParcelableUtils.readString(in);
        referer = ParcelableUtils.readString(in);
        photoFile = ParcelableUtils.readString(in);
        imageChanged = in.readByte() != 0;
        isLocationBoxClickable = in.readByte() != 0;
        hub = ParcelableUtils.readParcelable(in, OmnioHub.class.getClassLoader());
        place = ParcelableUtils.readParcelable(in, GooglePlaceDetails.class.getClassLoader());
        location = ParcelableUtils.readParcelable(in, Location.class.getClassLoader());
    }

    public static final Creator<UnsavedPost> CREATOR = new Creator<UnsavedPost>() {
        public UnsavedPost createFromParcel(Parcel in) {
            return new UnsavedPost(in);
        }

        public UnsavedPost[] newArray(int size) {
            return new UnsavedPost[size];
        }
    };
}
