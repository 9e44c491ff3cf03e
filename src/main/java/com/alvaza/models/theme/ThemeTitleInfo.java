package com.alvaza.models.theme;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

/**
 * 片头/片尾标题信息: the titles of one theme section, each already rendered to a PNG by
 * ThemeLoader. Positions are in the theme's ThemeLoader.DEFAULT_WIDTH x DEFAULT_HEIGHT base.
 */
class ThemeTitleInfo {
    /**
     * 0 for the opening ("piantou"), 2 for the end section.
     */
    private int mode;
    private int duration;
    private final List<TitleText> texts = new ArrayList<TitleText>();

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getType() {
        return mode;
    }

    public void addText(TitleText text) {
        texts.add(text);
    }

    /**
     * One group for the section, one image per title. The opening block runs 0..duration; the end
     * block (mode 2) is timed from the end, -duration..0, like the theme's repeating effects. A
     * title's own begin time and duration apply inside the block, and its first animation moves
     * and scales it from the start keyframe to the end keyframe. Returns null with no titles.
     */
    public M toMediaObject() {
        if (texts.isEmpty()) {
            return null;
        }
        List<VisualM> children = new ArrayList<VisualM>();
        for (TitleText text : texts) {
            ImageObject obj = new ImageObject(text.imagePath, text.duration, text.width, text.height);
            obj.setTimelineRange(text.beginTime, text.beginTime + text.duration);
            RectF show = toRatioRect(text.x, text.y, text.width, text.height, 100);
            if (null != text.animations && text.animations.size() > 0
                    && null != text.animations.get(0).start && null != text.animations.get(0).end) {
                TitleKeyframe start = text.animations.get(0).start, end = text.animations.get(0).end;
                obj.setAnimationType(VisualM.AnimationType.MOVE);
                obj.setShowRectangle(toRatioRect(start.x, start.y, start.width, start.height, start.scale),
                        toRatioRect(end.x, end.y, end.width, end.height, end.scale));
            } else {
                obj.setShowRectangle(show);
            }
            children.add(obj);
        }
        MGroup group = new MGroup(children);
        if (mode == 2) {
            group.setTimelineRange(-duration, 0);
        } else {
            group.setTimelineRange(0, duration);
        }
        return group;
    }

    /**
     * The rect x,y,w,h scaled by scale percent about its centre, as fractions of the base size.
     */
    private static RectF toRatioRect(int x, int y, int w, int h, int scale) {
        float cx = x + w / 2f, cy = y + h / 2f;
        float hw = w * scale / 200f, hh = h * scale / 200f;
        return new RectF((cx - hw) / ThemeLoader.DEFAULT_WIDTH, (cy - hh) / ThemeLoader.DEFAULT_HEIGHT,
                (cx + hw) / ThemeLoader.DEFAULT_WIDTH, (cy + hh) / ThemeLoader.DEFAULT_HEIGHT);
    }

    @Override
    public String toString() {
        return "ThemeTitleInfo [mode=" + mode + ", duration=" + duration + ", texts=" + texts.size() + "]";
    }

    /**
     * One title of the section.
     */
    static class TitleText {
        private String title, fontName, imagePath;
        private int fontSize, beginTime, duration, x, y, width, height;
        private List<TitleAnimation> animations;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFont(String fontName, int fontSize) {
            this.fontName = fontName;
            this.fontSize = fontSize;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setBeginTime(int beginTime) {
            this.beginTime = beginTime;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        /**
         * Both callers pass false for the last argument; nothing here depends on it.
         */
        public void setBounds(int x, int y, int width, int height, boolean update) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getMaxWidth() {
            return width;
        }

        public int getMaxHeight() {
            return height;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public List<TitleAnimation> getAnimations() {
            return animations;
        }

        public void setAnimations(List<TitleAnimation> animations) {
            this.animations = animations;
        }
    }

    /**
     * A move of one title from the start keyframe to the end keyframe.
     */
    static class TitleAnimation {
        private int beginTime, duration, frameWidth, frameHeight;
        private TitleKeyframe start, end;

        public void setBeginTime(int beginTime) {
            this.beginTime = beginTime;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setStart(TitleKeyframe start) {
            this.start = start;
        }

        public void setEnd(TitleKeyframe end) {
            this.end = end;
        }

        /**
         * The size of the rendered title image.
         */
        public void setFrameSize(int width, int height) {
            this.frameWidth = width;
            this.frameHeight = height;
        }
    }

    /**
     * Scale and alpha are percentages; x, y, width and height are in the theme's base size.
     */
    static class TitleKeyframe {
        public int scale, alpha, x, y, width, height, maxWidth, maxHeight;
    }
}
