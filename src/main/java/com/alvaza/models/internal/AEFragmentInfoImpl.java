/*
 * Describes one animation composition: its size (from the Composition, or later from setLayers
 * bounds), frame rate and length, plus the layers that can or cannot take user media. Layers flow
 * in through setLayers or classifyLayers, which types each still-unknown layer by its name, sorts
 * them and stores them. splitLayers then distributes the stored list into editable and
 * non-editable lists, so it must run after classification. findLayerByRefId searches those two
 * split lists, and clone produces an instance that shares the Composition but holds its own layer
 * copies.
 */
package com.alvaza.models.internal;

import android.graphics.Rect;

import com.anim.core.Composition;
import com.alvaza.models.AEFragmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AEFragmentInfoImpl implements AEFragmentInfo {
    private Composition composition;
    private int width, height;
    private boolean useAllScene;
    private List<LayerInfo> layerInfos = new ArrayList<>();
    private List<LayerInfoImpl> editableLayers = new ArrayList<>();
    private List<LayerInfoImpl> noneEditLayers = new ArrayList<>();

    private String imagesFolder;

    public int index;

    /**
     * Returns a fresh list, so callers can reorder it without touching this object, though the
     * layer objects themselves are shared.
     */
    public List<LayerInfoImpl> getEditableLayers() {

        return new ArrayList<>(editableLayers);
    }


    public List<LayerInfoImpl> getNoneEditLayers() {

        return new ArrayList<>(noneEditLayers);
    }


    private static final String EDIT_PREFIX = "Replaceable".toLowerCase();


    /**
     * Only layers whose type is still UNKNOWN are changed. With extEditMode 2 or higher, a layer
     * is editable when its lower-cased name starts with "replaceable". Below 2, a layer is
     * non-editable when its name contains either background keyword and editable otherwise. A
     * layer named "Logo" is thus editable in mode 0 but non-editable in mode 2.
     */
    public void classifyLayers(final List<LayerInfoImpl> layers, final int extEditMode) {
        layerInfos.clear();
        // A null or empty list leaves the stored layers empty, since layerInfos was cleared above.
        if (null != layers && layers.size() > 0) {
            for (LayerInfo layer : layers) {
                if (layer.getLayerType() == LayerType.UNKNOWN) {
                    String layerName = layer.getName().toLowerCase();
                    if (extEditMode >= 2) {
                        if (layerName.startsWith(EDIT_PREFIX)) {
                            layer.setLayerType(LayerType.EDIT);
                        } else {
                            layer.setLayerType(LayerType.NONE_EDIT);
                        }
                    } else {
                        if (layerName.contains("background".toLowerCase())
                                || layerName.contains("背景".toLowerCase())) {
                            layer.setLayerType(LayerType.NONE_EDIT);
                        } else {
                            layer.setLayerType(LayerType.EDIT);
                        }
                    }
                }
            }
            // Sorts the caller's own list in place by earliest time-line start, with layers that
            // have no time line last, before copying it.
            Collections.sort(layers);

            layerInfos.addAll(layers);
        }
    }


    public void splitLayers() {
        editableLayers.clear();
        noneEditLayers.clear();

        // Layers still UNKNOWN go into neither list.
        for (LayerInfo layer : layerInfos) {
            if (layer.getLayerType() == LayerType.NONE_EDIT) {
                noneEditLayers.add(((LayerInfoImpl) layer));
            } else if (layer.getLayerType() == LayerType.EDIT) {
                editableLayers.add(((LayerInfoImpl) layer));
            }
        }
    }

    /**
     * Takes the collected layers: their size from bounds, then classifies them by name.
     */
    public void setLayers(List<LayerInfoImpl> layers, Rect bounds) {
        this.width = bounds.width();
        this.height = bounds.height();
        // Mode 0 applies the background-name rule rather than the prefix rule.
        classifyLayers(layers, 0);
    }

    @Override
    public String getVersion() {

        return "";
    }

    public String getImagesFolder() {
        return imagesFolder;
    }

    @Override
    public void setImagesFolder(final String folder) {
        this.imagesFolder = folder;
    }

    public AEFragmentInfoImpl(Composition composition) {
        this.composition = composition;
        this.width = composition.getBounds().width();
        this.height = composition.getBounds().height();
    }


    /**
     * Float division, so a zero height yields infinity or NaN rather than an exception.
     */
    public float getAspect() {
        return (float) width / height;
    }


    public Composition getComposition() {
        return composition;
    }


    @Override
    public float getFPS() {
        return composition.getFrameRate();
    }


    @Override
    public float getDuration() {
        // Divides the composition's duration by 1000, so 2500 becomes 2.5.
        return composition.getDuration() / 1000.0f;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public boolean isUseAllScene() {
        return useAllScene;
    }

    public AEFragmentInfo setUseAllScene(final boolean useAllScene) {
        this.useAllScene = useAllScene;
        return this;
    }

    @Override
    public List<LayerInfo> getLayers() {

        List<LayerInfo> layerInfos = new ArrayList<>();
        layerInfos.addAll(this.layerInfos);

        return layerInfos;
    }

    @Override
    public AEFragmentInfo clone() {
        // The private constructor copies only composition, width and height; the remaining fields
        // are filled below.
        AEFragmentInfoImpl fragment = new AEFragmentInfoImpl(this);

        fragment.useAllScene = this.useAllScene;
        fragment.imagesFolder = this.imagesFolder;
        int size = 0;
        // Each list is cloned element by element, so the copy's editable and non-editable entries
        // are separate objects from its layerInfos entries, and edits to one do not show in the
        // other.
        if (null != layerInfos && (size = layerInfos.size()) > 0) {
            for (int i = 0; i < size; i++) {
                LayerInfo layerInfo = layerInfos.get(i);
                fragment.layerInfos.add(layerInfo.clone());
            }
        }

        if (null != editableLayers && (size = editableLayers.size()) > 0) {

            for (int i = 0; i < size; i++) {
                LayerInfoImpl layerInfo = editableLayers.get(i);
                fragment.editableLayers.add(layerInfo.clone());
            }
        }

        if (null != noneEditLayers && (size = noneEditLayers.size()) > 0) {

            for (int i = 0; i < size; i++) {
                LayerInfoImpl layerInfo = noneEditLayers.get(i);
                fragment.noneEditLayers.add(layerInfo.clone());
            }
        }

        return fragment;
    }

    @Override
    public String toString() {
        return "AEFragmentInfoImpl{" +
                "mLottieComposition=" + composition +
                ", mListLayerInfo=" + layerInfos +
                ", width=" + width +
                ", height=" + height +
                ", editableLayers=" + editableLayers +
                ", noneEditLayers=" + noneEditLayers +
                ", mUseAllScene=" + useAllScene +
                '}';
    }

    private AEFragmentInfoImpl(AEFragmentInfoImpl fragmentInfo) {
        this.composition = fragmentInfo.composition;
        this.width = fragmentInfo.width;
        this.height = fragmentInfo.height;
    }

    /**
     * When a refId matches in both lists, the non-editable match is returned because the second
     * loop overwrites the first result; null means no match.
     */
    public LayerInfo findLayerByRefId(String refId) {
        LayerInfo layerInfo = null;
        int size = editableLayers.size();
        for (int i = 0; i < size; i++) {
            LayerInfo next = editableLayers.get(i);
            if (next.getRefId().equals(refId)) {
                layerInfo = next;
                break;
            }
        }
        size = noneEditLayers.size();
        for (int i = 0; i < size; i++) {
            LayerInfo next = noneEditLayers.get(i);
            if (next.getRefId().equals(refId)) {
                layerInfo = next;
                break;
            }
        }

        return layerInfo;
    }

}
