package com.qq.e.comm.plugin.o.mediacontroller;

/**
 * Player operations the controller drives. Positions and durations are in milliseconds.
 */
public abstract interface PlaybackControl
{
    void start();

    void pause();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int msec);

    boolean isPlaying();

    boolean isFullScreen();

    void enterFullScreen();

    void exitFullScreen();

    int getState();

    void addListener(PlaybackEvents.PlaybackListener listener);
}
