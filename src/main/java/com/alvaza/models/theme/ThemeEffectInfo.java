/*
 * Holds one theme effect, filled through setters, and converts it into an editor media object.
 * toMediaObject and toMediaObjectAlt choose the kind of object from the filter and filterType
 * strings. PNG or image effects become an SEO frame sequence. Screen and chroma effects become a
 * BlendVisualM over a video or a single image, and acv effects become a filter blend; only the alt
 * variant also builds mask blends. The variants also name image files differently: the plain one
 * appends the bare index, as in name0.png, while the alt one pads the index to five digits, as in
 * name00000.png. ThemeInfo skips effects of type buildin, whose only use is the gray value read
 * through getBuildinGray.
 */
package com.alvaza.models.theme;

import android.graphics.BitmapFactory;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.VideoConfig2;

import java.io.File;
import java.util.Locale;

class ThemeEffectInfo {
    private String filter, path, maskPath, imageName, filterType;

    /**
     * The colour is passed to chroma-key blends. It is not used by any other kind of blend.
     */
    public void setChromaColor(int chromaColor) {
        this.chromaColor = chromaColor;
    }

    /**
     * Default key colour, used unless setChromaColor replaces it.
     */
    private int chromaColor = 0xff00ff00;
    private int beginTime, duration, imageCount;
    /**
     * -1 means unset. These indexes are only used by the image sequence path, and only when repeat
     * is false.
     */
    private int repeatStartIndex = -1, repeatEndIndex = -1;
    private boolean repeat, forceSoftware;

