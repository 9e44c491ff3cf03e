package com.lottie.core;

import android.content.Context;

import com.alvaza.graphics.Canvas;
import com.alvaza.models.internal.AEFragmentInfoImpl;
import com.alvaza.utils.aefragment.LottieThumb;
import com.anim.core.Composition;
import com.anim.core.ImageAsset;
import com.anim.core.model.layer.Layer;
import com.animation.render.ImageDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's closed AE renderer. It is plain: it keeps what it is given and the
 * progress it is seeked to, and on draw asks the image delegate for the image asset of each
 * layer visible at that progress (through fetchBackground when a background thumb carries the
 * asset id), so the callers' image code runs. It draws nothing itself. The caller seeks it for
 * every frame, so there is no clock to start or stop.
 */
public class AERenderer {
    private Composition composition;
    private AEFragmentInfoImpl fragmentInfo;
    private final List<LottieThumb> backgroundThumbs = new ArrayList<>();
    private ImageDelegate imageDelegate;
    private float progress;

    public AERenderer(Context context) {
    }

    public void setAutoStart(boolean autoStart) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void setFragmentInfo(AEFragmentInfoImpl fragmentInfo) {
        this.fragmentInfo = fragmentInfo;
    }

    /**
     * The images reach it through the image delegate, which reads the folder itself.
     */
    public void setImagesFolder(String imagesFolder) {
    }

    public void setComposition(Composition composition) {
        this.composition = composition;
    }

    /**
     * Background thumbs are matched to assets by their key.
     */
    public void setLayers(List<LottieThumb> thumbs, List<LottieThumb> backgroundThumbs, AEFragmentInfoImpl fragmentInfo) {
        this.fragmentInfo = fragmentInfo;
        this.backgroundThumbs.clear();
        this.backgroundThumbs.addAll(backgroundThumbs);
    }

    public void setImageDelegate(ImageDelegate imageDelegate) {
        this.imageDelegate = imageDelegate;
    }

    /**
     * progress runs over the composition, 0 at its start frame and 1 at its end frame; values
     * outside are clamped.
     */
    public void seekTo(float progress) {
        this.progress = Math.max(0, Math.min(1, progress));
    }

    public void draw(Canvas canvas) {
        if (null != composition && null != imageDelegate) {
            fetchVisible(composition.getLayers(), composition.getStartFrame() / composition.getDurationFrames() + progress, 0);
        }
    }

    /**
     * at and the layers' progress values are frames over the composition's length; a precomp
     * shifts its children by its time offset.
     */
    private void fetchVisible(List<Layer> layers, float at, float offset) {
        for (Layer layer : layers) {
            if (at < layer.getStartProgress() + offset || at >= layer.getEndProgress() + offset) {
                continue;
            }
            if (layer.getLayerType() == Layer.LayerType.PRE_COMP) {
                List<Layer> children = composition.getPrecompLayers(layer.getRefId());
                if (null != children) {
                    fetchVisible(children, at, offset + layer.getTimeOffset());
                }
            } else if (layer.getLayerType() == Layer.LayerType.IMAGE) {
                ImageAsset asset = composition.getImages().get(layer.getRefId());
                if (null != asset) {
                    // The fragment's base size (the longer side of the preview) bounds the decode.
                    asset.baseSize = null != fragmentInfo ? fragmentInfo.index : 0;
                    // What the delegate returns is the layer's content for this frame; a plain
                    // renderer does not draw it.
                    if (isBackground(asset.getId())) {
                        imageDelegate.fetchBackground(asset);
                    } else {
                        imageDelegate.fetchImage(asset);
                    }
                }
            }
        }
    }

    private boolean isBackground(String assetId) {
        for (LottieThumb thumb : backgroundThumbs) {
            if (assetId.equals(thumb.getLottieKey())) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        if (null != imageDelegate) {
            imageDelegate.reset();
        }
        imageDelegate = null;
        composition = null;
        backgroundThumbs.clear();
    }
}
