/*
 * Tests Music clips and MusicPlayer against generated WAV files. The Music test checks that the
 * duration comes from the file and follows trimming, and that every setting survives both a Parcel
 * round trip and clone. The player tests move Robolectric's main-looper clock with idle(ms), so
 * the playback position advances in virtual time; they cover pause, seek, the completion callback,
 * auto-repeat, a speed set before any source, and a nonexistent source.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import com.alvaza.models.MusicFilterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private Context context;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = context.getCacheDir();
        TestMedia.initialize(context);
    }

    /**
     * Advances the main looper's virtual clock by ms and runs the tasks that fall due; after
     * start, idle(500) puts the position at 0.5 s.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void musicTakesItsLengthFromTheFileAndKeepsItsSettingsThroughParcelAndClone() throws Exception {
        File wav = TestMedia.wav(dir, "song.wav", 3);
        Music music = VirtualVideo.createMusic(wav.getAbsolutePath());
        assertEquals(3f, music.getDuration(), 0.01f);
        music.setTimeRange(0.5f, 2.5f);
        music.setMixFactor(60);
        music.setFadeInOut(0.5f, 1f);
        music.setMusicFilter(MusicFilterType.MUSIC_FILTER_CUSTOM, 1.7f);
        // A trim of 0.5..2.5 leaves 2.5 - 0.5 = 2 s.
        assertEquals(2f, music.getDuration(), 0.001f);

        Parcel parcel = Parcel.obtain();
        music.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        // The same checks run on the parcel copy and on a clone, so both paths must carry every
        // field.
        for (Music copy : new Music[]{Music.CREATOR.createFromParcel(parcel), music.clone()}) {
            assertEquals(wav.getAbsolutePath(), copy.getMusicPath());
            assertEquals(3f, copy.getIntrinsicDuration(), 0.01f);
            assertEquals(0.5f, copy.getTrimStart(), 0f);
            assertEquals(2.5f, copy.getTrimEnd(), 0f);
            assertEquals(60, copy.getMixFactor());
            assertEquals(0.5f, copy.getFadeIn(), 0f);
            assertEquals(1f, copy.getFadeOut(), 0f);
            assertEquals(MusicFilterType.MUSIC_FILTER_CUSTOM, copy.getMusicFilter());
            // A strength set as 1.7 comes back as 1 in both copies.
            assertEquals(1f, copy.getFilterStrength(), 0f);
        }
        parcel.recycle();

        // A reversed range, with start after end, restores the full 3 s instead of giving a
        // negative length.
        music.setTimeRange(2.5f, 0.5f);
        assertEquals(3f, music.getDuration(), 0.01f);
    }

    @Test
    public void musicPlayerPlaysPausesSeeksCompletesAndRepeats() throws Exception {
        File wav = TestMedia.wav(dir, "player.wav", 2);
        MusicPlayer player = new MusicPlayer(context);
        // A one-element array, so the lambda can increment a counter the test reads later.
        final int[] completions = {0};
        player.setOnCompletionListener(() -> completions[0]++);
        player.setDataSource(wav.getAbsolutePath());
        assertTrue(player.prepare());

        player.start();
        idle(500);
        assertTrue(player.isPlaying());
        assertEquals(0.5f, player.getCurrentPostion(), 0.02f);
        player.pause();
        idle(300);
        // Paused for 300 ms, the position stays at 0.5.
        assertEquals(0.5f, player.getCurrentPostion(), 0.02f);
        player.seekTo(1.5f);
        player.start();
        // From 1.5 s, 600 ms would pass the 2 s end; playback stops exactly at 2, and the
        // completion listener fires once.
        idle(600);
        assertFalse(player.isPlaying());
        assertEquals(2f, player.getCurrentPostion(), 0f);
        assertEquals(1, completions[0]);

        player.setAutoRepeat(true);
        player.start();
        // With auto-repeat on, starting at the end and running 2500 ms wraps round to 0.5 s, and
        // no completion is counted while it repeats.
        idle(2500);
        assertTrue(player.isPlaying());
        assertEquals(0.5f, player.getCurrentPostion(), 0.02f);
        assertEquals(1, completions[0]);
        player.release();
    }

    @Test
    public void speedBeforeAnySourceDoesNotStopThePlayer() throws Exception {
        File wav = TestMedia.wav(dir, "later.wav", 2);
        MusicPlayer player = new MusicPlayer(context);
        // A speed set before any source does not throw, and the position after 500 ms is 0.5, not
        // 1.0, so that speed is not applied to the later source.
        player.setSpeed(2f);
        player.setDataSource(wav.getAbsolutePath());
        assertTrue(player.prepare());
        player.start();
        idle(500);
        assertEquals(0.5f, player.getCurrentPostion(), 0.02f);
        player.release();
    }

    @Test
    public void aMissingFileLeavesThePlayerWithoutASource() throws Exception {
        MusicPlayer player = new MusicPlayer(context);
        player.setDataSource(new File(dir, "none.wav").getAbsolutePath());
        // With a nonexistent file as the source, setTimeRange and setVolume both return false.
        assertFalse(player.setTimeRange(0f, 1f));
        assertFalse(player.setVolume(0.5f));
        player.release();
    }
}
