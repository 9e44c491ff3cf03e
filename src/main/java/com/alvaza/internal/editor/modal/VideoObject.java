/*
 * Wraps a video clip whose settings live in native slots inherited from ImageObject, plus one
 * Java-side audio flag. Several setters store a 32-bit value in the high half of a 64-bit slot and
 * keep the low half. On/off options are flag bits toggled through appendFlag and removeFlag.
 * Parceling writes the parent's data, then the audio flag, then the clip count and each
 * rectangle/time pair. readFromParcel reads them back in that order, and CREATOR runs it on an
 * object made by the private constructor.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Video clip built on ImageObject's slot-based native data. It adds an audio flag and a list of
 * timed clip rectangles kept in two native arrays, MO_ARRAY_INDEX_CLIP_LIST for rectangles and
 * MO_ARRAY_INDEX_CLIP_TIME_LIST for times, which must stay the same length.
 */
public class VideoObject extends ImageObject {

	/**
	 * Kept only in Java, not in the native slots, so writeToParcel and the copy constructor carry
	 * it by hand.
	 */
	private boolean hasAudio;

	public static class ClipPoint implements Parcelable {

		public final RectF rectClip;
		public final int clipTime;

		public ClipPoint(RectF rectClip, int clipTime) {
			this.rectClip = rectClip;
			this.clipTime = clipTime;
		}

		protected ClipPoint(Parcel in) {
			rectClip = in.readParcelable(Rect.class.getClassLoader());
			clipTime = in.readInt();
		}

		public static final Creator<ClipPoint> CREATOR = new Creator<ClipPoint>() {
			@Override
			public ClipPoint createFromParcel(Parcel in) {
				return new ClipPoint(in);
			}

			@Override
			public ClipPoint[] newArray(int size) {
				return new ClipPoint[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(rectClip, flags);
			dest.writeInt(clipTime);
		}
	}

	/**
	 * Seeds mix factor 100 and audio type 0 along with duration and size.
	 */
	public VideoObject(int duration, int width, int height) {
		setIntrinsicDuration(duration);
		this.setWidth(width);
		this.setHeight(height);
		setMixFactor(100);
		setAudioType(0);
	}

	public VideoObject(String videoPath, int duration, int width, int height,
					   boolean audio) {
		this(duration, width, height);
		this.setMediaFilePath(videoPath);
		setHasAudio(audio);
	}

	@Override
	protected int getMediaObjectType() {
		// Also assigns the id from hashCode each time the type is queried.
		setId(hashCode());
		return MO_TYPE_VIDEO;
	}

	public VideoObject(VideoObject o) {
		super(o);
		this.hasAudio = o.hasAudio;
	}

	/**
	 * Called only by CREATOR, which then fills the object from a parcel.
	 */
	private VideoObject() {
		super();
	}

	public int getAudioType() {
		// The audio type lives in the high 32 bits of MO_INDEX_ANGLE_OR_AUDIO_TYPE; setAudioType
		// preserves the low half.
		return (int) (native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE) >> 32);
	}

	/**
	 * set audio effect type of object (0~2).
	 *
	 * @param audioType audio effect type
	 * @return false if the type is out of range
	 */
	public boolean setAudioType(int audioType) {
		if (audioType >= 0 && audioType <= 2) {
			// For example, s = 0x0000000500000007 with audioType 2 gives 0x0000000200000007.
			final long s = native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE);
			final long v = audioType;
			native_setData(MO_INDEX_ANGLE_OR_AUDIO_TYPE, (s & 0xffffffffL) | (v << 32));

			return true;
		}
		return false;
	}

	public void setAudioFilterType(int audioFilterType) {
		setAudioFilterType(audioFilterType, null);
	}

