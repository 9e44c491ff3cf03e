package com.alvaza;

/**
 * VirtualVideoView 播放控制
 * 
 **/

public interface PlayerControl {
    /**
     * Generate player's data.
     */
    void build();

    /**
     * Set the player listener.
     * 
     * @param videoViewListener
     */
    public void setOnPlaybackListener(VirtualVideoView.VideoViewListener videoViewListener);

    /**
     * Set onInfo.
     * @hide
     * @param onInfoListener
     */
    public void setOnInfoListener(VirtualVideo.OnInfoListener onInfoListener);

    /**
     * Start playing.
     */
    void start();

    /**
     * Pause the player.
     */
    void pause();

    /**
     * Stop playing.
     */
    void stop();

    /**
     * get player's duration
     * 
     * @return float
     */
    float getDuration();

    /**
     * get player's current position
     * 
     * @return float
     */
    float getCurrentPosition();

    /**
     * Seek player's position
     * 
     * @param milliseconds
     */
    void seekTo(float milliseconds);

    /**
     * Return player is playing or not.
     * 
     * @return true or false
     */
    boolean isPlaying();

    /**
     * Reset player's state.
     */
    void reset();
}
