/*
 * Turns a MediaObject description into editor model objects (ImageObject or VideoObject), sets
 * where each one is drawn inside a preview rectangle and when it plays on the timeline, and
 * appends it to a list the caller owns. The create*Track builders produce one object per media
 * item. createImagesFromGroup and createVideosFromGroup cut an AnimationGroup's keyframes into one
 * object per segment. createImageFromGroup and createVideoFromGroup produce one object that moves
 * through every keyframe, using buildImageByAnimation. Each builder returns a timeline length,
 * which in linear mode the caller adds to the running total it passes back in as
 * mNextTimelineTotal. mapPoint and mapRect turn normalized 0..1 coordinates into preview pixels,
 * and the audio helpers turn music filter settings into effect parameters.
 */
package com.alvaza.utils.aefragment;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.PointQuad;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.PermutationMode;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.internal.MusicParams;
import com.alvaza.utils.MiscUtils;

import java.util.List;

import static com.alvaza.utils.MiscUtils.alignValue;
import static com.alvaza.utils.MiscUtils.fixClipRect;
import static com.alvaza.utils.MiscUtils.s2ms;

/**
 * Holds only static methods and no fields, so calls share no state except the MediaObject and the
 * lists passed in.
 */
public class MediaObjectBuilder {

    /**
     * Resolves the display area (editRect or pointQuad) and the source crop (cliRect) from either
     * the normalized show rect or the four corner points, and picks a layout mode. If show-by-rect
     * is on but no usable rect results (for example IGNORE_ASPECTRATIO with an empty rect and no
     * clip rect), editRect and cliRect stay null and are passed on as null.
     */
    public static void applyLayout(MediaObject mo, ImageObject imageObject, boolean combination, Rect previewseRect) {
        RectF editRect = null;
        Rect cliRect = null;
        boolean isRectF = false;
        PointQuad pointQuad = null;
        RectF mShowsitedRect;
        // Runs first, so the layout and angle settings below are applied on top of the default
        // image animation.
        applyDefaultAnimation(mo, imageObject);

        if (mo.isShowByRectF()) {

            RectF tmpRectF = mo.getShowRectF();
            // With KEEP_ASPECTRATIO_EXPANDING, a missing or empty show rect always falls back to
            // the whole scene (0,0,1,1). With KEEP_ASPECTRATIO it falls back only in combination
            // mode.
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {

                if (null == tmpRectF || tmpRectF.isEmpty()) {
                    tmpRectF = new RectF(0, 0, 1, 1);
                }
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                if (combination && (null == tmpRectF || tmpRectF.isEmpty())) {
                    tmpRectF = new RectF(0, 0, 1, 1);
                }
            }
            // Example: show rect (0.25,0,0.75,1) in a 1080x1920 preview at the origin maps to
            // (270,0,810,1920).
            if (null != tmpRectF && !tmpRectF.isEmpty()) {
                isRectF = true;
                editRect = mapRect(tmpRectF, previewseRect);
            }

        } else {

            // Corner mode always counts as having a rect. mapPoint returns null when a corner or
            // previewseRect is null, and the next lines read lt.x and similar fields, so all four
            // corners and the preview rect must be non-null here.
            isRectF = true;
            PointF lt = mapPoint(mo.getLt(), previewseRect);
            PointF rt = mapPoint(mo.getRt(), previewseRect);
            PointF lb = mapPoint(mo.getLb(), previewseRect);
            PointF rb = mapPoint(mo.getRb(), previewseRect);

            pointQuad = new PointQuad(lt, rt, lb, rb);

            // editRect is the axis-aligned bounding box of the quad. For example, corners at x
            // 100, 900, 50 and 950 give left 50 and right 950.
            float leftFloat = Math.min(Math.min(lt.x, rt.x), Math.min(lb.x, rb.x));
            float rightFloat = Math.max(Math.max(lt.x, rt.x), Math.max(lb.x, rb.x));

            float topFloat = Math.min(Math.min(lt.y, rt.y), Math.min(lb.y, rb.y));
            float bottomFloat = Math.max(Math.max(lt.y, rt.y), Math.max(lb.y, rb.y));
            editRect = new RectF(leftFloat, topFloat, rightFloat, bottomFloat);

        }

        // layout mode: 1 keeps the aspect ratio, 0 ignores it, 2 fills the given rectangle
        if (isRectF) {
            // Any fit mode other than the two named here, including KEEP_ASPECTRATIO_EXPANDING,
            // ends up as mode 2.
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                imageObject.setLayoutMode(1);
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
                imageObject.setLayoutMode(0);
            } else {
                imageObject.setLayoutMode(2);
            }
        }
        // An explicit clip rect overrides the mode chosen above. The final mode is 1 when no show
        // rect was resolved and 2 when one was, because the isRectF branch below sets 2 last.
        RectF mClipRect = mo.getClipRectF();
        if (null != mClipRect && !mClipRect.isEmpty()) {

            if (!isRectF) {
                imageObject.setLayoutMode(1);
            } else {
                imageObject.setLayoutMode(0);
            }

            // Left and top are truncated to int. Right and bottom are left and top plus the
            // truncated width and height after alignValue(…, 2), not the truncated original edges.
            // Example: left 10.7 and width 101.2 give left 10, and alignValue receives 101.
            cliRect = new Rect();
            cliRect.left = (int) mClipRect.left;
            cliRect.top = (int) mClipRect.top;
            cliRect.right = cliRect.left + alignValue((int) mClipRect.width(), 2);
            cliRect.bottom = cliRect.top + alignValue((int) mClipRect.height(), 2);

            // Re-maps the MediaObject's own show rect, not tmpRectF, so the full-scene default
            // from above is not used on this path.
            mShowsitedRect = mo.getShowRectF();
            if (isRectF) {
                editRect = mapRect(mShowsitedRect, previewseRect);
                imageObject.setLayoutMode(2);
            }

        } else if (isRectF) {
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                cliRect = new Rect();
                // For a 90 or 270 degree rotation, height and width are swapped before the crop is
                // computed, so the crop matches the rotated orientation of the source.
                if (mo.getAngle() == 90 || mo.getAngle() == 270) {
                    fixClipRect(editRect, mo.getHeight(), mo.getWidth(), cliRect);
                } else {
                    fixClipRect(editRect, mo.getWidth(), mo.getHeight(), cliRect);
                }

            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {

                RectF mTmp = new RectF();
                // The + 0f forces float division, so a 1920x1080 source gives a ratio of 1.777…,
                // not the integer 1.
                EditorSceneBuilder.fitAspectRect(editRect.width(), editRect.height(), mo.getWidthInternal()/ (mo.getHeightInternal() + 0f), mTmp);

                // The fitted rectangle is relative to editRect's origin, so it is shifted by
                // editRect.left and editRect.top to get preview coordinates.
                editRect = new RectF(editRect.left + mTmp.left, editRect.top + mTmp.top, editRect.left + mTmp.right, editRect.top + mTmp.bottom);
                cliRect = new Rect(0, 0, mo.getWidth(), mo.getHeight());
            } else {
                cliRect = new Rect(0, 0, mo.getWidth(), mo.getHeight());
            }
        }

