/*
 * Parcelable pair of a Uri string and an int, read back field by field in the order it was
 * written.
 */
package com.lannerel.instasizenocrop.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picked photo, handed from the pickers to the collage screen in the "uriList" extra. The
 * pickers give 0 as the second value; nothing reads it back.
 */
public class SelectedImages implements Parcelable {
    private final String uriString;
    /**
     * Carried through the parcel but has no getter, so only the Uri string is readable after
     * unparcelling.
     */
    private final int position;

    public SelectedImages(String uriString, int position) {
        this.uriString = uriString;
        this.position = position;
    }

    /**
     * Reads in the same order as writeToParcel; the string may be null, since writeString and
     * readString pass null through.
     */
    protected SelectedImages(Parcel in) {
        uriString = in.readString();
        position = in.readInt();
    }

    public String getUriString() {
        return uriString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uriString);
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SelectedImages> CREATOR = new Creator<SelectedImages>() {
        @Override
        public SelectedImages createFromParcel(Parcel in) {
            return new SelectedImages(in);
        }

        @Override
        public SelectedImages[] newArray(int size) {
            return new SelectedImages[size];
        }
    };
}
