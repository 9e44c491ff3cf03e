/*
 * Turns a list of scenes into VisualM groups, keeping a running millisecond timeline. build walks
 * the scenes in order and hands each non-empty one to buildScene. buildScene calls buildMedia for
 * every media, which routes the tracks into a plain list, an animation list or a time-effect list;
 * addMediaGroup wraps multi-animation tracks in MGroups that each have a scene background. The
 * track builders fill videoObjects, which build clears first, and buildMedia adds separate audio
 * tracks to audioObjects. After all scenes, the first range effect in effects is applied once to
 * the whole output.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.Scene;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.EffectResource;
import com.alvaza.models.internal.MusicParams;
import com.alvaza.utils.Log;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class BuildHelper {
	private final String logTag = "BuildHelper";

	public static final int minDuration = MiscUtils.s2ms(0.05f);

	/**
	 * Output frame size. Its width and height set the full-frame rect used for clipping and for
	 * scene backgrounds.
	 */
	private EnhanceVideoEditor.OutputSize editor;

	private float aspectRatio;
	private boolean fixedAspect;
	/**
	 * 0 means no limit. Otherwise no new scene is started once the accumulated timeline reaches
	 * this value, and it is passed to every track builder.
	 */
	private int maxDuration;
	/**
	 * Used as an output list. build clears it, then the video track builders fill it again.
	 */
	private List<VideoObject> videoObjects;
	private MusicParams musicParams;
	/**
	 * Receives the separate audio tracks made for unmuted videos that are built from animation
	 * groups. build never clears it.
	 */
	private List<AudioObject> audioObjects;
	private List<Scene> scenes;
	private AeFragmentTimelineHandler config;
	private List<EffectResource> effects;

	public BuildHelper(EnhanceVideoEditor.OutputSize editor, float aspectRatio,
			boolean fixedAspect, int maxDuration,
			List<VideoObject> videoObjects, List<AudioObject> audioObjects,
			List<Scene> scenes, AeFragmentTimelineHandler config,
			List<EffectResource> effects, MusicParams musicParams) {
		this.editor = editor;
		this.aspectRatio = aspectRatio;
		this.fixedAspect = fixedAspect;
		this.maxDuration = maxDuration;
		this.videoObjects = videoObjects;
		this.musicParams = musicParams;
		this.audioObjects = audioObjects;
		this.scenes = scenes;
		this.config = config;
		this.effects = effects;
	}

	/**
	 * Returns the visual groups, with videoObjects and audioObjects filled as side effects.
	 * isCreateME is forwarded unchanged to every builder.
	 */
	public List<VisualM> build(Context context,  boolean isCreateME) {
		List<VisualM> visuals = new ArrayList<>();
		videoObjects.clear();
		// nTimelineTotal counts the milliseconds used so far, and nTimelineStart is where the next
		// scene's group begins. du is the first scene's AE fragment length; when it is greater
		// than 0, groups get explicit timeline ranges.
		int nTimelineTotal = 0;
		int nTimelineStart = 0;
		int du = 0;
		int nSceneSize = scenes.size();
		for (int nIndex = 0; nIndex < nSceneSize; nIndex++) {
			Scene scene = scenes.get(nIndex);
			// Checked before each scene, so the scene that crosses the limit is still built whole.
			// With a limit of 5000 and scenes of 3000, two scenes are built (6000 in total) and
			// the third is skipped.
			if (maxDuration != 0 && maxDuration <= nTimelineTotal){
				break;
			}
			List<MediaObject> medias = scene.getAllMedia();
			// Only the first scene's AE fragment timeline is read. The length of its first entry
			// (total duration or end time, as config chooses) becomes du and the start offset.
			if (nIndex == 0){
				// An empty first scene adds only the fragment length to the timeline and is not
				// built. Empty later scenes are skipped without moving the timeline.
				if(medias == null || medias.size() == 0){
					List<AEFragTimeLine> timeLine = scene.getAllAEFragmentList();
					if(null != timeLine && timeLine.size() > 0){
						AEFragTimeLine tl = timeLine.get(0);
						if(config.isUseTotalDuration()){
							du = MiscUtils.s2ms(tl.getTotalDuration());
						}else{
							du = MiscUtils.s2ms(tl.getEndTime());
						}
						nTimelineStart = du;
						nTimelineTotal += du;
					}
					continue;
				}else{
					// A first scene with media shifts its start by du but does not add du to
					// nTimelineTotal; only the duration it returns is counted.
					List<AEFragTimeLine> timeLine = scene.getAllAEFragmentList();
					if(null != timeLine && timeLine.size() > 0){
						AEFragTimeLine tl = timeLine.get(0);
						if(null != tl){
							if(config.isUseTotalDuration()){
								du = MiscUtils.s2ms(tl.getTotalDuration());
							}else{
								du = MiscUtils.s2ms(tl.getEndTime());
							}
							nTimelineStart = du;
						}
					}
				}
			}else{
				if(medias == null || medias.size() == 0){
					continue;
				}
			}
			// Both counters move by the scene's declared duration, whatever its media reported.
			int sceneDu = buildScene(context, scene, nTimelineTotal, isCreateME , nTimelineStart, du,visuals);
			nTimelineStart += sceneDu;
			nTimelineTotal += sceneDu;
		}


		// Only the first effect whose type lies in the ordinal range SLOW..REVERSE is applied,
		// with no media and a ratio of 0; any later matching effects are ignored.
		for (EffectResource resource : effects){
			if (resource.getEffectType().ordinal() >= EffectType.SLOW.ordinal()
					&& resource.getEffectType().ordinal() <= EffectType.REVERSE.ordinal()){


				TimeEffectUtils.generate(null, 0, resource, visuals, resource.getExtraArgs());
				break;
			}
		}

		return visuals;
	}

	/** Returns how far the scene advances the timeline: its duration. */
	private int buildScene(Context context, Scene scene, int nTimelineTotal, boolean isCreateME , int nTimelineStart, int du,
			List<VisualM> out) {

		PermutationMode mode = scene.getPermutationMode();
		final Rect fullRect = new Rect(0, 0, editor.width, editor.height);
		// In combination mode, a scene ratio that differs from the output ratio by more than 0.001
		// narrows the full rect to the scene ratio. The fixed flag holds only when the aspect is
		// fixed and not -1.
		if (mode == PermutationMode.COMBINATION_MODE
				&& !(Math.abs(scene.getDisAspectRatio() - aspectRatio) <= 0.001)) {
			MiscUtils.fixClipRect(scene.getDisAspectRatio(), editor.width,
					editor.height, fullRect, fixedAspect && aspectRatio != -1.0f);
		}

		final List<VisualM> list = new ArrayList<>();

		final List<MediaObject> mediaList = scene.getAllMedia();

		int nSize = mediaList.size();

		// Offset inside this scene. It grows by each media's advance and is passed to buildMedia
		// as the linear position.
		int nLineTimeLineTotal = 0;

		// Always 0 here; passed unchanged to every track builder.
		final int nDuration = 0;

		List<VisualM> listAnim = new ArrayList<>();
		// Computed once per scene. If any media has more than one animation group, every media
		// without effect infos is grouped into listAnim instead of list.
		boolean hasMultiAnim = hasMultiAnimGroup(scene);
		for (int i = 0; i < nSize; i++) {
			MediaObject o = mediaList.get(i);
			int advance = buildMedia(context, o, nTimelineTotal, hasMultiAnim, mode,
					nDuration, isCreateME , fullRect, listAnim, nLineTimeLineTotal, list, nTimelineStart, out,scene);
			nTimelineTotal += advance;
			nLineTimeLineTotal += advance;
		}

		// Plain tracks form one group. The background is put at index 0 so it sits beneath them,
		// and it is made here only without multi-animation, because addMediaGroup adds a
		// background to each group in that case.
		if (list.size() > 0) {
			final int sceneDu = MiscUtils.s2ms(scene.getDuration());
			ImageObject backImg = null;
			if (!hasMultiAnim) {
				backImg = scene.getExtScene().createImageObject(isCreateME , 0,
						sceneDu,
						new Rect(0, 0, editor.width, editor.height), mode,
						videoObjects, musicParams);
				if (null != backImg)
				{
					list.add(0, backImg);
				}
			}
			MGroup group = new MGroup(list);
			// The group spans the scene duration from the start offset, but only when du > 0. For
			// example, du 2000 and a 4 s scene give 2000..6000.
			final int nTo = nTimelineStart + sceneDu;
			if(du > 0){
				group.setTimelineRange(nTimelineStart, nTo);
			}
			// Moves the start so the animation group below begins after the plain group.
			nTimelineStart = nTo;
			out.add(group);
		}

		if (listAnim.size() > 0) {
			MGroup group = new MGroup(listAnim);
			final int from = nTimelineStart;
			// The animation group's length is the largest timeline end among its items.
			final int to = nTimelineStart + maxTimelineTo(listAnim);
			if (du > 0) {
				group.setTimelineRange(from, to);
			}
			out.add(group);
		}

		if (mode == PermutationMode.COMBINATION_MODE) {

			nLineTimeLineTotal = nTimelineTotal
					+ MiscUtils.s2ms(scene.getDuration());
		}
		// The scene advances by its declared duration, not by the sum of its media advances.
		return MiscUtils.s2ms(scene.getDuration());
	}

	/**
	 * Builds one media into list (plain), listAnim (multi-animation groups) or newList (time
	 * effects). Returns how far the media advances the scene's timeline (0 in combination mode).
	 */
	private int buildMedia(Context context, MediaObject o, int nTimelineTotal,
			boolean hasMultiAnim, PermutationMode mode, int nDuration, boolean isCreateME,
			Rect fullRect,
			List<VisualM> listAnim, int nLineTimeLineTotal,
			List<VisualM> list,
			int nTimelineStart,
			List<VisualM> out, Scene scene){
		// Start of this media on the global timeline. It is used for the returned advance and for
		// the internal object's line range.
		int nTimelineFrom = nTimelineTotal;
		List<AnimationGroup> animList = o.getAnimGroupList();

		boolean isMultiAnima = false;

		// No animation groups means a single-track media; more than one group marks it as
		// multi-animation.
		boolean isSingleAnim = null == animList || animList.size() == 0;
		if (!isSingleAnim) {
			isMultiAnima = animList.size() > 1;
		}

		boolean isHasSlowEffect = false;
		List<VisualM> newList = null;
		ArrayList<EffectInfo> effectInfos = o.getEffectInfos();
		//change the saved MultiGroup list to the Single videoObj logic processing
		if (null != effectInfos && effectInfos.size() > 0){

			// Media with effect infos are forced onto the single-track path, with scene
			// multi-animation turned off for them. A SLOW..REVERSE effect sends their tracks into
			// newList so the time effect can be applied before they join list.
			isSingleAnim = true;
			hasMultiAnim = false;
			newList = new ArrayList<VisualM>();
			int size = effectInfos.size();
			for (int k = 0; k < size; k++){
				EffectInfo effectInfo = effectInfos.get(k);
				EffectType type = effectInfo.getEffectType();
				if (null != type && (type.ordinal() >= EffectType.SLOW.ordinal()
						&& type.ordinal() <= EffectType.REVERSE.ordinal())){
					isHasSlowEffect = true;
					break;
				}
			}
		}


		if (o.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
			int nItemDuration = 0;
			if (isSingleAnim) {
				// Under scene multi-animation, each single-track media becomes its own group. In
				// linear mode the end passed on is the media's end, so start 3000 with an item of
				// 2000 passes 5000.
				if(hasMultiAnim){
					List<VisualM> listTemp = new ArrayList<VisualM>();
					nItemDuration = MediaObjectBuilder.createImageTrack(context, listTemp, mode,
							o, nTimelineTotal,
							maxDuration, nDuration, true, isCreateME, fullRect,
							nLineTimeLineTotal);
					addMediaGroup(isCreateME, isMultiAnima, hasMultiAnim,
							hasMultiAnim ? listAnim : out, listTemp,
							mode == PermutationMode.LINEAR_MODE ? nTimelineTotal + nItemDuration : nTimelineTotal,
							nLineTimeLineTotal, o, scene);
				}else{
					if(isHasSlowEffect){
						nItemDuration = MediaObjectBuilder.createImageTrack(context, newList,
								mode, o, nTimelineTotal,
								maxDuration, nDuration, false, isCreateME, fullRect,
								nLineTimeLineTotal);
					}else{
						nItemDuration = MediaObjectBuilder.createImageTrack(context, list,
								mode, o, nTimelineTotal, maxDuration,
								nDuration, false, isCreateME, fullRect,
								nLineTimeLineTotal);
					}
				}
				// Only linear mode moves the timeline forward. In combination mode media overlap,
				// so the advance stays 0.
				if (mode == PermutationMode.LINEAR_MODE) {
					nLineTimeLineTotal += nItemDuration;
					nTimelineTotal = nTimelineTotal + nItemDuration;
				}

			} else {// animation list
				// Each valid group produces tracks, and the media's length is that of its longest
				// group. The first animation object chooses between the single builder and the
				// per-rect builder.
				int nCount = animList.size();
				List<VisualM> listTemp = new ArrayList<VisualM>();
				for (int i = 0; i < nCount; i++) {
					AnimationGroup group = animList.get(i);
					if (group.isValid()) {
						int duration = 0;
						List<AnimationObject> animObjs = group.getAnimationObjectList();
						if(!animObjs.get(0).isShowByRectF()){
							duration = MediaObjectBuilder.createImageFromGroup(
									hasMultiAnim ? listTemp : list, mode,
									o,
									group, maxDuration, nDuration, hasMultiAnim,
									nTimelineTotal, nLineTimeLineTotal, fullRect);
						}else{
							duration = MediaObjectBuilder.createImagesFromGroup(
									hasMultiAnim ? listTemp : list, mode,
									o,
									group, maxDuration, nDuration, hasMultiAnim,
									nTimelineTotal, nLineTimeLineTotal, fullRect);
						}
						nItemDuration = Math.max(nItemDuration, duration);
					}
				}
				if (mode == PermutationMode.LINEAR_MODE) {
					nLineTimeLineTotal += nItemDuration;
					nTimelineTotal = nTimelineTotal + nItemDuration;
				}

				// Without scene multi-animation this call does nothing, because the tracks already
				// went straight into list.
				addMediaGroup(isCreateME, isMultiAnima, hasMultiAnim, listAnim, listTemp,
						nTimelineTotal, nLineTimeLineTotal, o, scene);

			}
		} else {
			int nItemDuration = 0;
			if (isSingleAnim) {

				if(hasMultiAnim){
					List<VisualM> listTemp = new ArrayList<VisualM>();
					nItemDuration = MediaObjectBuilder
							.createVideoTrack(context, listTemp, videoObjects, mode,
									o, nTimelineTotal,
									maxDuration, nDuration, true, isCreateME,
									nLineTimeLineTotal, fullRect, musicParams);
					addMediaGroup(isCreateME, isMultiAnima, hasMultiAnim,
							hasMultiAnim ? listAnim : out, listTemp,
							mode == PermutationMode.LINEAR_MODE ? nTimelineTotal + nItemDuration : nTimelineTotal,
							nLineTimeLineTotal, o, scene);
				}else{
					if(isHasSlowEffect){
						nItemDuration = MediaObjectBuilder
								.createVideoTrack(context, newList,
										videoObjects, mode,
										o, nTimelineTotal,
										maxDuration, nDuration, false, isCreateME,
										nLineTimeLineTotal, fullRect, musicParams);
					}else{
						nItemDuration = MediaObjectBuilder
								.createVideoTrack(context, list,
										videoObjects, mode,
										o, nTimelineTotal,
										maxDuration, nDuration, false, isCreateME,
										nLineTimeLineTotal, fullRect, musicParams);
					}
				}
				if (mode == PermutationMode.LINEAR_MODE) {
					nLineTimeLineTotal += nItemDuration;
					nTimelineTotal = nTimelineTotal + nItemDuration;
				}
			} else {
				int nCount = animList.size();
				// Collects the group tracks. This path never has a time effect, so newList is free
				// to reuse.
				newList = new ArrayList<>();
				boolean bMute = o.isAudioMute();
				// Audio is muted while the group videos are built so they carry no sound. The
				// original flag is then restored, and if it was unmuted, one separate audio track
				// covering the whole media is added instead.
				o.setAudioMute(true);
				for (int i = 0; i < nCount; i++) {
					AnimationGroup group = animList.get(i);
					if (group.isValid()) {
						int duration = 0;
						List<AnimationObject> animObjs = group.getAnimationObjectList();
						if(!animObjs.get(0).isShowByRectF()){
							duration = MediaObjectBuilder
									.createVideoFromGroup(
											hasMultiAnim ? newList : list,
											videoObjects, mode, o,
											group, nTimelineTotal, maxDuration,
											nDuration, hasMultiAnim,
											nLineTimeLineTotal, fullRect);
						}else{
							duration = MediaObjectBuilder.createVideosFromGroup(
									hasMultiAnim ? newList : list, videoObjects,
									mode,
									o, group, nTimelineTotal,
									maxDuration, nDuration, hasMultiAnim,
									nLineTimeLineTotal, fullRect);
						}
						nItemDuration = Math.max(nItemDuration, duration);
					}
				}

				o.setAudioMute(bMute);
				if (!bMute) {
					M obj = EnhanceVideoEditor.createMediaObject(null, o.getMediaPath(), true);
					if(obj instanceof AudioObject){
						AudioObject objMusic = (AudioObject) obj;
						objMusic.setTimeRange(MiscUtils.s2ms(o.getTrimStart()),
								MiscUtils.s2ms(o.getTrimEnd()));
						// An explicit media range is placed relative to the scene start. Otherwise
						// the audio follows the media's position in the scene: start 2000, offset
						// 1000 and length 3000 give 3000..6000.
						if(o.getTimelineFrom() < o.getTimelineTo()){
							objMusic.setTimelineRange(
									nTimelineStart + MiscUtils.s2ms(o.getTimelineFrom()),
									nTimelineStart + MiscUtils.s2ms(o.getTimelineTo()));
						}else{
							objMusic.setTimelineRange(
									nTimelineStart + nLineTimeLineTotal,
									nTimelineStart + nLineTimeLineTotal + nItemDuration);
						}
						// Kept only for a non-empty range or for the unset 0..0 range.
						if (objMusic.getTimelineFrom() < objMusic.getTimelineTo()
								|| objMusic.getTimelineTo() == objMusic.getTimelineFrom() && objMusic.getTimelineFrom() == 0){
							MediaObjectBuilder.applyAudioFilter(objMusic, o, musicParams);
							objMusic.setMixFactor(o.getMixFactor());
							objMusic.setSpeed(o.getSpeed());
							objMusic.setFadeInOut(100, 100);
							audioObjects.add(objMusic);
						}
					}
				}
				if (mode == PermutationMode.LINEAR_MODE) {
					nLineTimeLineTotal += nItemDuration;
					nTimelineTotal = nTimelineTotal + nItemDuration;
				}

				addMediaGroup(isCreateME, isMultiAnima, hasMultiAnim, listAnim, newList,
						nTimelineTotal, nLineTimeLineTotal,
						o, scene);
			}
		}
		// Records the media's global span on its internal object, converted back to seconds.
		o.getInternalObj().setLineRange(
				MiscUtils.ms2s(nTimelineFrom),
				MiscUtils.ms2s(nTimelineTotal));

		// Each SLOW..REVERSE resource of the internal object is applied to newList using the full
		// rect's width/height ratio (1920x1080 gives about 1.78). The resulting tracks then join
		// the plain list.
		if (isHasSlowEffect){
			List<EffectResource> effectResources = o.getInternalObj().getEffectResourceList();
			if (null != effectResources){
				int size = 0;
				if ((size = effectResources.size()) > 0){
					int scene_clip = 0;
					float w_h_radio  = (float)fullRect.width() / (float)fullRect.height();
					EffectResource resource= null;
					for (int k = 0; k < size; k++){
						resource = effectResources.get(k);
						if (resource.getEffectType().ordinal() >= EffectType.SLOW.ordinal()
								&& resource.getEffectType().ordinal() <= EffectType.REVERSE.ordinal()){
							TimeEffectUtils.generate(o, w_h_radio, resource, newList, resource.getExtraArgs());
						}
					}
				}
			}
			list.addAll(newList);
		}
		// In combination mode this is 0, because nTimelineTotal is never advanced there.
		return nTimelineTotal - nTimelineFrom;
	}

	/**
	 * Wraps one media's tracks in an MGroup with a scene background at index 0 and adds it to
	 * list. It does nothing unless the scene has multi-animation, and it only logs when there are
	 * no tracks.
	 */
	private void addMediaGroup(boolean isCreateME,
			boolean isMultiAnima, boolean hasMultiAnim,List<VisualM> list, List<VisualM> listTemp,
			int nTimelineTotal, int nLineTimeLineTotal, MediaObject o, Scene mScene) {
		if (hasMultiAnim) {
			if (null != listTemp && listTemp.size() > 0) {
				// The length prefers the media's line duration and falls back to its plain
				// duration when that is 0 or less.
				float fDuration = o.getLineDuration();
				final int nDuration = MiscUtils
						.s2ms(fDuration > 0 ? fDuration : o.getDuration());
				PermutationMode mode = mScene.getPermutationMode();
				//add background supported through scene
				ImageObject backImg = mScene.getExtScene().createImageObject(isCreateME , 0,
						nDuration,
						new Rect(0, 0, editor.width, editor.height), mode,
						videoObjects, musicParams);
				if (null != backImg){
					listTemp.add(0, backImg);
				}
				Log.e(logTag, "onMediaGroupImp: " + isMultiAnima + " du:"
						+ nDuration + "  nTimelineTotal:" + nTimelineTotal + " mode:"+mode + "");

				MGroup group = new MGroup(listTemp);
				group.enableMergeMediaLoad(true);
				// A multi-animation media in combination mode uses its own range as absolute
				// values, or 0..duration when unset. In linear mode the range comes from the media
				// when a line duration is set; otherwise the group ends at the scene-local
				// position.
				if(isMultiAnima){
					if(mode == PermutationMode.COMBINATION_MODE){
						if(o.getTimelineFrom() < o.getTimelineTo()){
							group.setTimelineRange(
									MiscUtils.s2ms(o.getTimelineFrom()),
									MiscUtils.s2ms(o.getTimelineTo()));
						}else{
							group.setTimelineRange(0, nDuration);
						}
					}else{
						if(fDuration > 0){
							group.setTimelineRange(
									MiscUtils.s2ms(o.getTimelineFrom()),
									MiscUtils.s2ms(o.getTimelineTo()));
						}else{
							// A scene offset of 5000 with a duration of 2000 gives 3000..5000.
							group.setTimelineRange(
									nLineTimeLineTotal - nDuration,
									nLineTimeLineTotal);
						}
					}

				}else{
					// A single-track media in combination mode has its range shifted by the global
					// position nTimelineTotal.
					if(mode == PermutationMode.COMBINATION_MODE){
						if(o.getTimelineFrom() < o.getTimelineTo()){
							group.setTimelineRange(
									nTimelineTotal
											+ MiscUtils.s2ms(o.getTimelineFrom()),
									nTimelineTotal
											+ MiscUtils.s2ms(o.getTimelineTo()));
						}else{
							group.setTimelineRange(
									nTimelineTotal,
									nTimelineTotal + nDuration);
						}
					}else{
						if(fDuration > 0){
							group.setTimelineRange(
									MiscUtils.s2ms(o.getTimelineFrom()),
									MiscUtils.s2ms(o.getTimelineTo()));
						}else{
							// The group ends at the media's global end. With an end of 5000 and a
							// length of 2000, it covers 3000..5000.
							group.setTimelineRange(
									nTimelineTotal - nDuration,
									nTimelineTotal);
						}
					}
				}
				list.add(group);
			} else {
				Log.e(logTag, "onMediaGroupImp:  mScene：" + listTemp);
			}
		}

	}

	/**
	 * True as soon as one media has more than one animation group. A null or empty group list
	 * counts as none.
	 */
	private boolean hasMultiAnimGroup(Scene mScene) {
		boolean hasMultiAnim = false;
		List<MediaObject> listMedia = mScene.getAllMedia();
		int nSize = listMedia.size();
		for (int i = 0; i < nSize; i++) {
			MediaObject o = listMedia.get(i);

			List<AnimationGroup> animList = o.getAnimGroupList();

			boolean isMultiAnim = false;

			boolean isSingleAnim = null == animList || animList.size() == 0;
			if (!isSingleAnim) {
				isMultiAnim = animList.size() > 1;
			}

			if (isMultiAnim) {
				hasMultiAnim = true;
				break;
			}
		}
		return hasMultiAnim;
	}

	/**
	 * Largest timeline end among the items, or 0 for an empty list.
	 */
	private int maxTimelineTo(List<VisualM> list) {
		int max = 0;
		int nSize = list.size();
		for (int i = 0; i < nSize; i++) {
			max = Math.max(max, list.get(i).getTimelineTo());
		}
		return max;
	}

}
