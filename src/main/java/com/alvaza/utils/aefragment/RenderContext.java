package com.alvaza.utils.aefragment;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.MGroup;

/**
 * Binds the custom draws of one VirtualVideo to the view it previews in. Groups that a running
 * CustomDrawObject adds or removes go live into that view, placed at the custom draw layer.
 * Without a view (snapshot, export) they are not added.
 */
public class RenderContext {

    private final VirtualVideo virtualVideo;
    private VirtualVideoView view;
    private CustomDrawM customDraw;

    public RenderContext(VirtualVideo virtualVideo) {
        this.virtualVideo = virtualVideo;
    }

    public void setView(VirtualVideoView view) {
        this.view = view;
    }

    public void setCustomDraw(CustomDrawM customDraw) {
        this.customDraw = customDraw;
    }

    public void addGroup(MGroup group) {
        if (null != view && null != group) {
            view.getPlaybackView().addOrUpdateSource(group, customDraw, false, false);
        }
    }

    public void removeGroup(MGroup group) {
        if (null != view && null != group) {
            view.getPlaybackView().removePreparedSource(group, false);
        }
    }
}
