package com.alvaza.base.gallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.InputStream;

/**
 * One item of a BaseImageList: a row of the media store.
 */
public abstract class BaseImage {
    protected BaseImageList mContainer;
    protected ContentResolver mContentResolver;
    protected long mId;
    protected int mIndex;
    protected Uri mUri;
    protected String mDataPath;
    protected String mMimeType;
    protected long mDateTaken;
    protected String mTitle;

    protected BaseImage(BaseImageList container, ContentResolver cr, long id, int index, Uri uri,
                        String dataPath, String mimeType, long dateTaken, String title) {
        mContainer = container;
        mContentResolver = cr;
        mId = id;
        mIndex = index;
        mUri = uri;
        mDataPath = dataPath;
        mMimeType = mimeType;
        mDateTaken = dateTaken;
        mTitle = title;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public Uri fullSizeImageUri() {
        return mUri;
    }

    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels) {
        return fullSizeBitmap(minSideLength, maxNumberOfPixels, false, true);
    }

    public abstract Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels,
                                          boolean useNative, boolean createIfNecessary);

    public abstract InputStream fullSizeImageData();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean isReadonly();

    public abstract boolean isDrm();

    public abstract boolean rotateImageBy(int degrees);

    public abstract Bitmap thumbBitmap(boolean rotateAsNeeded);

    public abstract Bitmap miniThumbBitmap();

    public abstract long getId();
}
