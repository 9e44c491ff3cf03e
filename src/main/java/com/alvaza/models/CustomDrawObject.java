package com.alvaza.models;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.utils.aefragment.MediaGroupBuilder;
import com.alvaza.utils.aefragment.RenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于自定义画面绘制 动画
 */
public abstract class CustomDrawObject {
    private String name = "CustomDrawObject";

    private final float duration;

    private final float startTime;


    private VirtualVideo.Size size;

    private List<MediaObject> mediaObjects;

    private List<MGroup> mGroups;

    private CanvasObject canvasObject;

    private List<AudioObject> originalAudios;


    private RenderContext renderContext;

    /**
     * Tracks objects pushed live into renderContext, kept apart from mediaObjects and mGroups.
     */
    private List<MediaObject> addedObjects;

    /**
     * @param duration 持续时长
     */
    public CustomDrawObject(float duration) {
        this(0, duration);
    }

    /**
     * @param startTime 时间轴开始位置
     * @param duration  持续时长
     */
    public CustomDrawObject(float startTime, float duration) {
        this.duration = duration;
        this.startTime = startTime;
        mediaObjects = new ArrayList<>();
        originalAudios = new ArrayList<>();
        mGroups = new ArrayList<>() ;
        addedObjects = new ArrayList<>();
    }

    public  void setMediaList(List<MediaObject> objectList) {
        mediaObjects.clear();
        if (null != objectList && objectList.size()>0) {
            mediaObjects.addAll(objectList);
        }
    }

    /**
     * @param object 单个
     */
    public void addMediaObject(MediaObject object) {
        // The built group goes directly to the render context rather than into mGroups.
        if (null != object) {
            final MGroup mGroup = buildGroup(object);
            renderContext.addGroup(mGroup) ;
            addedObjects.add(object) ;
        }
    }

    public void remove(MediaObject object) {

        if (null != object) {
            // Finds the group through the object's internal object rather than through a stored
            // reference.
            renderContext.removeGroup(object.getInternalObj().getGroup());
            addedObjects.remove(object);
        }
    }

    public void update(MediaObject obj) {

        if (null != obj) {
            // Removing and then re-adding rebuilds the group with the current size and timing.
            remove(obj);
            addMediaObject(obj);
        }
    }

    public void recycle() {

        if (null != mGroups) {
            mGroups.clear();

            mGroups = null;
        }
        if (null != originalAudios ) {

            originalAudios.clear();
            originalAudios = null;
        }
        if (null != mediaObjects) {
            mediaObjects.clear();
            mediaObjects = null;
        }
        if (null != addedObjects) {
            addedObjects.clear();
            addedObjects = null;
        }


        renderContext = null;

    }

    /**
     *
     * @param size 矫正 mediaObjectList 的尺寸
     */
    public void fixMediaList(VirtualVideo.Size size) {
        // The size is stored first because buildGroup reads it. The groups are then rebuilt from
        // mediaObjects in list order.
        this.size = size;
        mGroups.clear();
        originalAudios.clear();
        int size1 = mediaObjects.size();
        for (int i = 0; i < size1; i++) {
            addGroup(mediaObjects.get(i));
        }
   }

    private  void addGroup(MediaObject object){
        final MGroup mGroup = buildGroup(object);
        // Null groups are skipped, so mGroups can be shorter than mediaObjects.
        if (null != mGroup)
            mGroups.add(mGroup);
    }

    private MGroup  buildGroup(MediaObject object) {
        // Every group shares this object's startTime and duration.
        return MediaGroupBuilder.build(startTime,  duration,  object,  size,  originalAudios);
    }


    public List<MGroup> getMGroupList() {
        return mGroups;
    }

    public List<AudioObject> getOriginalAudios() {
        return originalAudios;
    }

    /**
     * 实现 此函数 完成画面的自定义绘制
     *
     * @param canvasObject 封装的画布对象 支持更多的矩阵操作
     * @param curTime      当前时间戳 单位 秒
     */
    public abstract void draw(CanvasObject canvasObject, float curTime);

    /**
     * @return 持续多长时间
     */
    public float getDuration() {
        return duration;
    }

    /**
     * @return 时间轴开始位置
     */
    public float getTimelineFrom() {
        return startTime;
    }

    /**
     * @return 时间轴结束位置
     */
    public float getTimelineTo() {
        // For example, startTime 2 and duration 3 end at 5.
        return startTime + duration;
    }

    @Override
    public abstract CustomDrawObject clone();

    public  CanvasObject getCanvasObject() {
        return canvasObject;
    }

    /**
     * Must run before addMediaObject, remove or update. A non-null external that is not a
     * RenderContext throws ClassCastException.
     */
    public void bindCanvasObjectInternal(CanvasObject canvasObject, Object external) {
        this.canvasObject = canvasObject;
        this.renderContext = (RenderContext) external;
    }
}
