/*
 * Holds one video row's metadata as a gallery item and produces its bitmaps from the file path or
 * through BitmapManager. All fields are set once in the constructor from values VideoList reads
 * off a cursor. Identity in equals and hashCode comes from fullSizeImageUri, not from the row id.
 */
package com.alvaza.base.gallery;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class VideoObject extends BaseImage implements IVideo {

	private long duration;
	private String author;
	private String location;
	/**
	 * True when the description passed in, which VideoList fills with the bucket display name,
	 * contains the fixed marker "17rd"; false for null.
	 */
	private boolean rdVideo;
	private double latitude;
	private double longitude;
	/**
	 * VideoList always passes true, so miniThumbBitmap takes the BitmapManager path for list
	 * items.
	 */
	private boolean useBitmapManager;
	private String resolution;
	private long fileSize;
	private int width,height;

	protected VideoObject(BaseImageList container, ContentResolver cr, long id,
			int index, Uri uri, String dataPath, String mimeType,
			long dateTaken, String filename, long duration, String author,
			String location, double latitude, double longitude,
			String description, String resolution, long fileSize,
			boolean useBitmapManager, int width, int height) {
		super(container, cr, id, index, uri, dataPath, mimeType, dateTaken,
				filename);
		this.useBitmapManager = useBitmapManager;	
		this.duration = duration;
		this.author = author;
		this.latitude = latitude;
		this.longitude = longitude;
		this.location = location;
		if (null != description) {
			rdVideo = description.contains("17rd");
		}else {
			rdVideo = false;
		}
		this.resolution = resolution;
		this.fileSize = fileSize;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (null != o && o instanceof VideoObject) {
			// Both equals and hashCode use the URI, so objects that are equal also have equal
			// hashes.
			return fullSizeImageUri().equals(((VideoObject) o).fullSizeImageUri());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// 该类的id等依赖源，所以此处不用id
		return fullSizeImageUri().toString().hashCode();
	}

	@Override
	public Bitmap fullSizeBitmap(int minWidth, int minHeight,
			boolean useNative, boolean createIfNecessary) {
		// The size and flag arguments are ignored; a MINI_KIND frame is decoded from the file
		// path, and the result is null if ThumbnailUtils cannot create it.
		return ThumbnailUtils
				.createVideoThumbnail(mDataPath, MediaStore.Video.Thumbnails.MINI_KIND);

	}

	@Override
	public InputStream fullSizeImageData() {
		try {
			return mContentResolver.openInputStream(fullSizeImageUri());
		} catch (IOException e) {
			// An unreadable stream is reported as null rather than thrown.
			return null;
		}
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}
	
	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public boolean isReadonly() {
		return false;
	}

	@Override
	public boolean isDrm() {
		return false;
	}

	@Override
	public boolean rotateImageBy(int degrees) {
		return false;
	}

	@Override
	public Bitmap thumbBitmap(boolean rotateAsNeeded) {
		// Delegates to the two-argument fullSizeBitmap overload with fixed limits, ignoring
		// rotateAsNeeded.
		return fullSizeBitmap(320, 196608);
	}

	@Override
	public Bitmap miniThumbBitmap() {
		Bitmap bitmap = null;
		try {
			if (!useBitmapManager) {
				bitmap = ThumbnailUtils
						.createVideoThumbnail(mDataPath, MediaStore.Video.Thumbnails.MINI_KIND);
			}else {
				
				// The Images MINI_KIND constant is passed with the video's row id.
				bitmap = BitmapManager.instance().getThumbnail(mDataPath, mContentResolver, mId, MediaStore.Images.Thumbnails.MINI_KIND, null, true);
	
			}
		} catch (Throwable t) {
			// Hopefully we can survive without the thumbnail if there is an
			// out of memory error while decoding it.
		}
		// Any Throwable, including running out of memory while decoding, leaves the result null.
		return bitmap;
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public String getAuthor() {
		return author;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public double getLatitudeLocation() {
		return latitude;
	}

	@Override
	public double getLongitudeLocation() {
		return longitude;
	}

	@Override
	public boolean isRdVideo() {
		return rdVideo;
	}

	@Override
	public String getResolution() {
		return resolution;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}
	
}
