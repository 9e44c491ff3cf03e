/*
 * Tests the decoder that turns image files and media objects into bitmaps scaled to a requested
 * size, cropped to the media's clip rectangle or to the requested aspect, and mirrored by the
 * media's flip type. Every case decodes one fixture, an 800x400 PNG that is red on its left half
 * and blue on its right. Colours are read back by drawing the result into a plain bitmap, so a
 * left-right swap or a crop shows up as a change of colour at a known x.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.alvaza.TestMedia;
import com.alvaza.graphics.BitmapEx;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.media.info.SizeInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An 800x400 PNG, red on the left half and blue on the right. */
    private File halves() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(400, 0, 800, 400, blue);
        File file = tmp.newFile("halves.png");
        // The stream is closed before the file is returned, so the PNG is complete when it is
        // decoded.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static int pixel(BitmapEx b, int x, int y) {
        Bitmap out = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        // The library's own Canvas is used because it can draw a BitmapEx.
        new com.alvaza.graphics.Canvas(out).drawBitmap(b, 0f, 0f, null);
        return out.getPixel(x, y);
    }

    @Test
    public void decodesFileSampledToTheAskedSize() throws Exception {
        // 800x400 asked as 200x100 is an exact quarter, so the two halves map to x 0-99 and
        // 100-199.
        BitmapEx b = BitmapDecoder.decodeFileScaled(halves().getPath(), new SizeInfo(200, 100));
        assertEquals(200, b.getWidth());
        assertEquals(100, b.getHeight());
        assertEquals(Color.RED, pixel(b, 20, 50));
        assertEquals(Color.BLUE, pixel(b, 180, 50));
    }

    @Test
    public void decodesMediaCroppedToClipOrAspect() throws Exception {
        TestMedia.initialize(RuntimeEnvironment.getApplication());
        File file = halves();

        MediaObject clipped = new MediaObject(file.getPath());
        clipped.setClipRectF(new RectF(400, 0, 800, 400));
        // The 400x400 clip of the right half, asked at 200x200, comes back as 100x100.
        BitmapEx right = BitmapDecoder.decodeMedia(clipped, new SizeInfo(200, 200));
        assertEquals(100, right.getWidth());
        assertEquals(100, right.getHeight());
        assertEquals(Color.BLUE, pixel(right, 5, 50));

        // No clip: cropped to the asked 1:1 aspect around the centre.
        BitmapEx square = BitmapDecoder.decodeMedia(new MediaObject(file.getPath()), new SizeInfo(100, 100));
        // 800x400 cropped to 1:1 around the centre keeps the middle part, so both colours meet at
        // the centre line.
        assertEquals(square.getWidth(), square.getHeight());
        // x = 2 and width - 3 sample near each edge, on either side of the red-blue boundary.
        assertEquals(Color.RED, pixel(square, 2, square.getHeight() / 2));
        assertEquals(Color.BLUE, pixel(square, square.getWidth() - 3, square.getHeight() / 2));

        // A mirrored image without rotation comes back mirrored, also when flipped both ways.
        MediaObject mirrored = new MediaObject(file.getPath()).setFlipType(FlipType.FLIP_TYPE_HORIZONTAL);
        // A horizontal flip moves the blue half to the left, so x = 20 reads blue and x = 180
        // reads red.
        BitmapEx flipped = BitmapDecoder.decodeMedia(mirrored, new SizeInfo(200, 100));
        assertEquals(Color.BLUE, pixel(flipped, 20, 50));
        assertEquals(Color.RED, pixel(flipped, 180, 50));
        mirrored.setFlipType(FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL);
        // The fixture's colours do not change from top to bottom, so only the horizontal part of
        // this flip shows, and x = 20 stays blue.
        assertEquals(Color.BLUE, pixel(BitmapDecoder.decodeMedia(mirrored, new SizeInfo(200, 100)), 20, 50));
    }
}
