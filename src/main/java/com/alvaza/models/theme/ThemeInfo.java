/*
 * Holds one loaded theme: its directory, cover, name and timing, plus its lists of video, title,
 * animation, effect and music entries. toMediaObjects turns these into one list of editor media
 * objects, in the fixed order videos, titles, animations, effects, then music. Video, title and
 * effect entries that fail to convert are logged and dropped, while animations and music that give
 * null are skipped silently. The list getters create empty lists on first use so loaders can add
 * entries. The effect, animation and music conversions receive this object, and effects read back
 * startOffset and totalDuration from it.
 */
package com.alvaza.models.theme;

import android.util.Log;

import com.alvaza.internal.editor.modal.M;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板信息类
 */
public class ThemeInfo {
    /**
     * 封面路径
     */
    private String cover;
    private long timestamp;
    private String directory, iconPath;
    /**
     * 模板名字
     */
    private String name;
    private ArrayList<ThemeVideoInfo> videos;
    private ArrayList<ThemeTitleInfo> titles;
    private ArrayList<ThemeEffectInfo> effects;
    private ArrayList<ThemeAnimationInfo> animations;
    private ArrayList<ThemeMusicInfo> musics;
    private ArrayList<String> tags;
    /**
     * The earliest start allowed for image sequence effects.
     */
    private int startOffset;
    /**
     * Set by AlvaZa.registerMV from the directory, so the same theme keeps the same id.
     */
    private int id;
    /**
     * Background media of the AE section, in layer order.
     */
    private List<String> backgroundPaths;
    /**
     * Defaults to 30 unless set.
     */
    private int frameRate = 30;

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Its negated value is used as the timeline end of repeating effects.
     */
    private int totalDuration;

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 获取模板名字
     *
     * @return 模板名字
     */
    public String getName() {
        return name;
    }

    /**
     * 设置模板名字
     *
     * @param name 模板名字
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取模板所在的目录
     *
     * @return 目录
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * 设置所在目录
     *
     * @param directory 目录
     */
    public void setDirectory(String directory) {
        this.directory = directory;
        // The cached icon path is cleared so that getIconPath rebuilds it under the new directory.
        iconPath = null;
    }

    /**
     * 设置封面
     *
     * @param cover 封面文件名
     */
    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * 获取封面文件名
     *
     * @return 封面文件名
     */
    public String getCover() {
        return cover;
    }

    /**
     * 获取图标路径
     *
     * @return 图标路径
     */
    public String getIconPath() {
        // Built from the directory on first call and cached until setDirectory is called again.
        if (iconPath == null) {
            iconPath = new File(getDirectory(), "icon.png").getAbsolutePath();
        }
        return iconPath;
    }

    /**
     * 将模板转化为对象数组
     *
     * @return 对象数组
     */
    public ArrayList<M> toMediaObjects(boolean alt, boolean individualUse) {
        // The alt flag chooses which effect conversion runs, and individualUse leaves music out.
        ArrayList<M> objects = new ArrayList<M>();
        ThemeTitleInfo title;
        M obj;
        int i;

        int sortWeight;
        if (null != videos) {
            // Enabled videos are counted so their sort weights run from minus that count up to -1
            // in list order. For example, three enabled videos get -3, -2 and -1, and disabled
            // ones get no weight.
            i = 0;
            for (ThemeVideoInfo video : videos) {
                if (video.isEnabled()) {
                    i++;
                }
            }
            sortWeight = -i;
            for (ThemeVideoInfo video : videos) {
                obj = video.toMediaObject();
                if (null != obj) {
                    if (video.isEnabled()) {
                        obj.setSortWeight(sortWeight++);
                    }
                    // A timeline-enabled video is still converted and weighted but is left out of
                    // the result.
                    if (!video.isTimelineEnabled()) {
                        objects.add(obj);
                    }

                } else {
                    Log.e("ThemeInfo", "Theme image video:" + video.toString() + ",toMediaObjects failed");
                }
            }
        }
        if (null != titles) {
            // Titles of type 0 get negative sort weights the same way as enabled videos.
            i = 0;
            for (ThemeTitleInfo param : titles) {
                if (param.getType() == 0) {
                    i++;
                }
            }
            sortWeight = -i;
            for (ThemeTitleInfo param : titles) {
                title = param;
                obj = title.toMediaObject();
                if (null != obj) {
                    if (title.getType() == 0) {
                        obj.setSortWeight(sortWeight++);
                    }
                    objects.add(obj);
                } else {
                    Log.e("ThemeInfo", "Theme title:" + title.toString() + ",toMediaObjects failed");
                }
            }
        }

        if (null != animations && animations.size() > 0) {
            List<M> objList;
            for (ThemeAnimationInfo animation : animations) {
                objList = animation.toMediaObjects(this);
                if (null != objList) {
                    objects.addAll(objList);
                }
            }
        }

        if (null != effects) {
            for (ThemeEffectInfo effect : effects) {
                // Built-in effects produce no object of their own. Their gray setting is applied
                // through the animation effects instead.
                if ("buildin".equalsIgnoreCase(effect.getFilterType())) {
                    continue;
                }
                if (alt) {
                    obj = effect.toMediaObjectAlt(this);
                } else {
                    obj = effect.toMediaObject(this);
                }
                if (null != obj) {
                    objects.add(obj);
                } else {
                    Log.e("ThemeInfo", "Theme effect:" + effect.toString() + ",toMediaObjects failed");
                }
            }
        }
        // Music is added only when individualUse is false and there is at least one track.
        if (!individualUse && null != musics && musics.size() > 0) {
            for (ThemeMusicInfo m : musics) {
                obj = m.toMediaObject(this);
                if (null != obj) {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    /**
     * 获取视频类素材信息数组
     *
     * @return 视频类素材信息数组
     */
    public ArrayList<ThemeVideoInfo> getVideos() {
        // Created on first access so callers can always add to the returned list, and the same
        // holds for the getters below.
        if (null == videos) {
            videos = new ArrayList<ThemeVideoInfo>();
        }
        return videos;
    }

    public List<ThemeEffectInfo> getEffects() {
        if (null == effects) {
            effects = new ArrayList<ThemeEffectInfo>();
        }
        return effects;
    }

    public List<ThemeAnimationInfo> getAnimations() {
        if (null == animations) {
            animations = new ArrayList<ThemeAnimationInfo>();
        }
        return animations;
    }

    public List<ThemeTitleInfo> getTitles() {
        if (null == titles) {
            titles = new ArrayList<ThemeTitleInfo>();
        }
        return titles;
    }

    public List<ThemeMusicInfo> getMusics() {
        if (null == musics) {
            musics = new ArrayList<ThemeMusicInfo>();
        }
        return musics;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBackgroundPaths(List<String> backgroundPaths) {
        this.backgroundPaths = backgroundPaths;
    }

    /**
     * Returns the background paths given to setBackgroundPaths, which may be null.
     */
    public List<String> getThemeFiles() {
        return backgroundPaths;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * Unlike toMediaObjects, this returns null when there is no music. Tracks whose file cannot be
     * read are left out.
     */
    public List<M> toMusicObjects() {
        if (null != musics && musics.size() > 0) {
            ArrayList<M> objects = new ArrayList<M>();
            M obj;
            for (ThemeMusicInfo m : musics) {
                obj = m.toMediaObject(this);
                if (null != obj) {
                    objects.add(obj);
                }
            }
            return objects;
        }
        return null;
    }
}
