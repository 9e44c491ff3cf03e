package com.alvaza.models.theme;

/**
 * 主题加载回调
 */
public interface ThemeCallback {

    /**
     * Called once, after every section of the theme parsed.
     *
     * @param name 模板名字
     */
    void onThemeLoaded(String name);
}
