/*
 * Tests that an animation template in JSON loads into fragment info and that the fragment's
 * timeline renders it. The loaded info should give the size, a duration derived from frames at 30
 * fps, layers ordered by start with their times, editability and aspect ratios, and clones that
 * carry each layer's media and path. Further tests check a custom text end that stretches the
 * fragment, which image assets the timeline's renderer fetches at a given progress, and how broken
 * templates are refused, both as a thrown exception and through the asynchronous listener. Each
 * test loads its own copy of the shared template constant.
 */
package com.alvaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alvaza.TestMedia;
import com.alvaza.VirtualVideo;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.graphics.Canvas;
import com.alvaza.models.AECustomTextInfo;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.AEFragmentInfoImpl;
import com.anim.core.ImageAsset;
import com.animation.render.ImageDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric supplies the Android context, bitmaps and the main looper that loading and rendering
 * use.
 */
@RunWith(RobolectricTestRunner.class)
public class AEFragmentTest {

    /**
     * 720x1280 at 30 fps, frames 0-60: a photo (frames 15-45), a background (0-60) and a
     * replaceable text (30-60, fading in over 30-40), each an image asset.
     */
    private static final String TEMPLATE = "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":720,\"h\":1280,"
            + "\"assets\":[{\"id\":\"image_0\",\"w\":400,\"h\":300,\"u\":\"images/\",\"p\":\"img_0.png\"},"
            + "{\"id\":\"image_1\",\"w\":720,\"h\":1280,\"u\":\"images/\",\"p\":\"img_1.png\"},"
            + "{\"id\":\"image_2\",\"w\":600,\"h\":200,\"u\":\"images/\",\"p\":\"img_2.png\"}],"
            + "\"layers\":[{\"nm\":\"photo\",\"ty\":2,\"refId\":\"image_0\",\"ip\":15,\"op\":45,\"st\":0,\"ks\":{\"o\":{\"a\":0,\"k\":100}}},"
            + "{\"nm\":\"background\",\"ty\":2,\"refId\":\"image_1\",\"ip\":0,\"op\":60,\"st\":0},"
            + "{\"nm\":\"ReplaceableText1\",\"ty\":2,\"refId\":\"image_2\",\"ip\":30,\"op\":60,\"st\":0,"
            + "\"ks\":{\"o\":{\"a\":1,\"k\":[{\"t\":30,\"s\":[0]},{\"t\":40,\"s\":[100]}]}}}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a fresh stream on each call, because the loader reads the stream it is given.
     */
    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadGivesTheLayersAndTheirMediaIsSetThroughLayerInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        AEFragmentInfo info = AEFragmentUtils.loadSync(stream(TEMPLATE));

        assertEquals(720, info.getWidth());
        assertEquals(1280, info.getHeight());
        // The template runs from frame 0 to 60 at 30 fps, so the duration is 60 / 30 = 2 s.
        assertEquals(2f, info.getDuration(), 1e-4f);
        // Sorted by start; the background is not editable.
        List<AEFragmentInfo.LayerInfo> layers = info.getLayers();
        assertEquals(3, layers.size());
        AEFragmentInfo.LayerInfo background = layers.get(0), photo = layers.get(1), text = layers.get(2);
        assertEquals("background", background.getName());
        assertEquals(AEFragmentInfo.LayerType.NONE_EDIT, background.getLayerType());
        assertEquals(2f, background.getEndTime(), 1e-4f);
        assertEquals("photo", photo.getName());
        assertEquals(AEFragmentInfo.LayerType.EDIT, photo.getLayerType());
        // Frames 15 and 45 at 30 fps give 0.5 s and 1.5 s.
        assertEquals(0.5f, photo.getStartTime(), 1e-4f);
        assertEquals(1.5f, photo.getEndTime(), 1e-4f);
        // The aspect ratio comes from the referenced asset, 400x300, and not from the
        // composition's 720x1280.
        assertEquals(400 / 300f, photo.getAspectRatio(), 1e-4f);
        assertEquals("ReplaceableText1", text.getName());
        assertEquals(1f, text.getStartTime(), 1e-4f);
        // Asset image_2 is 600x200, so 600 / 200 = 3.
        assertEquals(3f, text.getAspectRatio(), 1e-4f);

