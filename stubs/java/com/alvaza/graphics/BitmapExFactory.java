package com.alvaza.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the maker's native image decoder of its closed graphics layer: decodes with the
 * platform BitmapFactory (bounds-only pass and sample size included) into a BitmapEx.
 */
public class BitmapExFactory {

    public static class Options extends BitmapFactory.Options {
        public Options() {
            super();
        }
    }

    public static BitmapEx decodeFile(String pathName) {
        return decodeFile(pathName, null);
    }

    /**
     * Null when the file cannot be decoded, or for a bounds-only pass (outWidth/outHeight filled).
     */
    public static BitmapEx decodeFile(String pathName, Options opts) {
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, opts);
        if (null == bitmap) {
            return null;
        }
        BitmapEx bitmapEx = BitmapEx.createBitmap(bitmap);
        bitmap.recycle();
        return bitmapEx;
    }
}
