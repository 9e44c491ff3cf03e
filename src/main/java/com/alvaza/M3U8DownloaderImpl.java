/*
 * Connects the AlvaZaHelper.M3U8Downloader interface to a native downloader. Each instance owns
 * one native handle, created when the object is built, and every interface method forwards to a
 * static native method together with that handle. The handle is freed in finalize, so its lifetime
 * follows garbage collection of the Java object.
 */
package com.alvaza;

import java.lang.ref.WeakReference;

class M3U8DownloaderImpl implements AlvaZaHelper.M3U8Downloader{
    /**
     * This initializer runs before the constructor body. The native side receives only a weak
     * reference, so it can reach this object without keeping it alive.
     */
    private long nativePtr = nativeInit(new WeakReference<M3U8DownloaderImpl>(this));

    @Override
    public void setOnDownloadListener(AlvaZaHelper.DownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public boolean OpenM3U8(String url) {
        return OpenM3U8(nativePtr, url);
    }

    @Override
    public void CloseM3U8() {
        CloseM3U8(nativePtr);
    }

    @Override
    public boolean IsOpened() {
        return IsOpened(nativePtr);
    }

    @Override
    public boolean PlaylistEof() {
        return PlaylistEof(nativePtr);
    }

    @Override
    public double Duration(int id) {
        return Duration(nativePtr, id);
    }

    @Override
    public boolean StartDownload(String path, double start, double end) {
        return StartDownload(nativePtr, path, start, end);
    }

    @Override
    public void StopDownload() {
        StopDownload(nativePtr);
    }

    private AlvaZaHelper.DownloadListener downloadListener;

    public M3U8DownloaderImpl() {
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The zero check and the reset keep the native handle from being freed twice.
            if (nativePtr != 0) {
                nativeFinalize(nativePtr);
                nativePtr = 0;
            }
        } finally {
            super.finalize();
        }
    }

    private static native long nativeInit(Object m3U8Downloader);

    private static native void nativeFinalize(long ptr);

    private static native boolean OpenM3U8(long ptr, String url);

    private static native void CloseM3U8(long ptr);

    private static native boolean IsOpened(long ptr);

    private static native boolean PlaylistEof(long ptr);

    private static native double Duration(long ptr, int id);

    private static native boolean StartDownload(long ptr, String path, double start, double end);

    private static native void StopDownload(long ptr);

}
