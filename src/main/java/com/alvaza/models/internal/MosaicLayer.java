/*
 * Masks part of the video with a blur or another visual filter for a time window. The constructor
 * wraps the given SEO in an MGroup. buildBlendLayer then puts that group into a mask-type
 * BlendVisualM with the filter, and release recycles the pieces.
 */
package com.alvaza.models.internal;

import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.VisualFilterConfig;

public class MosaicLayer {


    private SEO seo;

    public SEO getSeo() {
        return seo;
    }


    private MGroup group;
    private int startTime;
    private int endTime;
    private float intensity = 0.5f;
    private BlendVisualM blendLayer;
    private DewatermarkObject.Type type;


    public MosaicLayer(SEO seo, int start, int end, DewatermarkObject.Type type, float level) {
        this.seo = seo;
        // The SEO's range is relative, from 0 to end - start, while the blend layer built later is
        // placed at the absolute start to end.
        this.seo.setTimelineRange(0, end - start);
        group = new MGroup(this.seo);
        this.startTime = start;
        this.endTime = end;
        this.intensity = level;
        this.type = type;

    }

    private MosaicLayer() {
    }

    public BlendVisualM getBlendLayer() {
        return blendLayer;
    }

    public BlendVisualM buildBlendLayer() {
        // The blur type picks one effect id and every other type picks the second; intensity
        // becomes the filter's default value.
        int visualEffectId = type == DewatermarkObject.Type.blur ?
                65548 : 65554;
        VisualFilterConfig filter = new VisualFilterConfig(visualEffectId);
        filter.setDefaultValue(intensity);
        // Each call builds a new blend layer and stores it in blendLayer.
        blendLayer = new BlendVisualM(BlendVisualM.BLEND_TYPE_MASK, group);
        blendLayer.setTimelineRange(startTime, endTime);
        blendLayer.setBlendSourceFilterType(filter.getId(), filter.build());
        return blendLayer;
    }


    @Override
    public String toString() {
        return "ExtMosaic{" +
                "hash=" + hashCode() +
                ", mMGroup=" + group +
                ", lineFrom=" + startTime +
                ", lineTo=" + endTime +
                ", value=" + intensity +
                '}';
    }

    public void release() {
        if (null != group) {
            group.clear();
            group = null;
        }
        if (null != seo) {
            seo.recycle();
        }
        if (null != blendLayer) {
            blendLayer.recycle();
            blendLayer = null;
        }
    }


}
