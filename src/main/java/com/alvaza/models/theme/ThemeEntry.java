/*
 * Describes one installed MV theme through MVInfo. It keeps the path, the bound ThemeInfo, and the
 * head and tail lengths in seconds. The name arrives only through the onThemeLoaded callback, so
 * getName returns null until that call. The id and icon come from the bound theme and fall back to
 * 0 and null before setTheme is called.
 */
package com.alvaza.models.theme;

import com.alvaza.models.MVInfo;

/**
 * 已安装的 MV 模板
 */
public class ThemeEntry implements MVInfo, ThemeCallback {
    private String path;
    private String name;
    private ThemeInfo theme;
    /**
     * Seconds: the opening length and the ending length of the theme.
     */
    private float startOffset, duration;

    public ThemeEntry() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ThemeInfo getTheme() {
        return theme;
    }

    public void setTheme(ThemeInfo theme) {
        this.theme = theme;
    }

    public void setStartOffset(float startOffset) {
        this.startOffset = startOffset;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    @Override
    public void onThemeLoaded(String name) {
        this.name = name;
    }

    /**
     * The id of the bound theme, 0 before one is bound.
     */
    @Override
    public int getId() {
        return null != theme ? theme.getId() : 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIcon() {
        return null != theme ? theme.getIconPath() : null;
    }

    @Override
    public float getHeadDuration() {
        // The head duration is the opening length set by setStartOffset.
        return startOffset;
    }

    @Override
    public float getLastDuration() {
        // The last duration is the ending length set by setDuration.
        return duration;
    }
}
