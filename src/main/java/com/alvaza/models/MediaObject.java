/*
 * Holds one image or video clip's editing state: trim and timeline ranges, speed, volume, display
 * area as a rectangle or four corners, crop, rotation, flip, opacity, blending, visual filters,
 * timed effects, animations and audio filters. The path constructor probes the file through
 * EnhanceVideoEditor and copies its size, duration, rotation and type. Copies and Parcel transfers
 * both go through writeToParcel and readFromParcel, which must read and write fields in the same
 * order. The engine attaches either one ImageObject or a list of them through the *Internal
 * binding methods. Volume, opacity, filter and audio-filter setters push new values straight to
 * those bindings; most other setters only store state until refresh passes this object and its
 * bindings to MediaRefreshUtils.
 */
package com.alvaza.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.FilterHolder;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.internal.ExtMediaObject;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.MediaFileHelper;
import com.alvaza.utils.aefragment.MediaObjectBuilder;
import com.alvaza.utils.aefragment.MediaRefreshUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 媒体资源实体类
 */
public class MediaObject implements Parcelable, FilterHolder ,VisualFilterInterface{
    /**
     * 音量，100 为原值
     */
    private int mixFactor = 100;
    /**
     * 播放速度
     */
    private float speed = 1.0f;
    /**
     * 比例适配模式，默认保持原有宽高比
     */
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
    /**
     * 旋转角度（手动操作的）
     */
    private int angle = 0;
    /**
     * 原始角度
     */
    private int originalAngle = 0;
    /**
     * 镜像状态
     */
    private FlipType flipType = FlipType.FLIP_TYPE_NONE;
    /**
     * 显示区域
     */
    private RectF showRectF = new RectF();

    /**
     * 裁剪区域（这里的裁剪区域没有旋转.原始像素区域）
     */
    private RectF clipRectF = new RectF();
    /**
     * 宽度
     */
    private int intrinsicWidth;
    /**
     * 高度
     */
    private int intrinsicHeight;
    /**
     * 是否静音
     */
    private boolean audioMute = false;

    /**
     * Taken from the probed file object in the path constructor and carried through parcels; stays
     * 0 until then.
     */
    private int id = 0;

    /**
     * 文件地址
     */
    private String mediaPath;

    /**
     * 视频资源起始时间
     */
    private float trimStart;
    /**
     * 视频资源结束时间
     */
    private float trimEnd;
    /**
     * 日志标签
     */
    private final String logTag = "MediaObject";
    /**
     * 是否拥有音频轨
     */
    private boolean hasAudio;
    /**
     * 本征时长
     */
    private float intrinsicDuration = 0.0f;

    /**
     * 类型
     */
    private MediaType mediaType;

    /**
     * 上层对象的标志
     */
    private Object tag = null;

    /**
     * Only stored and queried here, and not written by writeToParcel, so a clone or parcelled copy
     * comes back with false.
     */
    private boolean independentMixFactor;

    /**
     * 是否以矩形方式设置显示区域（否则使用四个顶点）
     */
    private boolean showByRectF = true;
    /**
     * The four corners are used instead of showRectF when showByRectF is false; only
     * setShowPointFs sets them.
     */
    private PointF lt;
    private PointF rt;
    private PointF lb;
    private PointF rb;

    /**
     * 设置此媒体原始音量值
     *
     * @return MediaObject
     */
    public MediaObject setMixFactor(int mixFactor) {
        // The stored value is also pushed to the single bound object and to each VideoObject in
        // the bound list, so playback picks up the new volume without a refresh; bindings that are
        // not VideoObject are skipped.
        this.mixFactor = mixFactor;
        if (null != boundImageObject && boundImageObject instanceof VideoObject)
            ((VideoObject) boundImageObject).setMixFactor(mixFactor);
        if (null != boundImageObjects && boundImageObjects.size() > 0) {
            for (ImageObject object : boundImageObjects) {
                if (null != object && object instanceof VideoObject) {
                    ((VideoObject) object).setMixFactor(mixFactor);
                }
            }
        }
        return this;
    }

    /**
     * 获取此媒体原始音量值
     *
     * @return 音量值
     */
    public int getMixFactor() {
        return mixFactor;
    }

    /**
     * 透明度 [0,1]
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * 设置视频透明度
     *
     * @param alpha 透明度，范围 0-1
     * @return 当前对象
     */
    public MediaObject setAlpha(float alpha) {
        // Clamped into [0,1]: 1.5 becomes 1.0 and -0.2 becomes 0.
        this.alpha = Math.min(1.0f, Math.max(0.0f, alpha));
        // The single binding and the list never coexist, so only one branch does work; each bound
        // object gets the fade reapplied by MediaObjectBuilder and is then rebuilt.
        if (null != boundImageObject) {
            MediaObjectBuilder.applyAlphaFade(this, boundImageObject);
            boundImageObject.rebuild(true);
        } else {
            if (null != boundImageObjects) {
                int size = boundImageObjects.size();
                for (int i = 0; i < size; i++) {
                    ImageObject object = boundImageObjects.get(i);
                    MediaObjectBuilder.applyAlphaFade(this, object);
                    object.rebuild(true);
                }
            }
        }
        return this;
    }

    /**
     * Default fully opaque; setAlpha keeps it within [0,1].
     */
    private float alpha = 1.0f;

    /**
     * 深拷贝一个MediaObject
     *
     * @apiNote 该函数会返回一个完全新的对象，对新对象的任何修改不会影响到之前的对象
     */
    @Override
    public MediaObject clone() {
        // The deep copy runs through the Parcel-based copy constructor, so anything writeToParcel
        // skips is missing from the copy: bound image objects, a tag that is not Parcelable,
        // blending settings, forceSWDecoder and independentMixFactor.
        MediaObject mediaObject = new MediaObject(this);
        return mediaObject;
    }

    private MaskObject maskObject;

    /**
     * 设置蒙板层
     *
     * @param maskObject maskObject 遮罩
     * @return MediaObject
     */
    public MediaObject setMaskObject(MaskObject maskObject) {
        // Keeps the given reference as is; it is parcelled along with the rest of the state.
        this.maskObject = maskObject;
        return this;
    }

