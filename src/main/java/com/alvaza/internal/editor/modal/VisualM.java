/*
 * Base class for visual clips that keeps rotation, flip, visibility, show rectangles and quads,
 * show angle with anchor, clip rectangle, animation, layout mode and a filter chain in native
 * slots reached through M's native_ accessors, often packing several values into one long. The
 * setters for rotation, flip, show rectangles, quads, show angle, clip and animation follow their
 * write with rebuildOpList.select(1L). Filters are described with FilterParams, serialized through
 * ParcelWriter into BYTES_INDEX_FILTER_PARAMETERS, while filterIds mirrors the chain on the Java
 * side. After a clearing call the head filter's type is not in the parcel: addFilterType puts its
 * id at the front of filterIds, and addFilterTypeFinished must then copy it into the low 32 bits
 * of MO_INDEX_FILTER_TYPE, which setFilterType does in one step. Feature switches are single
 * EP_FLAG_ bits set and cleared through appendFlag, removeFlag and existsFlag.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.parcel.ParcelWriter;
import com.alvaza.models.AnimationParameters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Only layoutMode, needAppendNormalFilter, filterIds and parentGroup live in Java fields;
 * VisualM(M) does not set them from the other object, so they start from their initializers.
 */
public abstract class VisualM extends M implements FilterHolder, RectangleOutputApplier {
    /**
     * setFlipType stores whatever int it gets in MO_INDEX_FLIP, so these three values are not
     * checked against.
     */
    public static final int FLIP_TYPE_NONE = 0;
    public static final int FLIP_TYPE_HORIZONTAL = 1;
    public static final int FLIP_TYPE_VERTICAL = 2;

    /**
     * Ids fall in ranges: built-ins 0 to 4, ACV ids from 0x100, custom ids from 0x200 (512) and
     * extra effects from 0x10000. addFilterParametersData compares ids with
     * FILTER_TYPE_CUSTOM_START to decide the normal-filter prepend, adjustment removal and the
     * sharpen step.
     */
    public static final int FILTER_TYPE_NORMAL = 0;
    public static final int FILTER_TYPE_GRAY = 1;
    public static final int FILTER_TYPE_SEPIA = 2;
    public static final int FILTER_TYPE_COLD = 3;
    public static final int FILTER_TYPE_WARM = 4;
    public static final int CUSTOM_ACV_FILTER_ID_START = 0x100;
    public static final int FILTER_TYPE_CUSTOM_START = 0x200;//512
    /**
     * Besides the named ids, the code below also appends 0x10013 for a positive sharpen level and
     * 0x10014 when the quad list holds data.
     */
    protected static final int FILTER_ID_EXTRA_BASE = 0x10000;
    public static final int FILTER_TYPE_LOOKUP = FILTER_ID_EXTRA_BASE + 0x0001;
    public static final int FILTER_TYPE_DARK = FILTER_ID_EXTRA_BASE + 0x000B;
    public static final int FILTER_TYPE_GAUSSIAN_BLUR = FILTER_ID_EXTRA_BASE + 0x000C;
    public static final int FILTER_TYPE_BEAUTIFY = FILTER_ID_EXTRA_BASE + 0x000D;
    protected static final int FILTER_TYPE_SKIN_BEAUTIFY = FILTER_ID_EXTRA_BASE + 0x000E;
    public static final int FILTER_TYPE_COLOR_SEPARATION = FILTER_ID_EXTRA_BASE + 0x000F;
    public static final int FILTER_TYPE_SPOT_LIGHTS = FILTER_ID_EXTRA_BASE + 0x0010;
    public static final int FILTER_TYPE_VIGNETTE = FILTER_ID_EXTRA_BASE + 0x0011;
    public static final int FILTER_TYPE_PIXELATION = FILTER_ID_EXTRA_BASE + 0x0012;
    public static final int FILTER_TYPE_ECHO = FILTER_ID_EXTRA_BASE + 0x0015;
    public static final int FILTER_TYPE_DEWATERMARK = FILTER_ID_EXTRA_BASE + 0x0016;
    public static final int FILTER_TYPE_PENCIL_SKETCH = FILTER_ID_EXTRA_BASE + 0x0017;
    public static final int FILTER_TYPE_CHROMA_KEY = FILTER_ID_EXTRA_BASE + 0x0018;
    public static final int FILTER_TYPE_MOTION_BLUR = FILTER_ID_EXTRA_BASE + 0x0019;
    public static final int FILTER_TYPE_ZOOM_BLUR = FILTER_ID_EXTRA_BASE + 0x001a;
    public static final int FILTER_TYPE_RADIAL_BLUR = FILTER_ID_EXTRA_BASE + 0x001b;

    /**
     * Slots for setExternalProperty, each holding one long; EP_INDEX_MAX equals the last slot, 5.
     */
    protected static final int EP_INDEX_LAYOUT_MODE = 1;
    protected static final int EP_INDEX_GRAY_COLOR_RANGE = 2;
    protected static final int EP_INDEX_GRAY_CLIP = 3;
    protected static final int EP_INDEX_BACKGROUND_FILTER_CONFIG = 4;
    protected static final int EP_INDEX_BLEND_PARAMETERS = 5;
    protected static final int EP_INDEX_MAX = EP_INDEX_BLEND_PARAMETERS;

    /**
     * Each flag is one bit, from 1 up to 1 << 13; enableManualTransitionTimeline uses 16384, which
     * is 1 << 14, the next bit up.
     */
    protected static final long EP_FLAG_FILTER_DISABLE = 0x01;
    protected static final long EP_FLAG_APPLIED_BY_MAIN_VIDEO = 0x01 << 1;
    protected static final long EP_FLAG_AUDIO_MUTE = 0x01 << 2;
    protected static final long EP_FLAG_REPEAT = 0x01 << 3;
    protected static final long EP_FLAG_FORCE_SW = 0x01 << 4;
    protected static final long EP_FLAG_PRELOADING = 0x01 << 5;
    protected static final long EP_FLAG_VISIBILITY = 0x01 << 6;
    protected static final long EP_FLAG_BLEND_ONE_MODE = 0x01 << 7;
    protected static final long EP_FLAG_BACKGROUND_VISIABLE = 0x01 << 8;
    public static final long EP_FLAG_BLEND_ENABLED = 0x01 << 9;
    protected static final long EP_FLAG_MERGE_MEDIA_LOAD = 0x01 << 10;
    protected static final long EP_FLAG_USE_IMAGE_FORMAT = 0x01 << 11;
    protected static final long EP_FLAG_NONE_DEFAULT_OUTPUT = 0x01 << 12;
    protected static final long EP_FLAG_DELAYED_LOAD = 0x01 << 13;

