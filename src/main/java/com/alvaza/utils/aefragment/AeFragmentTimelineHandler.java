/*
 * Builds the render timeline of each AE fragment template from the scenes' media, and serves the
 * renderer the images it asks for. prepare reads the current theme for the id, keeps the scenes,
 * and loads the theme's cover file as fragment info for the callback. prepareTimeline flattens all
 * scene media into mediaList and pairs editable layers with media, either through each layer's own
 * media or path, or by position when the fragment uses all scenes. Each supported media becomes an
 * MGroup that addMediaChild times to the layer, and addLayerTimeline records layer thumbnails. The
 * ImageDelegate installed by attachFragmentCallback then resolves assets from those groups and
 * thumbnails before addLayerTimeline applies the renderer.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.anim.core.ImageAsset;
import com.animation.render.ImageDelegate;
import com.animation.render.image.source.BitmapSource;
import com.animation.render.image.source.GroupSource;
import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.graphics.BitmapExFactory;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.AEFragmentInfoImpl;
import com.alvaza.models.internal.LayerInfoImpl;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.utils.AEFragmentUtils;
import com.alvaza.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AeFragmentTimelineHandler {
    private String logTag = "ApplyLottieHandler";

    /**
     * Falls back to 30 when prepare found no theme for its id, or was never called.
     */
    public int getFrameRate() {
        return null != currentVideo ? currentVideo.getFrameRate() : 30;
    }


    private List<MediaObject> mediaList;
    private ThemeInfo currentVideo;
    private List<Scene> scenes;


    /**
     * When true, media ranges are copied from the layer times, the scale stays at 1 and fetchImage
     * returns null for every asset; clearFragments sets it back to false.
     */
    private boolean customTimeline = false;

    /**
     * Set through setZishuo and read back by isUseTotalDuration; when true, each group starts at 0
     * instead of following its layer's start time.
     */
    private boolean useStartZero = false;

    public void setZishuo(boolean useStartZero) {
        this.useStartZero = useStartZero;
    }

    public boolean isUseTotalDuration() {
        return useStartZero;
    }

    public void setCustomTimeline(boolean customTimeline) {
        this.customTimeline = customTimeline;
    }

    /**
     * Returns true when no load was started: no theme, an empty or missing cover path, no
     * callback, or load throwing InvalidArgumentException. Returns false once loading is under
     * way, and the callback then receives the parsed info or null on failure. scenes is stored
     * first even when the method returns early, so a later prepareTimeline still sees it.
     */
    public boolean prepare(Context context, int id, List<Scene> scenes, final AEFragmentCallback callback) {
        currentVideo = AlvaZa.getCurrentMV(id);
        this.scenes = scenes;
        String path = null != currentVideo ? currentVideo.getCover() : null;
        if (!TextUtils.isEmpty(path) && null != callback && FileUtils.isExist(path)) {
            try {
                AEFragmentUtils.load(path, new AEFragmentUtils.AEFragmentListener() {
                    @Override
                    public void onLoadComplete(AEFragmentInfo info) {
                        callback.onFragment((AEFragmentInfoImpl) info);
                    }

                    @Override
                    public void onLoadFailed(int errorCode, String message) {
                        callback.onFragment(null);
                    }
                });
            } catch (InvalidArgumentException e) {
                e.printStackTrace();
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every timeline in the list gets the same index id, and it is set only after that timeline
     * has been prepared.
     */
    public void prepareFragments(Context context, List<AEFragTimeLine> list, int id, boolean sw) {
        for (AEFragTimeLine timeline : list) {
            prepareTimeline(context, timeline, sw);
            timeline.fragmentInfo.index = id;
        }
    }

    /**
     * Each entry of the layer's timeline becomes one child in a single group, tagged with the
     * layer refId so fetchImage can find it. The group is placed on the fragment timeline, and the
     * children are timed relative to the layer start. Example: for a fragment at 2 s with a layer
     * from 1 to 5 s and an entry from 1.5 to 3 s, the group spans 3–7 s and the child spans 0.5–2
     * s, both before s2ms conversion.
     */
    private void addMediaChild(AEFragTimeLine timeline, LayerInfoImpl info, MediaObject mediaObject) {
        final MGroup group = new MGroup();
        List<AEFragmentInfo.TimeLine> list = info.getTimeLine();
        float layerStart = info.getStartTime();
        group.setTag(info.getRefId());
        if (list.size() > 1) {
            group.enableNoneDefaultOutput(true);
            group.enableMergeMediaLoad(true);
        }
        // In this mode the group ends at the trim end or the timeline's total duration, whichever
        // is smaller. Example: a trim end of 8 s with a 6 s total gives a 0–6 s range.
        if (useStartZero) {
            group.setTimelineRange(MiscUtils.s2ms(0), MiscUtils.s2ms(Math.min(mediaObject.getTrimEnd(), timeline.getTotalDuration())));
        } else {
            group.setTimelineRange(MiscUtils.s2ms(timeline.getStartTime() + layerStart), MiscUtils.s2ms(timeline.getStartTime() + info.getEndTime()));
        }
        for (AEFragmentInfo.TimeLine line : list) {
            ImageObject image;
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                image = new VideoObject(mediaObject.getMediaPath(), MiscUtils.s2ms(mediaObject.getIntrinsicDuration()),
                        mediaObject.getWidthInternal(), mediaObject.getHeightInternal(), false);
                ((VideoObject) image).enableForceSW(AlvaZa.isForceSWDecoder());
            } else {
                image = new ImageObject(mediaObject.getMediaPath(), MiscUtils.s2ms(mediaObject.getIntrinsicDuration()), mediaObject.getWidthInternal(), mediaObject.getHeightInternal());
            }
            // The trim window is used only when it is non-empty. Otherwise the child plays the
            // whole intrinsic duration, so a trim of 0–0 on a 5 s clip yields 0–5 s.
            if (mediaObject.getTrimStart() < mediaObject.getTrimEnd()) {
                image.setTimeRange(MiscUtils.s2ms(mediaObject.getTrimStart()), MiscUtils.s2ms(mediaObject.getTrimEnd()));
            } else {
                image.setTimeRange(0, MiscUtils.s2ms(mediaObject.getIntrinsicDuration()));
            }
            image.setAngle(mediaObject.getAngleInternal());
            MediaObjectBuilder.applyFlip(image, mediaObject);
            image.setLayoutMode(0);
            // With no clip rectangle, or an empty one, fixClipRect derives it from the layer's
            // aspect ratio and the media size. A given float rectangle is truncated to whole
            // pixels instead.
            if (null == mediaObject.getClipRectF() || mediaObject.getClipRectF().isEmpty()) {
                Rect rect = new Rect();
                MiscUtils.fixClipRect(info.getAspectRatio(), mediaObject.getWidth(), mediaObject.getHeight(), rect);
                image.setClipRectangle(rect, rect);
            } else {
                Rect rectF = new Rect((int) mediaObject.getClipRectF().left,
                        (int) mediaObject.getClipRectF().top,
                        (int) mediaObject.getClipRectF().right,
                        (int) mediaObject.getClipRectF().bottom);
                image.setClipRectangle(rectF, rectF);
            }
            // The group's range already carries the layer start, so only the offset inside the
            // layer is applied here.
            float from = line.getStartTime() - layerStart;
            float to = line.getEndTime() - layerStart;
            image.setTimelineRange(MiscUtils.s2ms(from), MiscUtils.s2ms(to));
            MediaFileHelper.applyFilterConfigs(image, mediaObject, info.getAspectRatio());
            // Video children are muted inside the group. Their sound reaches the output only
            // through the separate AudioObject added below.
            image.enableRepeat(true);
            if (image instanceof VideoObject) {
                ((VideoObject) image).setAudioMute(true);

                //把视频载入的声音加上去
                if (!timeline.isEnabled() && !mediaObject.isAudioMute()) {
                    // The audio is added only when the timeline is not enabled and the media is
                    // not muted, and only if the created object is an AudioObject. Its source
                    // range begins at the trim start plus the child's timeline start.
                    M vMedia = EnhanceVideoEditor.createMediaObject(null, image.getMediaFilePath(), true);
                    if (vMedia instanceof AudioObject) {
                        ((AudioObject) vMedia).setTimeRange(MiscUtils.s2ms(mediaObject.getTrimStart()) + image.getTimelineFrom(), image.getTimeEnd());
                        // The audio is placed at the fragment start plus the line start and ends at
                        // the earlier of start plus intrinsic duration and the line end. For example,
                        // a 4–10 s line with 3 s of media in a fragment at 0 s gives 4–7 s.
                        float duration = mediaObject.getIntrinsicDuration();
                        float endTime = line.getStartTime() + duration;
                        ((AudioObject) vMedia).setTimelineRange(MiscUtils.s2ms(timeline.getStartTime() + line.getStartTime()), MiscUtils.s2ms(timeline.getStartTime() + Math.min(endTime, line.getEndTime())));
                        ((AudioObject) vMedia).setAudioType(2);
                        ((AudioObject) vMedia).setMixFactor(mediaObject.getMixFactor());
                        // One audio object is added per timeline entry, so a layer with three
                        // entries can add three overlapping audio tracks.
                        timeline.addAudio(((AudioObject) vMedia));
                    }
                }
            }
            group.addChild(image);
        }
        timeline.addGroup(group);
    }

    /**
     * Videos are supported in every case, other media only when they carry a non-identity filter
     * or are motion images of the image type. A plain image with an identity filter gets no group,
     * so fetchImage decodes it as a bitmap instead.
     */
    private boolean isSupported(MediaObject mediaObject) {
        return (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE)
                || !isFilterIdentity(mediaObject) || (mediaObject.isMotionImage() && (mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE));
    }

    /**
     * Identity means no filter list, an empty list, or exactly one filter with id 0. Two filters
     * both with id 0 are not identity.
     */
    private boolean isFilterIdentity(MediaObject mediaObject) {
        if (null != mediaObject.getFilterList() && mediaObject.getFilterList().size() > 0) {
            return mediaObject.getFilterList().size() == 1 && mediaObject.getFilterList().get(0).getId() == 0;
        }
        return true;
    }

    /**
     * The steps run in this order: create the renderer, split the layers, rebuild mediaList and
     * refIds, reset the timeline, add groups, install the image delegate, then add thumbnails and
     * apply the renderer. mediaList holds every media of every scene, in scene order and then
     * media order, and null scenes are skipped.
     */
    public void prepareTimeline(Context context, AEFragTimeLine timeline, boolean sw) {
        timeline.createRenderer(context, sw);
        timeline.fragmentInfo.splitLayers();
        List<LayerInfoImpl> layers = timeline.fragmentInfo.getEditableLayers();
        List<LayerInfoImpl> backLayers = timeline.fragmentInfo.getNoneEditLayers();
        mediaList = new ArrayList<>();
        if (null != scenes) {
            int size = scenes.size();
            for (int i = 0; i < size; i++) {
                Scene scene = scenes.get(i);
                if (null != scene && scene.getAllMedia() != null) {
                    int len = scene.getAllMedia().size();
                    for (int j = 0; j < len; j++) {
                        mediaList.add(scene.getAllMedia().get(j));
                    }
                }
            }
        }
        // refIds keeps each non-empty editable-layer refId once, in layer order. Its positions
        // match mediaList positions for findMediaByRefId.
        refIds.clear();
        int size = layers.size();
        for (int i = 0; i < size; i++) {
            LayerInfoImpl info = layers.get(i);
            if (null != info) {
                String refId = info.getRefId();
                if (!TextUtils.isEmpty(refId)) {
                    if (!refIds.contains(refId)) {
                        refIds.add(refId);
                    }
                }
            }
        }
        // Reset runs before groups are added, so groups from an earlier prepare of the same
        // timeline do not remain.
        timeline.reset();
        boolean isUseAllScene = timeline.fragmentInfo.isUseAllScene();
        // In this mode each layer uses its own media, or a MediaObject built from its path.
        // Multi-channel output is switched on by the first supported layer that overlaps another.
        if (!isUseAllScene) {
            for (LayerInfoImpl info : layers) {
                MediaObject mediaObject = info.getMediaObject();
                boolean sup;
                if (null != mediaObject && isSupported(mediaObject)) {
                    sup = true;
                } else if (!TextUtils.isEmpty(info.getPath())) {
                    try {
                        // A path that cannot be read as media counts as unsupported and does not
                        // trigger multi-channel.
                        MediaObject mediaObjectA = new MediaObject(info.getPath());
                        sup = isSupported(mediaObjectA);
                    } catch (InvalidArgumentException e) {
                        sup = false;
                    }
                } else {
                    sup = false;
                }
                if (sup && info.hasOverlap()) {
                    timeline.enableMultiChannel(true);
                    break;
                }
            }


            for (LayerInfoImpl info : layers) {
                if (null != info) {
                    MediaObject mediaObject = info.getMediaObject();
                    if (null == mediaObject && !TextUtils.isEmpty(info.getPath())) {
                        try {
                            mediaObject = new MediaObject(info.getPath());
                        } catch (InvalidArgumentException e) {
                            // an unreadable path leaves the layer without media
                        }
                    } else {
                        LogUtil.i(logTag, "prepareAEFragTimeLineInfo:  isUseAllScene:" + isUseAllScene + " , no data" + " , refId:" + info.getRefId());
                    }
                    if (null != mediaObject && isSupported(mediaObject)) {
                        addMediaChild(timeline, info, mediaObject);
                    }
                }
            }


        } else {
            // In this mode the i-th media of all scenes fills the i-th editable layer, up to the
            // smaller of the two counts. Extra media or extra layers are left unpaired.
            int mediaSize = mediaList.size();

            //custom SDK 使用者自定义更换视频或者调整视频起点终点
            if (customTimeline) {
                // This step needs non-null scenes, and the first scene must have no more media
                // than there are editable layers; otherwise get(i) throws. Only the first scene's
                // media are retimed to their layers' start and end times.
                int size1 = scenes.get(0).getAllMedia().size();
                for (int i = 0; i < size1; i++) {
                    LayerInfoImpl info = layers.get(i);
                    MediaObject mediaObject = scenes.get(0).getAllMedia().get(i);
                    mediaObject.setTimelineRange(info.getStartTime(), info.getEndTime());
                }

            }
            // Example of the scale: with 3 media and 5 layers, layer 3's getMinStart of 0.6
            // becomes the scale on a oneShot timeline. A value of 0 or 1.2, a custom timeline, or
            // a timeline that is not oneShot all give 1. With at least as many media as layers,
            // the scale is also 1.
            float sep = 1.0f;
            if (mediaSize < layers.size()) {
                sep = layers.get(mediaSize).getMinStart();
            }
            if (sep <= 0 || sep >= 1 || customTimeline || !timeline.oneShot) {
                sep = 1;
            }
            int len = Math.min(mediaList.size(), layers.size());
            //需要添加通道
            for (int i = 0; i < len; i++) {
                MediaObject mediaObject = mediaList.get(i);
                if (isSupported(mediaObject)) {
                    LayerInfoImpl info = layers.get(i);
                    if (info.hasOverlap()) {
                        timeline.enableMultiChannel(true);
                        break;
                    }

                }
            }
            //添加视频层
            for (int i = 0; i < len; i++) {
                MediaObject mediaObject = mediaList.get(i);
                if (isSupported(mediaObject)) {
                    addMediaChild(timeline, layers.get(i), mediaObject);
                }
            }
            // The scale is set after all groups have been added.
            timeline.setScale(sep);
        }

        // The delegate is installed before addLayerTimeline, because that method ends by applying
        // the renderer.
        attachFragmentCallback(timeline);
        addLayerTimeline(isUseAllScene, timeline, backLayers, layers);
    }

    /**
     * Shared between prepareTimeline and findMediaByRefId, and rebuilt on every prepareTimeline,
     * so it reflects only the last timeline prepared.
     */
    private List<String> refIds = new ArrayList<>();

    /**
     * Editable layers become thumbnails over their own start and end times, taking media first,
     * then path, then (for all-scene fragments) the media matched by refId, which may be null.
     * Layers that match none of these are skipped. Background layers always span 0 to the fragment
     * duration and are skipped when no media, path or theme file is found.
     */
    private void addLayerTimeline(boolean isUseAllScene, final AEFragTimeLine timeline, List<LayerInfoImpl> backLayers, List<LayerInfoImpl> layers) {
        int size = layers.size();
        float totalDuration = timeline.fragmentInfo.getDuration();
        for (int i = 0; i < size; i++) {
            LayerInfoImpl layerInfo = layers.get(i);
            float start = layerInfo.getStartTime();
            float end = layerInfo.getEndTime();
            if (null != layerInfo.getMediaObject()) {
                timeline.getLayers().add(new LottieThumb(start, end, layerInfo.getRefId(), layerInfo.getMediaObject(), layerInfo));
            } else if (!TextUtils.isEmpty(layerInfo.getPath())) {
                timeline.getLayers().add(new LottieThumb(start, end, layerInfo.getRefId(), layerInfo.getPath(), layerInfo));
            } else if (isUseAllScene) {
                MediaObject mediaObject = findMediaByRefId(layerInfo.getRefId(), layers);
                timeline.getLayers().add(new LottieThumb(start, end, layerInfo.getRefId(), mediaObject, layerInfo));
            }
        }
        // Collections.sort is stable, so thumbnails with equal start times keep their layer order.
        Collections.sort(timeline.getLayers(), new Comparator<LottieThumb>() {
            @Override
            public int compare(LottieThumb o1, LottieThumb o2) {
                return Float.compare(o1.getStart(), o2.getStart());
            }
        });


        if (null != backLayers && backLayers.size() > 0) {
            for (int i = 0; i < backLayers.size(); i++) {
                LayerInfoImpl backLayerInfo = backLayers.get(i);
                if (null != backLayerInfo.getMediaObject()) {
                    timeline.getExtraLayers().add(new LottieThumb(0, totalDuration, backLayerInfo.getRefId(), backLayerInfo.getMediaObject(), backLayerInfo));

                } else if (!TextUtils.isEmpty(backLayerInfo.getPath())) {
                    timeline.getExtraLayers().add(new LottieThumb(0, totalDuration, backLayerInfo.getRefId(), backLayerInfo.getPath(), backLayerInfo));
                } else {
                    String themeFilePath = findThemeFile(backLayerInfo.getRefId(), backLayers);
                    if (!TextUtils.isEmpty(themeFilePath)) {
                        timeline.getExtraLayers().add(new LottieThumb(0, totalDuration, backLayerInfo.getRefId(), themeFilePath, backLayerInfo));
                    }
                }
            }
        }
        timeline.applyRenderer();
    }


    /**
     * The position of refId in refIds is taken as an index into mediaList. The search covers only
     * the smaller of the two sizes. Example: with refIds [a, b, c] and 2 media, "c" returns null
     * and "b" returns the second media.
     */
    private MediaObject findMediaByRefId(String refId, List<LayerInfoImpl> layers) {
        int index = -1;
        int size = mediaList.size();
        int size1 = refIds.size();
        int len = size1 < size ? size1 : size;
        for (int i = 0; i < len; i++) {
            String s = refIds.get(i);
            if (refId.equals(s)) {
                index = i;
                break;
            }
        }
        if (index != -1 && mediaList.size() > index) {
            return mediaList.get(index);
        } else {
            return null;
        }
    }


    /**
     * The key is the layer name up to its first dot, and the first non-empty theme file path
     * containing that key is returned. Example: a layer named bg.png matches a theme file named
     * bg_1.png.
     */
    private String findThemeFile(String refId, List<LayerInfoImpl> layers) {
        for (LayerInfoImpl layerInfo : layers) {
            if (layerInfo.getRefId().equals(refId)) {
                if (null != currentVideo && null != currentVideo.getThemeFiles()) {
                    String name = layerInfo.getName();

                    String key = name.substring(0, name.indexOf("."));
                    for (String s : currentVideo.getThemeFiles()) {
                        if (!TextUtils.isEmpty(s)) {
                            if (s.contains(key)) {
                                return s;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The renderer asks for assets by id, and each lookup here compares that id with layer refIds
     * and group tags.
     */
    private void attachFragmentCallback(final AEFragTimeLine timeline) {
        timeline.getRenderer().setImageDelegate(new ImageDelegate() {
            // asset file names that produced no bitmap; skipped until reset
            private ArrayList<String> undecodableFileNames = new ArrayList<>();


            // Returns the file of the first thumbnail whose key equals refId, or null when none
            // matches.
            private String findPath(List<LottieThumb> list, String refId) {
                String mediaPath = null;
                for (LottieThumb thumb : list) {
                    if (thumb.getLottieKey().equals(refId)) {
                        mediaPath = thumb.getFile();
                        break;
                    }
                }
                return mediaPath;
            }

            // Like findPath, but returns the media object, which can be null even when a thumbnail
            // matches.
            private MediaObject findMediaObject(List<LottieThumb> list, String refId) {
                MediaObject mediaObject = null;
                for (LottieThumb thumb : list) {
                    if (thumb.getLottieKey().equals(refId)) {
                        mediaObject = thumb.getMediaObject();
                        break;

                    }
                }
                return mediaObject;
            }

            private AEFragmentInfo.LayerInfo layerInfoOf(ImageAsset asset) {
                return timeline.fragmentInfo.findLayerByRefId(asset.getId());
            }


            // Lookup order: a group tagged with the asset id, then a bitmap decoded from the layer
            // media or path, then a file in the fragment's images folder. A BitmapSource with no
            // content puts the file name on the skip list and returns null, so later calls do not
            // decode it again until reset. A null result from createFileSource is not added to
            // that list.
            @Override
            public ImageDelegate.Source fetchImage(ImageAsset asset) {
                ImageDelegate.Source source = null;
                if (!customTimeline && !undecodableFileNames.contains(asset.getFileName())) {
                    MediaObject mediaObject = findMediaObject(timeline.getLayers(), asset.getId());
                    if (null != mediaObject) {
                        for (MGroup group : timeline.getGroups()) {
                            Object tag = group.getTag();
                            if (null != tag && tag.equals(asset.getId())) {
                                source = GroupSource.create(group, layerInfoOf(asset));
                                break;
                            }
                        }
                        if (null == source) {
                            source = BitmapSource.create(BitmapDecoder.decodeMedia(mediaObject, asset), layerInfoOf(asset));
                        }
                    } else {
                        String mediaPath = findPath(timeline.getLayers(), asset.getId());
                        if (!TextUtils.isEmpty(mediaPath)) {
                            // This loop does not break, so when several groups share the tag, the
                            // last one wins.
                            for (MGroup group : timeline.getGroups()) {
                                Object tag = group.getTag();
                                if (null != tag && tag.equals(asset.getId())) {
                                    source = GroupSource.create(group, timeline.fragmentInfo.findLayerByRefId(asset.getId()));
                                }
                            }
                            if (null == source) {
                                source = BitmapSource.create(BitmapDecoder.decodeFileScaled(mediaPath, asset), layerInfoOf(asset));
                            }

                        } else {
                            source = createFileSource(asset);
                        }
                    }
                    if (source instanceof BitmapSource && source.getContent() == null) {
                        undecodableFileNames.add(asset.getFileName());
                        return null;
                    }
                    return source;
                }
                return null;
            }

            // Only an absolute folder path starting with "/" is used. The directory name and file
            // name are joined without a separator. Any exception is printed and yields null, as
            // does a missing file.
            private BitmapSource createFileSource(final ImageAsset asset) {
                String filePath = timeline.getFragmentInfo().getImagesFolder();
                if (!TextUtils.isEmpty(filePath) && filePath.startsWith("/")) {
                    try {
                        File file = new File(filePath, asset.getDirName() + asset.getFileName());

                        if (FileUtils.isExist(file.getAbsolutePath())) {
                            return BitmapSource.create(BitmapDecoder.decodeFileScaled(file.getAbsolutePath(), asset), layerInfoOf(asset));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                return null;
            }

            // Background assets come from the extra-layer thumbnails and are decoded at full size,
            // not scaled. This path ignores customTimeline and the skip list.
            @Override
            public ImageDelegate.Source fetchBackground(ImageAsset asset) {
                ImageDelegate.Source source;
                String mediaPath = findPath(timeline.getExtraLayers(), asset.getId());
                if (!TextUtils.isEmpty(mediaPath)) {
                    source = BitmapSource.create(BitmapExFactory.decodeFile(mediaPath), layerInfoOf(asset));
                } else {
                    source = createFileSource(asset);
                }
                return source;

            }

            // Clearing the list lets previously failed files be tried again.
            @Override
            public void reset() {
                undecodableFileNames.clear();
            }
        });
    }

    /**
     * Null timelines are skipped here, but clearFragments does not skip them.
     */
    public void resetFragments(List<AEFragTimeLine> list) {
        for (AEFragTimeLine timeline : list) {
            if (null != timeline) {
                timeline.start();
            }
        }
    }

    /**
     * customTimeline is cleared after releasing, so the next preparation uses template times
     * unless it is set again.
     */
    public void clearFragments(List<AEFragTimeLine> list) {
        for (AEFragTimeLine timeline : list) {
            timeline.release();
        }
        customTimeline = false;
    }


    /**
     * Receives the loaded fragment info, or null when loading failed.
     */
    public interface AEFragmentCallback {
        void onFragment(AEFragmentInfoImpl info);
    }

}
