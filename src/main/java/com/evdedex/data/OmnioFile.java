/*
 * Wraps a single file URL, taken either from a String or from a ParseFile's getUrl. It is parceled
 * as that one string, read back by the private Parcel constructor.
 */
package com.evdedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseFile;

public class OmnioFile implements Parcelable {

    private String url;

    public String getURL() {
        return url;
    }


    public OmnioFile(String url) {
        this.url = url;
    }

    public OmnioFile(ParseFile file) {
        this.url = file.getUrl();
    }


    public int describeContents() {
        return 0;
    }

    public static final Creator<OmnioFile> CREATOR = new Creator<OmnioFile>() {
        public OmnioFile createFromParcel(Parcel in) {
            return new OmnioFile(in);
        }

        public OmnioFile[] newArray(int size) {
            return new OmnioFile[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, url);
    }

    /**
     * Reads the single string that writeToParcel wrote.
     */
    private OmnioFile(Parcel in) {
        url = ParcelableUtils.readString(in);
    }
}