    /**
     * Starts at 1 and is pushed to EP_INDEX_LAYOUT_MODE by setLayoutMode; getDisAspectRatio treats
     * mode 0 differently.
     */
    private int layoutMode = 1;

    /**
     * When true, a clearing call with a custom id (512 or more) first writes a FILTER_TYPE_NORMAL
     * entry holding the adjustment values.
     */
    private boolean needAppendNormalFilter = true;

    /**
     * One keyed value with a start, an end and an interpolation; the subclasses below fix T so
     * getFloatValue can tell float entries apart with instanceof.
     */
    private static class ValueEntry<T> {
        private T start, end;
        private Interpolation interpolation;

        ValueEntry(T start, T end, Interpolation interpolation) {
            this.interpolation = interpolation;
            this.start = start;
            this.end = end;
        }

        public void writeToParcel(ParcelWriter parcel) {
            parcel.writeValue(start);
            parcel.writeValue(end);
            // A null interpolation is written as LINER's ordinal, so every record has the same
            // three fields in the same order.
            parcel.writeInt(interpolation != null ? interpolation.ordinal() : Interpolation.LINER.ordinal());
        }

        /**
         * Only the start value is exposed here; the end value reaches the parcel alone.
         */
        public T getValue() {
            return start;
        }
    }

    private static class FloatValue extends ValueEntry<Float> {
        FloatValue(float start, float end, Interpolation interpolation) {
            super(start, end, interpolation);
        }
    }

    private static class IntValue extends ValueEntry<Integer> {
        IntValue(int start, int end, Interpolation interpolation) {
            super(start, end, interpolation);
        }
    }

    private static class RectValue extends ValueEntry<Rect> {
        RectValue(Rect start, Rect end, Interpolation interpolation) {
            super(start, end, interpolation);
        }
    }

    private static class RectFValue extends ValueEntry<RectF> {
        RectFValue(RectF start, RectF end, Interpolation interpolation) {
            super(start, end, interpolation);
        }
    }

    private static class PointFValue extends ValueEntry<PointF> {
        PointFValue(PointF start, PointF end, Interpolation interpolation) {
            super(start, end, interpolation);
        }
    }

    private static class PointValue extends ValueEntry<Point> {
        PointValue(Point start, Point end, Interpolation interpolation) {
            super(start, end, interpolation);
        }
    }

    /**
     * Ordinals are written to the parcel and into the high 32 bits of MO_INDEX_MOVE_CLASS, so the
     * order of constants must stay fixed.
     */
    public enum Interpolation {
        LINER, ACCELERATE_DECELERATE, ACCELERATE, DECELERATE, CYCLE;

        /**
         * Overloads the String valueOf that every enum has; any out-of-range int, e.g. 7 or -1,
         * maps to LINER instead of throwing.
         */
        public static Interpolation valueOf(int i) {
            if (i >= 0 && i < values().length) {
                return values()[i];
            }
            return LINER;
        }
    }

    /**
     * Ordinals are packed into MO_INDEX_MOVE_CLASS, so the order must stay fixed. An out-of-range
     * int maps to STATIC.
     */
    public enum AnimationType {
        STATIC, MOVE, ZOOM_IN, ZOOM_OUT, FADE_IN, FADE_OUT, EXPAND, SCROLL, SHAKE, STRETCH, CUSTOM;

        public static AnimationType valueOf(int i) {
            if (i >= 0 && i < values().length) {
                return values()[i];
            }
            return STATIC;
        }
    }

    /**
     * Keyed filter settings: numeric and geometric values in entries, paths and shader text in
     * strings, plus a timeline range, all written by writeToParcel in one fixed layout.
     */
    public static final class FilterParams {
        public static final float DEFAULT_SHARPEN_VALUE = 0.0f;
        public static final float DEFAULT_BRIGHTNESS_VALUE = 0.0f;
        public static final float DEFAULT_CONTRAST_VALUE = 1.0f;
        public static final float DEFAULT_EXPOSURE_VALUE = 0.0f;
        public static final float DEFAULT_SATURATION_VALUE = 1.0f;
        public static final float DEFAULT_WHITEBLANCE_VALUE = 0.0f;

        /**
         * A key may sit in both maps at once; remove drops it from both, and reset empties both.
         */
        private HashMap<String, ValueEntry> entries = new HashMap<String, ValueEntry>();
        private HashMap<String, String> strings = new HashMap<String, String>();

        public static final String KEY_BRIGHTNESS = "brightness";
        public static final String KEY_CONTRAST = "contrast";
        public static final String KEY_EXPOSURE = "exposure";
        public static final String KEY_SATURATION = "saturation";
        public static final String KEY_WHITEBLANCE = "whiteblance";
        public static final String KEY_FEATHER_X = "feather";
        public static final String KEY_SHARPEN_LEVEL = "sharpen";

        public static final String KEY_DEFAULT = "default";
        public static final String KEY_PATH_ACV = "acvfitlerpath";
        public static final String KEY_PATH_LOOKUP = "lookupfilterpath";
        public static final String KEY_PATH_RESOURCE = "path_resource";
        public static final String KEY_STRING_SHADER = "stringshader";

        public static final String KEY_PENCIL_HATCHINGSIZE = "hatchingSize";
        public static final String KEY_PENCIL_LINESIZE = "lineSize";
        public static final String KEY_PENCIL_TYPE = "pencilType";
        public static final String KEY_PENCIL_CHROMA = "chroma";//色度
        public static final String KEY_CHROMA_KEY_THRESHOLD = "threshold";

        /**
         * Written first by writeToParcel; set only through setTimelineRange and zeroed by reset.
         */
        private int timelineStart;
        private int timelineEnd;

        /**
         * -1 fails the non-negative check in the float constructor, so this makes params with no
         * entries at all; addFilterParametersData uses it for a null argument.
         */
        public FilterParams() {
            this(-1f);
        }

        public FilterParams(float defaultValue) {
            this(defaultValue, defaultValue, Interpolation.LINER);
        }

        /**
         * Stores an IntValue under KEY_DEFAULT with equal start and end, LINER.
         */
        public FilterParams(int aInt) {
            this(aInt, aInt);
        }

        public FilterParams(int startInt, int endInt) {
            put(KEY_DEFAULT, startInt, endInt);
        }

        /**
         * Stores the rect as start with a null end; the Rect, RectF and Point single-value puts
         * all pass a null end.
         */
        public FilterParams(Rect rect) {
            put(KEY_DEFAULT, rect);
        }

        public FilterParams(RectF rectF) {
            put(KEY_DEFAULT, rectF);
        }

