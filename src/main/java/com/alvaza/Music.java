/*
 * Describes one music track for editing: the file, its trim range, its place on the timeline, mix
 * factor, speed, fades and audio filter, with times in seconds. Once an AudioObject is attached
 * with setAudioObject, the filter, mix factor and fade setters also push their values to it, while
 * trim, timeline and speed are only stored here. The file's own duration is read once, at
 * construction. The Parcel form starts with a header string and a version number, and the Parcel
 * constructor also accepts data without that header.
 */
package com.alvaza;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.utils.aefragment.MediaObjectBuilder;

import java.util.Arrays;

/**
 * Description:音乐处理**/
public class Music implements  Parcelable {
    private String musicPath;
    private float trimStart = 0;
    private float trimEnd = 0;
    private float timelineStart = 0;
    private float timelineEnd = 0;
    private int mixFactor = 100;
    private float speed = 0.0F;
    private float fadeIn = 0.0F;
    private float fadeOut = 0.0F;
    boolean original;
    /**@hide*/
    public void setEnableRepeat(boolean enable){
        // Acts only when repeat is enabled and no trim range is set (both ends 0); the trim end
        // then becomes the file's full length. Disabling changes nothing.
        if (enable && trimStart == trimEnd && trimStart == 0){
            trimEnd = intrinsicDuration;
        }
    }
    private float intrinsicDuration = 0.0F;
    private MusicFilterType musicFilter = MusicFilterType.MUSIC_FILTER_NORMAL;
    private MusicFilterType.MusicReverbOption[] echoParam,reverbParam;
    private float filterStrength = 0.5F;//音乐效果强度范围[0,1]

    float getFilterStrength(){
        return filterStrength;
    }

    private AudioObject audioObject;
    /**@hide*/
    Music(String path) {
        // The result of getMediaInfo is divided by 1000 to give seconds; for example, 183500
        // becomes 183.5.
        intrinsicDuration = EnhanceVideoEditor.getMediaInfo(path, null, null) / 1000.0F;
        musicPath = path;
    }

    /**
     * @hide
     */
    @Override
    public Music clone() {
        // The copy reads the media duration again from the path and shares the echo and reverb
        // arrays by reference. audioObject and original are left unset in the copy.
        Music music = new Music(musicPath);
        music.trimStart = trimStart;
        music.trimEnd = trimEnd;
        music.timelineStart = timelineStart;
        music.timelineEnd = timelineEnd;
        music.mixFactor = mixFactor;
        music.speed = speed;
        music.fadeIn = fadeIn;
        music.fadeOut = fadeOut;
        music.musicFilter = musicFilter;
        music.filterStrength  = filterStrength;
        music.musicFilter = musicFilter;
        music.echoParam = echoParam;
        music.reverbParam = reverbParam;
        return music;
    }

    /**
     * @hide
     */
    void setAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    /**
     * @hide
     */
    protected AudioObject getAudioObject() {
        return audioObject;
    }

    float getFadeIn() {
        return fadeIn;
    }

    float getFadeOut() {
        return fadeOut;
    }