    /**
     * 蒙板层
     *
     * @return MaskObject
     */
    public MaskObject getMaskObject() {
        return maskObject;
    }

    /**
     * The path constructor sets this to true for paths ending in "png"; otherwise it stays off
     * until set. The blend factors below are stored whether or not blending is enabled.
     */
    private boolean blendEnabled;

    public void setBlendEnabled(boolean enabledBlend) {
        blendEnabled = enabledBlend;
    }

    public boolean isBlendEnabled() {
        return blendEnabled;
    }

    public boolean setBlendParameters(BlendFactorType blendFactorType) {
        // With the default source factor SRC_ALPHA, the destination ONE_MINUS_SRC_ALPHA and the
        // ADD equation give ordinary source-over alpha blending.
        return setBlendParameters(blendFactorType, BlendFactorType.BLEND_GL_ONE_MINUS_SRC_ALPHA);
    }

    public boolean setBlendParameters(BlendFactorType blendFactorType, BlendFactorType dstFactorType) {
        return setBlendParameters(blendFactorType, dstFactorType, BlendEquationMode.EQUATION_GL_FUNC_ADD);
    }

    /**
     * Only stores the three values; the return value is always true.
     */
    public boolean setBlendParameters(BlendFactorType sfactor, BlendFactorType dfactor, BlendEquationMode mode) {
        this.blendSrcFactor = sfactor;
        this.blendDstFactor = dfactor;
        this.blendMode = mode;
        return true;
    }

    public BlendFactorType getBlendSrcFactor() {
        return blendSrcFactor;
    }

    public BlendFactorType getBlendDstFactor() {
        return blendDstFactor;
    }

    /**
     * 混合方程模式
     */
    public BlendEquationMode getBlendMode() {
        return blendMode;
    }

    /**
     * Defaults match the two-argument overload, so an object never given blend parameters blends
     * as ordinary alpha.
     */
    private BlendFactorType blendSrcFactor = BlendFactorType.BLEND_GL_SRC_ALPHA;
    private BlendFactorType blendDstFactor = BlendFactorType.BLEND_GL_ONE_MINUS_SRC_ALPHA;
    private BlendEquationMode blendMode = BlendEquationMode.EQUATION_GL_FUNC_ADD;


    /**
     * 设置背景框是否可见
     */
    public MediaObject setBackgroundVisiable(boolean visible) {
        backgroundVisiable = visible;
        return this;
    }

    public boolean isBackgroundVisiable() {
        return backgroundVisiable;
    }

    /**
     * 获取模糊类型
     */
    public int getBackgroundFilterType() {
        return backgroundFilterType;
    }

    /**
     * 获取模糊参数
     */
    public float getBackgroundFilterParam() {
        return backgroundFilterParam;
    }

    /**
     * 设置模糊类型
     *
     * @param filterType 仅支持 FILTER_ID_GAUSSIAN_BLUR / FILTER_ID_DARK
     */
    public MediaObject setBackgroundFilterType(int filterType) {
        // Delegates with NaN as the parameter.
        return setBackgroundFilterType(filterType, Float.NaN);
    }

    /**
     * 设置模糊类型
     *
     * @param filterType 仅支持 FILTER_ID_GAUSSIAN_BLUR / FILTER_ID_DARK
     * @param param      模糊参数，NaN 表示不设置
     */
    public MediaObject setBackgroundFilterType(int filterType, float param) {
        // Only the two filter ids tested here are accepted; any other id logs an error and leaves
        // both background fields as they were. A NaN parameter is stored as NaN, and any other
        // value is clamped to [0,1], so 1.7 becomes 1.0.
        if (filterType == 65548 || filterType == 65547) {
            backgroundFilterType = filterType;
            if (Float.isNaN(param)) {
                backgroundFilterParam = param;
            } else
                backgroundFilterParam = Math.min(1.0f, Math.max(param, 0.0f));

        } else
            Log.e(logTag, "setBackgroundFilterType failed," +
                    "only support FILTER_ID_GAUSSIAN_BLUR / FILTER_ID_DARK");
        return this;
    }

    /**
     * Background frame state defaults to visible with the first accepted filter id and a parameter
     * of 0.1.
     */
    private boolean backgroundVisiable = true;

    /**
     * 背景框滤镜类型
     */
    private int backgroundFilterType = 65548;

    /**
     * 背景框滤镜参数
     */
    private float backgroundFilterParam = 0.1f;

    /**
     * 设置组合动画，会先清除已有的动画组
     *
     * @param animations 动画列表
     * @return MediaObject
     */

    public MediaObject setAnimationList(List<AnimationObject> animations) {
        // Replaces instead of appending: existing groups are cleared, then the whole list becomes
        // one AnimationGroup. A null or empty list leaves no groups, and unlike addAnimationGroup
        // there is no isValid check.
        clearAnimationGroup();
        if (null != animations && animations.size() > 0) {
            animGroups.add(new AnimationGroup(animations));
        }
        return this;
    }

    /**
     * Creates the list lazily. After any call to this or addAnimationGroup, getAnimGroupList is
     * non-null; before that, and after reading a parcel that carried no list, it can be null.
     */
    public MediaObject clearAnimationGroup() {
        if (null == animGroups) {
            animGroups = new ArrayList<>();
        } else {
            animGroups.clear();
        }
        return this;
    }

    private List<AnimationGroup> animGroups;

    public List<AnimationGroup> getAnimGroupList() {
        return animGroups;
    }

    /**
     * 添加动画组，无效的动画组会被忽略
     *
     * @param animationGroup 动画组
     * @return MediaObject
     */

    public MediaObject addAnimationGroup(AnimationGroup animationGroup) {
        if (null == animGroups) {
            animGroups = new ArrayList<>();
        }
        // Null or invalid groups are dropped silently, but the list is still created.
        if (null != animationGroup && animationGroup.isValid()) {
            animGroups.add(animationGroup);
        }
        return this;
    }


    /**
     * 滤镜列表
     */
    private List<VisualFilterConfig> filterList;

