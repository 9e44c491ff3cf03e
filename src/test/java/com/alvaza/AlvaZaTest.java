/*
 * Tests the AlvaZa entry points under Robolectric: starting the SDK and its app key check, font
 * registration, allocation of custom filter ids, marshalling of custom filter uniforms, and
 * MediaObject reading size, type and duration from real files. Most tests call
 * TestMedia.initialize, which starts the SDK only when it is not already started, so the tests do
 * not depend on their order. setUp supplies the application context and its cache directory, where
 * the tests write their input files.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.alvaza.customFilter.UniformValue;
import com.alvaza.exception.InitializeException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.filter.custom.CustomFilter;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VisualCustomFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlvaZaTest {

    private Context context;
    private File dir;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Fonts, shader files and images for these tests are written to the app's cache directory.
        dir = context.getCacheDir();
    }

    @Test
    public void initializeStartsTheSdkOnceAndNeedsAnAppKey() throws Exception {
        // Clears the static flag by reflection, because another test may already have started the
        // SDK, and the empty-key check below is only reached while the flag is false.
        ReflectionHelpers.setStaticField(AlvaZa.class, "initialized", false);
        File root = new File(dir, "root");
        try {
            // An empty app key throws InitializeException and leaves the SDK not started.
            AlvaZa.initialize(context, root.getAbsolutePath(), "", "secret", true);
            fail("an empty app key must be refused");
        } catch (InitializeException expected) {
            assertFalse(AlvaZa.isInitialized());
        }
        AlvaZa.initialize(context, root.getAbsolutePath(), "key", "secret", true);
        assertTrue(AlvaZa.isInitialized());
        // A successful start creates a temp folder under the given root.
        assertTrue(new File(root, "temp").isDirectory());
        // Once started, another call with an empty key neither throws nor clears the started
        // state.
        AlvaZa.initialize(context, root.getAbsolutePath(), "", "secret", true);
        assertTrue(AlvaZa.isInitialized());
        AlvaZa.recycle();
    }

    @Test
    public void theLicenceRefusesTheAppKey() throws Exception {
        TestMedia.initialize(context);
        // The SDK accepted "key" at startup, yet checkAppKey returns false for it.
        assertFalse(AlvaZa.checkAppKey(context));
    }

    @Test
    public void fontsAreRegisteredFromExistingFilesOnly() throws Exception {
        // A TrueType file copied from the test classpath.
        File font = TestMedia.font(dir);
        AlvaZa.registerTTF("roboto", font.getAbsolutePath());
        // Registering a nonexistent path or a zero-byte file does not throw, but getTTF returns
        // null for both names, so only a readable, non-empty font is kept.
        AlvaZa.registerTTF("missing", new File(dir, "none.ttf").getAbsolutePath());
        File empty = new File(dir, "empty.ttf");
        empty.createNewFile();
        AlvaZa.registerTTF("empty", empty.getAbsolutePath());
        assertEquals(font.getAbsolutePath(), AlvaZa.getTTF("roboto"));
        assertNull(AlvaZa.getTTF("missing"));
        assertNull(AlvaZa.getTTF("empty"));
        // getTTFace takes a file path, not a registered name.
        assertNotNull(AlvaZa.getTTFace(font.getAbsolutePath()));
    }

    @Test
    public void customFiltersGetIdsUntilUnregistered() throws Exception {
        TestMedia.initialize(context);
        VisualCustomFilter first = new VisualCustomFilter().setName("first");
        VisualCustomFilter second = new VisualCustomFilter().setName("second");
        // Ids are 512 or higher, and registering the same filter object again returns the same id
        // instead of a new one.
        int id = AlvaZa.registerCustomFilter(context, first);
        assertTrue(id >= 512);
        assertEquals(id, AlvaZa.registerCustomFilter(context, first));
        int secondId = AlvaZa.registerCustomFilter(context, second);
        assertTrue(secondId != id);
        assertTrue(AlvaZa.unregisterCustomFilter(id));
        // An id that was already removed gives false, so each id can be removed only once.
        assertFalse(AlvaZa.unregisterCustomFilter(id));
        // A third filter takes a free id, not the second's; the file form does the same.
        int thirdId = AlvaZa.registerCustomFilter(context, new VisualCustomFilter().setName("third"));
        assertTrue(thirdId != secondId);
        assertTrue(AlvaZa.unregisterCustomFilter(secondId));
        assertTrue(AlvaZa.unregisterCustomFilter(thirdId));
        File file = new File(dir, "filter.frag");
        Files.write(file.toPath(), "void main() {}".getBytes());
        String shader = file.getAbsolutePath();
        // The same shader path registered twice is not asserted to share an id; after fileId is
        // freed, the next id must still differ from secondFileId, which stays registered.
        int fileId = AlvaZa.registerCustomFilter(context, shader);
        int secondFileId = AlvaZa.registerCustomFilter(context, shader);
        assertTrue(AlvaZa.unregisterCustomFilter(fileId));
        int thirdFileId = AlvaZa.registerCustomFilter(context, shader);
        assertTrue(thirdFileId != secondFileId);
        assertTrue(AlvaZa.unregisterCustomFilter(secondFileId));
        assertTrue(AlvaZa.unregisterCustomFilter(thirdFileId));
        // Returns true here even though every id above was already removed.
        assertTrue(AlvaZa.unregisterAllCustomFilters());
    }

    @Test
    public void customFilterUniformValuesGoToTheEngine() {
        UniformValue value = new UniformValue(0, 1000, 7);
        CustomFilter filter = (CustomFilter) EnhanceVideoEditor.createCustomFilter()
                .setUniform("strength", new UniformValue[]{value}, false);
        // The bytes change after setValue(9), so marshall reads the uniform's current value at
        // each call.
        byte[] seven = filter.marshall();
        value.setValue(9);
        assertFalse(Arrays.equals(seven, filter.marshall()));
    }

    @Test
    public void mediaObjectTakesItsFactsFromTheFile() throws Exception {
        TestMedia.initialize(context);
        // A 320x240 PNG is detected as an image, and its size is read from the file.
        MediaObject image = new MediaObject(TestMedia.png(dir, "a.png", 320, 240, Color.RED).getAbsolutePath());
        assertEquals(MediaType.MEDIA_IMAGE_TYPE, image.getMediaType());
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());

        // The video needs a context; the bundled clip is 64x48 and about 2 s long.
        MediaObject video = new MediaObject(context, TestMedia.mp4(dir).getAbsolutePath());
        assertEquals(MediaType.MEDIA_VIDEO_TYPE, video.getMediaType());
        assertEquals(64, video.getWidth());
        assertEquals(48, video.getHeight());
        assertEquals(2f, video.getIntrinsicDuration(), 0.1f);

        // An end of 5 s, past the clip's end, is clamped to the intrinsic duration.
        video.setTimeRange(0.5f, 5f);
        assertEquals(0.5f, video.getTrimStart(), 0f);
        assertEquals(video.getIntrinsicDuration(), video.getTrimEnd(), 0f);
        video.setSpeed(2f);
        // Duration is (trimEnd - trimStart) / speed, e.g. (2 - 0.5) / 2 = 0.75 s.
        assertEquals((video.getIntrinsicDuration() - 0.5f) / 2f, video.getDuration(), 0.001f);
        video.setFlipType(FlipType.FLIP_TYPE_VERTICAL);
        assertEquals(FlipType.FLIP_TYPE_VERTICAL, video.getFlipType());
        // For an image, a timeline range of 1..4 sets its intrinsic duration to the 3 s span.
        image.setTimelineRange(1f, 4f);
        assertEquals(3f, image.getIntrinsicDuration(), 0f);
        // After changeFilter the image has exactly one filter.
        image.changeFilter(65537);
        assertEquals(1, image.getFilterList().size());

        try {
            // A path to a nonexistent image throws InvalidArgumentException.
            new MediaObject(new File(dir, "missing.png").getAbsolutePath());
            fail("a missing image is not media");
        } catch (InvalidArgumentException expected) {
        }
    }
}