    /**
     * 获取音乐滤镜
     **/
    public MusicFilterType getMusicFilter() {
        return musicFilter;
    }
    /**
     * 设置音乐滤镜
     **/
    public Music setMusicFilter(MusicFilterType musicFilter) {
        // This overload passes a strength of 0, which only matters for the custom filter.
        return setMusicFilter(musicFilter,0f);

    }
    /**
     * 设置音乐滤镜
     *  @param musicFilter 音乐滤镜
     *  @param strength 音乐效果强度范围[0,1]
     **/
    public Music setMusicFilter(MusicFilterType musicFilter, float strength) {
        return setMusicFilter(musicFilter, strength, null, null);
    }

    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return echoParam;
    }

    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return reverbParam;
    }

    /**
     * 设置音乐滤镜
     *  @param musicFilter 音乐滤镜
     *  @param strength 音乐效果强度范围[0,1]
     **/
    public Music setMusicFilter(MusicFilterType musicFilter, float strength, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam) {
        // A null filter falls back to the normal filter. Only the custom filter stores strength,
        // echo and reverb and builds effect parameters, with strength clamped to [0,1], so 1.7
        // becomes 1 and -0.2 becomes 0. Other filters keep the previously stored values and send
        // null parameters. An attached AudioObject receives the filter by its ordinal.
        this.musicFilter = musicFilter == null ? MusicFilterType.MUSIC_FILTER_NORMAL : musicFilter;
        AudioObject.AudioEffectParams effectParam = null;
        if (this.musicFilter == MusicFilterType.MUSIC_FILTER_CUSTOM){
            this.filterStrength = Math.min(1, Math.max(0,strength));
            this.echoParam = echoParam;
            this.reverbParam = reverbParam;
            effectParam = MediaObjectBuilder.buildAudioEffectParams(filterStrength,echoParam,reverbParam);
        }
        if (audioObject != null)
            audioObject.setAudioFilterType(this.musicFilter.ordinal(),effectParam);
        return this;
    }

    /**
     * 设置要编辑的音乐部分<br/>
     *
     * @param trimStart 裁剪开始时间(秒)
     * @param trimEnd   裁剪结束时间(秒)
     */
    public void setTimeRange(float trimStart, float trimEnd) {
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
    }

    /**
     * 获得裁剪起始时间(秒)
     */
    public float getTrimStart() {
        return trimStart;
    }

    /**
     * 获得裁剪结束时间(秒)
     */
    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * 设置音乐混音因子
     *
     * @param factor 音乐的混音因子
     */
    public void setMixFactor(int factor) {
        mixFactor = factor;
        // The value is stored here and also pushed to the attached AudioObject, if there is one.
        if (audioObject != null)
            audioObject.setMixFactor(factor);
    }

    /**
     * 获得音乐混音因子
     */
    public int getMixFactor() {
        // With an AudioObject attached, its current value takes precedence over the stored one.
        if (audioObject != null)
            return audioObject.getMixFactor();
        return mixFactor;
    }

    /**
     * 设置音乐的时间线
     *
     * @param ltrim   音乐最终输出+预览的开始时间
     * @param rtrim   音乐最终输出+预览的结束时间
     */
    public void setTimelineRange(float ltrim, float rtrim) {
        timelineStart = ltrim;
        timelineEnd = rtrim;
    }

    /**
     * 音乐最终输出+预览的结束时间(秒)
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 音乐最终输出+预览的开始时间(秒)
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 返回音乐文件路径
     */
    public String getMusicPath() {
        return musicPath;
    }

    /**
     * 设置变速（音频播放速度）
     * @param speed  音乐变速值
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * 得到音乐速度
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 设置当前音频的淡入和淡出。
     *
     * @param fadeIn fadeIn 音频淡入时长，单位为秒
     * @param fadeOut fadeOut 音频淡出时长，单位为秒
     */
    public void setFadeInOut(float fadeIn, float fadeOut) {
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        if (audioObject != null) {
            // Seconds become whole milliseconds by truncation; for example, 1.25 becomes 1250 and
            // 0.0005 becomes 0.
            audioObject.setFadeInOut((int) (fadeIn * 1000), (int) (fadeOut * 1000));
        }
    }

    /**
     * 返回音频时长（裁剪区间无效时返回文件实际时长）
     */
    public float getDuration() {
        // The trim range counts only when its start is before its end and the end is positive; for
        // example, 2 to 5 gives 3. Otherwise, including the unset 0 to 0, the file's full length
        // is returned.
        if (trimStart < trimEnd && trimEnd > 0)
            return trimEnd - trimStart;
        else
            return intrinsicDuration;
    }

    /**
     * 返回音频文件实际时长
     */
    public float getIntrinsicDuration() {
        return intrinsicDuration;
    }

    @Override
    public String toString() {
        return "Music{" +
                "musicPath='" + musicPath + '\'' +
                ", mTrimStart=" + trimStart +
                ", mTrimEnd=" + trimEnd +
                ", mLineStart=" + timelineStart +
                ", mLineEnd=" + timelineEnd +
                ", mMixFactor=" + mixFactor +
                ", mSpeed=" + speed +
                ", mFadeIn=" + fadeIn +
                ", mFadeOut=" + fadeOut +
                ", mIntrinsicDuration=" + intrinsicDuration +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header string and version number let the reader recognize this layout. The newer
        // fields are written before the older ones, and the Parcel constructor must read them in
        // exactly this order.
        dest.writeString("190514Music");
        dest.writeInt(2);
        dest.writeParcelableArray(echoParam,flags);
        dest.writeParcelableArray(reverbParam,flags);
        dest.writeFloat(filterStrength);

        dest.writeString(musicPath);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeInt(mixFactor);
        dest.writeFloat(speed);
        dest.writeFloat(fadeIn);
        dest.writeFloat(fadeOut);
        dest.writeFloat(intrinsicDuration);
        // The filter is stored by its ordinal, so reordering the MusicFilterType constants changes
        // how existing parcels decode. -1 stands for no filter.
        dest.writeInt(musicFilter == null ? -1 : musicFilter.ordinal());
    }

    protected Music(Parcel in) {
        // The start position is saved so that data without the header can be rewound and read as
        // the older layout, which begins with the path.
        int position = in.dataPosition();
        String head = in.readString();
        int version = -100;
        if ("190514Music".equals(head)){
            version = in.readInt();
            // Version 2 adds the echo and reverb arrays, and version 1 and later carry the
            // strength; these checks follow the order used by writeToParcel.
            if (version >= 2){
                // readParcelableArray returns a Parcelable[], so copy into the typed array
                Object[] t = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (null != t){
                    echoParam = Arrays.copyOf(t, t.length, MusicFilterType.MusicReverbOption[].class);
                }
                t = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (null != t){
                    reverbParam = Arrays.copyOf(t, t.length, MusicFilterType.MusicReverbOption[].class);
                }
            }
            if (version >= 1){
                filterStrength = in.readFloat();
            }
        }else{
            in.setDataPosition(position);
        }

        musicPath = in.readString();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        mixFactor = in.readInt();
        speed = in.readFloat();
        fadeIn = in.readFloat();
        fadeOut = in.readFloat();
        intrinsicDuration = in.readFloat();
        int index = in.readInt();
        // An index of -1 restores a null filter.
        musicFilter = index == -1 ? null: MusicFilterType.values()[index];
    }

    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