    /**
     * Null until a filter setter runs or a parcel supplies the list; after any changeFilter call
     * it holds at least one entry.
     */
    @Override
    public List<VisualFilterConfig> getFilterList() {
        return filterList;
    }

    /**
     * 0 while nothing is bound; set by both binding methods and reset to 0 by
     * cleanBindedImageObjectInternal.
     */
    private float outputAspectRatio = 0f;

    public float getOutputAspectRatio() {
        return outputAspectRatio;
    }

    /**
     * 绑定ImageObject对象
     *
     * @param object      ImageObject
     * @param aspectRatio 输出宽高比
     */
    public void bindImageObjectInternal(ImageObject object, float aspectRatio) {
        // Single-binding mode. The ratio is passed to MediaFileHelper.roundFloat with a precision
        // argument of 2 before it is stored.
        boundImageObject = object;
        // 保存输出比例
        outputAspectRatio = MediaFileHelper.roundFloat(aspectRatio, 2);
        // The list is dropped only when a non-null object is bound; binding null leaves any
        // existing list in place.
        if (null != boundImageObject)
            clearBoundImages();
        // Pushes the current filter list to the new binding at once.
        applyFilters();
    }

    /**
     * The list is both cleared and nulled, so the null checks elsewhere treat the object as having
     * no list binding.
     */
    private void clearBoundImages() {
        if (null != boundImageObjects) {
            boundImageObjects.clear();
            boundImageObjects = null;
        }
    }

    /**
     * Full unbind: both modes cleared and the output ratio reset.
     */
    public void cleanBindedImageObjectInternal() {
        clearBoundImages();
        boundImageObject = null;
        outputAspectRatio = 0;
    }

    /**
     * List-binding mode: the object is appended and the single binding is cleared, so the two
     * modes never coexist. A null argument is ignored and duplicates are not checked. Unlike
     * bindImageObjectInternal, filters are not applied here.
     */
    public void addBindedImageObjectInternal(final ImageObject imageObject,
                                             float aspectRatio) {
        if (null == imageObject) return;
        if (null == boundImageObjects) {
            boundImageObjects = new ArrayList<>();
        }
        boundImageObjects.add(imageObject);
        // 保存输出比例
        outputAspectRatio = MediaFileHelper.roundFloat(aspectRatio, 2);
        boundImageObject = null;
    }


    /**
     * VisualFilterInterface
     *
     * @param visualFilterConfigs 效果列表
     * @throws InvalidArgumentException 参数错误
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> visualFilterConfigs)
            throws InvalidArgumentException {
        // Null entries are skipped. If nothing remains, applyFilters puts in the default config
        // with id 0.
        resetFilterList();
        if (null != visualFilterConfigs) {
            final int size = visualFilterConfigs.size();
            for (int i = 0; i < size; i++) {
                final VisualFilterConfig filterConfig = visualFilterConfigs.get(i);
                if (null != filterConfig)
                    filterList.add(filterConfig);
            }
        }
        applyFilters();
    }

    /**
     * 特效效果
     *
     * @param id   效果ID
     * @param args 参数
     * @throws InvalidArgumentException 参数错误
     */
    @Override
    public void changeFilter(final int id, final float... args)
            throws InvalidArgumentException {
        // Replaces the whole list with one filter built from the id and arguments.
        resetFilterList();
        filterList.add(new VisualFilterConfig(id, args));
        applyFilters();
    }

    /**
     * Reuses the existing list object rather than allocating a new one.
     */
    private void resetFilterList() {
        if (null == filterList) {
            filterList = new ArrayList<>();
        } else {
            filterList.clear();
        }
    }

    // 更改视觉滤镜
    @Override
    public void changeFilter(VisualFilterConfig visualFilterConfig)
            throws InvalidArgumentException {
        resetFilterList();
        if (null != visualFilterConfig)
            filterList.add(visualFilterConfig);
        applyFilters();
    }

    /**
     * 应用滤镜
     */
    private void applyFilters() {
        // Guarantees at least one entry, a default config with id 0, so the first addFilterType
        // call for each list binding below always carries reset true.
        if (filterList == null || filterList.size() == 0) {
            filterList = new ArrayList<>();
            // 重置为正常效果
            filterList.add(new VisualFilterConfig(0));
        }
        // 重新应用绑定
        MediaFileHelper.applyFilterConfigs(boundImageObject, this, outputAspectRatio);
        // The single binding was handled by MediaFileHelper above; list bindings are fed filter by
        // filter here.
        if (null != boundImageObjects) {
            for (ImageObject obj : boundImageObjects) {
                if (null != obj) {
                    // 先去掉上一次的设置
                    boolean reset = true;
                    // reset is true only on the first call, so each object drops its previous
                    // filter set once and every later call appends.
                    int size = filterList.size();
                    for (int i = 0; i < size; i++) {
                        VisualFilterConfig filter = filterList.get(i);
                        obj.addFilterType(filter.getId(), filter.build(), reset);
                        reset = false;
                    }
                    // Timed effects go after the visual filters on the same reset chain, so they
                    // add to the filters rather than replacing them.
                    if (null != effectInfos) {
                        size = effectInfos.size();
                        for (int i = 0; i < size; i++) {
                            EffectInfo info = effectInfos.get(i);
                            // Entries with filter id -1 carry no filter and are skipped.
                            if (info.getFilterId() == -1) continue;
                            // A time window is attached only when start < end and end > 0, with
                            // both seconds values converted by MiscUtils.s2ms. Any other entry,
                            // such as 0..0, is added without a range.
                            if (info.getStartTime() < info.getEndTime() && info.getEndTime() > 0) {
                                obj.addFilterType(info.getFilterId(),
                                        new VisualM.FilterParams().
                                                setTimelineRange(MiscUtils.s2ms(info.getStartTime()), MiscUtils.s2ms(info.getEndTime()))
                                        , reset);
                            } else
                                obj.addFilterType(info.getFilterId(),
                                        new VisualM.FilterParams(), reset);
                            reset = false;
                        }
                    }
                    // Ends the batch for this object after all filters and effects are queued.
                    obj.addFilterTypeFinished();
                }
            }
        }
    }

