/*
 * Checks the overlay models. CaptionLiteObject is tested through a Parcel round trip, from a
 * legacy field layout and with a missing file. AnimationEffects clip points are tested through a
 * Parcel, and Watermark on which placement mode it keeps. Each parcel test writes, rewinds the
 * data position to 0 and reads back through the type's CREATOR.
 */
package com.alvaza.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.view.Gravity;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionLiteObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OverlayModelsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void captionLiteObjectParcelsWhatIsSet() throws Exception {
        // The constructor checks that the file exists, so a real PNG is written first; the
        // missing-file test relies on that check.
        File png = tmp.newFile("cap.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CaptionLiteObject lite = new CaptionLiteObject(png.getPath(), 40, 20, true, 65554);
        // Each setter returns the object, which is what lets these calls chain.
        lite.setTimelineRange(1.5f, 4f).setShowRectF(new RectF(0.1f, 0.2f, 0.5f, 0.6f))
                .setFadeInOut(0.3f, 0.4f).setAngle(90);
        // Corner points set after the rect switch the caption off rect mode, yet the rect itself
        // must still survive the parcel.
        lite.setShowPointFs(new PointF(0, 0), new PointF(1, 0), new PointF(0, 1), new PointF(1, 1));

        Parcel parcel = Parcel.obtain();
        lite.writeToParcel(parcel, 0);
        // Reading starts at the current data position, so without rewinding to 0 createFromParcel
        // would read past the written fields.
        parcel.setDataPosition(0);
        CaptionLiteObject back = CaptionLiteObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(png.getPath(), back.getPath());
        assertEquals(40, back.getWidth());
        assertEquals(4f, back.getTimelineEnd(), 0f);
        assertEquals(new RectF(0.1f, 0.2f, 0.5f, 0.6f), back.getShowRectF());
        assertEquals(0.4f, back.getFadeOutTime(), 0f);
        assertEquals(90, back.getAngle());
        // The true passed to the constructor comes back as isAppliedByMask, and its last argument
        // comes back as the first filter's id.
        assertTrue(back.isAppliedByMask());
        assertFalse(back.isShowByRectF());
        assertEquals(new PointF(1, 1), back.getRb());
        assertEquals(65554, back.getFilterList().get(0).getId());
    }

    @Test(expected = IllegalArgumentException.class)
    public void captionLiteObjectRejectsMissingFile() {
        new CaptionLiteObject(new File(tmp.getRoot(), "none.png").getPath(), 10, 10);
    }

    @Test
    public void readsLegacyCaptionParcel() {
        // Writes fields by hand in the legacy order: path, width, height, start, end, rect, two
        // fade times, two ints and an animation. CREATOR must still read this layout.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("/sdcard/old.png");
        parcel.writeInt(64);
        parcel.writeInt(32);
        parcel.writeFloat(2f);
        parcel.writeFloat(5f);
        parcel.writeParcelable(new RectF(0, 0, 1, 1), 0);
        parcel.writeFloat(0.5f);
        parcel.writeFloat(0.6f);
        parcel.writeInt(7);
        parcel.writeInt(8);
        parcel.writeParcelable(new CaptionAnimation(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM), 0);
        parcel.setDataPosition(0);

        CaptionLiteObject back = CaptionLiteObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("/sdcard/old.png", back.getPath());
        assertEquals(5f, back.getTimelineEnd(), 0f);
        assertEquals(0.6f, back.getFadeOutTime(), 0f);
        assertEquals(CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM,
                back.getCaptionAnimation().getAnimationType());
    }

    @Test
    public void filterEffectKeepsItsClipPointsThroughAParcel() {
        AnimationEffects effect = new AnimationEffects(65558, new VisualM.FilterParams(1), 500, 750);
        // One clip rectangle at time 600, and the read-back list must hold exactly that one.
        effect.addClipTime(new RectF(0.1f, 0.1f, 0.4f, 0.3f), 600);

        Parcel parcel = Parcel.obtain();
        effect.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AnimationEffects back = AnimationEffects.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(1, back.getClipListSize());
        assertEquals(600, back.getClipTime(0).clipTime);
        assertEquals(new RectF(0.1f, 0.1f, 0.4f, 0.3f), back.getClipTime(0).rectClip);
    }

    @Test
    public void watermarkPlacementFollowsLastSetter() {
        Watermark watermark = new Watermark("/sdcard/logo.png");
        watermark.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        watermark.setXAdj(12);
        // Setting gravity puts the watermark in gravity mode, and setXAdj leaves that mode on.
        assertTrue(watermark.isGravityMode());
        RectF rect = new RectF(0.7f, 0.8f, 0.9f, 0.95f);
        watermark.setShowRect(rect);
        // setShowRect switches the watermark to rect mode, while the gravity and x adjustment set
        // earlier are kept.
        assertFalse(watermark.isGravityMode());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, watermark.getGravity());
        assertEquals(rect, watermark.getShowRect());
        assertEquals(12, watermark.getXAdj());
    }
}
