/*
 * Builds VirtualVideo timelines with added features from generated PNGs and WAVs and the bundled
 * MP4, then checks each result in one of three ways: a snapshot taken off the main thread, the
 * duration of a VirtualVideoView preview, or the engine's list of media sources read by
 * reflection. The helpers share a pattern: png writes 64x36 images into a fresh temporary folder
 * for each test, redStill wraps one such image as a scene, and view attaches a preview to an
 * activity. After each build, idle() runs the work posted to the main looper before anything is
 * checked. Some tests also check the order in which the engine receives sources.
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
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.listener.ExportListener;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.MVInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.utils.AEFragmentUtils;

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
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Features an app adds to a timeline: MV themes, captions, logo removal, custom drawing, AE, effects, overlays, watermark. */
@RunWith(RobolectricTestRunner.class)
public class TimelineFeaturesTest {

    /**
     * Gives each test its own directory, so repeated names such as red.png never collide between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Starts the SDK only if no earlier test has started it.
        TestMedia.initialize(context);
    }

    /**
     * Every test image is 64x36; snapshots are 32x18, the same 16:9 shape.
     */
    private String png(String name, int color) throws Exception {
        return TestMedia.png(tmp.getRoot(), name, 64, 36, color).getAbsolutePath();
    }

    /** A scene of one red still image. */
    private Scene redStill(float seconds) throws Exception {
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(png("red.png", Color.RED)).setIntrinsicDuration(seconds);
        return scene;
    }