    public int getId() {
        return id;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * 获取裁剪后按速度换算的时长
     *
     * @return 时长
     */
    public float getDuration() {
        // The trimmed span divided by speed. Trim 2..8 at speed 2 gives 3. A zero or NaN span
        // falls back to the intrinsic length: trim 0..0 with intrinsic 10 at speed 0.5 gives 20.
        float duration = (this.trimEnd - this.trimStart);
        if (Float.isNaN(duration) || duration == 0) {
            duration = getIntrinsicDuration();
        }
        return duration / speed;
    }


    /**
     * 设置图片的时长
     */
    public MediaObject setIntrinsicDuration(float intrinsicDuration) {
        // Only still images accept this; videos and GIFs keep the length read from the file. It
        // also resets the trim to 0..duration.
        if (mediaType == MediaType.MEDIA_IMAGE_TYPE && !isMotionImage()) {
            this.intrinsicDuration = intrinsicDuration;
            this.trimStart = 0;
            this.trimEnd = this.intrinsicDuration;
        }
        return this;
    }


    /**
     * 文件时长
     *
     * @return 时长
     */
    public float getIntrinsicDuration() {

        return intrinsicDuration;
    }

    /**
     * 显示区域
     *
     * @return 显示区域
     */
    public RectF getShowRectF() {
        // Returns the live field, so editing the result changes this object.
        return showRectF;
    }

    /**
     * 以矩形方式设置显示区域
     *
     * @param rectF 显示区域
     * @return MediaObject
     */
    public MediaObject setShowRectF(RectF rectF) {
        // Copies the argument so later edits to the caller's rect do not leak in, and switches
        // back to rectangle mode.
        showRectF = new RectF(rectF);
        showByRectF = true;
        return this;
    }

    /**
     * 获取裁剪矩阵，因为originalAngle的存在图像的像块有可能选择了,请配合getAngleInternal()的值处理坐标
     *
     * @return 裁剪矩阵
     */
    public RectF getClipRectF() {
        // Returns the live field; coordinates are in unrotated source pixels.
        return clipRectF;
    }

    /**
     * （这里的裁剪区域没有旋转.原始像素区域）
     * 设置裁剪区域
     *
     * @param dstClipRectF 设置裁剪区域
     * @return MediaObject
     */
    public MediaObject setClipRectF(RectF dstClipRectF) {
        // Copied, like setShowRectF, and stored in unrotated source pixel coordinates.
        clipRectF = new RectF(dstClipRectF);
        return this;
    }

    /**
     * 设置裁剪区域
     *
     * @param dstClipRect 设置裁剪区域
     * @return MediaObject
     */
    public MediaObject setClipRect(Rect dstClipRect) {
        clipRectF = new RectF(dstClipRect);
        return this;
    }

    /**
     * 旋转角度
     */
    public int getAngle() {
        return angle;
    }

    /**
     * 原始角度与操作角度之和
     *
     * @return 角度
     */
    public int getAngleInternal() {
        // The sum is not wrapped: a file angle of 270 plus a manual 180 gives 450.
        return angle + originalAngle;
    }

    /**
     * 文件自带角度
     *
     * @return 角度
     */
    public int getOriginalAngle() {
        return originalAngle;
    }

    /**
     * 旋转显示文件,注:会覆盖角度
     *
     * @param angle 旋转角度值
     * @return MediaObject
     */
    public MediaObject setAngle(int angle) {
        // Wraps inputs from -360 upward into 0..359: -90 becomes 270 and 450 becomes 90.
        this.angle = (360 + angle) % 360;
        return this;
    }

    /**
     * 镜像
     *
     * @return FlipType
     * @see FlipType
     */
    public FlipType getFlipType() {
        return flipType;
    }

    public MediaObject setFlipType(FlipType flipType) {
        this.flipType = flipType;
        return this;
    }

    /**
     * 文件绘制比例模式
     *
     * @return AspectRatioFitMode
     */
    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    public void setAspectRatioFitMode(AspectRatioFitMode aspectRatioFitMode) {
        this.aspectRatioFitMode = aspectRatioFitMode;
    }

    public MediaObject setAudioMute(boolean audioMute) {
        this.audioMute = audioMute;
        return this;
    }

    /**
     * 是否这段音频静音
     *
     * @return boolean
     */
    public boolean isAudioMute() {
        return audioMute;
    }

    /**
     * 文件单元宽度
     *
     * @return 考虑原始角度后的宽度
     */
    public int getWidth() {
        // Width and height swap when the file's own rotation is an odd multiple of 90; a 1920x1080
        // file with originalAngle 90 reports width 1080. The manual angle is not considered here.
        if (originalAngle % 180 == 0) {
            return intrinsicWidth;
        } else {
            return intrinsicHeight;
        }
    }

    /**
     * 文件单元高度
     *
     * @return 考虑原始角度后的高度
     */
    public int getHeight() {
        if (originalAngle % 180 == 0) {
            return intrinsicHeight;
        } else {
            return intrinsicWidth;
        }
    }

    /**
     * 文件单元宽度
     *
     * @return 未旋转的原始宽度
     */
    public int getWidthInternal() {
        return intrinsicWidth;
    }

    /**
     * 文件单元高度
     *
     * @return 未旋转的原始高度
     */
    public int getHeightInternal() {
        return intrinsicHeight;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public float getTrimStart() {
        return this.trimStart;
    }

    public float getTrimEnd() {
        return this.trimEnd;
    }

    /**
     * 裁剪时间线
     *
     * @param startTime 裁剪的起点时间
     * @param EndTime   裁剪的终点时间
     * @return MediaObject
     */
    public MediaObject setTimeRange(float startTime, float EndTime) {

        // Both ends are capped at the intrinsic length but not at zero or at each other: with
        // intrinsic 10, (2, 15) becomes 2..10.
        this.trimStart = Math.min(getIntrinsicDuration(), startTime);
        this.trimEnd = Math.min(getIntrinsicDuration(), EndTime);
        return this;
    }

    private float timelineFrom = 0f;
    private float timelineTo = 0f;

    /**
     * 时间轴范围
     *
     * @return MediaObject
     */
    public MediaObject setTimelineRange(float timelineFrom, float timelineTo) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        // A positive span also changes the trim. For a still image it becomes the image length
        // with trim 0..span. For a video, trimEnd becomes trimStart + span, capped: trimStart 3,
        // span 5, intrinsic 10 gives 8, and span 9 gives 10. Speed is not taken into account, and
        // a span of zero or less changes only the stored range.
        float lines = this.timelineTo - this.timelineFrom;
        if (this.mediaType == MediaType.MEDIA_IMAGE_TYPE) {
            if (!isMotionImage() && lines > 0) {
                this.setIntrinsicDuration(lines);
            }
        } else if (this.mediaType == MediaType.MEDIA_VIDEO_TYPE && lines > 0) {

            this.trimEnd = Math.min(getIntrinsicDuration(),
                    trimStart + lines);
        }
        return this;
    }

    public float getTimelineFrom() {
        return timelineFrom;
    }

    public float getTimelineTo() {
        return timelineTo;
    }

    public float getLineDuration() {
        float duration = timelineTo - timelineFrom;
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP at three decimals, so a range from 1.0 to
        // 3.25 yields 2.25.
        return new BigDecimal(duration).setScale(3, 4).floatValue();
    }

    /**
     * 速度
     *
     * @return float
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 修改变速
     *
     * @param speed 速度
     * @return MediaObject
     */

    public MediaObject setSpeed(float speed) {
        // Stored as given; getDuration divides the trimmed span by it, so a speed of 2 halves the
        // reported duration.
        this.speed = speed;
        return this;
    }

    /**
     * @return 是否有音轨 true:含有音轨
     */
    public boolean isHasAudio() {
        return this.hasAudio;
    }

    public MediaObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }


