/*
 * Holds what one row of the pack list displays: a profile image string, five sticker image
 * strings, title, subtitle and identifier. All values are set once in the constructor and only
 * read through getters. PackListAdapter passes the six image strings to Picasso, which skips empty
 * ones, so each image string should be non-null.
 */
package com.weltera.stickersespanol;

public class StickerPack {
    private String image1;
    private String image2;
    private String image3;
    private String image4;
    private String image5;
    private String profileImage;
    private String title;
    private String subtitle;
    private String identifier;


    /**
     * Argument order is profile image first, then images 1–5, title, subtitle, identifier.
     */
    public StickerPack(String profileImage, String image1, String image2, String image3, String image4, String image5,String title,String subtitle,String identifier){
        this.profileImage = profileImage;
        this.image1 = image1;
        this.image2 = image2;
        this.image3 = image3;
        this.image4 = image4;
        this.image5 = image5;
        this.title = title;
        this.subtitle = subtitle;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage1() {
        return image1;
    }

    public String getImage2() {
        return image2;
    }

    public String getImage3() {
        return image3;
    }

    public String getImage4() {
        return image4;
    }

    public String getImage5() {
        return image5;
    }

    public String getProfileImage() {
        return profileImage;
    }
}
