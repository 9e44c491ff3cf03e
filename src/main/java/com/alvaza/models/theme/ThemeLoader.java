/*
 * Reads a theme folder's config.json and fills a ThemeInfo with its name, cover, background paths,
 * video clips, music, effects, animations and titles. loadTheme reads the text and picks a parser
 * path by the "ver" key. Version 2 and up uses AE fragment layers plus an "rdsetting" block,
 * version 1 uses "ae", "piantou", "middle" and "end" sections, and anything lower uses older key
 * names. Each helper appends to the lists returned by ThemeInfo's getters and resolves relative
 * file names against themeInfo.getDirectory(). Title sections are also rendered to PNG images.
 * loadBlendEffects separately turns BlendEffectObject entries into ThemeEffectInfo entries on the
 * same effects list.
 */
package com.alvaza.models.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.internal.AEDefaultMedia;
import com.alvaza.models.internal.AEFragmentInfoImpl;
import com.alvaza.utils.AEFragmentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeLoader {
    public static int DEFAULT_WIDTH = 480;
    public static int DEFAULT_HEIGHT = 480;
    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    private static ThemeLoader instance;
    public final Matrix matrix;

    private ThemeLoader() {
        matrix = new Matrix();
    }

    public static ThemeLoader getInstance() {
        if (null == instance) {
            instance = new ThemeLoader();
        }
        return instance;
    }


    /**
     * Maps each BlendEffectObject to one ThemeEffectInfo and appends it to the theme's effects. It
     * returns false only for a null list; an empty list adds nothing and returns true. Start and
     * end times are seconds and become whole milliseconds by truncation, so start 1.25 and end 3.5
     * give begin 1250 and duration 2250.
     */
    public boolean loadBlendEffects(ThemeInfo themeInfo, List<BlendEffectObject> effectObjects) {
        if (effectObjects == null)
            return false;
        for (BlendEffectObject effectObject : effectObjects) {
            ThemeEffectInfo ei = new ThemeEffectInfo();
            // The filter is the enum constant's name, so the string compare below matches the
            // CHROMA constant exactly.
            String filter = effectObject.getEffectObjectType().name();
            ei.setFilter(filter);
            // The chroma colour is copied only for the CHROMA type; every other type leaves it at
            // the ThemeEffectInfo default.
            if (TextUtils.equals(filter, BlendEffectObject.EffectObjectType.CHROMA.name())) {
                ei.setChromaColor(effectObject.getChromaColor());
            }
            ei.setBeginTime((int) (effectObject.getStartTime() * 1000));
            ei.setDuration((int) ((effectObject.getEndTime() - effectObject.getStartTime()) * 1000));
            ei.setForceSoftwareFlag(effectObject.isForceSWDecoder());
            ei.setRepeat(effectObject.isRepeat());
            ei.setFilterType(effectObject.getFilterType());
            ei.setPath(effectObject.getMediaPath());
            ei.setMaskPath(effectObject.getMaskMediaPath());
            themeInfo.getEffects().add(ei);
        }
        return true;
    }

    private static String logTag = "alvaza.MVUtil";
    /**
     * Compared against the config's "ver" value: 2 or more takes the newest path, 1 the middle
     * one, and anything lower the oldest.
     */
    private final int VERSION_ONE = 1;
    private final int VERSION_TWO = 2;

    /**
     * Same as the three-argument form, with no callback fired after loading.
     */
    public boolean loadTheme(ThemeInfo themeInfo, String themePath) throws JSONException {
        return loadTheme(themeInfo, null, themePath);
    }

    /**
     * @param themeCallback 主题回调
     */

    public boolean loadTheme(ThemeInfo themeInfo, final ThemeCallback themeCallback, String themePath) throws JSONException {
        // The config is read from themePath, but every asset name inside it is later resolved
        // against themeInfo.getDirectory().
        File root = new File(themePath, "config.json");
        String conf = FileUtils.readTxtFile(root.getAbsolutePath());
        // When the read text is null or empty, the method returns false before touching themeInfo.
        if (TextUtils.isEmpty(conf)) {
            return false;
        }
        // Malformed JSON throws JSONException to the caller, so nothing is parsed and the callback
        // is not fired.
        JSONObject json = new JSONObject(conf);
        // A missing "ver" key yields 0 and so selects the oldest format.
        int ver = json.optInt("ver", 0);

        if (ver >= VERSION_TWO) {
            themeInfo.setName(json.optString("nm"));
            // The asset list is parsed first because loadAeFragment needs it to replace layer
            // paths with existing media files.
            List<AEDefaultMedia> mMedias = parseDefaultMedia(themeInfo.getDirectory(), json.optJSONArray("assets"));
            // The config.json path itself is passed as both the cover and the source for the AE
            // fragment loader.
            loadAeFragment(themeInfo, root.getAbsolutePath(), mMedias); //读取对应路径

            JSONObject rd = json.optJSONObject("rdsetting");
            if (null != rd) {
                // The frame rate defaults to 30 and is rounded to the nearest whole number, so
                // 29.97 becomes 30 and 24.5 becomes 25.
                int fr = (int) Math.round(rd.optDouble("fr", 30));
                themeInfo.setFrameRate(fr);

                // Software decoding is on only when "swDecode" is exactly 1; a missing key reads
                // as 0.
                boolean swDecode = rd.optInt("swDecode") == 1;

                // Each of these three helpers returns at once when its key is absent, so a partial
                // rdsetting block is accepted.
                parseMusicFile(themeInfo, rd.optJSONObject("music"));
                parseEffectsSection(themeInfo, rd.optJSONObject("effects"), ver, swDecode);
                parseBackgroundClips(themeInfo, rd.optJSONArray("background"), ver);
            }
        } else if (ver >= VERSION_ONE) {
            // Unlike the optional "nm" key above, "name" is required here, and its absence throws
            // JSONException.
            themeInfo.setName(json.getString("name"));
            parseAeBackground(themeInfo, json.optJSONObject("ae"));
            // The call order fixes the order of the video list: opening clips, then middle
            // backgrounds, then end clips. The opening sets the start offset and the end sets the
            // total duration.
            parseTimeline(themeInfo, json.optJSONObject("piantou"), true);
            parseBackgrounds(themeInfo, json.optJSONObject("middle"), ver);
            parseTimeline(themeInfo, json.optJSONObject("end"), false);
            parseLegacyMusic(themeInfo, json.optJSONObject("music"));
            parseSound(themeInfo, json.optString("sound"));
        } else {
            // In the oldest format both "lt" and "aet" may set the cover and background paths, and
            // the later "aet" call overwrites whatever "lt" set.
            themeInfo.setName(json.getString("theme"));
            parseAeBackgroundLegacy(themeInfo, json.optJSONObject("lt"));
            parseAeBackgroundLegacy(themeInfo, json.optJSONObject("aet"));
            parseTimeline(themeInfo, json.optJSONObject("piantou"), true);
            parseBackgrounds(themeInfo, json.optJSONObject("mid"), ver);
            parseTimeline(themeInfo, json.optJSONObject("end"), false);
            parseLegacySource(themeInfo, json.optJSONObject("music"));
            parseSound(themeInfo, json.optString("sound"));
        }

        // The callback runs only after a full parse. Any JSONException thrown earlier skips it.
        if (null != themeCallback) {
            themeCallback.onThemeLoaded(themeInfo.getName());
        }
        return true;
    }

    /**
     * Each array entry becomes a clip that is disabled but placed on the timeline. optDouble
     * returns NaN for a missing key and (int) NaN is 0, so a missing begintime or duration gives 0
     * ms. An empty "music" or "src" leaves that field unset, and the clip mode defaults to 0.
     */
    private static void parseBackgroundClips(ThemeInfo themeInfo, JSONArray background, int ver) throws JSONException {
        if (null == background) return;

        for (int i = 0; i < background.length(); i++) {
            // getJSONObject throws when an entry is not an object, which aborts the whole load.
            JSONObject bg = background.getJSONObject(i);
            ThemeVideoInfo videoClip = new ThemeVideoInfo();
            videoClip.setBeginTime((int) (bg.optDouble("begintime") * 1000));
            videoClip.setDuration((int) (bg.optDouble("duration") * 1000));
            videoClip.setEnabled(false);
            videoClip.setTimelineEnabled(true);
            videoClip.setClipMode(bg.optInt("clip"));
            String music = bg.optString("music");
            if (!TextUtils.isEmpty(music)) {
                videoClip.setMusic(new File(themeInfo.getDirectory(), music).getAbsolutePath());
            }
            String src = bg.optString("src");
            if (!TextUtils.isEmpty(src))
                videoClip.setSrc(new File(themeInfo.getDirectory(), src).getAbsolutePath());
            themeInfo.getVideos().add(videoClip);
        }
    }

    /**
     * "fileName" is required. The music starts at 0 and its duration is set to 0, with no trimming
     * taken from the config.
     */
    private void parseMusicFile(ThemeInfo themeInfo, JSONObject music) throws JSONException {
        if (null == music) return;

        File source = new File(themeInfo.getDirectory(), music.getString("fileName"));
        String path = source.getAbsolutePath();
        ThemeMusicInfo musicInfo = new ThemeMusicInfo();
        musicInfo.setBeginTime(0);
        musicInfo.setDuration(0);
        musicInfo.setPath(path);
        themeInfo.getMusics().add(musicInfo);
    }

    @Deprecated
    private void parseLegacyMusic(ThemeInfo themeInfo, JSONObject music) throws JSONException {
        if (null != music) {
            ThemeMusicInfo musicInfo = new ThemeMusicInfo();
            musicInfo.setBeginTime((int) (music.optDouble("begintime") * 1000));
            musicInfo.setDuration((int) (music.optDouble("duration") * 1000));
            musicInfo.setPath(new File(themeInfo.getDirectory(), music.getString("fileName")).getAbsolutePath());
            themeInfo.getMusics().add(musicInfo);
        }
    }

    @Deprecated
    private void parseLegacySource(ThemeInfo themeInfo, JSONObject music) throws JSONException {
        if (null != music) {
            ThemeMusicInfo musicInfo = new ThemeMusicInfo();
            musicInfo.setBeginTime((int) (music.optDouble("begintime") * 1000));
            musicInfo.setDuration((int) (music.optDouble("duration") * 1000));
            musicInfo.setPath(new File(themeInfo.getDirectory(), music.getString("src")).getAbsolutePath());
            themeInfo.getMusics().add(musicInfo);
        }
    }


    /**
     * The cover is set to the config path before loading, so it stays set even when the fragment
     * fails. The loaded fragment must be an AEFragmentInfoImpl for the casts, and splitLayers runs
     * before getLayers is read. Each layer's path, after any default-media replacement, is
     * collected in layer order. An InvalidArgumentException is printed and leaves the background
     * paths unchanged.
     */
    private void loadAeFragment(ThemeInfo themeInfo, String root, List<AEDefaultMedia> mMedias) {
        themeInfo.setCover(root);
        try {
            final AEFragmentInfo aeFragInfo = AEFragmentUtils.loadSync(root);
            ((AEFragmentInfoImpl) aeFragInfo).splitLayers();
            List<AEFragmentInfo.LayerInfo> allLayers = ((AEFragmentInfoImpl) aeFragInfo).getLayers();
            // A null or empty layer list leaves the theme's background paths as they were.
            if (null != allLayers && allLayers.size() != 0) {
                int bgLen = allLayers.size();
                List<String> bgArray = new ArrayList<>();
                for (int i = 0; i < bgLen; i++) {
                    AEFragmentInfo.LayerInfo info = allLayers.get(i);
                    // Layers keep the paths the fragment loader gave them unless a matching
                    // default media entry replaces them.
                    if (mMedias != null) {
                        applyDefaultMedia(info, themeInfo.getDirectory(), mMedias);
                    }
                    bgArray.add(info.getPath());
                }
                themeInfo.setBackgroundPaths(bgArray);
            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first media entry whose name equals the layer's ref id and stops there; a layer
     * with no match keeps its path. If the media path is missing on disk, every "images/" segment
     * is removed and the check is repeated. For example, dir/images/img_0.png becomes
     * dir/img_0.png. If that is still missing, the path falls back to the theme directory plus the
     * layer's name.
     */
    private void applyDefaultMedia(AEFragmentInfo.LayerInfo info, String directory, List<AEDefaultMedia> medias) {
        for (AEDefaultMedia media : medias) {
            if (!info.getRefId().equals(media.getName())) {
                continue;
            }
            String path = media.getPath();
            if (!FileUtils.isExist(path)) {
                if (path.contains("images/"))
                    path = path.replace("images/", "");

            }
            // This check runs again because the "images/" removal may have produced an existing
            // path.
            if (FileUtils.isExist(path)) {
                info.setPath(path);
            } else
                info.setPath(new File(directory, info.getName()).getAbsolutePath());
            break;
        }
    }

    /**
     * Builds one AEDefaultMedia per asset from "id" and the directory joined with "u" and "p" run
     * together. For example, "images/" plus "img_0.png" gives dir/images/img_0.png. Missing "w" or
     * "h" read as 0, and a null array gives an empty list rather than null.
     */
    private List<AEDefaultMedia> parseDefaultMedia(String directory, JSONArray assets) throws JSONException {
        List<AEDefaultMedia> medias = new ArrayList<>();
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject json = assets.getJSONObject(i);
            AEDefaultMedia aeDefaultMedia = new AEDefaultMedia(json.optString("id"), new File(directory, json.optString("u") + json.optString("p")).getAbsolutePath());
            aeDefaultMedia.setHeight(json.optInt("h"));
            aeDefaultMedia.setWidth(json.optInt("w"));
            medias.add(aeDefaultMedia);
        }
        return medias;
    }


    @Deprecated
    private void parseAeBackground(ThemeInfo themeInfo, JSONObject json) {
        // ae
        if (json == null) return;
        String data = json.optString("data");

        if (!TextUtils.isEmpty(data))
            themeInfo.setCover(new File(themeInfo.getDirectory(), data).getAbsolutePath());

        JSONArray bgArray = json.optJSONArray("bgArray");
        if (null == bgArray) bgArray = json.optJSONArray("aeNoneEdit");
        if (bgArray != null) {
            List<String> bgArrayList = new ArrayList<>();
            for (int i = 0; i < bgArray.length(); i++) {
                // optString gives "" for a missing or null entry, which resolves to the theme
                // directory itself.
                bgArrayList.add(new File(themeInfo.getDirectory(), bgArray.optString(i)).getAbsolutePath());
            }
            themeInfo.setBackgroundPaths(bgArrayList);
        }
    }

    @Deprecated
    private void parseAeBackgroundLegacy(ThemeInfo themeInfo, JSONObject json) {
        if (json == null) return;

        String data = json.optString("data");
        if (!TextUtils.isEmpty(data))
            themeInfo.setCover(new File(themeInfo.getDirectory(), data).getAbsolutePath());
        JSONArray bgArray = json.optJSONArray("bgArry");
        if (bgArray != null) {
            List<String> arrayList = new ArrayList<>();
            for (int i = 0; i < bgArray.length(); i++) {
                arrayList.add(new File(themeInfo.getDirectory(), bgArray.optString(i)).getAbsolutePath());
            }
            themeInfo.setBackgroundPaths(arrayList);
        }
    }

    /**
     * The sound starts at 0 with duration -1. An empty string, which optString returns for a
     * missing key, adds nothing.
     */
    private void parseSound(ThemeInfo themeInfo, String sound) throws JSONException {
        if (!TextUtils.isEmpty(sound)) {
            ThemeMusicInfo musicInfo = new ThemeMusicInfo();
            musicInfo.setBeginTime(0);
            musicInfo.setDuration(-1);
            musicInfo.setPath(new File(themeInfo.getDirectory(), sound).getAbsolutePath());
            themeInfo.getMusics().add(musicInfo);
        }
    }

    /**
     * Parses the opening section when timelineEnabled is true and the end section when it is
     * false. Every video needs begintime, duration, src and music, or a JSONException aborts the
     * load. Clip and title durations add up in milliseconds: clips of 2.5 s and 1.5 s plus a 3 s
     * title give 7000. The opening stores that sum as the start offset and the end stores it as
     * the total duration. A missing section sets neither.
     */
    private void parseTimeline(ThemeInfo themeInfo, JSONObject piantou, boolean timelineEnabled) throws JSONException {
        if (null == piantou) return;

        int vduration = 0;
        JSONArray array = piantou.optJSONArray("video");
        if (null != array) {
            int videos = array.length();
            for (int i = 0; i < videos; i++) {
                JSONObject video = array.getJSONObject(i);
                ThemeVideoInfo ti = new ThemeVideoInfo();
                ti.setBeginTime((int) (video.getDouble("begintime") * 1000));
                ti.setDuration((int) (video.getDouble("duration") * 1000));
                vduration += ti.getDuration(); // 时长
                ti.setSrc(new File(themeInfo.getDirectory(), video.getString("src")).getAbsolutePath());
                ti.setMusic(new File(themeInfo.getDirectory(), video.getString("music")).getAbsolutePath());
                // Opening clips are enabled and end clips are not, so the same flag drives both
                // the enabled state and which total is set.
                ti.setEnabled(timelineEnabled);
                themeInfo.getVideos().add(ti);
            }
        }

        JSONArray titles = piantou.optJSONArray("titles");
        // All titles of a section go into one ThemeTitleInfo. Its duration comes from the section's own
        // "duration" key, which is required. Mode is 0 for the opening and 2 for the end.
        if (null != titles && titles.length() > 0) {
            ThemeTitleInfo title = new ThemeTitleInfo();
            title.setDuration((int) (piantou.getDouble("duration") * 1000));
            title.setMode(timelineEnabled ? 0 : 2);
            parseTitles(themeInfo, titles, title);
            themeInfo.getTitles().add(title);
            vduration += title.getDuration();
        }

        // The end section's total counts only the end section's own clips and titles, not the
        // opening or middle parts.
        if (timelineEnabled) {
            themeInfo.setStartOffset(vduration);
        } else {
            themeInfo.setTotalDuration(vduration);
        }
    }

    /**
     * The effect list is nested as rdsetting.effects.effects, and this reads the inner array from
     * the outer object.
     */
    private void parseEffectsSection(ThemeInfo themeInfo, JSONObject rd, int ver, boolean swDecode) throws JSONException {
        if (null == rd) return;

        JSONArray effects = rd.optJSONArray("effects");
        parseEffectList(themeInfo, effects, swDecode);
    }

    @Deprecated
    private void parseBackgrounds(ThemeInfo themeInfo, JSONObject middle, int ver) throws JSONException {
        if ( null != middle ) {
            JSONArray background = middle.optJSONArray("backgrounds");
            for (int i = 0; background != null && i < background.length(); i++) {
                JSONObject bg = background.getJSONObject(i);
                ThemeVideoInfo videoClip = new ThemeVideoInfo();
                videoClip.setBeginTime((int) (bg.optDouble("begintime") * 1000));
                videoClip.setDuration((int) (bg.optDouble("duration") * 1000));
                videoClip.setEnabled(false);
                videoClip.setTimelineEnabled(true);
                videoClip.setClipMode(bg.optInt("clip"));
                String music = bg.optString("music");
                if (!TextUtils.isEmpty(music))
                    videoClip.setMusic(new File(themeInfo.getDirectory(), music).getAbsolutePath());
                String src = bg.optString("src");
                if (!TextUtils.isEmpty(src))
                    videoClip.setSrc(new File(themeInfo.getDirectory(), src).getAbsolutePath());
                themeInfo.getVideos().add(videoClip);
            }

            JSONArray animation = middle.optJSONArray("animations");
            for (int i = 0; animation != null && i < animation.length(); i++) {
                // optJSONObject returns null for an entry that is not an object, and that null is
                // passed straight to parse.
                ThemeAnimationInfo info = ThemeAnimationInfo.parse(animation.optJSONObject(i));
                if (null != info) {
                    themeInfo.getAnimations().add(info);
                }
            }

            JSONArray effects = middle.optJSONArray("effects");
            if (null != effects) {
                parseEffectListLegacy(themeInfo, effects, ver);
            }
            JSONObject acv = middle.optJSONObject("acv");
            if (acv != null) {
                // "filter" is required here, outside the try, so its absence throws out of the
                // whole load.
                String filter = acv.getString("filter");
                if (!TextUtils.isEmpty(filter)) {
                    // Any failure while reading the acv fields is swallowed, so an incomplete acv
                    // block simply adds no effect.
                    try {
                        if ("acv".equalsIgnoreCase(filter)) {
                            ThemeEffectInfo ei = new ThemeEffectInfo();
                            ei.setFilter(filter);
                            ei.setBeginTime((int) (acv.getDouble("begintime") * 1000));
                            ei.setDuration((int) (acv.getDouble("duration") * 1000));
                            ei.setPath(new File(themeInfo.getDirectory(), acv.getString("src")).getAbsolutePath());
                            themeInfo.getEffects().add(ei);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Each effect needs a "filter" string. Its absence throws outside the try and stops the load,
     * while an empty filter just skips that entry. Missing begintime, duration or png fields throw
     * inside the try, which drops only that effect. Every effect gets the section's
     * software-decode flag.
     */
    private void parseEffectList(ThemeInfo themeInfo, JSONArray effects, final boolean swDecode) throws JSONException {
        if (null == effects ) return;

        for (int i = 0; i < effects.length(); i++) {
            JSONObject effect = effects.getJSONObject(i);
            String filter = effect.getString("filter");
            if (TextUtils.isEmpty(filter)) continue;

            try {
                ThemeEffectInfo ei = new ThemeEffectInfo();
                ei.setFilter(filter);
                ei.setForceSoftwareFlag(swDecode);
                ei.setBeginTime((int) (effect.getDouble("begintime") * 1000));
                double duration = effect.getDouble("duration");
                ei.setDuration((int) (duration * 1000));
                ei.setRepeat(effect.optInt("repeat") == 1);
                ei.setFilterType(effect.optString("filterType"));
                String path = effect.optString("fileName");
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(themeInfo.getDirectory(), path);
                    // A zero or negative duration with a file present is replaced by the media's
                    // own length in seconds. For example, duration 0 and a 4.2 s file give 4200
                    // ms; a probe result of 0 or less keeps the original value.
                    if (duration <= 0) {
                        double dur = VirtualVideo.getMediaInfo(file.getAbsolutePath(), null);
                        if (dur > 0)
                            ei.setDuration((int) (dur * 1000));
                    }
                    ei.setPath(file.getAbsolutePath());
                }
                // Image-sequence effects need "images" and "imageName". The repeat start and end
                // indexes default to -1 when absent, while "screen" reads the same two fields as
                // optional.
                if ("png".equalsIgnoreCase(filter)) {
                    ei.setImageCount(effect.getInt("images"));
                    ei.setImageName(effect.getString("imageName"));
                    ei.setRepeatStartIndex(effect.optInt("lastRepeat", -1));

                    int repeatEndIndex = effect.optInt("repeattoimage", -1);
                    ei.setRepeatEndIndex(repeatEndIndex);
                } else if ("screen".equalsIgnoreCase(filter)) {
                    ei.setImageCount(effect.optInt("images"));
                    ei.setImageName(effect.optString("imageName"));
                }
                themeInfo.getEffects().add(ei);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like parseEffectList but never probes media length and sets no software-decode flag.
     * Version 1 reads the file from "fileName". Version 0 reads the file from "path" and the mask
     * from "src".
     */
    private void parseEffectListLegacy(ThemeInfo themeInfo, JSONArray effects, int ver) throws JSONException {
        for (int i = 0; effects != null && i < effects.length(); i++) {
            JSONObject effect = effects.getJSONObject(i);
            String filter = effect.getString("filter");
            if (TextUtils.isEmpty(filter)) continue;
            try {
                ThemeEffectInfo ei = new ThemeEffectInfo();
                ei.setFilter(filter);
                ei.setBeginTime((int) (effect.getDouble("begintime") * 1000));
                ei.setDuration((int) (effect.getDouble("duration") * 1000));
                ei.setRepeat(effect.optInt("repeat") == 1);
                ei.setFilterType(effect.optString("filterType"));
                if (ver >= VERSION_ONE) {
                    String path = effect.optString("fileName");
                    if (!TextUtils.isEmpty(path))
                        ei.setPath(new File(themeInfo.getDirectory(), path).getAbsolutePath());
                } else {
                    String path = effect.optString("path");
                    if (!TextUtils.isEmpty(path))
                        ei.setPath(new File(themeInfo.getDirectory(), path).getAbsolutePath());
                    String src = effect.optString("src");
                    if (!TextUtils.isEmpty(src))
                        ei.setMaskPath(new File(themeInfo.getDirectory(), src).getAbsolutePath());
                }
                if ("png".equalsIgnoreCase(filter)) {
                    ei.setImageCount(effect.getInt("images"));
                    ei.setImageName(effect.getString("imageName"));
                    ei.setRepeatStartIndex(effect.optInt("lastRepeat", -1));
                    int repeatEndIndex = effect.optInt("repeattoimage", -1);
                    ei.setRepeatEndIndex(repeatEndIndex);
                } else if ("screen".equalsIgnoreCase(filter)) {
                    ei.setImageCount(effect.optInt("images"));
                    ei.setImageName(effect.optString("imageName"));
                }
                themeInfo.getEffects().add(ei);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every title needs title, fontname, fontsize, begintime, duration, x, y, w and h, and a
     * missing key throws. The declared w becomes the minimum image width before renderTitle
     * replaces both width and height with the rendered size. An animation's "begintime" is
     * optional and becomes 0 through the NaN cast, but "time", "start" and "end" are required.
     */
    private void parseTitles(ThemeInfo themeInfo, JSONArray titles, ThemeTitleInfo info) throws JSONException {
        for (int j = 0; j < titles.length(); j++) {
            ThemeTitleInfo.TitleText item = new ThemeTitleInfo.TitleText();
            JSONObject title = titles.getJSONObject(j);
            item.setTitle(title.getString("title"));
            item.setFont(title.getString("fontname"), title.getInt("fontsize"));
            item.setBeginTime((int) (title.getDouble("begintime") * 1000));
            item.setDuration((int) (title.getDouble("duration") * 1000));
            item.setBounds(title.getInt("x"), title.getInt("y"), title.getInt("w"), title.getInt("h"), false);

            // render title to image
            renderTitle(new File(themeInfo.getDirectory()), item);

            JSONArray animations = title.optJSONArray("animations");
            if (animations != null && animations.length() > 0) {
                List<ThemeTitleInfo.TitleAnimation> list = new ArrayList<ThemeTitleInfo.TitleAnimation>();
                for (int a = 0; a < animations.length(); a++) {
                    JSONObject b = animations.getJSONObject(a);
                    ThemeTitleInfo.TitleAnimation tb = new ThemeTitleInfo.TitleAnimation();
                    tb.setBeginTime((int) (b.optDouble("begintime") * 1000));
                    tb.setDuration((int) (b.getDouble("time") * 1000));
                    // The title is rendered above, so its bounds are now the image's size.
                    tb.setFrameSize(item.getMaxWidth(), item.getMaxHeight());
                    JSONObject s = b.getJSONObject("start");
                    if (s != null) {
                        ThemeTitleInfo.TitleKeyframe sf = new ThemeTitleInfo.TitleKeyframe();
                        // The keyframe's maximum size is never smaller than the rendered title
                        // image.
                        parseKeyframe(sf, s, item.getMaxWidth(), item.getMaxHeight());
                        tb.setStart(sf);
                    }

                    JSONObject e = b.getJSONObject("end");
                    if (e != null) {
                        ThemeTitleInfo.TitleKeyframe ef = new ThemeTitleInfo.TitleKeyframe();
                        parseKeyframe(ef, e, item.getMaxWidth(), item.getMaxHeight());
                        tb.setEnd(ef);
                    }
                    // Animations are attached only after they are parsed, so renderTitle, which
                    // ran earlier, found none to resize.
                    list.add(tb);
                }
                item.setAnimations(list);
            }
            info.addText(item);
        }
    }

    /**
     * The image is named from the title text's hash and its x and y. Any existing file with that
     * name is deleted and written again. The image is white text centred on a cleared transparent
     * bitmap. A failed write is only printed, and the image path stays set either way.
     */
    private void renderTitle(File directory, ThemeTitleInfo.TitleText item) {
        String cacheName = String.format("title_%d_%d_%d.png", item.getTitle().hashCode(), item.getX(), item.getY());
        File imagefile = new File(directory.toString(), cacheName);
        item.setImagePath(imagefile.getAbsolutePath());
        if (imagefile.exists()) imagefile.delete();

        // The width is the larger of the declared width and the widest line. With w 200 and lines
        // measuring 180.4 and 250.6, it comes to 251.
        int width = item.getMaxWidth();

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(item.getFontSize());

        // get maximum line width.
        String[] titles = item.getTitle().split("\n");
        for (int i = 0; i < titles.length; i++) {
            width = Math.max(Math.round(paint.measureText(titles[i])), width);
        }
        // A line spacing of multiplier 1 and extra 0 keeps the layout height equal to the font's
        // natural line height times the line count.
        DynamicLayout textLayout = new DynamicLayout(item.getTitle(), paint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        Bitmap bitmap = Bitmap.createBitmap(width, textLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        textLayout.draw(canvas);
        // The bounds keep x and y but take the rendered width and height, which later animation
        // frame sizes read.
        item.setBounds(item.getX(), item.getY(), width, textLayout.getHeight(), false);

        if (null != item.getAnimations() && item.getAnimations().size() > 0) {
            for (ThemeTitleInfo.TitleAnimation animation : item.getAnimations()) {
                animation.setFrameSize(width, textLayout.getHeight());
            }
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imagefile);
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The bitmap is recycled in every case, because only the file on disk is used
            // afterwards.
            bitmap.recycle();
        }
    }

    /**
     * Every key is required as an int, and a missing one throws out of the whole load. The maximum
     * size is the larger of the keyframe's own size and the rendered image, so w 100 against an
     * image 251 wide gives a maxWidth of 251.
     */
    private void parseKeyframe(ThemeTitleInfo.TitleKeyframe sf, JSONObject s, int maxWidth, int maxHeight)
            throws JSONException {
        sf.scale = s.getInt("scale");
        sf.alpha = s.getInt("alpha");

        sf.x = s.getInt("x");
        sf.y = s.getInt("y");

        sf.width = s.getInt("w");
        sf.height = s.getInt("h");
        sf.maxWidth = Math.max(s.getInt("w"), maxWidth);
        sf.maxHeight = Math.max(s.getInt("h"), maxHeight);
    }


}
