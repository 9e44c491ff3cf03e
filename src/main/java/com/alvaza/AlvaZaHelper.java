/*
 * Loads the native libraries this package needs and offers static bitmap helpers: a native
 * transform that returns raw pixels plus their bounds, and a merge that draws one bitmap over
 * another. It also hands out one shared downloader that is created on first request and reused
 * afterwards.
 */
package com.alvaza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class AlvaZaHelper {

    static {
        // The m3u8downloader library is optional: a failed load is swallowed so that AlvaZaHelper
        // can still load, but downloader calls may then fail.
        try {
            System.loadLibrary("m3u8downloader");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {

        }
        // Unlike the optional library above, a failure here is not caught, so the class cannot
        // initialise without it.
        System.loadLibrary("AlvaZaHelper");
    }

    private static M3U8Downloader downloader;

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static M3U8Downloader getDownloader() {
        if (downloader == null) {
            downloader = new M3U8DownloaderImpl();
        }
        return downloader;
    }

    private AlvaZaHelper() {

    }

    public static Bitmap imageTransform(Bitmap srcBmp, Rect cp, Point p1, Point p2, Point p3,
                                        Point p4, Rect out) {
        float[] fa = new float[4];
        byte[] ba = apiImageTransform(srcBmp, (1.0f * cp.left), (1.0f * cp.top), (1.0f * cp.right),
                (1.0f * cp.bottom), (1.0f * p1.x), (1.0f * p1.y), (1.0f * p2.x), (1.0f * p2.y), (1.0f * p3.x), (1.0f * p3.y), (1.0f * p4.x), (1.0f * p4.y), fa);
        // fa comes back as inclusive left, top, right and bottom, hence the +1; for example fa =
        // {10, 20, 109, 69} gives a 100 by 50 bitmap.
        int w = (int) (fa[2] - fa[0] + 1.0f);
        int h = (int) (fa[3] - fa[1] + 1.0f);
        if (out != null) {
            out.left = (int) fa[0];
            out.top = (int) fa[1];
            // Right and bottom get +1 because Rect edges are exclusive; the example gives out =
            // (10, 20, 110, 70).
            out.right = (int) fa[2] + 1;
            out.bottom = (int) fa[3] + 1;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // ARGB_8888 takes 4 bytes per pixel, so ba must hold at least w * h * 4 bytes or the copy
        // throws.
        result.copyPixelsFromBuffer(ByteBuffer.wrap(ba));
        return result;
    }

    public static Bitmap mergeBitmap(Bitmap background, Bitmap foreground, Rect destFr) {
        // Returns null rather than drawing when either input is null or recycled.
        if (background == null || background.isRecycled() || foreground == null || foreground.isRecycled()) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Rect srcFr = new Rect(0, 0, background.getWidth(), background.getHeight());
        // The result has the background's size, so the background is drawn unscaled; the
        // foreground is then scaled into destFr on top of it.
        canvas.drawBitmap(background, null, srcFr, null);
        canvas.drawBitmap(foreground, null, destFr, null);
        return bmp;
    }

    private static native byte[] apiImageTransform(Bitmap srcBmp, float cpLeft, float cpTop, float cpRight,
                                                   float cpBottom, float p1x, float p1y, float p2x, float p2y,
                                                   float p3x, float p3y, float p4x, float p4y, float[] fa);

    public interface M3U8Downloader {
        void setOnDownloadListener(DownloadListener listener);

        boolean OpenM3U8(String path);

        void CloseM3U8();

        boolean IsOpened();

        boolean PlaylistEof();

        double Duration(int index);

        boolean StartDownload(String path, double start, double end);

        void StopDownload();
    }

    public interface DownloadListener {
        void onDownload(int progress);
    }
}
