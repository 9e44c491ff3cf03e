/*
 * Holds the picture-filter settings for one filter: a filter id, a set of tone parameters, a
 * feather range and an optional lookup file path. A value of NaN in any float field means "not
 * set". The setters check ranges and ignore values outside them, while some constructors assign
 * values directly. build() turns the settings into a VisualM.FilterParams map. The Parcel
 * constructor and writeToParcel must read and write the fields in the same order.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.internal.editor.modal.VisualM;

/**
 * 设置画面滤镜参数。
 * <br>
 * 具体包括设置内置滤镜的美颜参数和LUT滤镜属性。
 */
public class VisualFilterConfig implements Parcelable {
    /**
     * Ids from 0 through 5 form the low range. The constructor taking a float array treats any id
     * below FILTER_ID_LOOKUP as one that takes the six tone parameters.
     */
    public static final int FILTER_ID_NORMAL = 0;
    public static final int FILTER_ID_GRAY = 1;
    public static final int FILTER_ID_SEPIA = 2;
    public static final int FILTER_ID_COLD = 3;
    public static final int FILTER_ID_WARM = 4;
    public static final int FILTER_ID_ACV_START = 5;

    /**
     * These ids all start at 0x00010000 + 1, so every one of them is at least FILTER_ID_LOOKUP.
     * The float-array constructor gives each of them only a default value, never tone parameters.
     */
    public static final int FILTER_ID_LOOKUP = 0x00010000 + 1;
    public static final int FILTER_ID_DARK = 0x00010000 + 11;
    public static final int FILTER_ID_GAUSSIAN_BLUR = 0x00010000 + 12;
    public static final int FILTER_ID_PIXELATE = 0x00010000 + 18;
    public static final int FILTER_ID_BEAUTIFY = 0x00010000 + 13;
    public static final int FILTER_ID_VIGNETTE = 0x00010000 + 17;
    public static final int FILTER_ID_ECHO = 0x00010000 + 21;

    /**
     * Every float parameter starts as NaN, meaning "not set". isValid and resetParams both rely on
     * this.
     */
    private int filterId = FILTER_ID_NORMAL;
    private float brightness = Float.NaN;
    private float exposure = Float.NaN;
    private float contrast = Float.NaN;
    private float saturation = Float.NaN;
    private float whiteBalance = Float.NaN;
    private float sharpen = Float.NaN;
    private float defaultValue = Float.NaN;
    private String filterFilePath;
    /**
     * 羽化范围
     * 取值范围[0,1]
     */
    private float featherX = Float.NaN;

    /**
     * Used only by clone. All fields keep their declared defaults until clone copies values over
     * them.
     */
    private VisualFilterConfig() {
    }

    /**
     * 构造函数
     *
     * @param filterId   非内置滤镜：
     *                   <br>{@link #FILTER_ID_LOOKUP}：通过该方法设置了 lookupfilterpath 字段之后，将使用 lookupfilterpath 字段指向的滤镜进行处理。</br>
     * @param filterData 滤镜参数
     */
    public VisualFilterConfig(int filterId, float[] filterData) {
        // Goes through the single-id constructor, which assigns the id directly. A negative id is
        // therefore kept here, unlike in setId.
        this(filterId);
        if (filterData != null) {
            // For example, FILTER_ID_DARK with {0.3f} sets only defaultValue = 0.3f, and any extra
            // array entries are ignored.
            if (filterId >= FILTER_ID_LOOKUP) {
                if (filterData.length > 0) {
                    setDefaultValue(filterData[0]);
                }
            } else {
                // Array positions map in order to brightness, exposure, contrast, saturation,
                // white balance and sharpen. Each goes through its range-checked setter. For
                // example, FILTER_ID_GRAY with {0.5f, 20f, 1f} sets brightness 0.5 and contrast 1,
                // but exposure stays NaN because 20 is outside [-10, 10]. An empty array leaves
                // everything unset.
                if (filterData.length > 0) {
                    setBrightness(filterData[0]);
                }
                if (filterData.length > 1) {
                    setExposure(filterData[1]);
                }
                if (filterData.length > 2) {
                    setContrast(filterData[2]);
                }
                if (filterData.length > 3) {
                    setSaturation(filterData[3]);
                }
                if (filterData.length > 4) {
                    setWhiteBalance(filterData[4]);
                }
                if (filterData.length > 5) {
                    setSharpen(filterData[5]);
                }
            }
        }
    }

