/*
 * Holds an editable timeline of scenes, music, subtitles, captions, effects, dewatermark regions,
 * AE fragments and custom drawings, and turns it into editor media objects for three consumers: a
 * preview view, a snapshot editor and an export editor. The preview path runs
 * build(VirtualVideoView) → fillView. Snapshots run getSnapshot → buildEditor → prepareEditor →
 * fillEditor. Export runs export → doExport, then either a file copy or doSave. Both fill methods
 * size previewSize, build scene visuals, prepend background media, collect AE fragments, wrap
 * drawings and fragments in one CustomDrawM, then add effects, subtitles, blends and audio. The
 * model lists are shared state that reset() recycles and clears, and a bound preview
 * (playbackBound) makes export throw on the same object.
 */
package com.alvaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.exception.InvalidStateException;
import com.alvaza.exception.SnapshotOnMainThreadException;
import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.internal.editor.EditorHost;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.CustomDrawM;
import com.alvaza.internal.editor.modal.FilterHolder;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.listener.ExportListener;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.VideoConfig;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.VisualFilterInterface;
import com.alvaza.models.Watermark;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.AEFragmentInfoImpl;
import com.alvaza.models.internal.EffectResource;
import com.alvaza.models.internal.MosaicLayer;
import com.alvaza.models.internal.MusicParams;
import com.alvaza.models.internal.RenderableTimeLine;
import com.alvaza.models.theme.ThemeInfo;
import com.alvaza.models.theme.ThemeLoader;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.AeFragmentTimelineHandler;
import com.alvaza.utils.aefragment.BuildHelper;
import com.alvaza.utils.aefragment.CanvasDrawer;
import com.alvaza.utils.aefragment.CaptionEffectBuilder;
import com.alvaza.utils.aefragment.EditorSceneBuilder;
import com.alvaza.utils.aefragment.MediaFileHelper;
import com.alvaza.utils.aefragment.MediaObjectBuilder;
import com.alvaza.utils.aefragment.RenderContext;
import com.alvaza.utils.aefragment.SingleMediaExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 虚拟视频<br>
 * 提供预览、生成的处理类
 */
public final class VirtualVideo implements VisualFilterInterface {
	/**
	 * 参数错误
	 */
	public static final int WHAT_INVALID_PARAM = -4;
	public static final int WHAT_INVALID_OPERATION = -2;
	/**
	 * 核心调用失败
	 */
	public static final int WHAT_CORE_API_CALL_FAILED = -7;
	/**
	 * With no media in the timeline, the preview animation cannot be played
	 */
	public static final int WHAT_EDITOR_NO_MEDIA = -9;
	/**
	 * 核心没有初始化
	 */
	public static final int WHAT_EDITOR_NO_INITIALIZED = -10;
	public static final int WHAT_CODE_BUILD_FAILED = -11;
	public static final int WHAT_CODE_UNKNOWN = -101;

	/**
	 * doSave passes any editor return below RESULT_SUCCESS straight to ExportListener.onExportEnd,
	 * so these result values reach callers unchanged; note that these are static but not final.
	 */
	public static int RESULT_CORE_ERROR_UNKNOWN = -257;
	public static int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
	public static int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
	public static int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
	public static int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
	public static int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
	public static int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
	public static int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
	public static int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
	public static int RESULT_CORE_ERROR_LOW_DISK = -281;
	public static int RESULT_EDITOR_NO_MEDIA = -9;
	public static final int RESULT_APPVERIFY_ERROR = -2002;
	public static int RESULT_SUCCESS = 0;
	public static int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
	/**
	 * @deprecated 使用{@link VirtualVideo#RESULT_EXPORT_CANCEL}代替
	 */
	@Deprecated
	public static int RESULT_SAVE_CANCEL = -8;
	/**
	 * 导出的时候，被取消了
	 */
	public static int RESULT_EXPORT_CANCEL = -8;
	/**
	 * Listed in OnInfoListener's javadoc as possible what values of onInfo.
	 */
	public static int INFO_WHAT_GET_VIDEO_HIGHTLIGHTS = 201;
	public static final int INFO_WHAT_RESTART_WHILE_AUTO_REPEAT = 202;

	public static final int INFO_WHAT_PLAYBACK_PREPARING = 0x2;
	public static final int INFO_WHAT_PLAYBACK_FPS = 0x3;
	/**
	 * 第一帧回调消息
	 */
	public static final int INFO_WHAT_PLAYBACK_FIRST_FRAME = 0x4;

	/**
	 * User drawings; addCustomDrawObjects merges their groups and audio into the build and paints
	 * them through the single customDraw renderer, and clone copies them.
	 */
	private List<CustomDrawObject> customDraws;
	/**
	 * Decides whether theme and blend objects go before or after subtitle effects in fillView and
	 * fillEditor, and which anchor findVisualObject returns; reset puts it back to true.
	 */
	private boolean titlingAndSpEffectEnabled;
	/**
	 * Passed to BuildHelper on each build; the music filter and original mix factor setters walk
	 * its entries, and reset recycles them.
	 */
	private List<VideoObject> videoObjects;
	/**
	 * music
	 */
	private List<AudioObject> musicObjects;
	/**
	 * audio
	 */
	private List<AudioObject> audioObjects;
	/**
	 * One Music wrapper per AudioObject registered by addMusic, whether the audio went to
	 * musicObjects or audioObjects; used for cadence analysis, export extraction and
	 * setMusicFilter.
	 */
	private List<Music> musicList;
	private List<Watermark> watermarks;

	/**
	 * Index from EffectType to the resources added by addEffect(EffectType, ...), kept only so
	 * clearEffect(EffectType) can find them again in effectResources.
	 */
	private Map<EffectType, List<EffectResource>> effectsByType;
	/**
	 * Index from EffectInfo.getKey() to resources added by addEffect(EffectInfo), used the same
	 * way by clearEffect(EffectInfo).
	 */
	private Map<Integer, List<EffectResource>> effectsByKey;
	/**
	 * Master list of every added effect resource; it is converted into AnimationEffects on each
	 * fill and by updateEffects, and clone copies it without the two indexes.
	 */
	private List<EffectResource> effectResources;
	/**
	 * 动画特效
	 */
	private List<AnimationEffects> animationEffects;
	/**
	 * 去水印特效
	 */
	private List<AnimationEffects> dewatermarkEffects;
	/**
	 * Ordered scenes; their durations summed give the timeline length, and their order sets the
	 * start offsets in collectSceneAeFragments.
	 */
	private List<Scene> scenes;
	/**
	 * Subtitles drawn as subtitle effects; entries applied by mask go to maskedSubtitles instead
	 * and become blend layers.
	 */
	private List<CaptionLiteObject> subtitles;
	private List<CaptionLiteObject> maskedSubtitles;
	/**
	 * Multi-item captions; updateCaption binds each to a path-keyed map of SEO lists that
	 * unbindCaption later tears down.
	 */
	private List<CaptionObject> captions;

	/**
	 * Each mosaic or blur entry becomes a MosaicLayer blend layer in blendObjects, and each
	 * watermark-type entry becomes an AnimationEffects in dewatermarkEffects.
	 */
	private List<DewatermarkObject> dewatermarks;
	/**
	 * Blend layers rebuilt from dewatermarks on every fill, and edited one at a time by
	 * updateDewatermark and unbindDewatermark.
	 */
	private List<BlendVisualM> blendObjects;
	/**
	 * Blend effects loaded into an empty ThemeInfo only when mvId is 0; setMV and reset clear
	 * them.
	 */
	private List<BlendEffectObject> mvEffects;
	/**
	 * Media produced from the current theme in addSceneObjects; applyMvFilters pushes filters to
	 * them and findVisualObject uses them as insertion anchors.
	 */
	private List<M> mvObjects;
	/**
	 * Current filter list; it is never replaced, only cleared and refilled, so getFilterList
	 * callers see later changes.
	 */
	private List<VisualFilterConfig> filterConfigs;
	private Trailer trailer;
	private Watermark watermark;
	/**
	 * Subtitle effects for the built timeline plus those added by updateCaption and
	 * updateSubtitleObject; removal goes through removeSubtitleEffect or unbindCaption.
	 */
	private List<SEO> subtitleEffects;
	private CaptionEffectBuilder captionHelper;
	/**
	 * Export length in milliseconds, set by setExportDuration and passed to BuildHelper and
	 * SingleMediaExtractor; 0 until set.
	 */
	private int exportDuration = 0;
	/**
	 * Theme id; 0 means no theme, in which case addSceneObjects builds an empty theme holding only
	 * mvEffects.
	 */
	private int mvId = 0;
	private boolean mvMusicRemoved = false;
	private boolean mvFilterEnabled;

	/**
	 * Noise suppression level, 0 to 3 as enforced by setAudioNsLevel, handed to the export editor
	 * and the view.
	 */
	private int audioNsLevel;
	/**
	 * Recycled by reset and cleared by buildVisualObjects.
	 */
	private List<M> mediaObjects = new ArrayList<M>();
	/**
	 * Scene visuals gathered by the current fill; createSceneTransitions builds transitions from
	 * them.
	 */
	private List<VisualM> visualObjects = new ArrayList<VisualM>();

	/**
	 * When set, doExport renders its view to a file and uses that as the watermark instead of the
	 * plain watermark field.
	 */
	private WatermarkBuilder watermarkBuilder;
	/**
	 * 背景媒体,可以是视频或照片
	 */
	private List<MediaObject> backgroundMedia = new ArrayList<MediaObject>();

	private VirtualVideoView currentView;
	/**
	 * Set at the end of fillView and cleared by reset; export throws while it is true.
	 */
	private boolean playbackBound;
	private float previewAspectRatio = 0.0f;
	/**
	 * Shared output size, seeded as (longest edge, 0) or (width, height) before
	 * getMediaObjectOutSize, then read back as the canvas size by subtitles, watermarks and export
	 * (doExport copies it into the VideoConfig).
	 */
	private Size previewSize = new Size(0, 0);
	/**
	 * Editor used only for export; released after each export ends, by cancel paths and by reset.
	 */
	private EnhanceVideoEditor exportEditor;
	/**
	 * Editor used only for snapshots; built lazily by getSnapshot and reused until reset.
	 */
	private EnhanceVideoEditor editor;
	private AeFragmentTimelineHandler aeTimelineHandler;
	/**
	 * AE fragments for the next build: user-added ones, the theme fragment from the callback, and
	 * per-scene fragments appended by collectSceneAeFragments.
	 */
	private List<AEFragTimeLine> aeFragments = new ArrayList<AEFragTimeLine>();
	/**
	 * Single renderer painting all custom drawings and AE fragments, created by
	 * addCustomDrawObjects when either exists.
	 */
	private CustomDrawM customDraw;
	/**
	 * Gives the drawing helpers access to the view and the customDraw renderer.
	 */
	private final RenderContext renderContext;
	private final MusicParams musicParams;

	/**
	 * Logs but does not throw when AlvaZa is uninitialized; the build, snapshot and export paths
	 * check again and fail there.
	 */
	public VirtualVideo() {
		if (!AlvaZa.isInitialized()) {
			LogUtil.e("VirtualVideo", "AlvaZa  not be initialized....");
		}
		customDraws = new ArrayList<CustomDrawObject>();
		titlingAndSpEffectEnabled = true;
		videoObjects = new ArrayList<VideoObject>();
		musicObjects = new ArrayList<AudioObject>();
		audioObjects = new ArrayList<AudioObject>();
		musicList = new ArrayList<Music>();

		watermarks = new ArrayList<Watermark>();
		effectsByType = new HashMap<EffectType, List<EffectResource>>();
		effectsByKey = new HashMap<Integer, List<EffectResource>>();
		effectResources = new ArrayList<EffectResource>();
		animationEffects = new ArrayList<AnimationEffects>();
		dewatermarkEffects = new ArrayList<AnimationEffects>();
		scenes = new ArrayList<Scene>();
		subtitles = new ArrayList<CaptionLiteObject>();
		maskedSubtitles = new ArrayList<CaptionLiteObject>();
		captions = new ArrayList<CaptionObject>();
		dewatermarks = new ArrayList<DewatermarkObject>();
		mvEffects = new ArrayList<BlendEffectObject>();
		mvId = 0;
		mvMusicRemoved = false;
		filterConfigs = new ArrayList<VisualFilterConfig>();
		subtitleEffects = new ArrayList<SEO>();
		captionHelper = new CaptionEffectBuilder();

		aeTimelineHandler = new AeFragmentTimelineHandler();
		blendObjects = new ArrayList<BlendVisualM>();
		renderContext = new RenderContext(this);
		musicParams = new MusicParams();
	}

	/**
	 * 是否 启用手动添加的动画特效和挂件效果
	 *
	 * @param enableTitlingAndSpEffectOuter true 启用 默认启用;false 禁用
	 */
	public void setEnableTitlingAndSpEffectOuter(boolean enableTitlingAndSpEffectOuter) {
		titlingAndSpEffectEnabled = enableTitlingAndSpEffectOuter;
	}

	/**
	 * 返回 是否 启用手动添加的动画特效和挂件效果
	 */
	public boolean isEnableTitlingAndSpEffectOuter() {
		return titlingAndSpEffectEnabled;
	}