    @Override
    public float getDisAspectRatio(float defaultValue) {
        // Ratio fallback chain: display rect, then crop rect, then the file size adjusted for
        // rotation; defaultValue is used only when all three are unusable.
        float width = defaultValue;
        // The display rect is used unless it is empty or exactly 1 by 1. A 0.5 by 0.25 rect gives
        // 2.0.
        if (!this.showRectF.isEmpty() && (this.showRectF.width() != this.showRectF.height() || this.showRectF.width() != 1)) {
            width = this.showRectF.width() / this.showRectF.height();
        } else if (!this.clipRectF.isEmpty()) {
            // A 1920 by 1080 crop gives 1.777..., before rounding.
            width = this.clipRectF.width() / this.clipRectF.height();
        } else if (this.getWidth() != 0 && this.getHeight() != 0) {
            // getWidth and getHeight already account for the file rotation, and an odd multiple of
            // 90 in the manual angle swaps them again. 1920x1080 with originalAngle 90 reports
            // 1080x1920, and a manual angle of 90 turns that back to 1920/1080.
            if (this.getAngle() % 180 != 0) {
                width = (float) this.getHeight() / (float) this.getWidth();
            } else {
                width = (float) this.getWidth() / (float) this.getHeight();
            }
        }
        // Every branch, including the default, goes through MediaFileHelper.roundFloat with a
        // precision argument of 2.
        return MediaFileHelper.roundFloat(width, 2);
    }

    public boolean isIndependentMixFactor() {
        return independentMixFactor;
    }

    /**
     * 设置此视频是否具有独立音量
     *
     * @param independentMixFactor true 使用自身音量
     * @return MediaObject
     */
    public MediaObject setIndependentMixFactor(boolean independentMixFactor) {
        this.independentMixFactor = independentMixFactor;
        return this;
    }

    /**
     * 裁剪出图块左上角及尺寸
     *
     * @param srcWidth   源宽
     * @param srcHeight  源高
     * @param ratio      裁剪比例
     * @param retClipRect 返回矩形对象
     */
    public static void getClipSrcRect(int srcWidth, int srcHeight, float ratio, Rect retClipRect) {
        // Delegates directly to M.getClipSrcRect, which writes the result into retClipRect.
        M.getClipSrcRect(srcWidth, srcHeight, ratio, retClipRect);
    }


    /**
     * 上层绑定的对象
     *
     * @return Object
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 设置tag
     *
     * @param obj 对象
     */
    public void setTag(Object obj) {
        tag = obj;
    }

    private boolean forceSWDecoder = false;

    /**
     * 是否强制使用软解码（全局设置优先）
     */
    public boolean isForceSWDecoder() {
        // The global AlvaZa flag wins: when it is on, the per-object value cannot turn software
        // decoding off.
        if (AlvaZa.isForceSWDecoder()) {
            return true;
        }
        return forceSWDecoder;
    }

    public MediaObject setForceSWDecoder(boolean forceSWDecoder) {
        this.forceSWDecoder = forceSWDecoder;
        return this;
    }


    // 混合模式类型
    public enum BlendFactorType {
        /**
         * Value:GLES20.GL_ZERO
         */
        BLEND_GL_ZERO,
        /**
         * Value:GLES20.GL_ONE
         */
        BLEND_GL_ONE,
        /**
         * Value:GLES20.GL_SRC_ALPHA
         */
        BLEND_GL_SRC_ALPHA,
        /**
         * Value:GLES20.GL_ONE_MINUS_SRC_ALPHA
         */
        BLEND_GL_ONE_MINUS_SRC_ALPHA,
    }

    /**
     * 绘制模式
     */
    public enum BlendEquationMode {
        /**
         * Value GLES20.GL_FUNC_ADD
         */
        EQUATION_GL_FUNC_ADD,
    }

    /**
     * 新建对象
     *
     * @param path 文件路径
     * @throws InvalidArgumentException 参数错误
     */
    public MediaObject(String path) throws InvalidArgumentException {
        // Forwards a null Context to the two-argument constructor.
        this(null, path);
    }