    /**
     * Matching is case-insensitive, and the method returns 1 only for a buildin effect whose
     * filter is gray. ThemeAnimationInfo passes the result to its effects as their filter type.
     */
    public int getBuildinGray() {
        if ("buildin".equalsIgnoreCase(filterType) && "gray".equalsIgnoreCase(filter))
            return 1;
        return 0;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMaskPath(String maskPath) {
        this.maskPath = maskPath;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRepeatStartIndex(int startIndex) {
        repeatStartIndex = startIndex;
    }

    public void setRepeatEndIndex(int endIndex) {
        repeatEndIndex = endIndex;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    @Override
    public String toString() {
        return "ThemeEffectInfo [filter=" + filter + ", path=" + path + ", begintime=" + beginTime + ", duration="
                + duration + ", repeat=" + repeat + ", images=" + imageCount + ", imageName=" + imageName
                + ", filterType=" + filterType + "]";
    }

    /**
     * Returns null whenever the needed file is missing, its size cannot be read, the image count
     * does not fit the branch, or a duration is not positive.
     */
    public M toMediaObject(ThemeInfo theme) {
        File file;
        // Sequence frames are read from path as imageName followed by the frame index and .png,
        // starting at 0.
        if ("png".equalsIgnoreCase(getFilter()) || "image".equalsIgnoreCase(filterType)) {
            file = new File(path, String.format(Locale.getDefault(), "%s%d.png", imageName, 0));
            // The first frame must exist and imageCount must be positive, which also keeps the
            // division below from dividing by zero.
            if (file.exists() && imageCount > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only the image size is read, without decoding the
                // pixels. The width and height stay non-positive when the file cannot be decoded.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    // A zero duration defaults to 100 per frame, and it is written back to the
                    // field, so later calls see the new value.
                    if (0 == duration) {
                        duration = imageCount * 100;
                    }
                    // Integer division: a duration of 1000 over 3 images gives an interval of 333,
                    // so the frames start at 0, 333 and 666.
                    long interval = duration / imageCount;
                    SEO seo = new SEO(opts.outWidth, opts.outHeight);
                    // The sequence never starts before the theme's start offset.
                    int startTime = Math.max(theme.getStartOffset(), beginTime);
                    seo.setTimelineRange(startTime, startTime + duration);

                    for (int i = 0; i < imageCount; i++) {
                        file = new File(path, String.format(Locale.getDefault(), "%s%d.png", imageName, i));
                        seo.addMediaFilePath(interval * i, file.getAbsolutePath());
                    }
                    seo.setIntrinsicDuration(duration);
                    // A repeating sequence ends at the negated theme total duration and loops from
                    // frame 0. This replaces the range set above.
                    if (repeat) {
                        seo.setTimelineRange(startTime, -theme.getTotalDuration());
                        seo.setRepeatStartIndex(0);
                    } else {
                        // When repeat is false, a set repeatStartIndex still makes the sequence
                        // loop from that frame, up to repeatEndIndex if that is set.
                        if (repeatStartIndex >= 0) {
                            seo.setRepeatStartIndex(repeatStartIndex);
                            seo.setTimelineRange(startTime, -theme.getTotalDuration());
                            if (repeatEndIndex >= 0)
                                seo.setRepeatEndIndex(repeatEndIndex);
                        }
                    }
                    return seo;
                }

            }
        } else if ("screen".equalsIgnoreCase(getFilter()) || "chroma".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoConfig2 config = new VideoConfig2();
                // This local duration is the real media length and shadows the configured field.
                // The field is still used for the timeline end through this.duration.
                int duration = EnhanceVideoEditor.getMediaInfo(path, config, null);
                // A non-positive result, meaning the video could not be read, gives null.
                if (duration > 0) {
                    BlendVisualM bvo;
                    if ("chroma".equalsIgnoreCase(getFilter())) {
                        bvo = new BlendVisualM(path, duration, config.getVideoWidth(), config.getVideoHeight(), BlendVisualM.BLEND_TYPE_CHROMA_KEY);
                        bvo.setChromaColor(chromaColor);
                    } else {
                        bvo = new BlendVisualM(path, duration, config.getVideoWidth(), config.getVideoHeight());
                    }
                    bvo.enableForceSW(forceSoftware);
                    // The intrinsic length is the longer of the configured and the real duration.
                    bvo.setIntrinsicDuration(Math.max(this.duration, duration));
                    // A repeating effect ends at the negated theme total duration. Otherwise it
                    // runs for the configured duration from beginTime.
                    bvo.setTimelineRange(beginTime, repeat ? -theme.getTotalDuration() : beginTime + this.duration);
                    return bvo;
                }
            } else if ("image".equalsIgnoreCase(filterType)) {
                file = new File(path, String.format(Locale.getDefault(), "%s%d.png", imageName, 0));
                // A blend over a still image needs exactly one image. Any other count gives null.
                if (file.exists() && imageCount == 1) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        BlendVisualM bvo;
                        String screenPath = new File(path, String.format(Locale.getDefault(), "%s%d.png", imageName, 0))
                                .getAbsolutePath();

                        if ("chroma".equalsIgnoreCase(getFilter())) {
                            // The length is at least 1 even when the configured duration is 0.
                            bvo = new BlendVisualM(screenPath, Math.max(duration, 1), opts.outWidth, opts.outHeight,
                                    BlendVisualM.BLEND_TYPE_CHROMA_KEY);
                            bvo.setChromaColor(chromaColor);
                        } else {
                            bvo = new BlendVisualM(screenPath, Math.max(duration, 1), opts.outWidth, opts.outHeight);
                        }
                        bvo.setTimelineRange(beginTime, repeat ? -theme.getTotalDuration() : beginTime + this.duration);
                        return bvo;
                    }
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter()) && getDuration() > 0) {
            BlendVisualM bvo = new BlendVisualM(path, getDuration(), 0, 0, BlendVisualM.BLEND_TYPE_ACV_FILTER, null);
            bvo.setTimelineRange(beginTime, beginTime + getDuration());
            return bvo;
        }
        return null;
    }

