/*
 * Keeps one caption's text, style, frame artwork, timeline and placement, and turns them into
 * rendered images for a VirtualVideo. Placement is held both as ratios of the parent layout
 * (centerRatio, showRect, captionDisplayRect) and as pixels (parentSize, centerPoint,
 * showRectPixels), and the methods convert between the two using parentSize or the word layout
 * size. setVirtualVideo must come first. editCaptionMode then attaches a CaptionEditView to the
 * player's word layout, every style setter forwards to that view while it exists, and
 * quitEditCaptionMode reads the edited state back. apply renders a background image and a text
 * image through temporary CaptionEditView instances into liteObjects, and updateCaption hands
 * those to the VirtualVideo.
 */
package com.alvaza.models.caption;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.widget.CaptionEditView;
import com.alvaza.internal.editor.modal.SEO;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.utils.aefragment.FileNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CaptionObject implements Parcelable {

	private String logTag = "CaptionObject";

	/**
	 * 文字居左
	 */
	public static final int TEXT_ALIGNMENT_LEFT = 0;
	/**
	 * 文字居中
	 */
	public static final int TEXT_ALIGNMENT_CENTER = 1;
	/**
	 * 文字居右
	 */
	public static final int TEXT_ALIGNMENT_RIGHT = 2;

	/**
	 * 最大放大比例
	 */
	public static final float MAX_SCALE = 10.8f;

	/**
	 * 最小缩放比例
	 */
	public static final float MIN_SCALE = 0.8f;

	private float timelineStart;

	private float timelineEnd;

	private CaptionAnimation textAnimation;

	private CaptionAnimation imageAnimation;

	/**
	 * Stores a copy of the animation, while the lite object receives the passed instance itself.
	 * The text image is the last entry because setLiteObjects adds the background first. The live
	 * update therefore happens only when both images exist. With a single text-only entry, the new
	 * animation reaches it at the next apply, through createLiteObject.
	 */
	public void setTextAnim(CaptionAnimation animation) {
		this.textAnimation = (null != animation) ? new CaptionAnimation(animation) : null;
		int size = liteObjects.size();
		if (size >= 2) {
			CaptionLiteObject captionLiteObject = liteObjects.get(size - 1);
			captionLiteObject.setCaptionAnimation(animation);
		}

	}

	/**
	 * Works like setTextAnim but for the background image, which setLiteObjects puts at index 0
	 * whenever it exists. It is updated in place only when both entries are present.
	 */
	public void setImageAnim(CaptionAnimation animation) {
		this.imageAnimation = (null != animation) ? new CaptionAnimation(animation) : null;
		if (liteObjects.size() >= 2) {
			CaptionLiteObject captionLiteObject = liteObjects.get(0);
			captionLiteObject.setCaptionAnimation(animation);
		}

	}


	/**
	 * 绑定的界面编辑类
	 * 当前正在编辑的字幕显示UI
	 */
	private CaptionEditView captionEditView = null;

	/**
	 * 字幕层级级别
	 */
	public enum CaptionType {
		sub,
		special
	}

	public CaptionType getCaptionType() {
		return captionType;
	}

	public void setCaptionType(CaptionType type) {
		this.captionType = type;
	}


	/**
	 * Defaults to sub; Parcel writes it as its ordinal, or -1 for null.
	 */
	private CaptionType captionType = CaptionType.sub;

	/**
	 * 显示与可见性
	 * <p>
	 * 判断是否处于是编辑模式
	 *
	 * @return
	 */
	public boolean isEditing() {
		// Editing means a CaptionEditView is attached; quitEditCaptionMode sets it back to null.
		if (null != captionEditView) {
			return true;
		}
		return false;
	}


	/**
	 * Opaque resource holder. recycle casts it to a HashMap from any key to lists of SEO without a
	 * check, so binding any other type makes recycle throw ClassCastException. clone leaves it
	 * unset, while the copy constructor shares the same reference.
	 */
	private Object bindInternalObject;

	/**
	 * 绑定内部资源
	 *
	 * @param object
	 */
	public void bindInternalObject(Object object) {
		bindInternalObject = object;
	}

	/**
	 * 获取内部绑定资源
	 *
	 * @return
	 */
	public Object getBindInternalObject() {
		return bindInternalObject;
	}


	private Object tag;

	/**
	 * 获取标签
	 *
	 * @return object
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * 设置标签
	 *
	 * @param object
	 */
	public void setTag(Object object) {
		this.tag = object;
	}

	/**
	 * 设置虚拟视频和预览播放器
	 *
	 * @param virtualVideo 虚拟视频
	 * @param videoView    播放器
	 */
	public void setVirtualVideo(VirtualVideo virtualVideo, VirtualVideoView videoView) throws InvalidArgumentException {

		// Both fields are assigned before the null check, so a failed call still leaves the null
		// argument stored. On success, parentSize takes the word layout's current size. If that
		// view has not been laid out yet, View.getWidth and getHeight return 0 and parentSize
		// becomes 0x0.
		this.virtualVideo = virtualVideo;

		this.videoView = videoView;

		if (null == this.virtualVideo || null == this.videoView) {
			throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
		} else {
			setParentSize(this.videoView.getWordLayout().getWidth(), this.videoView.getWordLayout().getHeight());
		}

	}


	/**
	 * Pixel size of the word layout, used by every ratio-to-pixel conversion. It starts at 1x1, so
	 * ratio maths done before setVirtualVideo works on a one-pixel parent instead of a zero
	 * divisor.
	 */
	private Point parentSize = new Point(1, 1);

	public void setParentSize(int width, int height) {
		parentSize.set(width, height);
	}

	/**
	 * 获取父容器宽高
	 *
	 * @return
	 */
	public Point getParentSize() {
		// Returns a copy so callers cannot change the stored size.
		return null != parentSize ? new Point(parentSize) : null;
	}


	@Override
	public String toString() {
		return "CaptionObject{" +
				"mStartTimeline=" + timelineStart +
				", mEndTimeline=" + timelineEnd +
				", mText='" + text + '\'' +
				", captionObjectId=" + captionId() +
				'}';
	}


	public CaptionObject() {

	}

	@Override
	public CaptionObject clone() {
		// Builds a partial copy holding the timeline, scale, preview size, display rects, frames,
		// time arrays, center ratio, parent size, text, first frame path and type. Fields it does
		// not assign, such as style flags, colours, rotation, animations, frame mode and the
		// player references, keep their declared defaults. Each lite object is cloned, whereas the
		// copy constructor shares them.
		CaptionObject second = new CaptionObject();
		second.timelineStart = timelineStart;
		second.timelineEnd = timelineEnd;

		second.scale = scale;

		second.previewWidth = previewWidth;
		second.previewHeight = previewHeight;

		second.captionDisplayRect = new RectF(captionDisplayRect);

		second.showRectPixels = new Rect(showRectPixels);


		if (null != frames) {
			int size = frames.size();
			for (int i = 0; i < size; i++) {
				// append(i, valueAt(i)) re-keys frames by position while keeping their order:
				// source keys {3, 7} become {0, 1}. The copy constructor and setFrameArray use the
				// same pattern.
				second.frames.append(i, frames.valueAt(i));
			}
		}

		// The list is new, but its TimeArray elements are the same instances as the source's.
		second.timeArrays.addAll(timeArrays);

		second.centerRatio = new PointF(centerRatio.x, centerRatio.y);

		second.parentSize = new Point(parentSize);

		second.charSequenceText = charSequenceText;
		second.text = text;
		second.firstFramePath = firstFramePath;
		second.captionType = captionType;
		if (null != liteObjects) {
			int size = liteObjects.size();
			for (int i = 0; i < size; i++) {
				second.liteObjects.add(liteObjects.get(i).clone());
			}
		}
		//内部资源无需拷贝
		return second;
	}

	/**
	 * Copies almost every field, including the player references and the bound internal object, so
	 * the copy can call apply or editCaptionMode directly. The editor view, tag, preview size and
	 * applied flag are not copied. A copy therefore starts outside edit mode, and updateCaption
	 * does nothing for it until it has been applied.
	 */
	public CaptionObject(CaptionObject object) {
		if (null != object) {
			virtualVideo = object.virtualVideo;
			videoView = object.videoView;

			if (null != object.parentSize)
				parentSize = new Point(object.parentSize);

			centerChanged = object.centerChanged;
			//动画要单独clone
			setTextAnim(object.textAnimation);
			setImageAnim(object.imageAnimation);
			timelineStart = object.timelineStart;
			timelineEnd = object.timelineEnd;
			int index = object.captionType.ordinal();
			captionType = (index == -1) ? null : CaptionType.values()[index];

			// The new list holds the same CaptionLiteObject instances as the source.
			// setTimelineRange or setTextAnim on either caption therefore changes instances that
			// the other caption also uses.
			if (null != object.liteObjects)
				liteObjects.addAll(object.liteObjects);

			scale = object.scale;

			if (null != object.showRect)
				showRect.set(object.showRect);

			if (null != object.showRectPixels)
				showRectPixels.set(object.showRectPixels);


			text = object.text;

			textAlignment = object.textAlignment;

			shadow = object.shadow;

			bold = object.bold;

			italic = object.italic;

			textColor = object.textColor;
			textColorAlpha = object.textColorAlpha;
			textStrokeAlpha = object.textStrokeAlpha;
			textStrokeWidth = object.textStrokeWidth;

			shadowColor = object.shadowColor;

			fontSize = object.fontSize;

			fontFilePath = object.fontFilePath;

			frameRect = new RectF(object.frameRect);

			frames = new SparseArray<>();

			if (null != object.frames) {
				int size = object.frames.size();
				for (int i = 0; i < size; i++) {
					frames.append(i, object.frames.valueAt(i));
				}
			}

			timeArrays = new ArrayList<>();
			if (null != object.timeArrays)
				timeArrays.addAll(object.timeArrays);

			frameMode = object.frameMode;

			stretch = object.stretch;
			fillFrame = object.fillFrame;


			if (null != object.centerRatio)
				centerRatio = new PointF(object.centerRatio.x, object.centerRatio.y);

			if (null != object.legacyRect)
				legacyRect = new Rect(object.legacyRect);

			legacyIndex = object.legacyIndex;

			if (null != object.legacyRectTwo)
				legacyRectTwo.set(object.legacyRectTwo);

			if (null != object.stretchRect)
				stretchRect.set(object.stretchRect);

			firstFramePath = object.firstFramePath;
			legacyFlag = object.legacyFlag;
			legacyScale = object.legacyScale;
			rotation = object.rotation;

			if (null != object.centerPoint)
				centerPoint = new Point(object.centerPoint);

			if (null != object.captionDisplayRect)
				captionDisplayRect.set(object.captionDisplayRect);
			bindInternalObject = object.bindInternalObject;
			styleFactor = object.styleFactor;
			charSequenceText = object.charSequenceText;
		}
	}


	/**
	 * 编辑模式，显示字幕编辑视图
	 */
	public void editCaptionMode() throws InvalidArgumentException {
		// Requires setVirtualVideo. Any current editor is first closed without saving.
		// updateRectangles then refreshes showRectPixels and centerRatio from the layout size. The
		// pixel centre is parentSize times centerRatio: on a 1080x1920 parent with ratio (0.5,
		// 0.5) it is (540, 960).
		if (null == videoView || null == virtualVideo) {
			throw new InvalidArgumentException("editCaptionMode   invalid  player. .");
		} else {
			//先退出

			if (isEditing())
				quitEditCaptionMode(false);

			//设置相对坐标到绝对坐标
			updateRectangles();
			// Always true at this point, because quitEditCaptionMode just cleared any editor. The
			// view is built from the stored state. The setters then reapply text (rich text
			// first), alignment, colour, scale, centre and rotation before the view joins the word
			// layout, and its tag points back to this object.
			if (null == captionEditView) {
				centerPoint.set((int) (parentSize.x * centerRatio.x), (int) (parentSize.y * centerRatio.y));
				// Read before the view exists, so this is the stored scale field, not an editor
				// value.
				float scale = getScale();

				captionEditView = new CaptionEditView(videoView.getContext(), 0.0f, getText(),
						getTextColor(),
						getFontFilePath(), styleFactor,
						new Point(parentSize),
						new Point(centerPoint), (int) getFontSize(), getShadowColor(), firstFramePath, frameMode, frameRect, stretch, fillFrame, frames, timeArrays,
						captionType, new PointF(centerRatio.x, centerRatio.y), stretchRect, getLayoutAlignment(),
						new Rect(showRectPixels), textColorAlpha,
						textStrokeAlpha, textStrokeWidth,
						bold, italic, shadow);
				captionEditView.setFrameData(frameMode, frameRect, frames, timeArrays, stretch, fillFrame, new PointF(centerRatio.x, centerRatio.y), stretchRect, showRectPixels, styleFactor);
				applyTextToEditor(captionEditView);
				captionEditView.setAlignment(getLayoutAlignment());
				captionEditView.setTextColor(getTextColor());
				captionEditView.setScale(scale);
				captionEditView.setCenterPoint(new Point(centerPoint));
				captionEditView.setCaptionRotation(getRotateCaption());
				videoView.getWordLayout().addView(captionEditView);
				captionEditView.setTag(this);
			}
		}
	}

	/**
	 * Only redraws the editor; nothing happens outside edit mode.
	 */
	public void onResume() {
		if (null != captionEditView) {
			captionEditView.invalidate();
		}
	}

	public List<PointF> getListPoint() {
		// Returns the editor's points, or null when no editor is attached.
		if (null != captionEditView) {
			return captionEditView.getPoints();
		} else {
			return null;
		}

	}

	/**
	 * 移除字幕
	 * 退出编辑模式，并移除字幕
	 */
	public void removeCaption() {

		// Only logs when no player is bound; otherwise the VirtualVideo removes this caption from
		// the player.
		if (null == virtualVideo || null == videoView) {
			Log.e(logTag, "removeCaption: 没有绑定虚拟视频或播放器");
		} else {
			virtualVideo.deleteCaption(videoView, this);
		}

	}

	/**
	 * 退出编辑模式
	 */
	public void quitEditCaptionMode(boolean save) {
		// Reads the editor back before discarding it. The view bounds become captionDisplayRect as
		// ratios, and its centre becomes centerRatio and centerPoint. Scale, shadow colour, rich
		// text, plain text and font path are copied from the editor. The view is released and
		// cleared even when the player or its word layout is missing, but in that case none of
		// these values are read back.
		if (null != captionEditView) {
			if (null != videoView)
				if (null != videoView.getWordLayout()) {
					updateCaptionRect();
					//存储相对界面位置
					centerRatio = new PointF(captionDisplayRect.centerX(), captionDisplayRect.centerY());
					centerPoint.set((int) (parentSize.x * centerRatio.x), (int) (parentSize.y * centerRatio.y));
					scale = captionEditView.getScale();

					//内部存储原文
					shadowColor = captionEditView.getShadowColor();
					charSequenceText = captionEditView.getCharSequenceText();
					text = charSequenceText.toString();

					fontFilePath = captionEditView.getFontFilePath();

					videoView.getWordLayout().removeView(captionEditView);

				} else {
					Log.e(logTag, "quitEditCaptionMode: >>wordlayout is null");
				}
			captionEditView.release();
			captionEditView = null;
		}


		// With save true, apply re-renders and pushes to the VirtualVideo; any failure, including
		// the InvalidArgumentException thrown without a bound player, is only printed. With save
		// false, no rendering happens and updateCaption pushes the existing lite objects, which
		// does nothing until apply has run once.
		if (save) {
			try {
				apply();
				if (null != videoView)
					videoView.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (virtualVideo != null) {
				updateCaption(virtualVideo);
			}
			if (null != videoView)
				videoView.refresh();
		}

	}

	/**
	 * Converts the editor's pixel bounds into ratios of parentSize; for example, left 270 on a
	 * 1080-wide parent gives 0.25. Without an editor, captionDisplayRect keeps whatever apply or
	 * the last edit stored.
	 */
	private void updateCaptionRect() {
		float parentWidth = 0f + parentSize.x;
		float parentHeight = 0f + parentSize.y;
		if (null != captionEditView) {
			float left = captionEditView.getLeft() / parentWidth;
			float top = captionEditView.getTop() / parentHeight;
			float right = captionEditView.getRight() / parentWidth;
			float bottom = captionEditView.getBottom() / parentHeight;
			captionDisplayRect.set(left, top, right, bottom);

		}
	}

	/**
	 * Caption bounds as ratios of the parent. It is set from the live editor and from each
	 * rendered layer in buildLiteObject, and updateRectangles takes centerRatio from it once
	 * centerChanged is true.
	 */
	private RectF captionDisplayRect = new RectF();

	/**
	 * 获取字幕显示的rectf
	 *
	 * @return
	 */
	public RectF getCaptionDisplayRectF() {
		// Refreshes from the editor first when one is attached, then returns a copy.
		updateCaptionRect();
		return new RectF(captionDisplayRect);
	}


	/**
	 * Last known scale. While editing, the editor is the source of truth and getScale copies its
	 * value back here.
	 */
	private float scale = 1.0f;

	/**
	 * 获取当前字幕放大倍数
	 *
	 * @return
	 */
	public float getScale() {
		// Has a side effect: while editing, each call overwrites the stored scale with the
		// editor's value.
		if (captionEditView != null) {
			scale = captionEditView.getScale();
			return scale;
		}
		return scale;

	}

	/**
	 * 放大字幕图片
	 *
	 * @param scale 缩放比例
	 */
	public void setScale(float scale) {

		// Stored as given, with no range check here, and forwarded to the editor if one is
		// attached.
		this.scale = scale;
		if (null != captionEditView)
			captionEditView.setScale(scale);
	}


	/**
	 * 相对当前大小缩放
	 *
	 * @param scale
	 */
	public void offSetScale(float scale) {
		// A relative change applied only inside the editor and only while editing; a value of 0 is
		// ignored. The scale field catches up the next time getScale or quitEditCaptionMode reads
		// the editor.
		if (scale != 0f)
			if (null != captionEditView)
				captionEditView.offsetScale(scale);
	}


	/**
	 * 回收资源
	 */
	public void recycle() {
		// Recycles each non-null SEO in every list of the bound map, then clears and unbinds the
		// map. liteObjects is emptied as well, so getList returns an empty list until the next
		// apply.
		Object object = getBindInternalObject();
		if (null != object) {
			HashMap<Object, ArrayList<SEO>> hashMap = (HashMap<Object, ArrayList<SEO>>) object;
			Set<Map.Entry<Object, ArrayList<SEO>>> set = hashMap.entrySet();
			for (Map.Entry<Object, ArrayList<SEO>> entry : set)
				if (null != entry) {
					for (SEO seo : entry.getValue())
						if (null != seo)
							seo.recycle();
				}
			hashMap.clear();
			bindInternalObject(null);
		}

		liteObjects.clear();
	}

	/**
	 * 应用，用于渲染
	 *
	 * @throws InvalidArgumentException
	 */
	public void apply() throws InvalidArgumentException {
		// Same as apply(true): renders and then pushes to the VirtualVideo.
		apply(true);
	}

	/**
	 * 应用，用于渲染
	 *
	 * @param export true 时同时更新到虚拟视频
	 * @throws InvalidArgumentException
	 */
	public void apply(boolean export) throws InvalidArgumentException {

		// Requires setVirtualVideo. Setting centerChanged makes later updateRectangles calls take
		// the centre from captionDisplayRect instead of showRect.
		if (null == videoView || null == virtualVideo) {
			throw new InvalidArgumentException("apply   invalid  player. .");
		} else {
			centerChanged = true;

			float parentWidth = parentSize.x;
			float parentHeight = parentSize.y;

			float scale = getScale();
			//生成fb 背景如果存在
			CaptionLiteObject fbObject = null;
			//不存在只存文字字幕，
			Point point = new Point((int) (parentWidth * centerRatio.x), (int) (parentHeight * centerRatio.y));

			// A background image is rendered only when at least one frame exists and the first
			// frame's file is on disk; otherwise only the text image is produced. Both renders use
			// the same centre; for example, ratio (0.5, 0.25) on 1080x1920 gives (540, 480).
			if (frames.size() >= 1 && FileUtils.isExist(frames.valueAt(0).path))
				fbObject = buildLiteObject(point, scale, CaptionEditView.RenderState.STATE_SAVE_BG, parentWidth, parentHeight);

			//TEXT
			CaptionLiteObject textObject = buildLiteObject(point, scale, CaptionEditView.RenderState.STATE_SAVE_TEXT, parentWidth, parentHeight);

			// Replaces any earlier images, background first. Setting applied then lets
			// updateCaption push to the VirtualVideo; with export false, the new images are only
			// kept locally.
			setLiteObjects(fbObject, textObject);
			applied = true;
			if (export) {
				if (null != virtualVideo)
					updateCaption(virtualVideo);
			}

		}
	}

	/**
	 * Renders one layer through a throw-away CaptionEditView built with the full caption state,
	 * whose render state selects background or text. The view's pixel bounds are saved as ratios
	 * in captionDisplayRect, so after apply that field holds the bounds of the text layer, which
	 * is built last. The PNG path is a temp name made of a layer prefix, captionId and
	 * System.nanoTime, so repeated applies give distinct names. The view is released before its
	 * bounds become a CaptionLiteObject.
	 */
	private CaptionLiteObject buildLiteObject(Point point, float scale, CaptionEditView.RenderState state,
	                                          float parentWidth, float parentHeight) {
		CaptionLiteObject liteObject;
		CaptionEditView captionEditView = new CaptionEditView(videoView.getContext(), 0.0f,
				getText(), getTextColor(), getFontFilePath(), styleFactor,
				new Point(parentSize), new Point(point),
				(int) getFontSize(), getShadowColor(),
				firstFramePath, frameMode, frameRect, stretch, fillFrame, frames, timeArrays
				, captionType, new PointF(centerRatio.x, centerRatio.y), stretchRect
				, getLayoutAlignment(), new Rect(showRectPixels), textColorAlpha,
				textStrokeAlpha, textStrokeWidth, bold, italic, shadow);

		captionEditView.setRenderState(state);
		captionEditView.setFrameData(frameMode, frameRect, frames, timeArrays, stretch, fillFrame, new PointF(centerRatio.x, centerRatio.y), stretchRect, showRectPixels, styleFactor);
		applyTextToEditor(captionEditView);
		captionEditView.setAlignment(getLayoutAlignment());
		captionEditView.setTextColor(getTextColor());
		captionEditView.setScale(scale);
		captionEditView.setCenterPoint(point);
		captionEditView.setCaptionRotation(getRotateCaption());
		Rect rect = new Rect(captionEditView.getLeft(), captionEditView.getTop(), captionEditView.getRight(), captionEditView.getBottom());




		captionDisplayRect.set(rect.left / parentWidth, rect.top / parentHeight, rect.right / parentWidth, rect.bottom / parentHeight);


		boolean textObj = (state == CaptionEditView.RenderState.STATE_SAVE_TEXT);
		String prefix = (textObj) ? "sub_text_" : "sub_";
		String fileName = FileNames.getTempFileNameForSdcard(prefix + captionId() + "_" + System.nanoTime(), "png");
		captionEditView.setImagePath(fileName);

		captionEditView.release();

		liteObject = createLiteObject(fileName, rect, textObj, parentWidth, parentHeight);
		return liteObject;
	}


	/**
	 * Default placement box as ratios of the layout: 0.3 to 0.6 across and 0.3 to 0.7 down.
	 * setFrameArray and setShowRectF replace it, and updateRectangles turns it into
	 * showRectPixels.
	 */
	private RectF showRect = new RectF(0.3f, 0.3f, 0.6f, 0.7f);

	/**
	 * 字幕缩放的原始倍数，
	 */
	private float styleFactor = 1.0f;

	/**
	 * @param style 字幕缩放的原始倍数
	 */
	public void updateStyleDisf(float style) {
		// setFrameArray routes its factor here, so styleFactor and scale are equal right after a
		// frame change. The value is passed to every CaptionEditView built.
		styleFactor = style;
	}

	/**
	 * The initial pixels assume a 640-pixel square, so the default showRect gives (192, 192, 384,
	 * 448). updateRectangles recomputes this rect from the real layout size.
	 */
	private Rect showRectPixels = new Rect((int) (showRect.left * 640f), (int) (showRect.top * 640f),
			(int) (showRect.right * 640f), (int) (showRect.bottom * 640f));

	/**
	 * Preview size used by createLiteObject for letterbox correction. A value of 0 means unset,
	 * and the player's video size is then taken the first time it is needed.
	 */
	private int previewWidth, previewHeight;

	/**
	 * 设置新的预览尺寸
	 *
	 * @param newPreviewWidth
	 * @param newPreviewHeiht
	 */
	public void setNewPreviewSize(int newPreviewWidth, int newPreviewHeiht) {
		this.previewWidth = newPreviewWidth;
		this.previewHeight = newPreviewHeiht;
	}

	/**
	 * Wraps a rendered image in a CaptionLiteObject carrying this caption's timeline, the matching
	 * animation and a show rectangle. The rectangle is remapped only in KEEP_ASPECTRATIO_EXPANDING
	 * mode when the preview and parent aspect ratios differ; otherwise it is captionDisplayRect.
	 */
	private CaptionLiteObject createLiteObject(String imagePath, Rect rectWithoutTranslate
			, boolean textObj, float parentWidth, float parentHeight) {


		CaptionLiteObject liteObject = new CaptionLiteObject(null, imagePath);
		liteObject.setTimelineRange(getTimelineStart(), getTimelineEnd());

		RectF rectF = new RectF();
		if (videoView.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
			//如果有比例(有黑框)要处理,且与导出不同的文字坐标
			if (previewWidth == 0 || previewHeight == 0) {
				previewWidth = videoView.getVideoWidth();
				previewHeight = videoView.getVideoHeight();
			}

			// Aspect ratios are compared as exact floats. The branch below scales the preview
			// aspect to fit the parent so that the fitted image is at least as large as the parent
			// on both axes; the surplus is then split evenly between the two sides.
			float previewFactor = previewWidth / (previewHeight + 0f);

			float exportFactor = parentWidth / (parentHeight + 0f);

			if (previewFactor != exportFactor) {
				float wscale = parentWidth / (previewWidth + 0f);
				float hscale = parentHeight / (previewHeight + 0f);
				float imageWidth, imageHeight;
				// Example: with a 1080x1920 preview and a 1080x1080 parent, wscale 1.0 is at least
				// hscale 0.5625. The image is then 1080x1920, with top (1920-1080)/2 = 420 and
				// left 0. A 1920x1080 preview on the same parent takes the else branch instead:
				// 1920x1080, left 420, top 0.
				if (wscale >= hscale) {
					//高度放大后居中
					imageWidth = parentWidth;
					imageHeight = imageWidth / previewFactor;
				} else {
					//宽度放大高度偏移居中
					imageHeight = parentHeight;
					imageWidth = imageHeight * previewFactor;
				}
				int left = (int) ((imageWidth - parentWidth) / 2f);
				int top = (int) ((imageHeight - parentHeight) / 2f);
				// Because the fitted image never falls below the parent, left and top are at least
				// 0. Both are 0 only when the size difference truncates away (under 2 pixels), and
				// then the plain ratios are kept.
				if (left <= 0 && top <= 0) {
					rectF.set(captionDisplayRect);
				} else {
					// Shifts the pixel rect by the padding and divides by the fitted image size,
					// not the parent size. With top 420, a rect top of 100 becomes 520/1920, about
					// 0.271.
					Rect rect = new Rect(rectWithoutTranslate.left + left,
							rectWithoutTranslate.top + top,
							rectWithoutTranslate.right + left,
							rectWithoutTranslate.bottom + top);
					//存储相对坐标 需要叠加，可正可负，以做整体到一边
					rectF.set(rect.left / imageWidth,
							rect.top / imageHeight,
							rect.right / imageWidth,
							rect.bottom / imageHeight);
				}

			} else {
				rectF.set(captionDisplayRect);
			}
		} else {
			rectF.set(captionDisplayRect);
		}

		// The text layer gets the text animation and the background gets the image animation;
		// either may be null.
		if (textObj)
			liteObject.setCaptionAnimation(textAnimation);
		else
			liteObject.setCaptionAnimation(imageAnimation);
		liteObject.setShowRectangle(rectF);


		return liteObject;
	}

	/**
	 * 获取渲染后的 CaptionLiteObject 列表
	 *
	 * @return
	 */
	public ArrayList<CaptionLiteObject> getList() {
		// Returns the live list, not a copy; apply, recycle and moveToDraft change what callers
		// see.
		return liteObjects;
	}

	/**
	 * 渲染后的所有子序列
	 */
	private ArrayList<CaptionLiteObject> liteObjects = new ArrayList<>();

	private VirtualVideo virtualVideo;
	private VirtualVideoView videoView;
	private String text;
	private CharSequence charSequenceText;


	/**
	 * @return 用于标识这个对象的 int 值
	 */
	private int captionId() {
		// Uses hashCode, so the id appears in toString and in rendered file names. It is not
		// stored or parcelled, and an unparcelled caption, being a new instance, can get a
		// different id.
		return this.hashCode();
	}


	private void setLiteObjects(CaptionLiteObject fbObject, CaptionLiteObject textObject) {
		// Keeps the order background-then-text, which setTextAnim and setImageAnim rely on when
		// they pick index 0 and the last index.
		liteObjects.clear();
		if (null != fbObject)
			liteObjects.add(fbObject);

		if (null != textObject)
			liteObjects.add(textObject);
	}

	/**
	 * 移动到草稿目录
	 *
	 * @param draftPath
	 */
	public void moveToDraft(String draftPath) {
		// Replaces each entry with the object returned by its own moveToDraft, keeping positions
		// so the background and text indexes still hold.
		int size = liteObjects.size();
		for (int i = 0; i < size; i++) {
			CaptionLiteObject liteObject = liteObjects.get(i).moveToDraft(draftPath);
			liteObjects.set(i, liteObject);
		}
	}

	/**
	 * 预览层
	 *
	 * @return
	 */
	private int getLayoutWidth() {
		// Returns 0 when there is no player or layout; updateRectangles and setCenter then compute
		// zero pixels.
		if (null != videoView) {
			View view = videoView.getWordLayout();
			if (null != view)
				return view.getWidth();
		}

		return 0;
	}

	/**
	 * 预览层，预览窗口高度
	 *
	 * @return
	 */
	private int getLayoutHeight() {
		if (null != videoView) {
			View view = videoView.getWordLayout();
			if (null != view)
				return view.getHeight();
		}

		return 0;
	}

	/**
	 * 设置字幕的起始时间
	 *
	 * @param startTimeline 字幕开始时间
	 * @param endTimeline   字幕结束时间
	 */
	public void setTimelineRange(float startTimeline, float endTimeline) {
		// Ignores calls that leave the range unchanged. Otherwise every lite object gets the new
		// range and updateCaption pushes it, which reaches the VirtualVideo only after apply and
		// while the player is not playing.
		if (this.timelineStart != startTimeline || timelineEnd != endTimeline) {
			this.timelineStart = startTimeline;
			this.timelineEnd = endTimeline;
			if (null != liteObjects) {
				int size = liteObjects.size();
				for (int i = 0; i < size; i++) {
					liteObjects.get(i).setTimelineRange(timelineStart, timelineEnd);
				}
				updateCaption(virtualVideo);
			}
		}
	}

	public float getTimelineStart() {
		return timelineStart;
	}

	public float getTimelineEnd() {
		return timelineEnd;
	}

	/**
	 * 设置字幕内容
	 *
	 * @param text
	 */
	public void setText(String text) {
		// Null becomes "". Only text changes here; charSequenceText keeps its value, and
		// applyTextToEditor uses charSequenceText whenever it is non-null.
		this.text = (null == text) ? "" : text;
		if (null != captionEditView) {
			captionEditView.setText(this.text);
		}
	}

	/**
	 * 支持富文本
	 *
	 * @param text
	 */
	public void setText(CharSequence text) {
		// Keeps both forms: the rich text for editors, and its plain string (or "" for null) for
		// getText and Parcel, which writes only the plain text.
		charSequenceText = text;
		if (null != text) {
			this.text = text.toString();
		} else {
			this.text = "";
		}
		if (null != captionEditView) {
			captionEditView.setText(text);
		}
	}

	/**
	 * 获取原文内容
	 *
	 * @return 字幕内容
	 */
	public String getText() {
		return text;
	}

	private int textAlignment = TEXT_ALIGNMENT_CENTER;

	/**
	 * 设置字幕文本样式，对齐方式
	 *
	 * @param mode TEXT_ALIGNMENT_LEFT(0) 左对齐、TEXT_ALIGNMENT_CENTER(1) 中间对齐、TEXT_ALIGNMENT_RIGHT(2) 右对齐
	 */
	public void setTextAlignment(int mode) {

		// Clamps to the three constants, so 5 becomes TEXT_ALIGNMENT_RIGHT and -1 becomes
		// TEXT_ALIGNMENT_LEFT.
		textAlignment = (Math.max(TEXT_ALIGNMENT_LEFT, Math.min(TEXT_ALIGNMENT_RIGHT, mode)));

		if (null != captionEditView) {

			captionEditView.setAlignment(getLayoutAlignment());
		}
	}

	/**
	 * Maps left to ALIGN_NORMAL and right to ALIGN_OPPOSITE; anything else stays centred.
	 */
	private Layout.Alignment getLayoutAlignment() {
		Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;

		if (textAlignment == TEXT_ALIGNMENT_LEFT) {
			align = Layout.Alignment.ALIGN_NORMAL;


		} else if (textAlignment == TEXT_ALIGNMENT_RIGHT) {
			align = Layout.Alignment.ALIGN_OPPOSITE;
		}
		return align;
	}

	/**
	 * 获取字幕文本样式，对齐方式
	 *
	 * @return TEXT_ALIGNMENT_CENTER(1)
	 * 中间对齐，保持中心点不变，否则左边对齐
	 */
	public int getTextAlignment() {
		return textAlignment;
	}


	private boolean shadow = false;

	/**
	 * 设置字幕 阴影效果
	 *
	 * @param shadow 是否有阴影
	 */
	public void setShadow(boolean shadow) {
		// Each style setter below follows the same pattern: store the value, then forward it to
		// the editor if one is attached. The value only reaches rendered images at the next apply.
		this.shadow = shadow;

		if (captionEditView != null) {
			captionEditView.setShadow(this.shadow);
		}
	}

	/**
	 * 获取 字幕是否具备阴影效果
	 *
	 * @return
	 */
	public boolean getShadow() {
		return shadow;
	}


	private boolean bold = false;

	/**
	 * 设置字幕 是否加粗显示
	 *
	 * @param bold 是否加粗
	 */
	public void setBold(boolean bold) {
		this.bold = bold;
		if (captionEditView != null) {
			captionEditView.setBold(this.bold);
		}
	}

	/**
	 * 获取 字幕是否加粗
	 *
	 * @return
	 */
	public boolean getBold() {
		return bold;
	}


	private boolean italic = false;

	/**
	 * 设置字幕 是否斜体
	 *
	 * @param italic 是否斜体
	 */
	public void setItalic(boolean italic) {
		this.italic = italic;
		if (captionEditView != null) {
			captionEditView.setItalic(this.italic);
		}
	}

	/**
	 * 获取 字幕是否斜体
	 *
	 * @return
	 */
	public boolean getItalic() {
		return italic;
	}

	private int textColor = Color.WHITE;

	/**
	 * Alpha values default to 255; no setter in this class clamps them.
	 */
	private int textColorAlpha = 255;

	private int textStrokeAlpha = 255;

	private float textStrokeWidth = 2.0f;


	/**
	 * 设置字幕文本颜色
	 *
	 * @param textColor 文本颜色
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (null != captionEditView) {
			captionEditView.setTextColor(this.textColor);
		}
	}

	/**
	 * 设置字幕文本字体透明度
	 *
	 * @param textColorAlpha 透明度
	 */
	public void setTextColorAlpha(int textColorAlpha) {
		this.textColorAlpha = textColorAlpha;
		if (null != captionEditView) {
			captionEditView.setTextColorAlpha(this.textColorAlpha);
		}
	}

	/**
	 * 设置字幕文本字体描边透明度
	 *
	 * @param textStrokeAlpha 描边透明度
	 */
	public void setTextStrokeAlpha(int textStrokeAlpha) {
		this.textStrokeAlpha = textStrokeAlpha;
		if (null != captionEditView) {
			captionEditView.setTextStrokeAlpha(this.textStrokeAlpha);
		}
	}

	/**
	 * 设置字幕文本字体描边宽度
	 *
	 * @param textStrokeWidth 描边宽度
	 */
	public void setTextStrokeWidth(float textStrokeWidth) {
		this.textStrokeWidth = textStrokeWidth;
		if (null != captionEditView) {
			captionEditView.setTextStrokeWidth(this.textStrokeWidth);
		}
	}

	/**
	 * 获取字幕文本颜色
	 *
	 * @return
	 */
	public int getTextColor() {
		return textColor;
	}

	/**
	 * 获取字幕文本字体透明度
	 *
	 * @return 透明度
	 */
	public int getTextColorAlpha() {
		return textColorAlpha;
	}

	/**
	 * 获取字幕文本字体描边透明度
	 *
	 * @return 描边透明度
	 */
	public int getTextStrokeAlpha() {
		return textStrokeAlpha;
	}

	/**
	 * 获取字幕文本字体描边宽度
	 *
	 * @return 描边宽度
	 */
	public float getTextStrokeWidth() {
		return textStrokeWidth;
	}


	private int shadowColor = Color.TRANSPARENT;

	/**
	 * 设置阴影颜色
	 *
	 * @param shadow
	 */
	public void setShadowColor(int shadow) {
		this.shadowColor = shadow;
		if (null != captionEditView)
			captionEditView.setShadowColor(this.shadowColor);
	}

	/**
	 * 获取文本阴影颜色
	 *
	 * @return
	 */
	public int getShadowColor() {
		return shadowColor;
	}

	/**
	 * Passed as an int to each CaptionEditView. Within this class it is assigned only by the copy
	 * constructor and the Parcel constructor.
	 */
	private float fontSize = 14f;

	private String fontFilePath;

	/**
	 * 获取字幕字号
	 *
	 * @return
	 */
	private float getFontSize() {
		return fontSize;
	}


	/**
	 * 设置字幕字体
	 *
	 * @param fontFilePath 字体路径
	 */
	public void setFontByFilePath(String fontFilePath) {
		this.fontFilePath = fontFilePath;
		if (null != captionEditView)
			captionEditView.setFontFilePath(this.fontFilePath);
	}


	/**
	 * 动帧相关
	 */


	private RectF frameRect = new RectF(0.01f, 0.01f, 0.99f, 0.99f);

	/**
	 * Frame images keyed 0 to n-1 after any copy. valueAt(0) supplies firstFramePath and decides
	 * whether apply renders a background.
	 */
	private SparseArray<FrameInfo> frames = new SparseArray<>();

	private ArrayList<TimeArray> timeArrays = new ArrayList<>();

	private int frameMode;

	private boolean stretch = false;

	private boolean fillFrame = false;

	/**
	 * Caption centre as ratios of the parent, defaulting to (0.5, 0.5); it is the source of
	 * centerPoint in pixels.
	 */
	private PointF centerRatio = new PointF(0.5f, 0.5f);

	@Deprecated
	private Rect legacyRect = new Rect();

	@Deprecated
	private int legacyIndex;
	@Deprecated
	private Rect legacyRectTwo = new Rect(1, 1, 2, 2);

	private RectF stretchRect = new RectF(0.1f, 0.1f, 0.99f, 0.99f);

	private String firstFramePath = null;

	@Deprecated
	private int legacyFlag = 0;

	/**
	 * 更换动帧资源
	 *
	 * @param frameMode      模式见接口
	 * @param captionRect    字幕显示的区域相对比例,也是框子显示的区域
	 * @param frameRect      动帧相对比例  1.0f框子的顶点位置相对与frameRect的移动比例，也是缩放的尺寸使用,影响资源断点框
	 * @param frames         动帧资源 不能为空
	 * @param timeArrays     断点数据
	 * @param stretch        是否启用带有type 为1的拉伸框
	 * @param stretchRectF   拉伸框相对参数,相对于字幕的对应比例后的位置
	 * @param isfillWithLast 用于带有type 为 2 的首尾帧填充
	 * @throws InvalidArgumentException
	 */
	@Deprecated
	public void setFrameArray(int frameMode, RectF captionRect, RectF frameRect,
	                          SparseArray<FrameInfo> frames, ArrayList<TimeArray> timeArrays,
	                          boolean stretch, RectF stretchRectF, boolean isfillWithLast) throws InvalidArgumentException {
		// Passes the current styleFactor as the factor, so scale is reset to styleFactor.
		setFrameArray(frameMode, captionRect, frameRect, frames, timeArrays, stretch, stretchRectF, isfillWithLast, styleFactor);
	}

	/**
	 * 更换动帧资源
	 *
	 * @param frameMode      模式见接口
	 * @param captionRect    字幕显示的区域相对比例,也是框子显示的区域
	 * @param frameRect      动帧相对比例  1.0f框子的顶点位置相对与frameRect的移动比例，也是缩放的尺寸使用,影响资源断点框
	 * @param frames         动帧资源 不能为空
	 * @param timeArrays     断点数据
	 * @param stretch        是否启用带有type 为1的拉伸框
	 * @param stretchRectF   拉伸框相对参数,相对于字幕的对应比例后的位置
	 * @param isfillWithLast 用于带有type 为 2 的首尾帧填充
	 * @param factor         内部加载数据重置scale
	 * @throws InvalidArgumentException
	 * @hide
	 */
	public void setFrameArray(int frameMode, RectF captionRect, RectF frameRect,
	                          SparseArray<FrameInfo> frames, ArrayList<TimeArray> timeArrays,
	                          boolean stretch, RectF stretchRectF, boolean isfillWithLast, float factor) throws InvalidArgumentException {
		// Rejects a null or empty caption rect, a null or empty frame rect, or an empty frame
		// array; when stretch is on, the stretch rect must also be non-empty. The time arrays may
		// be null.
		if (null == captionRect || null == frameRect || null == frames) {
			throw new InvalidArgumentException("setFrameArray 参数不能为null");
		} else {
			if (captionRect.isEmpty() || frameRect.isEmpty() || frames.size() == 0) {
				throw new InvalidArgumentException("setFrameArray 参数异常");
			} else {

				if (stretch) {
					if (null == stretchRectF || stretchRectF.isEmpty())
						throw new InvalidArgumentException("setFrameArray 拉伸区域异常");
				}

				legacyFlag = 0;

				// The factor becomes both scale and styleFactor, replacing any scale set earlier.
				scale = factor;
				updateStyleDisf(scale);

				showRect = new RectF(captionRect);

				this.frameMode = frameMode;


				this.frameRect = new RectF(frameRect);


				// Copied even when stretch is false.
				stretchRect = new RectF(stretchRectF);

				// frames and timeArrays are cleared and refilled rather than replaced; a null
				// field is recreated first.
				if (null == this.frames) {
					this.frames = new SparseArray<>();
				} else {
					this.frames.clear();
				}

				if (null != frames) {
					int size = frames.size();
					for (int i = 0; i < size; i++) {
						this.frames.append(i, frames.valueAt(i));
					}
				}

				// The earlier check guarantees at least one frame, so firstFramePath always takes
				// the first frame's path here.
				if (this.frames.size() > 0)
					firstFramePath = this.frames.valueAt(0).path;

				if (null == this.timeArrays) {
					this.timeArrays = new ArrayList<>();
				} else {
					this.timeArrays.clear();
				}

				if (null != timeArrays) {
					int size = timeArrays.size();
					for (int i = 0; i < size; i++) {
						this.timeArrays.add(timeArrays.get(i));
					}
				}

				this.stretch = stretch;
				this.fillFrame = isfillWithLast;
				// updateCaptionRect first refreshes captionDisplayRect from the editor.
				// updateRectangles then converts the new showRect to pixels and chooses
				// centerRatio, so a caption that has already moved (centerChanged) keeps its
				// edited centre.
				updateCaptionRect();

				updateRectangles();

				// While editing, the editor receives the new frame data and a centre recomputed
				// from parentSize.
				if (null != captionEditView) {
					captionEditView.setFrameData(this.frameMode, this.frameRect, this.frames, this.timeArrays, this.stretch, this.fillFrame, new PointF(centerRatio.x, centerRatio.y), this.stretchRect, this.showRectPixels, styleFactor);
					centerPoint = new Point((int) (parentSize.x * centerRatio.x), (int) (parentSize.y * centerRatio.y));
					captionEditView.setCenterPoint(new Point(centerPoint));
				}
			}
		}


	}

	/**
	 * 更换字幕框子背景图片
	 *
	 * @param frameMode
	 * @param captionRect
	 * @param frameRect
	 * @param imagePath
	 * @param stretch
	 * @param stretchRect
	 * @param isfillWithLast
	 * @param scale
	 * @throws InvalidArgumentException
	 */
	public void setFrameArray(int frameMode, RectF captionRect, RectF frameRect,
	                          String imagePath, boolean stretch, RectF stretchRect, boolean isfillWithLast, float scale) throws InvalidArgumentException {
		// Wraps a single image as frame 0 with no time arrays, then takes the full validation
		// path.
		SparseArray<FrameInfo> frames = new SparseArray<>();
		frames.put(0, new FrameInfo(0, imagePath));
		setFrameArray(frameMode, captionRect, frameRect, frames, null, stretch, stretchRect, isfillWithLast, scale);

	}


	/**
	 * Becomes true in apply, and in setCenter or offSetCenter while editing. It switches
	 * updateRectangles from showRect's centre to captionDisplayRect's.
	 */
	private boolean centerChanged = false;
	@Deprecated
	private float legacyScale;
	private float rotation;

	/**
	 * @param showRectangle
	 * @hide
	 */
	public void setShowRectF(RectF showRectangle) {
		// Only stores a copy. showRectPixels and centerRatio follow at the next updateRectangles,
		// which editCaptionMode and setFrameArray run.
		showRect = new RectF(showRectangle);
	}

	private void updateRectangles() {
		// Example: the default showRect on a 1080x1920 layout gives pixels (324, 576, 648, 1344),
		// and centerRatio (0.45, 0.5) when centerChanged is false.
		if (null != videoView) {
			int layoutWidth = getLayoutWidth();
			int layoutHeight = getLayoutHeight();

			showRectPixels = new Rect((int) (showRect.left * layoutWidth), (int) (showRect.top * layoutHeight),
					(int) (showRect.right * layoutWidth), (int) (showRect.bottom * layoutHeight));
			if (centerChanged) {
				//字幕会移动
				centerRatio = new PointF(captionDisplayRect.centerX(), captionDisplayRect.centerY());
			} else {
				centerRatio = new PointF(showRect.centerX(), showRect.centerY());
			}
		}


	}

	/**
	 * 获取当前字幕字体的路径
	 *
	 * @return
	 */
	public String getFontFilePath() {
		return fontFilePath;
	}

	/**
	 * 获取 字幕旋转角度值
	 *
	 * @return
	 */
	public float getRotateCaption() {
		return rotation;
	}

	/**
	 * 设置字幕 旋转角度
	 *
	 * @param rotation
	 */
	public void rotateCaption(float rotation) {
		// Stored as given and forwarded to the editor if one is attached.
		this.rotation = rotation;
		if (null != captionEditView)
			captionEditView.setCaptionRotation(this.rotation);
	}

	private Point centerPoint = new Point();

	/**
	 * 相对比例   设置 字幕中心点位置
	 *
	 * @param center
	 */
	public void setCenter(PointF center) {
		// Takes ratios and converts them with the word layout size rather than parentSize; for
		// example, (0.25, 0.5) on 1080x1920 gives (270, 960). centerRatio is always updated.
		// centerChanged and the editor move only when the pixel point changes and an editor is
		// attached. Null is ignored.
		if (null != center) {
			int x = (int) (center.x * getLayoutWidth());
			int y = (int) (center.y * getLayoutHeight());
			centerRatio.set(center.x, center.y);
			if (!centerPoint.equals(x, y)) {
				centerPoint.set(x, y);
				if (null != captionEditView) {
					centerChanged = true;
					captionEditView.setCenterPoint(new Point(centerPoint));
				}
			}
		}
	}

	/**
	 * 偏移
	 *
	 * @param offsetRatioX
	 * @param offsetRatioY
	 */
	public void offSetCenter(float offsetRatioX, float offsetRatioY) {
		// Works only while editing and only for a non-zero offset. Ratios become pixels through
		// parentSize, so 0.1 on a 1080-wide parent moves 108 pixels. centerRatio is not changed
		// here; quitEditCaptionMode reads the new centre back from the editor.
		if (0f != offsetRatioX || 0f != offsetRatioY) {
			if (null != captionEditView) {
				centerChanged = true;
				captionEditView.setCenterOffset((int) (offsetRatioX * parentSize.x), (int) (offsetRatioY * parentSize.y));
			}
		}

	}

	/**
	 * Set by apply and restored from Parcel; until it is true, updateCaption never reaches the
	 * VirtualVideo.
	 */
	private boolean applied = false;

	/**
	 * 用于更新
	 *
	 * @param virtualVideo
	 */
	public void updateCaption(VirtualVideo virtualVideo) {
		// Always stores the given VirtualVideo, even null. It pushes only after apply, with a
		// bound player that is not playing.
		this.virtualVideo = virtualVideo;
		if (applied && null != virtualVideo && null != videoView && !videoView.isPlaying()) {
			virtualVideo.updateCaption(videoView, this);
		}
	}

	/**
	 * Rich text wins over plain text whenever charSequenceText is non-null.
	 */
	private void applyTextToEditor(CaptionEditView captionEditView) {
		if (null != captionEditView) {
			if (null != charSequenceText) {
				captionEditView.setText(charSequenceText);
			} else {
				captionEditView.setText(getText());
			}
		}

	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the wire format: the Parcel constructor reads the same fields in the
		// same order, so any added field must be written and read at the same position. The
		// player, editor, tag, bound internal object, rich text and preview size are not written,
		// so an unparcelled caption needs setVirtualVideo before editCaptionMode or apply.
		dest.writeFloat(this.timelineStart);
		dest.writeFloat(this.timelineEnd);
		dest.writeParcelable(this.textAnimation, flags);
		dest.writeParcelable(this.imageAnimation, flags);
		// -1 marks a null type; the reader maps it back to null.
		dest.writeInt(this.captionType == null ? -1 : this.captionType.ordinal());
		dest.writeParcelable(this.parentSize, flags);
		dest.writeParcelable(this.captionDisplayRect, flags);
		dest.writeFloat(this.scale);
		dest.writeParcelable(this.showRect, flags);
		dest.writeParcelable(showRectPixels, flags);
		dest.writeTypedList(this.liteObjects);
		dest.writeString(this.text);
		dest.writeInt(this.textAlignment);
		dest.writeByte(this.shadow ? (byte) 1 : (byte) 0);
		dest.writeByte(this.bold ? (byte) 1 : (byte) 0);
		dest.writeByte(this.italic ? (byte) 1 : (byte) 0);
		dest.writeInt(this.textColor);
		dest.writeInt(this.textColorAlpha);
		dest.writeInt(this.textStrokeAlpha);
		dest.writeFloat(this.textStrokeWidth);
		dest.writeInt(this.shadowColor);
		dest.writeFloat(this.fontSize);
		dest.writeString(this.fontFilePath);
		dest.writeParcelable(this.frameRect, flags);
		dest.writeSparseArray((SparseArray) this.frames);
		dest.writeList(this.timeArrays);
		dest.writeInt(this.frameMode);
		dest.writeByte(this.stretch ? (byte) 1 : (byte) 0);
		dest.writeByte(this.fillFrame ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.centerRatio, flags);
		dest.writeParcelable(this.legacyRect, flags);
		dest.writeInt(this.legacyIndex);
		dest.writeParcelable(this.legacyRectTwo, flags);
		dest.writeParcelable(this.stretchRect, flags);
		dest.writeString(this.firstFramePath);
		dest.writeInt(this.legacyFlag);
		dest.writeFloat(this.legacyScale);
		dest.writeFloat(this.rotation);
		dest.writeParcelable(this.centerPoint, flags);
		dest.writeByte(this.applied ? (byte) 1 : (byte) 0);
		dest.writeByte(this.centerChanged ? (byte) 1 : (byte) 0);
		dest.writeFloat(this.styleFactor);
	}

	/**
	 * Reads in exactly the writer's order. The restored caption has no player, editor or rich
	 * text, and its preview size is 0, so createLiteObject falls back to the video size.
	 */
	protected CaptionObject(Parcel in) {
		this.timelineStart = in.readFloat();
		this.timelineEnd = in.readFloat();
		this.textAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
		this.imageAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
		int tmpCaptionType = in.readInt();
		// Any ordinal other than -1 indexes CaptionType.values(), which yields the same constant
		// that was written.
		this.captionType = tmpCaptionType == -1 ? null : CaptionType.values()[tmpCaptionType];
		this.parentSize = in.readParcelable(Point.class.getClassLoader());
		this.captionDisplayRect = in.readParcelable(RectF.class.getClassLoader());
		this.scale = in.readFloat();
		this.showRect = in.readParcelable(RectF.class.getClassLoader());
		this.showRectPixels = in.readParcelable(Rect.class.getClassLoader());
		this.liteObjects = in.createTypedArrayList(CaptionLiteObject.CREATOR);
		this.text = in.readString();
		this.textAlignment = in.readInt();
		this.shadow = in.readByte() != 0;
		this.bold = in.readByte() != 0;
		this.italic = in.readByte() != 0;
		this.textColor = in.readInt();
		this.textColorAlpha = in.readInt();
		this.textStrokeAlpha = in.readInt();
		this.textStrokeWidth = in.readFloat();
		this.shadowColor = in.readInt();
		this.fontSize = in.readFloat();
		this.fontFilePath = in.readString();
		this.frameRect = in.readParcelable(RectF.class.getClassLoader());
		this.frames = in.readSparseArray(FrameInfo.class.getClassLoader());
		// The list is created first because readList fills an existing list rather than returning
		// one.
		this.timeArrays = new ArrayList<>();
		in.readList(this.timeArrays, TimeArray.class.getClassLoader());
		this.frameMode = in.readInt();
		this.stretch = in.readByte() != 0;
		this.fillFrame = in.readByte() != 0;
		this.centerRatio = in.readParcelable(PointF.class.getClassLoader());
		this.legacyRect = in.readParcelable(Rect.class.getClassLoader());
		this.legacyIndex = in.readInt();
		this.legacyRectTwo = in.readParcelable(Rect.class.getClassLoader());
		this.stretchRect = in.readParcelable(RectF.class.getClassLoader());
		this.firstFramePath = in.readString();
		this.legacyFlag = in.readInt();
		this.legacyScale = in.readFloat();
		this.rotation = in.readFloat();
		this.centerPoint = in.readParcelable(Point.class.getClassLoader());
		this.applied = in.readByte() != 0;
		this.centerChanged = in.readByte() != 0;
		this.styleFactor = in.readFloat();
	}

	/**
	 * Standard Parcelable factory; createFromParcel delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<CaptionObject> CREATOR = new Parcelable.Creator<CaptionObject>() {
		@Override
		public CaptionObject createFromParcel(Parcel source) {
			return new CaptionObject(source);
		}

		@Override
		public CaptionObject[] newArray(int size) {
			return new CaptionObject[size];
		}
	};
}