        MediaObject media = new MediaObject(TestMedia.png(tmp.getRoot(), "photo.png", 400, 300, Color.RED).getAbsolutePath());
        photo.setMediaObject(media);
        String backgroundPath = TestMedia.png(tmp.getRoot(), "bg.png", 72, 128, Color.BLUE).getAbsolutePath();
        background.setPath(backgroundPath);
        // The clone holds its own media object with the same path, while the original keeps the
        // instance it was given.
        AEFragmentInfo copy = info.clone();
        assertSame(media, info.getLayers().get(1).getMediaObject());
        assertNotSame(media, copy.getLayers().get(1).getMediaObject());
        assertEquals(media.getMediaPath(), copy.getLayers().get(1).getMediaObject().getMediaPath());
        assertEquals(backgroundPath, copy.getLayers().get(0).getPath());
    }

    @Test
    public void aCustomTextEndStretchesTheFragmentAndShiftsLaterFrames() throws Exception {
        // Asks for the only custom text, matched to the replaceable text layer, to end at 3 s.
        AEFragmentInfo info = AEFragmentUtils.loadSync(stream(TEMPLATE),
                Collections.singletonList(new AECustomTextInfo(3f)), 0);

        // The text ends at 3 s, so every frame after the text's start moves by 31 frames.
        assertEquals(3f, info.getDuration(), 1e-4f);
        List<AEFragmentInfo.LayerInfo> layers = info.getLayers();
        assertEquals("photo", layers.get(1).getName());
        // The photo starts at frame 15, before the text's start at frame 30, so its start is not
        // shifted.
        assertEquals(0.5f, layers.get(1).getStartTime(), 1e-4f);
        // The photo's end frame 45 plus 31 gives 76 frames, about 2.533 s.
        assertEquals(76 / 30f, layers.get(1).getEndTime(), 1e-4f);
        assertEquals(1f, layers.get(2).getStartTime(), 1e-4f);
        assertEquals(3f, layers.get(2).getEndTime(), 1e-4f);
    }

    @Test
    public void timelineRendersTheCompositionAtItsScaledProgress() throws Exception {
        AEFragmentInfoImpl info = (AEFragmentInfoImpl) AEFragmentUtils.loadSync(stream(TEMPLATE));
        // 1 s of the 2 s fragment at 3 s: it ends at 4 s and plays the first half.
        AEFragTimeLine timeline = new AEFragTimeLine(info, 3f, 1f, false);
        // The end is the 3 s start plus the 1 s length.
        assertEquals(4f, timeline.getEndTime(), 0f);
        // The renderer must be created before getRenderer is used below.
        timeline.createRenderer(RuntimeEnvironment.getApplication(), false);
        final List<String> shown = new ArrayList<>();
        // Records the id of each asset the renderer asks for and returns null, so the test sees
        // which layers are active without drawing any image.
        timeline.getRenderer().setImageDelegate(new ImageDelegate() {
            @Override
            public Source fetchImage(ImageAsset asset) {
                shown.add(asset.getId());
                return null;
            }

            @Override
            public Source fetchBackground(ImageAsset asset) {
                return fetchImage(asset);
            }

            @Override
            public void reset() {
            }
        });
        // 72x128 is a tenth of the 720x1280 composition and keeps its aspect.
        Canvas canvas = new Canvas(Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));

        // A negative progress gives frame 0, where only the background (frames 0-60) is active.
        timeline.render(canvas, -0.5f); // before: the first frame
        assertEquals(Collections.singletonList("image_1"), shown);
        shown.clear();
        // The timeline plays 1 s, that is 30 frames, so progress 0.6 is frame 0.6 x 30 = 18,
        // inside the photo's frames 15-45.
        timeline.render(canvas, 0.6f); // inside: frame 18
        // Assets are fetched in the template's layer order (photo, then background), not in the
        // start-sorted order of getLayers.
        assertEquals(Arrays.asList("image_0", "image_1"), shown);
        shown.clear();
        // A progress of 1.6 gives 1.6 x 30 = 48, which is past the photo's end at frame 45 and
        // inside the text's frames 30-60.
        timeline.render(canvas, 1.6f); // after: frame 48, past the photo
        assertEquals(Arrays.asList("image_1", "image_2"), shown);
    }

    @Test
    public void aBadTemplateIsRefused() throws Exception {
        try {
            // A truncated layer array must make the synchronous load throw.
            AEFragmentUtils.loadSync(stream("{\"fr\":30,\"layers\":["));
            fail();
        } catch (InvalidArgumentException expected) {
        }
        // One-element arrays let the anonymous listener hand its results back to the test.
        final int[] code = {0};
        final AEFragmentInfo[] loaded = {null};
        AEFragmentUtils.load(stream("not a template"), new AEFragmentUtils.AEFragmentListener() {
            @Override
            public void onLoadComplete(AEFragmentInfo info) {
                loaded[0] = info;
            }

            @Override
            public void onLoadFailed(int errCode, String msg) {
                code[0] = errCode;
            }
        });
        // Polls for up to 500 x 10 ms = 5 s, idling the main looper so any tasks posted to it run,
        // and stops once an error code arrives.
        for (int i = 0; i < 500 && code[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The asynchronous load reports this code for text that is not a template, and never calls
        // onLoadComplete.
        assertEquals(VirtualVideo.RESULT_EDITOR_NO_MEDIA, code[0]);
        assertNull(loaded[0]);
    }
}
