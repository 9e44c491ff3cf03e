/*
 * Turns a caption description into SEO render objects for the video timeline, converting its
 * seconds to milliseconds and its fractional rectangles, corner points and keyframes to pixels by
 * multiplying them by a size. The static createSeo and createSeos take that size as an argument.
 * The instance method createSeoList scales by the canvasSize field instead, so setCanvasSize has
 * to be called on the instance first. createSeos handles keyframe animation, either as a chain of
 * one SEO per keyframe pair built by createAnimationSeo or as one SEO carrying every corner quad.
 * createSeoList splits a preset animation into in, hold and out SEOs laid end to end, and
 * addFilters is the shared step that attaches a filter list to an SEO.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.internal.editor.modal.PointQuad;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionLiteObject;

import java.util.ArrayList;
import java.util.List;

public class CaptionEffectBuilder {

    /**
     * Starts at 0 x 0; createSeoList scales every rectangle and point by it, so until
     * setCanvasSize runs those come out at zero size.
     */
    private VirtualVideo.Size canvasSize = new VirtualVideo.Size(0, 0);

    /**
     * Maps a fractional point to pixels, e.g. (0.25, 0.5) on a 1280 x 720 size gives (320, 360). A
     * null point or null size yields null, which the stationary quad branch of createSeos checks
     * for.
     */
    private static PointF scalePoint(PointF pf, VirtualVideo.Size size) {
        if (null == pf || size == null) {
            return null;
        }
        return new PointF(pf.x * size.width, pf.y * size.height);
    }

    /**
     * Scales a copy, so the caller's rectangle is left unchanged; e.g. (0.1, 0.2, 0.5, 0.6) on
     * 1000 x 500 gives (100, 100, 500, 300). A null rectangle yields null.
     */
    private static RectF scaleRect(RectF rectF, VirtualVideo.Size size) {
        if (rectF != null) {
            RectF rectF2 =new RectF(rectF);
            rectF2.left = rectF2.left * size.width;
            rectF2.right = rectF2.right * size.width;
            rectF2.top = rectF2.top * size.height;
            rectF2.bottom = rectF2.bottom * size.height;
            return rectF2;
        }
        return null;
    }

    /**
     * Seconds to whole milliseconds by truncating toward zero, so 1.0005 s gives 1000, not 1001.
     */
    private static int toMillis(float second) {
        return (int) (second * 1000);
    }

    /**
     * Builds one stationary SEO: the same angle and the same pixel rectangle are given as both
     * start and end values, and it spans the caption's timeline range with the caption's own
     * fade-in and fade-out times.
     */
    public static SEO createSeo(CaptionLiteObject object, VirtualVideo.Size size) {
        SEO seo = new SEO(object.getPath(), object.getWidth(), object.getHeight());
        seo.setShowAngle(object.getAngle(), object.getAngle());
        seo.setBlendOneMode(true);


        final RectF rectF = scaleRect(object.getShowRectF(), size);
        seo.setTimelineRange(toMillis(object.getTimelineStart()), toMillis(object.getTimelineEnd()));
        seo.setFadeInOut(toMillis(object.getFadeInTime()), toMillis(object.getFadeOutTime()));
        seo.setShowRectangle(rectF, rectF);

        addFilters(object.getFilterList(), seo);
        return seo;
    }




    /**
     * Builds the SEO for the stretch between two keyframes, with lastAnim as the start state and
     * atAnim as the end state. Both keyframes are read for rectangle, alpha, time and rotation.
     */
    private static SEO createAnimationSeo(CaptionLiteObject object, AnimationObject lastAnim, AnimationObject atAnim, VirtualVideo.Size size) {
        final SEO seo = new SEO(object.getPath(), object.getWidth(), object.getHeight());
        seo.setBlendOneMode(true);

        if (atAnim != null && null != atAnim.getAnimationInterpolation()) {
            // The keyframe interpolation is mapped to VisualM.Interpolation by ordinal, so the two
            // enums must keep their constants in the same order.
            seo.setAnimationType(VisualM.AnimationType.MOVE, VisualM.Interpolation.valueOf(atAnim.getAnimationInterpolation().ordinal()));
        } else {
            seo.setAnimationType(VisualM.AnimationType.MOVE);
        }

        RectF rectF1 = scaleRect(lastAnim.getRectPosition(), size);
        RectF rectF2 = scaleRect(atAnim.getRectPosition(), size);


        // A keyframe without its own rectangle falls back to the caption's show rectangle, so a
        // segment may move from or to the static placement.
        seo.setShowRectangle(rectF1 == null ?  scaleRect(object.getShowRectF(),size) : rectF1,
                rectF2 == null ?  scaleRect(object.getShowRectF(),size) : rectF2);
        // Alpha is turned into an inverse percentage: alpha 1 gives 0, and alpha 0.25 gives 75.
        int alpha1 = (int) (100 - lastAnim.getAlpha() * 100);
        int alpha2 = (int) (100 - atAnim.getAlpha() * 100);

        seo.setFadeInOutMax(alpha1, alpha2, alpha2);

        // Keyframe times are offsets from the caption start; with a start of 2 s and keyframes at
        // 0.5 and 1.5 s, the segment spans 2500 to 3500 ms.
        int timeFrom = toMillis(lastAnim.getAtTime() + object.getTimelineStart());
        int timeAT = toMillis(atAnim.getAtTime() + object.getTimelineStart());

        seo.setTimelineRange(timeFrom, timeAT);
        // The fade-in is set to the full segment length, 1000 ms in that example, with no
        // fade-out.
        seo.setFadeInOut(timeAT - timeFrom, 0);
        seo.setShowAngle(lastAnim.getRotate(), atAnim.getRotate());

        // A keyframe's own non-empty filter list replaces the caption's list for this segment;
        // otherwise the caption's filters are used.
        List<VisualFilterConfig> configList = atAnim.getVisualFilterConfigList();
        if (null != configList && configList.size() > 0) {
            addFilters(configList, seo);
        } else {
            addFilters(object.getFilterList(), seo);
        }
        return seo;
    }

    /**
     * Adds each filter in list order, passing true only for the first one, then calls
     * addFilterTypeFinished once. A null or empty list leaves the SEO untouched, with no finishing
     * call.
     */
    private static void addFilters(List<VisualFilterConfig> filterList, SEO seo) {
        if (null != filterList && filterList.size() > 0) {
            final int size = filterList.size();
            for (int i = 0; i < size; i++) {
                final VisualFilterConfig config = filterList.get(i);
                seo.addFilterType(config.getId(), config.build(), i == 0);
            }
            seo.addFilterTypeFinished();
        }
    }


    /**
     * Returns the SEOs for one caption. With keyframes it takes either the rectangle chain or the
     * single quad SEO, chosen by the starting keyframe's isShowByRectF; without keyframes it
     * builds one stationary SEO. The list is empty when a stationary quad lacks a corner.
     */
    public static List<SEO> createSeos(CaptionLiteObject captionLiteObject, VirtualVideo.Size size) {
        final ArrayList<SEO> seos = new ArrayList<SEO>();
        final List<AnimationObject> animationList = captionLiteObject.getAnimationList();
        if (null != animationList && animationList.size() > 0) {
            AnimationObject lastAnim = null;

            int from = 0;
            // A first keyframe at time 0 serves as the start state and the loop skips it.
            // Otherwise a fresh AnimationObject at time 0 is the start state, and the first
            // keyframe becomes the end of the first segment.
            lastAnim = animationList.get(0);
            if (lastAnim.getAtTime() == 0) {
                from = 1;
            } else {
                lastAnim = new AnimationObject(0);
            }
            // Caption length in seconds; chained keyframe times must lie in (0, subline].
            final float subline = captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart();
            if (lastAnim.isShowByRectF()) {
                boolean fadein = false;
                int size1 = animationList.size();
                for (int i = from; i < size1; i++) {
                    final AnimationObject obj = animationList.get(i);
                    // A keyframe at or before 0, or past the caption length, ends the chain: the
                    // break drops it and every keyframe after it.
                    if (obj.getAtTime() <= 0 || obj.getAtTime() > subline) {
                        Log.e("CaptionEffectHandler", "createSubtitleEffectsByAnimationObject: please check CaptionLiteObject AnimationObject.setAtTime(float)！");
                        break;
                    }
                    SEO seo = createAnimationSeo(captionLiteObject, lastAnim, obj, size);
                    // Each segment's end state becomes the next segment's start state, so the list
                    // must be in ascending time order for the segments to run forward.
                    lastAnim = obj;
                    seos.add(seo);
                }

                float lastAt = lastAnim.getAtTime();
                // If the chain stopped before the caption's end, a closing segment runs from the
                // last keyframe to a new AnimationObject at subline. For example, a 4 s caption
                // with keyframes at 0, 1 and 3 gives segments 0–1, 1–3 and 3–4.
                if (!fadein && lastAt > 0 && lastAt < subline) {
                    final AnimationObject atAnim1 = new AnimationObject(subline);
                    seos.add(createAnimationSeo(captionLiteObject, lastAnim, atAnim1, size));
                }
                return seos;
            }

            // Quad mode: one SEO carries every keyframe, in list order, as a corner quad with its
            // time in milliseconds and its inverse-percentage alpha.
            final AnimationObject lastAnimation = animationList.get(0);

            final PointF pointF10 = scalePoint(lastAnimation.getLt(), size);
            final PointF pointF11 = scalePoint(lastAnimation.getRt(), size);
            final PointF pointF12 = scalePoint(lastAnimation.getLb(), size);
            final PointF pointF13 = scalePoint(lastAnimation.getRb(), size);

            final PointQuad pointQuad1 = new PointQuad(pointF10, pointF11, pointF12, pointF13);


            final int a = (int) (100 - lastAnimation.getAlpha() * 100);

            final SEO seo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
            seo.setBlendEnabled(true);
            if (lastAnimation != null && null != lastAnimation.getAnimationInterpolation()) {
                seo.setAnimationType(VisualM.AnimationType.MOVE, VisualM.Interpolation.valueOf(lastAnimation.getAnimationInterpolation().ordinal()));
            } else {
                seo.setAnimationType(VisualM.AnimationType.MOVE);
            }
            // The first keyframe is added at its own time without the range check that the later
            // ones get.
            seo.addShowQuad2AndTime(pointQuad1, toMillis(lastAnimation.getAtTime()), a);


            final float bottom = captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart();
            final int size1 = animationList.size();
            for (int i = 1; i < size1; i++) {
                final AnimationObject animationObject = animationList.get(i);
                final PointF pointF20 = scalePoint(animationObject.getLt(), size);
                final PointF pointF21 = scalePoint(animationObject.getRt(), size);
                final PointF pointF22 = scalePoint(animationObject.getLb(), size);
                final PointF pointF23 = scalePoint(animationObject.getRb(), size);
                final PointQuad pointQuad2 = new PointQuad(pointF20, pointF21, pointF22, pointF23);
                final int a1 = (int) (100 - animationObject.getAlpha() * 100);
                // Unlike the rectangle chain, an out-of-range keyframe here is only logged and
                // skipped, and later keyframes are still added.
                if (animationObject.getAtTime() <= bottom) {
                    seo.addShowQuad2AndTime(pointQuad2, toMillis(animationObject.getAtTime()), a1);
                } else {
                    Log.e("CaptionEffectHandler", "createSEO: time error： atTime:" + animationObject.getAtTime() + " subline:" + bottom);
                }
            }
            // Keyframe times above are passed unshifted, unlike in createAnimationSeo, while the
            // SEO itself spans the caption's absolute range.
            seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), toMillis(captionLiteObject.getTimelineEnd()));
            seo.setLayoutMode(0);
            addFilters(captionLiteObject.getFilterList(), seo);
            seos.add(seo);
            return seos;
        } else {
            // No keyframes: one stationary SEO with the caption's angle, fades and filters, placed
            // either by its rectangle or by its four corner points.
            final SEO seo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
            seo.setShowAngle(captionLiteObject.getAngle(), captionLiteObject.getAngle());
            seo.setBlendOneMode(true);
            seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), toMillis(captionLiteObject.getTimelineEnd()));
            seo.setFadeInOut(toMillis(captionLiteObject.getFadeInTime()), toMillis(captionLiteObject.getFadeOutTime()));
            addFilters(captionLiteObject.getFilterList(), seo);

            if (captionLiteObject.isShowByRectF()) {
                final RectF rectF = scaleRect(captionLiteObject.getShowRectF(), size);
                seo.setShowRectangle(rectF, rectF);
                seos.add(seo);
            } else {
                final PointF pointF0 = scalePoint(captionLiteObject.getLt(), size);
                final PointF pointF1 = scalePoint(captionLiteObject.getRt(), size);
                final PointF pointF2 = scalePoint(captionLiteObject.getLb(), size);
                final PointF pointF3 = scalePoint(captionLiteObject.getRb(), size);
                // All four corners must scale to non-null points; otherwise the error is logged
                // and nothing is added, so the returned list is empty.
                if (null != pointF0 && null != pointF1 && null != pointF2 && null != pointF3) {
                    final PointQuad pointQuad = new PointQuad(pointF0, pointF1, pointF2, pointF3);
                    seo.setShowQuad2(pointQuad);
                    seos.add(seo);
                } else {
                    Log.e("CaptionEffectHandler", "createSubtitleEffectsByAnimationObject: "
                            + " lt:" + captionLiteObject.getLt() + " rt:" + captionLiteObject.getRt()
                            + " lb:" + captionLiteObject.getLb() + "  rb:" + captionLiteObject.getRb());
                }
            }
            return seos;
        }
    }

    public void setCanvasSize(VirtualVideo.Size size) {
        // Copies the width and height into this builder's own Size, so the caller's object is not
        // kept.
        this.canvasSize.set(size.width, size.height);
    }

    /**
     * Returns a rectangle of keep's size centred on a fractional canvas point; e.g. a 200 x 100
     * rectangle at (0.5, 0.5) on a 1000 x 800 canvas gives (400, 350, 600, 450). A null point
     * returns a copy of keep.
     */
    private RectF positionRect(RectF keep, PointF finalPoint) {
        if (null == finalPoint) {
            return new RectF(keep);
        }
        final float width = keep.width();
        final float height = keep.height();

        final float x = canvasSize.width * finalPoint.x;
        final float y = canvasSize.height * finalPoint.y;

        final float hw = width / 2;
        final float hh = height / 2;

        return new RectF(x - hw, y - hh, x + hw, y + hh);
    }

    /**
     * Scales a copy about its centre; e.g. a 100 x 50 rectangle at zoom 0.5 becomes 50 x 25 around
     * the same centre. A negative zoom returns the rectangle unchanged.
     */
    private RectF zoomRect(RectF from, float zoomValue) {
        if (zoomValue < 0) {
            return new RectF(from);
        }
        final Matrix matrix = new Matrix();
        matrix.postScale(zoomValue, zoomValue, from.centerX(), from.centerY());
        final RectF rectF = new RectF();
        matrix.mapRect(rectF, from);

        final float width = rectF.width();
        final float height = rectF.height();
        // Keeps at least 1.6 px per side by growing the right and bottom edges from the top-left
        // corner, so zoom 0 yields a 1.6 x 1.6 square starting at the old centre.
        if (width < 1.6f || height < 1.6f) {
            rectF.set(rectF.left, rectF.top,
                    rectF.left + Math.max(1.6f, width),
                    rectF.top + Math.max(1.6f, height));
        }
        return rectF;
    }

    /**
     * Splits a caption with a preset animation into consecutive SEOs: an in segment, a hold
     * segment and, where time remains, an out segment, each starting where the last added one
     * ends. Without an animation it returns one stationary SEO. Segments of zero length are
     * recycled rather than returned.
     */
    public ArrayList<SEO> createSeoList(CaptionLiteObject captionLiteObject) {
        ArrayList<SEO> seos = new ArrayList<SEO>();
        SEO seo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
        seo.setAngle(captionLiteObject.getAngle());
        seo.setBlendOneMode(true);
        addFilters(captionLiteObject.getFilterList(), seo);

        RectF rectF = scaleRect(captionLiteObject.getShowRectF(), canvasSize);


        CaptionAnimation captionAnimation = captionLiteObject.getCaptionAnimation();
        if (null != captionAnimation) {

            float fadeInTime = 0;
            float fadeOutTime = 0;

            // Fade times come from the caption only when the animation is marked as fading;
            // otherwise both stay 0, and the capped segment fades below also come out as 0.
            if (captionAnimation.isFade()) {

                fadeInTime = captionLiteObject.getFadeInTime();
                fadeOutTime = captionLiteObject.getFadeOutTime();
                seo.setFadeInOut(toMillis(fadeInTime), toMillis(fadeOutTime));
            } else {
                seo.setFadeInOut(toMillis(fadeInTime), toMillis(fadeOutTime));
            }

            seo.setAnimationType(VisualM.AnimationType.MOVE);
            float duration = captionLiteObject.getTimelineEnd() - captionLiteObject.getTimelineStart();
            final CaptionAnimation.CaptionAnimationType captionAnimationType = captionAnimation.getAnimationType();
            // Zoom: the first segment goes from zoomIn times the rectangle to the rectangle, the
            // hold keeps it, and the last goes from the rectangle to zoomOut times it.
            if (captionAnimationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM) {

                final float zoomIn = captionAnimation.getZoomIn();
                final float zoomOut = captionAnimation.getZoomOut();
                float inDuration = captionAnimation.getInDuration();
                float outDuration = captionAnimation.getOutDuration();

                // shrink the in/out durations so that they fit into the caption's duration
                float totalDuration = inDuration + outDuration + 2.0f;
                // With in 1 s, out 1 s and a 3 s caption, the total of 4 is at least 3, so both
                // become 0.75 s, leaving 1.5 s to hold. The extra 2 s only decides when shrinking
                // happens.
                if (totalDuration >= duration) {
                    inDuration = inDuration * duration / totalDuration;
                    outDuration = outDuration * duration / totalDuration;

                }
                //---------------effect 1-----------------------
                seo.setShowRectangle(zoomRect(rectF, zoomIn), rectF, canvasSize.width, canvasSize.height);
                int timeLineEnd = toMillis(captionLiteObject.getTimelineStart() + inDuration);
                seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), timeLineEnd);
                // The fade-in is capped at the in duration, in seconds, before conversion.
                seo.setFadeInOut(toMillis(Math.min(fadeInTime, inDuration)), 0);
                // A zero span, e.g. from an in duration of 0, drops the in segment, so the hold
                // begins at the caption start instead.
                if (seo.getTimelineTo() - seo.getTimelineFrom() > 0) {
                    seos.add(seo);
                } else {
                    seo.recycle();
                }
                //---------------effect 2---------------------
                int timeLineStart;
                // Chaining from the last added SEO's end keeps the segments without gaps even when
                // the in segment was dropped.
                if (seos.size() >= 1) {
                    timeLineStart = seos.get(seos.size() - 1).getTimelineTo();
                } else {
                    timeLineStart = toMillis(captionLiteObject.getTimelineStart());
                }
                // The hold ends the out duration before the caption end, leaving that time for the
                // out segment.
                timeLineEnd = toMillis(captionLiteObject.getTimelineEnd() - outDuration);
                final SEO holdSeo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
                holdSeo.setBlendOneMode(true);
                holdSeo.setAnimationType(VisualM.AnimationType.MOVE);
                holdSeo.setTimelineRange(timeLineStart, timeLineEnd);
                holdSeo.setFadeInOut(0, 0);
                holdSeo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
                seos.add(holdSeo);

                //---------------effect 3-----------------------
                if (seos.size() >= 1) {
                    timeLineStart = seos.get(seos.size() - 1).getTimelineTo();
                } else {
                    timeLineStart = toMillis(captionLiteObject.getTimelineStart());
                }
                timeLineEnd = toMillis(captionLiteObject.getTimelineEnd());
                // The out segment is added only when time is left; its fade-out is capped at its
                // own length in milliseconds.
                if (timeLineStart < timeLineEnd) {
                    final SEO outSeo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
                    outSeo.setBlendOneMode(true);
                    outSeo.setAnimationType(VisualM.AnimationType.MOVE);
                    outSeo.setTimelineRange(timeLineStart, timeLineEnd);
                    outSeo.setFadeInOut(0, Math.min(outSeo.getTimelineTo() - outSeo.getTimelineFrom(), toMillis(fadeOutTime)));
                    outSeo.setShowRectangle(rectF, zoomRect(rectF, zoomOut), canvasSize.width, canvasSize.height);
                    seos.add(outSeo);
                }
            } else if (captionAnimationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE) {

                PointF startPoint = captionAnimation.getPushStartPointF();
                PointF endPoint = captionAnimation.getPushEndPointF();

                // A missing push point defaults to the rectangle's centre as a canvas fraction,
                // which makes positionRect return the rectangle in place, so that end does not
                // move.
                if (null == startPoint) {
                    startPoint = new PointF(rectF.centerX() / canvasSize.width, rectF.centerY() / canvasSize.height);
                }

                if (null == endPoint) {
                    endPoint = new PointF(rectF.centerX() / canvasSize.width, rectF.centerY() / canvasSize.height);
                }

                float inDuration = captionAnimation.getInDuration();
                float outDuration = captionAnimation.getOutDuration();
                float totalDuration = inDuration + outDuration + 2.0f;
                if (totalDuration >= duration) {
                    inDuration = inDuration * duration / totalDuration;
                    outDuration = outDuration * duration / totalDuration;
                }


                // The in segment slides from the rectangle centred on startPoint to its final
                // place; the out segment later slides from that place to endPoint.
                seo.setShowRectangle(positionRect(rectF, startPoint), rectF, canvasSize.width, canvasSize.height);
                int timeLineEnd = toMillis(captionLiteObject.getTimelineStart() + inDuration);
                seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), timeLineEnd);
                int seoTime = seo.getTimelineTo() - seo.getTimelineFrom();
                // Here the cap is applied in milliseconds against the segment length, rather than
                // against the in duration in seconds.
                seo.setFadeInOut(Math.min(seoTime, toMillis(fadeInTime)), 0);
                if (seoTime > 0) {
                    seos.add(seo);
                } else {
                    seo.recycle();
                }


                final SEO holdSeo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
                holdSeo.setBlendOneMode(true);
                int timeLineStart;
                if (seos.size() >= 1) {
                    timeLineStart = seos.get(seos.size() - 1).getTimelineTo();
                } else {
                    timeLineStart = toMillis(captionLiteObject.getTimelineStart());
                }
                timeLineEnd = toMillis(captionLiteObject.getTimelineEnd() - outDuration);
                holdSeo.setTimelineRange(timeLineStart, timeLineEnd);
                holdSeo.setFadeInOut(0, 0);
                holdSeo.setAnimationType(VisualM.AnimationType.MOVE);
                holdSeo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
                seos.add(holdSeo);

                //---------------effect 3---------------------
                if (seos.size() >= 1) {
                    timeLineStart = seos.get(seos.size() - 1).getTimelineTo();
                } else {
                    timeLineStart = toMillis(captionLiteObject.getTimelineStart());
                }
                timeLineEnd = toMillis(captionLiteObject.getTimelineEnd());
                if (timeLineStart < timeLineEnd) {
                    SEO outSeo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
                    outSeo.setBlendOneMode(true);
                    outSeo.setTimelineRange(timeLineStart, timeLineEnd);
                    outSeo.setFadeInOut(0, Math.min(outSeo.getTimelineTo() - outSeo.getTimelineFrom(), toMillis(fadeOutTime)));
                    outSeo.setAnimationType(VisualM.AnimationType.MOVE);
                    outSeo.setShowRectangle(rectF, positionRect(rectF, endPoint), canvasSize.width, canvasSize.height);
                    seos.add(outSeo);
                }
            } else if (captionAnimationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND) {

                // Expand has no out phase: outDuration stays 0, so shrinking only shortens the in
                // duration and the hold runs to the caption end. The shrink test here is strictly
                // greater, unlike in zoom and move.
                float inDuration = captionAnimation.getInDuration();
                float outDuration = 0;

                float totalDuration = inDuration + outDuration + 2.0f;
                if (totalDuration > duration) {
                    inDuration = inDuration * duration / totalDuration;
                    outDuration = outDuration * duration / totalDuration;
                }
                // The in segment uses the EXPAND type on an unchanged rectangle, so any visible
                // change comes from the type, not from the rectangles.
                seo.setAnimationType(VisualM.AnimationType.EXPAND);
                seo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
                int timeLineEnd = toMillis(captionLiteObject.getTimelineStart() + inDuration);
                seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), timeLineEnd);
                int seoTime = seo.getTimelineTo() - seo.getTimelineFrom();
                seo.setFadeInOut(Math.min(seoTime, toMillis(fadeInTime)), 0);
                if (seoTime > 0) {
                    seos.add(seo);
                } else {
                    seo.recycle();
                }

                final SEO holdSeo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
                holdSeo.setBlendOneMode(true);
                int timeLineStart;
                if (seos.size() >= 1) {
                    timeLineStart = seos.get(seos.size() - 1).getTimelineTo();
                } else {
                    timeLineStart = toMillis(captionLiteObject.getTimelineStart());
                }
                timeLineEnd = toMillis(captionLiteObject.getTimelineEnd() - outDuration);
                holdSeo.setTimelineRange(timeLineStart, timeLineEnd);
                holdSeo.setFadeInOut(0, 0);
                holdSeo.setAnimationType(VisualM.AnimationType.MOVE);
                holdSeo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
                seos.add(holdSeo);

                //---------------effect 3-----------------------
                if (seos.size() >= 1) {
                    timeLineStart = seos.get(seos.size() - 1).getTimelineTo();
                } else {
                    timeLineStart = toMillis(captionLiteObject.getTimelineStart());
                }
                timeLineEnd = toMillis(captionLiteObject.getTimelineEnd());
                if (outDuration > 0 && timeLineStart < timeLineEnd) {
                    SEO outSeo = new SEO(captionLiteObject.getPath(), captionLiteObject.getWidth(), captionLiteObject.getHeight());
                    outSeo.setBlendOneMode(true);
                    outSeo.setTimelineRange(timeLineStart, timeLineEnd);
                    outSeo.setFadeInOut(0, Math.min(outSeo.getTimelineTo() - outSeo.getTimelineFrom(), toMillis(fadeOutTime)));
                    outSeo.setAnimationType(VisualM.AnimationType.EXPAND);
                    outSeo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
                    seos.add(outSeo);
                }
            } else if (captionAnimationType == CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {

                // Fade: one SEO over the whole caption, whose fade times come from the animation
                // and replace those set above. For example, fade-in 1 s and fade-out 1 s on a 2 s
                // caption give a total of 4, which is over 2, so each fade becomes 500 ms.
                seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), toMillis(captionLiteObject.getTimelineEnd()));
                float inDuration = captionAnimation.getFadeIn();
                float outDuration = captionAnimation.getFadeOut();
                float totalDuration = inDuration + outDuration + 2.0f;
                if (totalDuration > duration) {
                    inDuration = inDuration * duration / totalDuration;
                    outDuration = outDuration * duration / totalDuration;
                }
                seo.setFadeInOut(toMillis(inDuration), toMillis(outDuration));
                seo.setAnimationType(VisualM.AnimationType.MOVE);
                seo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
                if (seo.getTimelineTo() - seo.getTimelineFrom() > 0) {
                    seos.add(seo);
                } else {
                    seo.recycle();
                }
            }
        } else {
            // No animation: one stationary SEO over the caption's range with its own fade times,
            // dropped if the range is empty.
            seo.setTimelineRange(toMillis(captionLiteObject.getTimelineStart()), toMillis(captionLiteObject.getTimelineEnd()));
            seo.setFadeInOut(toMillis(captionLiteObject.getFadeInTime()), toMillis(captionLiteObject.getFadeOutTime()));
            seo.setShowRectangle(rectF, rectF, canvasSize.width, canvasSize.height);
            if (seo.getTimelineTo() - seo.getTimelineFrom() > 0) {
                seos.add(seo);
            } else {
                seo.recycle();
            }
        }
        return seos;
    }
}
