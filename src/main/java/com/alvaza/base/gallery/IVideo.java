package com.alvaza.base.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A video of the device's media store.
 */
public interface IVideo {
    String getDataPath();

    Uri fullSizeImageUri();

    long getId();

    int getWidth();

    int getHeight();

    Bitmap miniThumbBitmap();

    /**
     * @return milliseconds
     */
    long getDuration();

    String getAuthor();

    String getLocation();

    double getLatitudeLocation();

    double getLongitudeLocation();

    boolean isRdVideo();

    String getResolution();

    /**
     * @return bytes
     */
    long getFileSize();
}