    public MediaObject(Context context, String path) throws InvalidArgumentException {
        // Probes the file to build a temporary engine object that supplies the metadata below.
        M mediaObject2 = EnhanceVideoEditor.createMediaObject(context, path);
        try {
            // Throwing inside try still runs the finally block, which has nothing to recycle when
            // the probe returned null.
            if (null == mediaObject2) {
                throw new InvalidArgumentException(path + " is not image or video");
            }
            // Case-sensitive suffix test without a dot: "a.PNG" does not enable blending, while
            // any path ending in "png" does.
            if (path.endsWith("png"))
                setBlendEnabled(true);
            id = mediaObject2.getId();
            // The probed duration is divided by 1000, and the trim starts as the full length.
            intrinsicDuration = mediaObject2.getIntrinsicDuration() / 1000f;
            trimStart = 0;
            trimEnd = intrinsicDuration;
            // VideoObject is checked before ImageObject. For images, a MIME type of image/gif
            // marks the object as a motion image, which setIntrinsicDuration and setTimelineRange
            // then leave alone.
            if (mediaObject2 instanceof VideoObject) {
                mediaType = MediaType.MEDIA_VIDEO_TYPE;
                VideoObject video = (VideoObject) mediaObject2;
                hasAudio = video.isHasAudio();
            } else if (mediaObject2 instanceof ImageObject) {
                mediaType = MediaType.MEDIA_IMAGE_TYPE;
                String mime = mediaObject2.getMime().toLowerCase();
                motionImage = "image/gif".toLowerCase().equals(mime);
            } else {
                throw new InvalidArgumentException(path + " is not image or video");
            }
            // Both accepted branches read rotation and size through the ImageObject view of the
            // probed object.
            ImageObject image = (ImageObject) mediaObject2;
            originalAngle = image.getAngle();
            intrinsicWidth = image.getIntrinsicWidth();
            intrinsicHeight = image.getIntrinsicHeight();
        } finally {
            // The temporary probe object is recycled whether or not an exception was thrown;
            // nothing keeps a reference to it.
            if (null != mediaObject2) {
                mediaObject2.recycle();
                mediaObject2 = null;
            }
        }
        // Path and internalObj are set only after the probe succeeds.
        this.mediaPath = path;
        internalObj = new ExtMediaObject(this);
    }

    /**
     * 通过Parcel深拷贝另一个对象
     *
     * @param object 源对象
     */
    public MediaObject(MediaObject object) {
        // internalObj must exist before readFromParcel, because that method may call
        // setEffectInfos, which uses it.
        internalObj = new ExtMediaObject(this);
        // Copies by writing the source into a fresh Parcel, rewinding to position 0 and reading it
        // back, so the copy shares no mutable state with the source except what the parcelled
        // values themselves share.
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        readFromParcel(parcel);
        parcel.recycle();
    }