        public FilterParams(Point point) {
            put(KEY_DEFAULT, point);
        }

        public FilterParams(PointF start, PointF end) {
            put(KEY_DEFAULT, start, end);
        }

        public FilterParams(PointF point) {
            this(point, point);
        }

        public FilterParams(float startFloat, float endFloat) {
            this(startFloat, endFloat, Interpolation.LINER);
        }

        /**
         * Nothing is stored when startFloat is negative or NaN, since NaN >= 0f is false; e.g.
         * 0.3f stores a default FloatValue, -1f leaves the entries empty.
         */
        public FilterParams(float startFloat, float endFloat, Interpolation interpolation) {
            if (startFloat >= 0f) { // NOTE valid value must not be negative
                setDefaultValue(startFloat, endFloat, interpolation);
            }
        }

        /**
         * Copies map references through putAll, so both params share the same ValueEntry objects;
         * the timeline range is not copied and stays 0 and 0.
         */
        public FilterParams(FilterParams filterParams) {
            this();
            entries.putAll(filterParams.entries);
            strings.putAll(filterParams.strings);
        }

        /**
         * Clears both maps and the timeline and returns this for chaining.
         */
        public FilterParams reset() {
            entries.clear();
            strings.clear();
            timelineStart = 0;
            timelineEnd = 0;
            return this;
        }

        /**
         * 设置滤镜时间轴
         */
        public FilterParams setTimelineRange(int start, int end) {
            this.timelineStart = start;
            this.timelineEnd = end;
            return this;
        }

        /**
         * 移除亮度、对比度等调整值
         */
        void removeAdjustments() {
            // Builds a new map instead of removing inside the keySet loop, which would throw
            // ConcurrentModificationException for a HashMap; the seven adjustment keys are dropped
            // and strings are left as they are.
            HashMap<String, ValueEntry> newEntries = new HashMap<String, ValueEntry>();
            for (String key : entries.keySet()) {
                if (key.equals(FilterParams.KEY_BRIGHTNESS)
                        || key.equals(FilterParams.KEY_CONTRAST)
                        || key.equals(FilterParams.KEY_EXPOSURE)
                        || key.equals(FilterParams.KEY_SATURATION)
                        || key.equals(FilterParams.KEY_WHITEBLANCE)
                        || key.equals(FilterParams.KEY_SHARPEN_LEVEL)
                        || key.equals(FilterParams.KEY_FEATHER_X)) {
                    continue;
                }
                newEntries.put(key, entries.get(key));
            }
            this.entries = newEntries;
        }

        /**
         * The inverse of removeAdjustments for entries, and it also clears strings, so the result
         * carries no resource path; used on the copy that feeds the prepended normal filter.
         */
        void keepOnlyAdjustments() {
            HashMap<String, ValueEntry> newEntries = new HashMap<String, ValueEntry>();
            for (String key : entries.keySet()) {
                if (key.equals(FilterParams.KEY_BRIGHTNESS)
                        || key.equals(FilterParams.KEY_CONTRAST)
                        || key.equals(FilterParams.KEY_EXPOSURE)
                        || key.equals(FilterParams.KEY_SATURATION)
                        || key.equals(FilterParams.KEY_WHITEBLANCE)
                        || key.equals(FilterParams.KEY_SHARPEN_LEVEL)
                        || key.equals(FilterParams.KEY_FEATHER_X)) {
                    newEntries.put(key, entries.get(key));
                }
            }
            this.entries = newEntries;
            this.strings.clear();
        }

        public FilterParams setDefaultValue(float startFloat) {
            return setDefaultValue(startFloat, startFloat, Interpolation.LINER);
        }

        public FilterParams setDefaultValue(float startFloat, float endFloat, Interpolation interpolation) {
            return put(KEY_DEFAULT, startFloat, endFloat, interpolation);
        }

        public FilterParams put(String key, float startFloat) {
            return put(key, startFloat, startFloat, Interpolation.LINER);
        }

        public FilterParams put(String key, float startFloat, float endFloat) {
            return put(key, startFloat, endFloat, Interpolation.LINER);
        }

        /**
         * A NaN start stores nothing; a NaN end is replaced by the start, e.g. (0.6, NaN) stores
         * 0.6 to 0.6.
         */
        public FilterParams put(String key, float startFloat, float endFloat, Interpolation interpolation) {
            if (!Float.isNaN(startFloat)) {
                if (Float.isNaN(endFloat)) {
                    endFloat = startFloat;
                }
                entries.put(key, new FloatValue(startFloat, endFloat, interpolation));
            }
            return this;
        }

        public FilterParams put(String key, int startInt) {
            return put(key, startInt, startInt, Interpolation.LINER);
        }

        public FilterParams put(String key, int startInt, int endInt) {
            return put(key, startInt, endInt, Interpolation.LINER);
        }

        /**
         * Int values have no invalid marker, so every call stores an entry and replaces any
         * earlier one with the same key.
         */
        public FilterParams put(String key, int startInt, int endInt, Interpolation interpolation) {
            entries.put(key, new IntValue(startInt, endInt, interpolation));
            return this;
        }

        public FilterParams put(String key, Rect rect) {
            return put(key, rect, null, Interpolation.LINER);
        }

        public FilterParams put(String key, Rect start, Rect end) {
            return put(key, start, end, Interpolation.LINER);
        }

        public FilterParams put(String key, Rect start, Rect end, Interpolation interpolation) {
            entries.put(key, new RectValue(start, end, interpolation));
            return this;
        }

        public FilterParams put(String key, RectF rectF) {
            return put(key, rectF, null, Interpolation.LINER);
        }

        public FilterParams put(String key, RectF start, RectF end) {
            return put(key, start, end, Interpolation.LINER);
        }

        public FilterParams put(String key, RectF start, RectF end, Interpolation interpolation) {
            entries.put(key, new RectFValue(start, end, interpolation));
            return this;
        }

        public FilterParams put(String key, Point point) {
            return put(key, point, null, Interpolation.LINER);
        }

        public FilterParams put(String key, Point start, Point end) {
            return put(key, start, end, Interpolation.LINER);
        }

        public FilterParams put(String key, Point start, Point end, Interpolation interpolation) {
            entries.put(key, new PointValue(start, end, interpolation));
            return this;
        }

        public FilterParams put(String key, PointF point) {
            return put(key, point, null, Interpolation.LINER);
        }

        public FilterParams put(String key, PointF start, PointF end) {
            return put(key, start, end, Interpolation.LINER);
        }

