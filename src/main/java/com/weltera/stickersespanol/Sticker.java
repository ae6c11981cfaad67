/*
 * Holds one sticker's image file name and emoji list and carries them across a Parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order (name, emojis,
 * size), or unparceled stickers get shifted values.
 */
package com.weltera.stickersespanol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One sticker of a pack as listed in contents.json: its file name and emojis.
 */
class Sticker implements Parcelable {
    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
    final String imageFileName;
    final List<String> emojis;
    /**
     * The public constructor does not set this, so it stays 0 unless something assigns it. It
     * still travels through the Parcel.
     */
    long size;

    Sticker(String imageFileName, List<String> emojis) {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
    }

    private Sticker(Parcel in) {
        imageFileName = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFileName);
        dest.writeStringList(emojis);
        dest.writeLong(size);
    }
}
