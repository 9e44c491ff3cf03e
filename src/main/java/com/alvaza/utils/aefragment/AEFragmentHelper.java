package com.alvaza.utils.aefragment;

import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;

import java.util.List;

public class AEFragmentHelper {

    /**
     * Re-applies each media's settings to the objects it is bound to, after the scene changed.
     */
    public static void refresh(Scene scene) {
        List<MediaObject> list = scene.getAllMedia();
        if (null != list) {
            for (MediaObject mediaObject : list) {
                mediaObject.refresh();
            }
        }
    }
}
