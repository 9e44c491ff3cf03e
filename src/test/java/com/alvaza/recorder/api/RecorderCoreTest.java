/*
 * Runs RecorderCore end to end on Robolectric's camera, audio and surface shadows. Cameras are
 * registered per test, a microphone source produces a tone, the test fires the preview
 * SurfaceView's callbacks, and frames are pushed into the renderer's SurfaceTexture. A shared
 * callback logs prepare, record, progress, screenshot and error events. await keeps pumping the
 * main looper, and optionally frames, until a condition over that log holds. Tests open the
 * preview first, then drive recording, screenshots, camera controls, filters, overlays, audio, the
 * headless previewer and a custom frame source, reading each recording back as JSON from its
 * output path.
 */
package com.alvaza.recorder.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.recorder.AudioPlayer;
import com.alvaza.recorder.ICameraZoomHandler;
import com.alvaza.recorder.OSDBuilder;
import com.alvaza.recorder.RecorderShotCallBack;
import com.alvaza.recorder.RecorderStateException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RecorderCoreTest {

    private Activity activity;
    private FrameLayout container;
    /**
     * Synchronized so that callbacks delivered off the test thread can add entries while await
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final RecorderShotCallBack callback = new RecorderShotCallBack() {
        @Override
        public void onPrepared(int result, String resultInfo) {
            events.add("prepared " + result);
        }

        @Override
        public void onRecordBegin() {
            events.add("begin");
        }

        @Override
        public void onRecordProgress(int recordedTime, int fps) {
            events.add("progress");
        }

        @Override
        public void onRecordEnd(int result, String resultInfo) {
            events.add("end " + result);
        }

        @Override
        public void onScreenShot(int result, String path) {
            events.add("shot " + result + " " + path);
        }

        @Override
        public void onError(int errorcode, String errortext) {
            events.add("error " + errorcode);
        }
    };

    @Before
    public void setUp() {
        // Camera info is static shadow state, so each test starts with none and registers only the
        // cameras it needs.
        ShadowCamera.clearCameraInfo();
        // The microphone: 10 ms of a 440 Hz tone per read, taking the time it covers.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                // Fills at most 441 samples, capped by the requested size, at amplitude 8000; the
                // phase restarts at 0 on every read.
                int n = Math.min(size, 441);
                for (int i = 0; i < n; i++) {
                    audioData[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
                }
                sleep(10);
                return n;
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare FrameLayout is the container that RecorderCore places its preview view in;
        // camera() and frame() read its first child.
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        // RecorderCore keeps static state, so it is exited, given a fresh config and the looper
        // idled to run posted work before the next test.
        RecorderCore.onExit();
        RecorderCore.setRecorderConfig(new RecorderConfig());
        idle();
        ShadowAudioRecord.clearSource();
        DeviceSupportUtils.clearUnRgbxList();
    }

    // ---- the device: cameras, surfaces and frames as a phone delivers them ----

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Every camera registered here reports a sensor orientation of 90.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * A depth-first search that returns the first SurfaceView in the tree, or null when there is
     * none.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window creates the preview surface (and, with size, reports its size). */
    private void createSurface(boolean withSize) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(findSurface(container)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks during the loop does
        // not disturb it.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
            if (withSize) {
                // 720 by 1280 is the size reported for the preview surface; createSurface(false)
                // leaves the size unreported.
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
            }
        }
    }

    private Camera camera() {
        // Reads the private camera field of the view that RecorderCore added as the container's
        // first child.
        return ReflectionHelpers.getField(container.getChildAt(0), "camera");
    }

    /** The camera hands one new image to the preview texture. */
    private void frame() {
        Object renderer = ReflectionHelpers.getField(container.getChildAt(0), "renderer");
        SurfaceTexture texture = ReflectionHelpers.callInstanceMethod(renderer, "getSurfaceTexture");
        // Calls SurfaceTexture's static native-event entry through reflection, which raises the
        // texture's frame-available notification.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    /** A frame of one colour in the camera's NV21 format, at its preview size. */
    private static byte[] nv21(Camera camera, int color) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // NV21 holds a full-size Y plane followed by interleaved V and U at quarter resolution, so
        // the buffer is width times height times 3/2 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // BT.601 weights in fixed point scaled by 256; for pure red, Y = 77 × 255 >> 8 = 76.
        Arrays.fill(frame, 0, size.width * size.height, (byte) ((77 * r + 150 * g + 29 * b) >> 8));
        for (int i = size.width * size.height; i < frame.length; i += 2) {
            // V comes first in each pair, as NV21 requires; red gives V = (128 × 255 >> 8) + 128 =
            // 255 and U = (−43 × 255 >> 8) + 128 = 85.
            frame[i] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
            frame[i + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
        }
        return frame;
    }

    /** Colours within 40 of each other in every channel (JPEG and YUV round trips). */
    private static boolean near(int expected, int actual) {
        // Compares the blue, green and red bytes at shifts 0, 8 and 16; alpha is ignored.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 255) - (actual >> shift & 255)) > 40) {
                return false;
            }
        }
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms, running everything that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (and, with frames, the camera) until done holds. */
    private void await(boolean frames, BooleanSupplier done) {
        // A 15-second real-time limit; on timeout, the assertion message lists the events logged
        // so far.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out, events: " + events, System.currentTimeMillis() < end);
            if (frames) {
                frame();
            }
            idle();
            // The short real sleep lets work on other threads, such as the microphone reads,
            // progress between passes.
            sleep(5);
        }
    }

    /** A face overlay pack whose first item, named as the pack, has one frame in the given colour. */
    private File facePack(String name, String moreItems, int colour) throws Exception {
        File pack = new File(activity.getCacheDir(), name);
        // The layout is params.json at the pack root, with each item's frames in a subfolder named
        // after it, as name/name_0.png.
        new File(pack, name).mkdirs();
        // frameDuration is 100 and the first item is 120 by 60 with one frame; moreItems is
        // appended verbatim after it, so it must begin with a comma.
        Files.write(new File(pack, "params.json").toPath(), ("{\"frameDuration\":100,\"itemList\":[{\"id\":\"1\","
                + "\"name\":\"" + name + "\",\"width\":120,\"height\":60,\"frames\":1,\"anchor\":5,"
                + "\"position\":[0,0]}" + moreItems + "]}").getBytes());
        Bitmap image = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        try (FileOutputStream png = new FileOutputStream(new File(pack, name + "/" + name + "_0.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        return pack;
    }

    private static Camera.Face face() {
        Camera.Face face = new Camera.Face();
        // Camera.Face rects use driver coordinates from −1000 to 1000, so this is a 600 by 600 box
        // slightly below centre, with the top score.
        face.rect = new Rect(-300, -100, 300, 500);
        face.score = 100;
        return face;
    }

    private void openPreview() {
        // Prepare first, then create the surface with its size, then wait for a prepared result of
        // 1 before any frames are fed.
        RecorderCore.onPrepare(container, callback);
        createSurface(true);
        await(false, () -> events.contains("prepared 1"));
        // The first frames arrive while the view settles its preview.
        await(true, () -> shadowOf(camera()).isPreviewing() && !(boolean) ReflectionHelpers.getField(
                container.getChildAt(0), "ready"));
    }

    /** Records a clip of a few frames and returns what the recorder wrote. */
    private JSONObject recordClip(String name) throws Exception {
        File out = new File(activity.getCacheDir(), name);
        // Waits for both begin and at least one progress, so the clip holds frames before it is
        // stopped.
        RecorderCore.startRecord(out.getPath());
        await(true, () -> events.contains("begin") && events.contains("progress"));
        RecorderCore.stopRecord();
        await(false, () -> events.contains("end 1"));
        // Clearing the log lets the next recordClip wait on fresh begin, progress and end events.
        events.clear();
        // The file at the output path holds a JSON summary, which the tests query for frames,
        // filters, overlays and audio.
        return new JSONObject(new String(Files.readAllBytes(out.toPath())));
    }

    // ---- jobs ----

    @Test
    public void previewOpensTheConfiguredCameraInTheLayout() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // With the front camera enabled, the preview must open camera 1, the front-facing one.
        RecorderCore.setRecorderConfig(new RecorderConfig().setEnableFront(true));
        openPreview();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void previewWithoutCameraReportsTheError() {
        RecorderCore.onPrepare(container, callback);
        // No camera is registered, so preparing must report error −2 and never a prepared result
        // of 1.
        createSurface(false);
        await(false, () -> events.contains("error -2"));
        assertFalse(events.contains("prepared 1"));
    }

    @Test
    public void recordWritesTheFileAndRefusesASecondStart() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        openPreview();
        File out = new File(activity.getCacheDir(), "clip.mp4");
        RecorderCore.startRecord(out.getPath());
        await(true, () -> events.contains("begin") && events.contains("progress"));
        try {
            // A second start while recording must throw RecorderStateException with result −4.
            RecorderCore.startRecord(out.getPath());
            fail("a second start while recording");
        } catch (RecorderStateException e) {
            assertEquals(-4, e.getResult());
        }
        // stopRecord returns true, and the written summary must count both frames and microphone
        // samples.
        assertTrue(RecorderCore.stopRecord());
        await(false, () -> events.contains("end 1"));
        JSONObject clip = new JSONObject(new String(Files.readAllBytes(out.toPath())));
        assertTrue(clip.getInt("frames") > 0);
        assertTrue(clip.getLong("audioSamples") > 0);
    }

    @Test
    public void recordIntoAMissingFolderReportsTheFailedStart() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        openPreview();
        // The parent folder does not exist, so the start fails with end −8 and no begin event.
        RecorderCore.startRecord(new File(activity.getCacheDir(), "none/clip.mp4").getPath());
        await(true, () -> events.contains("end -8"));
        assertFalse(events.contains("begin"));
    }

    @Test
    public void screenshotSavesAJpegOfTheAskedSize() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        openPreview();
        // Red and blue test both ends of the channel order, so a conversion that swapped them
        // would fail near().
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            // Hands a solid-colour frame to the camera's preview callback before asking for the
            // shot.
            shadowOf(camera()).invokePreviewCallback(nv21(camera(), color));
            File shot = new File(activity.getCacheDir(), "shot" + color + ".jpg");
            RecorderCore.screenshot(shot.getPath(), 360, 640, 90);
            await(true, () -> events.contains("shot 1 " + shot.getPath()));
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap image = BitmapFactory.decodeFile(shot.getPath(), options);
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(360, image.getWidth());
            assertEquals(640, image.getHeight());
            // The centre pixel of the 360 by 640 JPEG must stay within 40 per channel of the
            // source colour.
            assertTrue(Integer.toHexString(image.getPixel(180, 320)), near(color, image.getPixel(180, 320)));
        }
    }

    @Test
    public void cameraControlsReachTheCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        final Camera[] zoomed = new Camera[1];
        // Only setMainCamera is overridden, and it records the camera the recorder hands over.
        RecorderCore.setCameraZoomHandler(new ZoomHandler() {
            @Override
            public void setMainCamera(Camera camera) {
                zoomed[0] = camera;
            }
        });
        openPreview();
        Camera back = camera();
        assertSame(back, zoomed[0]);

        Camera.Parameters params = back.getParameters();
        // These parameters give the camera torch support and an exposure range of −2 to 2 for the
        // calls below.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.set("min-exposure-compensation", -2);
        params.set("max-exposure-compensation", 2);
        back.setParameters(params);
        RecorderCore.setFlashMode(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        // Exposure is kept inside the camera's range.
        RecorderCore.setExposureCompensation(5);
        assertEquals(2, back.getParameters().getExposureCompensation());

        final boolean[] focused = new boolean[1];
        // focusAt reaches the camera as an auto-focus request, and the listener sees the result
        // only once the callback fires.
        RecorderCore.focusAt(10, 10, success -> focused[0] = success);
        idle();
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertTrue(focused[0]);

        // Switching must open camera 1 and hand the new camera to the zoom handler as well.
        assertTrue(RecorderCore.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertSame(camera(), zoomed[0]);
    }

    @Test
    public void filtersAndBeautyReachTheEncodedFrames() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        openPreview();
        RecorderCore.enableBeautify(true);
        // Beauty plus colour effect 3 yields two filter ids in the clip; with beauty off,
        // setFilterIndexes leaves only id 2.
        RecorderCore.setColorEffect("3");
        assertEquals("[3,65538]", recordClip("beauty.mp4").getJSONArray("filterIds").toString());
        RecorderCore.enableBeautify(false);
        RecorderCore.setFilterIndexes(2, 1, 0.5);
        assertEquals("[2]", recordClip("filter.mp4").getJSONArray("filterIds").toString());
    }

    @Test
    public void faceOverlayAndOsdGoIntoTheRecording() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        File pack = facePack("hat", "", Color.RED);
        openPreview();
        RecorderCore.setFaceOverlay(pack.getPath());
        Camera camera = camera();
        // The listener that the recorder registered on the camera, read from the framework field
        // so the test can report a face to it directly.
        Camera.FaceDetectionListener faces = ReflectionHelpers.getField(camera, "mFaceListener");
        faces.onFaceDetection(new Camera.Face[]{face()}, camera);

        TextView osd = new TextView(activity);
        osd.setText("REC");
        osd.setBackgroundColor(Color.BLACK);
        // A TextView with text and a background, registered as the on-screen display that must
        // appear in recorded frames.
        RecorderCore.registerOSDBuilder(null, new OSDBuilder(osd));
        JSONObject clip = recordClip("face.mp4");
        assertTrue(clip.getInt("faceFrames") > 0);
        assertTrue(clip.getInt("osdFrames") > 0);
    }

    @Test
    public void faceOverlayWithAMissingFrameImageStillLoads() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // pin/pin_0.png is missing from the pack.
        File pack = facePack("cap", ",{\"id\":\"2\",\"name\":\"pin\",\"width\":20,\"height\":20,\"frames\":1,"
                + "\"anchor\":0,\"position\":[0,0]}", Color.GREEN);
        openPreview();
        // Setting the overlay must not fail on the pack's missing image, and the clip must still
        // count face frames.
        RecorderCore.setFaceOverlay(pack.getPath());
        Camera camera = camera();
        Camera.Face face = face();
        Camera.FaceDetectionListener faces = ReflectionHelpers.getField(camera, "mFaceListener");
        File out = new File(activity.getCacheDir(), "cap.mp4");
        RecorderCore.startRecord(out.getPath());
        // The face is seen on every frame of the clip.
        await(true, () -> {
            faces.onFaceDetection(new Camera.Face[]{face}, camera);
            return events.contains("begin") && events.contains("progress");
        });
        RecorderCore.stopRecord();
        await(false, () -> events.contains("end 1"));
        assertTrue(new JSONObject(new String(Files.readAllBytes(out.toPath()))).getInt("faceFrames") > 0);
    }

    @Test
    public void muteNoiseLevelAndMusicMixGoIntoTheRecording() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        openPreview();
        // Mute, noise level 3 and music at 50 must appear in the clip as muted, nsLevel 3,
        // mixFactor 0.5 and one player.
        RecorderCore.setMute(true);
        assertTrue(RecorderCore.setAudioNsLevel(3));
        RecorderCore.setMusic(new AudioPlayer(), 50);
        JSONObject clip = recordClip("music.mp4");
        assertTrue(clip.getBoolean("muted"));
        assertEquals(3, clip.getInt("nsLevel"));
        assertEquals(0.5, clip.getDouble("mixFactor"), 1e-9);
        assertEquals(1, clip.getInt("players"));
    }

    @Test
    public void headlessPreviewerIsPreparedAndHandsOnFrames() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Robolectric's ImageReader takes only RGBA buffers: the app lists this device as one without RGBX.
        DeviceSupportUtils.addUnSupportRgbxIRDevice(Build.BRAND.toUpperCase(), Build.MODEL.toUpperCase());
        final List<Integer> frames = new ArrayList<>();
        final List<Integer> images = Collections.synchronizedList(new ArrayList<Integer>());
        ICameraPreviewer previewer = RecorderCore.getCameraPreviewer();
        ICameraPreviewer.PreviewerConfig config = new ICameraPreviewer.PreviewerConfig();
        config.outputWidth = 720;
        config.outputHeight = 1280;
        // Records the raw frame's pixel count, or 0 when the callback gets null, so the test can
        // check that it receives the full preview size.
        previewer.setPreviewCallBack((nv21, width, height) -> frames.add(null == nv21 ? 0 : width * height));
        previewer.initialize(activity, config, new ICameraPreviewer.ICameraPreviewerCallback() {
            @Override
            public void onPrepared(ICameraPreviewer p, int result, String info) {
                events.add("prepared " + result);
            }

            @Override
            public void onCamera(ICameraPreviewer p, int result, String info) {
                events.add("camera " + result);
            }

            @Override
            public void onPreviewFrame(ICameraPreviewer p, int imageFormat, byte[] data, int width, int height) {
                String shape = "image " + imageFormat + " " + width + "x" + height;
                if (!events.contains(shape)) {
                    events.add(shape);
                }
                // In an RGBA_8888 image, the first three bytes are the first pixel's red, green
                // and blue.
                images.add(Color.rgb(data[0] & 255, data[1] & 255, data[2] & 255));
            }
        }, null);
        previewer.startPreview();
        // Waits until preparation succeeds and the previewer has opened its camera.
        await(false, () -> events.contains("prepared 1") && null != ReflectionHelpers.getField(previewer, "camera"));
        Camera camera = ReflectionHelpers.getField(previewer, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(camera, Color.RED));
        // One invoke must reach the raw callback exactly once, at the full preview size.
        assertEquals(Collections.singletonList(size.width * size.height), frames);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            byte[] frame = nv21(camera, color);
            // Feeds the frame repeatedly until the latest image handed to onPreviewFrame matches
            // the colour; red then blue catches swapped channels.
            await(false, () -> {
                shadowOf(camera).invokePreviewCallback(frame);
                return !images.isEmpty() && near(color, images.get(images.size() - 1));
            });
        }
        // Converted images must come in RGBA_8888 at the configured 720 by 1280 output size, not
        // at the preview size.
        assertTrue(events.contains("image " + PixelFormat.RGBA_8888 + " 720x1280"));
    }

    @Test
    public void customSourceRecordsTheAppsFrames() throws Exception {
        IRecorderSourceCustom source = RecorderCore.getRecorderSourceCustom(activity);
        assertTrue(source.initialize(new android.opengl.GLSurfaceView(activity), 720, 1280));
        File out = new File(activity.getCacheDir(), "custom.mp4");
        source.start(2, out.getPath(), "", 1.0);
        // videoEncodeAndTransmitBegin stays false until the source is ready, so it serves as the
        // readiness check.
        await(false, source::videoEncodeAndTransmitBegin);
        for (int i = 0; i < 5; i++) {
            assertTrue(source.videoEncodeAndTransmitBegin());
            assertTrue(source.videoEncodeAndTransmitEnd());
            // Five buffers of 4096 bytes must add up to 20480 audio bytes in the clip.
            assertTrue(source.audioEncodeAndTransmit(new byte[4096]));
            sleep(20);
        }
        assertTrue(source.stop());
        // The test waits for the file to have content before reading it.
        await(false, () -> out.length() > 0);
        JSONObject clip = new JSONObject(new String(Files.readAllBytes(out.toPath())));
        assertTrue(clip.getInt("frames") > 0);
        assertEquals(5 * 4096, clip.getLong("audioBytes"));
    }

    /**
     * Leaves only setMainCamera abstract, so a test overrides just that one; the zoom state always
     * reads as stopped.
     */
    private abstract static class ZoomHandler implements ICameraZoomHandler {
        @Override
        public void initializeZoom() {
        }

        @Override
        public int getZoomState() {
            return ZOOM_STOPPED;
        }

        @Override
        public void setZoomState(int state) {
        }

        @Override
        public Camera getMainCamera() {
            return null;
        }

        @Override
        public boolean onTouch(MotionEvent event) {
            return false;
        }

        @Override
        public int getZoomValue() {
            return 0;
        }
    }
}