	public void setAudioFilterType(int audioFilterType, AudioObject.AudioEffectParams params) {
		// Effect parameters are written before the type; the one-argument overload passes null for
		// them.
		AudioObject.writeEffectParams(this, params);

		final long s = native_getLong(MO_INDEX_FILTER_TYPE);
		final long v = audioFilterType;
		// Same packing as the audio type: the filter type goes in the high 32 bits of
		// MO_INDEX_FILTER_TYPE.
		native_setData(MO_INDEX_FILTER_TYPE, (s & 0xffffffffL) | (v << 32));
	}

	public int getAudioFilterType() {
		return (int) (native_getLong(MO_INDEX_FILTER_TYPE) >> 32);
	}

	public VideoObject setAudioFadeInOut(int fadeInTime, int fadeOutTime) {
		// Each time must lie in 0 to 0xfffe. An out-of-range value leaves that side unchanged,
		// while the other side may still be written.
		if (fadeInTime >= 0 && fadeInTime < 0xffff) {
			final long s = native_getLong(MO_INDEX_FADE_IN);
			final long v = fadeInTime;
			native_setData(MO_INDEX_FADE_IN, (s & 0xffffffffL) | (v << 32));
		}
		if (fadeOutTime >= 0 && fadeOutTime < 0xffff) {
			final long s = native_getLong(MO_INDEX_FADE_OUT);
			final long v = fadeOutTime;
			native_setData(MO_INDEX_FADE_OUT, (s & 0xffffffffL) | (v << 32));
		}
		rebuildOpList.select(1L);
		return this;
	}

	public int getMixFactor() {
		return native_getInteger(MO_INDEX_MIX_FACTOR);
	}

	public void setMixFactor(final int factor) {
		native_setData(MO_INDEX_MIX_FACTOR, factor);
	}

	public boolean isHasAudio() {
		return hasAudio;
	}

