/*
 * Plays a two-item timeline, a 3 s video followed by a 2 s still image, through
 * EnhancePlaybackView. It checks preparation, position and completion against Robolectric's
 * main-looper clock. A listener records the events and the last reported position, and idling the
 * looper advances playback time.
 */
package com.alvaza.internal.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvaza.TestMedia;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.VideoObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnhancePlaybackViewTest {

    @Test
    public void playsTheAddedSourcesToTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        EnhancePlaybackView view = new EnhancePlaybackView(context, null);
        final List<String> events = new ArrayList<>();
        // A one-element array, so the anonymous listener can update the value the test reads at
        // the end.
        final int[] lastPosition = {-1};
        view.setOnPlaybackListener(new EnhancePlaybackView.PlaybackListener() {
            public void onPlayerPrepared(EnhancePlaybackView player) {
                events.add("prepared");
            }

            public boolean onPlayerError(EnhancePlaybackView player, int what, int extra) {
                events.add("error " + what);
                return false;
            }

            public void onPlayerCompletion(EnhancePlaybackView player) {
                events.add("completion");
            }

            public void onGetCurrentPosition(EnhancePlaybackView player, int position) {
                lastPosition[0] = position;
            }
        });
        VideoObject video = new VideoObject("clip.mp4", 3000, 640, 360, false);
        // The two ranges meet at 3000, so the image follows the video and the timeline ends at
        // 5000.
        video.setTimelineRange(0, 3000);
        ImageObject image = new ImageObject("still.png", 2000, 640, 360);
        image.setTimelineRange(3000, 5000);
        assertTrue(view.addDataSource(video));
        assertTrue(view.addDataSource(image));

        view.start();
        // start only schedules preparation; playback begins once the main looper runs the posted
        // work.
        assertFalse(view.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("prepared", events.get(0));
        assertTrue(view.isPlaying());
        assertEquals(5000, view.getDuration());
        // 640 by 360 gives a 16:9 ratio, which is checked within 0.01 rather than as exact sizes.
        assertEquals(16f / 9f, (float) view.getVideoWidth() / view.getVideoHeight(), 0.01f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Position follows the looper clock: one idle second moves it from 0 to 1000.
        assertEquals(1000, view.getCurrentPosition());
        view.seekTo(4000, 0);
        assertEquals(4000, view.getCurrentPosition());
        // Adding the same video again at this point must return false.
        assertFalse(view.addDataSource(video));

        // 4000 plus 1500 passes the 5000 end, so completion fires, playback stops and the last
        // position reported is the full duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("completion", events.get(events.size() - 1));
        assertFalse(view.isPlaying());
        assertEquals(5000, lastPosition[0]);
    }
}
