/*
 * Decodes image files into BitmapEx objects sized for a target computed from a SizeInfo.
 * decodeFileScaled reads the file's bounds, picks a sample size and decodes. decodeMedia instead
 * takes the source size from a MediaObject, decodes, then rotates, flips and crops through
 * applyTransform, and shrinks the result again if it still exceeds the target. When the BitmapEx
 * decode yields null, both fall back to decodeScaled, which decodes with BitmapFactory and copies
 * the result into a BitmapEx. Each intermediate bitmap is recycled once a different one replaces
 * it, so the caller holds only the returned bitmap.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import com.media.info.SizeInfo;
import com.alvaza.VirtualVideo;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.BitmapExFactory;
import com.alvaza.graphics.Matrix;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.utils.MiscUtils;

class BitmapDecoder {
    static BitmapEx decodeFileScaled(String path, SizeInfo info) {
        VirtualVideo.Size ts = new VirtualVideo.Size(0, 0);
        computeTargetSize(info, ts);
        BitmapExFactory.Options op = new BitmapExFactory.Options();
        op.inJustDecodeBounds = true;
        // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the real
        // decode below can be subsampled.
        BitmapExFactory.decodeFile(path, op);// just get the bounds
        int h = op.outHeight;
        int w = op.outWidth;
        //sample size
        op.inSampleSize = MiscUtils.getInSampleSize(w, h, ts.width, ts.height);
        op.inJustDecodeBounds = false;
        BitmapEx bm = null;
        bm = BitmapExFactory.decodeFile(path, op);
        // A null decode gets one retry through the platform decoder with the same sample size; if
        // that also fails, null is returned.
        if (bm == null) {
            bm = decodeScaled(path, op.inSampleSize);
            if (null == bm) {
                return null;
            }
        }
        return bm;
    }

    /**
     * Needs a non-null info, which computeTargetSize dereferences, and relies on the MediaObject's
     * stored width and height matching the file.
     */
    static BitmapEx decodeMedia(MediaObject o, SizeInfo info) {
        VirtualVideo.Size ts = new VirtualVideo.Size(0, 0);
        computeTargetSize(info, ts);
        final int h = o.getHeightInternal();
        final int w = o.getWidthInternal();
        //sample size
        final int inSampleSize = MiscUtils.getInSampleSize(w, h, ts.width, ts.height);


        BitmapExFactory.Options op = new BitmapExFactory.Options();
        op.inSampleSize = inSampleSize;
        op.inJustDecodeBounds = false;
        BitmapEx bm = null;
        bm = BitmapExFactory.decodeFile(o.getMediaPath(), op);
        if (bm == null) {
            bm = decodeScaled(o.getMediaPath(), op.inSampleSize);
            if (null == bm) {
                return null;
            }
        }

        Rect cropRect = null;
        if (null != o.getClipRectF() && !o.getClipRectF().isEmpty()) {
            // The clip rect is in source pixels, so it is scaled by decoded width over source
            // width: a 4000 px wide source decoded at 1000 px gives 0.25, and a clip of left 400
            // becomes left 100.
            final float ratio = 1.0f / (w / (bm.getWidth() + 0.0f));
            cropRect = scaleRect(o.getClipRectF(), ratio);
        }
        BitmapEx result = applyTransform(info, bm, o.getAngleInternal(), cropRect, o.getFlipType());
        // The isRecycled check avoids a second recycle when applyTransform has already released
        // bm.
        if (bm != result && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        //double check
        if (result.getWidth() > ts.width || result.getHeight() > ts.height) {
            result = scaleToFit(result, ts.width, ts.height);
            return result;
        }
        return result;
    }

    /**
     * Scales uniformly by the smaller axis factor, so the result fits within width x height:
     * 2000x1000 into 1000x800 gives f=0.5, so 1000x500. The source is
     * recycled when a new bitmap is made.
     */
    private static BitmapEx scaleToFit(BitmapEx b, int width, int height) {
        final int w = b.getWidth();
        final int h = b.getHeight();
        if (w == width && h == height) {
            return b;
        }
        final double dw = (width + 0.0) / w;
        final double dh = (height + 0.0) / h;
        final double max = 1;
        float f1 = (float) (max * dw);
        float f2 = (float) (max * dh);
        float f = f1 < f2 ? f1 : f2;
        Matrix matrix = new Matrix();
        matrix.postScale(f, f);
        BitmapEx t = BitmapEx.createBitmap(b,
                0, 0, w, h, matrix, true);
        // Recycling only when createBitmap returned a different object keeps the returned bitmap
        // usable.
        if (t != b) {
            b.recycle();
            b = null;
        }
        return t;
    }

    /**
     * Rotates first, then flips, then crops to cropRect, or to the aspect of info when there is
     * none. On OutOfMemoryError the last unrecycled bitmap is returned.
     */
    private static BitmapEx applyTransform(SizeInfo info, BitmapEx source, int angle, Rect cropRect, FlipType flipType) {
        BitmapEx rotated = source;
        try {
            //角度旋转
            if (angle != 0 || (null != flipType && flipType != FlipType.FLIP_TYPE_NONE)) {
                final Matrix matrix = new Matrix();
                // Rotation is posted first, so the flip scale is applied in the rotated frame.
                matrix.postRotate(angle);
                if (flipType == FlipType.FLIP_TYPE_VERTICAL) {
                    matrix.postScale(1, -1);
                } else if (flipType == FlipType.FLIP_TYPE_HORIZONTAL) {
                    matrix.postScale(-1, 1);
                } else if (flipType == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
                    matrix.postScale(-1, -1);
                }
                rotated = BitmapEx.createBitmap(source,
                        0,
                        0,
                        source.getWidth(),
                        source.getHeight(),
                        matrix,
                        true);
                if (rotated != source && !source.isRecycled()) {
                    source.recycle();
                }
            }
            if (null == cropRect || cropRect.isEmpty()) {
                //fix bound
                final int resultW = rotated.getWidth();
                final int resultH = rotated.getHeight();
                float ratio = 1.0f;
                if (null != info) {
                    ratio = info.getWidth() / (info.getHeight() + 0.0f);
                    // Exact float equality: only an aspect identical to the target's returns the
                    // bitmap uncropped.
                    if (ratio == (resultW + 0.0f) / resultH) {
                        return rotated;
                    }
                }

                Rect rectKeep = new Rect();
                // fixClipRect fills rectKeep with a region of the given aspect inside resultW x
                // resultH; the clamps keep the crop inside the bitmap.
                MiscUtils.fixClipRect(ratio, resultW, resultH, rectKeep);
                BitmapEx cropped = BitmapEx.createBitmap(rotated, Math.max(0, rectKeep.left),
                        Math.max(0, rectKeep.top),
                        Math.min(resultW, rectKeep.width()),
                        Math.min(rectKeep.height(), resultH));
                if (cropped != rotated) {
                    rotated.recycle();
                }
                return cropped;
            } else {
                //裁切
                BitmapEx cropped = BitmapEx.createBitmap(rotated, Math.max(0, cropRect.left),
                        Math.max(0, cropRect.top),
                        Math.min(rotated.getWidth(), cropRect.width()),
                        Math.min(cropRect.height(), rotated.getHeight()));
                if (rotated != cropped) {
                    rotated.recycle();
                }
                return cropped;
            }
        } catch (OutOfMemoryError ignore) {
            // If the rotate pass itself runs out of memory, rotated is still the untouched source.
            return rotated;
        }
    }

    private static Rect scaleRect(RectF f, float ratio) {
        // A non-negative ratio scales the rect about the origin; otherwise the rect is only
        // truncated to ints.
        if (ratio >= 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio, 0, 0);
            RectF rectF = new RectF();
            matrix.mapRect(rectF, f);
            return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        }
        return new Rect((int) f.left, (int) f.top, (int) f.right, (int) f.bottom);
    }

    /**
     * A positive baseSize sets the longer side to it, keeping aspect: 1080x1920 with baseSize 720
     * gives ratio 0.5625, so 405x720. The result is then capped at 1920 on its larger side.
     */
    private static void computeTargetSize(SizeInfo info, VirtualVideo.Size ds) {
        int width = info.getWidth();
        int height = info.getHeight();

        final int s0 = info.baseSize;
        if (s0 > 0) {
            final float ratio = width / (0.0f + height);
            //scale in
            if (ratio >= 1f) {
                width = s0;
                height = (int) (width / ratio);
            } else {
                height = s0;
                width = (int) (height * ratio);
            }
        }

        final int defMax = 1920;//限制到1080P
        if (width > defMax || height > defMax) {
            float ratioW = (width + 0.0f) / defMax;
            float ratioH = (height + 0.0f) / defMax;
            float va_ratio = width / (0.0f + height);
            // Example: 4000x3000 gives ratioW 2.08 and ratioH 1.56, so width becomes 1920 and
            // height 1920 / 1.333 = 1440.
            if (ratioW >= ratioH) {
                width = defMax;
                height = (int) (width / va_ratio);
            } else {
                height = defMax;
                width = (int) (height * va_ratio);
            }
        }
        ds.width = width;
        ds.height = height;
    }

    /**
     * The platform Bitmap is recycled after copying into a BitmapEx; null is returned when
     * decoding fails or the copy comes back recycled.
     */
    private static BitmapEx decodeScaled(String path, int scale) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = false;
        op.inSampleSize = scale;
        Bitmap b = BitmapFactory.decodeFile(path, op);
        if (null != b) {
            BitmapEx bx = BitmapEx.createBitmap(b);
            b.recycle();
            b = null;
            if (null != bx && !bx.isRecycled()) {
                return bx;
            }
        }
        return null;
    }
}
