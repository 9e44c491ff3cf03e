/*
 * Produces reoriented copies of camera bitmaps and writes resized, rotated bitmaps to files.
 * orient builds a Matrix from mirror flips and 180° or -90° turns, chosen by camera facing, the
 * orientation, the isNormal flag and a degree value. It then draws the source through that Matrix
 * onto a new bitmap of the same size; some cases return the source object itself. save resizes the
 * source to the capture params, passes it through rotateIfNeeded, writes it with BitmapUtils and
 * recycles the intermediates and, when no exception occurs, the source.
 */
package com.alvaza.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.alvaza.base.lib.utils.BitmapUtils;

class BitmapOrienter {
	/**
	 * Scaling y by -1 puts the rows at negative y, and translating by the height brings them back
	 * into range, so row 0 lands at height and row height lands at 0.
	 */
	private static void flipVertical(Matrix matrix, Bitmap source) {
		matrix.postScale(1, -1);
		matrix.postTranslate(0, source.getHeight());
	}

	private static void flipHorizontal(Matrix matrix, Bitmap source) {
		matrix.postScale(-1, 1);
		matrix.postTranslate(source.getWidth(), 0);
	}
	/**
	 * Returns either the same source object or a new bitmap. An orientation outside 0, 90, 180 and
	 * 270 leaves the Matrix as identity, so a plain copy is drawn.
	 */
	static Bitmap orient(Bitmap source, boolean isFrontCamera, int oritenation, boolean isNormal, int mBackCameraDegree) {
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		if (isFrontCamera) {
			// The degree is reduced modulo 360, so 450 becomes 90. A negative value stays negative
			// and matches none of the degree checks below.
			int mFrontCameraDegree = mBackCameraDegree % 360;
			if (oritenation == 90) {
				if (isNormal) {
					return source;
				} else {
					flipHorizontal(matrix, source);
				}
			} else if (oritenation == 0) {
				if (isNormal) {
					// A 180° turn about the centre maps the image onto its own bounds, so the
					// same-size output bitmap holds all of it.
					matrix.postRotate(180, source.getWidth() / 2f, source.getHeight() / 2f);
				} else {
					if (mFrontCameraDegree == 0) {
						flipHorizontal(matrix, source);
					} else if (mFrontCameraDegree == 90) {
						flipVertical(matrix, source);
						matrix.postRotate(180, source.getWidth() / 2f, source.getHeight() / 2f);
					} else {
						flipVertical(matrix, source);
					}
				}
			} else if (oritenation == 180) {
				if (isNormal) {
					matrix.postRotate(180, source.getWidth() / 2f, source.getHeight() / 2f);
				} else {
					if (mFrontCameraDegree == 0) {
						// CameraInfo.CDegree == 0&& oritenation == 180
						flipHorizontal(matrix, source);
					} else if (mFrontCameraDegree == 270) {
						// CameraInfo.CDegree == 270&& oritenation == 180
						flipHorizontal(matrix, source);
						matrix.postRotate(180, source.getWidth() / 2f, source.getHeight() / 2f);
					} else if (mFrontCameraDegree == 180) {
						// CameraInfo.CDegree == 180&& oritenation == 180
						flipVertical(matrix, source);
					} else if (mFrontCameraDegree == 90) {
						flipVertical(matrix, source);
						matrix.postRotate(-90, source.getWidth() / 2f, source.getHeight() / 2f);
					}
				}
			} else if (oritenation == 270) {
				if (isNormal) {
					return source;
				} else {
					flipHorizontal(matrix, source);
				}
			}
		} else {
			if (oritenation == 90) {
				flipHorizontal(matrix, source);
			} else if (oritenation == 0) {
				if (isNormal) {
					flipVertical(matrix, source);
				} else {
					// The 180° turn maps (x,y) to (W-x,H-y); the mirror and the width shift then
					// give a net mapping of (x,y) to (x,H-y).
					matrix.postRotate(180, source.getWidth() / 2f, source.getHeight() / 2f);
					matrix.postScale(-1, 1);
					matrix.postTranslate(source.getWidth(), 0);
				}
			} else if (oritenation == 180) {
				flipVertical(matrix, source);
			} else if (oritenation == 270) {
				if (isNormal) {
					flipHorizontal(matrix, source);
				} else {
					return source;
				}
			}
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The output keeps the source's width and height, so each transform here is drawn into a
		// canvas of the original shape.
		Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bitmap);
		mCanvas.drawBitmap(source, matrix, paint);
		mCanvas.save();
		return bitmap;
	}

	/**
	 * An exact double comparison of aspect ratios picks the helper. For example, params of
	 * 720x1280 against a 1080x1920 source both give 0.5625, so getZoomBitmap is used.
	 */
	static void save(Bitmap source, int oritenation, String filepath, CameraBaseView.CaptureParams parans) {
		Bitmap bitmap = null;
		boolean bmphg = (parans.width / (parans.height + 0.0)) != (source.getWidth() / (source.getHeight() + 0.0)) ? true
				: false;
		if (bmphg) {
			bitmap = BitmapUtils.getScaleBitmap(source, parans.width, parans.height);
		} else {
			bitmap = BitmapUtils.getZoomBitmap(source, parans.width, parans.height);
		}
		try {
			Bitmap orientBitmap;
			// When the resize helper returns null, the original source is rotated and saved
			// instead.
			if (null == bitmap) {
				orientBitmap = rotateIfNeeded(source, parans.rotation);
				// A different object means rotateIfNeeded made a new bitmap and has already
				// recycled its input.
				if (source != orientBitmap) {
					BitmapUtils.saveBitmapToFile(orientBitmap, oritenation, filepath);
					orientBitmap.recycle();
				} else {
					BitmapUtils.saveBitmapToFile(source, oritenation, filepath);
				}
			} else {
				orientBitmap = rotateIfNeeded(bitmap, parans.rotation);
				if (bitmap != orientBitmap) {
					bitmap.recycle();
					BitmapUtils.saveBitmapToFile(orientBitmap, oritenation, filepath);
					orientBitmap.recycle();
				} else {
					BitmapUtils.saveBitmapToFile(bitmap, oritenation, filepath);
					bitmap.recycle();
				}
			}
			source.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Only 90 and 270, after reduction modulo 360, cause a rotation; 450 becomes 90 and rotates,
	 * while 0, 180 and negative values return the input. When a new bitmap is made, the input is
	 * recycled, so the caller must use the returned one.
	 */
	private static Bitmap rotateIfNeeded(Bitmap source, int orientation) {
		orientation = orientation % 360;
		if (orientation == 90 || orientation == 270) {
			Bitmap rorateBmp = BitmapUtils.rorateBmp(source, orientation);
			if (source != rorateBmp) {
				source.recycle();
				source = null;
			}
			return rorateBmp;
		} else {
			return source;
		}
	}
}
