/*
 * Exercises VirtualVideo timelines and their VirtualVideoView preview under Robolectric. Images
 * and clips written by TestMedia into a temporary folder become scene media, scenes join a
 * VirtualVideo, and build binds it to a view whose listener appends to the shared events list.
 * Tests read timing from idle, which advances the main looper, and read frames through colourAt,
 * which takes snapshots on a worker thread because getSnapshot throws on the main thread. Live
 * edits such as music, effects and captions are pushed to a built view and checked through the
 * view's duration. The notInitialized helper clears AlvaZa's static flag so build and export take
 * their not-started path.
 */
package com.alvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.SnapshotOnMainThreadException;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.Scene;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VirtualVideoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    /**
     * Filled by the view listener in call order with "prepared", "completion" or "error " plus the
     * what code; tests read its first or last entry.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
    }

    /**
     * Writes a 64 by 36 image of one colour into the temporary folder and returns its absolute
     * path.
     */
    private String png(String name, int color) throws Exception {
        return TestMedia.png(tmp.getRoot(), name, 64, 36, color).getAbsolutePath();
    }

    /** A timeline of one red still image lasting 3 s. */
    private VirtualVideo stillTimeline() throws Exception {
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(png("red.png", Color.RED)).setIntrinsicDuration(3);
        return new VirtualVideo().addScene(scene);
    }

    /**
     * Sets up an Activity, makes the new view its content and hooks a listener that records each
     * callback into events; onPlayerError returns true after recording.
     */
    private VirtualVideoView viewInActivity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        view.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            public void onPlayerPrepared() {
                events.add("prepared");
            }

            public boolean onPlayerError(int what, int extra, String msg) {
                events.add("error " + what);
                return true;
            }

            public void onPlayerCompletion() {
                events.add("completion");
            }

            public void onGetCurrentPosition(float value) {
            }
        });
        return view;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The colour in the middle of a snapshot of the timeline, taken off the main thread. */
    private int colourAt(VirtualVideo video, float time) throws Exception {
        // A 32 by 18 bitmap is filled by getSnapshot on a new thread and read at its centre, (16,
        // 9), only after join; the boolean that getSnapshot returns is ignored here.
        Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        Thread worker = new Thread(() -> video.getSnapshot(context, time, bitmap));
        worker.start();
        worker.join();
        return bitmap.getPixel(16, 9);
    }

    /** A red image for 2 s, a blue one for 3.5 s and the 2 s clip, added to these scenes in turn. */
    private VirtualVideo redBlueClip(Scene red, Scene blue, Scene clip) throws Exception {
        red.addMedia(png("red.png", Color.RED)).setIntrinsicDuration(2);
        blue.addMedia(png("blue.png", Color.BLUE)).setIntrinsicDuration(3.5f);
        clip.addMedia(TestMedia.mp4(tmp.getRoot()).getAbsolutePath());
        VirtualVideo video = new VirtualVideo();
        // The LinkedHashSet keeps order but drops repeats: passing one scene three times adds it
        // once with all three media, while three distinct scenes are added as red, blue, clip.
        for (Scene scene : new LinkedHashSet<>(Arrays.asList(red, blue, clip))) {
            video.addScene(scene);
        }
        return video;
    }

    private void notInitialized() {
        // Sets the private static flag through reflection, since the tests need build and export
        // to see an SDK that has not started.
        ReflectionHelpers.setStaticField(AlvaZa.class, "initialized", false);
    }

    @Test
    public void timelineDurationFollowsItsScenes() throws Exception {
        VirtualVideo video = new VirtualVideo();
        Scene stills = VirtualVideo.createScene();
        stills.addMedia(png("red.png", Color.RED)).setIntrinsicDuration(1.5f);
        stills.addMedia(png("blue.png", Color.BLUE)).setIntrinsicDuration(2.5f);
        Scene clip = VirtualVideo.createScene();
        clip.addMedia(TestMedia.mp4(tmp.getRoot()).getAbsolutePath());
        video.addScene(stills).addScene(clip);
        Music music = video.addMusic(TestMedia.wav(tmp.getRoot(), "song.wav", 3).getAbsolutePath(), 0, 3, 50);
        assertEquals(3f, music.getIntrinsicDuration(), 0.01f);
        // The first scene shows its two images in turn, 1.5 + 2.5 s, and the clip adds 2 s, 6 s in
        // all; the 3 s music does not lengthen it.
        assertEquals(1.5f + 2.5f + 2f, video.getDuration(), 0.1f);

        try {
            // The missing file is never created, so addMedia throws InvalidArgumentException.
            clip.addMedia(new File(tmp.getRoot(), "missing.mp4").getAbsolutePath());
            fail("a missing file is not media");
        } catch (InvalidArgumentException expected) {
        }
        try {
            // The PNG exists but is not audio, so addMusic still throws InvalidArgumentException.
            video.addMusic(png("not-music.png", Color.GREEN), 0, 1, 50);
            fail("an image is not music");
        } catch (InvalidArgumentException expected) {
        }
    }

    @Test
    public void previewPreparesPlaysSeeksAndCompletes() throws Exception {
        VirtualVideoView view = viewInActivity();
        VirtualVideo video = stillTimeline();
        video.build(view);
        // idle(0) delivers the prepared callback that build posts; the preview's duration is the
        // still's 3 s.
        idle(0);
        assertEquals("prepared", events.get(0));
        assertEquals(3f, view.getDuration(), 0.001f);

        view.start();
        idle(1000);
        assertTrue(view.isPlaying());
        assertEquals(1f, view.getCurrentPosition(), 0.02f);
        view.pause();
        // Seeking while paused leaves the view paused and moves the position exactly to 2.5 s.
        view.seekTo(2.5f);
        assertFalse(view.isPlaying());
        assertEquals(2.5f, view.getCurrentPosition(), 0.001f);
        view.start();
        // From 2.5 s, 600 ms runs past the 3 s end, so completion is the last event and playback
        // has stopped.
        idle(600);
        assertEquals("completion", events.get(events.size() - 1));
        assertFalse(view.isPlaying());
    }

    @Test
    public void previewPlaysTheScenesInTurnWithTheirTransition() throws Exception {
        Scene red = VirtualVideo.createScene();
        // The 0.5 s overlap on the red scene starts blue before red ends: 2 + 3.5 + 2 - 0.5 = 7 s,
        // the duration checked below.
        red.setTransition(TransitionType.TRANSITION_OVERLAP, null).setDuration(0.5f);
        VirtualVideo video = redBlueClip(red, VirtualVideo.createScene(), VirtualVideo.createScene());
        VirtualVideoView view = viewInActivity();
        video.build(view);
        idle(0);
        assertEquals(7f, video.getDuration(), 0.01f);
        assertEquals(video.getDuration(), view.getDuration(), 0.01f);
        // From 5.5 s, 1.6 s of idling passes the 7 s end; the position then reads 7 s.
        view.seekTo(5.5f);
        assertEquals(5.5f, view.getCurrentPosition(), 0.001f);
        view.start();
        idle(1600);
        assertEquals("completion", events.get(events.size() - 1));
        assertEquals(7f, view.getCurrentPosition(), 0.01f);
        // The blue scene starts half a second before the red one ends; the clip shows a plain frame.
        assertEquals(Color.RED, colourAt(video, 1f));
        assertEquals(Color.BLUE, colourAt(video, 3.5f));
        // Red covers 0 to 2 s, blue 1.5 to 5 s and the clip 5 to 7 s, so 6 s falls inside the
        // clip.
        assertEquals(Color.DKGRAY, colourAt(video, 6f));
    }

    @Test
    public void aLinearSceneShowsItsMediaInTurn() throws Exception {
        Scene scene = VirtualVideo.createScene();
        // Passing one scene three times puts all media into that scene, which plays them one after
        // another with no overlap.
        VirtualVideo video = redBlueClip(scene, scene, scene);
        VirtualVideoView view = viewInActivity();
        video.build(view);
        idle(0);
        // The clip plays its 2 s after the images' 5.5 s.
        assertEquals(7.5f, view.getDuration(), 0.01f);
        assertEquals(Color.RED, colourAt(video, 1f));
        // The red image covers 0 to 2 s and the blue 2 to 5.5 s, so 5 s is blue and 6 s falls
        // inside the clip.
        assertEquals(Color.BLUE, colourAt(video, 5f));
        assertEquals(Color.DKGRAY, colourAt(video, 6f));
    }

    @Test
    public void previewReportsAnSdkThatIsNotStarted() throws Exception {
        VirtualVideoView view = viewInActivity();
        VirtualVideo video = stillTimeline();
        notInitialized();
        video.build(view);
        // The error reaches the listener without idling, as the first event, carrying
        // WHAT_EDITOR_NO_INITIALIZED.
        assertEquals("error " + VirtualVideo.WHAT_EDITOR_NO_INITIALIZED, events.get(0));
    }

    @Test
    public void liveEditsReachTheBuiltPreview() throws Exception {
        VirtualVideoView view = viewInActivity();
        VirtualVideo video = stillTimeline();
        video.build(view);
        idle(0);
        assertEquals(3f, view.getDuration(), 0.001f);

        Music music = VirtualVideo.createMusic(TestMedia.wav(tmp.getRoot(), "song.wav", 5).getAbsolutePath());
        // The music's 0 to 4 s range outlasts the 3 s still, so after updateMusic the preview
        // lasts 4 s; clearing the music brings it back to 3 s.
        music.setTimelineRange(0, 4);
        video.addMusic(music);
        video.updateMusic(view);
        assertEquals(4f, view.getDuration(), 0.001f);
        video.clearMusic().updateMusic(view);
        assertEquals(3f, view.getDuration(), 0.001f);

        // An effect over 0 to 6 s stretches the preview to 6 s, and clearEffects returns it to the
        // still's 3 s.
        video.addEffect(new EffectInfo(65537).setTimelineRange(0, 6));
        video.updateEffects(view);
        assertEquals(6f, view.getDuration(), 0.001f);
        video.clearEffects(view);
        assertEquals(3f, view.getDuration(), 0.001f);

        CaptionObject caption = new CaptionObject();
        CaptionLiteObject text = new CaptionLiteObject(png("text.png", Color.WHITE), 64, 36);
        // The caption item spans 1 to 5 s; updateCaption binds an internal object to the caption
        // and deleteCaption unbinds it, with the duration following from 5 s back to 3 s.
        text.setTimelineRange(1, 5);
        caption.getList().add(text);
        video.updateCaption(view, caption);
        assertNotNull(caption.getBindInternalObject());
        assertEquals(5f, view.getDuration(), 0.001f);
        video.deleteCaption(view, caption);
        assertNull(caption.getBindInternalObject());
        assertEquals(3f, view.getDuration(), 0.001f);
    }

    @Test
    public void updatedMusicReplacesTheMusicOfTheBuild() throws Exception {
        VirtualVideoView view = viewInActivity();
        VirtualVideo video = stillTimeline();
        video.addMusic(TestMedia.wav(tmp.getRoot(), "old.wav", 5).getAbsolutePath(), 0, 4, 50);
        video.build(view);
        idle(0);
        assertEquals(4f, view.getDuration(), 0.001f);

        Music music = VirtualVideo.createMusic(TestMedia.wav(tmp.getRoot(), "new.wav", 5).getAbsolutePath());
        // The built music ran to 4 s; after clearMusic, addMusic and updateMusic the 3.5 s end of
        // the new range sets the duration, so the old music no longer counts.
        music.setTimelineRange(1, 3.5f);
        video.clearMusic().addMusic(music);
        video.updateMusic(view);
        assertEquals(3.5f, view.getDuration(), 0.001f);
    }

    @Test
    public void noiseLevelChosenBeforeTheBuildReachesThePreview() throws Exception {
        VirtualVideoView view = viewInActivity();
        VirtualVideo video = stillTimeline();
        // setAudioNsLevel accepts level 2 before any view exists, and build carries it to the
        // view.
        assertTrue(video.setAudioNsLevel(2));
        video.build(view);
        idle(0);
        assertEquals("prepared", events.get(0));
        assertEquals(2, view.getAudioNsLevel());
    }

    @Test
    public void snapshotOfTheTimelineRunsOffTheMainThread() throws Exception {
        VirtualVideo video = stillTimeline();
        Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        try {
            // On the main thread getSnapshot throws SnapshotOnMainThreadException instead of
            // blocking.
            video.getSnapshot(context, 1f, bitmap);
            fail("a snapshot blocks, so the main thread must not ask for one");
        } catch (SnapshotOnMainThreadException expected) {
        }
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The AtomicReference carries the boolean out of the worker; join orders the write before
        // the read.
        Thread worker = new Thread(() -> result.set(video.getSnapshot(context, 1f, bitmap)));
        worker.start();
        worker.join();
        assertTrue(result.get());
        assertEquals(Color.RED, bitmap.getPixel(16, 9));
    }

    @Test
    public void thumbnailsAndMediaInfoOfAFile() throws Exception {
        String clip = TestMedia.mp4(tmp.getRoot()).getAbsolutePath();
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The static getSnapShot fills the bitmap from a file path; an image gives its colour at
        // any time, here 0.5 s.
        assertTrue(VirtualVideo.getSnapShot(png("blue.png", Color.BLUE), 0.5f, bitmap));
        assertEquals(Color.BLUE, bitmap.getPixel(16, 12));

        File out = new File(tmp.getRoot(), "cover.png");
        // With 0, 0 as the last two arguments the written image keeps the clip's 64 by 48 size, as
        // the decoded bounds show.
        assertTrue(VirtualVideo.getSnapShot(clip, out.getAbsolutePath(), 1f, 0, 0));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getAbsolutePath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(48, bounds.outHeight);

        VideoConfig config = new VideoConfig();
        // getMediaInfo returns the clip's duration, about 2 s, and writes its width and height
        // into config.
        assertEquals(2f, VirtualVideo.getMediaInfo(clip, config), 0.1f);
        assertEquals(64, config.getVideoWidth());
        assertEquals(48, config.getVideoHeight());
    }

    @Test
    public void exportIsRefusedByTheLicence() throws Exception {
        final List<Integer> ends = new ArrayList<>();
        ExportListener listener = new ExportListener() {
            public void onExportStart() {
            }

            public boolean onExporting(int current, int total) {
                return true;
            }

            public void onExportEnd(int result) {
                ends.add(result);
            }
        };
        File out = new File(tmp.getRoot(), "out.mp4");
        stillTimeline().export(context, out.getAbsolutePath(), new VideoConfig(), listener);
        // After idling, the export ends with RESULT_EXPORT_CANCEL and leaves no file behind.
        idle(1000);
        assertEquals(VirtualVideo.RESULT_EXPORT_CANCEL, (int) ends.get(0));
        assertFalse(out.exists());

        notInitialized();
        // With the flag cleared, the end result arrives synchronously, without idling, as the
        // second entry in ends.
        stillTimeline().export(context, out.getAbsolutePath(), new VideoConfig(), listener);
        assertEquals(VirtualVideo.WHAT_EDITOR_NO_INITIALIZED, (int) ends.get(1));
    }

    @Test
    public void cadenceTimesOfTheMusicComeSorted() throws Exception {
        VirtualVideo video = stillTimeline();
        // The 3 s beats file gives beats at 0, 1 and 2 s.
        video.addMusic(TestMedia.wav(tmp.getRoot(), "beats.wav", 3).getAbsolutePath(), 0, 3, 50);
        final AtomicReference<List<Float>> times = new AtomicReference<>();
        video.getCadenceTime(times::set);
        // Polls up to 100 times, 20 ms apart, running due main-looper tasks so a posted result can
        // arrive.
        for (int i = 0; i < 100 && times.get() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(3, times.get().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, times.get().get(i), 0.05f);
        }

        // A Music added without a speed plays at 1, so its beats move only to its range.
        Music music = VirtualVideo.createMusic(TestMedia.wav(tmp.getRoot(), "later.wav", 3).getAbsolutePath());
        music.setTimelineRange(2, 5);
        video.addMusic(music);
        times.set(null);
        video.getCadenceTime(times::set);
        for (int i = 0; i < 100 && times.get() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        // The second music's 2 to 5 s range moves its beats to 2, 3 and 4 s; merged and sorted
        // with 0, 1 and 2 s, the repeated 2 s stays.
        List<Float> expected = Arrays.asList(0f, 1f, 2f, 2f, 3f, 4f);
        assertEquals(expected.size(), times.get().size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), times.get().get(i), 0.05f);
        }
    }

    @Test
    public void clearedMusicLeavesTheCadenceTimes() throws Exception {
        VirtualVideo video = stillTimeline();
        video.addMusic(TestMedia.wav(tmp.getRoot(), "old.wav", 3).getAbsolutePath(), 0, 3, 50);
        Music music = VirtualVideo.createMusic(TestMedia.wav(tmp.getRoot(), "new.wav", 3).getAbsolutePath());
        music.setTimelineRange(2, 5);
        video.clearMusic().addMusic(music);
        final AtomicReference<List<Float>> times = new AtomicReference<>();
        video.getCadenceTime(times::set);
        // waitFor returns true once the condition holds.
        assertTrue(MainLooper.waitFor(() -> times.get() != null));
        // Only the new music's beats at 2, 3 and 4 s come back, because clearMusic removed the old
        // track before analysis.
        assertEquals(3, times.get().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(2f + i, times.get().get(i), 0.05f);
        }
    }
}
