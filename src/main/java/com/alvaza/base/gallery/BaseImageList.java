package com.alvaza.base.gallery;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;

/**
 * A list of media-store rows under one content uri, read through a cursor that is opened on first
 * use.
 */
public abstract class BaseImageList {
    /**
     * The bucket id and then its display name.
     */
    protected static final String[] PROJECTION_BUCKET = new String[]{
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME};

    protected ContentResolver mContentResolver;
    protected Uri mBaseUri;
    protected int mSort;
    protected String mBucketId;
    protected boolean mAddWrite;
    private Cursor mCursor;

    /**
     * @param sort     ImageManager.SORT_ASCENDING or SORT_DESCENDING by date taken
     * @param bucketId only this bucket, or null for all
     */
    public BaseImageList(ContentResolver cr, Uri uri, int sort, String bucketId, boolean addWrite) {
        mContentResolver = cr;
        mBaseUri = uri;
        mSort = sort;
        mBucketId = bucketId;
        mAddWrite = addWrite;
    }

    protected abstract long getImageId(Cursor cursor);

    protected abstract BaseImage loadImageFromCursor(Cursor cursor);

    protected abstract Cursor createCursor();

    protected abstract String whereClause(boolean isDCIM);

    protected abstract String[] whereClauseArgs();

    public abstract HashMap<String, String> getBucketIds();

    public abstract HashMap<String, String> getDCIMBucketIds();

    protected Uri contentUri(long id) {
        return ContentUris.withAppendedId(mBaseUri, id);
    }

    protected String sortOrder() {
        String ascending = (mSort == ImageManager.SORT_ASCENDING) ? " ASC" : " DESC";
        return MediaStore.Video.Media.DATE_TAKEN + ascending + "," + MediaStore.Video.Media._ID + ascending;
    }

    private synchronized Cursor getCursor() {
        if (null == mCursor) {
            mCursor = createCursor();
        }
        return mCursor;
    }

    /**
     * A list whose query gives no cursor is empty.
     */
    public synchronized int getCount() {
        Cursor cursor = getCursor();
        return null == cursor ? 0 : cursor.getCount();
    }

    /**
     * @return null when index is out of range
     */
    public synchronized BaseImage getImageAt(int index) {
        Cursor cursor = getCursor();
        if (null == cursor || !cursor.moveToPosition(index)) {
            return null;
        }
        return loadImageFromCursor(cursor);
    }

    public synchronized void close() {
        if (null != mCursor) {
            mCursor.close();
            mCursor = null;
        }
    }
}