    /**
     * Follows the same rules as toMediaObject, with two differences. File names are padded to five
     * digits, and a mask filter builds a mask blend.
     */
    public M toMediaObjectAlt(ThemeInfo theme) {
        File file;
        if ("png".equalsIgnoreCase(getFilter()) || "image".equalsIgnoreCase(filterType)) {
            file = new File(path, String.format(Locale.getDefault(), "%s%05d.png", imageName, 0));
            if (file.exists() && imageCount > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    if (0 == duration) {
                        duration = imageCount * 100;
                    }
                    long interval = duration / imageCount;
                    SEO seo = new SEO(opts.outWidth, opts.outHeight);
                    int startTime = Math.max(theme.getStartOffset(), beginTime);
                    seo.setTimelineRange(startTime, startTime + duration);

                    for (int i = 0; i < imageCount; i++) {
                        file = new File(path, String.format(Locale.getDefault(), "%s%05d.png", imageName, i));
                        seo.addMediaFilePath(interval * i, file.getAbsolutePath());
                    }
                    seo.setIntrinsicDuration(duration);
                    if (repeat) {
                        seo.setTimelineRange(startTime, -theme.getTotalDuration());
                        seo.setRepeatStartIndex(0);
                    } else {
                        if (repeatStartIndex >= 0) {
                            seo.setRepeatStartIndex(repeatStartIndex);
                            seo.setTimelineRange(startTime, -theme.getTotalDuration());
                            if (repeatEndIndex >= 0)
                                seo.setRepeatEndIndex(repeatEndIndex);
                        }
                    }
                    return seo;
                }

            }
        } else if ("screen".equalsIgnoreCase(getFilter()) || "chroma".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoConfig2 config = new VideoConfig2();
                int duration = EnhanceVideoEditor.getMediaInfo(path, config, null);
                if (duration > 0) {
                    BlendVisualM bvo;
                    if ("chroma".equalsIgnoreCase(getFilter())) {
                        bvo = new BlendVisualM(path, duration, config.getVideoWidth(), config.getVideoHeight(), BlendVisualM.BLEND_TYPE_CHROMA_KEY);
                        bvo.setChromaColor(chromaColor);
                    } else {
                        bvo = new BlendVisualM(path, duration, config.getVideoWidth(), config.getVideoHeight());
                    }
                    bvo.enableForceSW(forceSoftware);
                    bvo.setIntrinsicDuration(Math.max(this.duration, duration));
                    bvo.setTimelineRange(beginTime, repeat ? -theme.getTotalDuration() : beginTime + this.duration);
                    return bvo;
                }
            } else if ("image".equalsIgnoreCase(filterType)) {
                file = new File(path, String.format(Locale.getDefault(), "%s%05d.png", imageName, 0));
                if (file.exists() && imageCount == 1) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        BlendVisualM bvo;
                        String screenPath = new File(path, String.format(Locale.getDefault(), "%s%5d.png", imageName, 0))
                                .getAbsolutePath();

                        if ("chroma".equalsIgnoreCase(getFilter())) {
                            bvo = new BlendVisualM(screenPath, Math.max(duration, 1), opts.outWidth, opts.outHeight,
                                    BlendVisualM.BLEND_TYPE_CHROMA_KEY);
                            bvo.setChromaColor(chromaColor);
                        } else {
                            bvo = new BlendVisualM(screenPath, Math.max(duration, 1), opts.outWidth, opts.outHeight);
                        }
                        bvo.setTimelineRange(beginTime, repeat ? -theme.getTotalDuration() : beginTime + this.duration);
                        return bvo;
                    }
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            if (getDuration() > 0) {
                BlendVisualM bvo = new BlendVisualM(path, getDuration(), 0, 0, BlendVisualM.BLEND_TYPE_ACV_FILTER, null);
                bvo.setTimelineRange(beginTime, beginTime + getDuration());
                return bvo;
            }
        } else if ("mask".equalsIgnoreCase(getFilter())) {
            VideoConfig2 config = new VideoConfig2();
            int duration = EnhanceVideoEditor.getMediaInfo(path, config, null);
            if (duration > 0) {
                BlendVisualM bvo = new BlendVisualM(path, duration, config.getVideoWidth(), config.getVideoHeight(),
                        BlendVisualM.BLEND_TYPE_MASK, maskPath);
                bvo.enableForceSW(forceSoftware);
                bvo.setIntrinsicDuration(Math.max(this.duration, duration));
                bvo.setTimelineRange(beginTime, repeat ? -theme.getTotalDuration() : beginTime + this.duration);
                return bvo;
            }
        }
        return null;
    }

    /**
     * The flag only reaches the video blend and the mask blend.
     */
    public void setForceSoftwareFlag(boolean forceSoftware) {
        this.forceSoftware = forceSoftware;
    }
}
