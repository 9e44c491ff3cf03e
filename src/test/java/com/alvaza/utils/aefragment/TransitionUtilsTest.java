/*
 * Checks TransitionUtils.createTransition, which maps a Transition's type to a Transition2
 * subclass between two clips, with a duration in ms. It also checks that applyOutputRectangle,
 * given an editor holding the clips, cuts transition durations to what the clips can give.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alvaza.TestMedia;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.transition.TBlinkBlack;
import com.alvaza.internal.editor.transition.TBlinkWhite;
import com.alvaza.internal.editor.transition.TDown;
import com.alvaza.internal.editor.transition.TGray;
import com.alvaza.internal.editor.transition.TLeft;
import com.alvaza.internal.editor.transition.TOverlap;
import com.alvaza.internal.editor.transition.TRight;
import com.alvaza.internal.editor.transition.TUp;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransitionUtilsTest {

    private static VideoObject clip(int ms) {
        // Builds a clip of the given length in ms at 640x360.
        return new VideoObject("clip.mp4", ms, 640, 360, false);
    }

    @Test
    public void eachTypeGivesItsTransition() {
        // Each row pairs a type with the class createTransition must return for it.
        Object[][] expected = {
                {TransitionType.TRANSITION_OVERLAP, TOverlap.class},
                {TransitionType.TRANSITION_BLINK_BLACK, TBlinkBlack.class},
                {TransitionType.TRANSITION_BLINK_WHITE, TBlinkWhite.class},
                {TransitionType.TRANSITION_TO_DOWN, TDown.class},
                {TransitionType.TRANSITION_TO_UP, TUp.class},
                {TransitionType.TRANSITION_TO_LEFT, TLeft.class},
                {TransitionType.TRANSITION_TO_RIGHT, TRight.class},
        };
        for (Object[] row : expected) {
            Transition2 t = TransitionUtils.createTransition(new Transition((TransitionType) row[0]),
                    clip(3000), clip(3000), 800);
            assertEquals(row[1], t.getClass());
            // The requested 800 ms is kept as given while no output rectangle has been applied.
            assertEquals(800, t.getDuration());
        }
        // TRANSITION_NULL gives no transition at all.
        assertNull(TransitionUtils.createTransition(new Transition(TransitionType.TRANSITION_NULL),
                clip(3000), clip(3000), 800));
        // A gray transition needs its alpha image.
        assertNull(TransitionUtils.createTransition(new Transition(TransitionType.TRANSITION_GRAY),
                clip(3000), clip(3000), 800));
        // Given an image path, the gray type builds a TGray.
        assertEquals(TGray.class, TransitionUtils.createTransition(
                new Transition(TransitionType.TRANSITION_GRAY, "gray.png"), clip(3000), clip(3000), 800).getClass());
    }

    @Test
    public void overlapIsTimedBetweenItsClips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestMedia.initialize(context);
        EnhanceVideoEditor editor = new EnhanceVideoEditor(context);
        VideoObject a = clip(3000), b = clip(1500), c = clip(3000);
        // Both transitions ask for 1000 ms, 2000 ms in all, which is more than b's 1500 ms.
        Transition2 first = TransitionUtils.createTransition(new Transition(TransitionType.TRANSITION_OVERLAP), a, b, 1000);
        Transition2 second = TransitionUtils.createTransition(new Transition(TransitionType.TRANSITION_TO_LEFT), b, c, 1000);
        // All three clips and both transitions are added to the editor before applyOutputRectangle
        // is called with it.
        editor.addDataSource(a);
        editor.addDataSource(b);
        editor.addDataSource(c);
        editor.addDataSource(first);
        editor.addDataSource(second);

        // b is 1500 ms and has two transitions: the first keeps half of it less 5, the second the rest.
        first.applyOutputRectangle(640, 360, editor);
        // 745 and 750 sum to 1495 ms, leaving 5 ms of b under neither transition.
        assertEquals(745, first.getDuration());
        second.applyOutputRectangle(640, 360, editor);
        assertEquals(750, second.getDuration());
    }
}