    private VirtualVideoView view() {
        // setupActivity moves the activity to resumed, and the view is placed as its content.
        Activity activity = Robolectric.setupActivity(Activity.class);
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        // All callbacks are empty, and onPlayerError returns false; the tests read state from the
        // view directly.
        view.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            public void onPlayerPrepared() {
            }

            public boolean onPlayerError(int what, int extra, String msg) {
                return false;
            }

            public void onPlayerCompletion() {
            }

            public void onGetCurrentPosition(float value) {
            }
        });
        return view;
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 10 ms of virtual time, such as the work a
        // build posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** A snapshot of the timeline at a time, taken off the main thread. */
    private Bitmap snapshot(VirtualVideo video, float time) throws Exception {
        // A 32x18 target, half of each side of the 64x36 test images.
        Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // The AtomicReference carries the result out of the worker thread, and join makes sure it
        // is set before it is read.
        Thread worker = new Thread(() -> ok.set(video.getSnapshot(context, time, bitmap)));
        worker.start();
        worker.join();
        assertTrue(ok.get());
        return bitmap;
    }

    /** The colour in the middle of a snapshot. */
    private int colourAt(VirtualVideo video, float time) throws Exception {
        // (16, 9) is the centre of the 32x18 snapshot.
        return snapshot(video, time).getPixel(16, 9);
    }

    private static int count(Bitmap image, int rgb) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Masks off alpha so only RGB is compared; rgb must be given as 0xRRGGBB, e.g.
                // 0xffff00 for yellow.
                n += (image.getPixel(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** A zipped MV theme (config.json format 1): a 2 s green opening, a 1 s closing title, 4 s of music. */
    private String mvZip() throws Exception {
        // Every entry sits under a sunny/ folder, and config.json names open.png and song.wav
        // relative to it; the WAV is 5 s long while the theme's music runs 4 s.
        File zip = tmp.newFile("mv.zip");
        String config = "{\"ver\":1,\"name\":\"Sunny\","
                + "\"piantou\":{\"video\":[{\"begintime\":0,\"duration\":2,\"src\":\"open.png\",\"music\":\"song.wav\"}]},"
                + "\"end\":{\"duration\":1,\"titles\":[{\"title\":\"The End\",\"fontname\":\"\",\"fontsize\":24,"
                + "\"begintime\":0,\"duration\":1,\"x\":10,\"y\":20,\"w\":100,\"h\":40}]},"
                + "\"music\":{\"begintime\":0,\"duration\":4,\"fileName\":\"song.wav\"}}";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sunny/config.json"));
            out.write(config.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("sunny/open.png"));
            out.write(Files.readAllBytes(new File(png("open.png", Color.GREEN)).toPath()));
            out.putNextEntry(new ZipEntry("sunny/song.wav"));
            out.write(Files.readAllBytes(TestMedia.wav(tmp.getRoot(), "song.wav", 5).toPath()));
        }
        return zip.getAbsolutePath();
    }

    @Test
    public void registeredMvThemeIsBuiltIntoTheTimeline() throws Exception {
        // An empty path gives null instead of a theme.
        assertNull(AlvaZa.registerMV(""));
        MVInfo mv = AlvaZa.registerMV(mvZip());
        assertEquals("Sunny", mv.getName());
        // The head and last durations come from the config's opening duration of 2 and end
        // duration of 1.
        assertEquals(2f, mv.getHeadDuration(), 0f);
        assertEquals(1f, mv.getLastDuration(), 0f);
        // The icon path is built inside the theme's sunny folder.
        assertTrue(mv.getIcon().endsWith("sunny/icon.png"));
        ThemeInfo theme = AlvaZa.getCurrentMV(mv.getId());
        assertEquals("Sunny", theme.getName());
        // Registering writes title_ images into the theme directory for the end titles.
        assertTrue(new File(theme.getDirectory()).list((d, n) -> n.startsWith("title_")).length > 0);

        VirtualVideo video = new VirtualVideo().addScene(redStill(1));
        video.setMV(mv.getId());
        VirtualVideoView view = view();
        video.build(view);
        idle();
        // The theme's music runs 4 s, past the 1 s scene; its green opening image covers 0..2 s.
        assertEquals(4f, view.getDuration(), 0.001f);
        assertEquals(Color.GREEN, colourAt(video, 1.5f));
        // The music goes on the timeline once.
        assertEquals(1, engineSources(view).stream().filter(m -> m instanceof AudioObject).count());
    }

    /** A 1 s red still built into a preview. */
    private VirtualVideo builtStill(VirtualVideoView view) throws Exception {
        VirtualVideo video = new VirtualVideo().addScene(redStill(1));
        // Hands the timeline to the preview; idle then runs the posted work, so callers can read
        // the view's duration straight away.
        video.build(view);
        idle();
        return video;
    }

    @Test
    public void textCaptionIsRenderedToAnImageOnTheTimeline() throws Exception {
        VirtualVideoView view = view();
        VirtualVideo video = builtStill(view);
        CaptionObject caption = new CaptionObject();
        caption.setText("Hello");
        caption.setFontByFilePath(TestMedia.font(tmp.getRoot()).getAbsolutePath());
        caption.setTextColor(Color.YELLOW);
        // The range runs to 2.5 s, past the 1 s scene, and the preview duration grows to 2.5.
        caption.setTimelineRange(0.5f, 2.5f);
        // The caption is bound to the video and the view before editing; leaving edit mode with
        // true appends the rendered text image to the caption's list.
        caption.setVirtualVideo(video, view);
        caption.editCaptionMode();
        assertTrue(caption.isEditing());
        caption.quitEditCaptionMode(true);

        CaptionLiteObject text = caption.getList().get(caption.getList().size() - 1);
        Bitmap image = BitmapFactory.decodeFile(text.getPath());
        assertTrue(image.getWidth() > 0);
        // More than ten pure yellow pixels show that the text colour reached the rendered image.
        assertTrue(count(image, 0xffff00) > 10);
        assertEquals(2.5f, view.getDuration(), 0.001f);
    }

    @Test
    public void imageSubtitleIsAddedAndDeleted() throws Exception {
        CaptionLiteObject subtitle = new CaptionLiteObject(png("sub.png", Color.BLUE), 64, 36);
        // A show rect of (0, 0, 1, 1) covers the whole frame, so the centre pixel at 2 s, after
        // the 1 s scene, is the subtitle's blue.
        subtitle.setTimelineRange(0, 3).setShowRectF(new RectF(0, 0, 1, 1));
        VirtualVideo video = new VirtualVideo().addScene(redStill(1)).addSubtitle(subtitle);
        // The snapshot is taken before any build, with no view.
        assertEquals(Color.BLUE, colourAt(video, 2f));
        VirtualVideoView view = view();
        video.build(view);
        idle();
        // A subtitle to 3 s stretches the preview to 3 s; deleting it brings the preview back to
        // the scene's 1 s.
        assertEquals(3f, view.getDuration(), 0.001f);

        video.deleteSubtitleObject(view, subtitle);
        assertEquals(1f, view.getDuration(), 0.001f);
    }

    @Test
    public void logoIsBlurredAndMosaickedOverARectAndTimeRange() throws Exception {
        VirtualVideoView view = view();
        VirtualVideo video = builtStill(view);
        DewatermarkObject blur = new DewatermarkObject();
        blur.setVirtualVideo(video, view);
        try {
            // An empty RectF throws InvalidArgumentException.
            blur.setMORectF(DewatermarkObject.Type.blur, new RectF());
            fail("an empty rect covers no logo");
        } catch (InvalidArgumentException expected) {
        }
        // The rect is given in 0..1 fractions of the frame; this one is the bottom-right quarter.
        blur.setMORectF(DewatermarkObject.Type.blur, new RectF(0.5f, 0.5f, 1f, 1f));
        blur.setTimelineRange(0.5f, 2.5f);
        blur.apply();
        Bitmap mask = BitmapFactory.decodeFile(blur.getLiteObject().getPath());
        // The rect is half the frame wide, so the mask is half the word layout's width; its
        // top-left pixel is white.
        assertEquals(view.getWordLayout().getWidth() / 2, mask.getWidth());
        assertEquals(Color.WHITE, mask.getPixel(0, 0));
        assertEquals(2.5f, view.getDuration(), 0.001f);

        DewatermarkObject mosaic = new DewatermarkObject();
        mosaic.setVirtualVideo(video, view);
        mosaic.setMORectF(DewatermarkObject.Type.mosaic, new RectF(0, 0, 0.25f, 0.25f));
        // The mosaic's range to 4 s raises the duration to 4; removing it brings the duration back
        // to the blur's 2.5.
        mosaic.setTimelineRange(1, 4);
        mosaic.setValue(0.8f);
        mosaic.apply();
        assertEquals(4f, view.getDuration(), 0.001f);
        mosaic.remove();
        assertEquals(2.5f, view.getDuration(), 0.001f);
    }

    /** A 2 s AE template (72x128, 30 fps) with an editable photo layer from 0.5 s over a background. */
    private static final String AE_TEMPLATE = "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":60,\"w\":72,\"h\":128,"
            + "\"assets\":[{\"id\":\"image_0\",\"w\":40,\"h\":30,\"u\":\"images/\",\"p\":\"img_0.png\"},"
            + "{\"id\":\"image_1\",\"w\":72,\"h\":128,\"u\":\"images/\",\"p\":\"img_1.png\"}],"
            + "\"layers\":[{\"nm\":\"photo\",\"ty\":2,\"refId\":\"image_0\",\"ip\":15,\"op\":60,\"st\":0},"
            + "{\"nm\":\"background\",\"ty\":2,\"refId\":\"image_1\",\"ip\":0,\"op\":60,\"st\":0}]}";

    @Test
    public void customDrawingIsDrawnOnTheFramesTheEngineAsksFor() throws Exception {
        // The green photo is drawn inside draw and also listed in the media list below.
        MediaObject photo = new MediaObject(png("photo.png", Color.GREEN));
        List<Float> progress = new ArrayList<>();
        CustomDrawObject stamp = new CustomDrawObject(1, 2) {
            // For a snapshot at 2 s, at arrives as 0.5; for 0.5 s, draw is not called at all.
            public void draw(CanvasObject canvas, float at) {
                progress.add(at);
                canvas.drawMediaObject(photo, new com.alvaza.graphics.Paint());
                Paint paint = new Paint();
                paint.setColor(Color.YELLOW);
                paint.setTextSize(16);
                // The text is drawn between lockDrawText and unLockDrawText.
                canvas.lockDrawText();
                canvas.drawText("Hi", 0, 16, paint);
                canvas.unLockDrawText();
            }

            // Returns this, so no copy is made and every draw call records into progress.
            public CustomDrawObject clone() {
                return this;
            }
        };
        stamp.setMediaList(Collections.singletonList(photo));
        VirtualVideo video = new VirtualVideo().addScene(redStill(4));
        video.addCustomDraw(stamp);

        // At 0.5 s there is no yellow, and draw has not run.
        assertEquals(0, count(snapshot(video, 0.5f), 0xffff00));
        assertTrue(progress.isEmpty());
        Bitmap frame = snapshot(video, 2f);
        assertEquals(0.5f, progress.get(0), 0.001f);
        assertTrue(count(frame, 0xffff00) > 0);
        // The bottom-right pixel stays red, so the drawing leaves the scene visible there.
        assertEquals(Color.RED, frame.getPixel(31, 17));
        // The photo's group goes on the timeline for the drawing to show.
        assertNotNull(photo.getInternalObj().getGroup());
    }

    @Test
    public void aeTemplateLayersTakeMediaAndGoOnTheTimeline() throws Exception {
        File template = tmp.newFile("data.json");
        Files.write(template.toPath(), AE_TEMPLATE.getBytes(StandardCharsets.UTF_8));
        AtomicReference<AEFragmentInfo> loaded = new AtomicReference<>();
        // Loading is asynchronous; onLoadFailed does nothing, so a failure leaves loaded null.
        AEFragmentUtils.load(context, template.getAbsolutePath(), new AEFragmentUtils.AEFragmentListener() {
            public void onLoadComplete(AEFragmentInfo info) {
                loaded.set(info);
            }

            public void onLoadFailed(int errCode, String msg) {
            }
        });
        // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each time so
        // a posted result can be delivered.
        for (int i = 0; i < 500 && loaded.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AEFragmentInfo info = loaded.get();
        // Index 1 holds the photo layer, although the JSON lists it first.
        AEFragmentInfo.LayerInfo photo = info.getLayers().get(1);
        assertEquals("photo", photo.getName());
        // A video clip is given to the photo layer.
        photo.setMediaObject(new MediaObject(context, TestMedia.mp4(tmp.getRoot()).getAbsolutePath()));

        VirtualVideoView view = view();
        // The fragment starts at 4 s and the template runs 60 frames at 30 fps, i.e. 2 s, so the
        // duration becomes 6 s.
        VirtualVideo video = new VirtualVideo().addScene(redStill(1)).addAEFragment(info, 4f);
        video.build(view);
        idle();
        assertEquals(6f, view.getDuration(), 0.001f);
        // The photo layer runs 0.5..2 s of the fragment, so its clip and the clip's sound run 4.5..6 s.
        List<String> placed = new ArrayList<>();
        for (M m : engineSources(view)) {
            // Picks the sources tagged with the photo layer's asset id, plus all audio; the
            // layer's in-point of 15 frames at 30 fps is 0.5 s, which gives 4500 ms.
            if ("image_0".equals(m.getTag()) || m instanceof AudioObject) {
                placed.add(m.getClass().getSimpleName() + " " + m.getTimelineFrom() + "-" + m.getTimelineTo());
            }
        }
        assertEquals(Arrays.asList("MGroup 4500-6000", "AudioObject 4500-6000"), placed);
    }

    @Test
    public void effectsTimeEffectsTransitionsAndACollageAreBuilt() throws Exception {
        Scene slow = VirtualVideo.createScene();
        // SLOW covers 0.5..1.5 s of the first clip.
        slow.addMedia(TestMedia.mp4(tmp.getRoot()).getAbsolutePath()).setEffectInfos(new ArrayList<>(
                Arrays.asList(new EffectInfo(EffectType.SLOW).setTimelineRange(0.5f, 1.5f))));
        // A 0.5 s overlap transition into the next scene.
        slow.setTransition(TransitionType.TRANSITION_OVERLAP, null).setDuration(0.5f);
        Scene repeat = VirtualVideo.createScene();
        repeat.addMedia(TestMedia.mp4(tmp.getRoot()).getAbsolutePath()).setEffectInfos(new ArrayList<>(
                Arrays.asList(new EffectInfo(EffectType.REPEAT).setTimelineRange(0.5f, 1f))));
        // A 0.5 s blink-white transition into the collage.
        repeat.setTransition(TransitionType.TRANSITION_BLINK_WHITE, null).setDuration(0.5f);
        Scene collage = VirtualVideo.createScene();
        collage.addMedia(png("green.png", Color.GREEN)).setIntrinsicDuration(2);
        collage.addMedia(png("yellow.png", Color.YELLOW)).setIntrinsicDuration(2);
        // COMBINATION_MODE puts the scene's media on screen together instead of one after another.
        collage.setPermutationMode(PermutationMode.COMBINATION_MODE);
        // Three 2 s scenes make 6 s; removing the 0.5 s overlap gives the asserted 5.5, so neither
        // time effect changes a scene's length.
        VirtualVideo timeline = new VirtualVideo().addScene(slow).addScene(repeat).addScene(collage)
                .addEffect(EffectType.TREMBLE, 0, 1).addEffect(EffectType.HEARTBEAT, 4, 5);
        // The overlap shares half a second between the clips; the blink takes none.
        assertEquals(5.5f, timeline.getDuration(), 0.001f);
        VirtualVideoView view = view();
        timeline.build(view);
        idle();

        // Holds one MGroup for each scene, in scene order, followed by the effects and
        // transitions.
        List<M> built = engineSources(view);
        // SLOW plays the first half of its range at half speed over the whole range.
        MGroup slowed = (MGroup) built.get(0);
        // Child 1 of the group is the slowed part: 1 s of timeline, from 0.5 to 1.5 s, plays
        // source 0.5..1.0 s at half speed, so the source ends at 1000 ms.
        assertEquals(0.5f, ((VideoObject) slowed.getChildAt(1)).getSpeed(), 0f);
        assertEquals(1500, slowed.getChildAt(1).getTimelineTo());
        assertEquals(1000, slowed.getChildAt(1).getTimeEnd());
        // REPEAT runs its range muted at triple speed.
        VideoObject repeated = (VideoObject) ((MGroup) built.get(1)).getChildAt(1);
        assertEquals(3f, repeated.getSpeed(), 0f);
        assertTrue(repeated.isAudioMute());
        // The collage shows both images at once.
        MGroup combined = (MGroup) built.get(2);
        // Both images end at the same timeline time, so they are shown side by side for the whole
        // scene.
        assertEquals(2, combined.getChildCount());
        assertEquals(combined.getChildAt(0).getTimelineTo(), combined.getChildAt(1).getTimelineTo());
        List<String> rest = new ArrayList<>();
        // Everything after the three scene groups; each effect piece lasts 250 ms, e.g. TREMBLE
        // over 0..1 s gives pieces at 0-250 and 500-750 ms, and the transitions appear with a 0-0
        // range.
        for (M m : built.subList(3, built.size())) {
            rest.add(m.getClass().getSimpleName() + " " + m.getTimelineFrom() + "-" + m.getTimelineTo());
        }
        // TREMBLE gives a fade and a move every half second; HEARTBEAT one beat over its range.
        assertEquals(Arrays.asList("AnimationEffects 0-250", "AnimationEffects 0-250", "AnimationEffects 500-750",
                "AnimationEffects 500-750", "AnimationEffects 4000-5000", "TOverlap 0-0", "TBlinkWhite 0-0"), rest);
    }

    @Test
    public void watermarkAndTrailerWaitForAnExportTheLicenceRefuses() throws Exception {
        File mark = new File(tmp.getRoot(), "mark.png");
        // The watermark content comes from a TextView that this builder creates.
        WatermarkBuilder builder = new WatermarkBuilder() {
            public View getView() {
                TextView text = new TextView(context);
                text.setText("(c) app");
                return text;
            }
        };
        builder.setPath(mark.getAbsolutePath());
        // The watermark covers the bottom-right area of the frame, given as fractions.
        builder.setShowRect(new RectF(0.7f, 0.8f, 1f, 1f));
        VirtualVideo video = new VirtualVideo().addScene(redStill(3)).setWatermark(builder)
                .setTrailer(new Trailer(png("end.png", Color.BLACK), 1f, 0.5f));
        List<Integer> ends = new ArrayList<>();
        File out = new File(tmp.getRoot(), "out.mp4");
        // onExporting returns true for every progress step; each end result is recorded.
        video.export(context, out.getAbsolutePath(), new VideoConfig(), new ExportListener() {
            public void onExportStart() {
            }

            public boolean onExporting(int current, int total) {
                return true;
            }

            public void onExportEnd(int result) {
                ends.add(result);
            }
        });
        // Runs the posted work, so the end callback is delivered before the checks.
        idle();
        // The licence refuses before the watermark is drawn or the trailer placed.
        assertEquals(Arrays.asList(VirtualVideo.RESULT_EXPORT_CANCEL), ends);
        // The watermark image is never written, and no output file is created.
        assertFalse(mark.exists());
        assertFalse(out.exists());
    }

    @Test
    public void customMvOverlaysAreBlendedOverTheTimeline() throws Exception {
        String clip = TestMedia.mp4(tmp.getRoot()).getAbsolutePath();
        // A screen blend from 1 to 2.5 s.
        BlendEffectObject screen = new BlendEffectObject(clip, BlendEffectObject.EffectObjectType.SCREEN);
        screen.setFilterType("video");
        screen.setStartTime(1);
        screen.setEndTime(2.5f);
        // A chroma-key blend keyed on green that repeats and has no start or end set.
        BlendEffectObject chroma = new BlendEffectObject(clip, BlendEffectObject.EffectObjectType.CHROMA)
                .setChromaColor(Color.GREEN);
        chroma.setFilterType("video");
        chroma.setRepeat(true);
        VirtualVideo video = new VirtualVideo().addScene(redStill(3));
        video.addMVEffect(screen);
        video.addMVEffect(chroma);
        VirtualVideoView view = view();
        video.build(view);
        idle();
        List<String> blends = new ArrayList<>();
        // Keeps only the blend sources, as blend type and timeline range in milliseconds.
        for (M m : engineSources(view)) {
            if (m instanceof BlendVisualM) {
                blends.add(((BlendVisualM) m).getBlendType() + " " + m.getTimelineFrom() + "-" + m.getTimelineTo());
            }
        }
        // The screen clip runs its range; the repeating chroma clip is left open to the end.
        assertEquals(Arrays.asList(BlendVisualM.BLEND_TYPE_SCREEN + " 1000-2500", BlendVisualM.BLEND_TYPE_CHROMA_KEY + " 0-0"),
                blends);
    }

    /** What the preview handed to the engine, in order. */
    private static List<M> engineSources(VirtualVideoView view) {
        // Reads the editor's private mediaSources field by reflection, so renaming that field
        // breaks every test that uses this helper.
        return ReflectionHelpers.getField(view.getPlaybackView().getEditor(), "mediaSources");
    }
}
