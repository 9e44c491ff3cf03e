/*
 * Checks three static helpers of AlvaZaHelper under Robolectric: merging one bitmap into a
 * rectangle of another, warping a source crop onto four corner points, and the M3U8 downloader
 * fetching a time range of segments from a local MockWebServer. The solid helper builds the
 * single-colour bitmaps that the first two tests read pixels from. The downloader test follows a
 * fixed call order: OpenM3U8, StartDownload, wait for progress on the main looper, StopDownload,
 * then CloseM3U8.
 */
package com.alvaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AlvaZaHelperTest {

    /**
     * Builds a w by h ARGB_8888 bitmap filled with one colour, so any pixel read back is either
     * this colour or something drawn over it.
     */
    private static Bitmap solid(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Test
    public void mergeBitmapDrawsForegroundIntoRect() {
        // The foreground is 4x4 but the target rect is 10x10, so the blue pixel at (10, 10) shows
        // the foreground is scaled to fill the rect; (30, 20) lies outside the rect and must keep
        // the red background.
        Bitmap merged = AlvaZaHelper.mergeBitmap(solid(40, 30, Color.RED), solid(4, 4, Color.BLUE),
                new Rect(5, 5, 15, 15));

        // The result keeps the background's 40x30 size, not the rect's or the foreground's.
        assertEquals(40, merged.getWidth());
        assertEquals(30, merged.getHeight());
        assertEquals(Color.BLUE, merged.getPixel(10, 10));
        assertEquals(Color.RED, merged.getPixel(30, 20));

        // A null background or a recycled foreground gives null instead of an exception.
        assertNull(AlvaZaHelper.mergeBitmap(null, solid(4, 4, Color.BLUE), new Rect(0, 0, 4, 4)));
        Bitmap recycled = solid(4, 4, Color.BLUE);
        recycled.recycle();
        assertNull(AlvaZaHelper.mergeBitmap(solid(40, 30, Color.RED), recycled, new Rect(0, 0, 4, 4)));
    }

    @Test
    public void imageTransformFollowsThePoints() {
        Bitmap src = solid(100, 100, Color.RED);
        // Columns 50..99 become blue, so the source's left half stays red and its right half is
        // blue.
        for (int y = 0; y < 100; y++) {
            for (int x = 50; x < 100; x++) {
                src.setPixel(x, y, Color.BLUE);
            }
        }
        // Filled by imageTransform with the bounding box of the four target points.
        Rect out = new Rect();

        // The crop's right half is blue; mapped onto a 100x50 box at (10, 20).
        Bitmap result = AlvaZaHelper.imageTransform(src, new Rect(0, 0, 100, 100), new Point(10, 20),
                new Point(110, 20), new Point(110, 70), new Point(10, 70), out);

        // The points span x 10..110 and y 20..70, so the result is 100x50 and out becomes (10, 20,
        // 110, 70); horizontal scale is 100/100, so result x 20 reads source x 20 (red) and x 80
        // reads source x 80 (blue).
        assertEquals(100, result.getWidth());
        assertEquals(50, result.getHeight());
        assertEquals(new Rect(10, 20, 110, 70), out);
        assertEquals(Color.RED, result.getPixel(20, 25));
        assertEquals(Color.BLUE, result.getPixel(80, 25));
    }

    @Test
    public void m3u8DownloadsTheSegmentsInRange() throws Exception {
        MockWebServer server = new MockWebServer();
        // Serves a finished playlist of three segments lasting 2.0, 2.0 and 1.5 s; a segment
        // request returns four characters of its path, e.g. "/live/seg1.ts".substring(6, 10) is
        // "seg1", and any other path gets 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/live/index.m3u8".equals(request.getPath())) {
                    return new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                            + "#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXTINF:1.5,\nseg2.ts\n#EXT-X-ENDLIST\n");
                }
                if (request.getPath().startsWith("/live/seg")) {
                    return new MockResponse().setBody(request.getPath().substring(6, 10));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system choose a free port on loopback; server.url builds every URL with
        // that port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // A thread-safe list, because progress callbacks can add to it while the test thread reads
        // it.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        AlvaZaHelper.M3U8Downloader downloader = AlvaZaHelper.getDownloader();
        downloader.setOnDownloadListener(progress::add);
        File out = File.createTempFile("range", ".ts");

        // A 404 for the playlist makes OpenM3U8 return false.
        assertFalse(downloader.OpenM3U8(server.url("/live/missing.m3u8").toString()));
        assertTrue(downloader.OpenM3U8(server.url("/live/index.m3u8").toString()));
        assertTrue(downloader.IsOpened());
        // The playlist ends with #EXT-X-ENDLIST, so it is reported as complete.
        assertTrue(downloader.PlaylistEof());
        // Index 2 returns the third segment's 1.5 s, so segment indexes start at zero.
        assertEquals(1.5, downloader.Duration(2), 0);

        // Segments cover 0..2, 2..4 and 4..5.5 s; seg0 ends before 2.5 and is skipped, so the file
        // receives "seg1seg2" and progress reports 50 and then 100, one step for each of the two
        // segments.
        assertTrue(downloader.StartDownload(out.getAbsolutePath(), 2.5, 5.0));
        // Idles the main looper for up to 10 s until 100 is reported.
        assertTrue(MainLooper.waitFor(() -> progress.contains(100)));
        downloader.StopDownload();
        assertEquals("[50, 100]", progress.toString());
        assertArrayEquals("seg1seg2".getBytes("UTF-8"), Files.readAllBytes(out.toPath()));

        // After closing, IsOpened goes back to false.
        downloader.CloseM3U8();
        assertFalse(downloader.IsOpened());
        server.shutdown();
    }
}
