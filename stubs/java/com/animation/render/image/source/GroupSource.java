package com.animation.render.image.source;

import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AEFragmentInfo;
import com.animation.render.ImageDelegate;

/**
 * Stand-in for the media-group image source of the maker's closed AE renderer: a layer whose
 * frames the editor engine renders from a media group.
 */
public class GroupSource implements ImageDelegate.Source {
    private final MGroup group;

    private GroupSource(MGroup group) {
        this.group = group;
    }

    /**
     * The layer is for the layer's draw callback, which the plain renderer never calls.
     */
    public static GroupSource create(MGroup group, AEFragmentInfo.LayerInfo layerInfo) {
        return new GroupSource(group);
    }

    @Override
    public Object getContent() {
        return group;
    }
}
