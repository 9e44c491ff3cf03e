// Stand-in for the native library libAlvaZaHelper behind AlvaZaHelper.apiImageTransform.
package com.alvaza.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alvaza.AlvaZaHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Perspective transform: the crop rect of the source is mapped so that its corners (top-left,
 * top-right, bottom-right, bottom-left) land on p1, p2, p3, p4. The result covers the bounding box
 * of the four points: fa gets its inclusive left, top, right, bottom and the returned bytes are its
 * ARGB_8888 pixels (transparent outside the mapped crop).
 */
@Implements(AlvaZaHelper.class)
public class ShadowAlvaZaHelper {

    @Implementation
    protected static byte[] apiImageTransform(Bitmap srcBmp, float cpLeft, float cpTop, float cpRight,
                                              float cpBottom, float p1x, float p1y, float p2x, float p2y,
                                              float p3x, float p3y, float p4x, float p4y, float[] fa) {
        float[] dst = {p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y};
        float[] src = {cpLeft, cpTop, cpRight, cpTop, cpRight, cpBottom, cpLeft, cpBottom};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            minX = Math.min(minX, dst[i]);
            maxX = Math.max(maxX, dst[i]);
            minY = Math.min(minY, dst[i + 1]);
            maxY = Math.max(maxY, dst[i + 1]);
        }
        int left = (int) Math.floor(minX), top = (int) Math.floor(minY);
        int w = Math.max(1, (int) Math.ceil(maxX) - left), h = Math.max(1, (int) Math.ceil(maxY) - top);
        fa[0] = left;
        fa[1] = top;
        fa[2] = left + w - 1;
        fa[3] = top + h - 1;

        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        matrix.postTranslate(-left, -top);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.concat(matrix);
        Rect crop = new Rect((int) cpLeft, (int) cpTop, (int) cpRight, (int) cpBottom);
        canvas.drawBitmap(srcBmp, crop, crop, new Paint(Paint.FILTER_BITMAP_FLAG));
        ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
        out.copyPixelsToBuffer(buffer);
        out.recycle();
        return buffer.array();
    }
}
