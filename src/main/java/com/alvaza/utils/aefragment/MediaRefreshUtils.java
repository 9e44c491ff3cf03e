/*
 * Re-applies a MediaObject's settings to its image layers: to the single ImageObject when one is
 * given, otherwise to each entry of the list. Alpha fade goes first, then layout against the
 * internal object's scene rect when the show rect is non-empty, then a forced rebuild, so the
 * rebuild sees both changes.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.models.MediaObject;

import java.util.List;

public class MediaRefreshUtils {
    private static String TAG = "MediaRefreshUtils";

    public static void refresh(MediaObject o,
                               ImageObject img,
                               List<ImageObject> vl
    ) {
        if (null != img) {
            MediaObjectBuilder.applyAlphaFade(o, img);
        } else {
            if (null != vl) {
                for (ImageObject v : vl) {
                    MediaObjectBuilder.applyAlphaFade(o, v);
                }
            }
        }
        RectF show = o.getShowRectF();
        Rect clip = o.getInternalObj().getSceneRect();

        // getShowRectF is dereferenced here, so the media must have a non-null show rect.
        if (!show.isEmpty()) {
            //fix clip
            if (null != img) {
                // Layout takes combination mode and the scene rect from the media's internal
                // object.
                MediaObjectBuilder.applyLayout(o, img,
                        o.getInternalObj().isCombinationMode(),
                        clip);
            } else {
                if (null != vl) {
                    for (ImageObject v : vl) {
                    }
                }
            }
        }
        if (null != img) {
            // Rebuild runs last so the layer reflects the fade and layout just set.
            img.rebuild(true);
        } else {
            if (null != vl) {
                for (ImageObject v : vl) {
                    v.rebuild(true);
                }
            }
        }
    }
}