    /**
     * 构造函数
     *
     * @param filterId     非内置滤镜：
     *                     <br>{@link #FILTER_ID_LOOKUP}：通过该方法设置了 lookupfilterpath 字段之后，将使用 lookupfilterpath 字段指向的滤镜进行处理。</br>
     * @param brightness   亮度[-1f,+1f]
     * @param exposure     曝光[-10f,10f]
     * @param contrast     对比度[0.f,4f]
     * @param saturation   饱和度[0.,2f]
     * @param whiteBalance 白平衡[0.,1f]
     */
    public VisualFilterConfig(int filterId, float brightness, float exposure, float contrast, float saturation, float whiteBalance) {
        // Assigns all five values without the range checks the setters apply. Sharpen,
        // defaultValue and featherX stay NaN.
        super();
        this.filterId = filterId;
        this.brightness = brightness;
        this.exposure = exposure;
        this.contrast = contrast;
        this.saturation = saturation;
        this.whiteBalance = whiteBalance;
    }

    /**
     * 构造函数
     *
     * @param id           滤镜资源id
     * @param lookupFilter 滤镜路径(路径为压缩包格式或 LOG 图)
     *                     <br>使用内置滤镜时可以忽略该参数<br>
     */
    @Deprecated
    public VisualFilterConfig(int id, String lookupFilter) {
        // Stores the id and the path as given, with no check on the id. build() passes the path on
        // only when the id equals FILTER_ID_LOOKUP.
        super();
        this.filterId = id;
        this.filterFilePath = lookupFilter;
    }

    /**
     * 构造函数
     *
     * @param lookupFilter 滤镜路径(路径为压缩包格式或 LOG 图)
     */
    public VisualFilterConfig(String lookupFilter) {
        super();
        // A path-only config always gets FILTER_ID_LOOKUP, so build() includes the path whenever
        // it is non-empty.
        this.filterId = FILTER_ID_LOOKUP;
        this.filterFilePath = lookupFilter;
    }

    /**
     * 构造函数
     *
     * @param filterId 滤镜的 ID。滤镜的范围请使用 setId 方法中的取值
     */
    public VisualFilterConfig(int filterId) {
        super();
        this.filterId = filterId;
    }

    public int getId() {
        return filterId;
    }

    public boolean isValid() {
        // Returns false only when the id is FILTER_ID_NORMAL and every float parameter is still
        // NaN. Any other id, or any one set parameter, makes the config valid.
        if (getId() == FILTER_ID_NORMAL
                && Float.isNaN(brightness)
                && Float.isNaN(exposure)
                && Float.isNaN(contrast)
                && Float.isNaN(saturation)
                && Float.isNaN(whiteBalance)
                && Float.isNaN(sharpen)
                && Float.isNaN(defaultValue)
                && Float.isNaN(featherX)) {
            return false;
        }
        return true;
    }

    /**
     * Clears only the float parameters back to NaN and leaves filterId and filterFilePath
     * untouched. With FILTER_ID_NORMAL, this makes isValid return false.
     */
    public VisualFilterConfig resetParams() {
        this.brightness = Float.NaN;
        this.exposure = Float.NaN;
        this.contrast = Float.NaN;
        this.saturation = Float.NaN;
        this.whiteBalance = Float.NaN;
        this.sharpen = Float.NaN;
        this.defaultValue = Float.NaN;
        this.featherX = Float.NaN;
        return this;
    }

    /**
     * 设置滤镜的 ID 值，负数时使用 {@link #FILTER_ID_NORMAL}
     *
     * @param id 滤镜的 ID
     *           内置滤镜的范围：
     *           <br>{@link #FILTER_ID_NORMAL}：无效果</br>
     *           <br>{@link #FILTER_ID_GRAY}：黑白。该参数表示设置一个黑白的效果。</br>
     *           <br>{@link #FILTER_ID_SEPIA}：怀旧。该参数表示设置一个有质感的棕褐色老照片风格。</br>
     *           <br>{@link #FILTER_ID_COLD}：冷色调。该参数表示设置一个冷色调风格。</br>
     *           <br>{@link #FILTER_ID_WARM}：暖色彩。该参数表示设置一个暖色调风格。</br>
     *           <br>{@link #FILTER_ID_DARK}：黑暗。该参数表示设置一个沉浸式的黑暗效果。</br>
     *           <br>非内置滤镜：
     *           <br>{@link #FILTER_ID_LOOKUP}：通过该方法设置了 lookupfilterpath 字段之后，将使用 lookupfilterpath 字段指向的滤镜进行处理。</br>
     */
    public VisualFilterConfig setId(int id) {
        // Maps any negative id to FILTER_ID_NORMAL, for example -3 becomes 0. Parameters already
        // set are left as they are.
        if (id >= 0) {
            this.filterId = id;
        } else {
            this.filterId = FILTER_ID_NORMAL;
        }
        return this;
    }

