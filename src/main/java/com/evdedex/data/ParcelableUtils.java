package com.evdedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Null-safe Parcel helpers. Each value is written as a presence byte (1 or 0) followed by the
 * value only when present, so a null still takes its slot and every write is matched by the read
 * of the same type.
 */
public class ParcelableUtils {

    public static void write(Parcel out, String value) {
        out.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            out.writeString(value);
        }
    }

    public static void write(Parcel out, Date value) {
        out.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            out.writeLong(value.getTime());
        }
    }

    /**
     * The value is written with its class name, so the reader needs only a class loader.
     */
    public static void write(Parcel out, Parcelable value, int flags) {
        out.writeByte((byte) (value != null ? 1 : 0));
        if (value != null) {
            out.writeParcelable(value, flags);
        }
    }

    public static String readString(Parcel in) {
        if (in.readByte() == 0) {
            return null;
        }
        return in.readString();
    }

    public static Date readDate(Parcel in) {
        if (in.readByte() == 0) {
            return null;
        }
        return new Date(in.readLong());
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, ClassLoader loader) {
        if (in.readByte() == 0) {
            return null;
        }
        return in.readParcelable(loader);
    }
}