	/**
	 * 是否支持动态滤镜<br>
	 * 配合{@link #setMV(int)}生效
	 */
	public boolean isMVFilterEnabled() {
		return mvFilterEnabled;
	}

	/**
	 * 是否支持动态滤镜<br>
	 *
	 * @param enable
	 * @return
	 */
	public VirtualVideo setMVFilterEnabled(boolean enable) {
		this.mvFilterEnabled = enable;
		return this;
	}

	/**
	 * Get the duration of the current timeline<br>
	 * Unit: second
	 *
	 * @return Returns the timeline duration.
	 */
	public float getDuration() {
		// Sums scene durations in seconds; addSceneObjects uses it to stretch theme music that has
		// no timeline range.
		return EditorSceneBuilder.sumSceneDuration(scenes);
	}

	/**
	 * Add background music to the current timeline<br>
	 *
	 * @param musicPath : Music path
	 * @param musicFrom : Music start time, unit: second
	 * @param musicTo   : Music end time, unit: second
	 * @param mixFactor EffectsRange :[0,100]
	 * @throws InvalidArgumentException If the music source is invalid, throw an exception
	 */
	public Music addMusic(String musicPath, float musicFrom, float musicTo, int mixFactor) throws InvalidArgumentException {
		return addMusic(musicPath, musicFrom, musicTo, mixFactor, MusicFilterType.MUSIC_FILTER_NORMAL);

	}

	/**
	 * Add background music to the current timeline<br>
	 *
	 * @param musicPath :Music path
	 * @param musicFrom :Music start time, unit: second
	 * @param musicTo   :Music end time, unit: second
	 * @param mixFactor 取值范围[0,100], 为背景音乐与原音轨的混合因子 <br>
	 * @throws InvalidArgumentException If the music source is invalid, throw an exception
	 */

	public Music addMusic(String musicPath, float musicFrom, float musicTo, int mixFactor, MusicFilterType type) throws InvalidArgumentException {
		// musicFrom/musicTo become the trim range inside the file, while the timeline range stays
		// 0..0, which addMusic(Music, boolean) accepts as unset placement.
		return buildMusic(musicPath, musicFrom, musicTo, 0, 0, mixFactor, 1, type, 0, false);
	}

	public Music addMusic(String musicPath, float musicFrom, float musicTo, int mixFactor, MusicFilterType type, float rate) throws InvalidArgumentException {
		return buildMusic(musicPath, musicFrom, musicTo, 0, 0, mixFactor, 1, type, rate, false);
	}

	public Music addMusic(String musicPath, float musicFrom, float musicTo, int mixFactor, float speed,
						  boolean fade) throws InvalidArgumentException {
		// The floats here are timeline positions, not trim points, because the delegated overload
		// passes them to setTimelineRange.
		return addMusic(musicPath, musicFrom, musicTo, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, fade);
	}

	/**
	 * @param musicPath 音乐路径
	 * @param musicFrom timeline start, unit: second
	 * @param musicTo   timeline end, unit: second
	 * @param mixFactor 取值范围[0,100], 为背景音乐与原音轨的混合因子 <br>
	 * @param speed     音乐速度
	 * @param type      音效类型
	 * @param fade      为true，添加到 background audio
	 * @return
	 * @throws InvalidArgumentException
	 */
	public Music addMusic(String musicPath, float musicFrom, float musicTo, int mixFactor, float speed,
						  MusicFilterType type, boolean fade) throws InvalidArgumentException {
		// Unlike the overloads above, musicFrom/musicTo set the timeline range and the trim range
		// stays 0..0.
		return buildMusic(musicPath, 0, 0, musicFrom, musicTo, mixFactor, speed, type, 0, fade);
	}

	public Music addMusic(String musicPath, float musicFrom, float musicTo, float musicPosition, float position2, int mixFactor,
						  float speed, boolean fade) throws InvalidArgumentException {
		// The only overload that sets both ranges: musicFrom/musicTo trim the file and
		// musicPosition/position2 place it on the timeline.
		return buildMusic(musicPath, musicFrom, musicTo, musicPosition, position2, mixFactor, speed, MusicFilterType.MUSIC_FILTER_NORMAL, 0, fade);
	}

	/**
	 * Creates the wrapper and copies each setting onto it, then registers it through
	 * addMusic(Music, boolean). The wrapper is returned even when that call logs an invalid
	 * timeline and skips registration, in which case it has no bound AudioObject.
	 */
	private Music buildMusic(String musicPath, float musicFrom, float musicTo, float musicPosition, float position2, int mixFactor,
							 float speed, MusicFilterType type, float rate, boolean fade) throws InvalidArgumentException {
		Music music = createMusic(musicPath);
		music.setTimeRange(musicFrom, musicTo);
		music.setTimelineRange(musicPosition, position2);
		music.setMixFactor(mixFactor);
		music.setSpeed(speed);
		music.setMusicFilter(type, rate);

		addMusic(music, fade);
		return music;
	}

	/**
	 * 添加到背景音乐
	 *
	 * @param audio
	 * @return
	 * @throws InvalidArgumentException
	 */
	public VirtualVideo addMusic(Music audio) throws InvalidArgumentException {
		return addMusic(audio, false);
	}

	/**
	 * 添加音乐
	 *
	 * @param music
	 * @param fade  为true，添加到  background audio 音乐
	 * @return
	 * @throws InvalidArgumentException
	 */
	public VirtualVideo addMusic(Music music, boolean fade) throws InvalidArgumentException {
		// The path is probed by EnhanceVideoEditor.createMediaObject; a null result or a non-audio
		// object (for example a video file) is rejected with InvalidArgumentException.
		if (null == music)
			throw new InvalidArgumentException("null music object.");
		M audioObject = EnhanceVideoEditor.createMediaObject(null, music.getMusicPath(), true);
		if (audioObject == null || !(audioObject instanceof AudioObject)) {
			throw new InvalidArgumentException("Add invalid music..");
		}
		AudioObject audio = (AudioObject) audioObject;
		// Music keeps seconds while the AudioObject works in milliseconds, so every time value is
		// converted with MiscUtils.s2ms.
		audio.setTimeRange(MiscUtils.s2ms(music.getTrimStart()), MiscUtils.s2ms(music.getTrimEnd()));
		audio.setTimelineRange(MiscUtils.s2ms(music.getTimelineStart()), MiscUtils.s2ms(music.getTimelineEnd()));
		// Only an empty or reversed timeline is examined: 0..0 passes as unset placement, while
		// 5..5 s or 8..3 s is logged and dropped without adding anything to the lists.
		if (audio.getTimelineFrom() >= audio.getTimelineTo()) {
			if (audio.getTimelineTo() != audio.getTimelineFrom() || audio.getTimelineFrom() != 0) {
				Log.e("VirtualVideo", "addMusic invalid timeline: "
						+ audio.getTimelineFrom() + "," + audio.getTimelineTo());
				return this;
			}
		}
		audio.setMixFactor(music.getMixFactor());
		audio.setSpeed(music.getSpeed());
		audio.setFadeInOut(MiscUtils.s2ms(music.getFadeIn()), MiscUtils.s2ms(music.getFadeOut()));
		// A custom filter gets effect parameters built from strength, echo and reverb; any other
		// filter passes null parameters, and the enum ordinal is the type id either way.
		if (null != music.getMusicFilter()) {
			final AudioObject.AudioEffectParams params = music.getMusicFilter() == MusicFilterType.MUSIC_FILTER_CUSTOM
					? (MediaObjectBuilder.buildAudioEffectParams(music.getFilterStrength(), music.getEchoParam(), music.getReverbParam()))
					: null;
			audio.setAudioFilterType(music.getMusicFilter().ordinal(), params);
		}

		// Binding the AudioObject back to the wrapper lets clearMusic and reset unbind it later.
		music.setAudioObject(audio);
		// fade=true puts the audio in audioObjects, which the fill methods add before musicObjects
		// and which setOriginalMixFactor adjusts; setMusicMixFactor only touches musicObjects.
		if (fade) {
			audioObjects.add(audio);
		} else {
			musicObjects.add(audio);
		}
		musicList.add(music);
		return this;
	}

	/**
	 * 获取音乐的强律动节奏
	 */
	public void getCadenceTime(final VirtualAudio.CadenceTimeCallback callback) {
		// Uses 0.5 s as the minimum gap to the previous beat.
		getCadenceTime(0.5f, callback);
	}

	/**
	 * 获取音乐的强律动节奏
	 *
	 * @param ignoreTime 忽略时间 (与前一个节点的时间差)
	 */
	public void getCadenceTime(float ignoreTime,
							   final VirtualAudio.CadenceTimeCallback callback) {
		VirtualAudio.computeCadenceTimes(musicList, ignoreTime, callback);
	}

	/**
	 * Add a scene to the timeline
	 *
	 * @param scene : Scene object
	 */
	public synchronized VirtualVideo addScene(Scene scene) {
		// cleanBindedImageObjectInternal is called on each media of the scene, the same step reset
		// performs before dropping scenes.
		scenes.add(scene);
		List<MediaObject> mediaList = scene.getAllMedia();
		if (null != mediaList) {
			int len = mediaList.size();
			for (int i = 0; i < len; i++) {
				mediaList.get(i).cleanBindedImageObjectInternal();
			}
		}
		return this;
	}

	/**
	 * 背景视频 background video
	 */
	public synchronized VirtualVideo addBackgroundMedia(MediaObject media) {
		// Background media are converted in addImageAndVideoObjects and placed in front of all
		// scene visuals.
		backgroundMedia.add(media);
		return this;
	}

	public VirtualVideo addSubtitle(CaptionLiteObject captionLiteObject) {
		assert captionLiteObject != null;
		// An empty path only logs a warning; the subtitle is not stored in either list.
		if (TextUtils.isEmpty(captionLiteObject.getPath())) {
			Log.w("VirtualVideo", "Add subtitle failed,path not exists.");
		} else {
			// mask support
			if (captionLiteObject.isAppliedByMask()) {
				// Masked subtitles are turned into blend layers by createMaskBlendObjects instead
				// of subtitle effects.
				maskedSubtitles.add(captionLiteObject);
			} else {
				subtitles.add(captionLiteObject);
			}
		}
		return this;
	}

	public VirtualVideo addCaption(CaptionObject caption) {
		captions.add(caption);
		return this;
	}

	public VirtualVideo addDewatermark(DewatermarkObject dewatermarkObject) {
		dewatermarks.add(dewatermarkObject);
		return this;
	}

	/**
	 * 添加画笔
	 */
	public void addCustomDraw(CustomDrawObject customDraw) {
		if (null != customDraw) {
			// Drawings are unbound with null before being stored; a null argument is ignored.
			customDraw.bindCanvasObjectInternal(null, null);
			customDraws.add(customDraw);
		}
	}

	public VirtualVideo addEffect(EffectType effect, float effectFrom, float effectTo,
								  Object... args) throws InvalidArgumentException {
		// A null type is ignored silently rather than raising InvalidArgumentException.
		if (effect != null) {
			// The null path and -1 id mark this as a type-based effect resource, as opposed to the
			// EffectInfo-based one below.
			EffectResource mr = new EffectResource(null, -1, effect, effectFrom, effectTo, args);
			effectResources.add(mr);
			List<EffectResource> es;
			// Appends to the per-type list, creating it on first use, so clearEffect(EffectType)
			// can later remove every resource of this type.
			if (effectsByType.containsKey(effect)) {
				es = effectsByType.get(effect);
			} else {
				es = new ArrayList<EffectResource>();
			}
			es.add(mr);
			effectsByType.put(effect, es);
		}
		return this;
	}

	public VirtualVideo addEffect(EffectInfo effect) throws InvalidArgumentException {
		// An EffectInfo with filter id -1 and no effect type carries no effect and is skipped.
		if (null == effect || (effect.getFilterId() == -1 && effect.getEffectType() == null))
			return this;

		int key = effect.getKey();
		EffectResource er = new EffectResource(effect);
		effectResources.add(er);
		List<EffectResource> es;
		if (effectsByKey.containsKey(key)) {
			es = effectsByKey.get(key);
		} else {
			es = new ArrayList<EffectResource>();
		}

		if (null != es) {
			es.add(er);
			effectsByKey.put(key, es);
		}
		return this;
	}

	/**
	 * @deprecated use {@link #setWatermark(Watermark)}
	 */
	@Deprecated
	public VirtualVideo addWatermark(Watermark wm) {
		return setWatermark(wm);
	}

	/**
	 * 设置水印
	 */
	public VirtualVideo setWatermark(Watermark wm) {
		watermark = wm;
		return this;
	}

	public VirtualVideo setWatermark(WatermarkBuilder wm) {
		watermarkBuilder = wm;
		return this;
	}

	/**
	 * 设置片尾
	 */
	public VirtualVideo setTrailer(Trailer trailer) {
		this.trailer = trailer;
		return this;
	}

	/**
	 * Clear effects from current timeline<br>
	 *
	 * @param effectName The type of effect
	 * @return keep self
	 */
	public VirtualVideo clearEffect(EffectType effectName) {
		// Each indexed resource is removed from effectResources and the per-type list is emptied,
		// but the key stays in the map, so a later addEffect of the same type reuses that empty
		// list.
		if (effectsByType.containsKey(effectName)) {
			List<EffectResource> removeEffects = effectsByType.get(effectName);
			if (removeEffects != null) {
				for (EffectResource mr : removeEffects) {
					effectResources.remove(mr);
				}
				removeEffects.clear();
			}
		}
		return this;
	}

