package com.animation.render.image.source;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.models.AEFragmentInfo;
import com.animation.render.ImageDelegate;

/**
 * Stand-in for the bitmap image source of the maker's closed AE renderer: a layer's content as a
 * bitmap, null when decoding gave none.
 */
public class BitmapSource implements ImageDelegate.Source {
    private final BitmapEx bitmap;

    private BitmapSource(BitmapEx bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The layer is for the layer's draw callback, which the plain renderer never calls.
     */
    public static BitmapSource create(BitmapEx bitmap, AEFragmentInfo.LayerInfo layerInfo) {
        return new BitmapSource(bitmap);
    }

    @Override
    public Object getContent() {
        return bitmap;
    }
}