    @Override
    public String toString() {
        return "MediaObject{" +
                "mMediaPath='" + mediaPath + '\'' + " line:" + timelineFrom +
                " <>" + timelineTo + " trim:" + trimStart + "<>" + trimEnd + " mShowRectF:" + showRectF +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: a marker string and version code, then version-gated fields newest first, then
        // the fields every layout carries. readFromParcel mirrors this order exactly. A new field
        // goes right after versionCode, is read under a versionCode check, and requires a higher
        // versionCode.
        dest.writeString("181224mediaobj");
        int versionCode = 8;
        dest.writeInt(versionCode);
        dest.writeFloat(audioFadeIn);
        dest.writeFloat(audioFadeOut);
        dest.writeByte(motionImage ? (byte) 1 : 0);

        dest.writeParcelableArray(echoParam, flags);
        dest.writeParcelableArray(reverbParam, flags);
        dest.writeFloat(pitch);
        dest.writeByte(repeat ? (byte) 1 : 0);
        dest.writeByte(clearImageDefaultAnimation ? (byte) 1 : 0);
        // Enums are stored as ordinals, or -1 for null, so reordering MusicFilterType,
        // AspectRatioFitMode, FlipType or MediaType constants changes how stored data is read.
        dest.writeInt(musicFilterType == null ? -1 : musicFilterType.ordinal());
        dest.writeTypedList(effectInfos);

        dest.writeString(this.mediaPath);
        dest.writeFloat(this.trimStart);
        dest.writeFloat(this.trimEnd);
        dest.writeByte(this.hasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mixFactor);
        dest.writeFloat(this.speed);
        dest.writeInt(this.aspectRatioFitMode == null ? -1 : this.aspectRatioFitMode.ordinal());
        dest.writeInt(this.angle);
        dest.writeInt(this.originalAngle);
        dest.writeInt(this.flipType == null ? -1 : this.flipType.ordinal());
        dest.writeParcelable(this.showRectF, flags);
        dest.writeParcelable(this.clipRectF, flags);
        dest.writeInt(this.intrinsicWidth);
        dest.writeInt(this.intrinsicHeight);
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeByte(this.audioMute ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeFloat(this.intrinsicDuration);
        dest.writeFloat(this.timelineFrom);
        dest.writeFloat(this.timelineTo);
        dest.writeFloat(this.alpha);
        // May write a null list, which createTypedArrayList reads back as null.
        dest.writeTypedList(getFilterList());// 兼容原有功能
        dest.writeTypedList(deprecatedAnimations);
        // A tag that is not Parcelable is written as null, so it is lost on copy.
        if (tag instanceof Parcelable) {
            dest.writeParcelable((Parcelable) tag, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        dest.writeParcelable(maskObject, flags);
        dest.writeParcelable(lt, flags);
        dest.writeParcelable(rt, flags);
        dest.writeParcelable(lb, flags);
        dest.writeParcelable(rb, flags);
        dest.writeByte(showByRectF ? (byte) 1 : 0);
        dest.writeByte(backgroundVisiable ? (byte) 1 : 0);
        dest.writeInt(backgroundFilterType);
        dest.writeFloat(backgroundFilterParam);
        dest.writeTypedList(animGroups);
    }

    /**
     * Reads either the current layout with its marker header or a layout with no header at all.
     */
    protected void readFromParcel(Parcel in) {
//      跳过版本，用于处理分拆接口的时候，能够使老版本正常使用
        int memPosition = in.dataPosition();
        String verstion = in.readString();
        // Without the marker, the string just read was really the media path, so the position is
        // rewound and only the always-present fields are read. Version-gated fields then keep
        // their current values, and effectInfos is reset to null.
        if ("181224mediaobj".equals(verstion)) {// 版本号比较
            int versionCode = in.readInt();
            // Checks run from highest to lowest version, matching the write order.
            if (versionCode >= 8) {
                audioFadeIn = in.readFloat();
                audioFadeOut = in.readFloat();
            }
            if (versionCode >= 7) {
                motionImage = in.readByte() == 1;
            }
            if (versionCode >= 6) {
                // readParcelableArray returns Parcelable[], so each result is copied into a typed
                // MusicReverbOption array. A null result leaves the current value.
                Parcelable[] ps = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (null != ps)
                    echoParam = Arrays.copyOf(ps, ps.length, MusicFilterType.MusicReverbOption[].class);
                ps = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (null != ps)
                    reverbParam = Arrays.copyOf(ps, ps.length, MusicFilterType.MusicReverbOption[].class);
            }
            if (versionCode >= 5) {
                pitch = in.readFloat();
            }
            if (versionCode >= 4) {
                repeat = in.readByte() == 1;
            }
            if (versionCode >= 3) {
                clearImageDefaultAnimation = in.readByte() == 1;
            }
            if (versionCode >= 2) {
                int ordinal = in.readInt();
                // -1 maps back to null; any other value indexes the enum's values().
                musicFilterType = ordinal == -1 ? null : MusicFilterType.values()[ordinal];
            }
            // Routed through setEffectInfos so internalObj.collectEffects fills the member list;
            // during construction boundImageObject is still null. The temporary list is cleared
            // afterwards.
            ArrayList<EffectInfo> effectInfos = in.createTypedArrayList(EffectInfo.CREATOR);
            if (null != effectInfos) {
                setEffectInfos(effectInfos);
                effectInfos.clear();
            }
        } else {
            effectInfos = null;
            in.setDataPosition(memPosition);
        }

        this.mediaPath = in.readString();
        this.trimStart = in.readFloat();
        this.trimEnd = in.readFloat();
        this.hasAudio = in.readByte() != 0;
        this.mixFactor = in.readInt();
        this.speed = in.readFloat();
        int tmpAspectRatioFitMode = in.readInt();
        // Goes through the setter, which only assigns, so null is possible when -1 was written.
        this.setAspectRatioFitMode(tmpAspectRatioFitMode == -1 ? null : AspectRatioFitMode.values()[tmpAspectRatioFitMode]);
        this.angle = in.readInt();
        this.originalAngle = in.readInt();
        int tmpFlipType = in.readInt();
        this.flipType = tmpFlipType == -1 ? null : FlipType.values()[tmpFlipType];
        this.showRectF = in.readParcelable(RectF.class.getClassLoader());
        this.clipRectF = in.readParcelable(RectF.class.getClassLoader());
        this.intrinsicWidth = in.readInt();
        this.intrinsicHeight = in.readInt();
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        this.audioMute = in.readByte() != 0;
        this.id = in.readInt();
        this.intrinsicDuration = in.readFloat();
        this.timelineFrom = in.readFloat();
        this.timelineTo = in.readFloat();
        this.alpha = in.readFloat();
        this.filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
        this.deprecatedAnimations = in.createTypedArrayList(AnimationObject.CREATOR);
        // The tag is loaded with this class's own class loader.
        this.tag = in.readParcelable(getClass().getClassLoader());
        this.maskObject = in.readParcelable(MaskObject.class.getClassLoader());
        this.lt = in.readParcelable(PointF.class.getClassLoader());
        this.rt = in.readParcelable(PointF.class.getClassLoader());
        this.lb = in.readParcelable(PointF.class.getClassLoader());
        this.rb = in.readParcelable(PointF.class.getClassLoader());
        this.showByRectF = in.readByte() != 0;
        this.backgroundVisiable = in.readByte() != 0;
        this.backgroundFilterType = in.readInt();
        this.backgroundFilterParam = in.readFloat();
        // May be null if no list was written.
        this.animGroups = in.createTypedArrayList(AnimationGroup.CREATOR);
    }

    /**
     * Used by CREATOR; internalObj is created first for the same reason as in the copy
     * constructor.
     */
    private MediaObject(Parcel in) {
        internalObj = new ExtMediaObject(this);
        readFromParcel(in);
    }

    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel source) {
            return new MediaObject(source);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };

    /**
     * Note:拷贝操作，非全部都拷贝。这里为了数据传递添加。上层要慎用
     * 先存到指定的草稿目录
     *
     * @param path 草稿目录
     * @return 新对象，目录不存在时返回null
     */
    public MediaObject moveToDraft(String path) {
        // Returns null when the draft directory does not exist.
        if (FileUtils.isExist(path)) {
            // A plain substring test: if the media path contains the draft path anywhere, the file
            // is treated as already in the draft and only cloned.
            if (!mediaPath.contains(path)) {
                File file = new File(mediaPath);
                File dstFile = new File(path, file.getName());
                // The copy in the draft directory keeps the source file's name.
                FileUtils.syncCopyFile(file, dstFile, null);
                // The clone is pointed at the copied file; this object keeps its original path.
                MediaObject obj = clone();
                obj.mediaPath = dstFile.getAbsolutePath();
                return obj;
            } else
                return clone();
        }
        return null;
    }

    /**
     * 是否为动画
     *
     * @return 是否为动画
     */
    public boolean isMotionImage() {
        return motionImage;
    }

    /**
     * 是否启用视频重复
     *
     * @return 是否启用视频重复
     */
    public boolean isEnableRepeat() {
        return repeat;
    }

    /**
     * 设置视频是否重复播放，仅对视频有效
     *
     * @param enable 是否重复
     */
    public void enableRepeat(boolean enable) {
        // Only videos can repeat; for other media the call is ignored.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE)
            repeat = enable;
    }

    /**
     * Pitch defaults to 0.5 and changes only through setMusicFilterType with the CUSTOM type.
     */
    private float pitch = 0.5f;
    private boolean repeat = false;
    /**
     * 是否清除图片默认动画
     */
    private boolean clearImageDefaultAnimation = false;
    private boolean motionImage = false;

    /**
     * 获取音调参数
     *
     * @return #getMusicFilterType==MUSIC_FILTER_CUSTOM 时有效
     */
    public float getPitch() {
        return pitch;
    }

    private MusicFilterType musicFilterType = null;
    private MusicFilterType.MusicReverbOption[] echoParam = null;
    private MusicFilterType.MusicReverbOption[] reverbParam = null;

    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return echoParam;
    }

    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return reverbParam;
    }

