package com.alvaza.base.gallery;

import android.os.Environment;

public final class ImageManager {
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    private ImageManager() {
    }

    /**
     * The public DCIM folder, without a trailing separator.
     */
    public static String generateDCIM() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }
}
