/*
 * Turns MediaStore video rows into VideoObject items for the gallery list and lists the folders
 * (buckets) that hold videos. The provider is queried through createCursor, or through
 * loadVideoFromUri for a single URI. Each row is read by column position in loadImageFromCursor,
 * so the projection arrays and those indices must stay in step. whereClause builds the selection
 * from mBucketId or the DCIM flag, and queryBucketIds relies on it.
 */
package com.alvaza.base.gallery;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.CoreUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 *视频的枚举类
 * 
 */
@TargetApi(16)
public class VideoList extends BaseImageList {
	/**
	 * Column order is significant: loadImageFromCursor reads fields by index 0–14 in exactly this
	 * order.
	 */
	public static final String[] VIDEO_PROJECTION = new String[] {
			MediaStore.Video.Media._ID, 
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DATE_TAKEN, 
			MediaStore.Video.Media.TITLE,
			MediaStore.Video.Media.MINI_THUMB_MAGIC,
			MediaStore.Video.Media.MIME_TYPE, 
			MediaStore.Video.Media.DATE_MODIFIED,
			MediaStore.Video.Media.DURATION, 
			MediaStore.Video.Media.ARTIST,
			MediaStore.Video.Media.TAGS, 
			MediaStore.Video.Media.LATITUDE,
			MediaStore.Video.Media.LONGITUDE, 
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Video.Media.RESOLUTION, 
			MediaStore.Video.Media.SIZE };
	/**
	 * Same as VIDEO_PROJECTION plus WIDTH and HEIGHT at indices 15 and 16, which are read only
	 * when CoreUtils.hasJellyBean() picks this array.
	 */
	public static final String[] VIDEO_PROJECTION_JELLY_BEAN = new String[] {
			MediaStore.Video.Media._ID, 
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DATE_TAKEN, 
			MediaStore.Video.Media.TITLE,
			MediaStore.Video.Media.MINI_THUMB_MAGIC,
			MediaStore.Video.Media.MIME_TYPE, 
			MediaStore.Video.Media.DATE_MODIFIED,
			MediaStore.Video.Media.DURATION, 
			MediaStore.Video.Media.ARTIST,
			MediaStore.Video.Media.TAGS, 
			MediaStore.Video.Media.LATITUDE,
			MediaStore.Video.Media.LONGITUDE, 
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Video.Media.RESOLUTION, 
			MediaStore.Video.VideoColumns.SIZE,
			MediaStore.Video.Media.WIDTH, 
			MediaStore.Video.Media.HEIGHT };

	
	@Override
	protected long getImageId(Cursor cursor) {
		// Index 0 is _ID in both projections.
		return cursor.getLong(0);
	}

	
	
	@Override
	protected BaseImage loadImageFromCursor(Cursor cursor) {
		long id = cursor.getLong(0);
		// Builds the item's own content URI from the row id, so each list entry gets a distinct
		// URI.
		return loadImageFromCursor(this, mContentResolver, contentUri(id),
				cursor);
	}

