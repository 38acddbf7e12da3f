/*
 * Minimal contract for a player overlay: attach a PlaybackControl, show or hide the overlay, and
 * ask whether it is shown.
 */
package com.qq.e.comm.plugin.o.mediacontroller;

public abstract interface MediaControl
{
    public abstract void hide();

    public abstract void showIfPlaying();

    public abstract void setPlayer(PlaybackControl playbackControl);

    public abstract boolean isShown();
}
