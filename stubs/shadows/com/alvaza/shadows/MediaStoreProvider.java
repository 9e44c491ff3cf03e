// Stand-in for the device's MediaStore content provider (authority "media"), video table only.
package com.alvaza.shadows;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves content://media/external/video/media[/id] over the video files found under the public
 * external storage folders. Each query rescans the folder into an in-memory SQLite table, so selections and sort
 * orders work as on a device; a file keeps its _id while it exists. Duration, width and height are
 * read from the file's MP4 boxes (MediaProbe), size and modification date from the file system;
 * date taken is left empty. Register it
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "video";
    private static final String[] EXTENSIONS = {"mp4", "m4v", "3gp", "mov"};
    private SQLiteDatabase db;
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER,"
                + " title TEXT, mini_thumb_magic INTEGER, mime_type TEXT, date_modified INTEGER,"
                + " duration INTEGER, artist TEXT, tags TEXT, latitude DOUBLE, longitude DOUBLE,"
                + " bucket_id TEXT, bucket_display_name TEXT, resolution TEXT, _size INTEGER,"
                + " width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"video".equals(path.get(1)) || !"media".equals(path.get(2))) {
            return null;
        }
        rescan();
        List<String> args = new ArrayList<>();
        String where = selection;
        if (path.size() > 3) {
            args.add(Long.toString(ContentUris.parseId(uri)));
            where = selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    private void rescan() {
        db.delete(TABLE, null, null);
        List<File> files = new ArrayList<>();
        // The folder that holds the public DCIM, Movies, ... folders (the storage root on a device).
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile(), files);
        for (File file : files) {
            Long id = ids.get(file.getAbsolutePath());
            if (id == null) {
                id = (long) ids.size() + 1;
                ids.put(file.getAbsolutePath(), id);
            }
            MediaProbe.Info facts = MediaProbe.probe(file.getAbsolutePath());
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            File parent = file.getParentFile();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media._ID, id);
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Video.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
            values.put(MediaStore.Video.Media.MIME_TYPE, "mov".equals(ext) ? "video/quicktime"
                    : "3gp".equals(ext) ? "video/3gpp" : "video/mp4");
            values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.DURATION, Math.max(0, facts.durationMs));
            values.put(MediaStore.Video.Media.WIDTH, facts.width);
            values.put(MediaStore.Video.Media.HEIGHT, facts.height);
            values.put(MediaStore.Video.Media.RESOLUTION, facts.width + "x" + facts.height);
            values.put(MediaStore.Video.Media.SIZE, file.length());
            values.put(MediaStore.Video.Media.BUCKET_ID,
                    Integer.toString(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
            values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, parent.getName());
            db.insert(TABLE, null, values);
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                String name = child.getName().toLowerCase(Locale.ROOT);
                for (String ext : EXTENSIONS) {
                    if (name.endsWith("." + ext)) {
                        out.add(child);
                    }
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("files are added to the folder");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("files are removed from the folder");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
