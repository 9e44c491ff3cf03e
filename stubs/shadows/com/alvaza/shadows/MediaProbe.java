/*
 * Part of the stand-in for the maker's native media engine: reads media facts from the files
 * themselves (WAV through javax.sound.sampled, MP4 from its header boxes), finds beats in WAV
 * audio, and writes the files the engine would produce (a WAV of the mix, an MP4 header).
 */
package com.alvaza.shadows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class MediaProbe {

    /** Facts of one media file; duration in ms, -1 when unreadable. */
    static final class Info {
        int durationMs = -1;
        int width;
        int height;
        boolean hasAudio;
        int sampleRate;
        int channels;
        int bits;
    }

    private MediaProbe() {
    }

    static Info probe(String path) {
        Info info = new Info();
        if (path == null || !new File(path).isFile()) {
            return info;
        }
        if (!probeWav(path, info)) {
            probeMp4(path, info);
        }
        return info;
    }

    private static boolean probeWav(String path, Info info) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat f = in.getFormat();
            info.durationMs = (int) (in.getFrameLength() * 1000 / f.getFrameRate());
            info.hasAudio = true;
            info.sampleRate = (int) f.getSampleRate();
            info.channels = f.getChannels();
            info.bits = f.getSampleSizeInBits();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Walks moov: mvhd gives the duration, tkhd the video size, hdlr "soun" an audio track. */
    private static void probeMp4(String path, Info info) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            walk(f, 0, f.length(), info);
        } catch (IOException e) {
            info.durationMs = -1;
        }
    }

    private static void walk(RandomAccessFile f, long from, long to, Info info) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            f.seek(pos);
            long size = f.readInt() & 0xffffffffL;
            String type = fourCC(f.readInt());
            int header = 8;
            if (size == 1) {
                size = f.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header) {
                return;
            }
            long body = pos + header;
            switch (type) {
                case "moov":
                case "trak":
                case "mdia":
                    walk(f, body, pos + size, info);
                    break;
                case "mvhd": {
                    f.seek(body);
                    int version = f.readUnsignedByte();
                    f.skipBytes(3 + (version == 1 ? 16 : 8));
                    long scale = f.readInt() & 0xffffffffL;
                    long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
                    info.durationMs = scale > 0 ? (int) (duration * 1000 / scale) : 0;
                    break;
                }
                case "tkhd": {
                    f.seek(pos + size - 8);
                    int w = f.readInt() >>> 16;
                    int h = f.readInt() >>> 16;
                    if (w > 0 && h > 0) {
                        info.width = w;
                        info.height = h;
                    }
                    break;
                }
                case "hdlr":
                    f.seek(body + 8);
                    if ("soun".equals(fourCC(f.readInt()))) {
                        info.hasAudio = true;
                    }
                    break;
                default:
                    break;
            }
            pos += size;
        }
    }

    private static String fourCC(int v) {
        return new String(new char[]{(char) (v >>> 24), (char) ((v >>> 16) & 0xff), (char) ((v >>> 8) & 0xff),
                (char) (v & 0xff)});
    }

    /** Times (s) where the 50 ms energy rises above threshold times the peak energy. */
    static float[] onsets(String path, float threshold) {
        if (path == null) {
            return null;
        }
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat f = in.getFormat();
            if (f.getSampleSizeInBits() != 16) {
                return null;
            }
            int window = Math.max(1, (int) (f.getFrameRate() / 20)) * f.getFrameSize();
            List<Double> energies = new ArrayList<>();
            byte[] buf = new byte[window];
            int n;
            while ((n = in.readNBytes(buf, 0, window)) > 0) {
                double sum = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    int s = f.isBigEndian() ? (buf[i] << 8) | (buf[i + 1] & 0xff) : (buf[i + 1] << 8) | (buf[i] & 0xff);
                    sum += (double) s * s;
                }
                energies.add(sum / Math.max(1, n / 2));
            }
            double peak = 0;
            for (double e : energies) {
                peak = Math.max(peak, e);
            }
            List<Float> times = new ArrayList<>();
            boolean above = false;
            for (int i = 0; i < energies.size(); i++) {
                boolean now = peak > 0 && energies.get(i) >= threshold * peak;
                if (now && !above) {
                    times.add(i / 20f);
                }
                above = now;
            }
            float[] result = new float[times.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = times.get(i);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes what an export produces: a silent WAV for audio paths, else an MP4 header. */
    static void writeOutput(String path, int durationMs, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (path.toLowerCase().endsWith(".wav")) {
                int rate = 44100;
                int frames = (int) ((long) rate * durationMs / 1000);
                AudioInputStream silent = new AudioInputStream(new java.io.ByteArrayInputStream(new byte[frames * 4]),
                        new AudioFormat(rate, 16, 2, true, false), frames);
                AudioSystem.write(silent, javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
            } else {
                out.write(mp4(durationMs, width, height));
            }
        }
    }

    private static byte[] mp4(int durationMs, int width, int height) throws IOException {
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(1000);
        d.writeInt(durationMs);
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tkhd);
        t.write(new byte[76]);
        t.writeInt(width << 16);
        t.writeInt(height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
        byte[] moov = box("moov", concat(box("mvhd", mvhd.toByteArray()), trak));
        return concat(box("ftyp", "isom\0\0\0\0isom".getBytes("ISO-8859-1")), moov);
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(body.length + 8);
        d.writeBytes(type);
        d.write(body);
        return b.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
