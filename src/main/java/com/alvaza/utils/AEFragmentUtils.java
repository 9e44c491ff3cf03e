/*
 * Loads an animation composition from an asset, a file path or a stream and turns it into an
 * AEFragmentInfo that lists image layers with normalized time ranges. The async load parses in a
 * ThreadPoolUtils task and hands the outcome to the listener in onEnd, while loadSync parses on
 * the calling thread and returns or throws. Parsing can first retime the composition so each
 * replaceable text slot ends at a custom text's end time: slots come from buildTextFocusTimeLines,
 * and shiftLayerTimes moves every keyframe after a slot's start. The static pendingToChooseLayers
 * list is shared scratch state for that shifting, and the synchronized parseFragment lets only one
 * parse run at a time.
 */
package com.alvaza.utils;

import android.content.Context;
import android.graphics.RectF;

import com.anim.core.Composition;
import com.anim.core.CompositionFactory;
import com.anim.core.ImageAsset;
import com.anim.core.model.animatable.AnimatedValue;
import com.anim.core.model.animatable.KeyframedValue;
import com.anim.core.model.layer.Layer;
import com.anim.core.value.Keyframe;
import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AECustomTextInfo;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.AETextFocusTimeLine;
import com.alvaza.models.internal.LayerInfoImpl;
import com.alvaza.models.internal.AEFragmentInfoImpl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AEFragmentUtils {

    /**
     * AE片段加载回调
     */
    public interface AEFragmentListener {
        /**
         * Called with the non-null result when parsing produced a composition.
         */
        public void onLoadComplete(AEFragmentInfo info);

        /**
         * Called with VirtualVideo.RESULT_EDITOR_NO_MEDIA and "Invalid AE fragment." for a null
         * composition or any exception while parsing; errors while scheduling are thrown to the
         * caller instead.
         */
        public void onLoadFailed(int errCode, String msg);
    }

    /**
     * 加载AE模板的资源
     *
     * @param context  context
     * @param aeSource aeSource
     * @param listener listener
     * @throws InvalidArgumentException 异常
     */
    public static void load(Context context, String aeSource, AEFragmentListener listener) throws InvalidArgumentException {
        // Any source beginning with "asset" takes this branch, so a file path starting with that
        // word would also be opened from assets.
        if (aeSource.startsWith("asset")) {
            if (context == null) {
                throw new IllegalArgumentException("Asset resource need context.");
            }
            String path = aeSource.replace("asset://", "");
            try {
                InputStream s = context.getAssets().open(path);
                // closeStream is true because this method opened the stream, so the background
                // task closes it after parsing.
                load(s, listener, true);
            } catch (IOException e) {
                throw new InvalidArgumentException("AE fragment asset resource invalid.", e);
            }
        } else {
            // Anything not starting with "asset" is treated as a file system path.
            load(aeSource, listener);
        }
    }


    /**
     * Scratch list of layers already shifted for the current custom text, so a later layer with
     * the same name copies their times instead of being shifted again. It is cleared before each
     * replacement and only used from within the synchronized parseFragment.
     */
    private static List<Layer> pendingToChooseLayers;

    /**
     * 加载AE模板的资源
     *
     * @param filePath 文件地址
     * @param listener listener
     * @throws InvalidArgumentException 异常
     */
    public static void load(String filePath, final AEFragmentListener listener) throws InvalidArgumentException {
        try {
            // A missing or unreadable file raises an IOException here, which is wrapped with its
            // cause.
            InputStream s = new FileInputStream(filePath);
            load(s, listener, true);
        } catch (IOException e) {
            throw new InvalidArgumentException("AE fragment resource invalid.", e);
        }
    }

    /**
     * 加载AE模板的资源
     *
     * @param s        输入流
     * @param listener listener
     * @throws InvalidArgumentException 异常
     */
    public static void load(final InputStream s, final AEFragmentListener listener) throws InvalidArgumentException {
        // The caller keeps ownership of the stream (closeStream false) and must not close it
        // before a listener callback arrives, because parsing reads it later in the background
        // task.
        load(s, listener, false);
    }

    private static void load(final InputStream s, final AEFragmentListener listener, final boolean closeStream) throws InvalidArgumentException {
        // Checked before scheduling so a null stream fails synchronously instead of through
        // onLoadFailed.
        if (s == null) {
            throw new InvalidArgumentException("null stream");
        }
        try {
            ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
                // These fields carry the outcome from onBackground to onEnd; errorCode and
                // errorMessage are only set when info stays null.
                AEFragmentInfo info;
                private int errorCode;
                private String errorMessage;

                @Override
                public void onBackground() {
                    try {
                        // The async path passes no custom texts and zero duration, so no retiming
                        // happens and the end frame stays as authored.
                        info = parseFragment(s, null, 0f);
                        if (null == info) {
                            errorCode = VirtualVideo.RESULT_EDITOR_NO_MEDIA;
                            errorMessage = "Invalid AE fragment.";
                        }
                    } catch (Exception e) {
                        // Every parsing exception collapses into the same code and message, so the
                        // listener cannot tell a malformed file from other failures.
                        e.printStackTrace();
                        errorCode = VirtualVideo.RESULT_EDITOR_NO_MEDIA;
                        errorMessage = "Invalid AE fragment.";
                    } finally {
                        // Only streams this class opened are closed; caller-supplied streams stay
                        // open.
                        if (closeStream) {
                            FileUtils.closeQuietly(s);
                        }
                    }
                }

                @Override
                public void onEnd() {
                    // A null listener is allowed; the parsed result is then discarded.
                    if (null != listener) {
                        if (info != null) {
                            listener.onLoadComplete(info);
                        } else {
                            listener.onLoadFailed(errorCode, errorMessage);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // When scheduling itself throws, the background finally never closes the stream, so an
            // owned stream is closed here before rethrowing.
            if (closeStream) {
                FileUtils.closeQuietly(s);
            }
            throw new InvalidArgumentException("Invalid AE frament", e);
        }
    }

    /**
     * 加载AE模板的资源
     */
    public static AEFragmentInfo loadSync(String aePath) throws InvalidArgumentException {
        // Null texts and zero duration mean no text retiming and no end-frame change.
        return loadSync(aePath, null, 0);
    }


    /**
     * duration is multiplied by the composition frame rate to give the new end frame, e.g. 25 fps
     * and 4 gives frame 100; zero or less leaves the end frame alone unless a custom text ends
     * later.
     */
    public static AEFragmentInfo loadSync(String aePath, List<AECustomTextInfo> customTextInfos, float duration) throws InvalidArgumentException {
        InputStream stream = null;
        try {
            stream = new FileInputStream(aePath);
            return loadSync(stream, customTextInfos, duration);
        } catch (IOException e) {
            // Only the message of the IOException is kept; the cause is dropped.
            throw new InvalidArgumentException(e.getMessage());
        } finally {
            // The stream opened here is closed here after parsing, whether it succeeded or threw.
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 加载AE模板的资源
     *
     * @param s 输入流
     * @return 返回
     * @throws InvalidArgumentException 异常
     */
    public static AEFragmentInfo loadSync(InputStream s) throws InvalidArgumentException {
        return loadSync(s, null, 0);
    }


    /**
     * Runs on the calling thread and never closes the caller's stream.
     */
    public static AEFragmentInfo loadSync(InputStream s, List<AECustomTextInfo> customTextInfos, float duration) throws InvalidArgumentException {
        if (s == null) {
            throw new InvalidArgumentException("null stream");
        }
        try {
            AEFragmentInfo info = parseFragment(s, customTextInfos, duration);
            // This throw is caught by the catch below, so every failure reaches the caller as a
            // new InvalidArgumentException with the same message and no cause.
            if (info == null) {
                throw new InvalidArgumentException("Invalid AE fragment.");
            }
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidArgumentException("Invalid AE fragment.");
        }
    }

    /**
     * Reads the composition, optionally retimes it for custom texts, sets the end frame, then
     * gathers image layers into the result; returns null when no composition could be read.
     * Synchronized because it mutates the shared pendingToChooseLayers list.
     */
    private static synchronized AEFragmentInfo parseFragment(InputStream s, List<AECustomTextInfo> customTextInfos, float duration) {
        Composition composition = (Composition) CompositionFactory.fromInputStreamSync(s, null).getValue();
        if (composition != null) {
            AEFragmentInfoImpl info = new AEFragmentInfoImpl(composition);
            List<LayerInfoImpl> layerList = new ArrayList<>();
            // Largest end time among the custom texts actually applied; used with duration to pick
            // the new end frame.
            float totalEndTime = 0;//自定义文本最长结束时间
            if (customTextInfos != null && customTextInfos.size() > 0) {
                List<AETextFocusTimeLine> focusTimeLines = buildTextFocusTimeLines(composition);
                // Only as many texts as there are slots are applied, e.g. 5 texts and 3 slots
                // replace 3; extra texts or slots are ignored.
                int replaceCount = customTextInfos.size() < focusTimeLines.size() ? customTextInfos.size() : focusTimeLines.size();
                for (int i = 0; i < replaceCount; i++) {

                    //摘除收集的图层
                    if (pendingToChooseLayers == null) {
                        pendingToChooseLayers = new ArrayList<>();
                    }
                    // Cleared per text so each name is shifted once for this text but can be
                    // shifted again for the next.
                    pendingToChooseLayers.clear();

                    AECustomTextInfo at = customTextInfos.get(i);
                    AETextFocusTimeLine timeLine = focusTimeLines.get(i);
                    //替换文本长度导致文本时间变化
                    float delayTime = composition.getFrameRate() * at.getEndTime() - timeLine.getEndFrame() + 1;
                    // Only keyframe times strictly after the slot start move, so content before
                    // and at the start stays put.
                    float baseTime = timeLine.getStartFrame();
                    for (Layer layer : composition.getLayers()) {
                        shiftLayerTimes(layer, baseTime, delayTime);
                    }
                    //后影响代码，进行纠正
                    for (AETextFocusTimeLine tl : focusTimeLines) {
                        // Slot bounds are shifted by the same rule as the keyframes so later
                        // iterations read positions that match the shifted layers. Example: slot 0
                        // to 80 and next slot 80 to 120 with delay 21 become 0 to 101 and 101 to
                        // 141.
                        if (tl.getStartFrame() > baseTime) {
                            tl.setStartFrame(tl.getStartFrame() + delayTime);
                        }
                        if (tl.getEndFrame() > baseTime) {
                            tl.setEndFrame(tl.getEndFrame() + delayTime);
                        }
                    }
                    totalEndTime = Math.max(totalEndTime, at.getEndTime());
                }
            }
            float offsetTime = 0;
            if (composition.getStartFrame() > 0) {
                // Start frame as a fraction of the duration in frames, e.g. start 10 of 100 gives
                // 0.1; it is subtracted from layer progress so times count from the composition
                // start.
                offsetTime = composition.getStartFrame() / composition.getDurationFrames();
            }
            //修改AE片段时间
            float mineTime = composition.getFrameRate() * Math.max(totalEndTime, duration);
            // A non-positive value leaves the composition end frame unchanged.
            if (mineTime > 0) {
                composition.setEndFrame(mineTime);
            }
            for (Layer layer : composition.getLayers()) {
                // The offset is negated so progress is moved back by the start fraction; a clip
                // value of 0 means no clipping at the top level.
                collectLayers(layer, -offsetTime, 0, composition.getImages(), layerList);
            }

            // The composition bounds are stored with the layers for the result.
            info.setLayers(layerList, composition.getBounds());
            return info;
        }
        return null;
    }

    /**
     * 收集所有AE片段图层，按照轨道分类
     *
     * @param layer        图层
     * @param offset       偏移时间
     * @param i            素材层单个片段时间，0为素材层片段不处理
     * @param imageInfos   图层资源信息
     * @param layerTimeMap 图层时间列表
     */
    private static void collectLayers(Layer layer, float offset, float i, Map<String, ImageAsset> imageInfos, List<LayerInfoImpl> layerTimeMap) {
        //非精灵图层
        if (layer.getLayerType() == Layer.LayerType.IMAGE) {
            //获取图层时间
            float startTime = layer.getComposition().getDuration() / 1000f;
            // startTime above is the composition duration divided by 1000 and is stored as given
            // with each time range.
            float tempTimeIn = layer.getStartProgress();
            float tempTimeOut = layer.getEndProgress();
            // Inside a clipped precomp a positive i caps the end, e.g. i 0.6 and end progress 0.8
            // give 0.6.
            if (i > 0) {
                tempTimeOut = Math.min(i, tempTimeOut);
            }
            float timeIn = tempTimeIn + offset;
            float timeOut = tempTimeOut + offset;
            // timeIn is clamped to 0..1 while timeOut is only capped at 1. Example: progress 0.05
            // to 0.5 with offset -0.1 gives timeIn 0 and timeOut 0.4.
            timeIn = Math.max(0, Math.min(1f, timeIn));
            timeOut = Math.min(1f, timeOut);

            //获取图层信息
            for (LayerInfoImpl li : layerTimeMap) {
                if (li.getRefId().equals(layer.getRefId())) {
                    for (AEFragmentInfo.TimeLine tl : li.getTimeLine()) {
                        if (((LayerInfoImpl.TimeLineImpl) tl).normalizedStart() == timeIn && ((LayerInfoImpl.TimeLineImpl) tl).normalizedEnd() == timeOut) {
                            //已存在相同时间段
                            return;
                        }
                    }
                    li.addTimeLine(new LayerInfoImpl.TimeLineImpl(timeIn, timeOut, startTime));
                    return;
                }
            }
            // First layer for this refId creates the entry with the layer's name.
            LayerInfoImpl layerInfo = new LayerInfoImpl(layer.getName(), layer.getRefId(), startTime);
            layerInfo.addTimeLine(new LayerInfoImpl.TimeLineImpl(timeIn, timeOut, startTime));
            ImageAsset fileInfo = imageInfos.get(layer.getRefId());
            // The aspect rect is only set when an image asset with this refId exists, sized from
            // its width and height.
            if (null != fileInfo) {
                RectF rectF = new RectF(0, 0, fileInfo.getWidth(), fileInfo.getHeight());
                layerInfo.setAspect(rectF);
            }
            layerTimeMap.add(layerInfo);
        } else if (layer.getLayerType() == Layer.LayerType.PRE_COMP) { //精灵图层
            // Nested layers inherit the precomp's time offset added to the running offset.
            offset += layer.getTimeOffset();
            // A clip value of 0 stays 0, so precomp end progress only narrows an already positive
            // clip.
            if (i > 0) {
                i = Math.min(layer.getEndProgress(), i);
            }
            //recursive
            List<Layer> preCompLayers = layer.getComposition().getPrecompLayers(layer.getRefId());
            if (preCompLayers != null) {
                for (Layer subLayer : preCompLayers) {
                    collectLayers(subLayer, offset, i, imageInfos, layerTimeMap);
                }
            }
        }
    }


    /**
     * Builds one slot per distinct replaceable text name, ordered by the frame where each becomes
     * visible. The first slot starts at its layer's visible start and later ones at
     * minLaterKeyTime; each slot ends where the next layer becomes visible and the last ends at
     * its own visible end. Example: A visible from 0, B visible 50 to 100 with a scale key ending
     * at 60 gives slots 0 to 50 and 60 to 100.
     */
    private static List<AETextFocusTimeLine> buildTextFocusTimeLines(Composition composition) {
        List<AETextFocusTimeLine> lines = new ArrayList<>();
        List<Layer> layers = new ArrayList<>();
        //获取所有图片文本
        for (Layer layer : composition.getLayers()) {
            layers.addAll(findReplaceableTextLayers(layer));
        }
        //去重复
        for (int i = 0; i < layers.size() - 1; i++) {//去重复
            for (int j = layers.size() - 1; j > i; j--) {
                Layer si = layers.get(i);
                Layer sj = layers.get(j);
                if (sj.getName().equals(si.getName())) {
                    layers.remove(j);
                }
            }
        }
        //排序
        Collections.sort(layers, new Comparator<Layer>() {
            @Override
            public int compare(Layer o1, Layer o2) {
                float visibleStart1 = 0;
                List<Keyframe> inOutKeyframes1 = o1.getInOutKeyframes();
                for (Keyframe k : inOutKeyframes1) {
                    // startValue is cast to Float and compared with 1; a value of 1 marks a
                    // visible span, and the last such keyframe wins.
                    if (((Float) k.startValue) == 1) {
                        visibleStart1 = k.startFrame;
                    }
                }
                float visibleStart2 = 0;
                List<Keyframe> inOutKeyframes2 = o2.getInOutKeyframes();
                for (Keyframe k : inOutKeyframes2) {
                    if (((Float) k.startValue) == 1) {
                        visibleStart2 = k.startFrame;
                    }
                }
                return (int) (visibleStart1 - visibleStart2);
            }
        });

        for (int i = 0; i < layers.size(); i++) {
            Layer l = layers.get(i);
            //获取图层inFrame时间点
            float inFrame = minLaterKeyTime(l);
            float outFrame = 0;
            // The last slot ends at the end frame of its own visible keyframe, or 0 if none has
            // value 1.
            if (i == layers.size() - 1) {
                List<Keyframe> inOutKeyframes = l.getInOutKeyframes();
                for (Keyframe k : inOutKeyframes) {
                    if (((Float) k.startValue) == 1) {
                        outFrame = k.endFrame;
                    }
                }
            } else {
                // Other slots end where the next sorted layer becomes visible.
                Layer n = layers.get(i + 1);
                List<Keyframe> inOutKeyframes = n.getInOutKeyframes();
                for (Keyframe k : inOutKeyframes) {
                    if (((Float) k.startValue) == 1) {
                        outFrame = k.startFrame;
                    }
                }
            }
            // The first slot starts at its visible start instead of the keyframe-based time.
            if (i == 0) {
                List<Keyframe> inOutKeyframes = l.getInOutKeyframes();
                for (Keyframe k : inOutKeyframes) {
                    if (((Float) k.startValue) == 1) {
                        inFrame = k.startFrame;
                    }
                }
            }

            lines.add(new AETextFocusTimeLine(inFrame, outFrame));
        }

        return lines;
    }

    /**
     * Returns image layers whose name contains "ReplaceableText" in any case, searching through
     * precomps depth first; precomp layers themselves are never returned.
     */
    private static List<Layer> findReplaceableTextLayers(Layer layer) {
        List<Layer> layers = new ArrayList<>();
        if (layer.getLayerType() == Layer.LayerType.IMAGE && layer.getName().toLowerCase().contains("ReplaceableText".toLowerCase())) {
            layers.add(layer);
        }
        if (layer.getLayerType() == Layer.LayerType.PRE_COMP) {
            List<Layer> preCompLayers = layer.getComposition().getPrecompLayers(layer.getRefId());
            if (preCompLayers != null) {
                for (Layer pl : preCompLayers) {
                    layers.addAll(findReplaceableTextLayers(pl));
                }
            }
        }
        return layers;
    }

    /**
     * Returns the earliest end frame, strictly after the layer's visible start, among anchor
     * point, scale, rotation, opacity and keyframed position keyframes. Example: visible start 50
     * with scale keys ending 40 and 65 and an opacity key ending 58 gives 58.
     */
    private static float minLaterKeyTime(Layer layer) {
        List<Float> keyFrames = new ArrayList<>();
        float timeIn = 0;
        List<Keyframe> inOutKeyframes = layer.getInOutKeyframes();
        for (Keyframe k : inOutKeyframes) {
            if (((Float) k.startValue) == 1) {
                timeIn = k.startFrame;
            }
        }

        List<Keyframe> transformKeyframes;
        transformKeyframes = layer.getTransform().getAnchorPoint().getKeyframes();
        if (null != transformKeyframes && transformKeyframes.size() > 0) {
            for (Keyframe k : transformKeyframes) {
                if (k.endFrame > timeIn) {
                    keyFrames.add(k.endFrame);
                }
            }
        }
        transformKeyframes = layer.getTransform().getScale().getKeyframes();
        if (null != transformKeyframes && transformKeyframes.size() > 0) {
            for (Keyframe k : transformKeyframes) {
                if (k.endFrame > timeIn) {
                    keyFrames.add(k.endFrame);
                }
            }
        }
        transformKeyframes = layer.getTransform().getRotation().getKeyframes();
        if (null != transformKeyframes && transformKeyframes.size() > 0) {
            for (Keyframe k : transformKeyframes) {
                if (k.endFrame > timeIn) {
                    keyFrames.add(k.endFrame);
                }
            }
        }
        // Opacity is skipped when the transform or opacity is null; the other properties are read
        // without such checks.
        if (null != layer.getTransform() && null != layer.getTransform().getOpacity()) {
            transformKeyframes = layer.getTransform().getOpacity().getKeyframes();
            if (null != transformKeyframes && transformKeyframes.size() > 0) {
                for (Keyframe k : transformKeyframes) {
                    if (k.endFrame > timeIn) {
                        keyFrames.add(k.endFrame);
                    }
                }
            }
        }

        AnimatedValue position = layer.getTransform().getPosition();
        // Position only counts when it is a KeyframedValue.
        if (position instanceof KeyframedValue) {
            List<Keyframe> positionKeyframes = ((KeyframedValue) position).getKeyframes();
            for (Keyframe k : positionKeyframes) {
                if (k.endFrame > timeIn) {
                    keyFrames.add(k.endFrame);
                }
            }
        }
        // Collections.min throws NoSuchElementException on an empty list.
        return Collections.min(keyFrames);
    }

    /**
     * Moves every start or end frame strictly greater than baseTime by delayTime, on the in/out
     * and transform keyframes, recursing into precomps. Example: base 40, delay 21: a keyframe 30
     * to 50 becomes 30 to 71, one starting at 40 keeps its start.
     */
    private static void shiftLayerTimes(Layer layer, float baseTime, float delayTime) {
        // A layer whose name was already handled in this pass copies that layer's frames instead
        // of shifting, so shifted frames are not moved twice.
        for (Layer l : pendingToChooseLayers) {//同名图层已位移过，直接复制其时间
            if (l.getName().equals(layer.getName())) {
                copyLayerValues(layer, l);
                return;
            }
        }
        // Recorded before shifting so children and later same-named layers see it as handled.
        pendingToChooseLayers.add(layer);

        List<Keyframe> inOutKeyframes = layer.getInOutKeyframes();
        for (Keyframe k : inOutKeyframes) {
            if (k.startFrame > baseTime) {
                k.startFrame += delayTime;
            }
            if (k.endFrame > baseTime) {
                k.endFrame += delayTime;
            }
        }

        // Anchor point and scale keyframe lists are used without null checks, unlike rotation and
        // opacity below.
        List<Keyframe> transformKeyframes = layer.getTransform().getAnchorPoint().getKeyframes();
        for (Keyframe k : transformKeyframes) {
            if (k.startFrame > baseTime) {
                k.startFrame += delayTime;
            }
            if (k.endFrame > baseTime) {
                k.endFrame += delayTime;
            }
        }

        transformKeyframes = layer.getTransform().getScale().getKeyframes();
        for (Keyframe k : transformKeyframes) {
            if (k.startFrame > baseTime) {
                k.startFrame += delayTime;
            }
            if (k.endFrame > baseTime) {
                k.endFrame += delayTime;
            }
        }


        if (null != layer.getTransform().getRotation() && null != layer.getTransform().getRotation().getKeyframes()) {
            transformKeyframes = layer.getTransform().getRotation().getKeyframes();

            for (Keyframe k : transformKeyframes) {
                if (k.startFrame > baseTime) {
                    k.startFrame += delayTime;
                }
                if (k.endFrame > baseTime) {
                    k.endFrame += delayTime;
                }
            }
        }

        if (null != layer.getTransform().getOpacity() && null != layer.getTransform().getOpacity().getKeyframes()) {
            transformKeyframes = layer.getTransform().getOpacity().getKeyframes();

            for (Keyframe k : transformKeyframes) {
                if (k.startFrame > baseTime) {
                    k.startFrame += delayTime;
                }
                if (k.endFrame > baseTime) {
                    k.endFrame += delayTime;
                }
            }
        }

        // Only a keyframed position has keyframes to move.
        AnimatedValue position = layer.getTransform().getPosition();
        if (position instanceof KeyframedValue) {
            List<Keyframe> positionKeyframes = ((KeyframedValue) position).getKeyframes();
            for (Keyframe k : positionKeyframes) {
                if (k.startFrame > baseTime) {
                    k.startFrame += delayTime;
                }
                if (k.endFrame > baseTime) {
                    k.endFrame += delayTime;
                }
            }
        }

        // Children share pendingToChooseLayers, so a child named like an earlier layer copies
        // instead of shifting.
        if (layer.getLayerType() == Layer.LayerType.PRE_COMP) {
            List<Layer> preCompLayers = layer.getComposition().getPrecompLayers(layer.getRefId());
            if (preCompLayers != null) {
                for (Layer pl : preCompLayers) {
                    shiftLayerTimes(pl, baseTime, delayTime);
                }
            }
        }
    }

    /**
     * Copies keyframe frames from copyLayer onto aimLayer index by index, up to the shorter list
     * of each property. For in/out keyframes only the start frame is copied; transform keyframes
     * get both start and end.
     */
    private static void copyLayerValues(Layer aimLayer, Layer copyLayer) {
        List<Keyframe> ksAim = aimLayer.getInOutKeyframes();
        List<Keyframe> ksCopy = copyLayer.getInOutKeyframes();
        int count = Math.min(ksAim.size(), ksCopy.size());
        for (int i = 0; i < count; i++) {
            ksAim.get(i).startFrame = ksCopy.get(i).startFrame;
        }


        List<Keyframe> ksAim2 = aimLayer.getTransform().getAnchorPoint().getKeyframes();
        List<Keyframe> ksCopy2 = copyLayer.getTransform().getAnchorPoint().getKeyframes();
        int count2 = Math.min(ksAim2.size(), ksCopy2.size());
        for (int i = 0; i < count2; i++) {
            ksAim2.get(i).startFrame = ksCopy2.get(i).startFrame;
            ksAim2.get(i).endFrame = ksCopy2.get(i).endFrame;

        }

        ksAim2 = aimLayer.getTransform().getScale().getKeyframes();
        ksCopy2 = copyLayer.getTransform().getScale().getKeyframes();
        count2 = Math.min(ksAim2.size(), ksCopy2.size());
        for (int i = 0; i < count2; i++) {
            ksAim2.get(i).startFrame = ksCopy2.get(i).startFrame;

            ksAim2.get(i).endFrame = ksCopy2.get(i).endFrame;
        }

        ksAim2 = aimLayer.getTransform().getRotation().getKeyframes();
        ksCopy2 = copyLayer.getTransform().getRotation().getKeyframes();
        count2 = Math.min(ksAim2.size(), ksCopy2.size());
        for (int i = 0; i < count2; i++) {
            ksAim2.get(i).startFrame = ksCopy2.get(i).startFrame;
            ksAim2.get(i).endFrame = ksCopy2.get(i).endFrame;
        }

        ksAim2 = aimLayer.getTransform().getOpacity().getKeyframes();
        ksCopy2 = copyLayer.getTransform().getOpacity().getKeyframes();
        count2 = Math.min(ksAim2.size(), ksCopy2.size());
        for (int i = 0; i < count2; i++) {
            ksAim2.get(i).startFrame = ksCopy2.get(i).startFrame;
            ksAim2.get(i).endFrame = ksCopy2.get(i).endFrame;
        }

        AnimatedValue aimPosition = aimLayer.getTransform().getPosition();
        AnimatedValue copyPosition = copyLayer.getTransform().getPosition();
        // Position is copied only when both layers have keyframed positions.
        if (aimPosition instanceof KeyframedValue
                && copyPosition instanceof KeyframedValue) {
            count2 = Math.min(((KeyframedValue) aimPosition).getKeyframes().size(), ((KeyframedValue) copyPosition).getKeyframes().size());
            for (int i = 0; i < count2; i++) {
                ((Keyframe) ((KeyframedValue) aimPosition).getKeyframes().get(i)).startFrame =
                        ((Keyframe) ((KeyframedValue) copyPosition).getKeyframes().get(i)).startFrame;
                ((Keyframe) ((KeyframedValue) aimPosition).getKeyframes().get(i)).endFrame =
                        ((Keyframe) ((KeyframedValue) copyPosition).getKeyframes().get(i)).endFrame;
            }
        }


        // Only aimLayer's type is checked; children of both precomps are paired by index and
        // copied recursively up to the shorter list.
        if (aimLayer.getLayerType() == Layer.LayerType.PRE_COMP) {
            List<Layer> aimPreCompLayers = aimLayer.getComposition().getPrecompLayers(aimLayer.getRefId());
            List<Layer> copyPreCompLayers = copyLayer.getComposition().getPrecompLayers(copyLayer.getRefId());
            if (aimPreCompLayers != null && copyPreCompLayers != null) {
                int c = Math.min(aimPreCompLayers.size(), copyPreCompLayers.size());
                for (int i = 0; i < c; i++) {
                    Layer aimsub = aimPreCompLayers.get(i);
                    Layer copysub = copyPreCompLayers.get(i);
                    copyLayerValues(aimsub, copysub);
                }
            }
        }

    }

}
