package com.alvaza.base.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Reads the media store's thumbnails.
 */
public class BitmapManager {
    private static BitmapManager sManager;

    private BitmapManager() {
    }

    public static synchronized BitmapManager instance() {
        if (null == sManager) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    /**
     * @param kind MediaStore's MINI_KIND or MICRO_KIND
     * @return the thumbnail of row origId, or null when the store has none
     */
    public Bitmap getThumbnail(String path, ContentResolver cr, long origId, int kind,
                               BitmapFactory.Options options, boolean isVideo) {
        if (isVideo) {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
    }
}
