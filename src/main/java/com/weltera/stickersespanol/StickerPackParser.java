/*
 * Turns the catalogue JSON into StickerPack2 objects. The whole stream is buffered in memory and
 * decoded as UTF-8, and each entry of the sticker_packs array becomes a pack with its metadata,
 * links and sticker list. Required keys are read with getString and getJSONArray, which throw when
 * the key is absent. Optional ones use optString, which gives an empty string instead. Every JSON
 * error surfaces as IllegalStateException, while an IOException from the stream passes through
 * unchanged.
 */
package com.weltera.stickersespanol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the contents.json that MainActivity.fetchPacks writes into the packs the provider serves.
 */
class StickerPackParser {

    /**
     * Throws IllegalStateException when the content is not the catalogue's JSON or a pack lacks its
     * identifier, name, publisher, tray image or stickers.
     */
    static List<StickerPack2> parseStickerPacks(InputStream contentsInputStream) throws IOException {
        // The stream is read to its end before parsing because JSONObject needs the full text. The
        // stream is not closed here, so the caller keeps ownership of it.
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = contentsInputStream.read(buffer)) != -1; ) {
            contents.write(buffer, 0, read);
        }
        try {
            JSONArray packsArray = new JSONObject(contents.toString("UTF-8")).getJSONArray("sticker_packs");
            List<StickerPack2> stickerPacks = new ArrayList<>();
            for (int i = 0; i < packsArray.length(); i++) {
                JSONObject currentPack = packsArray.getJSONObject(i);
                StickerPack2 stickerPack = new StickerPack2(currentPack.getString("identifier"), currentPack.getString("name"),
                        currentPack.getString("publisher"), currentPack.getString("tray_image_file"), currentPack.optString("publisher_email"),
                        currentPack.optString("publisher_website"), currentPack.optString("privacy_policy_website"),
                        currentPack.optString("license_agreement_website"));
                stickerPack.setIosAppDownloadLink(currentPack.optString("ios_app_download_link"));
                stickerPack.setAndroidPlayStoreLink(currentPack.optString("android_play_store_link"));
                List<Sticker> stickers = new ArrayList<>();
                JSONArray stickersArray = currentPack.getJSONArray("stickers");
                for (int j = 0; j < stickersArray.length(); j++) {
                    JSONObject currentSticker = stickersArray.getJSONObject(j);
                    List<String> emojis = new ArrayList<>();
                    JSONArray emojisArray = currentSticker.optJSONArray("emojis");
                    // A sticker without an emojis array gets an empty list rather than failing,
                    // because the null check sits in the loop condition.
                    for (int k = 0; emojisArray != null && k < emojisArray.length(); k++) {
                        emojis.add(emojisArray.getString(k));
                    }
                    stickers.add(new Sticker(currentSticker.getString("image_file"), emojis));
                }
                stickerPack.setStickers(stickers);
                stickerPacks.add(stickerPack);
            }
            return stickerPacks;
        } catch (JSONException e) {
            // The JSONException is kept as the cause and its message is appended, so the failing
            // key shows in the error text.
            throw new IllegalStateException("contents.json can't be read: " + e.getMessage(), e);
        }
    }
}
