/*
 * Holds one place's id, name, address, icon URL and coordinates, built either from a Places SDK
 * Place or from JSON whose snake_case fields and nested Geometry the class mirrors.
 * CustomLocationSerializerDeserializer converts between a Location and a JSON object with lat and
 * lng members. Instances travel between components as Parcelables, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.evdedex.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.places.Place;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GooglePlaceDetails implements Parcelable {
    /**
     * Left null when a parcel carried no location, and getLocation then dereferences null.
     */
    Geometry geometry;
    String icon;
    String place_id;
    String vicinity;
    String name;

    public static final String PLACE_TYPE_ESTABLISHMENT = "establishment";

    public Location getLocation() {
        return geometry.location;
    }

    public String getName() {
        return name;
    }

    public String getGooglePlaceId() {
        return place_id;
    }

    public String getAddress() {
        return vicinity;
    }

    public String getIconURL() {
        return icon;
    }

    /**
     * Fills every field except icon, which stays null for a Place. getName and getAddress are
     * CharSequences and are turned into Strings, and the coordinates are copied into a new
     * Location with provider "GooglePlace".
     */
    public GooglePlaceDetails(Place place) {
        place_id = place.getId();
        name = place.getName().toString();
        vicinity = place.getAddress().toString();
        Location loc = new Location("GooglePlace");
        loc.setLatitude(place.getLatLng().latitude);
        loc.setLongitude(place.getLatLng().longitude);
        geometry = new Geometry(loc);
    }

    public static class Geometry {
        Location location;

        public Geometry(Location loc) {
            this.location = loc;
        }
    }

    public static class AddressComponents {
        String long_name;
        String short_name;
        String[] types;
    }


    public int describeContents() {
        return 0;
    }

    public static final Creator<GooglePlaceDetails> CREATOR = new Creator<GooglePlaceDetails>() {
        public GooglePlaceDetails createFromParcel(Parcel in) {
            return new GooglePlaceDetails(in);
        }

        public GooglePlaceDetails[] newArray(int size) {
            return new GooglePlaceDetails[size];
        }
    };

    /**
     * The order is icon, place_id, name, vicinity, then location, and the Parcel constructor reads
     * in exactly this order, so any change must be made in both places.
     */
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, icon);
        ParcelableUtils.write(out, place_id);
        ParcelableUtils.write(out, name);
        ParcelableUtils.write(out, vicinity);
        if (geometry != null) {
            ParcelableUtils.write(out, geometry.location, flags);
        } else {
            // The cast picks the Location overload of write, so a slot is still written for a
            // missing geometry and the reader stays aligned.
            ParcelableUtils.write(out, (Location)null, flags);
        }
    }

    private GooglePlaceDetails(Parcel in) {
        icon = ParcelableUtils.readString(in);
        place_id = ParcelableUtils.readString(in);
        name = ParcelableUtils.readString(in);
        vicinity = ParcelableUtils.readString(in);
        Location location = ParcelableUtils.readParcelable(in, Location.class.getClassLoader());
        // A null location read back leaves geometry null rather than wrapping null in a Geometry.
        if (location != null) {
            geometry = new Geometry(location);
        }
    }

    /**
     * Maps a Location to and from a JSON object holding only lat and lng numbers, so altitude,
     * accuracy and the provider are not carried.
     */
    public static class CustomLocationSerializerDeserializer implements JsonDeserializer<Location>, JsonSerializer<Location> {

        @Override
        public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object element fails this cast with ClassCastException. A missing lat or lng
            // makes jo.get return null, and the next call then throws NullPointerException.
            JsonObject jo = (JsonObject) json;
            Location location = new Location("GooglePlaces");
            location.setLatitude(jo.get("lat").getAsDouble());
            location.setLongitude(jo.get("lng").getAsDouble());
            return location;
        }

        public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("lat", src.getLatitude());
            obj.addProperty("lng", src.getLongitude());
            return obj;
        }
    }
}
