/*
 * Maps a file extension to a MIME type through a fixed table built once at class load. Lookup
 * ignores case and returns null for a null or unknown extension.
 */
package com.alvaza.internal.editor.parcel;

import java.util.HashMap;
import java.util.Map;

/**
 * 根据扩展名猜测媒体类型
 */
final class MimeTypes {

    private static final Map<String, String> EXT_TO_MIME = new HashMap<String, String>();

    static {
        // Extensions and types alternate; the loop reads them in pairs, so the array length must
        // stay even or table[i + 1] throws.
        String[] table = {
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3gpp", "video/3gpp",
                "mov", "video/quicktime", "mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi",
                "flv", "video/x-flv", "ts", "video/mp2ts", "wmv", "video/x-ms-wmv", "mpg", "video/mpeg",
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav",
                "ogg", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr", "wma", "audio/x-ms-wma",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "heic", "image/heic"};
        for (int i = 0; i < table.length; i += 2) {
            EXT_TO_MIME.put(table[i], table[i + 1]);
        }
    }

    private MimeTypes() {
    }

    static String guessMimeTypeFromExtension(String extension) {
        if (extension == null) {
            return null;
        }
        // Lower-casing uses the default locale, and the key must be bare: "MP4" finds video/mp4,
        // but ".mp4" returns null.
        return EXT_TO_MIME.get(extension.toLowerCase());
    }
}