        public FilterParams put(String key, PointF start, PointF end, Interpolation interpolation) {
            entries.put(key, new PointFValue(start, end, interpolation));
            return this;
        }

        /**
         * Strings only matter when written through resourcePath, which emits at most one of them.
         */
        public FilterParams put(String key, String value) {
            strings.put(key, value);
            return this;
        }

        public FilterParams remove(String key) {
            entries.remove(key);
            strings.remove(key);
            return this;
        }

        /**
         * Returns negative infinity when the key is missing or holds a non-float entry, so a check
         * such as sharpenValue > 0 fails in both cases.
         */
        private float getFloatValue(String key) {
            if (entries.containsKey(key) &&
                    entries.get(key) instanceof FloatValue) {
                return ((FloatValue) entries.get(key)).getValue();
            }
            return Float.NEGATIVE_INFINITY;
        }

        /**
         * First key present wins in the order ACV, lookup, resource, shader; a key present with a
         * null value returns null and stops the search.
         */
        private String resourcePath() {
            if (strings.containsKey(KEY_PATH_ACV)) {
                return strings.get(KEY_PATH_ACV);
            }
            if (strings.containsKey(KEY_PATH_LOOKUP)) {
                return strings.get(KEY_PATH_LOOKUP);
            }
            if (strings.containsKey(KEY_PATH_RESOURCE)) {
                return strings.get(KEY_PATH_RESOURCE);
            }
            if (strings.containsKey(KEY_STRING_SHADER)) {
                return strings.get(KEY_STRING_SHADER);
            }
            return null;
        }

        /**
         * Layout: timelineStart, timelineEnd, entry count, then per entry key, start, end,
         * interpolation ordinal, then the resource path. The count is entries.size() and each
         * entry writes one record, so the count matches the records.
         */
        public void writeToParcel(ParcelWriter parcel) {
            parcel.writeInt(timelineStart);
            parcel.writeInt(timelineEnd);
            parcel.writeInt(entries.size());
            for (String key : entries.keySet()) {
                ValueEntry value = entries.get(key);
                if (value != null) {
                    parcel.writeString(key);
                    value.writeToParcel(parcel);
                } else {
                    // A null value still produces a record, with a null key and zero values, so
                    // the written count stays correct.
                    parcel.writeString(null);
                    new FloatValue(0, 0f, Interpolation.LINER).writeToParcel(parcel);
                }
            }
            // Written after the entries so a reader can take the entry count first and then the
            // single path string.
            parcel.writeString(resourcePath());
        }

        /**
         * Shallow copy through the copy constructor; callers that change the copy's maps, as
         * keepOnlyAdjustments does, leave this object's maps alone.
         */
        FilterParams copy() {
            return new FilterParams(this);
        }
    }

    /**
     * Java-side mirror of the filter chain; index 0 is the id that addFilterTypeFinished writes
     * into MO_INDEX_FILTER_TYPE.
     */
    private List<Integer> filterIds = new ArrayList<Integer>();
    /**
     * Kept with its native handle in MO_ARRAY_INDEX_BIND_DATA slot 0 by setParentGroup, and used
     * by recycle to detach.
     */
    private MGroup parentGroup;

    /**
     * Writes defaults into every slot this class owns; applyShowAngle runs with false, so no
     * rebuild is requested during construction.
     */
    public VisualM() {
        setParentGroup(null);
        setMediaFilePath(null);
        applyVisibility(true, false);
        setLayoutMode(getLayoutMode());//默认值尝试
        applyShowAngle(0, 0, new PointF(.5f, .5f), false);
        setFilterDisable(false);

        setExternalProperty(EP_INDEX_GRAY_COLOR_RANGE, 0);
        setExternalProperty(EP_INDEX_GRAY_CLIP, 0);
        setExternalProperty(EP_INDEX_BACKGROUND_FILTER_CONFIG, 0);
        setExternalProperty(EP_INDEX_BLEND_PARAMETERS, 0);

        // Must come before setBackgroundFilterType, which does nothing unless
        // EP_FLAG_BACKGROUND_VISIABLE is already set.
        setBackgroundVisiable(true);
        setBackgroundFilterType(FILTER_TYPE_DARK, 0.45f);
    }

    /**
     * Pushes the field's initial layout mode, 1, into EP_INDEX_LAYOUT_MODE for the new object.
     */
    public VisualM(M another) {
        super(another);
        setLayoutMode(getLayoutMode());//默认值尝试
    }

    /**
     * Sets EP_FLAG_USE_IMAGE_FORMAT, then stores the format in data slot 0 and the optional pixel
     * bytes in slot 1.
     */
    protected void setImageFormat(int format, byte[] buffer) {
        appendFlag(EP_FLAG_USE_IMAGE_FORMAT);
        //4 byte format
        ByteBuffer bb = ByteBuffer.allocate(4);
        // Little-endian, so format 1 becomes bytes 01 00 00 00.
        bb.order(ByteOrder.LITTLE_ENDIAN).rewind();
        bb.putInt(format);
        native_setData(0, bb.array());

        // A null or empty buffer leaves slot 1 as it was.
        if (buffer != null && buffer.length > 0)
            native_setData(1, buffer);
    }

    /**
     * 设置渐入渐出的最大时长
     *
     * @param fadeInTime
     * @param fadeOutTime
     */
    public void setFadeInOutMax(int fadeInTime, int fadeOutTime,
                                int fadeType) {
        super.setFadeInOutMax(fadeInTime, fadeOutTime, fadeType, true);
    }

    /**
     * Sets the unrotated size; getWidth and getHeight swap these values when the angle is 90 or
     * 270.
     */
    public void setIntrinsicSize(int intrinsicWidth, int intrinsicHeight) {
        setWidth(intrinsicWidth);
        setHeight(intrinsicHeight);
    }

    /**
     * Only the transition's id is stored; a null transition throws NullPointerException at getId.
     */
    void setInTransition(Transition2 transition) {
        native_setData(MO_INDEX_TRANSITION_IN, transition.getId());
    }

    int getInTransitionId() {
        return native_getInteger(MO_INDEX_TRANSITION_IN);
    }

    void setOutTransition(Transition2 transition) {
        native_setData(MO_INDEX_TRANSITION_OUT, transition.getId());
    }

    int getOutTransitionId() {
        return native_getInteger(MO_INDEX_TRANSITION_OUT);
    }

    /**
     * 开启手动转场时间轴
     */
    public VisualM enableManualTransitionTimeline(boolean enable) {
        // 16384 is 1 << 14, set and tested like the EP_FLAG_ bits.
        if (enable)
            appendFlag(16384L);
        else
            removeFlag(16384L);
        return this;
    }