	/**
	 * 清除指定的特效
	 * 与{@link #addEffect(EffectInfo)}结合使用
	 *
	 * @return
	 */
	public VirtualVideo clearEffect(EffectInfo effectInfo) {
		// Same removal as the type-based version, using EffectInfo.getKey(); resources added by
		// type are not reachable this way.
		int key = effectInfo.getKey();
		if (effectsByKey.containsKey(key)) {
			List<EffectResource> removeEffects = effectsByKey.get(key);
			if (removeEffects != null) {
				for (EffectResource mr : removeEffects) {
					effectResources.remove(mr);
				}
				removeEffects.clear();
			}
		}
		return this;
	}

	/**
	 * Drops the animation effects and both indexes without recycling; clearEffects and reset
	 * recycle the effects before calling this.
	 */
	private VirtualVideo clearEffectCaches() {
		animationEffects.clear();
		effectsByType.clear();
		effectsByKey.clear();
		effectResources.clear();
		return this;
	}

	/**
	 * clear all effects from current timeline<br>
	 */
	public VirtualVideo clearEffects(VirtualVideoView view) {
		// With a view, each animation effect is removed from playback and recycled and the view
		// refreshes once; with no view, or none built yet, only the lists are cleared.
		if (null != view && animationEffects.size() > 0) {
			for (AnimationEffects effect : animationEffects) {
				view.removeMedia(effect, false);
				effect.recycle();
			}
			view.refresh();
		}
		clearEffectCaches();
		return this;
	}


	/**
	 * Clear all background music
	 */
	public VirtualVideo clearMusic() {
		// Both audio lists are recycled and every Music wrapper is unbound, so those wrappers can
		// be added again later.
		for (AudioObject ao : audioObjects) {
			ao.recycle();
		}
		audioObjects.clear();
		for (AudioObject mo : musicObjects) {
			mo.recycle();
		}
		musicObjects.clear();
		for (Music music : musicList) {
			music.setAudioObject(null);
		}
		musicList.clear();
		return this;
	}

	/**
	 * Set filter by filterID<br>
	 *
	 * @param filterId : The id of filter
	 * @return
	 */
	public boolean changeFilter(int filterId) {
		// Wraps the id in a one-entry list; a nonzero id requests combining, and an argument error
		// is printed and reported as false rather than thrown.
		List<VisualFilterConfig> vfc = new ArrayList<VisualFilterConfig>();
		boolean willCombine = filterId != 0;
		vfc.add(new VisualFilterConfig(filterId));
		try {
			applyFilterList(vfc, willCombine);
			return true;
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param filterIdList 滤镜列表
	 */
	@Override
	public void changeFilterList(List<VisualFilterConfig> filterIdList) throws InvalidArgumentException {
		// Passes true, but applyFilterList overrides it to false for a null or empty list.
		applyFilterList(filterIdList, true);
	}

	/**
	 * Passed to SingleMediaExtractor on export; its value is decided in applyFilterList.
	 */
	private boolean combineFilters = true;

	/**
	 * Replaces filterConfigs with the given list and decides combineFilters. A null or empty list
	 * gives false, more than one entry gives true, and exactly one keeps the caller's flag. For
	 * example, changeFilter(0) gives false, and [a, b] gives true whatever the caller passed.
	 */
	private void applyFilterList(List<VisualFilterConfig> filterIdList, boolean combine) throws InvalidArgumentException {

		if (null == filterConfigs)
			filterConfigs = new ArrayList<VisualFilterConfig>();
		else
			filterConfigs.clear();
		combineFilters = combine;
		if (null == filterIdList || filterIdList.size() == 0)
			combineFilters = false;
		if (null != filterIdList && filterIdList.size() > 1) {
			combineFilters = true;
		}
		for (int i = 0; null != filterIdList && i < filterIdList.size(); i++) {
			filterConfigs.add(filterIdList.get(i));
		}

		// Scenes are only updated for a non-empty list, while theme objects and the custom draw
		// renderer are refreshed in every case.
		if (null != filterIdList && filterIdList.size() > 0) {
			int sceneSize = scenes.size();
			for (int i = 0; i < sceneSize; i++) {
				scenes.get(i).changeFilterList(filterConfigs);
			}
		}
		applyMvFilters();
		applyCustomDrawFilters();
	}

	/**
	 * Set filter by Type and value<br>
	 *
	 * @param type  is the type of filter
	 * @param value is the value of filter effect
	 */
	@Override
	public void changeFilter(int type, float... value) throws InvalidArgumentException {
		// Combining is requested only when the built config has a nonzero id.
		VisualFilterConfig cfg = new VisualFilterConfig(type, value);
		List<VisualFilterConfig> vfc = new ArrayList<VisualFilterConfig>();
		vfc.add(cfg);
		try {
			applyFilterList(vfc, cfg.getId() != 0);
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
			// Unlike changeFilter(int), this prints and then rethrows the error to the caller.
			throw e;
		}
	}

	@Override
	public void changeFilter(VisualFilterConfig Filter) throws InvalidArgumentException {
		List<VisualFilterConfig> vfc = new ArrayList<VisualFilterConfig>();
		vfc.add(Filter);
		try {
			applyFilterList(vfc, Filter.getId() != 0);
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public List<VisualFilterConfig> getFilterList() {
		// Returns the internal list itself, which applyFilterList clears and refills in place.
		return filterConfigs;
	}

	/**
	 * Set if the MV track is valid, if it is set to true, the audio track of the MV will not be used
	 */
	public void removeMVMusic(boolean rm) {
		// Read by addSceneObjects when it asks AlvaZa for the theme's music objects.
		mvMusicRemoved = rm;
	}

	/**
	 * 返回当前MV ID
	 *
	 * @return
	 */
	public int getCurrentMVId() {
		return mvId;
	}


	/**
	 * Set theme effect
	 *
	 * @param _id is the ID of the theme effect
	 */
	public void setMV(int _id) {
		// Choosing a theme discards blends collected by addMVEffect, which are only loaded when
		// mvId is 0; addAEFragment with a use-all-scene fragment sets the id back to 0.
		mvId = _id;
		mvEffects.clear();
	}

	/**
	 * Monitor for the fragment handoff in buildEditor: the callback sets the flag and notifies
	 * while holding it.
	 */
	private final Object lock = new Object();

	/**
	 * build for snapshot<br>
	 *
	 * @param context : The context of activity or server
	 */
	@Deprecated
	public VirtualVideo build(Context context) throws InvalidStateException {
		// Builds the snapshot editor in non-collage mode, black background and maxWH 0, so
		// previewSize starts with no edge and the sizing falls back to 640.
		return buildEditor(context, false, Color.BLACK, 0);
	}

	/**
	 * 设置预览播放的宽高比
	 *
	 * @param previewAspectRatio 宽高比
	 */
	public void setPreviewAspectRatio(float previewAspectRatio) {
		this.previewAspectRatio = previewAspectRatio;
	}

	/**
	 * Creates or resets the snapshot editor and seeds previewSize with maxWH. Only in collage mode
	 * does it ask aeTimelineHandler for the theme fragment. When prepare returns false, the thread
	 * waits on lock until onFragment has added the fragment, so prepareEditor sees it. Non-collage
	 * builds never wait.
	 */
	private synchronized VirtualVideo buildEditor(Context context, boolean collageMode,
												  int bgcolor, int maxWH) throws InvalidStateException {
		if (!AlvaZa.isInitialized()) {
			LogUtil.e("AlvaZa  not be initialized.................");
			throw new InvalidStateException("AlvaZa  not be initialized.");
		}
		if (editor == null) {
			editor = new EnhanceVideoEditor(context);
		} else {
			editor.reset();
		}

		previewSize.set(maxWH, 0);
		// One-element array so the anonymous callback can write a flag the waiting thread reads.
		final boolean[] fragmentReady = new boolean[1];
		// wait for the fragment callback when it is delivered asynchronously
		if (collageMode && !aeTimelineHandler.prepare(
				context,
				mvId,
				scenes, new AeFragmentTimelineHandler.AEFragmentCallback() {
					@Override
					public void onFragment(final AEFragmentInfoImpl aeFragmentInfo) {
						// A null fragment still signals readiness, so the wait ends even when no
						// fragment is delivered.
						if (aeFragmentInfo != null) {
							aeFragmentInfo.setUseAllScene(true);
							addAEFragmentInternal(aeFragmentInfo, 0, 0, true);
						}
						synchronized (lock) {
							fragmentReady[0] = true;
							lock.notifyAll();
						}
					}
				}
		)) {
			synchronized (lock) {
				try {
					// The flag is rechecked in a loop so a wakeup before the callback has run does
					// not end the wait.
					while (!fragmentReady[0]) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and drops the half-built editor so the next
					// snapshot starts over.
					Thread.currentThread().interrupt();
					editor.release();
					editor = null;
					throw new InvalidStateException("Interrupted while waiting for the fragment.");
				}
			}
		}

		prepareEditor(collageMode, bgcolor);
		return this;
	}

	/**
	 * The first AE fragment, if any, overrides previewAspectRatio with its width over height; for
	 * example 720x1280 gives 0.5625. Snapshot ex mode is enabled when collage mode is requested or
	 * any scene uses COMBINATION_MODE.
	 */
	private void prepareEditor(boolean collageMode, int bgcolor) {
		for (AEFragTimeLine aeFragment : aeFragments) {
			previewAspectRatio = aeFragment.getFragmentInfo().getWidth() / (float) aeFragment.getFragmentInfo().getHeight();
			break;
		}
		fillEditor(editor, previewAspectRatio, false, false, false);
		boolean EditorSetCombinationMode = collageMode;
		if (!collageMode) {
			for (Scene scene : scenes) {
				if (scene.getPermutationMode() == PermutationMode.COMBINATION_MODE) {
					EditorSetCombinationMode = true;
					break;
				}
			}
		}

		editor.setSnapshotExMode(EditorSetCombinationMode);
		editor.setMaximumWH(previewSize.max());
		// The aspect passed here is the width over height of previewSize as left by fillEditor's
		// sizing.
		editor.prepare(true, (float) previewSize.width / previewSize.height,
				false, false, false, bgcolor);
	}

	/**
	 * 获取指定帧的快照数据<br>
	 * note：请放到异步线程去处理
	 *
	 * @return true if get the snapshot data successfully.
	 */
	public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean collageMode, int bgcolor) {
		// key=true is the only difference from the default four-argument call.
		return getSnapshot(context, time, bitmap, true, collageMode, bgcolor);
	}

	/**
	 * 获取指定帧的快照数据<br>
	 * note：请放到异步线程去处理
	 *
	 * @param collageMode
	 * @return
	 */
	public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean collageMode) {
		// Resolves to the overload with key=true and a black background.
		return getSnapshot(context, time, bitmap, collageMode, Color.BLACK);
	}

	/**
	 * 获取指定帧的快照数据<br>
	 *
	 * @param key
	 * @param collageMode
	 * @return
	 * @throws SnapshotOnMainThreadException
	 */
	public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean key, boolean collageMode) {
		// Uses a black background.
		return getSnapshot(context, time, bitmap, key, collageMode, Color.BLACK);
	}

	/**
	 * 获取指定帧的快照数据<br>
	 * !!!此方法请放在异步线程处理<br>
	 *
	 * @param context
	 * @param time        time is in seconds
	 * @param bitmap      scaled bitmap
	 * @param key
	 * @param collageMode
	 * @return true if get the snapshot data successfully.
	 * @throws SnapshotOnMainThreadException
	 */
	public synchronized boolean getSnapshot(Context context, float time, Bitmap bitmap, boolean key, boolean collageMode, int bgcolor) {
		// Throws SnapshotOnMainThreadException on the main looper. The editor is built only on the
		// first call, sized by the bitmap's longer edge, and reused afterwards. Later calls
		// therefore ignore collageMode, bgcolor and bitmap size until reset releases the editor.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Log.w("VirtualVideo", "Snapshot on main thread.");
			throw new SnapshotOnMainThreadException("Snapshot on main thread.");
		}

		if (editor == null) {
			if (null == context) {
				Log.w("VirtualVideo", "Context is null while snapshot`s not built.");
				return false;
			}
			try {
				buildEditor(context, collageMode, bgcolor, Math.max(bitmap.getWidth(), bitmap.getHeight()));
			} catch (InvalidStateException e) {
				e.printStackTrace();
				return false;
			}
		}

		// Seconds are converted to milliseconds before asking the editor.
		return editor.getSnapshot(MiscUtils.s2ms(time), bitmap, key);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean getSnapshot(float time, Bitmap bitmap) {
		// Passes a null context, so this only succeeds if an earlier call has already built the
		// snapshot editor; otherwise it returns false.
		return getSnapshot(null, time, bitmap);
	}

	/**
	 * 获取指定时间的帧图像<br>
	 *
	 * @param time For the specified time
	 * @return true if the snapshot data is obtained successfully
	 * @see #export(Context, String, VideoConfig, ExportListener)
	 */
	public boolean getSnapshot(Context context, float time, Bitmap bitmap) {
		// Ends up with key=true, collageMode=false and a black background.
		return getSnapshot(context, time, bitmap, false);
	}

	/**
	 * Get the snapshot of a media file<br>
	 *
	 * @param time Time is in seconds.
	 * @return true if the snapshot data is obtained successfully
	 */
	public static boolean getSnapShot(String inputFile, float time, Bitmap bitmap) {
		// Seconds are truncated to whole milliseconds, e.g. 1.9999 s asks for 1999 ms.
		return EnhanceVideoEditor.getSnapshot(inputFile, bitmap,
				(int) (time * 1000), false);
	}

	/**
	 * Get the snapshot of a media file at the specified time<br>
	 *
	 * @param time          time is in seconds.
	 * @param bitmapScaling
	 * @return
	 * @see #getSnapShot(String, float, Bitmap)
	 * @see #getSnapShot(String, String, float, int, int)
	 */
	public static boolean getSnapShot(String inputFile, float time, Bitmap bitmap, boolean bitmapScaling) {
		return EnhanceVideoEditor.getSnapshot(inputFile, bitmap,
				(int) (time * 1000), bitmapScaling);
	}

	/**
	 * Get the cover of the input point in time.
	 *
	 * @param recordPath
	 * @param outPath
	 * @param time         The time specified to get the cover
	 * @param outputWidth
	 * @param outputHeight
	 * @return
	 */
	public static boolean getSnapShot(String recordPath, String outPath, float time, int outputWidth, int outputHeight) {
		// Writes the frame at time of recordPath to outPath at the given output size.
		return EditorSceneBuilder.getSnapshot(recordPath, outPath, time, outputWidth, outputHeight);
	}


	/**
	 * @deprecated use {@link #export(Context, String, VideoConfig, ExportListener)} instead
	 */
	@Deprecated
	public void save(Context context, String outputPath, VideoConfig config, ExportListener listener) {
		export(context, outputPath, config, listener);
	}

	/**
	 * 取消视频合成<br>
	 *
	 * @deprecated use {@link #cancelExport()} instead
	 */
	@Deprecated
	public void cancelSave() {
		cancelExport();
	}

	/**
	 * 取消视频合成<br>
	 */
	public VirtualVideo cancelExport() {
		// Only acts while an export editor exists; the save listener then reports the end of the
		// export.
		if (exportEditor != null)
			exportEditor.cancelSave();
		return this;
	}

	/**
	 * -1 until an export runs; handed to BuildHelper as the export aspect ratio and restored by
	 * reset.
	 */
	private float exportAspectRatio = -1.0f;
	/**
	 * Recorded from the export config and passed to BuildHelper on later builds.
	 */
	private boolean hwEncoderEnabled = true;

	/**
	 * Runs once any theme fragment is known: sizes and fills exportEditor, applies watermark and
	 * trailer, and creates the output directory. It then asks SingleMediaExtractor whether the
	 * whole timeline reduces to a single media file. An absolute-path result is copied to the
	 * output with progress; otherwise doSave encodes through the editor.
	 */
	private void doExport(String outputPath, VideoConfig config, final ExportListener listener) {
		boolean squareSize = false;
		// Square sizing is only considered when no aspect ratio was given.
		if (config.getAspectRatio() == 0.0f) {
			squareSize = config.isCalcSquareSize();
		}

		// previewSize starts as the requested size; fillEditor's sizing result is written back
		// into the config just after.
		previewSize.set(config.getVideoWidth(), config.getVideoHeight());

		exportEditor.setAudioNsLevel(audioNsLevel);
		hwEncoderEnabled = config.isEnableHWEncoder();
		exportAspectRatio = config.getAspectRatio();
		// On Android 10 and later the config's hardware decoder is always switched off before
		// filling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			config.enableHWDecoder(false);
		}
		fillEditor(exportEditor, config.getAspectRatio(),
				squareSize, config.isEnableHWEncoder(), true);

		config.setVideoSize(previewSize.getWidth(), previewSize.getHeight());

		// A watermark builder wins over a plain watermark: its view is saved to the builder's path
		// first and then used as an image watermark.
		if (null != watermarkBuilder) {
			MediaFileHelper.saveWatermark(watermarkBuilder.getView(), watermarkBuilder.getPath());

			Watermark wm = new Watermark(watermarkBuilder.getPath());
			wm.setShowRect(watermarkBuilder.getShowRect());
			applyWatermark(wm, exportEditor);
		} else if (watermark != null) {
			applyWatermark(watermark, exportEditor);
		}

		if (null != trailer) {
			applyTrailer(exportEditor);
		}

		VideoConfig2 internalConfig = config.getVideoConfiguration();

		//输出文件是否存在
		if (!TextUtils.isEmpty(outputPath)) {
			// Missing parent directories are created; mkdirs failure is not checked.
			final File outputFile = new File(outputPath);
			File parent = outputFile.getParentFile();
			if (null != parent && !parent.exists()) {
				parent.mkdirs();
			}
		} else {
			// An empty path throws instead of reporting through the listener, after the editor has
			// already been filled.
			throw new IllegalArgumentException("Export filepath is null.");
		}

		// The extractor sees the whole model, so it can judge whether any effect, music, subtitle
		// or fragment rules out a plain copy.
		MediaObject moMedia = SingleMediaExtractor.extract(config.getAspectRatio(), config.getVideoWidth(), mvId,
				combineFilters,
				musicList, watermarkBuilder, trailer, scenes, exportDuration, subtitles, maskedSubtitles, captions, dewatermarks,
				mvEffects, animationEffects, effectResources,
				aeFragments,
				customDraws
		);
		LogUtil.i("VirtualVideo", "doExport :" + outputPath + ">> " + moMedia);
		// Only a result whose path starts with "/" is treated as a local file that can be copied.
		if (null != moMedia && moMedia.getMediaPath().startsWith("/")) {
			listener.onExportStart();
			FileUtils.AsyncCopyFile(new File(moMedia.getMediaPath()), new File(outputPath), new FileUtils.IExport2() {
				@Override
				public boolean onProgress(int progress, int total) {
					// While progress is below total, a listener refusal ends with
					// RESULT_EXPORT_CANCEL and a failed export check with RESULT_APPVERIFY_ERROR,
					// both returning true. Reaching total reports RESULT_SUCCESS. Every ending
					// releases exportEditor before notifying.
					if (progress < total) {
						if (!listener.onExporting(progress, total)) {
							releaseExporter();
							listener.onExportEnd(RESULT_EXPORT_CANCEL);
							return true;
						} else if (!AlvaZaAuth.exportEnable()) {
							releaseExporter();
							android.util.Log.e("VirtualVideo", "onProgress: executeEx:" + AlvaZaAuth.exportFailedMsg());
							listener.onExportEnd(RESULT_APPVERIFY_ERROR);
							return true;
						}
					} else {
						releaseExporter();
						listener.onExportEnd(RESULT_SUCCESS);
					}
					return false;
				}

				// Copy errors are reported as a cancel, not as a core error code.
				@Override
				public void onError() {
					releaseExporter();
					listener.onExportEnd(RESULT_EXPORT_CANCEL);
				}
			});
		} else {
			doSave(outputPath, config, internalConfig, listener);
		}

	}

