/*
 * Checks VideoList over a MediaStore content provider that setUp registers and fills with two test
 * clips, one in DCIM/Camera and one in Movies. The tests read the full list, its bucket maps and a
 * list narrowed to one bucket. They then check the empty result from an authority with no
 * provider, and a single video loaded by its content URI.
 */
package com.alvaza.base.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alvaza.TestMedia;
import com.alvaza.shadows.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    private ContentResolver resolver;
    private File camera;
    private File movies;

    @Before
    public void setUp() throws Exception {
        // Registers the test provider under the real MediaStore authority, so the resolver's
        // queries on EXTERNAL_CONTENT_URI reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        cameraDir.mkdirs();
        moviesDir.mkdirs();
        // The two files land in different folders, so they must fall into two buckets, of which
        // only Camera sits under DCIM.
        camera = TestMedia.mp4(cameraDir);
        movies = TestMedia.mp4(moviesDir);
    }

    @Test
    public void listsVideosAndBuckets() {
        VideoList all = new VideoList(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ImageManager.SORT_DESCENDING, null, false);
        assertEquals(2, all.getCount());

        // Keys are bucket ids and values are bucket names; the lookup for the Movies id below
        // relies on this.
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
        // Passing the Movies bucket id as the fourth argument narrows the list to the one clip
        // stored there.
        VideoList inMovies = new VideoList(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ImageManager.SORT_DESCENDING, moviesId, false);
        assertEquals(1, inMovies.getCount());
        assertEquals(movies.getAbsolutePath(), inMovies.getImageAt(0).getDataPath());
        all.close();
        inMovies.close();
    }

    @Test
    public void bucketsAreEmptyWhenTheProviderGivesNoCursor() {
        // No provider serves this authority, so the query yields no cursor, and the bucket map
        // must come back empty rather than throwing.
        VideoList list = new VideoList(resolver, Uri.parse("content://media.absent/external/video/media"),
                ImageManager.SORT_DESCENDING, null, false);
        assertTrue(list.getBucketIds().isEmpty());
    }

    @Test
    public void loadVideoFromUriReadsItsFacts() {
        VideoList all = new VideoList(resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                ImageManager.SORT_ASCENDING, null, false);
        // Stays -1 if the camera clip is not found in the list, and the URI built below would then
        // point at no row.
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
        // The 2000 duration and the 64 width are the values a TestMedia.mp4 clip is expected to
        // carry.
        assertEquals(2000, video.getDuration());
        assertEquals(64, video.getWidth());
    }
}
