/*
 * Static helpers for the editor: checking that a file or bundled asset exists, converting seconds
 * to and from milliseconds, fitting clip rectangles to a preview or export frame, and decoding
 * large images down to a size cap. The clip methods let M.getClipSrcRect turn an aspect ratio into
 * a rect and then adjust that rect in place. fixClipAlignValue falls back to fixClipRect when a
 * rect is too large to slide into bounds. Image loading runs getBitmapByMedia, then
 * getInSampleSize and calculateInSampleSize, then decodeSampled and rotateBitmap. The zoom and
 * directory methods only forward to MediaFileHelper.
 */
package com.alvaza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.M;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.utils.aefragment.MediaFileHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MiscUtils {

    private final static String ASSET_PREFIX = "asset://";

    /**
     * Paths that start with the asset prefix are looked up in the APK assets, and everything else
     * on the file system. An asset path with a null context is also checked as a plain file.
     */
    public static boolean existsFile(Context context, String path) {
        if (TextUtils.isEmpty(path))
            return false;
        if (path.startsWith(ASSET_PREFIX) && context != null) {
            boolean exists = false;
            final String assetFilePath = path.startsWith(ASSET_PREFIX + "/") ?
                    path.replace(ASSET_PREFIX + "/", "") :
                    path.replace(ASSET_PREFIX, "");

            InputStream inputStream = null;
            try {
                // A successful open is the existence test; the stream is never read and is closed
                // in finally so no asset handle leaks.
                inputStream = context.getAssets().open(assetFilePath);
                exists = true;
            } catch (IOException e) {
                exists = false;
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return exists;

        } else {
            return new File(path).exists();
        }
    }

    public static int s2ms(float t) {
        // The cast truncates rather than rounds, so 1.9999f gives 1999.
        return (int) (t * 1000);
    }

    public static float ms2s(int t) {
        return t / 1000f;
    }

    /**
     * Rounds value up to the next multiple of alignment with a bit mask, which holds only when
     * alignment is a power of two: 17 with 16 gives (17 + 15) & ~15 = 32, and 16 stays 16.
     */
    public static int alignValue(int value, int alignment) {
        return (((value + (alignment - 1)) & ~(alignment - 1)));
    }

    public static void fixZoomTarget(int bmpWidth, int bmpHeight, Rect zoomTarget, int zoomMode) {
        MediaFileHelper.limitRect(bmpWidth, bmpHeight, zoomTarget, zoomMode);
    }

    public static RectF zoomRectF(RectF src, float sx, float sy) {
        // The scale runs around the rect's center, so the result stays centered on src. The scale
        // applies when either factor is non-negative; otherwise a copy of src is returned.
        if (sx >= 0 || sy >= 0) {
            Matrix m = new Matrix();
            m.postScale(sx, sy, src.centerX(), src.centerY());
            RectF zRectF = new RectF();
            m.mapRect(zRectF, src);
            return zRectF;
        } else {
            return new RectF(src);
        }
    }

    public static void fixClipRect(RectF clipRect, int w, int h, Rect out) {
        if (null == clipRect || clipRect.isEmpty()) {
            return;
        }
        // The clip's own width-to-height ratio is what gets fitted into w by h; a null or empty
        // clip leaves out untouched.
        float sar = clipRect.width() / clipRect.height();
        fixClipRect(sar, w, h, out);
    }

    public static void fixClipRect(float sar, int w, int h, Rect out) {
        fixClipRect(sar, w, h, out, false);
    }

    /**
     * out is filled by M.getClipSrcRect first. For export its width is then brought to a multiple
     * of 16, or to the whole preview width when less than 16 pixels would be left over.
     */
    public static void fixClipRect(float ratio, int previewWidth, int previewHeight, Rect out, boolean isExport) {

        M.getClipSrcRect(previewWidth, previewHeight, ratio, out);
        if (isExport) {
            int clipWidth = out.width();
            if (clipWidth % 16 != 0) {
                if (previewWidth - out.width() < 16) {
                    out.left = 0;
                    out.right = previewWidth;
                } else {
                    // Rounds the width up, then moves left out by the gap and shifts the rect back
                    // by half of it, so the widening is split across both sides. Example: left 10,
                    // width 100 gives aligned 112 and gap 12; left becomes -2, then the offset of
                    // 6 gives 4 to 116.
                    int alignClipWidth = (clipWidth / 16 + 1) * 16;
                    int intervalWidth = alignClipWidth - clipWidth;
                    out.left = out.left - intervalWidth;
                    out.offset(intervalWidth / 2, 0);
                }
            }
        }
    }

    public static void fixZoomTarget(int bmpWidth, int bmpHeight, Rect zoomTarget, int zoomMode, int scaleFixMode) {
        MediaFileHelper.fitInside(bmpWidth, bmpHeight, zoomTarget, zoomMode, scaleFixMode);
    }

    /**
     * The clip is computed against the media's own width and height and stored on the media as a
     * RectF.
     */
    public static void fixClipRect(MediaObject src, float ratio) {
        Rect out = new Rect();
        RectF rectF = new RectF();
        M.getClipSrcRect(src.getWidth(), src.getHeight(), ratio, out);
        rectF.set(out.left, out.top, out.right, out.bottom);
        src.setClipRectF(rectF);

    }

    /**
     * Only rects that pass the right or bottom edge, or that are larger than the preview, are
     * adjusted. A rect that fits in size is slid back inside, and an oversized one is recomputed
     * from ratio.
     */
    public static void fixClipAlignValue(Rect clipRect, float ratio, int previewWidth, int previewHeight) {
        if (clipRect.isEmpty()) {
            return;
        }
        if (clipRect.right > previewWidth
                || clipRect.bottom > previewHeight
                || clipRect.width() > previewWidth
                || clipRect.height() > previewHeight) {

            if (clipRect.width() <= previewWidth
                    && clipRect.height() <= previewHeight) {
                // Each shift happens only when that dimension is strictly smaller than the
                // preview, so a rect exactly as wide as the preview is not moved sideways.
                if ((clipRect.left < 0) && clipRect.width() < previewWidth) {
                    clipRect.offset(0 - clipRect.left, 0);
                }
                if ((clipRect.top < 0) && clipRect.height() < previewHeight) {
                    clipRect.offset(0, 0 - clipRect.top);
                }

                if (clipRect.right > previewWidth && clipRect.width() < previewWidth) {
                    clipRect.offset(previewWidth - clipRect.right, 0);
                }

                if (clipRect.bottom > previewHeight && clipRect.height() < previewHeight) {
                    clipRect.offset(0, previewHeight - clipRect.bottom);
                }

            } else {
                fixClipRect(ratio, previewWidth, previewHeight, clipRect);
            }
        }
        // Width and height are forced even by trimming the right or bottom edge by one pixel, so
        // 101 becomes 100; this runs even when no bounds fix was needed.
        if (clipRect.width() % 2 != 0) {
            clipRect.right--;
        }
        if (clipRect.height() % 2 != 0) {
            clipRect.bottom--;

        }
    }

    public static String getAEPath() {
        return MediaFileHelper.logPath();
    }

    public static boolean enableMVDir(String tag, long timeline) {
        return MediaFileHelper.isRecent(tag, timeline);
    }

    public static void setMVDirModifi(String tag) {
        MediaFileHelper.markUpdated(tag);
    }

    /**
     * Wraps the raw size in an Options object only so calculateInSampleSize can be reused without
     * decoding bounds.
     */
    public static int getInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        return calculateInSampleSize(options, reqWidth, reqHeight);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested box keep a sample size of 1, meaning no downscaling.
        if (height > reqHeight || width > reqWidth) {

            // Both ratios are taken against the larger requested side. Example: 4000x3000 with a
            // request of 1000x750 uses side 1000, gives ratios 3 and 4, and picks 4. A ratio under
            // 0.5 rounds to 0.
            int side = (reqHeight > reqWidth ? reqHeight : reqWidth);
            // Calculate ratios of height and width to the larger requested side
            final int heightRatio = Math.round((float) height / (float) side);
            final int widthRatio = Math.round((float) width / (float) side);

            // Choose the larger ratio as inSampleSize value
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    private static Bitmap decodeSampled(String path, int inSampleSize) {
        Bitmap bmp = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Clamps to at least 1, which also absorbs a 0 from calculateInSampleSize's rounding.
        inSampleSize = Math.max(inSampleSize, 1);

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        bmp = BitmapFactory.decodeFile(path, options);
        return bmp;
    }

    /**
     * Returns the input unchanged for no rotation, a null bitmap, or when allocating the rotated
     * copy runs out of memory.
     */
    private static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
        if (degrees == 0 || bmp == null)
            return bmp;
        try {
            final Matrix m = new Matrix();
            m.postRotate(degrees);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Returns null for anything that isn't an image, or for an image whose width and height both
     * fit within maxSize. Otherwise it decodes a downsampled, rotated copy.
     */
    public static Bitmap getBitmapByMedia(MediaObject media, int maxSize) {
        Bitmap bmp = null;

        if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
            if (media.getWidth() > maxSize || media.getHeight() > maxSize) {
                final int width = media.getWidthInternal();
                final int height = media.getHeightInternal();
                // The target box keeps the displayed aspect ratio with its long side near maxSize.
                // Example: 4000x3000 with maxSize 1080 gives scale 1.333, mWidth 1080 and mHeight
                // 810; a portrait image gets mWidth = maxSize * scale, so mHeight comes back to
                // about maxSize.
                final float scale = ((float) media.getWidth()) / (media.getHeight() + 0.0f);
                int mWidth = 0, mHeight = 0;

                if (scale >= 1) {
                    mWidth = maxSize;
                } else {
                    mWidth = (int) (maxSize * scale);
                }
                mHeight = (int) (mWidth / scale);
                // The sample size uses the internal dimensions, which describe the file as
                // decoded, while the box above came from the displayed ones.
                int sample = getInSampleSize(width, height, mWidth, mHeight);
                bmp = decodeSampled(media.getMediaPath(), sample);
                int angle = media.getAngleInternal();
                Bitmap aBmp = rotateBitmap(bmp, angle);
                // The unrotated source is recycled only when rotation produced a new bitmap. When
                // the bitmap is null or rotation failed, aBmp is the same object and is kept.
                if (bmp != aBmp) {
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
                bmp = aBmp;
            }
        }
        return bmp;
    }
}
