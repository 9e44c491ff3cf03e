package com.alvaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Input the tests make: the SDK started once, PNG images, WAV audio, the tiny MP4 and a font. */
public final class TestMedia {

    private TestMedia() {
    }

    /** Starts the SDK under a folder of the app, as an app does once. */
    public static void initialize(Context context) throws Exception {
        if (!AlvaZa.isInitialized()) {
            File root = new File(context.getFilesDir(), "sdk");
            AlvaZa.initialize(context, root.getAbsolutePath(), "key", "secret", true);
        }
    }

    public static File png(File dir, String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** 16-bit stereo WAV at 44.1 kHz: a tone burst at the start of each second, silence between. */
    public static File wav(File dir, String name, int seconds) throws IOException {
        int rate = 44100;
        byte[] data = new byte[rate * seconds * 4];
        for (int i = 0; i < rate * seconds; i++) {
            short s = (short) (i % rate < rate / 10 ? 12000 * Math.sin(i * 2 * Math.PI * 440 / rate) : 0);
            for (int c = 0; c < 2; c++) {
                data[i * 4 + c * 2] = (byte) s;
                data[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        File file = new File(dir, name);
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data),
                new AudioFormat(rate, 16, 2, true, false), rate * seconds);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** The committed test video: 2 s, 64x48, with an audio track. */
    public static File mp4(File dir) throws IOException {
        return copy("tiny.mp4", new File(dir, "tiny.mp4"));
    }

    /** A TrueType font from Robolectric's native runtime. */
    public static File font(File dir) throws IOException {
        return copy("fonts/Roboto-Regular.ttf", new File(dir, "font.ttf"));
    }

    private static File copy(String resource, File to) throws IOException {
        try (InputStream in = TestMedia.class.getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }
}