	/**
	 * Encodes through exportEditor; a negative immediate return is reported at once, otherwise the
	 * SaveListener reports the end.
	 */
	private void doSave(String outputPath, VideoConfig config, VideoConfig2 internalConfig,
						final ExportListener listener) {
		int ret = exportEditor.save(outputPath,
				config.getVideoDescription(),
				internalConfig, config.getAudioConfiguration(),
				false,
				new EnhanceVideoEditor.SaveListener() {

					// Once set, later progress calls return early so cancelSave is not issued
					// again.
					private boolean cancelExport;

					@Override
					public void onSaveStart(EnhanceVideoEditor editor) {
						listener.onExportStart();
					}

					@Override
					public void onSaving(EnhanceVideoEditor editor, int current,
										 int max) {
						if (cancelExport)
							return;

						// Each progress tick checks both the listener's answer and
						// AlvaZaAuth.exportEnable(); either can cancel the save.
						if (!listener.onExporting(current, max)) {
							cancelExport = true;
							exportEditor.cancelSave();
						}

						//check export
						if (!AlvaZaAuth.exportEnable()) {
							cancelExport = true;
							exportEditor.cancelSave();
						}
					}

					@Override
					public void onSavePost(EnhanceVideoEditor editor,
										   int result) {
						// The exporter is released before reporting, and a failed export check at
						// the end replaces the editor's result with RESULT_APPVERIFY_ERROR.
						releaseExporter();
						if (AlvaZaAuth.exportEnable()) {
							listener.onExportEnd(result);
						} else {
							android.util.Log.e("VirtualVideo", "onSavePost: " + AlvaZaAuth.exportFailedMsg());
							listener.onExportEnd(RESULT_APPVERIFY_ERROR);
						}
					}
				});
		// A negative return, e.g. -260, goes to the listener unchanged without any SaveListener
		// callback.
		if (ret < RESULT_SUCCESS) {
			listener.onExportEnd(ret);
		}
	}

	/**
	 * Safe to call repeatedly; the second call finds exportEditor null.
	 */
	private void releaseExporter() {
		if (null != exportEditor) {
			exportEditor.release();
			exportEditor = null;
		}
	}

	private void applyWatermark(Watermark wm, EnhanceVideoEditor editor) {
		// Placement uses previewSize, so it must run after fillEditor has sized the output.
		EditorSceneBuilder.applyWatermark(wm, editor, previewSize, scenes);
	}

	private void applyTrailer(EditorHost editor) {
		EditorSceneBuilder.applyTrailer(editor, trailer);
	}

	/**
	 * export mp4 file
	 *
	 * @param context  上下文
	 * @param file     输出路径
	 * @param config   导出设置
	 * @param listener 导出回调
	 */
	public VirtualVideo export(Context context, String file, VideoConfig config,
							   final ExportListener listener) {
		// An uninitialized core is reported through the listener, which may be null only in this
		// case. A bound preview makes the call throw. The export editor is then reused or created
		// and reset. When enableEditorBase returns 0, doExport is called directly if prepare
		// returns true and also from the fragment callback whenever it fires; any other auth
		// result ends with RESULT_EXPORT_CANCEL.
		if (!AlvaZa.isInitialized()) {
			LogUtil.e("AlvaZa not be initialized.................");
			if (null != listener)
				listener.onExportEnd(WHAT_EDITOR_NO_INITIALIZED);
			return this;
		}

		// The same object cannot drive preview and export; clone() produces a separate instance
		// for exporting.
		if (playbackBound) {
			throw new IllegalArgumentException("Current object using for playback,Please create new one!");
		}

		if (exportEditor == null) {
			exportEditor = new EnhanceVideoEditor(context);
		}
		exportEditor.reset();
		int authResult = AlvaZaAuth.enableEditorBase();
		if (authResult == 0) {
			AlvaZaAuth.checkExport();
			if (aeTimelineHandler.prepare(
					context,
					mvId,
					scenes, new AeFragmentTimelineHandler.AEFragmentCallback() {
						@Override
						public void onFragment(AEFragmentInfoImpl aeFragmentInfo) {
							if (aeFragmentInfo != null) {
								aeFragmentInfo.setUseAllScene(true);
								addAEFragmentInternal(aeFragmentInfo, 0, 0, true);
							}
							doExport(file, config, listener);
						}
					}
			)) {
				doExport(file, config, listener);
			}
		} else {
			Log.e("VirtualVideo", "export:   AlvaZaAuth:" + authResult);
			listener.onExportEnd(RESULT_EXPORT_CANCEL);
		}
		return this;
	}


	/**
	 * 在editor 准备之前 获取预览播放的视频尺寸
	 *
	 * @param view
	 * @param callBack
	 * @throws InvalidArgumentException
	 * @see Size
	 */
	public void asyncGetPreviewSize(VirtualVideoView view, PreviewSizeCallBack callBack) throws InvalidArgumentException {
		// Requires a view, a callback and at least one scene. Without a theme, or when prepare
		// returns true, the size is computed at once with aspect 0. The fragment callback computes
		// it again with the fragment's aspect, or 0 for a null fragment. Every computation starts
		// from (the view's longest edge, 0).
		if (null == view || callBack == null || null == scenes || scenes.size() == 0) {
			throw new InvalidArgumentException("asyncGetPreviewSize, param is null");
		}

		if (mvId != 0) {
			if (aeTimelineHandler.prepare(view.getContext(), mvId, scenes, new AeFragmentTimelineHandler.AEFragmentCallback() {
				@Override
				public void onFragment(AEFragmentInfoImpl aeFragmentInfo) {
					final float aspect = aeFragmentInfo != null ? aeFragmentInfo.getAspect() : 0.0f;
					Size size = new Size(0, 0);
					size.set(view.getPreviewMaxWH(), 0);
					getMediaObjectOutSize(scenes,
							aspect, size);
					callBack.onPreivewSize(size);
				}
			})) {
				Size size = new Size(0, 0);
				size.set(view.getPreviewMaxWH(), 0);
				getMediaObjectOutSize(scenes,
						0.0f, size);
				callBack.onPreivewSize(size);
			}
		} else {
			Size size = new Size(0, 0);
			size.set(view.getPreviewMaxWH(), 0);
			getMediaObjectOutSize(scenes,
					0.0f, size);
			callBack.onPreivewSize(size);
		}
	}