	protected static BaseImage loadImageFromCursor(BaseImageList container,
			ContentResolver resolver, Uri uri, Cursor cursor) {
		// A closed cursor yields null instead of throwing on the reads below.
		if (cursor.isClosed()) {
			return null;
		}
		long id = cursor.getLong(0);
		String dataPath = cursor.getString(1);
		long dateTaken = cursor.getLong(2);
		if (dateTaken == 0) {
			// DATE_TAKEN is in milliseconds but DATE_MODIFIED is in seconds, so the fallback is
			// scaled: 1500 s becomes 1,500,000 ms.
			dateTaken = cursor.getLong(6) * 1000;
		}
		String filename = cursor.getString(3);
		String mimeType = cursor.getString(5);
		if (filename == null || filename.length() == 0) {
			// An empty or null title falls back to the full file path.
			filename = dataPath;
		}
		long duration = cursor.getLong(7);
		String author = cursor.getString(8);
		String location = cursor.getString(9);
		double latitude = cursor.getDouble(10);
		double longitude = cursor.getDouble(11);
		String bucketDisplayName = cursor.getString(12);
		String resolution = cursor.getString(13);
		long fileSize = cursor.getLong(14);
		int width = 0;
		int height = 0;
		// Columns 15 and 16 exist only in the Jelly Bean projection; otherwise width and height
		// stay 0.
		if (CoreUtils.hasJellyBean()) {
			width = cursor.getInt(15);
			height = cursor.getInt(16);
		}
		return new VideoObject(container, resolver, id, cursor.getPosition(),
				uri, dataPath, mimeType, dateTaken, filename, duration,
				author, location, latitude, longitude, bucketDisplayName,
				resolution, fileSize, true, width, height);
	}
	/**
	 * 
	 * @param resolver 内容解析器
	 * @param videoCloudUri 相应的URI
	 * @return 视频对象，查询不到时为 null
	 */
	public static IVideo loadVideoFromUri(ContentResolver resolver,
			Uri videoCloudUri) {
		// The video projection is passed even though the Images helper is called, so the column
		// indices used by loadImageFromCursor still hold.
		Cursor cursor = MediaStore.Images.Media.query(resolver, videoCloudUri,
				CoreUtils.hasJellyBean() ? VIDEO_PROJECTION_JELLY_BEAN
						: VIDEO_PROJECTION);
		IVideo video = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// There is no owning list here, so container is null; the cast holds because
				// VideoObject implements IVideo.
				video = (IVideo) loadImageFromCursor(null, resolver,
						videoCloudUri, cursor);
			}
			cursor.close();
		}
		return video;
	}

	public VideoList(ContentResolver cr, Uri uri, int sort,
			String directory, boolean addWrite) {
		super(cr, uri, sort, directory, addWrite);
	}

	/**
	 * sd卡下的所有根目录
	 */
	@Override
	public HashMap<String, String> getBucketIds() {
		return queryBucketIds(false);
	}

	/**
	 * 获取dcim下的所有根目录
	 */
	@Override
	public HashMap<String, String> getDCIMBucketIds() {
		return queryBucketIds(true);
	}

	private HashMap<String, String> queryBucketIds(boolean isDCIM) {

		final Cursor cursor;
		// On Q and later no GROUP BY is spliced in, so one row comes back per video, newest first.
		// The map keeps each bucket at its first (newest) position, while later rows overwrite its
		// value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			String where = whereClause(isDCIM);
			cursor = mContentResolver.query(mBaseUri, PROJECTION_BUCKET,
					where, whereClauseArgs(), MediaStore.Video.Media.DATE_TAKEN + " DESC");
		} else {
			// 旧版本通过拼接 GROUP BY 按目录分组
			String where = whereClause(isDCIM) + ") GROUP BY 1,(2";
			// The provider wraps the selection in parentheses, so ") GROUP BY 1,(2" groups by the
			// first two projection columns. MAX(date_taken) DESC then orders groups by their
			// newest video.
			cursor = mContentResolver.query(mBaseUri, PROJECTION_BUCKET,
					where, whereClauseArgs(), "MAX(" + MediaStore.Video.Media.DATE_TAKEN + ") DESC");
		}
		try {
			LinkedHashMap<String, String> ids = new LinkedHashMap<String, String>();
			while (cursor != null && cursor.moveToNext()) {
				// Column 0 becomes the key and column 1 the value; a repeated key replaces the
				// value but keeps its insertion order.
				ids.put(cursor.getString(0), cursor.getString(1));
			}
			return ids;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

	}

	@Override
	protected String whereClause(boolean isDCIM) {
		final String hasSelect;
		// A selected bucket takes precedence over the DCIM filter; its id is inlined, which is why
		// whereClauseArgs returns null.
		if (null != mBucketId) {
			hasSelect = MediaStore.Video.Media.BUCKET_ID + " = '" + mBucketId
					+ "'";

		} else if (isDCIM) {
			final String DCIM_DIR = ImageManager.generateDCIM()
					+ "%";
			// Matches paths that start with the DCIM prefix, or that contain the DCIM directory
			// name anywhere, using "DCIM" if the constant is empty.
			hasSelect = MediaStore.Video.Media.DATA + " like '" + DCIM_DIR
					+ "' OR  " + MediaStore.Images.Media.DATA + " like '%"
					+ (TextUtils.isEmpty(Environment.DIRECTORY_DCIM)? "DCIM": Environment.DIRECTORY_DCIM )  
					+ "%'";
		} else {
			// "1" is a selection that is always true, so every video row is returned.
			hasSelect = "1";
		}
		return hasSelect;
	}

	@Override
	protected String[] whereClauseArgs() {
		return null;
	}

	@Override
	protected Cursor createCursor() {
		// The selection never uses the DCIM filter here, only the bucket filter or all rows.
		return mContentResolver.query(mBaseUri,
				CoreUtils.hasJellyBean() ? VIDEO_PROJECTION_JELLY_BEAN
						: VIDEO_PROJECTION, whereClause(false),
				whereClauseArgs(), sortOrder());
	}
}
