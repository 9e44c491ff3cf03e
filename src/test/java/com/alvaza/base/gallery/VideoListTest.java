package com.alvaza.base.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.os.Environment;
import android.provider.MediaStore;

import com.alvaza.shadows.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private ContentResolver resolver;
    private File camera;
    private File movies;

    /** An MP4 header: ftyp, then moov with mvhd (ms timescale) and one video tkhd. */
    private static void writeMp4(File file, int durationMs, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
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
        byte[] moov = box("moov", box("mvhd", mvhd.toByteArray()), box("trak", box("tkhd", tkhd.toByteArray())));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom\0\0\0\0isom".getBytes("ISO-8859-1")));
            out.write(moov);
        }
    }

    private static byte[] box(String type, byte[]... bodies) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] b : bodies) {
            body.write(b);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.size() + 8);
        d.writeBytes(type);
        body.writeTo(d);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/a.mp4");
        movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "b.mp4");
        writeMp4(camera, 3000, 320, 240);
        writeMp4(movies, 1500, 640, 360);
    }

    @Test
    public void listsVideosAndBuckets() {
        VideoList all = new VideoList(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ImageManager.SORT_DESCENDING, null, false);
        assertEquals(2, all.getCount());

        HashMap<String, String> buckets = all.getBucketIds();
        assertEquals(2, buckets.size());
        assertTrue(buckets.containsValue("Camera") && buckets.containsValue("Movies"));
        HashMap<String, String> dcim = all.getDCIMBucketIds();
        assertEquals(1, dcim.size());
        assertTrue(dcim.containsValue("Camera"));

        String moviesId = null;
        for (String id : buckets.keySet()) {
            if ("Movies".equals(buckets.get(id))) {
                moviesId = id;
            }
        }
        VideoList inMovies = new VideoList(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ImageManager.SORT_DESCENDING, moviesId, false);
        assertEquals(1, inMovies.getCount());
        assertEquals(movies.getAbsolutePath(), inMovies.getImageAt(0).getDataPath());
        all.close();
        inMovies.close();
    }

    @Test
    public void loadVideoFromUriReadsItsFacts() {
        VideoList all = new VideoList(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ImageManager.SORT_ASCENDING, null, false);
        long id = -1;
        for (int i = 0; i < all.getCount(); i++) {
            if (camera.getAbsolutePath().equals(all.getImageAt(i).getDataPath())) {
                id = all.getImageAt(i).getId();
            }
        }
        all.close();

        IVideo video = VideoList.loadVideoFromUri(resolver,
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
        assertEquals(camera.getAbsolutePath(), video.getDataPath());
        assertEquals(camera.length(), video.getFileSize());
        assertEquals(3000, video.getDuration());
        assertEquals(320, video.getWidth());
    }
}