	public interface PreviewSizeCallBack {
		public void onPreivewSize(Size size);
	}

	/**
	 * @param aspect 宽高比
	 * @param view   输出尺寸
	 * @return
	 */
	public float getMediaObjectOutSize(float aspect, Size view) {

		// Returns 0 without touching the size when there are no scenes.
		return null == scenes || scenes.size() <= 0 ? 0 : getMediaObjectOutSize(scenes, aspect, view, false, false);
	}

	/**
	 * 在editor 准备之前 获取预览播放的视频尺寸
	 *
	 * @param scenes
	 * @param aspect
	 * @param view
	 * @return
	 */
	public static float getMediaObjectOutSize(List<Scene> scenes, float aspect, Size view) {
		return getMediaObjectOutSize(scenes, aspect, view, false, false);
	}

	/**
	 * Copies the scenes into a FilterHolder list for the editor. A size with no positive edge
	 * sizes against 640, and a longest edge of 3840 or more forces squareSize. For example
	 * Size(4096, 0) gives maxWH 4096 and squareSize true, while Size(0, 0) uses 640.
	 */
	public static float getMediaObjectOutSize(List<Scene> scenes, float aspect, Size view, boolean useHWEncoder, boolean squareSize) {
		ArrayList<FilterHolder> list = new ArrayList<FilterHolder>(scenes);
		final int maxWH = view.max() > 0 ?
				view.max() : 640;

		if (maxWH >= 3840) {//4K
			squareSize = true;
		}
		return EnhanceVideoEditor.getMediaObjectOutSize(list, view, aspect, maxWH, useHWEncoder, squareSize);
	}

	/**
	 * Same as reset(); the object can be filled and built again afterwards.
	 */
	public void release() {
		reset();
	}

	/**
	 * Recycles every owned media object, unbinds wrappers from their internal objects, clears all
	 * model lists, releases both editors, clears AE fragments and the custom draw renderer, then
	 * requests a GC. Fields kept as they are include mvFilterEnabled, audioNsLevel,
	 * exportDuration, watermark, watermarkBuilder, trailer, combineFilters and currentView.
	 */
	public synchronized void reset() {
		exportAspectRatio = -1.0f;
		previewAspectRatio = 0.0f;
		playbackBound = false;
		mvMusicRemoved = false;
		mvId = 0;
		mvEffects.clear();
		for (VideoObject mvo : videoObjects) {
			mvo.recycle();
		}
		videoObjects.clear();

		for (AudioObject mvo : audioObjects) {
			mvo.recycle();
		}
		audioObjects.clear();

		for (AudioObject mo : musicObjects) {
			mo.recycle();
		}
		musicObjects.clear();

		for (AnimationEffects mvo : animationEffects) {
			mvo.recycle();
		}
		animationEffects.clear();
		effectResources.clear();

		for (AnimationEffects mvo : dewatermarkEffects) {
			mvo.recycle();
		}
		dewatermarkEffects.clear();

		for (Music music : musicList) {
			music.setAudioObject(null);
		}
		musicList.clear();
		// animationEffects was already recycled above, so this only empties the indexes.
		clearEffectCaches();

		for (M m : mediaObjects) {
			m.recycle();
		}
		mediaObjects.clear();
		// Scene media are unbound before the scene list is dropped, mirroring addScene.
		final int sceneSize = scenes.size();
		for (int i = 0; i < sceneSize; i++) {
			List<MediaObject> mediaList = scenes.get(i).getAllMedia();
			if (null != mediaList) {
				int len = mediaList.size();
				for (int j = 0; j < len; j++) {
					mediaList.get(j).cleanBindedImageObjectInternal();
				}
			}
		}
		scenes.clear();
		for (CaptionLiteObject caption : subtitles) {
			caption.bindInternalObject(null);
		}
		subtitles.clear();

		for (CaptionObject caption : captions) {
			caption.bindInternalObject(null);
		}
		captions.clear();

		for (DewatermarkObject dewatermark : dewatermarks) {
			dewatermark.recycle();
		}
		dewatermarks.clear();

		for (SEO subtitleEffect : subtitleEffects) {
			subtitleEffect.recycle();
		}
		subtitleEffects.clear();

		for (VisualM bb : blendObjects) {
			bb.recycle();
		}
		blendObjects.clear();
		for (CaptionLiteObject maskedSubtitle : maskedSubtitles) {
			maskedSubtitle.bindInternalObject(null);
		}
		maskedSubtitles.clear();

		// mvObjects is set to null rather than emptied, so findVisualObject and applyMvFilters
		// treat it as absent until the next addSceneObjects.
		if (mvObjects != null) {
			mvObjects.clear();
			mvObjects = null;
		}

		if (null != exportEditor) {
			exportEditor.release();
			exportEditor = null;
		}

		if (null != editor) {
			editor.release();
			editor = null;
		}

		filterConfigs.clear();
		backgroundMedia.clear();
		titlingAndSpEffectEnabled = true;
		clearAEFragments();

		if (null != customDraw) {
			customDraw.recycle();
			customDraw = null;
		}

		if (null != musicParams) {
			musicParams.clear();
		}

		if (null != customDraws) {
			customDraws.clear();
		}

		if (null != watermarks) {
			watermarks.clear();
		}

		System.gc();
	}

