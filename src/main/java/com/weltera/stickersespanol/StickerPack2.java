/*
 * Describes one sticker pack: its identifier, name, publisher, tray icon file, contact and legal
 * links, and its stickers. The content provider reads the package-private fields directly to fill
 * its cursors and to check requested file names. The class is Parcelable, and writeToParcel and
 * the Parcel constructor must use the same field order.
 */
package com.weltera.stickersespanol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

class StickerPack2 implements Parcelable {
    public static final Creator<StickerPack2> CREATOR = new Creator<StickerPack2>() {
        @Override
        public StickerPack2 createFromParcel(Parcel in) {
            return new StickerPack2(in);
        }

        @Override
        public StickerPack2[] newArray(int size) {
            return new StickerPack2[size];
        }
    };
    final String publisherEmail;
    final String publisherWebsite;
    final String privacyPolicy;
    final String licenseAgreement;
    String identifier;
    String name;
    String publisher;
    String trayIcon;
    String iosAppDownloadLink;
    String androidPlayStoreLink;
    private List<Sticker> stickers;
    /**
     * Kept consistent with stickers only through setStickers, which recomputes it.
     */
    private long totalSize;//the sum of the sizes of the stickers in the pack
    private boolean isAnimated;

    /**
     * The read order must match writeToParcel exactly: nine strings, then the sticker list,
     * totalSize, the Play Store link and the animated flag. Any change to one side must be
     * mirrored on the other.
     */
    protected StickerPack2(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayIcon = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicy = in.readString();
        licenseAgreement = in.readString();
        iosAppDownloadLink = in.readString();
        // Builds the list with Sticker.CREATOR, so each Sticker must write itself in the order its
        // CREATOR reads.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        totalSize = in.readLong();
        androidPlayStoreLink = in.readString();
        isAnimated = in.readByte() != 0;
    }

    /**
     * stickers stays null and totalSize stays 0 until setStickers is called, and isAnimated keeps
     * its default, false.
     */
    StickerPack2(String identifier, String name, String publisher, String trayIcon, String publisherEmail, String publisherWebsite, String privacyPolicy, String licenseAgreement) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
        this.trayIcon = trayIcon;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicy = privacyPolicy;
        this.licenseAgreement = licenseAgreement;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink) {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    /**
     * Stores the list by reference and sums the stickers' sizes: sizes 1000 and 2500 give
     * totalSize 3500. A null list throws NullPointerException in the loop.
     */
    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
        totalSize = 0;
        for (Sticker sticker : stickers) {
            totalSize += sticker.size;
        }
    }

    public void setIosAppDownloadLink(String iosAppDownloadLink) {
        this.iosAppDownloadLink = iosAppDownloadLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayIcon);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicy);
        dest.writeString(licenseAgreement);
        dest.writeString(iosAppDownloadLink);
        dest.writeTypedList(stickers);
        dest.writeLong(totalSize);
        dest.writeString(androidPlayStoreLink);
        // The boolean is written as one byte, 1 or 0, which the Parcel constructor turns back into
        // a boolean with != 0.
        dest.writeByte((byte) (isAnimated ? 1 : 0));
    }
}
