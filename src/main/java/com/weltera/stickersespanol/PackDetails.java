package com.weltera.stickersespanol;

import java.util.List;

/**
 * Holds a pack's title, author, tags and link, fixed at construction.
 */
public class PackDetails {

    private String title;
    private String author;
    private List<String> tags;
    private String link;

    public PackDetails(String title,String author, String profile, String des, String link ,List<String> stickers,List<String> tags) {

        this.title = title;
        this.author = author;
        this.link = link;
        // The list is kept by reference, so later changes by the caller show through getTags.
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getLink() {
        return link;
    }
}