        // Rect mode passes the same rect as both start and end shape, so the object does not move.
        // Corner mode passes the quad instead.
        if (mo.isShowByRectF()) {
            imageObject.setShowRectangle(editRect, editRect);
        } else {
            imageObject.setShowQuad2(pointQuad);
        }

        // The same crop is used for the start and end states. The angle comes from the internal
        // value, not from the getAngle() used to swap the crop dimensions above.
        imageObject.setClipRectangle(cliRect, cliRect);
        imageObject.setAngle(mo.getAngleInternal());

        applyFlip(imageObject, mo);
    }

    /**
     * Stores the preview rect and combination flag on the MediaObject's internal object before
     * anything else. It then applies layout, source trim and timeline, filters, opacity, blending
     * and an optional mask to imageObject. The create* builders call it and may afterwards
     * overwrite its layout mode, animation type and timeline.
     */
    static public void bindImageFromMedia(Context context, ImageObject imageObject, MediaObject mo, boolean staticBind, Rect previewseRect, boolean combination) {
        mo.getInternalObj().setSceneRect(previewseRect);
        mo.getInternalObj().setCombinationMode(combination);
        applyLayout(mo, imageObject, combination, previewseRect);

        if (mo.getIntrinsicDuration() > 0) {//小于零时不设置使用自动设置的时长
            imageObject.setIntrinsicDuration(s2ms(mo.getIntrinsicDuration()));//原始的时长
        }
        imageObject.setTimeRange(s2ms(mo.getTrimStart()), s2ms(mo.getTrimEnd()));
        // A timelineTo of 0 means no explicit placement, so the object keeps whatever timeline
        // range it already has.
        if(mo.getTimelineTo()!= 0) {
            imageObject.setTimelineRange(s2ms(mo.getTimelineFrom()), s2ms(mo.getTimelineTo()));
        }
        // Preview aspect ratio handed to the filter setup, for example 1920/1080 = 1.777…. It is 0
        // when the preview rect is null or empty.
        float ratio = (previewseRect != null&& !previewseRect.isEmpty() ) ? previewseRect.width() / (float) previewseRect.height() : 0;

        // staticBind applies the filter configs once through MediaFileHelper. Otherwise the
        // MediaObject binds the object itself through bindImageObjectInternal.
        if (staticBind) {
            MediaFileHelper.applyFilterConfigs(imageObject, mo, ratio);
        } else {
            mo.bindImageObjectInternal(imageObject, ratio);
        }
        // Opacity becomes a 0..100 fade maximum: alpha 1 gives 0 and alpha 0.75 gives 25. The -1
        // arguments pass no values for the other two parameters.
        imageObject.setFadeInOutMax(-1, -1, (int) (100 - mo.getAlpha() * 100));

        imageObject.setBlendEnabled(mo.isBlendEnabled());
        // Blend-one mode is on only when the source factor is BLEND_GL_ONE. Every other factor
        // turns it off.
        imageObject.setBlendOneMode((mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE));

        // The mask is attached only when its file is found. Otherwise the object is drawn without
        // a mask.
        if (null != mo.getMaskObject() && MiscUtils.existsFile(context, mo.getMaskObject().getMediaPath())) {
            imageObject.setGrayMediaFilePath(mo.getMaskObject().getMediaPath(), 1, 0xff, null);
        }
    }

    /**
     * Builds one ImageObject for a still image and appends it to model. The return value is 0 in
     * combination mode. In other modes it is the clip's span minus key: for example, no line
     * duration, an intrinsic duration of 5000 and key 500 give 4500.
     */
    static int createImageTrack(Context context, List<VisualM> model, PermutationMode mode,
                                MediaObject mo, int trimStart, int trimEnd, int key,
                                boolean hasVideoGasketMusic, boolean staticBind,
                                Rect bounds, int mNextTimelineTotal) {
        int nTimelineTotal = 0;
        int mDuration = s2ms(mo.getIntrinsicDuration());//原视频的时长
        ImageObject media = new ImageObject(mo.getMediaPath(), mDuration, mo.getWidthInternal(), mo.getHeightInternal());
        media.setBackgroundVisiable(mo.isBackgroundVisiable());
        if(mo.isBackgroundVisiable()){
            media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
        }
        bindImageFromMedia(context, media, mo, staticBind, bounds, mode == PermutationMode.COMBINATION_MODE);

        // Combination mode overrides the layout mode and default animation set by
        // bindImageFromMedia with mode 0 and STATIC.
        if (mode == PermutationMode.COMBINATION_MODE) {
            media.setLayoutMode(0);
            media.setAnimationType(VisualM.AnimationType.STATIC);
            // Timeline choice, in order: with gasket music, 0 to mDuration; else an explicit valid
            // range; else 0 to the media duration.
            if(hasVideoGasketMusic)
                media.setTimelineRange(0, mDuration);
            else {
                if(mo.getTimelineFrom()>=0&&mo.getTimelineTo()>mo.getTimelineFrom())
                    media.setTimelineRange( s2ms(mo.getTimelineFrom()),  s2ms(mo.getTimelineTo()));
                else
                    media.setTimelineRange(0, s2ms(mo.getDuration()));
            }
        } else {
            //限制显示时长,
            int maxDuration = trimEnd - trimStart;
            // The trim window caps the displayed length. With trimStart 1000, trimEnd 4000 and
            // mDuration 5000, the range becomes 0..3000. A trimEnd of 0 turns the cap off.
            if (trimEnd != 0 && mDuration > maxDuration) {
                media.setTimeRange(0, maxDuration);
            }
            // Without gasket music or an explicit range, the image is appended after the previous
            // clip: mNextTimelineTotal 8000 and mDuration 5000 give 8000..13000.
            if(hasVideoGasketMusic)
                media.setTimelineRange(0, mDuration);
            else
            if(mo.getTimelineFrom()>=0&&mo.getTimelineTo()>mo.getTimelineFrom())
                media.setTimelineRange( s2ms(mo.getTimelineFrom()),  s2ms(mo.getTimelineTo()));
            else
            media.setTimelineRange(mNextTimelineTotal, mNextTimelineTotal + mDuration);
            float lineDuration = mo.getLineDuration();
            // The counted length prefers the line duration over the intrinsic duration, so a clip
            // with an explicit line length moves the running total by that length.
            int primary = lineDuration > 0 ? s2ms(lineDuration):media.getIntrinsicDuration();
            nTimelineTotal += primary - key;
        }


        model.add(media);
        return nTimelineTotal;
    }

    /**
     * Builds one VideoObject, appends it to videoModel, and also adds it to videoEffect when its
     * audio is present and unmuted. It returns the trimmed duration minus key in linear mode and 0
     * otherwise.
     */
    static int createVideoTrack(Context context, List<VisualM> videoModel, List<VideoObject> videoEffect,
                                PermutationMode mode, MediaObject mo, int trimStart, int trimEnd, int key,
                                boolean hasVideoGasketMusic, boolean staticBind, int mNextTimelineTotal, Rect bounds
            , MusicParams mParams) {
        int mDuration = s2ms(mo.getIntrinsicDuration());//原视频的时长
        VideoObject media = new VideoObject(mo.getMediaPath(), mDuration, mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());

        bindImageFromMedia(context, media, mo, staticBind, bounds, mode == PermutationMode.COMBINATION_MODE);
        media.setSpeed(mo.getSpeed());
        media.setBackgroundVisiable(mo.isBackgroundVisiable());
        if(mo.isBackgroundVisiable()){
            media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
        }
        media.setMixFactor(mo.getMixFactor());
        media.setSpeed(mo.getSpeed());
        media.enableForceSW(mo.isForceSWDecoder());
        // Audio type 2 is chosen for an independent mix factor and 0 otherwise. An unmuted audio
        // track below resets it to 2 anyway.
        media.setAudioType(mo.isIndependentMixFactor()?2:0);
        // In combination mode the layout becomes 0 and the animation STATIC. The timeline is
        // 0..mDuration with gasket music, the explicit line range when a line duration exists, or
        // else 0..duration.
        if (mode == PermutationMode.COMBINATION_MODE) {
            media.setLayoutMode(0);
            media.setAnimationType(VisualM.AnimationType.STATIC);

            if (hasVideoGasketMusic) {
                media.setTimelineRange(0, mDuration);
            } else {
                float lineDuration = mo.getLineDuration();
                if (lineDuration > 0) {
                    // A positive line duration also limits the source window to trimStart plus the
                    // line duration: trimStart 2 and line duration 3 give s2ms(2)..s2ms(5).
                    media.setTimelineRange(s2ms(mo.getTimelineFrom()), s2ms(mo.getTimelineTo()));
                    media.setTimeRange(s2ms(mo.getTrimStart()), s2ms(mo.getTrimStart() + lineDuration));
                } else {
                    media.setTimelineRange(0, s2ms(mo.getDuration()));
                }
            }
        } else {
            // getShowRectF() is dereferenced here, so outside combination mode it must not be
            // null. A non-empty show rect forces layout mode 0.
            if(!mo.getShowRectF().isEmpty())
                media.setLayoutMode(0);
            if (hasVideoGasketMusic) {
                // With gasket music the clip starts at 0 and lasts for its trimmed span. A zero
                // span (trimEnd equal to trimStart) falls back to mDuration.
                int offDuration=s2ms(mo.getTrimEnd()-mo.getTrimStart());
                media.setTimelineRange(0,offDuration==0?mDuration:offDuration);
            } else {

                float lineDuration = mo.getLineDuration();
                if (lineDuration > 0) {
                    media.setTimelineRange(s2ms(mo.getTimelineFrom()), s2ms(mo.getTimelineTo()));
                    media.setTimeRange(s2ms(mo.getTrimStart()), s2ms(mo.getTrimStart() + lineDuration));
                } else {
                    // Without an explicit line, the clip is appended at the running total for its
                    // full duration.
                    media.setTimelineRange(mNextTimelineTotal, mNextTimelineTotal + s2ms(mo.getDuration()));
                }

            }
        }
        //限制显示时长
        if (trimEnd != 0 && trimStart + media.getDuration() > trimEnd) {
            // Example: trimStart 1000, trimEnd 4000 and a duration of 5000 give 1000 + 5000 >
            // 4000, so the source window becomes timeStart..timeStart+3000.
            media.setTimeRange(media.getTimeStart(), media.getTimeStart() + trimEnd - trimStart);
        }

        // Only audio-bearing, unmuted clips get an audio filter and are registered in videoEffect.
        // Muted ones just carry the mute flag.
        if (mo.isHasAudio()) {
            media.setAudioMute(mo.isAudioMute());
            if (!mo.isAudioMute()) {
                media.setAudioType(2);
                applyAudioFilter(media, mo, mParams);
                media.setMixFactor(mo.getMixFactor());
                videoEffect.add(media);
            }
        }


        int nTimelineTotal = 0;
        if (mode == PermutationMode.LINEAR_MODE) {//线性模式其它模式是其本身重合
            // Uses the duration after the trim cap above, so the cap also shortens the timeline
            // advance.
            nTimelineTotal += media.getDuration() - key;
        }
        // Must run after the timeline range is final, because applyRepeat compares timelineFrom
        // and timelineTo.
        applyRepeat(media, mo);

        videoModel.add(media);
        return nTimelineTotal;
    }

    /**
     * Repeat is switched on only when the user enabled it and the timeline span is positive. A
     * zero-length or reversed span leaves it off.
     */
    private static void applyRepeat(VideoObject media,MediaObject mo) {
        if (media.getTimelineFrom()<media.getTimelineTo()&&mo.isEnableRepeat()) {
            media.enableRepeat(true);
        }
    }

    /**
     * Cuts a group's keyframes into consecutive segments and builds one ImageObject per pair of
     * keyframes (start to end). A tail segment is added when the last keyframe ends before the
     * group's or media's end. The keyframe list must not be empty, because element 0 is read
     * unconditionally.
     */
    static int createImagesFromGroup(List<VisualM> imageModel, PermutationMode mode,
                                     MediaObject mo, AnimationGroup group, int trimEnd, int key,
                                     boolean hasVideoGasketMusic, int trimStart,
                                     int mNextTimelineTotal, Rect bounds) {
        int nTimelineTotal = 0;
        List<AnimationObject> moList = group.getAnimationObjectList();
        final int moSize = moList.size();
        AnimationObject start = null, end = null;
        int i = 0;
        AnimationObject animation = moList.get(i);
        // A first keyframe at time 0 becomes the first segment's start. Otherwise a synthetic
        // keyframe at 0 is used, so the first segment always begins at 0.
        if (animation.getAtTime() == 0) {
            start = animation;
            i++;
        } else {
            start = new AnimationObject(0f);
        }

        boolean isFixLine = false;

        for (; i < moSize; i++) {

            end = moList.get(i);
            float lineDuration = mo.getLineDuration();
            // A keyframe is accepted when its time is positive and, if a line duration is set, no
            // later than it. For example, line duration 4 and time 5 is logged, and no further
            // segments are built.
            if (end.getAtTime() > 0 && (lineDuration <= 0 || end.getAtTime() <= lineDuration)) {

            } else {
                Log.e("ApplyTimeEffectHandler", "createRectFImage: please check Image AnimationObject.setAtTime(float)！"
                        + end + "  " + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + "   " + lineDuration);
                break;
            }
            ImageObject media = new ImageObject(mo.getMediaPath(), (int) (mo.getIntrinsicDuration() * 1000), mo.getWidthInternal(), mo.getHeightInternal());
            EditorSceneBuilder.setupImageObject(media, mo, start, end, bounds);

            media.setBackgroundVisiable(mo.isBackgroundVisiable());
            if(mo.isBackgroundVisiable()){
                media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
            }

            if (mode == PermutationMode.COMBINATION_MODE) {
                // In combination mode a true result means the segment lies outside the allowed
                // window. The segment is then dropped and isFixLine also stops the tail segment
                // from being built.
                if (fixImageCombination(media, mo, group, start, end, hasVideoGasketMusic)) {
                    isFixLine = true;
                    break;
                }
            } else {
                //限制显示时长,
                int maxDuration = trimEnd - trimStart;
                if (trimEnd != 0 && media.getIntrinsicDuration() > maxDuration) {
                    media.setTimeRange(0, maxDuration);
                }
                if (hasVideoGasketMusic) {
                    // Timeline placement, in order: with gasket music, the keyframe times as they
                    // are; with a line duration, offset by timelineFrom (for example timelineFrom
                    // 10, start 1 and end 3 give s2ms(11)..s2ms(13)); else the keyframe times in
                    // ms added to mNextTimelineTotal.
                    media.setTimelineRange(s2ms(start.getAtTime()), s2ms(end.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0)
                        media.setTimelineRange(s2ms(mo.getTimelineFrom() + start.getAtTime()), s2ms(mo.getTimelineFrom() + end.getAtTime()));
                    else
                        media.setTimelineRange(mNextTimelineTotal + s2ms(start.getAtTime()), mNextTimelineTotal + s2ms(end.getAtTime()));
                }
                float childDuration = end.getAtTime() - start.getAtTime();
                // Each segment adds its own length minus key, so key is subtracted once per
                // segment, not once per group.
                int primary = (childDuration > 0) ? s2ms(childDuration) : media.getIntrinsicDuration();
                nTimelineTotal += primary - key;
            }
            imageModel.add(media);
            // The end keyframe becomes the next segment's start, so consecutive segments join
            // without a gap.
            start = end;

        }


        // Target end of the media: the group's line duration if positive, else the media's line
        // duration if positive, else its intrinsic duration. Keyframes ending at 3 with a media
        // line duration of 5 produce a tail segment from 3 to 5.
        end = moList.get(moSize - 1);
        float endTime = end.getAtTime();

        float groupSize = group.getLineDuration(),
                lineDuration1 = mo.getLineDuration(), endTime1 = lineDuration1 > 0 ? lineDuration1 : mo.getIntrinsicDuration();
        endTime1 = groupSize > 0 ? groupSize : endTime1;

        if (!isFixLine && (endTime > 0 && endTime < endTime1)) {

            end = new AnimationObject(endTime1);
            ImageObject media = new ImageObject(mo.getMediaPath(), s2ms(mo.getIntrinsicDuration()), mo.getWidthInternal(), mo.getHeightInternal());
            EditorSceneBuilder.setupImageObject(media, mo, start, end, bounds);

            media.setBackgroundVisiable(mo.isBackgroundVisiable());
            if(mo.isBackgroundVisiable()){
                media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
            }

            boolean isAdd = false;
            if (mode == PermutationMode.COMBINATION_MODE) {
                isAdd = fixImageCombination(media, mo, group, start, end, hasVideoGasketMusic);
            } else {
                //限制显示时长,
                int maxDuration = trimEnd - trimStart;
                if (trimEnd != 0 && media.getIntrinsicDuration() > maxDuration) {
                    media.setTimeRange(0, maxDuration);
                }
                if (hasVideoGasketMusic) {
                    media.setTimelineRange(s2ms(start.getAtTime()), s2ms(end.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0)
                        media.setTimelineRange(s2ms(mo.getTimelineFrom() + start.getAtTime()), s2ms(mo.getTimelineFrom() + end.getAtTime()));
                    else
                        media.setTimelineRange(mNextTimelineTotal + s2ms(start.getAtTime()), mNextTimelineTotal + s2ms(end.getAtTime()));
                }
                float childDuration = end.getAtTime() - start.getAtTime();

                int primary = (childDuration > 0) ? s2ms(childDuration) : media.getIntrinsicDuration();
                nTimelineTotal += primary - key;
            }
            // In combination mode the tail is appended only if fixImageCombination accepted it.
            if (!isAdd)
                imageModel.add(media);
        }
        return nTimelineTotal;
    }

    /**
     * Places one keyframe segment on the timeline in combination mode. It returns true, without
     * setting a range, when the segment would start at or after the allowed end. It prefers the
     * group's own window, then the media's window, then the raw keyframe times.
     */
    private static boolean fixImageCombination(ImageObject media, MediaObject mo, AnimationGroup group, AnimationObject start, AnimationObject end, boolean hasVideoGasketMusic) {
        boolean isAdd = false;
        float lineDuration = mo.getTimelineTo() - mo.getTimelineFrom();
        float timelineFrom = group.getLineFrom();
        float timelineTo = group.getLineTo();
        // Example without gasket music: media timeline 10..20 and group window 2..6 give
        // groupStart 12 and an end of min(20, 16) = 16. A segment with keyframes 1 to 3 then runs
        // from 13 to min(16, 15) = 15.
        if (timelineFrom >= 0 && timelineFrom < timelineTo && timelineTo <= lineDuration) {//优先用时间线组
            // With gasket music the times stay relative to 0: the end is capped at min(line
            // length, group end) and the group start is not offset.
            float childAnimMoFinal = hasVideoGasketMusic ? Math.min(lineDuration, timelineTo) : Math.min(mo.getTimelineTo(), mo.getTimelineFrom() + timelineTo);
            float groupStart = hasVideoGasketMusic ? timelineFrom : mo.getTimelineFrom() + timelineFrom;
            float childAnimMoStart = groupStart + start.getAtTime();
            float childAnimMoFinal2 = Math.min(childAnimMoFinal, groupStart + end.getAtTime());
            if (childAnimMoStart >= childAnimMoFinal) {
                isAdd = true;
                Log.e("ApplyTimeEffectHandler", "fixImageCombination: exception: target childAnimMedia:" + (childAnimMoStart) + "<>" + (childAnimMoFinal2) + "  group:" + groupStart + "<>" + childAnimMoFinal + " " + group + " parentMedia :" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + " object:" + end);
            } else {
                media.setTimelineRange(s2ms(childAnimMoStart), s2ms(childAnimMoFinal2));
            }
        }else if (mo.getTimelineFrom()<mo.getTimelineTo()) {//其次,用普通模式,大于零一定小于等于主媒体轨道

            float childAnimMoStart = mo.getTimelineFrom() + start.getAtTime();

            float childAnimMoFinal2 = Math.min(mo.getTimelineTo(), mo.getTimelineFrom() + end.getAtTime());

            // Example: media 10..20 and a segment starting at keyframe 12 gives 22 ≥ 20, so the
            // segment is rejected.
            if (childAnimMoStart >= mo.getTimelineTo()) {
                isAdd = true;
                Log.e("ApplyTimeEffectHandler", "fixImageCombination:xx exception:  target childAnimMedia 222:" + (childAnimMoStart) + "<>" + (childAnimMoFinal2) + "  group:" + group + " parentMedia :" + mo.getTimelineFrom() + "<>" + mo.getTimelineTo() + " object:" + end + " start:" + start);
            } else {
                if (hasVideoGasketMusic) {
                    media.setTimelineRange(s2ms(start.getAtTime()), s2ms(end.getAtTime()));
                } else {
                    media.setTimelineRange(s2ms(childAnimMoStart), s2ms(childAnimMoFinal2));
                }
            }
        } else {
            // With no valid group or media window, the keyframe times are used as they are.
            media.setTimelineRange(s2ms(start.getAtTime()), s2ms(end.getAtTime()));
        }
        return isAdd;
    }

    /**
     * Same segmenting as createImagesFromGroup but for video. A keyframe is rejected only for a
     * non-positive time, and the media's duration is used instead of its intrinsic duration. In
     * linear mode each segment adds its actual timeline span minus key. The keyframe list must not
     * be empty.
     */
    static int createVideosFromGroup(List<VisualM> videoModel, List<VideoObject> videoEffect, PermutationMode mode,
                                     MediaObject mo, AnimationGroup group, int trimStart, int trimEnd, int key,
                                     boolean hasVideoGasketMusic, int mNextTimelineTotal, Rect bounds) {
        int nTimelineTotal = 0;
        List<AnimationObject> moList = group.getAnimationObjectList();
        final int moSize = moList.size();
        AnimationObject start = null, end = null;
        int i = 0;
        boolean isAdd = false;
        AnimationObject animation = moList.get(i);
        if (animation.getAtTime() == 0) {
            start = animation;
            i++;
        } else {
            start = new AnimationObject(0f);
        }
        for (; i < moSize; i++) {
            end = moList.get(i);
            if (end.getAtTime() <= 0) {
                Log.e("ApplyTimeEffectHandler", "createRectFVideo: please check video AnimationObject.setAtTime(float)！");
                break;
            }
            VideoObject media = new VideoObject(mo.getMediaPath(), (int) (mo.getDuration() * 1000), mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());
            EditorSceneBuilder.setupImageObject(media, mo, start, end, bounds);

            media.setBackgroundVisiable(mo.isBackgroundVisiable());
            if(mo.isBackgroundVisiable()){
                media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
            }

            media.setMixFactor(mo.getMixFactor());
            media.setSpeed(mo.getSpeed());
            media.enableForceSW(mo.isForceSWDecoder());
            media.setAudioType(mo.isIndependentMixFactor()?2:0);


            if (mode == PermutationMode.COMBINATION_MODE) {

                if (fixImageCombination(media, mo, group, start, end, hasVideoGasketMusic)) {
                    isAdd = true;
                    break;
                }
            } else {
                if (hasVideoGasketMusic) {
                    media.setTimelineRange(s2ms(start.getAtTime()), s2ms(end.getAtTime()));
                } else {
                    if (mo.getLineDuration() > 0)
                        media.setTimelineRange(s2ms(mo.getTimelineFrom() + start.getAtTime()), s2ms(mo.getTimelineFrom() + end.getAtTime()));
                    else
                        media.setTimelineRange(mNextTimelineTotal + s2ms(start.getAtTime()), mNextTimelineTotal + s2ms(end.getAtTime()));
                }
                // Example: a segment placed at 8000..10000 with key 500 adds 1500.
                nTimelineTotal += (media.getTimelineTo() - media.getTimelineFrom()) - key;
            }

            // Runs after placement, so the trim cap limits the source window but not the timeline
            // span already counted.
            if (trimEnd != 0 && trimStart + media.getDuration() > trimEnd) {
                media.setTimeRange(media.getTimeStart(), media.getTimeStart() + trimEnd - trimStart);
            }

            // The segment is appended before its audio is set up. An unmuted segment is the same
            // object in both videoModel and videoEffect.
            videoModel.add(media);

            if (mo.isHasAudio()) {

                // Muting the group mutes every segment, whatever the media's own mute flag is.
                if (group.isAudioMute()) {
                    media.setAudioMute(true);
                } else {
                    media.setAudioMute(mo.isAudioMute());
                    if (!mo.isAudioMute()) {
                        media.setMixFactor(mo.getMixFactor());
                        videoEffect.add(media);
                    }
                }
            }
            start = end;
        }
        end = moList.get(moSize - 1);
        float endTime = end.getAtTime();
        float groupSize = group.getLineDuration();
        float lineDuration1 = mo.getLineDuration() > 0 ? mo.getLineDuration() : mo.getDuration();

        float endTime1 = groupSize > 0 ? groupSize : lineDuration1;

        if (!isAdd && (endTime > 0 && endTime < endTime1)) {
            if (endTime1 > 0) {
                // The tail end is the smaller of the media's line duration and the group's line
                // end.
                end = new AnimationObject(Math.min(mo.getLineDuration(), group.getLineTo()));
            } else {
                end = new AnimationObject(mo.getDuration());
            }
            // The tail is built only for a positive end time. A media line duration of 0 makes the
            // minimum non-positive, so no tail is added.
            if (end.getAtTime() > 0) {
                // The constructor gets the line duration (or the media duration) times 1000, not
                // the intrinsic duration used by the segments above.
                VideoObject media = new VideoObject(mo.getMediaPath(), (int) (lineDuration1 * 1000), mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());
                EditorSceneBuilder.setupImageObject(media, mo, start, end, bounds);

                media.setBackgroundVisiable(mo.isBackgroundVisiable());
                if(mo.isBackgroundVisiable()){
                    media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
                }

                media.setMixFactor(mo.getMixFactor());
                media.setSpeed(mo.getSpeed());
                media.enableForceSW(mo.isForceSWDecoder());
                media.setAudioType(mo.isIndependentMixFactor()?2:0);

                if (mode == PermutationMode.COMBINATION_MODE) {

                    isAdd = fixImageCombination(media, mo, group, start, end, hasVideoGasketMusic);
                } else {
                    if (hasVideoGasketMusic) {
                        media.setTimelineRange(s2ms(start.getAtTime()), s2ms(end.getAtTime()));
                    } else {
                        if (mo.getLineDuration() > 0)
                            media.setTimelineRange(s2ms(mo.getTimelineFrom() + start.getAtTime()), s2ms(mo.getTimelineFrom() + end.getAtTime()));
                        else
                            media.setTimelineRange(mNextTimelineTotal + s2ms(start.getAtTime()), mNextTimelineTotal + s2ms(end.getAtTime()));
                    }
                    nTimelineTotal += (media.getTimelineTo() - media.getTimelineFrom()) - key;
                }
                //限制显示时长
                if (trimEnd != 0 && trimStart + media.getDuration() > trimEnd) {
                    media.setTimeRange(media.getTimeStart(), media.getTimeStart() + trimEnd - trimStart);
                }

                // The rejected tail is not appended, and its audio is not registered either.
                if (!isAdd) {
                    videoModel.add(media);
                    if (mo.isHasAudio()) {
                        if (group.isAudioMute()) {
                            media.setAudioMute(true);
                        } else {
                            media.setAudioMute(mo.isAudioMute());
                            if (!mo.isAudioMute()) {
                                media.setMixFactor(mo.getMixFactor());
                                videoEffect.add(media);
                            }
                        }
                    }
                }
            }
        }


        return nTimelineTotal;
    }


    /**
     * Builds one ImageObject that moves through all of the group's keyframes using
     * buildImageByAnimation. It then places the object on the timeline and returns its length
     * minus key in linear mode, or 0 in combination mode.
     */
    static int createImageFromGroup(List<VisualM> imageModel, PermutationMode mode,
                                    MediaObject mo, AnimationGroup group, int trimEnd, int key,
                                    boolean hasVideoGasketMusic, int trimStart,
                                    int mNextTimelineTotal, Rect bounds) {
        int nTimelineTotal = 0;
        ImageObject media = new ImageObject(mo.getMediaPath(), s2ms(mo.getIntrinsicDuration()), mo.getWidthInternal(), mo.getHeightInternal());

        buildImageByAnimation(media, mo, group, bounds);

        media.setBackgroundVisiable(mo.isBackgroundVisiable());
        if(mo.isBackgroundVisiable()){
            media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
        }

        if (mode == PermutationMode.COMBINATION_MODE) {
            media.setLayoutMode(0);
            float timelineFrom = group.getLineFrom();
            float timelineTo = group.getLineTo();
            // The group window is used only when it is non-negative, non-empty and fits inside the
            // media's timeline span. Group 2..6 in media 10..20 gives s2ms(12)..s2ms(16) without
            // gasket music.
            if (timelineFrom >= 0 && timelineFrom < timelineTo && timelineTo <= mo.getTimelineTo() - mo.getTimelineFrom()) {
                if (hasVideoGasketMusic) {
                    media.setTimelineRange(s2ms(timelineFrom), s2ms(timelineTo));
                } else {
                    media.setTimelineRange(s2ms(mo.getTimelineFrom() + timelineFrom), s2ms(mo.getTimelineFrom() + timelineTo));
                }
            } else {
                if (mo.getLineDuration() > 0) {
                    // With gasket music and no valid group window, the range is set to 0..0
                    // (empty).
                    if (hasVideoGasketMusic)
                        media.setTimelineRange(0, 0);
                    else
                        media.setTimelineRange(s2ms(mo.getTimelineFrom()), s2ms(mo.getTimelineTo()));
                } else {
                    if (hasVideoGasketMusic)
                        media.setTimelineRange(0, 0);
                    else
                        media.setTimelineRange(0, s2ms(mo.getDuration()));
                }
            }

        } else {
            //限制显示时长,
            int maxDuration = trimEnd - trimStart;
            if (trimEnd != 0 && media.getIntrinsicDuration() > maxDuration) {
                media.setTimeRange(0, maxDuration);
            }
            if (hasVideoGasketMusic)
                media.setTimelineRange(0, media.getIntrinsicDuration());
            else {
                if (mo.getLineDuration() > 0)
                    media.setTimelineRange(s2ms(mo.getTimelineFrom()), s2ms(mo.getTimelineTo()));
                else
                    media.setTimelineRange(mNextTimelineTotal, mNextTimelineTotal + media.getDuration());
            }

            float lineDuration = mo.getLineDuration();
            // The line duration is preferred over the intrinsic duration when counting the span.
            int primary = (lineDuration > 0) ? s2ms(lineDuration) : media.getIntrinsicDuration();
            nTimelineTotal += primary - key;
        }
        Log.e("ApplyTimeEffectHandler", mode + " createPointFImage: nTimelineTotal:" + nTimelineTotal + " trim:" + media.getTimeStart() + "<>" +
                media.getTimeEnd() + ">>line:>" + media.getTimelineFrom() + " < >" + media.getTimelineTo() + ">>mo.line:" + mo.getTimelineFrom() + "<>" +
                mo.getTimelineTo() + ">>" + media.getIntrinsicDuration());

        imageModel.add(media);
        return nTimelineTotal;
    }

    /**
     * Video counterpart of createImageFromGroup: one VideoObject animated across all keyframes,
     * with the same trim cap and audio registration as the segmented builder. In combination mode
     * hasVideoGasketMusic has no effect on the timeline range.
     */
    static int createVideoFromGroup(List<VisualM> videoModel, List<VideoObject> videoEffect, PermutationMode mode,
                                    MediaObject mo, AnimationGroup group, int trimStart, int trimEnd, int key,
                                    boolean hasVideoGasketMusic, int mNextTimelineTotal, Rect bounds) {
        int nTimelineTotal = 0;
        VideoObject media = new VideoObject(mo.getMediaPath(), (int) (mo.getIntrinsicDuration() * 1000), mo.getWidthInternal(), mo.getHeightInternal(), mo.isHasAudio());

        buildImageByAnimation(media, mo, group, bounds);

        media.setSpeed(mo.getSpeed());

        media.setBackgroundVisiable(mo.isBackgroundVisiable());
        if(mo.isBackgroundVisiable()){
            media.setBackgroundFilterType(mo.getBackgroundFilterType(),mo.getBackgroundFilterParam());
        }

        media.setMixFactor(mo.getMixFactor());
        media.setSpeed(mo.getSpeed());
        media.enableForceSW(mo.isForceSWDecoder());
        media.setAudioType(mo.isIndependentMixFactor()?2:0);

        if (mode == PermutationMode.COMBINATION_MODE) {
            media.setLayoutMode(0);
            float timelineFrom = group.getLineFrom();
            float timelineTo = group.getLineTo();
            // Group window inside the media span comes first, then the media's own valid range,
            // then 0..duration.
            if (timelineFrom >= 0 && timelineFrom < timelineTo && timelineTo <= mo.getTimelineTo() - mo.getTimelineFrom()) {
                media.setTimelineRange(s2ms(mo.getTimelineFrom() + timelineFrom), s2ms(mo.getTimelineFrom() + timelineTo));
            }else  if(mo.getTimelineFrom()>=0&&mo.getTimelineTo()>mo.getTimelineFrom())
                media.setTimelineRange( s2ms(mo.getTimelineFrom()),  s2ms(mo.getTimelineTo()));
            else
                media.setTimelineRange(0, s2ms(mo.getDuration()));

        } else {
            if (hasVideoGasketMusic) {
                media.setTimelineRange(0, media.getIntrinsicDuration());
            } else {
                float lineDuration = mo.getLineDuration();
                if (lineDuration > 0)
                    media.setTimelineRange(s2ms(mo.getTimelineFrom()), s2ms(mo.getTimelineTo()));
                else
                    media.setTimelineRange(mNextTimelineTotal, mNextTimelineTotal + media.getDuration());
            }
        }

        //限制显示时长
        if (trimEnd != 0 && trimStart + media.getDuration() > trimEnd) {
            media.setTimeRange(media.getTimeStart(), media.getTimeStart() + trimEnd - trimStart);
        }

        videoModel.add(media);

        if (mo.isHasAudio()) {

            if (group.isAudioMute()) {
                media.setAudioMute(true);
            } else {
                media.setAudioMute(mo.isAudioMute());
                if (!mo.isAudioMute()) {
                    media.setMixFactor(mo.getMixFactor());
                    videoEffect.add(media);
                }
            }
        }
        if (mode == PermutationMode.LINEAR_MODE) {//线性模式其它模式是其本身重合
            // In linear mode this returns the full trimmed duration, without subtracting key as
            // the other builders do.
            nTimelineTotal += media.getDuration();
        }
        return nTimelineTotal;
    }

    /**
     * Turns every keyframe into a shape quad with a time and a fade value. It also sets the start
     * and end crop, MOVE animation, source time range, flip, filters, blending and mask on ret,
     * and registers ret with the MediaObject. Keyframe 0 is always added. Later keyframes are
     * added only up to checkTime.
     */
    private static void buildImageByAnimation(ImageObject ret, MediaObject mo, AnimationGroup group, Rect clipSrcRect) {

        applyDefaultAnimation(mo, ret);

        List<AnimationObject> moList = group.getAnimationObjectList();
        final int moSize = moList.size();
        AnimationObject pro = moList.get(0);
        PointF lt = mapPoint(pro.getLt(), clipSrcRect);
        PointF rt = mapPoint(pro.getRt(), clipSrcRect);
        PointF lb = mapPoint(pro.getLb(), clipSrcRect);
        PointF rb = mapPoint(pro.getRb(), clipSrcRect);

        PointQuad pointQuad = new PointQuad(lt, rt, lb, rb);

        // Example: keyframe alpha 0.75 gives a fade value of 25. Alpha 1 gives 0.
        int freedomA = (int) (100 - pro.getAlpha() * 100);
        ret.addShowQuad2AndTime(pointQuad, s2ms(pro.getAtTime()), freedomA);
        float leftFloat = Math.min(Math.min(lt.x, rt.x), Math.min(lb.x, rb.x));
        float rightFloat = Math.max(Math.max(lt.x, rt.x), Math.max(lb.x, rb.x));

        float topFloat = Math.min(Math.min(lt.y, rt.y), Math.min(lb.y, rb.y));
        float bottomFloat = Math.max(Math.max(lt.y, rt.y), Math.max(lb.y, rb.y));
        RectF editRect = new RectF(leftFloat, topFloat, rightFloat, bottomFloat);
        Rect cliRect = null;

        boolean isRectF = true;
        // An explicit media clip rect is aligned and used as the crop. Otherwise the crop depends
        // on the fit mode.
        if (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty()) {

            if (!isRectF) {
                ret.setLayoutMode(1);
            }
            cliRect = EditorSceneBuilder.toAlignedRect(mo.getClipRectF());

        } else
        if (isRectF) {
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {

                cliRect = new Rect();

                // For expanding fit, the crop is taken from the source using the aspect of the
                // first quad's bounding box. A 540x960 box passes 0.5625.
                M.getClipSrcRect(mo.getWidthInternal(), mo.getHeightInternal(), editRect.width() / editRect.height(), cliRect);
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {

                RectF mTmp = new RectF();
                EditorSceneBuilder.fitAspectRect(editRect.width(), editRect.height(), mo.getWidthInternal() / (mo.getHeightInternal() + 0f), mTmp);

                cliRect = new Rect(0, 0, mo.getWidthInternal(), mo.getHeightInternal());
            } else {
                cliRect = new Rect(0, 0, mo.getWidth(), mo.getHeight());
            }
        }

        final int moSize2 = moSize - 1;
        float endTime1 = mo.getLineDuration();
        float lineDuration1 = group.getLineDuration();
        float checkTime = lineDuration1 > 0 ? lineDuration1 : endTime1 > 0 ? endTime1 : mo.getDuration();
        // The speed-scaled time of the last keyframe, such as time 3 at speed 2 giving 6. It is
        // replaced by the last accepted keyframe inside the loop.
        float lastTime = moList.get(moSize2).getAtTime() * mo.getSpeed();
        // last keyframe that lies within checkTime
        AnimationObject lastPro = null;
        for (int i = 1; i < moSize; i++) {
            pro = moList.get(i);
            lt = mapPoint(pro.getLt(), clipSrcRect);
            rt = mapPoint(pro.getRt(), clipSrcRect);
            lb = mapPoint(pro.getLb(), clipSrcRect);
            rb = mapPoint(pro.getRb(), clipSrcRect);
            pointQuad = new PointQuad(lt, rt, lb, rb);
            freedomA = (int) (100 - pro.getAlpha() * 100);
            // A keyframe after checkTime is only logged and skipped. The loop continues, so later
            // keyframes in the list are still checked.
            if (pro.getAtTime() <= checkTime) {
                lastPro = pro;
                lastTime = pro.getAtTime() * mo.getSpeed();
                ret.addShowQuad2AndTime(pointQuad, s2ms(pro.getAtTime()), freedomA);
            } else {
                Log.e("ApplyTimeEffectHandler", "buildMediaByAnimPointF: time error： atTime:" + pro.getAtTime() + ">> mo:" + mo.getIntrinsicDuration()
                        + ">>" + checkTime);
            }

        }
        AnimationObject srcLt = moList.get(0);
        // The start crop comes from keyframe 0 and the end crop from the last accepted keyframe,
        // when each has a valid clip. Otherwise cliRect is copied. cliRect is always set above,
        // because isRectF is true on every path. With a single keyframe, lastPro stays null and
        // the end crop is the default.
        Rect lt_cliRect = null != srcLt && srcLt.clipIsValid() ? EditorSceneBuilder.toAlignedRect(new RectF(srcLt.getClipRect())) : new Rect(cliRect);
        Rect  rb_cliRect = null != lastPro && lastPro.clipIsValid() ? EditorSceneBuilder.toAlignedRect(new RectF(lastPro.getClipRect())) : new Rect(cliRect) ;
        ret.setClipRectangle(lt_cliRect, rb_cliRect);


        ret.setAngle(mo.getAngleInternal());
        // Overrides the default animation set at the top with layout 0 and MOVE. The interpolation
        // comes from the last keyframe in the list, mapped by ordinal, so both enums must keep the
        // same order.
        ret.setLayoutMode(0);
        if (null != pro && null != pro.getAnimationInterpolation())
            ret.setAnimationType(VisualM.AnimationType.MOVE, VisualM.Interpolation.valueOf(pro.getAnimationInterpolation().ordinal()));
        else
            ret.setAnimationType(VisualM.AnimationType.MOVE);
        // Only non-video objects take the intrinsic duration. Videos keep the duration given to
        // their constructor.
        if (!(ret instanceof VideoObject)) {
            if (mo.getIntrinsicDuration() > 0) {//小于零时不设置使用自动设置的时长
                ret.setIntrinsicDuration((int) (mo.getIntrinsicDuration() * 1000));//原始的时长

            }
        }

        float timeStart=((AnimationObject) moList.get(0)).getAtTime() * mo.getSpeed();
        // If the group's trim window is valid and within the media duration, the source runs from
        // mo trimStart + first keyframe time×speed + group trimStart to mo trimStart + lastTime +
        // group trimEnd. Example: 1 + 0 + 0.5 and 1 + 3 + 2 give s2ms(1.5)..s2ms(6). Otherwise it
        // runs to the media's trimEnd.
        if (group.getTrimStart()<group.getTrimEnd()&&group.getTrimEnd()<=mo.getDuration())
            ret.setTimeRange(s2ms(mo.getTrimStart()+timeStart + group.getTrimStart()), s2ms(mo.getTrimStart()+lastTime + group.getTrimEnd()));
        else
            ret.setTimeRange(s2ms(mo.getTrimStart() +timeStart ), s2ms(mo.getTrimEnd()));

        applyFlip(ret, mo);


        // Filters on the last keyframe take precedence over the media's list. The third argument
        // is true only for the first entry. addFilterTypeFinished runs after either list, even an
        // empty one.
        List<VisualFilterConfig> filterConfigList = ((AnimationObject) moList.get(moSize - 1)).getVisualFilterConfigList();
        if (null != filterConfigList && filterConfigList.size() > 0) {
            final int size = filterConfigList.size();
            for (int count = 0; count < size; count++)
                ret.addFilterType(filterConfigList.get(count).getId(), filterConfigList.get(count).build(), count == 0);
        } else {
            List<VisualFilterConfig> mlist = mo.getFilterList();
            for (int i = 0; mlist != null && i < mlist.size(); i++) {
                ret.addFilterType(mlist.get(i).getId(), mlist.get(i).build(), i == 0);
            }

        }
        ret.addFilterTypeFinished();
        // Registers ret with the preview aspect ratio, for example 1080/1920 = 0.5625. clipSrcRect
        // must be non-null here, as it is for mapPoint above.
        mo.addBindedImageObjectInternal(ret, clipSrcRect.width() / (clipSrcRect.height() + 0f));

        ret.setBlendEnabled(mo.isBlendEnabled());
        ret.setBlendOneMode((mo.getBlendSrcFactor() == MediaObject.BlendFactorType.BLEND_GL_ONE));

        // The file check here gets a null context, unlike bindImageFromMedia, which passes the
        // caller's context.
        if (null != mo.getMaskObject() && MiscUtils.existsFile(null, mo.getMaskObject().getMediaPath())) {
            ret.setGrayMediaFilePath(mo.getMaskObject().getMediaPath(), 1, 0xff, null);
        }
    }

    /**
     * Scales a normalized point into the rect and offsets it by the rect's origin. (0.5, 0.25) in
     * Rect(100,200,1180,2120) becomes (640, 680). A null argument returns null.
     */
    public static  PointF mapPoint(PointF src, Rect cliSrcRect) {
         if (null == src||cliSrcRect==null)
            return null;
        PointF dst = new PointF();
        dst.x = cliSrcRect.left + src.x * cliSrcRect.width();
        dst.y = cliSrcRect.top + src.y * cliSrcRect.height();
        return dst;

    }

    /**
     * Same mapping as mapPoint, applied to each edge. (0.25,0,0.75,1) in Rect(0,0,1080,1920)
     * becomes (270,0,810,1920). A null argument returns null.
     */
    public static  RectF mapRect(RectF src, Rect cliSrcRect) {

        if (null == src||cliSrcRect==null)
            return null;
        final int width = cliSrcRect.width();
        final int height = cliSrcRect.height();
        RectF dst = new RectF();
        dst.left = cliSrcRect.left + src.left * width;
        dst.top = cliSrcRect.top + src.top * height;
        dst.right = cliSrcRect.left + src.right * width;
        dst.bottom = cliSrcRect.top + src.bottom * height;

        return dst;
    }

    /**
     * Filter precedence: the media's own type, then the type in mParams, then NORMAL. The type is
     * passed by ordinal. For a CUSTOM type mParams is read, so it must be non-null in that case.
     */
    public static void applyAudioFilter(AudioObject audio, MediaObject mo, MusicParams mParams) {
        MusicFilterType filterType = mo.getMusicFilterType();
        if (filterType != null)
            audio.setAudioFilterType(filterType.ordinal(),
                    filterType == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(mParams) : null);
        else {
            if (null != mParams && null != mParams.getFilterType())
                audio.setAudioFilterType(mParams.getFilterType().ordinal(),
                        mParams.getFilterType() == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(mParams) : null);
            else
                audio.setAudioFilterType(MusicFilterType.MUSIC_FILTER_NORMAL.ordinal());
        }
    }

    /**
     * Same precedence and the same CUSTOM rule as the AudioObject overload, for a VideoObject
     * target.
     */
    public static void applyAudioFilter(VideoObject audio, MediaObject mo, MusicParams mParams) {
        MusicFilterType filterType = mo.getMusicFilterType();
        if (filterType != null)
            audio.setAudioFilterType(filterType.ordinal(),
                    filterType == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(mParams) : null);
        else {
            if (null != mParams && null != mParams.getFilterType())
                audio.setAudioFilterType(mParams.getFilterType().ordinal(),
                        mParams.getFilterType() == MusicFilterType.MUSIC_FILTER_CUSTOM ? buildAudioEffectParams(mParams) : null);
            else
                audio.setAudioFilterType(MusicFilterType.MUSIC_FILTER_NORMAL.ordinal());
        }
    }

    /**
     * Unpacks mParams, so it must not be null.
     */
    public static AudioObject.AudioEffectParams buildAudioEffectParams(MusicParams mParams) {
        return buildAudioEffectParams(
                mParams.getReverbMix(),
                mParams.getOptions(),
                mParams.getExtraOptions());
    }

    /**
     * Pitch is a linear function of earlyFactor: 0 gives 0.8655366 and 1 gives 1.15535274. A null
     * option array leaves its parameter null. A non-null array, even an empty one, is converted
     * element by element, because length ≥ 0 always holds.
     */
    public static AudioObject.AudioEffectParams buildAudioEffectParams(float earlyFactor,
                                                           MusicFilterType.MusicReverbOption[] allpass,
                                                           MusicFilterType.MusicReverbOption[] comb) {
        AudioObject.AudioEffectParams tmp = new AudioObject.AudioEffectParams();
        tmp.setPitch(0.8655366f + earlyFactor * 0.28981614f);

        AudioObject.AudioEffectParams.EchoTap[] mEchoParam = null;
        int length = 0;
        if (null != allpass && (length = allpass.length) >= 0) {
            mEchoParam = new AudioObject.AudioEffectParams.EchoTap[length];
            for (int index = 0; index < length; index++) {
                mEchoParam[index] = allpass[index].toReverOption();
            }
        }
        tmp.setEchoParam(mEchoParam);
        AudioObject.AudioEffectParams.EchoTap[] mReverParam = null;
        if (null != comb && (length = comb.length) >= 0) {
            mReverParam = new AudioObject.AudioEffectParams.EchoTap[length];
            for (int index = 0; index < length; index++) {
                mReverParam[index] = comb[index].toReverOption();
            }
        }
        tmp.setReverbParam(mReverParam);
        return tmp;
    }

    /**
     * Horizontal maps to 1, vertical to 2, and any other value, including null, to 0.
     */
    public static void applyFlip(ImageObject object, MediaObject mo) {
        if (mo.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            object.setFlipType(1);
        } else if (mo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            object.setFlipType(2);
        } else {
            object.setFlipType(0);
        }
    }

    /**
     * Only image media get a default animation: STATIC when the media asks to clear it, otherwise
     * the default zoom. Other media types are left unchanged.
     */
    static void applyDefaultAnimation(MediaObject mo, ImageObject surface) {

        if (mo.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
            if (mo.isClearImageDefaultAnimation())
                surface.setAnimationType(VisualM.AnimationType.STATIC);
            else
                surface.setDefaultZoomAnimation(true);
        }
    }

    /**
     * Same opacity-to-fade conversion as in bindImageFromMedia: alpha 0.75 gives 25.
     */
    public static void applyAlphaFade(MediaObject mo, ImageObject surface) {
        int freedomA = (int) (100 - mo.getAlpha() * 100);
        surface.setFadeInOutMax(-1, -1, freedomA);
    }
}