	/**
	 * Copies scenes, captions, subtitles, masked subtitles, dewatermarks, effect resources,
	 * background media and custom drawings item by item, plus the theme id. Music, filters,
	 * watermark, trailer, AE fragments, MV blend effects and settings are not carried over.
	 * Because the effect indexes are not rebuilt, clearEffect on the copy finds nothing to remove.
	 */
	@Override
	public VirtualVideo clone() {
		VirtualVideo newVV = new VirtualVideo();
		int size = scenes.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				Scene newScene = scenes.get(i).clone();
				newVV.scenes.add(newScene);
			}
		}
		size = captions.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				CaptionObject captionObject = captions.get(i).clone();
				newVV.captions.add(captionObject);
			}
		}

		size = subtitles.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				CaptionLiteObject subtitle = subtitles.get(i).clone();
				newVV.subtitles.add(subtitle);
			}
		}

		size = maskedSubtitles.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				CaptionLiteObject maskedSubtitle = maskedSubtitles.get(i).clone();
				newVV.maskedSubtitles.add(maskedSubtitle);
			}
		}

		size = dewatermarks.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				DewatermarkObject dewatermark = dewatermarks.get(i).clone();
				newVV.dewatermarks.add(dewatermark);
			}
		}
		size = effectResources.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				EffectResource effectresource = effectResources.get(i).copy();
				newVV.effectResources.add(effectresource);
			}
		}

		size = backgroundMedia.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				MediaObject backgroundMedia = this.backgroundMedia.get(i)
						.clone();
				newVV.backgroundMedia.add(backgroundMedia);
			}
		}

		// setMV also empties the new object's mvEffects, which addMVEffect blends are therefore
		// not copied into.
		newVV.setMV(mvId);

		size = customDraws.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				CustomDrawObject customDraw = customDraws.get(i).clone();
				// Drawings whose clone returns null are left out.
				if (null != customDraw)
					newVV.customDraws.add(customDraw);
			}
		}

		return newVV;
	}


	/**
	 * @param useOldAnimationMode
	 * @deprecated
	 */
	@Deprecated
	public void setVideoAnimation(boolean useOldAnimationMode) {
		aeTimelineHandler.setCustomTimeline(useOldAnimationMode);
	}

	/**
	 * @hide
	 */
	public void setIsZishuo(boolean zishuo) {
		aeTimelineHandler.setZishuo(zishuo);
	}

	/**
	 * 初始化预览播放器<br>
	 *
	 * @param view 播放器
	 * @throws InvalidStateException
	 * @see VirtualVideoView
	 */
	public synchronized void build(VirtualVideoView view) throws InvalidStateException {
		// A null view returns silently, and an uninitialized core is reported to the view as
		// WHAT_EDITOR_NO_INITIALIZED. Otherwise the view becomes currentView and the render
		// target. fillView runs directly when prepare returns true and also from the fragment
		// callback. Before filling, the callback applies the handler's frame rate and the
		// fragment's aspect ratio.
		if (view == null) {
			return;
		}
		if (!AlvaZa.isInitialized()) {
			LogUtil.e("AlvaZa  not be initialized.................");

			view.handlePlayerError(WHAT_EDITOR_NO_INITIALIZED, 0, "AlvaZa  not be initialized");
			return;
		}


		currentView = view;
		// prepare render
		renderContext.setView(currentView);

		if (aeTimelineHandler.prepare(
				view.getContext(),
				mvId,
				scenes, new AeFragmentTimelineHandler.AEFragmentCallback() {
					@Override
					public void onFragment(final AEFragmentInfoImpl aeFragmentInfo) {
						currentView.setPreviewFrameRate(aeTimelineHandler.getFrameRate());
						if (aeFragmentInfo != null) {
							view.setPreviewAspectRatio(aeFragmentInfo.getAspect());
							aeFragmentInfo.setUseAllScene(true);
							addAEFragmentInternal(aeFragmentInfo, 0, 0, true);
						}
						fillView(view);
					}
				}
		)) {
			fillView(view);
		}
	}

	/**
	 * Hands the current fragment list back to the timeline handler for resetting.
	 */
	void notifyPlaybackChanged() {
		if (null == aeTimelineHandler)
			return;
		aeTimelineHandler.resetFragments(aeFragments);
	}

	/**
	 * Resets a view owned by another VirtualVideo and sizes previewSize from the view's longest
	 * edge and aspect. Media are added in this order: visuals (background first, then scene,
	 * drawing and fragment groups), animation effects, the customDraw renderer, theme objects and
	 * subtitle effects, fade audio, music, transitions. The view is then prepared, seeked to 0 and
	 * marked bound.
	 */
	private void fillView(VirtualVideoView view) {

		if (view.getVirtualVideo() != this)
			view.reset();
		previewSize.set(view.getPreviewMaxWH(), 0);
		previewAspectRatio = view.getPreviewAspectRatio();
		getMediaObjectOutSize(scenes, previewAspectRatio, previewSize);

		List<Transition2> transitions = null;
		List<VisualM> vm = new ArrayList<VisualM>();
		// With a use-all-scene AE fragment present, no scene visuals or transitions are built; vm
		// then holds only background media and drawing and fragment groups.
		if (!hasUseAllSceneFragment()) {
			vm = buildVisualObjects(view.getContext(), false);
			visualObjects.addAll(vm);
			transitions = createSceneTransitions();
		}
		addImageAndVideoObjects(view.getContext(), vm, false);

		collectSceneAeFragments();
		addCustomDrawObjects(view.getContext(), vm, false);

		// Effects are converted fresh from effectResources on each fill and appended to
		// animationEffects.
		List<AnimationEffects> aes = convertEffects(effectResources);
		if (aes.size() > 0) {
			animationEffects.addAll(aes);
		}

		for (VisualM bk : vm) {
			view.addMedia(bk);
		}
		// Subtitle effects, dewatermark blends and watermark effects are rebuilt from the model on
		// each fill, replacing the previous list contents.
		subtitleEffects.clear();
		subtitleEffects.addAll(createSubtitleEffects());
		blendObjects.clear();
		List<BlendVisualM> blendVisualMList = collectDewatermarkBlends();
		blendObjects.addAll(blendVisualMList);
		dewatermarkEffects.clear();
		dewatermarkEffects.addAll(createWatermarkEffects());
		for (AnimationEffects mvo : animationEffects) {
			view.addMedia(mvo);
		}
		if (null != customDraw)
			view.addMedia(customDraw);

		if (titlingAndSpEffectEnabled) {
			addSceneObjectsToView(view);

			for (SEO sub : subtitleEffects) {

				// Only subtitle effects with a positive timeline span reach the view; fillEditor
				// adds all of them.
				if (sub.getTimelineFrom() < sub.getTimelineTo()) {
					view.addMedia(sub);
				}
			}
		} else {

			for (SEO sub : subtitleEffects) {
				if (sub.getTimelineFrom() < sub.getTimelineTo()) {
					view.addMedia(sub);
				}
			}
			addSceneObjectsToView(view);
		}

		for (int i = 0; i < audioObjects.size(); i++) {
			view.addMedia(audioObjects.get(i));
		}
		for (int i = 0; i < musicObjects.size(); i++) {
			view.addMedia(musicObjects.get(i));
		}
		if (null != transitions) {
			for (Transition2 e : transitions)
				view.addMedia(e);
		}

		// Prepared with the longest edge left by the sizing step and the view's own aspect ratio.
		view.prepare(previewSize.max(), view.getPreviewAspectRatio(), false);

		if (null != trailer) {
			// The trailer goes to the view's editor after prepare.
			applyTrailer(view.getEditor());
		}

		view.setAudioNsLevel(audioNsLevel);
		view.finishBuild();
		view.setVirtualVideo(this);
		view.seekTo(0.0f);
		playbackBound = true;
	}

	/**
	 * returns if the fragments includes `useAllScene` or not
	 */
	private boolean hasUseAllSceneFragment() {
		// Fragments added from the theme callback carry the use-all-scene flag; user fragments
		// carry whatever their info says.
		for (AEFragTimeLine ft : aeFragments) {
			if (ft.fragmentInfo.isUseAllScene()) return true;
		}
		return false;
	}

	/**
	 * Turns each image or video background into an ImageObject or VideoObject with its duration in
	 * milliseconds, skipping other types, and binds it to a full-canvas rect. The results go in
	 * front of mediaObj, so backgrounds are added before scene visuals and drawn beneath them if
	 * the editor layers in insertion order.
	 */
	private void addImageAndVideoObjects(Context context, List<VisualM> mediaObj, boolean isEditor) {

		List<VisualM> backgoundMedias = new ArrayList<>();
		for (MediaObject background : backgroundMedia) {

			ImageObject mediaO;
			if (background.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
				mediaO = new ImageObject(background.getMediaPath(), (int) (background.getIntrinsicDuration() * 1000), background.getWidthInternal(), background.getHeightInternal());
			} else if (background.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
				mediaO = new VideoObject(background.getMediaPath(), (int) (background.getIntrinsicDuration() * 1000), background.getWidthInternal(), background.getHeightInternal(), background.isHasAudio());
			} else {
				continue;
			}

			MediaObjectBuilder.bindImageFromMedia(context, mediaO, background, isEditor, new Rect(0, 0, previewSize.width, previewSize.height), false);
			if (background.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
				VideoObject mvo = (VideoObject) mediaO;
				// A background video loops when its timeline span exceeds its trim span, e.g.
				// timeline 0..10000 ms over trim 0..4000 ms enables repeat.
				int duration = mvo.getTimelineTo() - mvo.getTimelineFrom();
				if (duration > 0 && duration > mvo.getTimeEnd() - mvo.getTimeStart())
					mvo.enableRepeat(true);
				mvo.setAudioMute(background.isAudioMute());
				mvo.setMixFactor(background.getMixFactor());
				mvo.setSpeed(background.getSpeed());
				mvo.enableForceSW(background.isForceSWDecoder());
				boolean isIndependent = background.isIndependentMixFactor();
				// Audio type 2 marks an independent mix factor; 0 otherwise.
				mvo.setAudioType(isIndependent ? 2 : 0);
			}
			backgoundMedias.add(mediaO);
		}
		mediaObj.addAll(0, backgoundMedias);
	}

	/**
	 * 添加画笔
	 *
	 * @param context
	 * @param isEditor
	 */
	private void addCustomDrawObjects(Context context, List<VisualM> visualMs, boolean isEditor) {
		// Prepares the AE fragments, appends each drawing's groups and original audio and each
		// fragment's groups and audio, and tracks the earliest start and latest end in seconds.
		// When anything was found, it creates one CustomDrawM spanning that range whose draw maps
		// the progress fraction back to a timeline time and paints every drawing and fragment
		// active then.
		float min = Float.MAX_VALUE;
		// Float.MIN_VALUE is the smallest positive float, so max starts just above zero rather
		// than at the most negative value.
		float max = Float.MIN_VALUE;

		final List<RenderableTimeLine> renderables = new ArrayList<RenderableTimeLine>();

		aeTimelineHandler.prepareFragments(context, aeFragments, previewSize.max(), isEditor);

		for (CustomDrawObject drawObject : customDraws) {
			min = Math.min(drawObject.getTimelineFrom(), min);
			max = Math.max(drawObject.getTimelineTo(), max);

			drawObject.fixMediaList(previewSize);
			visualMs.addAll(drawObject.getMGroupList());
			audioObjects.addAll(drawObject.getOriginalAudios());
		}
		for (AEFragTimeLine aeFragment : aeFragments) {

			min = Math.min(min, aeFragment.getStartTime());

			// Depending on the handler, a fragment's reach is its total duration or its end time.
			if (aeTimelineHandler.isUseTotalDuration()) {
				max = Math.max(max, aeFragment.getTotalDuration());
			} else {
				max = Math.max(max, aeFragment.getEndTime());
			}
			renderables.add(aeFragment);

			visualMs.addAll(aeFragment.getGroups());
			audioObjects.addAll(aeFragment.getAudios());
		}

		if (renderables.size() > 0 || customDraws.size() > 0) {
			// Example: a drawing at 2..5 s and a fragment at 1..4 s give start 1 and duration 4,
			// so the renderer lasts 4000 ms on timeline 1000..5000 ms; at progress 0.5 the
			// timestamp is 1 + 0.5 × 4 = 3 s.
			final float duration = max - min;
			final float start = min;

			customDraw = new CustomDrawM((int) (duration * 1000)) {

				// One Paint is reused for every frame, so anti-aliasing and white are set again
				// before each draw.
				Paint paint = new Paint();

				@Override
				public void draw(Canvas canvas, float percent) {
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
					float timestamp = start + percent * duration;
					Rect rect = canvas.getClipBounds();
					for (CustomDrawObject customDraw : customDraws) {
						// Zero-length drawings are skipped; both range ends are inclusive.
						if (customDraw.getDuration() > 0 && (customDraw.getTimelineFrom() <= timestamp && timestamp <= customDraw.getTimelineTo())) {
							CanvasDrawer.draw(canvas, renderContext, customDraw, timestamp, rect, paint);
						}
					}

					for (RenderableTimeLine renderable : renderables) {
						if (timestamp >= renderable.getStartTime() && timestamp <= renderable.getEndTime()) {
							CanvasDrawer.draw(canvas, renderable, timestamp, rect, paint);
						}
					}
				}
			};

			customDraw.setTimelineRange((int) (start * 1000), (int) (max * 1000));

			// The filter with i == 0 is flagged first and the list is closed with
			// addFilterTypeFinished, the same pattern applyMvFilters and applyCustomDrawFilters
			// use.
			int size = filterConfigs.size();
			for (int i = 0; i < size; i++) {
				VisualFilterConfig filter = filterConfigs.get(i);
				customDraw.addFilterType(filter.getId(), filter.build(), i == 0);
			}
			customDraw.addFilterTypeFinished();
			renderContext.setCustomDraw(customDraw);
		}
	}

	/**
	 * Takes at most the first AE fragment of each scene and shifts it by the summed durations of
	 * the earlier scenes. Example: scenes of 3 s and 4 s, each with a fragment starting at 0.5 s,
	 * give timeline starts 0.5 s and 3.5 s.
	 */
	private void collectSceneAeFragments() {
		int startTime = 0;
		int sceneSize = scenes.size();
		for (int i = 0; i < sceneSize; i++) {
			Scene scene = scenes.get(i);
			final List<AEFragTimeLine> fragmentList = scene.getAllAEFragmentList();
			if (null != fragmentList) {
				// Math.min(1, size) limits each scene to its first fragment.
				final int length = Math.min(1, fragmentList.size());
				for (int j = 0; j < length; j++) {
					AEFragTimeLine old = fragmentList.get(j);
					AEFragTimeLine aeFragTimeLine = new AEFragTimeLine(
							old.getFragmentInfo(), startTime + old.getStartTime(), old.getDuration(), false);
					aeFragments.add(aeFragTimeLine);
				}
			}
			startTime += scene.getDuration();
		}
	}

	/**
	 * 填充资源<br>
	 */
	private synchronized void fillEditor(EnhanceVideoEditor editor,
										 float outputAspectRatio, boolean squareSize, boolean useHWEncoder,
										 boolean isEditor) {
		// Editor counterpart of fillView with the same building steps. Audio and music are added
		// right after the visuals instead of near the end, and every subtitle effect is added
		// regardless of its span. Output size comes from the given aspect ratio rather than from a
		// view.
		getMediaObjectOutSize(scenes, outputAspectRatio,
				previewSize, useHWEncoder, squareSize);

		List<Transition2> transitions = null;
		List<VisualM> vm = new ArrayList<VisualM>();
		if (!hasUseAllSceneFragment()) {
			vm = buildVisualObjects(editor.getContext(), true);
			visualObjects.addAll(vm);
			transitions = createSceneTransitions();
		}
		addImageAndVideoObjects(editor.getContext(), vm, true);
		collectSceneAeFragments();
		// isEditor only reaches prepareFragments here; snapshots pass false and export passes
		// true, while buildVisualObjects above always gets true.
		addCustomDrawObjects(editor.getContext(), vm, isEditor);
		List<AnimationEffects> aes = convertEffects(effectResources);
		if (aes.size() > 0)
			animationEffects.addAll(aes);
		for (VisualM bk : vm) {
			editor.addDataSource(bk);
		}
		for (int i = 0; i < audioObjects.size(); i++) {
			editor.addDataSource(audioObjects.get(i));
		}
		for (int i = 0; i < musicObjects.size(); i++) {
			editor.addDataSource(musicObjects.get(i));
		}

		subtitleEffects.clear();
		subtitleEffects.addAll(createSubtitleEffects());
		blendObjects.clear();
		List<BlendVisualM> blendVisualMList = collectDewatermarkBlends();
		blendObjects.addAll(blendVisualMList);
		dewatermarkEffects.clear();
		dewatermarkEffects.addAll(createWatermarkEffects());
		for (AnimationEffects mvo : animationEffects) {
			editor.addDataSource(mvo);
		}
		if (null != customDraw)
			editor.addDataSource(customDraw);

		// Enabled titling puts theme and blend objects before subtitle effects; disabled puts
		// subtitles first.
		if (titlingAndSpEffectEnabled) {
			addSceneObjectsToEditor(editor);
			for (SEO sub : subtitleEffects) {
				editor.addDataSource(sub);
			}
		} else {

			for (SEO sub : subtitleEffects) {
				editor.addDataSource(sub);
			}
			addSceneObjectsToEditor(editor);
		}

		if (null != transitions) {
			for (Transition2 t : transitions)
				editor.addDataSource(t);
		}
	}

	private void addSceneObjectsToEditor(EditorHost editor) {
		addSceneObjects(editor, null);
	}

	private void addSceneObjectsToView(VirtualVideoView view) {
		addSceneObjects(null, view);
	}

	/**
	 * Used by both the editor and the view paths; each object goes to the editor if one is given,
	 * else to the view.
	 */
	private void addSceneObjects(EditorHost editor, VirtualVideoView view) {
		ThemeInfo mv;
		// Theme id 0 builds an empty ThemeInfo holding only the addMVEffect blends; any other id
		// comes from AlvaZa.getCurrentMV and may be null.
		if (mvId == 0) {
			mv = new ThemeInfo();
			ThemeLoader.getInstance().loadBlendEffects(mv, mvEffects);
		} else {
			mv = AlvaZa.getCurrentMV(mvId);
		}
		if (null != mv) {
			mvObjects = mv.toMediaObjects(true, true);

			if (null != mvObjects) {
				if (null != editor) {
					for (M mvo : mvObjects) {

						editor.addDataSource(mvo);
					}
				} else if (null != view) {
					for (M mvo : mvObjects) {
						view.addMedia(mvo);
					}
				}
				applyMvFilters();
			}

			// Theme music comes from AlvaZa, which also receives the mvMusicRemoved flag.
			List<M> musicList = AlvaZa.getMusicObjects(mv, mvMusicRemoved);
			if (null != musicList) {
				float duration = getDuration();
				for (M musicModel : musicList) {
					// Theme music with an unset 0..0 range is stretched over the whole timeline,
					// e.g. 12.5 s becomes 0..12500 ms; with no scenes it stays unset.
					if (duration > 0 && musicModel.getTimelineFrom() == musicModel.getTimelineTo() && musicModel.getTimelineTo() == 0) {
						musicModel.setTimelineRange(0, (int) (duration * 1000f));
					}
					if (null != editor) {
						editor.addDataSource(musicModel);
					} else if (null != view) {
						view.addMedia(musicModel);
					}
				}
			}
		}

		// Dewatermark blends, mask blends and watermark effects follow the theme so they come
		// after it in the same target.
		for (BlendVisualM blendObject : blendObjects) {//去水印
			if (null != editor) {
				editor.addDataSource(blendObject);
			} else if (null != view) {
				view.addMedia(blendObject);
			}
		}

		for (BlendVisualM blendObject : createSubtitleBlendObjects()) {//遮罩层
			if (null != editor) {
				editor.addDataSource(blendObject);
			} else if (null != view) {
				view.addMedia(blendObject);
			}
		}

		for (AnimationEffects blendEffectObject : dewatermarkEffects) {//水印
			if (null != editor) {
				editor.addDataSource(blendEffectObject);
			} else if (null != view) {
				view.addMedia(blendEffectObject);
			}
		}
	}

	/**
	 * Only runs with mvFilterEnabled and a non-empty mvObjects; non-visual theme objects such as
	 * audio are skipped.
	 */
	private void applyMvFilters() {
		if (mvFilterEnabled && (null != mvObjects && mvObjects.size() > 0)) {
			for (M beo : mvObjects) {
				if (beo instanceof VisualM) {
					VisualM mediaObject = ((VisualM) beo);
					for (int i = 0; i < filterConfigs.size(); i++) {
						mediaObject.addFilterType(filterConfigs.get(i).getId(), filterConfigs.get(i).build(), i == 0);
					}
					mediaObject.addFilterTypeFinished();
				}
			}
		}
	}

	/**
	 * Pushes the current filters to the existing renderer; when no renderer exists yet,
	 * addCustomDrawObjects installs the filters at creation.
	 */
	private void applyCustomDrawFilters() {
		if (null != customDraw) {
			for (int i = 0; i < filterConfigs.size(); i++) {
				customDraw.addFilterType(filterConfigs.get(i).getId(), filterConfigs.get(i).build(), i == 0);
			}
			customDraw.addFilterTypeFinished();
		}
	}

	/**
	 * Calls updateAudio with a null object and true first, then fade audio and music in the same
	 * order the fill methods use.
	 */
	public synchronized void updateMusic(VirtualVideoView currentView) {

		currentView.updateAudio((AudioObject) null, true);

		for (int i = 0; i < audioObjects.size(); i++) {
			currentView.updateAudio(audioObjects.get(i), false);
		}
		for (int i = 0; i < musicObjects.size(); i++) {
			currentView.updateAudio(musicObjects.get(i), false);
		}

	}

	/**
	 * Removes and recycles the current animation effects, rebuilds them from effectResources and
	 * inserts each next to anchor kind 2 before a single refresh.
	 */
	public void updateEffects(VirtualVideoView view) {
		for (AnimationEffects mvo : animationEffects) {
			view.removeMedia(mvo, false);
			mvo.recycle();
		}
		animationEffects.clear();

		List<AnimationEffects> aes = convertEffects(effectResources);
		if (aes.size() > 0)
			animationEffects.addAll(aes);

		for (AnimationEffects aes_ : aes) {
			view.insertMedia(aes_, findVisualObject(2), false, false);
		}


		view.refresh();
	}

	/**
	 * 更新媒体的特效，播放的时候会拖慢播放
	 *
	 * @param view
	 * @param sceneM
	 */
	public void updateEffects(VirtualVideoView view, MediaObject sceneM) {

		// Same rebuild limited to one media object's effects; old effects are detached from the
		// media before the new list is bound.
		List<AnimationEffects> old = sceneM.getInternalObj().getAnimEffects();
		if (null != old) {
			for (AnimationEffects aes : old) {
				view.removeMedia(aes, false);
				aes.recycle();
			}

			sceneM.getInternalObj().setAnimEffects((List<AnimationEffects>) null);
		}
		List<AnimationEffects> aes = convertEffects(sceneM.getInternalObj().getEffectResourceList());
		if (aes.size() > 0)
			sceneM.getInternalObj().setAnimEffects(aes);
		for (AnimationEffects aes_ : aes) {
			view.insertMedia(aes_, findVisualObject(2), false, false);
		}

		view.refresh();
	}

	/**
	 * 更新字幕
	 *
	 * @param view
	 * @param captionObject
	 */
	public void updateCaption(VirtualVideoView view, CaptionObject captionObject) {
		// Adds the caption if it is new and unbinds its previous effects. It builds one SEO list
		// per item keyed by path, records them in subtitleEffects, binds the map for later
		// unbinding and inserts positive-span effects next to anchor kind 1. For two items with
		// the same path, only the later list stays in the map and is inserted, while both are
		// added to subtitleEffects.
		if (null == captionObject || null == view)
			return;

		if (!captions.contains(captionObject))
			captions.add(captionObject);

		unbindCaption(view, captionObject);

		// LinkedHashMap keeps insertion order and is a HashMap, which unbindCaption casts the
		// bound object to.
		LinkedHashMap<String, ArrayList<SEO>> map = new LinkedHashMap<String, ArrayList<SEO>>();

		List<CaptionLiteObject> l = captionObject.getList();

		captionHelper.setCanvasSize(previewSize);
		for (CaptionLiteObject sub : l) {
			ArrayList<SEO> array = captionHelper.createSeoList(sub);
			map.put(sub.getPath(), array);
			subtitleEffects.addAll(array);
		}

		captionObject.bindInternalObject(map);	// bind internal object

		for (Map.Entry<String, ArrayList<SEO>> entry : map.entrySet()) {
			if (null != entry) {
				ArrayList<SEO> seos = entry.getValue();
				for (SEO sub : seos) {
					if (null != sub) {
						if (sub.getTimelineFrom() < sub.getTimelineTo()) {
							view.insertMedia(sub, findVisualObject(1), false, false);
						}
					}
				}
			}
		}
	}

	/**
	 * 删除字幕
	 *
	 * @param view
	 * @param captionObject
	 */
	public void deleteCaption(VirtualVideoView view, CaptionObject captionObject) {
		// Removes the caption from the model and its effects from the view.
		if (null == captionObject || null == view)
			return;

		if (captions.contains(captionObject))
			captions.remove(captionObject);

		unbindCaption(view, captionObject);
	}

	/**
	 * 删除去水印
	 */
	public void deleteDewatermark(VirtualVideoView view, DewatermarkObject dewatermarkObject) {

		// A null view is allowed; the model and bindings are still cleaned up.
		if (null == dewatermarkObject)
			return;

		if (dewatermarks.contains(dewatermarkObject))
			dewatermarks.remove(dewatermarkObject);

		unbindDewatermark(view, dewatermarkObject);
	}

	/**
	 * 删除字幕
	 */
	public void deleteSubtitleObject(VirtualVideoView view, CaptionLiteObject subtitleObject) {
		if (null == subtitleObject)
			return;

		if (subtitles.contains(subtitleObject))
			subtitles.remove(subtitleObject);

		unbindSubtitle(view, subtitleObject);
	}

	/**
	 * 删除字幕
	 */
	public void deleteSubtitleObject(CaptionLiteObject subtitleObject) {
		// Uses currentView, which is null before build(VirtualVideoView); unbindSubtitle then
		// skips the view.
		deleteSubtitleObject(currentView, subtitleObject);
	}

	/**
	 * 修改字幕
	 */
	public void updateSubtitleObject(VirtualVideoView view, CaptionLiteObject subtitleObject) {
		// Re-adds the subtitle if missing and drops its old effects. It rebuilds the effects at
		// previewSize, binds the list to the subtitle and inserts positive-span effects next to
		// anchor kind 1.
		if (null == subtitleObject || null == view)
			return;

		if (!subtitles.contains(subtitleObject))
			subtitles.add(subtitleObject);

		unbindSubtitle(view, subtitleObject);

		List<SEO> seos = CaptionEffectBuilder.createSeos(subtitleObject, previewSize);
		if (null != seos) {
			subtitleEffects.addAll(seos);
			subtitleObject.bindInternalObject(seos);
			final int len = seos.size();
			for (int i = 0; i < len; i++) {
				SEO se = seos.get(i);
				if (se.getTimelineFrom() < se.getTimelineTo()) {
					view.insertMedia(se, findVisualObject(1), false, false);
				}
			}
		}
	}

	/**
	 * 修改字幕
	 *
	 * @param subtitleObject
	 */
	public void updateSubtitleObject(CaptionLiteObject subtitleObject) {
		// Does nothing until a view has been built, because the two-argument version rejects a
		// null view.
		updateSubtitleObject(currentView, subtitleObject);
	}

	/**
	 * The bound object may be a single SEO or a list of them. The binding is cleared first, each
	 * effect is removed and recycled, and the list itself is emptied.
	 */
	private void unbindSubtitle(VirtualVideoView view, CaptionLiteObject subtitleObject) {
		Object boundObject = subtitleObject.getBindInternalObject();
		if (null != boundObject) {

			subtitleObject.bindInternalObject(null);
			if (boundObject instanceof SEO) {
				if (null != view)
					removeSubtitleEffect(view, (SEO) boundObject);

			} else if (boundObject instanceof List) {
				List<SEO> seos = (List<SEO>) boundObject;
				if (null != seos) {
					final int len = seos.size();
					if (null != view) {
						for (int i = 0; i < len; i++) {
							SEO se = seos.get(i);
							removeSubtitleEffect(view, se);
						}
					}
					seos.clear();
				}
			}
		}
	}

	/**
	 * Removes from the view only effects with a positive span, matching the rule used when
	 * inserting them; recycling happens in every case.
	 */
	private void removeSubtitleEffect(VirtualVideoView view, SEO se) {
		if (null != se) {
			subtitleEffects.remove(se);
			if (se.getTimelineFrom() < se.getTimelineTo()) {
				view.removeMedia(se, false);
			}
			se.recycle();
		}
	}

	/**
	 * Removes from the view only effects still present in subtitleEffects, then recycles each and
	 * empties every list and the map.
	 */
	private void unbindCaption(VirtualVideoView view, CaptionObject captionObject) {
		Object boundObject = captionObject.getBindInternalObject();
		if (null != boundObject) {
			captionObject.bindInternalObject(null);
			HashMap<String, ArrayList<SEO>> map = (HashMap<String, ArrayList<SEO>>) boundObject;
			for (Map.Entry<String, ArrayList<SEO>> entry : map.entrySet()) {
				if (null != entry) {
					ArrayList<SEO> seos = entry.getValue();
					for (SEO se : seos) {
						if (null != se) {
							if (subtitleEffects.remove(se)) {
								view.removeMedia(se, false);
							}
							se.recycle();
						}
					}
					entry.getValue().clear();
				}
			}
			map.clear();
		}
	}

	/**
	 * The binding is cleared before dispatching on its type. An AnimationEffects leaves
	 * dewatermarkEffects, and a MosaicLayer's blend layer leaves blendObjects before the layer is
	 * released. The view is optional in both cases.
	 */
	private void unbindDewatermark(VirtualVideoView view, DewatermarkObject dewatermarkObject) {
		Object boundObject = dewatermarkObject.getBindInternalObject();
		dewatermarkObject.bindInternalObject(null);
		if (boundObject instanceof AnimationEffects) {
			AnimationEffects se = (AnimationEffects) boundObject;
			dewatermarkEffects.remove(se);
			if (null != view)
				view.removeMedia(se, false);
			se.recycle();
		} else if (boundObject instanceof MosaicLayer) {
			MosaicLayer mosaicLayer = (MosaicLayer) boundObject;
			if (null != view)
				view.removeMedia(mosaicLayer.getBlendLayer(), false);

			blendObjects.remove(mosaicLayer.getBlendLayer());

			mosaicLayer.release();
		}
	}

	/**
	 * 更新去水印
	 *
	 * @param view
	 * @param dewatermarkObject
	 */
	public void updateDewatermark(VirtualVideoView view, DewatermarkObject dewatermarkObject) {

		// Unbinds any previous result, re-adds the object if missing, then rebuilds by type.
		// Mosaic and blur insert the blend layer next to anchor kind 3 when its SEO span is
		// positive. Watermark inserts a new effect next to anchor kind 4. Only the watermark
		// branch refreshes the view.
		if (null == dewatermarkObject || null == view)
			return;

		unbindDewatermark(view, dewatermarkObject);

		if (!dewatermarks.contains(dewatermarkObject))
			dewatermarks.add(dewatermarkObject);

		DewatermarkObject.Type type = dewatermarkObject.getType();
		if (type == DewatermarkObject.Type.mosaic || type == DewatermarkObject.Type.blur) {
			createMosaicBlend(dewatermarkObject, blendObjects);

			Object boundObject = dewatermarkObject.getBindInternalObject();
			if (boundObject instanceof MosaicLayer) {
				MosaicLayer mb = (MosaicLayer) boundObject;

				SEO sub = mb.getSeo();
				if (sub.getTimelineFrom() < sub.getTimelineTo()) {
					view.insertMedia(mb.getBlendLayer(), findVisualObject(3), false, false);
				}
			}
		} else if (type == DewatermarkObject.Type.watermark) {
			AnimationEffects me = dewatermarkObject.createEffect();
			if (null != me) {
				dewatermarkObject.bindInternalObject(me);
				dewatermarkEffects.add(me);
				view.insertMedia(me, findVisualObject(4), false, false);
			}

			view.refresh();
		}
	}

	/**
	 * 去噪等级(0-3)
	 *
	 * @param level
	 * @return
	 */
	public boolean setAudioNsLevel(int level) {
		// Inclusive range 0..3; e.g. 4 returns false and keeps the previous level.
		if (level < 0 || level > 3) {
			return false;
		} else {
			audioNsLevel = level;
			return true;
		}
	}

	/**
	 * 获取算法去噪的等级
	 *
	 * @return
	 */
	public int getAudioNsLevel() {
		return audioNsLevel;
	}

	/**
	 * 设置指定音频的音效
	 *
	 * @param musicPath 音频路径
	 * @param type      音效
	 * @see #setMusicFilter(MusicFilterType)
	 */
	public VirtualVideo setMusicFilter(String musicPath, MusicFilterType type) {
		setMusicFilter(musicPath, type, 0f);
		return this;
	}

	/**
	 * Sets the music sound effect
	 *
	 * @param musicPath The music path
	 * @param type      sound effect
	 * @param rate
	 */
	public VirtualVideo setMusicFilter(String musicPath, MusicFilterType type, float rate) {
		return setMusicFilter(musicPath, type, rate, null, null);
	}

	public VirtualVideo setMusicFilter(String musicPath, MusicFilterType type, float percent, MusicFilterType.MusicReverbOption[] echo, MusicFilterType.MusicReverbOption[] reverb) {

		// Applies only to the entries of videoObjects and audioObjects whose path matches.
		EditorSceneBuilder.setMusicFilter(videoObjects, audioObjects, musicPath, type, percent, echo, reverb);
		return this;
	}

	public VirtualVideo setMusicFilter(MusicFilterType type) {
		setMusicFilter(type, 0.5f);
		return this;
	}

	/**
	 * 设置视频内部和背景音乐音效
	 *
	 * @param type 音效
	 * @see #setMusicFilter(MusicFilterType, float, MusicFilterType.MusicReverbOption[], MusicFilterType.MusicReverbOption[])
	 */
	public VirtualVideo setMusicFilter(MusicFilterType type, float percent) {

		return setMusicFilter(type, percent, null, null);
	}

	/**
	 * 设置视频内部和背景音乐音效
	 *
	 * @param type
	 * @param percent
	 * @param echo
	 * @param revert
	 * @return
	 */
	public VirtualVideo setMusicFilter(MusicFilterType type, float percent, MusicFilterType.MusicReverbOption[] echo, MusicFilterType.MusicReverbOption[] revert) {
		// A null type means normal. For the custom type, percent is clamped to [0, 1], e.g. 1.7
		// becomes 1 and -0.2 becomes 0, and stored in musicParams with the echo and reverb
		// options. The musicObjects entries are not updated here; only their Music wrappers
		// receive the type and reverb mix.
		if (null == type)
			type = MusicFilterType.MUSIC_FILTER_NORMAL;
		musicParams.setFilterType(type);

		boolean custom = MusicFilterType.MUSIC_FILTER_CUSTOM == type;
		if (custom) {
			musicParams.setReverb(Math.min(1, Math.max(0f, percent)), echo, revert);

		}
		//	video
		int size = videoObjects.size();
		for (int i = 0; i < size; i++) {
			VideoObject vo = videoObjects.get(i);
			vo.setAudioFilterType(type.ordinal(),
					custom ? (MediaObjectBuilder.buildAudioEffectParams(musicParams)) : null);
		}
		//	audio
		size = audioObjects.size();
		for (int i = 0; i < size; i++) {
			AudioObject ao = audioObjects.get(i);
			ao.setAudioFilterType(type.ordinal(),
					custom ? (MediaObjectBuilder.buildAudioEffectParams(musicParams)) : null);
		}
		//	music
		size = musicList.size();
		for (int i = 0; i < size; i++) {
			Music m = musicList.get(i);
			m.setMusicFilter(type, musicParams.getReverbMix());
		}

		return this;
	}

	/**
	 * 设置视频混音比例
	 *
	 * @param mixFactor 取值范围[0,100]
	 */
	public void setOriginalMixFactor(int mixFactor) {
		// Changes video and fade audio only; background music keeps its own factor (see
		// setMusicMixFactor).
		int size = videoObjects.size();
		for (int i = 0; i < size; i++) {
			VideoObject vo = videoObjects.get(i);
			vo.setMixFactor(mixFactor);
		}
		size = audioObjects.size();
		for (int i = 0; i < size; i++) {
			AudioObject vo = audioObjects.get(i);
			vo.setMixFactor(mixFactor);
		}
	}

	/**
	 * 设置指定媒体的混音比例
	 *
	 * @param path
	 * @param mixFactor
	 */
	public void setOriginalMixFactor(String path, int mixFactor) {
		// Matches by exact path equality, so all entries sharing the path are changed.
		if (TextUtils.isEmpty(path)) return;

		int size = videoObjects.size();
		for (int i = 0; i < size; i++) {
			VideoObject vo = videoObjects.get(i);
			if (path.equals(vo.getMediaFilePath())) {
				vo.setMixFactor(mixFactor);
			}
		}
		size = audioObjects.size();
		for (int i = 0; i < size; i++) {
			AudioObject vo = audioObjects.get(i);
			if (path.equals(vo.getMediaFilePath()))
				vo.setMixFactor(mixFactor);
		}
	}

	/**
	 * 设置背景音乐混音
	 *
	 * @param mixFactor 取值范围[0,100]
	 */
	public void setMusicMixFactor(int mixFactor) {
		// Affects only audio added with fade=false.
		int size = musicObjects.size();
		for (int i = 0; i < size; i++) {
			AudioObject vo = musicObjects.get(i);
			vo.setMixFactor(mixFactor);
		}
	}

	/**
	 * Clears both caches, then lets BuildHelper build the scene visuals from the current size,
	 * export settings, scenes and effect resources.
	 */
	private List<VisualM> buildVisualObjects(Context context, boolean isEditor) {
		visualObjects.clear();
		mediaObjects.clear();
		return new BuildHelper(previewSize, exportAspectRatio,
				hwEncoderEnabled,
				exportDuration, videoObjects, audioObjects,
				scenes, aeTimelineHandler, effectResources, musicParams).build(context, isEditor);
	}

	private List<AnimationEffects> convertEffects(List<EffectResource> list) {
		return EditorSceneBuilder.createAnimationEffects(list);
	}

	private List<SEO> createSubtitleEffects() {

		return EditorSceneBuilder.createSubtitleEffects(subtitles, previewSize,
				captionHelper, captions);
	}

	private List<BlendVisualM> createSubtitleBlendObjects() {

		return EditorSceneBuilder.createMaskBlendObjects(maskedSubtitles, previewSize);
	}

	/**
	 * Only mosaic and blur entries with a lite object produce a layer; times are converted from
	 * seconds to milliseconds. The layer is bound to the entry so unbindDewatermark can find and
	 * release it.
	 */
	private void createMosaicBlend(DewatermarkObject dewatermarkObject, List<BlendVisualM> blendObjects) {
		DewatermarkObject.Type type = dewatermarkObject.getType();
		if (type == DewatermarkObject.Type.mosaic || type == DewatermarkObject.Type.blur) {

			CaptionLiteObject subtitleObject = dewatermarkObject.getLiteObject();
			if (null != subtitleObject) {
				SEO sub = CaptionEffectBuilder.createSeo(subtitleObject, previewSize);
				MosaicLayer bb = new MosaicLayer(sub,
						MiscUtils.s2ms(dewatermarkObject.getTimelineStart()),
						MiscUtils.s2ms(dewatermarkObject.getTimelineEnd()),
						dewatermarkObject.getType(), dewatermarkObject.getValue());
				dewatermarkObject.bindInternalObject(bb);
				blendObjects.add(bb.buildBlendLayer());
			}
		}
	}

	private List<BlendVisualM> collectDewatermarkBlends() {
		List<BlendVisualM> blendMedias = new ArrayList<BlendVisualM>();
		int len = dewatermarks.size();
		for (int i = 0; i < len; i++) {
			DewatermarkObject dewatermarkObject = dewatermarks.get(i);
			createMosaicBlend(dewatermarkObject, blendMedias);
		}

		return blendMedias;
	}

	/**
	 * Creates a new effect for every watermark-type entry and rebinds it, replacing any earlier
	 * binding on that entry.
	 */
	private List<AnimationEffects> createWatermarkEffects() {
		List<AnimationEffects> waterEffects = new ArrayList<AnimationEffects>();
		int len = dewatermarks.size();
		for (int i = 0; i < len; i++) {
			DewatermarkObject dewatermarkObject = dewatermarks.get(i);
			if (dewatermarkObject.getType() == DewatermarkObject.Type.watermark) {
				AnimationEffects me = dewatermarkObject.createEffect();
				dewatermarkObject.bindInternalObject(me);
				waterEffects.add(me);
			}
		}
		return waterEffects;
	}

	/**
	 * 添加MV混合特效
	 *
	 * @param blendMV BlendEffectObject
	 */
	public void addMVEffect(BlendEffectObject blendMV) {
		// Used only while mvId is 0, and cleared by setMV.
		mvEffects.add(blendMV);
	}

	/**
	 * 添加AE特效片段
	 *
	 * @param fragment {@link AEFragmentInfo}
	 * @return
	 */
	public VirtualVideo addAEFragment(AEFragmentInfo fragment) {
		return addAEFragmentInternal(fragment, 0, 0, false);
	}

	/**
	 * @param fragmentInfo AE特效
	 * @param start        插入当前时间轴的位置
	 * @return
	 */
	public VirtualVideo addAEFragment(AEFragmentInfo fragmentInfo, float start) {
		return addAEFragment(fragmentInfo, start, 0);
	}

	/**
	 * @param fragmentInfo  AE特效
	 * @param start         插入当前时间轴的位置
	 * @param totalDuration
	 * @return
	 */
	public VirtualVideo addAEFragment(AEFragmentInfo fragmentInfo, float start, float totalDuration) {
		return addAEFragmentInternal(fragmentInfo, start, totalDuration, false);
	}

	/**
	 * The fragment is cast to AEFragmentInfoImpl, so any other AEFragmentInfo implementation fails
	 * with ClassCastException.
	 */
	private VirtualVideo addAEFragmentInternal(AEFragmentInfo fragment, float start, float timeTo, boolean isUseAllScene) {
		aeFragments.add(new AEFragTimeLine(
				(AEFragmentInfoImpl) fragment, start, timeTo, isUseAllScene));

		// A user-added fragment that uses all scenes turns the theme off. Fragments added from the
		// theme callback pass true and keep mvId.
		if (fragment.isUseAllScene() && !isUseAllScene)
			mvId = 0;
		return this;
	}

	/**
	 * 清除所有AE特效片段
	 *
	 * @return
	 */
	public VirtualVideo clearAEFragments() {
		// The handler gets the fragments before the list is emptied.
		aeTimelineHandler.clearFragments(aeFragments);
		aeFragments.clear();
		return this;
	}

	private List<Transition2> createSceneTransitions() {

		// Built from visualObjects collected by the current fill, so it must run right after
		// buildVisualObjects.
		return EditorSceneBuilder.createTransitions(scenes, visualObjects);
	}

	/**
	 * Create a Scene
	 */
	public static Scene createScene() {
		return new Scene();
	}


	/**
	 * Create a music <br>
	 *
	 * @param musicPath : Music path
	 * @return Music
	 */
	public static Music createMusic(String musicPath) {
		return new Music(musicPath);
	}

	public void setExportDuration(float sec) {
		// Seconds are truncated to milliseconds, e.g. 12.3456 gives 12345.
		exportDuration = (int) (sec * 1000);
	}

	/**
	 * 获取音视频文件的信息<br>
	 *
	 * @param filename
	 * @return 返回音视频文件总时长
	 */
	public static float getMediaInfo(String filename, VideoConfig mediaConfig) {
		return getMediaInfo(filename, mediaConfig, false);
	}

	/**
	 * 获取音视频文件的信息<br>
	 *
	 * @param filename
	 * @param mediaConfig
	 * @param dump
	 * @return 返回音视频文件总时长
	 */
	public static float getMediaInfo(String filename, VideoConfig mediaConfig, boolean dump) {
		// Returns the total duration and fills mediaConfig with the probed stream details.
		return MediaFileHelper.probeMedia(filename, mediaConfig, dump);
	}

	public interface OnInfoListener {
		/**
		 * @param who
		 * @param what  消息id<br>
		 *              {@link #INFO_WHAT_GET_VIDEO_HIGHTLIGHTS}
		 *              {@link #INFO_WHAT_RESTART_WHILE_AUTO_REPEAT }
		 *              {@link #INFO_WHAT_PLAYBACK_PREPARING}
		 *              {@link #INFO_WHAT_PLAYBACK_FPS }
		 *              {@link #INFO_WHAT_PLAYBACK_FIRST_FRAME}
		 * @param extra
		 * @return
		 */
		public boolean onInfo(int who, int what, Object extra);
	}

	/**
	 * 输出尺寸信息
	 */
	public static class Size extends EnhanceVideoEditor.OutputSize {

		/**
		 * Code here often builds it with height 0 and only the longest edge as width before
		 * sizing.
		 */
		public Size(int width, int height) {
			super(width, height);
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public void set(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * Longest edge, used as the editor's maximum width/height.
		 */
		public int max() {
			return Math.max(width, height);
		}

		@Override
		public String toString() {
			return super.toString() + " w:" + width + ",h:" + height;
		}
	}

	/**
	 * Picks the visual object that an inserted item is placed relative to.
	 */
	private VisualM findVisualObject(int kind) {
		// Picks the insertMedia anchor. Kind 1 (subtitles) has one only with titling disabled: the
		// first theme object, else the first blend. Kind 2 (effects) prefers customDraw, then the
		// first visual theme object, and only with no theme objects the first blend or subtitle
		// effect. Kinds 3 and 4 (dewatermark layers) use the first subtitle effect when titling is
		// enabled. Anything else gives null.
		if (kind == 1) {
			if (!titlingAndSpEffectEnabled) {
				if (null != mvObjects && mvObjects.size() > 0) {
					return (VisualM) mvObjects.get(0);
				}
				if (blendObjects.size() > 0) {
					return blendObjects.get(0);
				}
			}
		} else if (kind == 2) {
			if (null != customDraw) {
				return customDraw;
			}
			if (null != mvObjects && mvObjects.size() > 0) {
				for (M m : mvObjects) {
					if (m instanceof VisualM) {
						return (VisualM) m;
					}
				}
			} else {
				if (blendObjects.size() > 0) {
					return blendObjects.get(0);
				}
				if (subtitleEffects.size() > 0) {
					return subtitleEffects.get(0);
				}
			}
		} else if ((kind == 3 || kind == 4) && titlingAndSpEffectEnabled && subtitleEffects.size() > 0) {
			return subtitleEffects.get(0);
		}
		return null;
	}
}