    public MusicFilterType getMusicFilterType() {
        return musicFilterType;
    }

    /**
     * 视频音频滤镜
     *
     * @param musicFilterType 滤镜
     */
    public void setMusicFilterType(MusicFilterType musicFilterType) {
        // Delegates with pitch 0, which is used only when the type is CUSTOM.
        setMusicFilterType(musicFilterType, 0);
    }

    /**
     * 视频音频滤镜
     *
     * @param musicFilterType 滤镜
     * @param pitch           系数:musicFilterType == MUSIC_FILTER_CUSTOM
     */
    public void setMusicFilterType(MusicFilterType musicFilterType, float pitch) {
        setMusicFilterType(musicFilterType, pitch, null, null);
    }

    /**
     * 视频音频滤镜
     *
     * @param musicFilterType 滤镜
     * @param pitch           系数:musicFilterType == MUSIC_FILTER_CUSTOM
     * @param echo            回音参数:musicFilterType == MUSIC_FILTER_CUSTOM
     * @param reverb          混响参数:musicFilterType == MUSIC_FILTER_CUSTOM
     */
    public void setMusicFilterType(MusicFilterType musicFilterType, float pitch, MusicFilterType.MusicReverbOption[] echo, MusicFilterType.MusicReverbOption[] reverb) {
        // The whole call is ignored for media that are not video.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            this.musicFilterType = musicFilterType;
            // Pitch, echo and reverb are replaced only for CUSTOM; any other type keeps the
            // previous custom values.
            boolean custom = this.musicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM;
            if (custom) {
                // Clamped into [0,1]: 1.3 becomes 1.0.
                this.pitch = Math.min(1.0f, Math.max(0.0f, pitch));
                this.echoParam = echo;
                this.reverbParam = reverb;
            }
            // Only the single binding is updated here; list bindings are not. A null type is sent
            // as the NORMAL ordinal, and effect parameters are built only for CUSTOM.
            if (null != boundImageObject) {
                int musicFilterTypeMode = null != musicFilterType ? musicFilterType.ordinal() : MusicFilterType.MUSIC_FILTER_NORMAL.ordinal();
                ((VideoObject) boundImageObject).setAudioFilterType(musicFilterTypeMode,
                        custom ? MediaObjectBuilder.
                                buildAudioEffectParams(this.pitch, this.echoParam, this.reverbParam) : null);
            }
        }
    }

    private ArrayList<EffectInfo> effectInfos = null;

    public ArrayList<EffectInfo> getEffectInfos() {
        // Returns a new list, never null, so editing it does not change the stored list; the
        // elements themselves are shared.
        ArrayList<EffectInfo> objects = new ArrayList<>();
        if (null != effectInfos) objects.addAll(effectInfos);
        return objects;
    }

    public void setEffectInfos(ArrayList<EffectInfo> effectInfos) {
        // The member list is reused or created empty, then filled by internalObj.collectEffects
        // from the argument, with the current single binding.
        if (null == this.effectInfos) {
            this.effectInfos = new ArrayList<>();
        } else {
            this.effectInfos.clear();
        }
        internalObj.collectEffects(effectInfos, this.effectInfos, boundImageObject);
    }

    /**
     * 是否清除图片默认动画
     *
     * @return true 清除;false  不清除
     */
    public boolean isClearImageDefaultAnimation() {
        return clearImageDefaultAnimation;
    }

    /**
     * 设置图片默认动画与滑动模式是否清除
     *
     * @param clear true 清除;false  不清除
     */
    public void setClearImageDefaultAnimation(boolean clear) {
        this.clearImageDefaultAnimation = clear;
    }

    /**
     * In seconds, per setAudioFadeInOut; both default to 0.
     */
    private float audioFadeIn = 0.0f;
    private float audioFadeOut = 0.0f;

    /**
     * 获取音频淡入时间
     *
     * @return 时间
     */
    public float getAudioFadeIn() {
        return this.audioFadeIn;
    }

    /**
     * 获取音频淡出时间
     *
     * @return 时间
     */
    public float getAudioFadeOut() {
        return this.audioFadeOut;
    }

    /**
     * 设置音频Fade动画，单位为s
     *
     * @param fadeIn  淡入时间
     * @param fadeOut 淡出时间
     */
    public void setAudioFadeInOut(float fadeIn, float fadeOut) {
        // Stored as given, with no clamping and no push to bindings.
        this.audioFadeIn = fadeIn;
        this.audioFadeOut = fadeOut;
    }

    public void refresh() {
        // Passes this object and whichever binding is present to MediaRefreshUtils; the other
        // binding is null.
        MediaRefreshUtils.refresh(this, boundImageObject, boundImageObjects);
    }

    public MediaObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // Keeps the given PointF objects by reference, unlike setShowRectF, which copies. It
        // switches to corner mode; showRectF is kept but not used while showByRectF is false.
        this.lt = lt;
        this.rt = rt;
        this.lb = lb;
        this.rb = rb;
        this.showByRectF = false;
        return this;
    }

    public PointF getLt() {
        return lt;
    }

    public PointF getRt() {
        return rt;
    }

    public PointF getLb() {
        return lb;
    }

    public PointF getRb() {
        return rb;
    }

    public boolean isShowByRectF() {
        return showByRectF;
    }

    @Deprecated
    private List<AnimationObject> deprecatedAnimations;

    /**
     * Created exactly once per instance with a back-reference to this; setEffectInfos needs it.
     */
    private final ExtMediaObject internalObj;

    public ExtMediaObject getInternalObj() {
        return internalObj;
    }


    /**
     * Single binding or list binding, never both at once; only the *Internal methods change them.
     */
    private ImageObject boundImageObject;
    private List<ImageObject> boundImageObjects;

}
