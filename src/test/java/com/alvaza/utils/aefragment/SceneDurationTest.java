/*
 * Checks timing on projects built from Scene and MediaObject. It covers VirtualVideo.getDuration
 * with and without transitions, and BuildHelper.build, which turns scenes into VisualM objects and
 * fills a given audio list. Each test first calls TestMedia.initialize with the Robolectric
 * application and writes its media into the temporary folder.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import com.alvaza.TestMedia;
import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.TransitionType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneDurationTest {

    /**
     * TemporaryFolder gives each test a fresh directory for its PNG and MP4 files and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void overlappingTransitionShortensTheTimeline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        File png = TestMedia.png(tmp.getRoot(), "still.png", 64, 36, Color.RED);
        Scene first = new Scene();
        first.addMedia(png.getPath()).setIntrinsicDuration(3);
        Scene second = new Scene();
        second.addMedia(png.getPath()).setIntrinsicDuration(4);
        VirtualVideo video = new VirtualVideo();
        video.addScene(first).addScene(second);
        // With no transition, the duration is the sum of the scenes: 3 + 4 = 7 s.
        assertEquals(7f, video.getDuration(), 0.001f);

        first.setTransition(TransitionType.TRANSITION_OVERLAP, null).setDuration(1);
        // The 1 s overlap plays the end of the first scene under the start of the second, giving 7
        // − 1 = 6 s.
        assertEquals(6f, video.getDuration(), 0.001f);
        // A blink runs between the scenes without overlapping them.
        first.setTransition(TransitionType.TRANSITION_BLINK_BLACK, null);
        // A second setTransition call on the same scene leaves no overlap in effect, so the sum is
        // back to 7 s.
        assertEquals(7f, video.getDuration(), 0.001f);
    }

    @Test
    public void anAnimatedClipKeepsItsSoundWhenBuiltAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        Scene scene = new Scene();
        scene.addMedia(TestMedia.mp4(tmp.getRoot()).getPath())
                .setAnimationList(Arrays.asList(new AnimationObject(0), new AnimationObject(1)));
        List<AudioObject> audios = new ArrayList<>();
        // build adds the clip's sound to the audios list passed in. The same helper is then built
        // twice.
        BuildHelper helper = new BuildHelper(new EnhanceVideoEditor.OutputSize(64, 48), 4 / 3f, false, 0,
                new ArrayList<>(), audios, Collections.singletonList(scene), null, new ArrayList<>(), null);
        helper.build(context, false);
        assertEquals(1, audios.size());
        // Emptying the list before the second build shows that each build adds the sound anew
        // rather than leaving it to the first run.
        audios.clear();
        helper.build(context, false);
        assertEquals(1, audios.size());
    }

    @Test
    public void aStillAfterAnAnimatedOneStartsWhereItEnds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        Scene scene = new Scene();
        MediaObject animated = scene.addMedia(TestMedia.png(tmp.getRoot(), "red.png", 64, 36, Color.RED).getPath());
        animated.setIntrinsicDuration(2);
        // Two animation groups are placed on one 2 s still.
        animated.addAnimationGroup(new AnimationGroup(Arrays.asList(new AnimationObject(0), new AnimationObject(1))));
        animated.addAnimationGroup(new AnimationGroup(Arrays.asList(new AnimationObject(0), new AnimationObject(2))));
        scene.addMedia(TestMedia.png(tmp.getRoot(), "blue.png", 64, 36, Color.BLUE).getPath()).setIntrinsicDuration(3);
        List<VisualM> out = new BuildHelper(new EnhanceVideoEditor.OutputSize(64, 36), 16 / 9f, false, 0,
                new ArrayList<>(), new ArrayList<>(), Collections.singletonList(scene), null, new ArrayList<>(), null)
                .build(context, false);
        MGroup media = (MGroup) out.get(0);
        // The first built object is the scene's media group, holding one child per media object.
        assertEquals(2, media.getChildCount());
        MGroup still = (MGroup) media.getChildAt(1);
        // The blue still follows the 2 s animated one and lasts its own 3 s, so it spans 2000 to
        // 5000 ms.
        assertEquals(2000, still.getTimelineFrom());
        assertEquals(5000, still.getTimelineTo());
    }
}