    public boolean manualTransitionTimelineEnabled() {
        return existsFlag(16384L);
    }

    /**
     * 设置素材动画类型 {@link AnimationType}
     *
     * @param type{@link AnimationType}
     */
    public void setAnimationType(AnimationType type) {
        setAnimationType(type, Interpolation.LINER);
    }

    /**
     * 设置素材动画类型，以及动画的插值方式
     *
     * @param type
     * @param interpolation {@link Interpolation}
     */
    public void setAnimationType(AnimationType type, Interpolation interpolation) {
        applyAnimation(type, interpolation, null);
    }

    /**
     * @param type       {@link AnimationType}
     * @param parameters
     */
    public void setAnimationType(AnimationType type, AnimationParameters parameters) {
        applyAnimation(type, null, parameters);
    }

    /**
     * Interpolation precedence: the explicit argument, then the one in parameters, then LINER.
     */
    private void applyAnimation(AnimationType type, Interpolation interpolation, AnimationParameters parameters) {
        if (interpolation == null && parameters != null) {
            interpolation = parameters.getInterpolation();
        }
        if (null == interpolation) {
            interpolation = Interpolation.LINER;
        }
        // Interpolation ordinal in the high 32 bits, type ordinal in the low; ZOOM_IN (2) with
        // DECELERATE (3) gives 0x0000000300000002.
        long anim = ((long) (interpolation.ordinal()) << 32) | type.ordinal();
        native_setData(MO_INDEX_MOVE_CLASS, anim);
        // Without parameters BYTES_INDEX_ANIMATION_PARAMETERS is not written here.
        if (parameters != null) {
            native_setData(BYTES_INDEX_ANIMATION_PARAMETERS, parameters.marshall());
        }
        rebuildOpList.select(1L);
    }

    public AnimationType getAnimationType() {
        // Keeps only the low 16 bits of the stored value, which hold the type ordinal.
        return AnimationType.valueOf(0xFFFF & native_getInteger(MO_INDEX_MOVE_CLASS));
    }

    public Interpolation getAnimationInterpolation() {
        // Shifts the interpolation ordinal down from the high 32 bits.
        return Interpolation.valueOf((int) (native_getLong(MO_INDEX_MOVE_CLASS) >> 32));
    }

    public int getIntrinsicWidth() {
        return super.getWidth();
    }

    @Override
    public int getWidth() {
        // Reports the displayed size: at angle 90 or 270 an intrinsic 1920x1080 clip returns 1080
        // here and 1920 from getHeight.
        if (getAngle() % 180 == 0)
            return getIntrinsicWidth();
        return getIntrinsicHeight();
    }

    public int getIntrinsicHeight() {
        return super.getHeight();
    }

    @Override
    public int getHeight() {
        if (getAngle() % 180 == 0)
            return getIntrinsicHeight();
        return getIntrinsicWidth();
    }


    /**
     * 获取rotate值，度数0-360
     */
    public int getAngle() {
        return native_getInteger(MO_INDEX_ANGLE_OR_AUDIO_TYPE);
    }

