/*
 * Turns the app's model objects into the internal editor's objects: it configures an ImageObject
 * from a MediaObject and its start and end keyframes, builds transition, effect, caption and
 * mask-blend lists from scenes and resources, sets a music filter on matching audio sources, and
 * adds watermark and trailer sources to an editor. Relative rectangles are scaled to pixels by
 * toScreenRect, and times in seconds become milliseconds before they reach the internal objects.
 * sumSceneDuration gives the total length that applyWatermark stretches the watermark to, and
 * getSnapshot saves one frame of a media file as an image.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;

import com.alvaza.VirtualVideo;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.EditorHost;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.transition.TCustomShader;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectType;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.Transition;
import com.alvaza.models.TransitionType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.Watermark;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.EffectResource;
import com.alvaza.utils.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no state: every method is static and works only on its arguments and the objects reachable
 * from them.
 */
public class EditorSceneBuilder {

	/**
	 * 对 ImageObject 对象进行初始化配置
	 *
	 * @param displayBounds
	 *            显示区域
	 */
	public static void setupImageObject(ImageObject obj,
			MediaObject mediaObject, AnimationObject initAnimatedObject,
			AnimationObject endAnimatedObject, Rect displayBounds) {
		// 初始化 ImageObject 必要属性
		mediaObject.getInternalObj().setSceneRect(displayBounds);
		MediaObjectBuilder.applyDefaultAnimation(mediaObject, obj);

		// 获取图片显示区域
		RectF sontinerRect = null;
		// Records whether a non-empty target rectangle was found; it picks the layout mode and
		// decides whether the crop is derived from the container shape.
		boolean showRectValid = false;
		RectF rectPosition;

		// The end keyframe's position wins over the media's own show rectangle. Both are fractions
		// of displayBounds, which toScreenRect turns into pixels.
		if (null != endAnimatedObject
				&& endAnimatedObject.getRectPosition() != null
				&& !endAnimatedObject.getRectPosition().isEmpty()) {
			rectPosition = (endAnimatedObject.getRectPosition());
		} else {
			rectPosition = (mediaObject.getShowRectF());
		}
		if (rectPosition != null && !rectPosition.isEmpty()) {
			showRectValid = true;
			sontinerRect = toScreenRect(rectPosition, displayBounds);
		}

		if (showRectValid) {
			// Layout mode codes: KEEP_ASPECTRATIO gives 1, IGNORE_ASPECTRATIO gives 0, and any
			// other mode, such as KEEP_ASPECTRATIO_EXPANDING, gives 2. applyWatermark passes the
			// same codes to setLayoutMode.
			if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
				obj.setLayoutMode(1);
			} else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
				obj.setLayoutMode(0);
			} else {
				obj.setLayoutMode(2);
			}
		}

		// 设置图片的裁剪区域
		Rect cropRect = null;
		// When the end keyframe has its own clip, cropRect stays null here and the keyframe clips
		// are used further down. Otherwise the media's clip decides the crop, and failing that the
		// container shape does.
		if (endAnimatedObject.getClipRect() == null
				|| endAnimatedObject.getClipRect().isEmpty()) {
			if (mediaObject.getClipRectF() != null
					&& !mediaObject.getClipRectF().isEmpty()) {
				// A media clip with no valid show rectangle forces mode 1 in place of the mode
				// chosen above.
				if (!showRectValid) {
					obj.setLayoutMode(1);
				}
				cropRect = toAlignedRect(mediaObject.getClipRectF());
			} else if (showRectValid) {
				int oriWidth = mediaObject.getWidthInternal();
				int oriHeight = mediaObject.getHeightInternal();
				// Container aspect ratio, e.g. a 1280x720 container gives about 1.78.
				float sdstRatio = sontinerRect.width() / sontinerRect.height();
				// Expanding mode leaves the container as it is and derives the crop from the
				// source size and the container ratio.
				if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
					cropRect = new Rect();
					M.getClipSrcRect(oriWidth, oriHeight, sdstRatio,
							cropRect);

				} else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
					// Keep mode shrinks the container to the centred area that has the source's
					// aspect and shows the whole source. Example: container (0,0,1000,500) with a
					// 1000x1000 source (ratio 1) gets validRect (250,0,750,500), so the container
					// becomes (250,0,750,500).
					RectF validRect = new RectF();
					EditorSceneBuilder.fitAspectRect((float) sontinerRect.width(),
							sontinerRect.height(),
							(float) oriWidth / oriHeight, validRect);
					sontinerRect.set(sontinerRect.left + validRect.left,
							sontinerRect.top + validRect.top, sontinerRect.left
									+ validRect.right, (sontinerRect.top
									+ validRect.bottom));
					cropRect = new Rect(0, 0, oriWidth, oriHeight);

				} else {
					// Other modes crop to getWidth and getHeight rather than the internal sizes
					// used in the branches above.
					cropRect = new Rect(0, 0, mediaObject.getWidth(),
							mediaObject.getHeight());
				}

			}
		}
		// 初始位置的设置 如果为空 则取媒体的显示区域

		RectF rectF = null;
		// The start rectangle comes from the start keyframe and falls back to the media's show
		// rectangle. sontinerRect is passed as the second argument of setShowRectangle.
		if (null != initAnimatedObject.getRectPosition()) {
			rectF = toScreenRect(initAnimatedObject.getRectPosition(),
					displayBounds);
		}
		if (null == rectF) {
			rectF = toScreenRect(mediaObject.getShowRectF(), displayBounds);
		}
		if (null != rectF) {
			obj.setShowRectangle(rectF, sontinerRect);
		} else {
			RectF endRectF = null;
			if (mediaObject.getShowRectF() != null && mediaObject.getShowRectF().isEmpty()) {
				endRectF = toScreenRect(mediaObject.getShowRectF(),
						displayBounds);
			}
			if (null != endRectF && !endRectF.isEmpty()) {
				obj.setShowRectangle(endRectF, sontinerRect);
			} else {
				obj.setShowRectangle(sontinerRect, sontinerRect);
			}

		}
		// Each keyframe uses its own clip when clipIsValid is true. Otherwise it gets a separate
		// copy of cropRect, so the start and end rectangles are never the same Rect instance.
		Rect initCropRect = initAnimatedObject.clipIsValid() ? toAlignedRect(new RectF(
				initAnimatedObject.getClipRect())) : new Rect(cropRect);
		Rect endCropRect = endAnimatedObject.clipIsValid() ? toAlignedRect(new RectF(
				endAnimatedObject.getClipRect())) : new Rect(cropRect);
		obj.setClipRectangle(initCropRect, endCropRect);
		obj.setAngle(mediaObject.getAngleInternal());
		// With neither a show rectangle nor a crop, the image falls back to layout mode 0.
		if (!showRectValid && null == cropRect) {
			obj.setLayoutMode(0);
		}
		// The interpolation is passed as the model enum's ordinal, so reordering that enum's
		// constants changes the value that arrives here.
		if (endAnimatedObject != null
				&& null != endAnimatedObject.getAnimationInterpolation()) {
			obj.setAnimationType(VisualM.AnimationType.MOVE, VisualM.Interpolation.
					valueOf(endAnimatedObject.getAnimationInterpolation().ordinal()));
		} else {
			obj.setAnimationType(VisualM.AnimationType.MOVE);
		}
		// Seconds to milliseconds: 2.5 s becomes 2500.
		if (mediaObject.getIntrinsicDuration() > 0) {
			obj.setIntrinsicDuration((int) (mediaObject.getIntrinsicDuration() * 1000));
		}
		// Keyframe times are multiplied by the playback speed to get offsets into the source.
		// Example: trimStart 3 s, speed 2, keyframes at 1 s and 4 s give a source range from 3+2 =
		// 5 s to 3+8 = 11 s.
		final float trimStart = initAnimatedObject.getAtTime()
				* mediaObject.getSpeed();
		float duration = 0f;
		if (endAnimatedObject != null) {
			duration = endAnimatedObject.getAtTime() * mediaObject.getSpeed();
		}
		obj.setTimeRange(MiscUtils.s2ms(mediaObject.getTrimStart() + trimStart),
				MiscUtils.s2ms(mediaObject.getTrimStart() + duration));
		// Stops a zero-length range by moving the start back 1 ms, e.g. 4000..4000 becomes
		// 3999..4000. A range of 0..0 is left as it is, so the start never goes negative.
		if (obj.getTimeEnd() == obj.getTimeStart() && obj.getTimeStart() > 0) {
			obj.setTimeRange(obj.getTimeStart() - 1, obj.getTimeEnd());
		}

		// Flip codes: 1 for horizontal, 2 for vertical, 0 for none.
		if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
			obj.setFlipType(1);
		} else if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
			obj.setFlipType(2);
		} else {
			obj.setFlipType(0);
		}

			// The timeline range is timelineFrom plus the same speed-scaled keyframe offsets used
			// for the source range.
			if (mediaObject.getTimelineTo() != 0) {
				obj.setTimelineRange(MiscUtils.s2ms(mediaObject.getTimelineFrom() + trimStart),
						MiscUtils.s2ms(mediaObject.getTimelineFrom() + duration));

			} else {
				obj.setTimelineRange(MiscUtils.s2ms(mediaObject.getTimelineFrom() + trimStart),
						MiscUtils.s2ms(mediaObject.getTimelineFrom() + duration));
			}

		// 设置图片的滤镜
		List<VisualFilterConfig> filterTypeList=endAnimatedObject.getVisualFilterConfigList();
		// A non-empty filter list on the end keyframe replaces the media's list entirely. The
		// third argument is true only for the first entry. addFilterTypeFinished runs after either
		// branch, even when no filter was added.
		if (null!=filterTypeList&&filterTypeList.size()>0) {
			int size=filterTypeList.size();
			for (int i = 0; i <size; i++) {
				VisualFilterConfig f=filterTypeList.get(i);
				obj.addFilterType(f.getId(), f.build(), 0==i);
			}
		}else{
			List<VisualFilterConfig> list=mediaObject.getFilterList();
			for (int i = 0; list!=null&&i < list.size(); i++) {
				obj.addFilterType(list.get(i).getId(), list.get(i).build(),  0==i);
			}
		}
		obj.addFilterTypeFinished();
		// 设置图片的旋转值
		if (null == endAnimatedObject.getAnchorPoint()) {
			obj.setShowAngle(initAnimatedObject.getRotate(), endAnimatedObject.getRotate());
		} else {
			obj.setShowAngle(initAnimatedObject.getRotate(),endAnimatedObject.getRotate(), endAnimatedObject.getAnchorPoint());
		}

		// Binds the image back to the media along with the display aspect ratio, e.g. 1920x1080
		// bounds give about 1.78.
		mediaObject.addBindedImageObjectInternal(obj, (float) displayBounds.width()/ (float) displayBounds.height());
		// 设置透明度渐变
		int startPercent = (int) (100f - 100f * initAnimatedObject.getAlpha());
		int endPercent = (int) (100f - 100f * endAnimatedObject.getAlpha());
		obj.setFadeInOutMax(startPercent, endPercent, endPercent);

		// 将混合效果和遮罩传输至 ImageObject
		{
			obj.setBlendEnabled(mediaObject.isBlendEnabled());
			// Blend-one mode is on only when the media's source blend factor is BLEND_GL_ONE.
			obj.setBlendOneMode(mediaObject.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE);

			// The mask is attached only when its file exists.
			if (null != mediaObject.getMaskObject()&& MiscUtils.existsFile(null, mediaObject.getMaskObject().getMediaPath())) {
				obj.setGrayMediaFilePath(mediaObject.getMaskObject().getMediaPath(), 1, 255, null);
			}

		}

	}


	/**
	 * Truncates left and top to ints, then adds the truncated width and height after
	 * MiscUtils.alignValue with 2. Size comes from the input's width and height rather than its
	 * right and bottom, so the fraction lost on left does not change it.
	 */
	static Rect toAlignedRect(RectF rectF) {
		Rect result = new Rect();
		result.left = (int) rectF.left;
		result.top = (int) rectF.top;
		result.right = result.left
				+ MiscUtils.alignValue((int) rectF.width(), 2);
		result.bottom = result.top
				+ MiscUtils.alignValue((int) rectF
				.height(), 2);
		return result;
	}

	/**
	 * Centres an area with the source aspect inside a dstWidth x dstHeight box, in coordinates
	 * relative to the box's origin. validHeight first holds the width that fits the full height,
	 * rounded. If that fails to fit, the width is filled instead with a truncated height. Example:
	 * box 500x1000 at ratio 1 gives round(1000) = 1000 > 500, so the height is 500 and align
	 * becomes (0,250,500,750).
	 */
	public static void fitAspectRect(float dstWidth, float dstHeight,
			float srcAspectRatio, RectF align) {

		int validHeight = Math.round(dstHeight * srcAspectRatio);

		if (dstWidth >= validHeight) {

			align.left = ((float) (dstWidth - validHeight)) / 2.0f;
			align.top = 0.0f;
			align.right = align.left + validHeight;
			align.bottom = dstHeight;

		} else {

			validHeight = (int) ((float) dstWidth / srcAspectRatio);
			align.left = 0;
			align.top = ((float) (dstHeight - validHeight)) / 2.0f;
			align.right = dstWidth;
			align.bottom = align.top + validHeight;
		}

	}

	/**
	 * 将相对区域换算为显示区域中的实际区域，宽高至少为 1.6
	 */
	public static RectF toScreenRect(RectF rectF, Rect bounds) {
		// Null or empty input returns null. A null bounds returns an unscaled copy. Otherwise the
		// fractions are scaled by the bounds size and offset by its corner: (0.1,0.2,0.5,0.6) in
		// (0,0,1000,500) gives (100,100,500,300). Width or height under 1.6 is raised to 1.6 from
		// the same left and top.
		RectF result = null;
		if (rectF != null && !rectF.isEmpty()) {
			result = new RectF(rectF);
			if (bounds != null) {
				int width = bounds.width();
				int height = bounds.height();
				result.set(bounds.left + width * result.left, bounds.top + height * result.top,
						bounds.left + width * result.right, bounds.top + height * result.bottom);
			}
			float width = result.width();
			float height = result.height();
			if (width < 1.6F || height < 1.6F) {
				result.set(result.left, result.top, Math.max(1.6F, width) + result.left,
						result.top + Math.max(1.6F, height));
			}
		}
		return result;
	}

	public static List<AnimationEffects> createAnimationEffects(List<EffectResource> effectResourceList){

		//add effects
		List<AnimationEffects> result = new ArrayList<AnimationEffects>();
		// Null or empty input skips all work and returns an empty list.
		if (null!=effectResourceList&&effectResourceList.size()>0) {
			List<EffectResource> dstList=new ArrayList<EffectResource>();
			List<EffectResource> effectsList=new ArrayList<>();

			//step-1 separate
			EffectType effectType = null;
			for (EffectResource effectResource:effectResourceList) {
				effectType = effectResource.getEffectType();
				// A resource with filter id -1 is kept only when its type lies in the
				// TREMBLE..SPOTLIGHT ordinal range, which depends on EffectType's declaration
				// order. Any other filter id is always kept, and filter id -1 with no type is
				// dropped.
				if (null != effectType && -1 == effectResource.getFilterId()) {
					if (effectType.ordinal() >= EffectType.TREMBLE.ordinal() && effectType.ordinal() <= EffectType.SPOTLIGHT.ordinal()) {
						dstList.add(effectResource);
					}
				} else if (effectResource.getFilterId() != -1) {
					dstList.add(effectResource);
				}
			}

			//step2 select from dstList to effectsList
			boolean merged=EffectAnimations.mergeEffects(effectsList, dstList);

			// not found, so use the first one
			if (!merged&&dstList.size()>0) {
				// If mergeEffects returns false (fewer than two candidates), the first candidate is
				// used. Null or empty input returns an empty list.
				effectsList.add(dstList.get(0));
			}

			//connect effect fields
			for (EffectResource r:effectsList) {
				// Each chosen resource may expand to several AnimationEffects. A null result is
				// skipped.
				List<AnimationEffects> effectsList1=EffectAnimations.generate(r);
				if (null!=effectsList1) {
					result.addAll(effectsList1);
				}
			}

		}
		return result;
	}
	/**
	 * The transition stored on scene i joins visual i and visual i+1, so the last scene's
	 * transition never produces anything. Both visuals must last at least BuildHelper.minDuration.
	 */
	public static List<Transition2> createTransitions(List<Scene> sceneList,List<VisualM> visualList){

		List<Transition2> transitions = new ArrayList<Transition2>();
		for (int i = 0; i < sceneList.size(); i++) {

			try {

				if (i >= sceneList.size()) {
					break;
				}
				Scene scene = sceneList.get(i);
				Transition trans = scene.getTransition();

				if (null != trans) {

					VisualM v0 = null;

					// Once visualList runs out, no later scene can have a visual either, so the
					// loop stops rather than skipping.
					if (i >= visualList.size())
						break;

					v0 = visualList.get(i);

					if (i + 1 >= sceneList.size() || i + 1 >= visualList.size())
						continue;

					VisualM v1 = visualList.get(i + 1);
					if (v0.getDuration() >= BuildHelper.minDuration
							&& v1.getDuration() >= BuildHelper.minDuration) {

						// Seconds to milliseconds: 0.5 s becomes 500.
						int transDuration = (int) (trans.getDuration() * 1000f);
						// 过渡类型是通过外部特效过渡 即对应的TCustomShader类别
						if (trans.getFilterId()!=-1) {
							VisualM.FilterParams params = TransitionUtils.toFilterParams(
									trans.getParameter());
							transitions.add(new TCustomShader((MGroup) v0,
									(MGroup) v1, trans.getFilterId(), params,
									transDuration));
						} else {
							Transition2 transOut = TransitionUtils
									.createTransition(trans, v0, v1, transDuration);
							if (null != transOut) {
								transitions.add(transOut);
							}
						}

					}
				}
			} catch (Exception e) {
				// The failure is logged per scene, so one bad scene drops only its own transition
				// and the loop goes on.
				e.printStackTrace();
			}

		}
		return transitions;
	}


	/**
	 *
	 * @param list structure of the multiple-line-caption.
	 * @param size current timeline size VirtualVideo.Size
	 * @param helper captionHelper.
	 * @param captionFilterBinded bind internal object of captionlite-object.
	 * @return list of caption effect Object.
	 */
	public static List<SEO> createSubtitleEffects(List<CaptionLiteObject> list,VirtualVideo.Size size,CaptionEffectBuilder helper,List<CaptionObject>captionFilterBinded) {
		// The result is built as a raw list. Lite objects with an empty path add nothing. Each
		// object with a path gets its own SEOs bound to it, and those SEOs also go into the
		// result.
		List effects=new ArrayList<>();

		// build the list of SEO Object
		List<SEO>seos=null;
		for(CaptionLiteObject o:list){
			if (!TextUtils.isEmpty(o.getPath())) {
				seos= CaptionEffectBuilder.createSeos(o,size);
				o.bindInternalObject(seos);
				effects.addAll(seos);
			}
		}

		// The canvas size is set on the helper before any createSeoList call in this method.
		helper.setCanvasSize(size);
		for (int i = 0; i < captionFilterBinded.size(); i++) {
			CaptionObject o=captionFilterBinded.get(i);
			// Maps each item path to that item's SEOs. With duplicate paths HashMap keeps only the
			// last list, while the result keeps every list.
			HashMap map=new HashMap<>();
			for(CaptionLiteObject item:o.getList()){
				ArrayList itemSeos= helper.createSeoList(item);
				effects.addAll(itemSeos);
				map.put(item.getPath(),itemSeos);
			}
			o.bindInternalObject(map);
			captionFilterBinded.set(i,o);
		}


		return effects;
	}
	/**
	 * 构建多层次子标题 图层融合
	 */
	public static List<BlendVisualM> createMaskBlendObjects(List<CaptionLiteObject> list,VirtualVideo.Size size) {
		// All lite objects that carry filters are merged into one non-repeating group, so at most
		// one blend is returned. Its source filter is the first filter of the last such object. An
		// empty input returns an empty list.
		List<BlendVisualM> blends=new ArrayList<>();
		if (list.size()>0) {
			MGroup mGroup=new MGroup();
			mGroup.enableRepeat(false);
			VisualFilterConfig config=null;
			for(CaptionLiteObject o:list){
				if (null!=o.getFilterList()&&o.getFilterList().size()>0) {
					config=o.getFilterList().get(0);
					mGroup.addChild(CaptionEffectBuilder.createSeo(o,size));
				}
			}

			if (null!=config && mGroup.getChildCount()>0) {
				BlendVisualM blend=new BlendVisualM(BlendVisualM.BLEND_TYPE_MASK,mGroup);
				blend.setBlendSourceFilterType(config.getId(), config.build());
				blends.add(blend);
			}
		}
		return blends;
	}



	/**
	 * This method is used for updating music filter for music audio and video
	 * audio.
	 */
	public static void setMusicFilter(List<VideoObject> mSourceVideoObjectList,
			List<AudioObject> mComboAudioObjectList, String mMusicFilterPath,
			MusicFilterType filter, float seekBarFactor,
			MusicFilterType.MusicReverbOption[] musicReverbOption,
			MusicFilterType.MusicReverbOption[] musicReverbMode) {
		// A null or empty path changes nothing. Only video and audio objects whose file path
		// equals it are updated, and the type is passed as an ordinal.
		if (!TextUtils.isEmpty(mMusicFilterPath)) {
			// update video audio music filter
			MusicFilterType type = filter == null ? MusicFilterType.MUSIC_FILTER_NORMAL
					: filter;
			// Custom parameters are built only for MUSIC_FILTER_CUSTOM with a non-NaN factor.
			// Otherwise null is passed, and a fresh parameter set is built for each matching
			// object.
			boolean IsCustom = type == MusicFilterType.MUSIC_FILTER_CUSTOM
					&& (!Float.isNaN(seekBarFactor));

			for (int i = 0; i < mSourceVideoObjectList.size(); i++) {
				VideoObject object = mSourceVideoObjectList.get(i);
				if (mMusicFilterPath.equals(object.getMediaFilePath())) {
					object.setAudioFilterType(
							type.ordinal(),
							IsCustom ? MediaObjectBuilder.buildAudioEffectParams(
									seekBarFactor, musicReverbOption,
									musicReverbMode) : null);

				}

			}

			// update music audio music filter
			for (int i = 0; i < mComboAudioObjectList.size(); i++) {
				AudioObject object = mComboAudioObjectList.get(i);
				if (mMusicFilterPath.equals(object.getMediaFilePath())) {
					object.setAudioFilterType(
							type.ordinal(),
							IsCustom ? MediaObjectBuilder.buildAudioEffectParams(
									seekBarFactor, musicReverbOption,
									musicReverbMode) : null);
				}
			}

		}

	}

	/**
	 * Adds scene durations and subtracts each transition that overlaps the next scene.
	 * Blink-white, blink-black and NULL transitions are not subtracted, and neither is a
	 * transition where either scene is under 0.05 s. Example: scenes of 3, 4 and 5 s with a 1 s
	 * fade after the first give 2 + 4 + 5 = 11 s.
	 */
	public static float sumSceneDuration(List<Scene> scenes) {
		float duration = 0;
		for (int i = 0; i < scenes.size(); i += 1) {
			Scene scene = scenes.get(i);
			float dis = 0f;
			if (i < scenes.size() - 1) {
				Transition trans = scene.getTransition();
				Scene sceneNext = scenes.get(i + 1);
				boolean isDurationValid = scene.getDuration() >= 0.05F
						&& sceneNext.getDuration() >= 0.05F;
				if (isDurationValid && null != trans
						&& trans.getType() != TransitionType.TRANSITION_BLINK_WHITE
						&& trans.getType() != TransitionType.TRANSITION_BLINK_BLACK
						&& trans.getType() != TransitionType.TRANSITION_NULL) {
					dis = trans.getDuration();
				}
			}
			duration += (scene.getDuration() - dis);
		}
		return duration;
	}

	/**
	 * Returns false for a null or empty media or output path. A non-positive width or height makes
	 * it read the video's own size.
	 */
	public static boolean getSnapshot(String mediaPath, String saveImagePath, float currentTimeS,int width, int height) {
		VideoConfig2 config = null;
		if (null == mediaPath || mediaPath.isEmpty() || null == saveImagePath
				|| saveImagePath.isEmpty()) {
			return false;
		}

		if (width <= 0 || height <= 0) {
			config = new VideoConfig2();
			EnhanceVideoEditor.getMediaInfo(mediaPath, config, null);
			width = config.getVideoWidth();
			height = config.getVideoHeight();
		}

		// A negative time becomes 0.1 s, while 0 stays 0. The time then goes to the snapshot call
		// in milliseconds, e.g. 2.5 s becomes 2500.
		currentTimeS = (currentTimeS < 0) ? 0.1f : currentTimeS;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		if (EnhanceVideoEditor.getSnapshot(mediaPath, bitmap, (int) (1000 * currentTimeS), false)) {
			{
				try {
					// The flag is true only when the extension is exactly ".png", case-sensitive,
					// so ".PNG" gives false. 80 is passed along either way.
					BitmapUtils.saveBitmapToFile(bitmap, ".png".equals(getExtension(saveImagePath)),
							80, saveImagePath);
					return true;
				} catch (IOException e) {
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Returns everything from the last dot, dot included: "a/b.png" gives ".png", and a path with
	 * no dot gives "". A dot that appears only in a folder name, as in "d.v/f", gives ".v/f".
	 */
	private static String getExtension(final String path) {
		String ext = "";
		final int dot = path.lastIndexOf(".");
		if (dot >= 0)
			ext = path.substring(dot);
		return ext;
	}

	/**
	 * Does nothing unless the watermark path is non-empty and exists. Placement follows the first
	 * matching mode in this order: gravity, layout rect, MODE_DEFAULT, then custom rectangles.
	 */
	public static void applyWatermark(Watermark watermark,EnhanceVideoEditor editor,VirtualVideo.Size timelineSize, List<Scene> scenes){
		//添加水印
		if (watermark.getPath() != null && !TextUtils.isEmpty(watermark.getPath()) && FileUtils.isExist(editor.getContext(), watermark.getPath())) {
			int width=0;
			int height=0;
			VideoConfig2 cfg2=new VideoConfig2();
			String path=watermark.getPath();
			if(path.startsWith("asset")){
				String name=path.replaceFirst("assets://", "").replaceFirst("asset://", "");
				InputStream in=null;
				try {
					in=editor.getContext().getAssets().open(name);
					Bitmap bm= BitmapFactory.decodeStream(in);
					if(null!=bm){
						width=bm.getWidth();
						height=bm.getHeight();

					}

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					FileUtils.closeQuietly(in);
				}

			}else{
				EnhanceVideoEditor.getMediaInfo(watermark.getPath(),cfg2,null);
				width=cfg2.getVideoWidth();
				height=cfg2.getVideoHeight();
			}

			RectF rectF = watermark.getShowRect();
			SEO seo=new SEO(watermark.getPath(),width,height);
			seo.setBlendEnabled(true);
			Rect showRect=new Rect();
			int left=0,top=0;
			if (watermark.isGravityMode()) {
				Rect parentRel=new Rect(0,0,timelineSize.width,timelineSize.height);
				// Places the intrinsic-size box inside the timeline rectangle using the gravity
				// and the x and y adjustments.
				Gravity.apply(watermark.getGravity(),width,height,parentRel,watermark.getXAdj(),watermark.getYAdj(),showRect);
				seo.setLayoutMode(0);
			} else if(watermark.isUseLayoutRect()){
				// A zero width or zero height in the rectangle keeps the image's ratio and turns
				// that axis's position into a fraction of the free space. Example: timeline
				// 1280x720, image 200x100 (ratio 2), rect (0.5,0.1,0.5,0.2) gives height 72, width
				// 144, left (1280-144)*0.5 = 568, top 72.
				float ratio=width/(float) height;
				if (null!=rectF) {
					left=(int) (rectF.left * timelineSize.width);
					top=(int) (rectF.top * timelineSize.height);
					if (rectF.width()== 0) {
						height=(int) (rectF.height() * timelineSize.height);
						width=(int) (height * ratio);
						left=(int) ((timelineSize.width - width) * rectF.left);
					}else if (rectF.height()== 0) {
						width=(int) (rectF.width() * timelineSize.width);
						height=(int) (width/ ratio);
						top=(int) ((timelineSize.height - height) * rectF.top);
					}else {
						width=(int) (rectF.width() * timelineSize.width);
						height=(int) (rectF.height() * timelineSize.height);
					}
				}
				showRect.set(left, top, left+width, top+height);
				seo.setLayoutMode(0);

			}else if (watermark.getShowMode()==Watermark.MODE_DEFAULT) {
				// In this mode right and bottom scale the intrinsic size, and left and top are
				// fractions of the remaining space. Example: image 200x100 with rect (1,1,0.5,0.5)
				// on 1280x720 gives 100x50 at (1180,670), the bottom-right corner.
				if (null!=rectF) {
					if (rectF.right>0) {
						width=(int) (width * rectF.right);
					}
					if (rectF.bottom>0) {
						height=(int) (height * rectF.bottom);
					}

					left=(int) ((timelineSize.width - width) * rectF.left);
					top=(int) ((timelineSize.height - height) * rectF.top);
				}
				showRect.set(left, top, left+width, top+height);
				seo.setLayoutMode(0);
			}else{
				// Custom modes read the rectangle as plain fractions of the timeline. With no
				// rectangle, the intrinsic size is placed at (0,0).
				if (null!=rectF) {
					left=(int) (rectF.left * timelineSize.width);
					top=(int) (rectF.top * timelineSize.height);
				}
				showRect.set(left, top, null != rectF ? (int) (rectF.right * timelineSize.width) : left + width,
						null != rectF ? (int) (rectF.bottom * timelineSize.height) : top + height);
				if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_NONE) {
					seo.setLayoutMode(0);
				}else if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_EXPANDING) {
					seo.setLayoutMode(2);
				}else{
					seo.setLayoutMode(1);
				}
			}
			seo.setShowRectangle(showRect,showRect);

			seo.setAnimationType(VisualM.AnimationType.STATIC);
			// The watermark lasts at least as long as all scenes together, e.g. endTime 0 with 11
			// s of scenes gives 0..11000 ms.
			seo.setTimelineRange((int)(watermark.getStartTime() * 1000),(int) (Math.max(watermark.getEndTime(), EditorSceneBuilder.sumSceneDuration(scenes)) * 1000));
			editor.addDataSource(seo);
		}
	}
	public static void applyTrailer(EditorHost editor, Trailer trailer) {

		// 添加片尾
		AnimationEffects animationEffects = null;
		String trailerPath="";
		// An empty trailer path adds nothing.
		if (TextUtils.isEmpty(trailer.getPath())) { //添加片尾图片
			return;

		}else{
			trailerPath = trailer.getPath();
		}
		ImageObject imageObject=(ImageObject) EnhanceVideoEditor.createMediaObject(trailerPath);
		// Example: a 0.5 s fade and a 2 s trailer give an effect over -2500..0, an image over
		// -2000..0, and filter segments over 0..500 and 500..2500.
		int fadeDuration=(int)(trailer.getFadeDuration()*1000); //淡入的时长
		int trailerDuration=(int) (trailer.getTrailerDuration()*1000); //片尾的时长
		// If the image cannot be created, nothing is added.
		if (null!=imageObject) {
			try {
				animationEffects = new AnimationEffects(-(fadeDuration+trailerDuration), 0);
				// Filter 65548 is used twice: two values per parameter over the fade span, then
				// single values for the rest.
				animationEffects.addFilterType(65548, new VisualM.FilterParams().
						put("default", 0,0.2f).put("brightness", 1.0f, 0.45f).setTimelineRange(0, fadeDuration));

				animationEffects.addFilterType(65548, new VisualM.FilterParams().
						put("default", 0.2f).put("brightness", 0.45f).setTimelineRange(fadeDuration, fadeDuration+trailerDuration));
				animationEffects.addFilterTypeFinished();

				SEO s= new SEO(trailerPath,imageObject.getWidth(),imageObject.getHeight());
				s.setTimelineRange(-trailerDuration,0);
				s.setBlendOneMode(true);
				s.setLayoutMode(1);
				s.setFadeInOut(fadeDuration,0);
				// The effect is added before the trailer image. An exception before these calls
				// leaves the editor unchanged, and one between them adds only the effect.
				editor.addDataSource(animationEffects);
				editor.addDataSource(s);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The image object is only used for its size and is released afterwards.
				imageObject.recycle();
			}
		}

	}


}
