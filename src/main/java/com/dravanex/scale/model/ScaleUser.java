package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 测量的用户。The services only hand it on to their decoders, which read none of its members.
 */
public class ScaleUser implements Parcelable {

    public ScaleUser() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ScaleUser> CREATOR = new Creator<ScaleUser>() {
        @Override
        public ScaleUser createFromParcel(Parcel in) {
            return new ScaleUser();
        }

        @Override
        public ScaleUser[] newArray(int size) {
            return new ScaleUser[size];
        }
    };
}
