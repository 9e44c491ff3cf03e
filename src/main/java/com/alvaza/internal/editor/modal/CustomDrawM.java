/*
 * Provides a base for image objects whose frames are drawn in Java code instead of being loaded
 * from a file. The constructor marks the source as custom by storing this object's id as four
 * little-endian bytes sized 1 by 1, calling the superclass setter directly because this class's
 * own setter throws. onDraw turns the integer time it receives into a float and passes it to the
 * abstract draw. The output rectangle is always the whole frame.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CustomDrawM extends ImageObject {

    public CustomDrawM(int duration) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        // The id as it stands at construction time is written in little-endian order.
        buffer.putInt(getId());
        //标记当前是自定义数据源
        super.setMediaSourceBytes(buffer.array(), 1, 1);
        setIntrinsicDuration(duration);
        setLayoutMode(0);
        setAnimationType(VisualM.AnimationType.STATIC);
        enableMainMedia(true);
    }

    private CustomDrawM() {
    }

    @Override
    protected int getMediaObjectType() {
        setId(this.hashCode());
        return MO_TYPE_CUSTOM_DRAW;
    }

    /**
     * 将显示区域设为整帧大小
     *
     * @param width  帧宽度
     * @param height 帧高度
     */
    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor _videoEditor) {
        super.applyOutputRectangle(width, height, _videoEditor);
        setWidth(width);
        setHeight(height);
        setShowRectangle(new Rect(0, 0, width, height));
    }

    public void enableMainMedia(boolean enable) {
        if (enable) {
            appendFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        } else {
            removeFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        }
    }

    @Override
    public final CustomDrawM setMediaSourceBytes(byte[] data, int width, int height) {
        // Blocks every caller from setting source bytes; only the constructor's super call sets
        // them.
        throw new IllegalAccessError("Unsupport method `setMediaSourceBytes`");
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // recycle runs when the object is finalized, and super.finalize runs even if recycle
            // throws.
            recycle();
        } finally {
            super.finalize();
        }
    }

    /**
     * 每帧回调
     *
     * @param canvas 画布
     * @param time   时间
     */
    public abstract void draw(Canvas canvas, float time);

    private final float frameScale = 1000f * 100000;

    public final void onDraw(Canvas canvas, int itime) {
        // The integer time is divided by 1e8, so an itime of 250000000 is passed as 2.5.
        draw(canvas, itime / frameScale);
    }
}
