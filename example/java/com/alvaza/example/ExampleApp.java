package com.alvaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.Scene;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.caption.CaptionObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * An app using the SDK: two photos, a caption and music made into a video, previewed, snapshotted
 * and exported. Run with Robolectric as its Android host: mvn -q -o test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private Activity activity;
    private File dir;

    @Test
    public void run() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        dir = activity.getFilesDir();
        AlvaZa.initialize(activity, new File(dir, "sdk").getAbsolutePath(), "app-key", "app-secret", false);
        System.out.println("SDK started: " + AlvaZa.isInitialized());

        String beach = photo("beach.png", Color.rgb(30, 144, 255));
        String forest = photo("forest.png", Color.rgb(34, 139, 34));
        String song = music("song.wav", 5);

        // Preview: a view in the activity plays the timeline.
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        view.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            public void onPlayerPrepared() {
                System.out.println("Preview ready: " + view.getDuration() + " s");
            }

            public boolean onPlayerError(int what, int extra, String msg) {
                System.out.println("Preview error " + what + ": " + msg);
                return true;
            }

            public void onPlayerCompletion() {
                System.out.println("Preview finished");
            }

            public void onGetCurrentPosition(float position) {
            }
        });
        VirtualVideo video = timeline(beach, forest, song);
        video.build(view);
        idle(0);

        CaptionObject caption = new CaptionObject();
        caption.setText("Summer holiday");
        caption.setTextColor(Color.WHITE);
        caption.setTimelineRange(0, 4);
        caption.setVirtualVideo(video, view);
        caption.apply();
        System.out.println("Caption rendered to " + caption.getList().get(0).getPath());

        view.start();
        idle(1500);
        System.out.println("Playing at " + view.getCurrentPosition() + " s");
        view.pause();

        // A snapshot blocks, so an app takes it off the main thread.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        Thread worker = new Thread(() -> video.getSnapshot(activity, 1f, frame));
        worker.start();
        worker.join();
        System.out.println("Snapshot at 1 s: colour #" + Integer.toHexString(frame.getPixel(32, 18)));

        // A timeline bound to a preview is not exported; the app exports a fresh one.
        File out = new File(dir, "holiday.mp4");
        timeline(beach, forest, song).export(activity, out.getAbsolutePath(), new VideoConfig(), new ExportListener() {
            public void onExportStart() {
                System.out.println("Export started");
            }

            public boolean onExporting(int current, int total) {
                return true;
            }

            public void onExportEnd(int result) {
                System.out.println("Export ended with " + result + (result == VirtualVideo.RESULT_EXPORT_CANCEL
                        ? " (refused by the licence)" : "") + "; file written: " + out.exists());
            }
        });
        idle(1000);
        view.stop();
        AlvaZa.recycle();
    }

    /** Two 2 s photo scenes with music across them. */
    private static VirtualVideo timeline(String first, String second, String song) throws Exception {
        VirtualVideo video = new VirtualVideo();
        for (String photo : new String[]{first, second}) {
            Scene scene = VirtualVideo.createScene();
            scene.addMedia(photo).setIntrinsicDuration(2);
            video.addScene(scene);
        }
        video.addMusic(song, 0, 4, 50);
        return video;
    }

    private String photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** A 440 Hz tone, 16-bit mono at 22.05 kHz. */
    private String music(String name, int seconds) throws Exception {
        int rate = 22050;
        byte[] data = new byte[rate * seconds * 2];
        for (int i = 0; i < rate * seconds; i++) {
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate));
            data[i * 2] = (byte) s;
            data[i * 2 + 1] = (byte) (s >> 8);
        }
        File file = new File(dir, name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(rate, 16, 1, true, false),
                rate * seconds), AudioFileFormat.Type.WAVE, file);
        return file.getAbsolutePath();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
