/*
 * Tests the export helpers (reverse, fast joining of clips, compression and background-music
 * extraction) by driving them on the Robolectric main looper and recording each listener callback
 * as text in one events list. Both listeners write progress only once, so a run compares as a
 * short fixed string such as start, progress, end. Each test gets a generated MP4 clip from setUp
 * and later idles the main looper for a set time so queued editor work can run. Further tests
 * cancel a compression part way through and start a second compression while the first is still
 * pending.
 */
package com.alvaza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvaza.TestMedia;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VideoConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private String clip;
    /**
     * Shared by both listeners; tests clear it between phases so that each phase compares only its
     * own events.
     */
    private final List<String> events = new ArrayList<>();

    private final ExportListener exportListener = new ExportListener() {
        public void onExportStart() {
            events.add("start");
        }

        // Progress is logged once however many calls arrive, which keeps the event string stable.
        public boolean onExporting(int current, int total) {
            if (!events.contains("progress")) {
                events.add("progress");
            }
            return true;
        }

        public void onExportEnd(int result) {
            events.add("end " + result);
        }
    };

    private final ExportUtils.CompressVideoListener compressListener = new ExportUtils.CompressVideoListener() {
        public void onCompressStart() {
            events.add("start");
        }

        public void onProgress(int progress, int duration) {
            if (!events.contains("progress")) {
                events.add("progress");
            }
        }

        public void onCompressComplete(String compressedVideoPath) {
            // Only the file name is logged, because the full path depends on the temporary folder.
            events.add("complete " + new File(compressedVideoPath).getName());
        }

        public void onCompressError(int ret) {
            events.add("error " + ret);
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        clip = TestMedia.mp4(tmp.getRoot()).getAbsolutePath();
    }

    private File out(String name) {
        return new File(tmp.getRoot(), name);
    }

    private void runEditor() {
        // Advances the main looper's clock by 1 s and runs the tasks that fall due, which is
        // enough for these short clips to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void reverseAndFastSaveRunToTheEndAndWriteTheFile() throws Exception {
        File reversed = out("reversed.mp4");
        ExportUtils.reverseSave(context, clip, reversed.getAbsolutePath(), new VideoConfig(), exportListener);
        runEditor();
        // A result of 0 is what a finished export reports here.
        assertEquals("[start, progress, end 0]", events.toString());
        assertTrue(reversed.length() > 0);

        events.clear();
        File joined = out("joined.mp4");
        ExportUtils.fastSave(context, joined.getAbsolutePath(), exportListener, new MediaObject(clip), new MediaObject(clip));
        runEditor();
        assertEquals("[start, progress, end 0]", events.toString());
        assertTrue(joined.length() > 0);
    }

    @Test
    public void compressAndMusicExportRunToTheEndAndWriteTheFile() throws Exception {
        File small = out("small.mp4");
        ExportUtils.compressVideo(context, clip, small.getAbsolutePath(),
                new ExportUtils.CompressConfig(1, false, false, 0, 32, 24, null), compressListener);
        runEditor();
        assertEquals("[start, progress, complete small.mp4]", events.toString());
        assertTrue(small.length() > 0);

        events.clear();
        File music = out("music.m4a");
        String song = TestMedia.wav(tmp.getRoot(), "song.wav", 3).getAbsolutePath();
        ExportUtils.getBackgroundMusicWithVideo(context, song, 1, 1, music.getAbsolutePath(), new VideoConfig(), compressListener);
        runEditor();
        assertEquals("[start, progress, complete music.m4a]", events.toString());
        assertTrue(music.length() > 0);

        events.clear();
        // A source file that does not exist fails at once, before any idling, with no start event.
        ExportUtils.getBackgroundMusicWithVideo(context, out("none.wav").getAbsolutePath(), music.getAbsolutePath(), null, compressListener);
        assertEquals("[error " + ExportUtils.CompressVideoListener.OPEN_VIDEO_FAILED + "]", events.toString());
    }

    @Test
    public void cancelCompressEndsTheCompressionEarly() throws Exception {
        File small = out("small.mp4");
        ExportUtils.compressVideo(context, clip, small.getAbsolutePath(),
                new ExportUtils.CompressConfig(1, false, false, 0, 0, 0, null), compressListener);
        // 100 ms of work lets start and progress fire before the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ExportUtils.cancelCompress();
        runEditor();
        // After the cancel, no completion event follows and no output file is left behind.
        assertEquals("[start, progress]", events.toString());
        assertFalse(small.exists());
    }

    @Test
    public void aCompressionStartedDuringAnotherRunsToTheEnd() throws Exception {
        File first = out("first.mp4");
        File second = out("second.mp4");
        ExportUtils.CompressConfig config = new ExportUtils.CompressConfig(1, false, false, 0, 0, 0, null);
        ExportUtils.compressVideo(context, clip, first.getAbsolutePath(), config, compressListener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second compression starts while the first is still pending after 100 ms.
        ExportUtils.compressVideo(context, clip, second.getAbsolutePath(), config, compressListener);
        runEditor();
        // Checks membership rather than the whole list, because both runs write to the same events
        // list in an order that is not fixed.
        assertTrue(events.contains("complete first.mp4"));
        assertTrue(events.contains("complete second.mp4"));
        assertTrue(second.length() > 0);
    }
}
