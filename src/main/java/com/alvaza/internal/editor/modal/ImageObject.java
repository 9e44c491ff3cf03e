/*
 * Represents a still image, raw bytes or a solid color as a visual object. A non-positive duration
 * becomes 4000. applyOutputRectangle computes a show rectangle for the current layout mode, adds
 * start and end rectangles scaled by 1.05 around the frame centre for zoom animations, and then
 * calls the superclass. Raw bytes are stored in BYTES_INDEX_MEDIA_SOURCE_BYTES, which clears the
 * file path, and parceling appends that byte array after the superclass state.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.util.Arrays;

public class ImageObject extends VisualM {

    public static final int DEFAULT_IMAGE_DURATION = 4000;

    public static final Parcelable.Creator<ImageObject> CREATOR = new Parcelable.Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel in) {
            ImageObject imageObject = new ImageObject();
            imageObject.readFromParcel(in);
            return imageObject;
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };

    /**
     * A single rectangle reused across calls to applyOutputRectangle.
     */
    private Rect showRect = new Rect();

    public ImageObject(int imageFormat, int width, int height) {
        this(imageFormat, null, width, height);
    }

    public ImageObject(int imageFormat, byte[] bitmap, int width, int height) {
        // this() runs the protected no-arg constructor, which sets no duration.
        this();
        setWidth(width);
        setHeight(height);
        setImageFormat(imageFormat, bitmap);
    }

    /**
     * 构建图片对象
     *
     * @param filePath  文件路径
     * @param duration  显示的持续时间
     * @param maxWidth  最大宽度
     * @param maxHeight 最大高度
     * @see #ImageObject(int)
     */
    public ImageObject(String filePath, int duration, int maxWidth, int maxHeight) {
        this(duration);
        setWidth(maxWidth);
        setHeight(maxHeight);
        setMediaFilePath(filePath);
        setAnimationType(AnimationType.STATIC);
    }

    public ImageObject(ImageObject d) {
        super(d);
    }

    /**
     * 图片持续显示时间，单位毫秒
     *
     * @see #setIntrinsicDuration(int)
     */
    public ImageObject(int duration) {
        // A duration of zero or less falls back to DEFAULT_IMAGE_DURATION, so 0 or -5 both become
        // 4000.
        if (duration <= 0) {
            duration = DEFAULT_IMAGE_DURATION;
        }
        setIntrinsicDuration(duration);
    }

    protected ImageObject() {
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return MO_TYPE_IMAGE;
    }

    @Override
    public void setIntrinsicDuration(int intrinsicDuration) {
        super.setIntrinsicDuration(intrinsicDuration);
    }

    /**
     * 设置显示区域
     *
     * @param width  帧宽度
     * @param height 帧高度
     */
    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor _videoEditor) {

        // The rectangle starts as the whole frame and stays that way unless the branch below
        // narrows it.
        showRect.set(0, 0, width, height);
        boolean needSetToEngine = true;

        float srcRatio = getClipAspectRatio();
        int mode = getLayoutMode();
        // Layout mode 0 sends no show rectangle. Every other mode sends one, which is the whole
        // frame when the two floor1 values match.
        if (mode == 0) {
            needSetToEngine = false;
        } else if (floor1(srcRatio) != floor1(width / (float) height)) {
            switch (mode) {
                case 2:
                    // Layout mode 2 delegates the rectangle to getClipDstRect.
                    getClipDstRect(srcRatio, width, height, showRect);
                    break;
                default:
                    // Default fit: for a 1920x1080 frame and a ratio of 1.0, needWidth is 1080,
                    // giving left 420 and right 1500. For a 1080x1920 frame and a ratio of 1.7778,
                    // needWidth is 3413, which is wider than the frame, so needHeight is 607,
                    // giving top 656 and bottom 1263.
                    int needWidth = Math.round(height * srcRatio);
                    if (width >= needWidth) {
                        showRect.left = (width - needWidth) / 2;
                        showRect.right = showRect.left + needWidth;
                        showRect.top = 0;
                        showRect.bottom = height;
                    } else {
                        int needHeight = (int) (width / srcRatio);
                        showRect.left = 0;
                        showRect.right = width;
                        showRect.top = (height - needHeight) / 2;
                        showRect.bottom = showRect.top + needHeight;
                    }
                    break;
            }
        }

        if (needSetToEngine) {
            setShowRectangle(showRect, null);
        }
        // Zoom out animates from the show rectangle to the same rectangle scaled by 1.05 around
        // the frame centre, and zoom in animates the other way. For a full 1000x500 frame, the
        // scaled rectangle is (-25, -12.5, 1025, 512.5).
        if (getAnimationType() == AnimationType.ZOOM_OUT) {
            RectF srcRect = new RectF(showRect);
            RectF dst = new RectF();
            matrix.reset();
            matrix.setScale(1.05f, 1.05f, width / 2f, height / 2f);
            matrix.mapRect(dst, srcRect);
            setShowRectangle(srcRect, dst, width, height);
        } else if (getAnimationType() == AnimationType.ZOOM_IN) {
            RectF srcRect = new RectF(showRect);
            RectF dst = new RectF();
            matrix.reset();
            matrix.setScale(1.05f, 1.05f, width / 2f, height / 2f);
            matrix.mapRect(dst, srcRect);
            setShowRectangle(dst, srcRect, width, height);
        }
        // The superclass runs after the show and animation rectangles have been set.
        super.applyOutputRectangle(width, height, _videoEditor);
    }

    /**
     * 设置纯色图片
     */
    public ImageObject setMediaSourceColor(int color) {
        return setMediaSourceBytes(colorToBytes(color), 1, 1);
    }


    private byte[] colorToBytes(int color) {
        byte[] data = new byte[4];
        // Bytes are stored low byte first, so an ARGB int 0xAARRGGBB becomes the bytes B, G, R, A
        // as a single 1x1 pixel.
        data[0] = (byte) ((color) & 0xff);
        data[1] = (byte) ((color >> 8) & 0xff);
        data[2] = (byte) ((color >> 16) & 0xff);
        data[3] = (byte) ((color >> 24) & 0xff);
        return data;
    }

    /**
     * 设置图片数据
     */
    public ImageObject setMediaSourceBytes(byte[] data, int imageWidth, int imageHeight) {
        // Work is done only when the bytes differ from the stored ones. It then clears the file
        // path, sets the size, stores the bytes and selects entry 2 in rebuildOpList. Passing
        // equal bytes changes nothing.
        if (!Arrays.equals(native_getByteArray(BYTES_INDEX_MEDIA_SOURCE_BYTES), data)) {
            setMediaFilePath(null);
            setWidth(imageWidth);
            setHeight(imageHeight);
            native_setData(BYTES_INDEX_MEDIA_SOURCE_BYTES, data);
            rebuildOpList.select(2);
        }
        return this;
    }

    /**
     * 设置图片的默认缩放动画。
     *
     * @param out true为放大,false为缩小
     */
    public void setDefaultZoomAnimation(boolean out) {
        if (out) {
            setAnimationType(AnimationType.ZOOM_OUT);
        } else {
            setAnimationType(AnimationType.ZOOM_IN);
        }
    }

    /**
     * 获取图片的速度
     *
     * @return 图片的速度
     */
    public float getSpeed() {
        return native_getInteger(MO_INDEX_SPEED) / 100f;
    }

    /**
     * 设置图片的速度
     *
     * @param val 速度，取值范围 [0.2f, 5f]
     * @return 是否设置成功
     */
    public boolean setSpeed(float val) {
        // The image range [0.2, 5] is inclusive and wider than the audio range. Values are
        // truncated to hundredths, as with audio speed.
        if (val >= 0.2 && val <= 5f) {
            native_setData(MO_INDEX_SPEED, (int) (val * 100));
            return true;
        } else {
            return false;
        }
    }

    public void enableRepeat(boolean repeat) {
        if (repeat) {
            appendFlag(EP_FLAG_REPEAT);
        } else {
            removeFlag(EP_FLAG_REPEAT);
        }
    }

    public boolean repeatEnabled() {
        return existsFlag(EP_FLAG_REPEAT);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The byte array is read after the superclass state, matching the order used by
        // writeToParcel.
        native_setData(BYTES_INDEX_MEDIA_SOURCE_BYTES, in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByteArray(native_getByteArray(BYTES_INDEX_MEDIA_SOURCE_BYTES));
    }

    @Override
    public M clone() {
        return new ImageObject(this);
    }
}
