package com.weltera.stickersespanol;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stands in for DownloadManager.Request.setDestinationInExternalPublicDir as SDK 28, the app's
 * target, does it: Robolectric's SDK 35 refuses a folder outside the standard ones, while SDK 28
 * creates the folder under external storage and sets the destination to it and the sub-path.
 */
@Implements(DownloadManager.Request.class)
public class ShadowSdk28Request extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // dirType is taken as a folder name under external storage, not as one of the standard
        // public types.
        File folder = new File(Environment.getExternalStorageDirectory(), dirType);
        // An existing folder is accepted. Only a folder that is absent and cannot be created
        // fails.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + folder.getAbsolutePath());
        }
        // The destination becomes that folder plus subPath.
        setDestinationFromBase(folder, subPath);
        // Returns the request so chained setters keep working.
        return request;
    }
}
