package com.weltera.stickersespanol;

import java.util.List;

/**
 * Holds a pack's title, author, sticker URLs and tray image URL, fixed at construction.
 */
public class PackDetails {

    private String title;
    private String author;
    private List<String> stickers;
    private String trayImageUrl;

    public PackDetails(String title,String author, String identifier, String trayImageFile, String trayImageUrl ,List<String> stickerFileNames,List<String> stickers) {

        this.title = title;
        this.author = author;
        this.trayImageUrl = trayImageUrl;
        // The list is kept by reference, so later changes by the caller show through getStickers.
        this.stickers = stickers;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public List<String> getStickers() {
        return stickers;
    }

    public String getTrayImageUrl() {
        return trayImageUrl;
    }
}
