/*
 * Plays one video URL through a MediaPlayer drawn onto this TextureView, tracking its phase in the
 * int state and reporting changes to a single PlaybackListener. Playback needs a data source,
 * finished async preparation and an available surface. start() called after setDataSource records
 * the request, and the onPrepared and onSurfaceTextureAvailable callbacks call start() again once
 * their own condition holds. When the surface is destroyed the player is reset to IDLE, and the
 * next surface reloads the stored URL. Touches toggle the attached MediaControl, which receives
 * this view as its player.
 */
package com.qq.e.comm.plugin.o.mediacontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.qq.e.comm.util.GDTLogger;

import java.io.IOException;

@SuppressLint("NewApi")
public final class PlaybackEvents extends TextureView implements TextureView.SurfaceTextureListener,
        PlaybackControl {

    /**
     * Set when a texture becomes available or is updated, and cleared when it is destroyed.
     */
    private SurfaceTexture surfaceTexture = null;
    private MediaPlayer mediaPlayer = null;
    /** Made from surfaceTexture, and released when that texture goes away. */
    private Surface surface = null;

    private MediaControl controls;
    /**
     * True only between onSurfaceTextureAvailable with a live player and the texture's
     * destruction; start() will not begin playback without it.
     */
    private boolean surfaceReady;
    private boolean hasDataSource;
    private boolean prepared;
    /**
     * Records that start() was called while waiting on preparation or the surface. Each reset
     * clears it, so a reload does not auto-play.
     */
    private boolean playRequested;
    /**
     * Marks that the player was reset because its texture went away, so the next available texture
     * reloads dataSource; resetPlayer clears it.
     */
    private boolean surfaceDestroyed;
    private boolean muted;
    private String dataSource = null;
    /**
     * Holds one of the PlaybackState constants and is readable within the package.
     */
    int state;
    /**
     * Only one listener is kept; addListener replaces any earlier one.
     */
    PlaybackListener listener;

    public PlaybackEvents(Context context) {
        super(context, null, 0);
        resetPlayer();
        setSurfaceTextureListener(this);
    }

    /**
     * Reuses the existing player when there is one, since MediaPlayer.reset returns it to the idle
     * state in which setDataSource is allowed. The muted and hasDataSource flags keep their
     * values.
     */
    private void resetPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // A player made after release() is shown on the surface that is already on screen.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
        } else {
            mediaPlayer.reset();
        }
        prepared = false;
        playRequested = false;
        surfaceDestroyed = false;
        state = PlaybackState.IDLE;
    }

    private void hideControls() {
        if (controls != null) {
            controls.hide();
        }
    }

    public final void setDataSource(String url) {
        // Stored before loading so onSurfaceTextureAvailable can load the same URL again after the
        // surface was destroyed.
        this.dataSource = url;
        resetPlayer();
        try {
            mediaPlayer.setDataSource(url);
            hasDataSource = true;
            try {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // The guard ensures the listener hears of completion once until state
                        // changes again.
                        if (state != PlaybackState.COMPLETED) {
                            state = PlaybackState.COMPLETED;
                            GDTLogger.d("Video is ended.");
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    }
                });
                // Returns at once; preparation finishes later through onPrepared.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        state = PlaybackState.PREPARED;
                        prepared = true;
                        GDTLogger.d("Video is prepared.");
                        // Completes a deferred start(): with state now PREPARED, start() takes its
                        // last branch, begins playback and calls onPlay.
                        if (playRequested && surfaceReady) {
                            GDTLogger.d("Player is prepared and play() was called.");
                            start();
                        }
                        if (listener != null) {
                            listener.onPrepared();
                        }
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (state != PlaybackState.ERROR) {
                            state = PlaybackState.ERROR;
                            GDTLogger.e("Video encountered error.");
                            if (listener != null) {
                                listener.onError();
                            }
                        }
                        // Returning true marks the error handled, so MediaPlayer does not go on to
                        // call the completion listener.
                        return true;
                    }
                });
            } catch (IllegalArgumentException e) {
                GDTLogger.d(e.getMessage());
            } catch (SecurityException e) {
                GDTLogger.d(e.getMessage());
            } catch (IllegalStateException e) {
                GDTLogger.d(e.toString());
            }
        } catch (IOException e) {
            GDTLogger.d(e.getMessage());
            state = PlaybackState.ERROR;
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * True only in PLAYING, STOPPED, PAUSED or COMPLETED, so seeks are refused and duration and
     * position read 0 before the first start().
     */
    private boolean hasActivePlayback() {
        return mediaPlayer != null && state != PlaybackState.ERROR && state != PlaybackState.IDLE
                && state != PlaybackState.PREPARED;
    }

    @Override
    public final void start() {
        if (!hasDataSource) {
            GDTLogger.d("play() was called but video data source was not set.");
            return;
        }
        // Set before the checks so the prepare and surface callbacks can retry this call. For
        // example, start() right after setDataSource logs "not prepared", and onPrepared later
        // calls start() again.
        playRequested = true;
        if (!prepared) {
            GDTLogger.d("play() was called but video is not prepared yet, waiting.");
        } else if (!surfaceReady) {
            GDTLogger.d("play() was called but SurfaceTexture is not available yet, waiting.");
        } else if (state == PlaybackState.PLAYING) {
            GDTLogger.d("play() was called but video is already playing.");
        } else if (state == PlaybackState.PAUSED) {
            GDTLogger.d("play() was called but video is paused, resuming.");
            // Resuming does not call onPlay; only a fresh start or a restart does.
            state = PlaybackState.PLAYING;
            mediaPlayer.start();
        } else if (state == PlaybackState.COMPLETED || state == PlaybackState.STOPPED) {
            GDTLogger.d("play() was called but video already ended, starting over.");
            state = PlaybackState.PLAYING;
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            if (listener != null) {
                listener.onPlay();
            }
        } else {
            state = PlaybackState.PLAYING;
            mediaPlayer.start();
            if (listener != null) {
                listener.onPlay();
            }
        }
    }

    @Override
    public final void seekTo(int msec) {
        if (hasActivePlayback()) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * The control is hidden first and is given this view as its player only while a MediaPlayer
     * exists.
     */
    public final void setMediaControl(MediaControl control) {
        this.controls = control;
        hideControls();
        if (mediaPlayer != null && controls != null) {
            controls.setPlayer(this);
        }
    }

    @Override
    public final void addListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void pause() {
        if (state == PlaybackState.PAUSED) {
            GDTLogger.d("pause() was called but video already paused.");
        } else if (state == PlaybackState.STOPPED) {
            GDTLogger.d("pause() was called but video already stopped.");
        } else if (state == PlaybackState.COMPLETED) {
            GDTLogger.d("pause() was called but video already ended.");
        } else {
            // Reached from IDLE, PREPARED, ERROR or PLAYING. For example, pause() in PREPARED sets
            // PAUSED without touching the player, and a later start() then takes the resume
            // branch.
            state = PlaybackState.PAUSED;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public final boolean isPlaying() {
        return hasActivePlayback() && mediaPlayer.isPlaying();
    }

    @Override
    public final boolean isMuted() {
        return muted;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch flips the controls: shown ones are hidden, otherwise showIfPlaying is called.
        // The event then reaches the view as usual.
        if (controls != null) {
            if (controls.isShown()) {
                hideControls();
            } else if (controls != null) {
                controls.showIfPlaying();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final int getDuration() {
        return hasActivePlayback() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public final int getCurrentPosition() {
        int current = 0;
        if (hasActivePlayback()) {
            // since the video might be ended, in that case we return the length of the video.
            if (state == PlaybackState.COMPLETED) {
                current = getDuration();
            } else {
                current = mediaPlayer.getCurrentPosition();
            }
        }
        return current;
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    public final void mute() {
        if (mediaPlayer != null && state != PlaybackState.ERROR && !muted) {
            GDTLogger.d("Set volume off.");
            // Both channel volumes go to zero; the muted flag keeps repeated calls from touching
            // the player.
            mediaPlayer.setVolume(0, 0);
            muted = true;
        }
    }

    @Override
    public final void unmute() {
        if (mediaPlayer != null && state != PlaybackState.ERROR && muted) {
            GDTLogger.d("Set volume on.");
            mediaPlayer.setVolume(1, 1);
            muted = false;
        }
    }

    public final void stop() {
        if (state == PlaybackState.IDLE) {
            GDTLogger.d("stop() was called but video is not initialized.");
        } else if (state == PlaybackState.STOPPED) {
            GDTLogger.d("stop() was called but video already stopped.");
        } else if (state == PlaybackState.COMPLETED) {
            GDTLogger.d("stop() was called but video already ended.");
        } else if (state == PlaybackState.ERROR) {
            GDTLogger.d("stop() was called but video already encountered error.");
        } else {
            // Only PREPARED, PLAYING or PAUSED get here. The listener hears onStop first.
            // Rewinding and hiding controls happen only if the player is actually playing, and a
            // later start() restarts from 0.
            state = PlaybackState.STOPPED;
            if (listener != null) {
                listener.onStop();
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
                hideControls();
            }
        }
    }

    /**
     * After this the player is null. A later setDataSource creates a new player through
     * resetPlayer, and start() waits for it to be prepared.
     */
    public final void release() {
        // Does nothing when already released. Otherwise state drops to IDLE, while playRequested
        // and hasDataSource keep their values.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
            state = PlaybackState.IDLE;
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        GDTLogger.d("onSurfaceTextureAvailable");
        surfaceTexture = texture;
        if (surfaceTexture == null) {
            GDTLogger.d("SurfaceTexture is not available, can't open video.");
        } else if (mediaPlayer == null) {
            GDTLogger.d("MediaPlayer is null, can't open video.");
        } else {
            // Wrapping the texture in a Surface lets MediaPlayer draw into this view. The Surface
            // is kept for release on destruction and for players created later.
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surfaceReady = true;
            // the player was reset when the previous surface was destroyed, so reload the source
            if (surfaceDestroyed && dataSource != null) {
                GDTLogger.d("SurfaceTexture was destroyed, auto calling setDataSource() again.");
                // setDataSource resets the player again and starts a new async prepare. Since the
                // destroy handler cleared playRequested, the reloaded video waits for a fresh
                // start().
                setDataSource(dataSource);
            } else {
                if (hasDataSource && playRequested && prepared) {
                    GDTLogger.d("SurfaceTexture is available and play() was called.");
                    start();
                }
            }
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GDTLogger.d("onSurfaceTextureDestroyed");
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // Returning true lets the view release the texture, which is not used again.
        if (mediaPlayer == null) {
            return true;
        }
        surfaceDestroyed = true;
        if (listener != null) {
            // onStop is skipped when playback had already completed or been stopped, since those
            // already reported their own event.
            if (state != PlaybackState.COMPLETED && state != PlaybackState.STOPPED) {
                listener.onStop();
            }
        }
        surfaceTexture = null;
        surfaceReady = false;
        // The player loses its data source here, which is why surfaceDestroyed is set for the
        // reload on the next available texture.
        mediaPlayer.reset();
        prepared = false;
        playRequested = false;
        state = PlaybackState.IDLE;
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GDTLogger.d("onSurfaceTextureSizeChanged");
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    /**
     * onPrepared follows each async prepare, and onPlay follows a fresh start or a restart but not
     * a resume. onComplete fires once per completion, and onError fires on a player error or a
     * failed setDataSource. onStop comes from stop() or from losing the surface before playback
     * ended.
     */
    public interface PlaybackListener {
        void onPrepared();

        void onPlay();

        void onComplete();

        void onError();

        void onStop();
    }

    /**
     * Plain int constants 1 to 7 used for state. With the class final, the protected constructor
     * allows instances only within the package.
     */
    public static final class PlaybackState {
        public static final int ERROR = 1;
        public static final int IDLE = 2;
        public static final int PREPARED = 3;
        public static final int PLAYING = 4;
        public static final int STOPPED = 5;
        public static final int PAUSED = 6;
        public static final int COMPLETED = 7;

        protected PlaybackState() {}
    }
}
