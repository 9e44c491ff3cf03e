/*
 * Base for animation parameter sets that are serialized to a byte array through ParcelWriter.
 * marshall writes the animation type ordinal and the interpolation ordinal, then lets the subclass
 * append its own fields in writeParams. unmarshall reads the two ordinals, picks the subclass from
 * the type and lets readParams read the rest in the same order. Expand is the one subclass shown,
 * carrying a Direct value and a reverse flag.
 */
package com.alvaza.models;

import com.alvaza.internal.editor.parcel.ParcelWriter;
import com.alvaza.internal.editor.modal.VisualM;

public abstract class AnimationParameters {
    protected final VisualM.AnimationType animationType;
    protected final VisualM.Interpolation interpolation;

    public VisualM.Interpolation getInterpolation() {
        return interpolation;
    }

    protected AnimationParameters(VisualM.AnimationType animationType, VisualM.Interpolation interpolation) {
        this.animationType = animationType;
        this.interpolation = interpolation;
    }

    /**
     * The writer is recycled in finally, so it is released even if writeParams throws; the byte
     * array is taken before that happens.
     */
    public byte[] marshall() {
        ParcelWriter parcelWriter = null;
        try {
            parcelWriter = ParcelWriter.obtain();
            parcelWriter.writeInt(animationType.ordinal());
            parcelWriter.writeInt(interpolation.ordinal());
            writeParams(parcelWriter);
            return parcelWriter.marshall();
        } finally {
            if (null != parcelWriter) {
                parcelWriter.recycle();
            }
        }
    }

    /**
     * Rewinds to position 0 after loading the bytes, so reading starts at the type ordinal. Any
     * type other than EXPAND yields null, so callers must handle a null result.
     */
    public static AnimationParameters unmarshall(byte[] bytes, int start, int length) {
        ParcelWriter parcelWriter = null;

        AnimationParameters animationParameters;
        try {
            parcelWriter = ParcelWriter.obtain();
            parcelWriter.unmarshall(bytes, start, length);
            parcelWriter.setDataPosition(0);
            final VisualM.AnimationType animationType = VisualM.AnimationType.valueOf(parcelWriter.readInt());
            final VisualM.Interpolation interpolation = VisualM.Interpolation.valueOf(parcelWriter.readInt());
            if (animationType == VisualM.AnimationType.EXPAND) {
                animationParameters = new Expand(interpolation).readParams(parcelWriter);
            } else {
                animationParameters = null;
            }

            return animationParameters;
        } finally {
            if (null != parcelWriter) {
                parcelWriter.recycle();
            }
        }
    }

    protected abstract void writeParams(ParcelWriter parcelWriter);

    protected abstract AnimationParameters readParams(ParcelWriter parcelWriter);

    /**
     * 膨胀“方向”
     * 0 左部在右边的位置膨胀  “左到右”扩展
     * 1 从上部在下边的位置膨胀 “上到下”扩展
     * 2 从右部在左边的位置膨胀 “右到左”扩展
     * 3 从下部在上边的位置膨胀 “下到上”扩展
     * 4 中心突破，￼从中间开始“膨胀，以中心点“向四周扩展”￼
     */
    public enum Direct {
        /**
         * 膨胀“方向”
         * 0 左部在右边的位置膨胀  “左到右”扩展
         */
        LEFT,
        /**
         * 膨胀“方向”
         * 1 从上部在下边的位置膨胀 “上到下”扩展
         */
        UP,
        /**
         * 膨胀“方向”
         * 2 从右部在左边的位置膨胀 “右到左”扩展
         */
        RIGHT,
        /**
         * 膨胀“方向”
         * 3 从下部在上边的位置膨胀 “下到上”扩展
         */
        DOWN,
        /**
         * 膨胀“方向”
         * 4 中心突破，￼从中间开始“膨胀，以中心点“向四周扩展”￼
         */
        CENTER;

        /**
         * Out-of-range values fall back to RIGHT instead of throwing: 7 and -1 both give RIGHT,
         * while 4 gives CENTER.
         */
        public static Direct valueOf(int v) {
            return v >= 0 && v < values().length ? values()[v] : RIGHT;
        }
    }

    /**
     * 膨胀 动画模型
     */
    public static final class Expand extends AnimationParameters {
        private Direct direction;
        private int reverse;// 1-反向 0-正向

        /**
         * Leaves direction and reverse unset; unmarshall calls this and then fills them through
         * readParams.
         */
        protected Expand(VisualM.Interpolation interpolation) {
            super(VisualM.AnimationType.EXPAND, interpolation);
        }

        /**
         * 膨胀 动画模型
         *
         * @param interpolationType Interpolation
         * @param direct            方向
         * @param reverse           是否反向
         */
        public Expand(VisualM.Interpolation interpolationType, Direct direct, boolean reverse) {
            this(interpolationType);
            this.direction = direct;
            this.reverse = reverse ? 1 : 0;
        }

        /**
         * Appends the direction ordinal and then reverse; readParams reads them in this same
         * order.
         */
        @Override
        protected void writeParams(ParcelWriter parcelWriter) {
            parcelWriter.writeInt(direction.ordinal());
            parcelWriter.writeInt(reverse);
        }

        @Override
        protected AnimationParameters readParams(ParcelWriter parcelWriter) {
            direction = Direct.valueOf(parcelWriter.readInt());
            reverse = parcelWriter.readInt();
            return this;
        }

    }

}
