/*
 * Serves sticker pack metadata, per-pack sticker lists and sticker image files to other apps
 * through content URIs under one fixed authority. query, getType and openAssetFile are
 * synchronized, and each first calls updateUriMatcher. That method reparses the contents file and
 * adds any URI routes that are still missing to the shared static matcher. query then answers from
 * freshly parsed packs with in-memory MatrixCursors. openAssetFile opens image files read-only
 * from a directory built from MainActivity fields, and only when the requested file is listed in
 * the parsed contents. Write operations are rejected with UnsupportedOperationException.
 */
package com.weltera.stickersespanol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class StickerContentProvider extends ContentProvider {

    /**
     * This matcher is static, so it is shared by every instance. Routes are only ever added to it
     * and never removed.
     */
    private static final UriMatcher uriMatcher;
    private static final int METADATA_CODE = 1;
    private static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    private static final int STICKERS_CODE = 3;
    private static final int STICKERS_ASSET_CODE = 4;
    private static final int STICKER_PACK_TRAY_ICON_CODE = 5;
    /**
     * This field is replaced on each loadContents call and stays null until the first one.
     */
    private List<StickerPack2> stickerPacks;
    /**
     * Holds the packs from the previous parse, copied at the start of updateUriMatcher. hasPack
     * and hasSticker consult it to decide which asset routes are already registered.
     */
    private List<StickerPack2> cachedPacks;

    static {
        new Uri.Builder().scheme("content").authority("com.weltera.stickersespanol.stickercontentprovider").appendPath("metadata").build();
        // The matcher starts empty, and routes are added by updateUriMatcher, which query,
        // getType and openAssetFile call before matching.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean onCreate() {
        // Nothing is loaded here, because the contents file is first read on the first query,
        // getType or openAssetFile call.
        return true;
    }

    @Override
    public synchronized Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        final Cursor cursor;
        // Must run before match because the stickers_asset routes depend on the current contents.
        // Note that this also parses the file, and the branch below parses it again through
        // getStickerPacks.
        updateUriMatcher();
        Log.i("LOG_APP_","paso por query");
        // Mapping: "metadata" gives 1, "metadata/<id>" gives 2 and "stickers/<id>" gives 3. Asset
        // routes (4 and 5) and unmatched URIs fall through to the exception.
        final int code = uriMatcher.match(uri);
        if (code == METADATA_CODE) {
            Log.i("LOG_APP_","paso por query 1");
            cursor = queryAllMetadata(uri);
        } else if (code == METADATA_CODE_FOR_SINGLE_PACK) {
            Log.i("LOG_APP_","paso por query 2");
            cursor = queryStickerPack(uri);
        } else if (code == STICKERS_CODE) {
            Log.i("LOG_APP_","paso por query 3");
            cursor = queryStickers(uri);
        } else {
            Log.i("LOG_APP_","paso por query 4");
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    private Cursor queryAllMetadata(@NonNull Uri uri) {
        return buildMetadataCursor(uri, getStickerPacks());
    }

    @Nullable
    @Override
    public synchronized String getType(@NonNull Uri uri) {
        updateUriMatcher();
        final int matchCode = uriMatcher.match(uri);
        if (matchCode == METADATA_CODE) {
            return "vnd.android.cursor.dir/vnd.com.weltera.stickersespanol.stickercontentprovider.metadata";
        } else if (matchCode == METADATA_CODE_FOR_SINGLE_PACK) {
            return "vnd.android.cursor.item/vnd.com.weltera.stickersespanol.stickercontentprovider.metadata";
        } else if (matchCode == STICKERS_CODE) {
            return "vnd.android.cursor.dir/vnd.com.weltera.stickersespanol.stickercontentprovider.stickers";
        } else if (matchCode == STICKERS_ASSET_CODE) {
            // The type is decided by route kind, not by file extension: sticker files always
            // report image/webp and tray icons image/png.
            return "image/webp";
        } else if (matchCode == STICKER_PACK_TRAY_ICON_CODE) {
            return "image/png";
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Nullable
    @Override
    public synchronized AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) {
        updateUriMatcher();
        final int matchCode = uriMatcher.match(uri);

        // Other codes return null instead of throwing, unlike query and getType.
        if (matchCode == STICKERS_ASSET_CODE || matchCode == STICKER_PACK_TRAY_ICON_CODE) {
            return openStickerAsset(uri);
        }
        return null;
    }

    // returns a cursor with the metadata of the given sticker packs
    private Cursor buildMetadataCursor(@NonNull Uri uri, @NonNull List<StickerPack2> packList) {
        // The column order must match the order of the builder.add calls below, because rows are
        // filled by position.
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                "sticker_pack_identifier",
                "sticker_pack_name",
                "sticker_pack_publisher",
                "sticker_pack_icon",
                "android_play_store_link",
                "ios_app_download_link",
                "sticker_pack_publisher_email",
                "sticker_pack_publisher_website",
                "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website"
        });
        for (StickerPack2 stickerPack2 : packList) {

            MatrixCursor.RowBuilder builder = cursor.newRow();
            builder.add(stickerPack2.identifier);
            builder.add(stickerPack2.name);
            builder.add(stickerPack2.publisher);
            builder.add(stickerPack2.trayIcon);
            builder.add(stickerPack2.androidPlayStoreLink);
            builder.add(stickerPack2.iosAppDownloadLink);
            builder.add(stickerPack2.publisherEmail);
            builder.add(stickerPack2.publisherWebsite);
            builder.add(stickerPack2.privacyPolicy);
            builder.add(stickerPack2.licenseAgreement);
        }
        // This requires a non-null context. Observers registered on this uri are notified through
        // the resolver.
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }

    private Cursor queryStickerPack(@NonNull Uri uri) {
        // The identifier is the last path segment of "metadata/<id>". If no pack matches, the
        // result is a cursor with zero rows, not an error.
        final String identifier = uri.getLastPathSegment();
        for (StickerPack2 pack : getStickerPacks()) {
            if (identifier.equals(pack.identifier)) {
                return buildMetadataCursor(uri, Collections.singletonList(pack));
            }
        }
        return buildMetadataCursor(uri, new ArrayList<StickerPack2>());
    }

    /**
     * Each call re-reads and reparses the contents file, so edits to it show up on the next call.
     * The returned list is the field that loadContents replaced.
     */
    public List<StickerPack2> getStickerPacks() {
        Log.i("LOG_APP","se actualizo el content file");
        loadContents(Objects.requireNonNull(getContext()));
        return stickerPacks;
    }

    private synchronized void loadContents(Context context) {
        // Reads <stickersDirectory>/<stickerFolderName>/<contentsFileName> from the file system,
        // not from the app's assets.
        File contentFile = new File(MainActivity.stickersDirectory+"/"+MainActivity.stickerFolderName, MainActivity.contentsFileName);
        try (FileInputStream contentsInputStream = new FileInputStream(contentFile)) {
            stickerPacks = StickerPackParser.parseStickerPacks(contentsInputStream);
        } catch (IOException | IllegalStateException e) {
            // I/O and parse failures become an unchecked exception, so the calling provider method
            // fails instead of returning empty data.
            throw new RuntimeException("contents.json file has some issues: " + e.getMessage(), e);
        }
    }

    @Nullable
    private AssetFileDescriptor openStickerAsset(@NonNull Uri uri) {
        final AssetManager am = Objects.requireNonNull(getContext()).getAssets();
        final List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() != 3) {
            throw new IllegalArgumentException("path segments should be 3, uri is: " + uri);
        }
        String fileName = pathSegments.get(pathSegments.size() - 1);
        final String identifier = pathSegments.get(pathSegments.size() - 2);
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalArgumentException("identifier is empty, uri: " + uri);
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("file name is empty, uri: " + uri);
        }
        //only files listed as tray icon or sticker of the identified pack are opened
        for (StickerPack2 stickerPack2 : getStickerPacks()) {
            if (identifier.equals(stickerPack2.identifier)) {
                if (fileName.equals(stickerPack2.trayIcon)) {

                    return openStickerFile(uri, am, fileName, identifier);
                } else {
                    for (Sticker sticker : stickerPack2.getStickers()) {
                        if (fileName.equals(sticker.imageFileName)) {

                            return openStickerFile(uri, am, fileName, identifier);
                        }
                    }
                }
            }
        }
        // Returned when no pack has this identifier or the file is neither its tray icon nor one
        // of its stickers.
        return null;
    }

    @Nullable
    private AssetFileDescriptor openStickerFile(@NonNull Uri uri, @NonNull AssetManager am, @NonNull String fileName, String identifier) {
        try {
            // The file is <stickersDirectory>/<stickerFolderName>/<identifier>/<fileName>. A start
            // of 0 with UNKNOWN_LENGTH exposes the whole file.
            File imagePath = new File(MainActivity.stickersDirectory+"/"+MainActivity.stickerFolderName, identifier+"/"+fileName);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(imagePath, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            Log.e("LOG_APP","IOException when getting asset file, uri:" + uri, e);
            return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    private Cursor queryStickers(@NonNull Uri uri) {
        final String identifier = uri.getLastPathSegment();
        // Produces one row per sticker of the matching pack, with emojis joined by commas: two
        // emojis x and y become "x,y". An unknown identifier yields zero rows.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
        for (StickerPack2 stickerPack2 : getStickerPacks()) {
            if (identifier.equals(stickerPack2.identifier)) {
                for (Sticker sticker : stickerPack2.getStickers()) {
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
        }
        cursor.setNotificationUri(Objects.requireNonNull(getContext()).getContentResolver(), uri);
        return cursor;
    }


    /**
     * Checks only cachedPacks, the previous parse, and returns false while it is null. "No existe"
     * is logged once for each non-matching pack visited before a match.
     */
    public boolean hasPack(String packID){
        if (cachedPacks!=null){
            for (StickerPack2 stickerPack2 : cachedPacks) {
                if(packID.equals(stickerPack2.identifier)){
                    Log.i("LOG_APP+","Si existe "+packID+" == "+stickerPack2.identifier);
                    return true;
                }
                Log.i("LOG_APP+","No existe");
            }
        }
        return false;
    }

    /**
     * True only when cachedPacks is set, the pack is in it, and one of that pack's stickers has
     * this file name. The loop keeps going after a match, but the result is the same.
     */
    public boolean hasSticker(String fileName, String packID){
        boolean si = false;
        if(cachedPacks!=null){
            if(hasPack(packID)){
                for (Sticker StickerFile: getPackStickers(packID)) {
                    if(fileName.equals(StickerFile.imageFileName)){
                        si = true;
                    }
                }
            }
        }
        return si;
    }

    /**
     * Returns the first matching pack's own list, not a copy. Returns null when cachedPacks is
     * null or no pack matches.
     */
    public List<Sticker> getPackStickers(String packID){
        if(cachedPacks !=null){
           for (StickerPack2 stickerPack2 : cachedPacks)
            {
                if(packID.equals(stickerPack2.identifier)){
                    return stickerPack2.getStickers();
                }
            }
        }
        return null;
    }

    /**
     * Throws IllegalStateException if the fixed authority does not start with the app's package
     * name.
     */
    public void updateUriMatcher(){
        String authority = "com.weltera.stickersespanol.stickercontentprovider";
        if (!authority.startsWith(Objects.requireNonNull(getContext()).getPackageName())) {
            throw new IllegalStateException("your authority (" + authority + ") for the content provider should start with your package name: " + getContext().getPackageName());
        }
        // stickerPacks is null only before the first load in this instance, so the three fixed
        // routes are added on that first call.
        if(stickerPacks== null){
            //the call to get the metadata for the sticker packs.
            uriMatcher.addURI(authority, "metadata", METADATA_CODE);

            //the call to get the metadata for single sticker pack. * represent the identifier
            uriMatcher.addURI(authority, "metadata/*", METADATA_CODE_FOR_SINGLE_PACK);

            //gets the list of stickers for a sticker pack, * respresent the identifier.
            uriMatcher.addURI(authority, "stickers/*", STICKERS_CODE);
        }
        // The copy must be taken before getStickerPacks reloads the field, or every pack would
        // look registered and new asset routes would never be added. On the first call cachedPacks
        // is null, so all tray icons and stickers are registered. Later calls add only packs and
        // stickers absent from the previous parse.
        cachedPacks = stickerPacks;

        for (StickerPack2 stickerPack2 : getStickerPacks()) {
            if(!hasPack(stickerPack2.identifier)){
                Log.i("LOG_APP","Pack no existe");
                //registers the tray icon file of a pack that was not registered yet
                uriMatcher.addURI(authority, "stickers_asset/" + stickerPack2.identifier + "/"+stickerPack2.trayIcon, STICKER_PACK_TRAY_ICON_CODE);
            }
            for (Sticker sticker : stickerPack2.getStickers()) {
                if(!hasSticker(sticker.imageFileName, stickerPack2.identifier)){
                    Log.i("LOG_APP","sticker no existe");
                    //registers the sticker file that was not registered yet
                    uriMatcher.addURI(authority, "stickers_asset/" + stickerPack2.identifier + "/"+sticker.imageFileName, STICKERS_ASSET_CODE);
                }
            }
        }
    }
}