    /**
     * 设置滤镜默认参数。
     * <p>
     * 默认滤镜参数用于非内置滤镜。
     *
     * @param defaultValue 参数值
     * @return 当前对象
     */
    public VisualFilterConfig setDefaultValue(float defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * 获取默认滤镜参数
     *
     * @return 默认滤镜参数
     */
    public float getDefaultValue() {
        return defaultValue;
    }

    /**
     * 设置水平羽化范围
     *
     * @param featherX 范围 [0, 1]
     * @return 当前对象
     */
    public VisualFilterConfig setFeatherX(float featherX) {
        // Clamps rather than ignores, so 1.5 becomes 1 and -0.2 becomes 0. A NaN argument stays
        // NaN, because Math.min and Math.max return NaN when either operand is NaN.
        this.featherX = Math.max(0f, Math.min(1f, featherX));
        return this;
    }

    /**
     * 获取水平羽化范围
     *
     * @return 水平羽化范围
     */
    public float getFeatherX() {
        return featherX;
    }

    /**
     * 获取画面的亮度参数
     *
     * @return 亮度
     */
    public float getBrightness() {
        return brightness;
    }

    /**
     * 设置画面的亮度参数
     *
     * @param brightness 亮度。若在范围内，则范围为 {@code [-1f, 1f]}
     */
    public VisualFilterConfig setBrightness(float brightness) {
        // This setter and the tone setters below silently drop out-of-range values, including NaN,
        // keeping the previous value and still returning this for chaining.
        if (brightness >= -1f && brightness <= 1f) {
            this.brightness = brightness;
        }
        return this;
    }

    /**
     * 获取画面的曝光度参数
     *
     * @return 曝光度
     */
    public float getExposure() {
        return exposure;
    }

    /**
     * 设置画面的曝光度参数
     *
     * @param exposure 曝光度。若在范围内，则范围为 {@code [-10f, 10f]}
     */
    public VisualFilterConfig setExposure(float exposure) {
        if (exposure >= -10f && exposure <= 10f) {
            this.exposure = exposure;
        }
        return this;
    }

    /**
     * 获取画面的对比度参数
     *
     * @return 对比度
     */
    public float getContrast() {
        return contrast;
    }

    /**
     * 设置画面的对比度参数
     *
     * @param contrast 对比度。若在范围内，则范围为 {@code [0f, 4f]}
     */
    public VisualFilterConfig setContrast(float contrast) {
        if (contrast >= 0f && contrast <= 4f) {
            this.contrast = contrast;
        }
        return this;
    }

    /**
     * 获取画面的饱和度参数
     *
     * @return 饱和度
     */
    public float getSaturation() {
        return saturation;
    }

    /**
     * 设置画面的饱和度参数
     *
     * @param saturation 饱和度。若在范围内，则范围为 {@code [0f, 2f]}
     */
    public VisualFilterConfig setSaturation(float saturation) {
        if (saturation >= 0f && saturation <= 2f) {
            this.saturation = saturation;
        }
        return this;
    }

    /**
     * 获取画面白平衡参数
     *
     * @return 白平衡
     */
    public float getWhiteBalance() {
        return whiteBalance;
    }

    /**
     * 设置画面白平衡参数
     *
     * @param whiteBalance 白平衡。若在范围内，则范围为 {@code [0f, 1f]}
     */
    public VisualFilterConfig setWhiteBalance(float whiteBalance) {
        if (whiteBalance >= 0f && whiteBalance <= 1f) {
            this.whiteBalance = whiteBalance;
        }
        return this;
    }

    public float getSharpen() {
        return sharpen;
    }

    /**
     * 设置画面的锐化参数
     *
     * @param sharpen 锐化值。若在范围内，则范围为 {@code [0f, 1f]}
     */
    public VisualFilterConfig setSharpen(float sharpen) {
        if (sharpen >= 0f && sharpen <= 1f) {
            this.sharpen = sharpen;
        }
        return this;
    }

    /**
     * 获取滤镜文件路径
     *
     * @return 滤镜文件的路径，一般为zip文件
     */
    public String getFilterFilePath() {
        return filterFilePath;
    }

    /**
     * 设置滤镜文件路径
     *
     * @param filterFilePath 滤镜文件的路径，一般为zip文件
     */
    public VisualFilterConfig setFilterFilePath(String filterFilePath) {
        this.filterFilePath = filterFilePath;
        return this;
    }

    /**
     * @return 内部滤镜参数
     */
    public VisualM.FilterParams build() {
        // Every parameter is put into the map, including unset ones as NaN. Interpreting those is
        // left to the consumer of the map.
        VisualM.FilterParams params = new VisualM.FilterParams();
        params.put("default", defaultValue);
        params.put("brightness", brightness);
        params.put("contrast", contrast);
        params.put("exposure", exposure);
        params.put("saturation", saturation);
        params.put("whiteblance", whiteBalance);
        params.put("feather", featherX);
        params.put("sharpen", sharpen);
        // The lookup path and its default value are added only when the path is non-empty and the
        // id is exactly FILTER_ID_LOOKUP. For example, the same path with FILTER_ID_DARK is left
        // out.
        if (!TextUtils.isEmpty(filterFilePath) && getId() == FILTER_ID_LOOKUP) {
            params.put("lookupfilterpath", filterFilePath);
            params.setDefaultValue(defaultValue);
        }
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A fixed marker string followed by a format number. The Parcel constructor uses these to
        // tell this layout apart from data that starts directly with the filter id.
        dest.writeString("200108VisualFilter");
        dest.writeInt(1);

        // Sharpen is written right after the format number so that readers of format 1 or higher
        // pick it up before the common fields.
        dest.writeFloat(sharpen);// v1以上
        dest.writeInt(filterId);
        dest.writeFloat(brightness);
        dest.writeFloat(exposure);
        dest.writeFloat(contrast);
        dest.writeFloat(saturation);
        dest.writeFloat(whiteBalance);
        dest.writeFloat(defaultValue);

        dest.writeString(filterFilePath);
        dest.writeFloat(featherX);
    }

    protected VisualFilterConfig(Parcel in) {
        // Saves the read position so it can be restored if the marker is absent.
        int position = in.dataPosition();
        String tag = in.readString();
        // When the marker matches, the format number decides whether sharpen follows. With a
        // format number below 1, sharpen stays NaN.
        if ("200108VisualFilter".equals(tag)) {
            int vision = in.readInt();
            if (vision >= 1) {
                sharpen = in.readFloat();
            }

        } else {
            // Without the marker, the read position is rewound so the bytes just consumed are read
            // again as filterId. Sharpen keeps its NaN default.
            in.setDataPosition(position);
        }
        // The remaining fields must be read in exactly the order writeToParcel writes them.
        // Reordering either side would shift every later value.
        filterId = in.readInt();
        brightness = in.readFloat();
        exposure = in.readFloat();
        contrast = in.readFloat();
        saturation = in.readFloat();
        whiteBalance = in.readFloat();
        defaultValue = in.readFloat();

        filterFilePath = in.readString();
        featherX = in.readFloat();
    }

    /**
     * The creator Android Parcelable requires. It rebuilds each config through the Parcel
     * constructor.
     */
    public static final Creator<VisualFilterConfig> CREATOR = new Creator<VisualFilterConfig>() {
        @Override
        public VisualFilterConfig createFromParcel(Parcel in) {
            return new VisualFilterConfig(in);
        }

        @Override
        public VisualFilterConfig[] newArray(int size) {
            return new VisualFilterConfig[size];
        }
    };

    @Override
    public VisualFilterConfig clone() {
        // Copies all ten fields into a fresh instance. The path String is shared between the two
        // objects.
        VisualFilterConfig config = new VisualFilterConfig();
        config.filterId = filterId;
        config.defaultValue = defaultValue;
        config.brightness = brightness;
        config.exposure = exposure;
        config.contrast = contrast;
        config.saturation = saturation;
        config.whiteBalance = whiteBalance;
        config.sharpen = sharpen;

        config.filterFilePath = filterFilePath;
        config.featherX = featherX;
        return config;
    }
}
