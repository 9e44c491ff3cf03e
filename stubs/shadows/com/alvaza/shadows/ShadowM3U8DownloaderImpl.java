// Stand-in for the native library libm3u8downloader behind M3U8DownloaderImpl's natives.
package com.alvaza.shadows;

import com.alvaza.AlvaZaHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads a media playlist (.m3u8, a local path, file: or http(s) URL): its #EXTINF segments and
 * #EXT-X-ENDLIST. Duration(i) is segment i's length in seconds. StartDownload writes, on its own
 * thread, the segments that overlap [start, end] seconds one after another into path, and calls
 * the downloader's listener with the percentage done after each segment (100 at the end).
 */
@Implements(className = "com.alvaza.M3U8DownloaderImpl")
public class ShadowM3U8DownloaderImpl {
    private static final AtomicLong NEXT_PTR = new AtomicLong(1);
    private static final Map<Long, Playlist> PLAYLISTS = new ConcurrentHashMap<>();

    private static class Playlist {
        WeakReference<?> owner;
        URI base;
        final List<URI> segments = new ArrayList<>();
        final List<Double> durations = new ArrayList<>();
        boolean opened;
        boolean eof;
        volatile boolean stop;
        Thread worker;
    }

    @Implementation
    protected static long nativeInit(Object m3U8Downloader) {
        Playlist playlist = new Playlist();
        playlist.owner = (WeakReference<?>) m3U8Downloader;
        long ptr = NEXT_PTR.getAndIncrement();
        PLAYLISTS.put(ptr, playlist);
        return ptr;
    }

    @Implementation
    protected static void nativeFinalize(long ptr) {
        CloseM3U8(ptr);
        PLAYLISTS.remove(ptr);
    }

    @Implementation
    protected static boolean OpenM3U8(long ptr, String url) {
        Playlist playlist = PLAYLISTS.get(ptr);
        CloseM3U8(ptr);
        try {
            URI base = url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? new URI(url) : new File(url).toURI();
            String[] lines = new String(read(base), StandardCharsets.UTF_8).split("\r?\n");
            if (lines.length == 0 || !lines[0].trim().startsWith("#EXTM3U")) {
                return false;
            }
            double duration = 0;
            for (String raw : lines) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring(8);
                    int comma = value.indexOf(',');
                    duration = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    playlist.eof = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    playlist.segments.add(base.resolve(line));
                    playlist.durations.add(duration);
                    duration = 0;
                }
            }
            playlist.base = base;
            playlist.opened = true;
            return true;
        } catch (Exception e) {
            playlist.segments.clear();
            playlist.durations.clear();
            playlist.eof = false;
            return false;
        }
    }

    @Implementation
    protected static void CloseM3U8(long ptr) {
        StopDownload(ptr);
        Playlist playlist = PLAYLISTS.get(ptr);
        if (playlist != null) {
            playlist.opened = false;
            playlist.eof = false;
            playlist.base = null;
            playlist.segments.clear();
            playlist.durations.clear();
        }
    }

    @Implementation
    protected static boolean IsOpened(long ptr) {
        Playlist playlist = PLAYLISTS.get(ptr);
        return playlist != null && playlist.opened;
    }

    @Implementation
    protected static boolean PlaylistEof(long ptr) {
        Playlist playlist = PLAYLISTS.get(ptr);
        return playlist != null && playlist.eof;
    }

    @Implementation
    protected static double Duration(long ptr, int id) {
        Playlist playlist = PLAYLISTS.get(ptr);
        if (playlist == null || id < 0 || id >= playlist.durations.size()) {
            return 0;
        }
        return playlist.durations.get(id);
    }

    @Implementation
    protected static boolean StartDownload(long ptr, final String path, double start, double end) {
        final Playlist playlist = PLAYLISTS.get(ptr);
        if (playlist == null || !playlist.opened) {
            return false;
        }
        StopDownload(ptr);
        final List<URI> wanted = new ArrayList<>();
        double from = 0;
        for (int i = 0; i < playlist.segments.size(); i++) {
            double to = from + playlist.durations.get(i);
            if (to > start && from < end) {
                wanted.add(playlist.segments.get(i));
            }
            from = to;
        }
        if (wanted.isEmpty()) {
            return false;
        }
        playlist.stop = false;
        playlist.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try (OutputStream out = new FileOutputStream(path)) {
                    for (int i = 0; i < wanted.size() && !playlist.stop; i++) {
                        out.write(read(wanted.get(i)));
                        report(playlist, (i + 1) * 100 / wanted.size());
                    }
                } catch (IOException e) {
                    report(playlist, -1);
                }
            }
        }, "m3u8-download");
        playlist.worker.start();
        return true;
    }

    @Implementation
    protected static void StopDownload(long ptr) {
        Playlist playlist = PLAYLISTS.get(ptr);
        if (playlist == null || playlist.worker == null) {
            return;
        }
        playlist.stop = true;
        try {
            playlist.worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        playlist.worker = null;
    }

    /**
     * Calls onDownload on the listener that the app set on the downloader (-1 on a failed read).
     */
    private static void report(Playlist playlist, int progress) {
        Object owner = playlist.owner.get();
        if (owner == null) {
            return;
        }
        AlvaZaHelper.DownloadListener listener = ReflectionHelpers.getField(owner, "downloadListener");
        if (listener != null) {
            listener.onDownload(progress);
        }
    }

    private static byte[] read(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            return bytes.toByteArray();
        }
    }
}