	public VideoObject setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
		return this;
	}

	@Override
	protected int getDuration(boolean intrinsic) {
		// The non-intrinsic duration is the parent's value divided by speed, so 10000 at speed 2.0
		// gives 5000 and at 0.5 gives 20000. A speed of 0 skips the division and returns the
		// parent's value.
		if (!intrinsic && getSpeed() != 0) {
			return (int) (super.getDuration(false) / getSpeed());
		} else {
			return super.getDuration(intrinsic);
		}
	}

	/**
	 * Overridden as a final no-op, so no subclass or caller can turn on zoom animation for video.
	 */
	@Override
	public final void setDefaultZoomAnimation(boolean set) {

	}

	@Override
	public final VideoObject setMediaSourceBytes(byte[] data, int offset, int len) {
		throw new IllegalAccessError("Unsupport method `setMediaSourceBytes`");
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "%s,speed(%.3f),factor(%d)",
				super.toString(),
				getSpeed(), getMixFactor());
	}

	/**
	 * 设置在某时间点的显示坐标
	 *
	 * @param rectFClip 矩形
	 * @param clipTime  时间点
	 */
	public void addClipTime(Rect rectFClip, int clipTime) {
		// Appending (-1) to both arrays together keeps index i in MO_ARRAY_INDEX_CLIP_LIST and
		// MO_ARRAY_INDEX_CLIP_TIME_LIST as one point.
		native_setArrayData(MO_ARRAY_INDEX_CLIP_LIST, -1, rectToLong(rectFClip));
		native_setArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, -1, clipTime);
	}

	/**
	 * 获取时间-显示点列表的长度
	 *
	 * @return 长度
	 */
	public int getClipListSize() {
		// Counts only the rectangle array and relies on the time array having the same length.
		return native_getArrayDataSize(MO_ARRAY_INDEX_CLIP_LIST);
	}

	/**
	 * 返回某个时间点的显示坐标
	 *
	 * @param index 索引位置
	 * @return {@link ClipPoint}
	 */
	public ClipPoint getClipTime(int index) {
		// The stored long is unpacked into a Rect and then widened to a RectF; the time is
		// narrowed back to an int.
		final Rect rect = longToRect(native_getArrayData(MO_ARRAY_INDEX_CLIP_LIST, index));
		return new ClipPoint(new RectF(rect),
				(int) native_getArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, index));
	}

	/**
	 * 清除 设置在某时间点的显示矩形 列表
	 *
	 * @return 成功返回 true
	 */
	public boolean removeAllClipTimeList() {
		// Both arrays are cleared even if the first call fails, because the results are combined
		// only after both calls run.
		final boolean result_rect = native_removeArrayData(MO_ARRAY_INDEX_CLIP_LIST) >= 0;
		final boolean result_clip = native_removeArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST) >= 0;
		return result_rect && result_clip;
	}

	@Override
	protected Rect getValidClipRectangleStart() {
		final Rect re =  getClipRectangleStart();
		// When the start rectangle is empty, the first clip point's rectangle is rounded and
		// written into the returned Rect.
		if (re.isEmpty() && getClipListSize() > 0) {
			getClipTime(0).rectClip.round(re);
		}
		return re;
	}

	@Override
	public VideoObject clone() {
		// Goes through the copy constructor, so the Java-side audio flag is copied along with what
		// ImageObject's copy constructor takes.
		return new VideoObject(this);
	}

	/**
	 * 是否设置为静音
	 */
	public void setAudioMute(final boolean mute) {
		// Mute is a flag bit, separate from the hasAudio field.
		if (mute) {
			appendFlag(EP_FLAG_AUDIO_MUTE);
		} else {
			removeFlag(EP_FLAG_AUDIO_MUTE);
		}
	}

	public boolean isAudioMute() {
		return existsFlag(EP_FLAG_AUDIO_MUTE);
	}

	/**
	 * 是否启用强制软件解码
	 *
	 * @param enable true or false
	 */
	public void enableForceSW(final boolean enable) {
		if (enable) {
			appendFlag(EP_FLAG_FORCE_SW);
		} else {
			removeFlag(EP_FLAG_FORCE_SW);
		}
	}

	public boolean forceSWEnabled() {
		return existsFlag(EP_FLAG_FORCE_SW);
	}


	public void enablePreloading(final boolean enable) {
		if (enable) {
			appendFlag(EP_FLAG_PRELOADING);
		} else {
			removeFlag(EP_FLAG_PRELOADING);
		}
	}

	public boolean preloadingEnabled() {
		return existsFlag(EP_FLAG_PRELOADING);
	}


	public int[] getCadenceTime(float fps) {
		return AudioObject.computeCadenceTime(this, fps);
	}



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The size is read once before writing, so the count matches the pairs that follow it.
		final int size = getClipListSize();
		dest.writeByte((byte) (hasAudio ? 1 : 0));
		dest.writeInt(size);
		for (int i = 0; i < size; i++) {
			// Times are written as longs even though addClipTime stores ints, and readFromParcel
			// reads them back the same way.
			dest.writeLong(native_getArrayData(MO_ARRAY_INDEX_CLIP_LIST, i));
			dest.writeLong(native_getArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, i));
		}
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		hasAudio = in.readByte() == 1;
		int clipListSize = in.readInt();
		for (int i = 0; i < clipListSize; i++) {
			// Appends each rectangle and time in turn, restoring the pairs in the order they were
			// written.
			native_setArrayData(MO_ARRAY_INDEX_CLIP_LIST, -1, in.readLong());
			native_setArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, -1, in.readLong());
		}
	}

	public static final Parcelable.Creator<VideoObject> CREATOR = new Parcelable.Creator<VideoObject>() {
		@Override
		public VideoObject createFromParcel(Parcel in) {
			// Builds the object through the private constructor, then lets readFromParcel restore
			// the parent data, the audio flag and the clip pairs.
			final VideoObject object = new VideoObject();
			object.readFromParcel(in);
			return object;
		}

		@Override
		public VideoObject[] newArray(int size) {
			return new VideoObject[size];
		}
	};
}
