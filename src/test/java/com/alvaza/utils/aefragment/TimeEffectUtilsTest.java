/*
 * Checks TimeEffectUtils.generate, which splits one video clip into VideoObject segments around a
 * SLOW or REPEAT effect. assertSegment compares each segment's source range, timeline range and
 * speed, all in ms. Effect times are timeline seconds, and on a trimmed clip they are shifted into
 * the source by the trim start.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectType;
import com.alvaza.models.internal.EffectResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeEffectUtilsTest {

    private static List<VisualM> video() {
        // A 10 s, 640x360 clip whose timeline matches its length, played at normal speed.
        VideoObject video = new VideoObject("clip.mp4", 10000, 640, 360, true);
        video.setTimelineRange(0, 10000);
        video.setSpeed(1f);
        List<VisualM> list = new ArrayList<>();
        list.add(video);
        return list;
    }

    /** The same clip trimmed to its last 6 s, on a 6 s timeline. */
    private static List<VisualM> trimmedVideo() {
        List<VisualM> list = video();
        VideoObject video = (VideoObject) list.get(0);
        // Source 4000 to 10000 is shown on timeline 0 to 6000, an offset of 4000 ms.
        video.setTimeRange(4000, 10000);
        video.setTimelineRange(0, 6000);
        return list;
    }

    private static void assertSegment(VisualM m, int timeFrom, int timeTo, int lineFrom, int lineTo, float speed) {
        VideoObject v = (VideoObject) m;
        assertEquals(timeFrom, v.getTimeStart());
        assertEquals(timeTo, v.getTimeEnd());
        assertEquals(lineFrom, v.getTimelineFrom());
        assertEquals(lineTo, v.getTimelineTo());
        assertEquals(speed, v.getSpeed(), 0.01f);
    }

    @Test
    public void slowStretchesHalfTheRangeOverIt() {
        List<VisualM> parts = TimeEffectUtils.generate(null, 0,
                new EffectResource(null, -1, EffectType.SLOW, 2f, 3f), video());
        assertEquals(3, parts.size());
        assertSegment(parts.get(0), 0, 2000, 0, 2000, 1f);
        // The 1 s timeline range plays only 2000 to 2500 of the source at half speed, since 500 ms
        // / 0.5 = 1000 ms. The third segment resumes at source 3000, so the timeline keeps its 10
        // s length.
        assertSegment(parts.get(1), 2000, 2500, 2000, 3000, 0.5f);
        assertSegment(parts.get(2), 3000, 10000, 3000, 10000, 1f);
    }

    @Test
    public void repeatLoopsTheRangeMutedAtTripleSpeed() {
        List<VisualM> parts = TimeEffectUtils.generate(null, 0,
                new EffectResource(null, -1, EffectType.REPEAT, 2f, 3f), video());
        assertEquals(3, parts.size());
        assertSegment(parts.get(0), 0, 2000, 0, 2000, 1f);
        // The repeated segment keeps 2000 to 3000 on both source and timeline, at speed 3.
        assertSegment(parts.get(1), 2000, 3000, 2000, 3000, 3f);
        // Only the repeated part is muted; the segment after it keeps its sound.
        assertTrue(((VideoObject) parts.get(1)).isAudioMute());
        assertFalse(((VideoObject) parts.get(2)).isAudioMute());
        assertSegment(parts.get(2), 3000, 10000, 3000, 10000, 1f);
    }

    @Test
    public void slowFromTheStartPlaysTheTrimmedClip() {
        List<VisualM> parts = TimeEffectUtils.generate(null, 0,
                new EffectResource(null, -1, EffectType.SLOW, 0f, 1f), trimmedVideo());
        assertEquals(2, parts.size());
        // The effect at timeline 0 to 1 s maps to source 4000 to 5000, and slow plays its first
        // half, 4000 to 4500, over the full 1000 ms. Nothing lies before the effect, so there is
        // no leading segment and only two parts.
        assertSegment(parts.get(0), 4000, 4500, 0, 1000, 0.5f);
        assertSegment(parts.get(1), 5000, 10000, 1000, 6000, 1f);
    }

    @Test
    public void repeatFromTheStartPlaysTheTrimmedClip() {
        List<VisualM> parts = TimeEffectUtils.generate(null, 0,
                new EffectResource(null, -1, EffectType.REPEAT, 0f, 1f), trimmedVideo());
        assertEquals(2, parts.size());
        // This uses the same mapping as the slow case: source 4000 to 5000 at speed 3 over
        // timeline 0 to 1000.
        assertSegment(parts.get(0), 4000, 5000, 0, 1000, 3f);
        assertSegment(parts.get(1), 5000, 10000, 1000, 6000, 1f);
    }
}
