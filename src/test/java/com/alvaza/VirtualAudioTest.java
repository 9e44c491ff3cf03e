/*
 * Exercises VirtualAudio under Robolectric: each test writes WAV inputs into the app cache
 * directory through TestMedia, adds them as music tracks, and then drives playback, export or
 * cadence analysis. Callbacks posted to the paused main looper run only when a test calls idle, so
 * prepared, completion and export-start checks come after an idle. The export test that clears
 * AlvaZa's static initialized flag restores it in a finally block, so later tests see a started
 * SDK.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AudioConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualAudioTest {

    private Context context;
    private File dir;
    private VirtualAudio audio;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = context.getCacheDir();
        // Every test builds its WAV files through TestMedia, so it is set up before the
        // VirtualAudio under test is made.
        TestMedia.initialize(context);
        audio = new VirtualAudio(context);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only tasks
     * already due, such as the prepared callback that build posts.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Writes a WAV of the given number of seconds into the cache directory and returns the
     * absolute path that addMusic takes.
     */
    private String wav(String name, int seconds) throws Exception {
        return TestMedia.wav(dir, name, seconds).getAbsolutePath();
    }

    /**
     * Counts prepared and completion callbacks and keeps the last reported position; position
     * starts at -1, so a value of -1 means no report arrived.
     */
    private static class Playback extends VirtualVideoView.VideoViewListener {
        int prepared, completions;
        float position = -1;

        @Override
        public void onPlayerPrepared() {
            prepared++;
        }

        @Override
        public void onPlayerCompletion() {
            completions++;
        }

        @Override
        public void onGetCurrentPosition(float value) {
            position = value;
        }
    }

    /**
     * end is an Integer so that null marks an export that has not ended; onExporting answers true
     * at every progress report.
     */
    private static class Export implements ExportListener {
        boolean started;
        Integer end;

        @Override
        public void onExportStart() {
            started = true;
        }

        @Override
        public boolean onExporting(int current, int total) {
            return true;
        }

        @Override
        public void onExportEnd(int result) {
            end = result;
        }
    }

    @Test
    public void originalAndMusicTracksMixAndPlayToTheEndOfTheLonger() throws Exception {
        // The true flag makes the voice the original track, so setOriginalMixFactor reaches it and
        // setMusicMixFactor reaches the song, as the next asserts check.
        Music original = audio.addMusic(wav("voice.wav", 2), true);
        Music music = audio.addMusic(wav("song.wav", 3), false);
        audio.setOriginalMixFactor(30);
        audio.setMusicMixFactor(80);
        assertEquals(30, original.getMixFactor());
        assertEquals(80, music.getMixFactor());

        Playback playback = new Playback();
        audio.setOnPlaybackListener(playback);
        audio.build();
        idle(0);
        assertEquals(1, playback.prepared);
        // The duration is that of the longer track: a 2 s voice and a 3 s song give 3 s.
        assertEquals(3f, audio.getDuration(), 0f);

        audio.start();
        idle(1000);
        // After 1000 ms of looper time the player sits at 1 s within 0.02; the listener's last
        // reported value is held to a looser 0.05 s.
        assertEquals(1f, audio.getCurrentPosition(), 0.02f);
        assertEquals(1f, playback.position, 0.05f);
        audio.pause();
        // Seeking while paused moves the position exactly; idling 600 ms from 2.5 s then runs past
        // the 3 s end, which stops playback with one completion.
        audio.seekTo(2.5f);
        assertEquals(2.5f, audio.getCurrentPosition(), 0f);
        audio.start();
        idle(600);
        assertFalse(audio.isPlaying());
        assertEquals(1, playback.completions);
        audio.cleanUp();
    }

    @Test
    public void aFileThatIsNotAudioIsRefused() throws Exception {
        try {
            // none.wav is never written, so addMusic must throw InvalidArgumentException.
            audio.addMusic(new File(dir, "none.wav").getAbsolutePath());
            fail("a missing file must be refused");
        } catch (InvalidArgumentException expected) {
        }
    }

    @Test
    public void theLicenceRefusesTheExportAndASecondExportIsTurnedAway() throws Exception {
        audio.addMusic(wav("song.wav", 1));
        File dst = new File(dir, "out/mix.wav");
        AudioConfig config = new AudioConfig().setAudioEncodingParameters(2, 44100, 128000);
        Export first = new Export();
        Export second = new Export();
        audio.export(context, dst.getAbsolutePath(), config, first);
        // The first export is still pending, so this call ends the second listener at once with
        // -2, with no idle needed.
        audio.export(context, dst.getAbsolutePath(), config, second);
        assertEquals(Integer.valueOf(-2), second.end);
        // Without a listener a second export is turned away too, and the first stays cancellable.
        audio.export(context, dst.getAbsolutePath(), config, null);

        // Only after idling does the first export start and then end with -2002, leaving no file
        // at the destination.
        idle(1000);
        assertTrue(first.started);
        assertEquals(Integer.valueOf(-2002), first.end);
        assertFalse(dst.exists());
    }

    @Test
    public void exportBeforeTheSdkStartsEndsAtOnce() throws Exception {
        audio.addMusic(wav("song.wav", 1));
        Export export = new Export();
        // With the flag cleared, export ends synchronously with -10 and never calls onExportStart;
        // the finally block puts the flag back even if export throws.
        ReflectionHelpers.setStaticField(AlvaZa.class, "initialized", false);
        try {
            audio.export(context, new File(dir, "mix.wav").getAbsolutePath(), new AudioConfig(), export);
        } finally {
            ReflectionHelpers.setStaticField(AlvaZa.class, "initialized", true);
        }
        assertEquals(Integer.valueOf(-10), export.end);
        assertFalse(export.started);
    }

    @Test
    public void cadenceTimesOfAllTracksComeBackOnTheTimelineInOrder() throws Exception {
        audio.addMusic(wav("beats3.wav", 3));
        // The expected list merges the first track's beats at 0, 1 and 2 s with this track's at
        // 0.5 and 1.5 s, sorted on the timeline.
        audio.addMusic(wav("beats2.wav", 2), 0.5f, 2.5f, 100, 1f, false);
        // A one-element array holds the callback's result because the lambda may capture only
        // effectively final locals.
        final List<?>[] times = new List<?>[1];
        audio.getCadenceTime(result -> times[0] = result);
        // Polls up to 500 times, sleeping 10 ms and running due main-looper tasks each time, so a
        // result delivered through the looper arrives within about 5 s.
        for (int i = 0; i < 500 && times[0] == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertNotNull(times[0]);
        assertEquals(Arrays.asList(0f, 0.5f, 1f, 1.5f, 2f), times[0]);
    }
}
