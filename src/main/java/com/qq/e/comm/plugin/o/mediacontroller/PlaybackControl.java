/*
 * Player operations the media controller drives: start, pause, seek, mute, and queries for
 * position, duration and state; addListener registers playback event callbacks.
 */
package com.qq.e.comm.plugin.o.mediacontroller;

public abstract interface PlaybackControl
{
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int msec);

    boolean isPlaying();

    boolean isMuted();

    void mute();

    void unmute();

    int getState();

    void addListener(PlaybackEvents.PlaybackListener listener);
}
