package com.animation.render;

import com.anim.core.ImageAsset;

/**
 * Stand-in for the image provider interface of the maker's closed AE renderer: the renderer asks
 * it for the content of each image asset it shows. A null answer means "skip this asset".
 */
public interface ImageDelegate {

    Source fetchImage(ImageAsset asset);

    Source fetchBackground(ImageAsset asset);

    /**
     * Forget what was learnt about the assets; the renderer calls it when it lets go of them.
     */
    void reset();

    interface Source {
        Object getContent();
    }
}