    /**
     * 设置rotate值,度数：0,90,180,270.
     */
    public void setAngle(int angle) {
        // Integer division rounds toward zero: 135 becomes 90, 89 becomes 0 and -100 becomes -90.
        // The high 32 bits of MO_INDEX_ANGLE_OR_AUDIO_TYPE are kept.
        angle = (angle / 90) * 90;
        native_setData(MO_INDEX_ANGLE_OR_AUDIO_TYPE, native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE) & 0xFFFFFFFF00000000L | (angle & 0xFFFFFFFFL));
        rebuildOpList.select(1L);
    }

    /**
     * 设置flip type
     */
    public void setFlipType(int flipType) {
        // Stored without checking, so values other than the FLIP_TYPE_ constants reach native code
        // unchanged.
        native_setData(MO_INDEX_FLIP, flipType);
        rebuildOpList.select(1L);
    }

    /**
     * 获取flip type
     */
    public int getFlipType() {
        return native_getInteger(MO_INDEX_FLIP);
    }

    /**
     * 设置资源是否显示
     */
    public VisualM setVisibility(boolean visibility) {
        return applyVisibility(visibility, true);
    }

    /**
     * The flag is written only when the requested state differs from the current one.
     */
    private VisualM applyVisibility(boolean visibility, boolean exception) {
        if (this.isVisibility() != visibility) {
            if (visibility)
                appendFlag(EP_FLAG_VISIBILITY);
            else
                removeFlag(EP_FLAG_VISIBILITY);
        }
        return this;
    }

    public boolean isVisibility() {
        return existsFlag(EP_FLAG_VISIBILITY);
    }

    /**
     * 设置资源是否使用 blend [启用blend]
     */
    public void setBlendEnabled(boolean enable) {
        if (enable)
            appendFlag(EP_FLAG_BLEND_ENABLED);
        else
            removeFlag(EP_FLAG_BLEND_ENABLED);
    }

    /**
     * 获取资源是否启用 blend
     */
    public boolean isBlendEnabled() {
        return existsFlag(EP_FLAG_BLEND_ENABLED);
    }

    /**
     * 设置是否启用反向混合.
     */
    public void setBlendOneMode(boolean mode) {
        if (mode)
            appendFlag(EP_FLAG_BLEND_ONE_MODE);
        else
            removeFlag(EP_FLAG_BLEND_ONE_MODE);
    }

    /**
     * 指定图片显示的初始区域。根据裁剪的区域，对图片进行放大或缩小操作。
     *
     * @param rect{@link Rect}
     */
    public void setShowRectangle(Rect rect) {
        // A null end is passed on to the two-rect overload, which requests the rebuild.
        setShowRectangle(rect, null);
    }

    @Override
    public void setShowRectangle(Rect start, Rect end) {
        super.setShowRectangle(start, end);
        rebuildOpList.select(1L);
    }

    /**
     * The times are ignored; only the two rectangles are applied.
     */
    @Deprecated
    public void setShowRectangle(Rect start, Rect end, int startTime, int endTime) {
        setShowRectangle(start, end);
    }

    /**
     * The rect is unpacked from one long with longToRect.
     */
    public Rect getShowRectangleStart() {
        return longToRect(native_getLong(MO_INDEX_RC_START));
    }

    public Rect getShowRectangleEnd() {
        return longToRect(native_getLong(MO_INDEX_RC_END));
    }

    public void setShowRectangle(RectF rect) {
        setShowRectangle(rect, null);
    }

    @Override
    public void setShowRectangle(RectF rect, RectF end) {
        super.setShowRectangle(rect, end);
        rebuildOpList.select(1L);
    }

    @Deprecated
    public void setShowRectangle(RectF rect, RectF end, int startTime, int endTime) {
        setShowRectangle(rect, end);
    }

    /**
     * 指定画面显示的任意四边形（左上、右上、左下、右下顶点），图片内容映射到该任意四边形显示
     *
     * @param quad{@link PointQuad}
     */
    public void setShowQuad2(PointQuad quad) {
        // Clears both quad arrays first, then adds one quad with time -1, so no time entry is
        // written.
        removeShowQuad2List();
        addShowQuad2AndTime(quad, -1, 0);
    }

    /**
     * @param quad
     * @param time 小于0时不记录时间点
     */
    public void addShowQuad2AndTime(PointQuad quad, int time) {
        addShowQuad2AndTime(quad, time, 0);
    }

    /**
     * Each call writes four values to MO_ARRAY_INDEX_MULTI_QUAD2_LIST in the order top-left,
     * top-right, bottom-left, bottom-right. A null quad writes four zeros, so each call always adds
     * four entries.
     */
    public void addShowQuad2AndTime(PointQuad quad, int time, int interpolation) {
        if (null != quad) {
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad.getTopLeftRange());
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad.getTopRightRange());
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad.getButtomLeftRange());
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, quad.getButtomRightRange());
        } else {
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST, -1, 0L);
        }
        // A negative time writes nothing to MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST, so the
        // two arrays need not line up one to one. Time 1500 with interpolation 2 is stored as
        // 0x00000002000005DC.
        if (time >= 0) {
            native_setArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST, -1, (long) interpolation << 32 | time);
        }
        rebuildOpList.select(1L);
    }

    public boolean removeShowQuad2List() {
        final int ret1 = native_removeArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_LIST);
        final int ret2 = native_removeArrayData(MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST);
        // True only when both removals return non-negative.
        return (ret1 >= 0 && ret2 >= 0);
    }


    /**
     * 设置整体显示的旋转角度
     *
     * @param angle
     */
    public void setShowAngle(int angle) {
        // (0.5, 0.5) is the normalized center and is stored as 5000 and 5000.
        setShowAngle(angle, new PointF(.5f, .5f));
    }

    public void setShowAngle(int angle, PointF centerPoint) {
        setShowAngle(angle, angle, centerPoint);
    }

    public void setShowAngle(int startAngle, int endAngle) {
        setShowAngle(startAngle, endAngle, new PointF(.5f, .5f));
    }

    public void setShowAngle(int startAngle, int endAngle, PointF centerPoint) {
        applyShowAngle(startAngle, endAngle, centerPoint, true);
    }

    private void applyShowAngle(int startAngle, int endAngle, PointF centerPoint, boolean exception) {
        long point = 327685000L; //默认 (5000 << 16) | 5000，即归一化的中心点
        //0～1 的归一化坐标按 10000 倍存储
        //否则视为 5000 以内的绝对坐标
        if (centerPoint.x >= 0 && centerPoint.x <= 1 && centerPoint.y >= 0 && centerPoint.y <= 1) {
            // Checked first, so any point inside [0,1] is normalized even if meant as pixels;
            // (0.25, 0.75) stores x 2500 and y 7500.
            point = (((long) (centerPoint.x * 10000f)) << 16) | ((long) (centerPoint.y * 10000f));
        } else if (centerPoint.x <= 4999 && centerPoint.y <= 4999 && centerPoint.x >= 0 && centerPoint.y >= 0) {
            // Absolute points must lie in 0 to 4999, e.g. (100, 200) stores 100 << 16 | 200;
            // points outside both ranges keep the default center.
            point = (((long) centerPoint.x) << 16) | ((long) centerPoint.y);
        }
        // Negative angles are stored by adding 0xFFFF so they fit 16 bits: -90 becomes 65445; the
        // getters subtract it again.
        if (startAngle < 0) {
            startAngle += 0xFFFF;
        }
        if (endAngle < 0) {
            endAngle += 0xFFFF;
        }
        // MO_INDEX_SHOW_ANGLE_PARAMS layout from high bits to low: x (16 bits), y (16), start
        // angle (16), end angle (16).
        native_setData(MO_INDEX_SHOW_ANGLE_PARAMS, ((point << 32) | ((long) startAngle << 16) | ((long) endAngle)));
        if (exception) {
            rebuildOpList.select(1L);
        }
    }

    public int getShowAngleStart() {
        // Values above 0x7FFF are read as negative: 65445 - 65535 gives -90, matching the encoding
        // in applyShowAngle.
        int angle = (int) ((native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) >> 16L) & 0xFFFFL);
        if (angle > 0x7FFF) {
            angle = angle - 0xFFFF;
        }
        return angle;
    }

    public int getShowAngleEnd() {
        int angle = (int) (native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) & 0xFFFFL);
        if (angle > 0x7FFF) {
            angle = angle - 0xFFFF;
        }
        return angle;
    }

    public PointF getShowAnchorPoint() {
        // The arithmetic shift brings x into bits 16 to 31 and y into bits 0 to 15.
        final long pointValue = native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) >> 32L;//高32位
        final PointF anchor = new PointF();
        anchor.x = (pointValue >> 16L) & 0xFFFFL;
        anchor.y = pointValue & 0xFFFFL;
        // Both are divided only when either is at least 5000: stored 2500 and 7500 come back as
        // 0.25 and 0.75, while 2500 and 2500 come back unchanged.
        if (anchor.x >= 5000 || anchor.y >= 5000) {
            //归一化
            anchor.x = anchor.x / 10000f;
            anchor.y = anchor.y / 10000f;
        }
        return anchor;
    }

    /**
     * 基于裁剪区域的一个剪切、渐变或缩放动画
     *
     * @param rect
     */
    public void setClipRectangle(Rect rect) {
        setClipRectangle(rect, null);
    }

    public void setClipRectangle(Rect rect, Rect end) {
        // A null start is stored as 0.
        native_setData(MO_INDEX_RC_CLIP_START, (rect != null) ? rectToLong(rect) : 0);
        // With any animation but STATIC, a non-empty start and a missing or empty end, the end
        // becomes a copy of the start, so the clip holds still during the animation.
        if (getAnimationType().ordinal() > AnimationType.STATIC.ordinal()
                && rect != null && !rect.isEmpty() && (end == null || end.isEmpty())) {
            end = new Rect(rect);
        }
        native_setData(MO_INDEX_RC_CLIP_END, (end != null) ? rectToLong(end) : 0);
        rebuildOpList.select(1L);
    }

    public Rect getClipRectangleStart() {
        return longToRect(native_getLong(MO_INDEX_RC_CLIP_START));
    }

    public Rect getClipRectangeEnd() {
        return longToRect(native_getLong(MO_INDEX_RC_CLIP_END));
    }

    /**
     * With layout mode 0 and a non-empty show rectangle its ratio is used, e.g. 1280x720 gives
     * about 1.78; otherwise the clip ratio.
     */
    public float getDisAspectRatio(float canvas) {
        Rect showRect = getShowRectangleStart();
        if (getLayoutMode() == 0 && !showRect.isEmpty()) {
            return showRect.width() / (float) showRect.height();
        }

        return getClipAspectRatio();
    }

    public float getClipAspectRatio() {
        Rect clipRect = getValidClipRectangleStart();
        if (clipRect.isEmpty()) {
            // An empty clip falls back to the rotation-aware width and height, so a 1920x1080 clip
            // at 90 degrees gives 0.5625.
            return getWidth() / (float) getHeight();
        } else {
            return clipRect.width() / (float) clipRect.height();
        }
    }

    /**
     * Subclasses can override this to change which clip rectangle getClipAspectRatio measures.
     */
    protected Rect getValidClipRectangleStart() {
        return getClipRectangleStart();
    }

    /**
     * 获取LayoutMode
     */
    public int getLayoutMode() {
        return layoutMode;
    }

    /**
     * Keeps the Java field and EP_INDEX_LAYOUT_MODE in step; no rebuild is requested.
     */
    public void setLayoutMode(int layout) {
        this.layoutMode = layout;
        setExternalProperty(EP_INDEX_LAYOUT_MODE, layoutMode);
    }

    /**
     * 设置APNG资源路径
     *
     * @param path
     */
    public void setAPNGMediaFilePath(String path) {
        // Writes media source slot 1 with the same arguments as setGrayMediaFilePath, so both
        // paths share that slot.
        setMediaSourcePath(1, 0, path);
    }

    /**
     * 置灰的方式，设置置灰范围
     *
     * @param path
     * @param start
     * @param end
     */
    public void setGrayMediaFilePath(String path, int start, int end, Rect clip) {
        //mediafile
        setMediaSourcePath(1, 0, path);
        //cut rect valid
        setExternalProperty(EP_INDEX_GRAY_COLOR_RANGE, (0x01L << 32) | ((start << 8) & 0xFF00) | (end & 0xFF));
        // The range written just above sets bit 32 and packs start into bits 8 to 15 and end into
        // bits 0 to 7, keeping 8 bits of each: 16 and 235 give 0x1000010EB.
        setExternalProperty(EP_INDEX_GRAY_CLIP, rectToLong(clip));
    }

    /**
     * Reads back media source slot 1, which both the gray and the APNG setters write.
     */
    protected String getGrayOrAPNGMediaFilePath() {
        return getMediaSourcePath(1);
    }

    @Override
    protected void readFromParcel(Parcel p) {
        super.readFromParcel(p);
        // Read after super's fields to match the order writeToParcel writes them.
        setLayoutMode(p.readInt());//layoutMode
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // Written last, after super's data, so readFromParcel must read it last.
        p.writeInt(layoutMode);//layoutMode
    }

    /**
     * Takes the size from the editor; the sized overload only finalizes the filter chain through
     * addFilterTypeFinished.
     */
    public void applyOutputRectangle(EnhanceVideoEditor editor) {
        applyOutputRectangle(editor.getVideoWidth(), editor.getVideoHeight(), editor);
    }

    public void applyOutputRectangle(int videoWidth, int videoHeight, EnhanceVideoEditor editor) {
        addFilterTypeFinished();
    }

    public void setFilterDisable(boolean disable) {
        if (disable)
            appendFlag(EP_FLAG_FILTER_DISABLE);
        else
            removeFlag(EP_FLAG_FILTER_DISABLE);
    }

    public boolean isFitlerDisabled() {
        return existsFlag(EP_FLAG_FILTER_DISABLE);
    }

    protected int getFilterType() {
        // Only the low 32 bits hold the head filter id; the high 32 bits are left for other data.
        return (int) (native_getLong(MO_INDEX_FILTER_TYPE) & 0xFFFFFFFFL);
    }

    public void setFilterType(int filterType) {
        setFilterType(filterType, null);
    }

    /**
     * Clears the chain, adds this filter as its head and writes the head id to
     * MO_INDEX_FILTER_TYPE in one step.
     */
    public void setFilterType(int filterType, FilterParams params) {
        addFilterType(filterType, params, true);
        addFilterTypeFinished();
    }

    /**
     * With option true, BYTES_INDEX_FILTER_PARAMETERS is emptied and the chain starts over.
     * Otherwise the stored bytes are unmarshalled so the new filter is appended after them. The
     * finally block writes the parcel back and recycles it even if building fails.
     */
    private int applyFilter(int filterType, FilterParams params, boolean option) {
        int filterId = filterType;
        ParcelWriter parcel = ParcelWriter.obtain();
        try {
            if (option) {//NOTE 重新设置滤镜
                native_setData(BYTES_INDEX_FILTER_PARAMETERS, null);
            } else {
                byte[] data = native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS);
                if (data != null && data.length > 0) {
                    parcel.unmarshall(data, 0, data.length);
                }
            }
            // The returned id can differ from filterType: a custom id with the normal prepend
            // returns FILTER_TYPE_NORMAL.
            filterId = addFilterParametersData(filterType, params, parcel, option, false);
        } finally {
            native_setData(BYTES_INDEX_FILTER_PARAMETERS, parcel.marshall());
            parcel.recycle();
        }
        return filterId;
    }

    /**
     * Appends one filter record to parcel and returns the id that heads the chain when clear is
     * set. Trace for clear with custom id 600 and sharpen 0.4: filterIds is emptied, a recursive
     * call writes the normal filter's params without its type, then appends 0x10013 with 0.4; back
     * here 600 and its params are written, and resultId is 0, so addFilterType ends with filterIds
     * [0, 0x10013, 600].
     */
    protected int addFilterParametersData(int aFilterType, FilterParams params, ParcelWriter parcel,
                                          boolean clear, boolean ignoreSharden) {
        int filterType = aFilterType;
        int resultId = aFilterType;
        boolean writeType = true;
        if (clear) {
            filterIds.clear();
            // Takes the prepend only with the flag on and an id of 512 or more; the copy keeps
            // just the adjustment keys, so the custom filter and the normal one each get their own
            // part.
            if (needAppendNormalFilter && filterType >= FILTER_TYPE_CUSTOM_START) {
                FilterParams paramsCopy = null;
                if (params != null) {
                    paramsCopy = params.copy();
                    paramsCopy.keepOnlyAdjustments();//保留调整值
                }
                addFilterParametersData(FILTER_TYPE_NORMAL, paramsCopy, parcel, true, false);
                resultId = FILTER_TYPE_NORMAL;//update
            } else {
                // 首个滤镜的类型不写入parcel，由 addFilterTypeFinished 写入
                writeType = false;
            }
        }

        if (writeType) {
            // Negative ids are written as 0 here; the head id is not clamped.
            if (filterType < 0) {
                filterType = 0;
            }
            parcel.writeInt(filterType);
            filterIds.add(filterType);
        }
        if (null == params) {
            params = new FilterParams();
        }
        // Strictly above 512, and this changes the caller's params object itself, replacing its
        // entries map without the adjustment keys.
        if (filterType > FILTER_TYPE_CUSTOM_START) {
            params.removeAdjustments();//移除调整值
        }
        params.writeToParcel(parcel);
        // Only ids below 512 take a sharpen step; ignoreSharden is true for the sharpen record
        // itself, which stops recursion.
        if (filterType < FILTER_TYPE_CUSTOM_START && !ignoreSharden) {
            final float sharpenValue = params.getFloatValue(FilterParams.KEY_SHARPEN_LEVEL);
            if (sharpenValue > 0) {
                // The sharpen filter gets the level as its default value and is always appended,
                // never a head.
                addFilterParametersData(FILTER_ID_EXTRA_BASE + 0x0013, new FilterParams(sharpenValue), parcel, false, true);
            }
        }
        return resultId;
    }

    public void addFilterType(int filterType) {
        addFilterType(filterType, null, false);
    }

    public void addFilterType(int filterType, boolean clear) {
        addFilterType(filterType, null, clear);
    }

    public void addFilterType(int filterType, FilterParams params) {
        addFilterType(filterType, params, false);
    }

    public void addFilterType(int filterType, FilterParams params, boolean clear) {

        // With filters disabled any requested type becomes FILTER_TYPE_NORMAL, but the given
        // params are still written.
        if (isFitlerDisabled()) {
            filterType = FILTER_TYPE_NORMAL;
        }
        int resultId = applyFilter(filterType, params, clear);
        // Only a clearing call sets the head; a non-clearing call's id was already added by
        // addFilterParametersData.
        if (clear) {
            //NOTE 首个滤镜的id放在最前，由 addFilterTypeFinished 写入
            filterIds.add(0, resultId);
        }
    }

    /**
     * When MO_ARRAY_INDEX_MULTI_QUAD2_LIST holds data, filter FILTER_ID_EXTRA_BASE + 0x0014 is
     * appended unless it is already last. It is also appended when BYTES_INDEX_FILTER_PARAMETERS
     * is still null. With no filter recorded yet it goes in with clear set, so it becomes the
     * first id.
     */
    public void addFilterTypeFinished() {
        if (native_getArrayDataSize(MO_ARRAY_INDEX_MULTI_QUAD2_LIST) > 0) {
            // Appends 0x10014 when no filter bytes were ever stored, or when the chain's last id
            // is something else; an empty chain with stored bytes is skipped.
            if (native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS) == null ||
                    (filterIds.size() > 0 && filterIds.get(filterIds.size() - 1) != FILTER_ID_EXTRA_BASE + 0x0014)) {
                addFilterType(FILTER_ID_EXTRA_BASE + 0x0014, null, filterIds.size() == 0);
            }
        }

        // Only the low 32 bits of MO_INDEX_FILTER_TYPE change, and they get the first id of the
        // chain, or 0 when the chain is empty.
        native_setData(MO_INDEX_FILTER_TYPE,
                native_getLong(MO_INDEX_FILTER_TYPE) & 0xFFFFFFFF00000000L |
                        (filterIds.size() > 0 ? filterIds.get(0) : 0));

    }

    public void setBackgroundVisiable(boolean visiable) {
        if (visiable)
            appendFlag(EP_FLAG_BACKGROUND_VISIABLE);
        else
            removeFlag(EP_FLAG_BACKGROUND_VISIABLE);
    }

    public boolean isBackgroundVisiable() {
        return existsFlag(EP_FLAG_BACKGROUND_VISIABLE);
    }

    /**
     * {@link #FILTER_TYPE_DARK}, {@link #FILTER_TYPE_GAUSSIAN_BLUR}
     *
     * @param filterType
     * @param value
     */
    public boolean setBackgroundFilterType(int filterType, float value) {
        // Only DARK and GAUSSIAN_BLUR are taken, and only when the background flag is set;
        // anything else returns false and writes nothing.
        if (existsFlag(EP_FLAG_BACKGROUND_VISIABLE) &&
                (filterType == FILTER_TYPE_DARK || filterType == FILTER_TYPE_GAUSSIAN_BLUR)) {
            boolean result = true;
            if (Float.isNaN(value)) {
                value = 0.45f; //default value
            }
            // Value times 100 goes in the high 32 bits, the type in the low 32 bits: 0.5 with DARK
            // gives 50 << 32 | 0x1000B.
            setExternalProperty(EP_INDEX_BACKGROUND_FILTER_CONFIG, (long) (value * 100) << 32 | (long) filterType);
            // 低32位重新写入当前滤镜类型
            native_setData(MO_INDEX_FILTER_TYPE,
                    native_getLong(MO_INDEX_FILTER_TYPE) & 0xFFFFFFFF00000000L | (long) getFilterType());
        } else {
            return false;
        }
        return true;
    }

    public boolean isNeedAppendNormalFilter() {
        return needAppendNormalFilter;
    }

    public VisualM setNeedAppendNormalFilter(boolean needAppendNormalFilter) {
        // Read by the next clearing call to addFilterParametersData; chains already built keep
        // their records.
        this.needAppendNormalFilter = needAppendNormalFilter;
        return this;
    }

    protected VisualM setParentGroup(MGroup parent) {
        // Writes the parent's native handle to MO_ARRAY_INDEX_BIND_DATA slot 0, or 0 for no
        // parent, so native state and the field stay in step.
        parentGroup = parent;
        // Index 0 of MO_ARRAY_INDEX_BIND_DATA holds the parent's native handle, or 0 when there is
        // no parent.
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 0, parentGroup == null ? 0 : parentGroup.m_lNativeHandle);
        return this;
    }

    public MGroup getParentGroup() {
        return parentGroup;
    }

    @Override
    public void recycle() {
        // Removes this clip from its parent group before the base recycle runs.
        if (parentGroup != null) {
            parentGroup.removeChild(this);
        }
        super.recycle();
    }
}
