/*
 * Exercises the video view and MediaController that bindView adds to a MediaView. The tests cover
 * which ads get them and how they are reused, and how play depends on the share of the view on
 * screen or its position in a list. They also cover seeking, stopping and release, and the
 * controller's buttons, seek bar and time labels. The shadow players collected in players let
 * tests read the source and volume set on each player. Controller ids used here: 1 is play/pause,
 * 2 is mute, 4 and 5 are the current and total times, 6 is the seek bar, 8 is the replay panel,
 * and 9 and 10 are the end-panel buttons.
 */
package com.qq.e.comm.plugin.nativead;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.MotionEvent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.nativevideo.R;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.comm.plugin.o.mediacontroller.MediaController;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents.PlaybackState;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoPlaybackTest extends AdTestBase {

    @Test
    public void bindAddsVideoAndControllerOnlyForVideoAdsAndReusesThem() {
        List<AdType> ads = load(4);
        MediaView plain = new MediaView(activity);
        // The web ad is not a video ad, so binding it adds no children.
        ads.get(3).bindView(plain, true);
        assertEquals(0, plain.getChildCount());

        // City is bound with the flag false; that is why a tap later does not show the controller.
        MediaView mediaView = bind(ads.get(1), false, 200);
        PlaybackEvents video = video(mediaView);
        MediaController controller = controller(mediaView);
        assertEquals(DataSource.toDataSource(server.address() + "/video/city.mp4"), players.get(0).getDataSource());
        assertTrue(video.isMuted());
        assertEquals(0f, players.get(0).getLeftVolume(), 0);
        ads.get(1).play();
        tap(video);
        assertFalse(controller.isShown());

        // Rebinding trail to the same view keeps both children and points player 0 at trail's
        // source, unmuted because trail plays with sound.
        ads.get(0).bindView(mediaView, true);
        assertSame(video, mediaView.getChildAt(0));
        assertSame(controller, mediaView.getChildAt(1));
        assertEquals(DataSource.toDataSource(server.address() + "/video/trail.mp4"), players.get(0).getDataSource());
        assertFalse(video.isMuted());
    }

    @Test
    public void mediaListenerHearsEveryEventThroughPlayerAndController() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        ad.play();
        idle(10000);
        ad.replay();
        ad.stop();
        // A player error reaches the listener as onVideoError, and view 10 as onADButtonClicked.
        players.get(0).invokeErrorListener(1, 0);
        controller(mediaView).findViewById(10).performClick();
        assertEquals(asList("onVideoReady", "onVideoStart", "onVideoComplete", "onVideoStart",
                "onReplayButtonClicked", "onVideoStop", "onVideoError", "onADButtonClicked"), media);
    }

    @Test
    public void playFollowsTheHalfVisibleRule() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        PlaybackEvents video = video(mediaView);
        // Trace with the 200 px view on the 470 px screen: top 2000 is off screen, top 370 leaves
        // 100 px visible (under half), and top 0 shows it whole.
        moveTo(mediaView, 2000);
        ad.play();
        // Off screen, play only prepares the video.
        assertEquals(PlaybackState.PREPARED, video.getState());
        moveTo(mediaView, 370);
        ad.play();
        assertEquals("under half and prepared: stopped at the first frame", PlaybackState.STOPPED, video.getState());
        moveTo(mediaView, 0);
        ad.play();
        assertEquals(PlaybackState.PLAYING, video.getState());
        moveTo(mediaView, 370);
        ad.play();
        // A playing video moved under half is stopped.
        assertEquals(PlaybackState.STOPPED, video.getState());
        assertEquals(asList("onVideoReady", "onVideoStart", "onVideoStop", "onVideoStart", "onVideoStop"), media);
    }

    @Test
    public void playInAListPlaysOnlyVisiblePositions() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        ListView list = new ListView(activity);
        // 50 items fill the screen, so positions past the last visible one exist.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(50, "item")));
        ((FrameLayout) mediaView.getParent()).addView(list);
        idle(0);
        // A position one past the last visible item does not play.
        ad.play(list.getLastVisiblePosition() + 1, list);
        assertFalse(video(mediaView).isPlaying());
        ad.play(list.getLastVisiblePosition(), list);
        assertTrue(video(mediaView).isPlaying());

        ad.stop();
        ScrollView scroll = new ScrollView(activity);
        ((FrameLayout) mediaView.getParent()).addView(scroll);
        idle(0);
        // In a ScrollView, position 0 plays.
        ad.play(0, scroll);
        assertTrue(video(mediaView).isPlaying());

        ad.stop();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(activity)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item");
            }

            @Override
            public int getItemCount() {
                return 50;
            }
        });
        ((FrameLayout) mediaView.getParent()).addView(recycler);
        idle(0);
        // Item 49 of the RecyclerView is not on screen, so play is refused.
        ad.play(49, recycler);
        assertFalse(video(mediaView).isPlaying());
        ad.play(0, recycler);
        assertTrue(video(mediaView).isPlaying());
    }

    @Test
    public void seekStopReleaseAndPositionsFollowThePlayer() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        // A seek before play is ignored, and the position stays 0.
        ad.seekTo(5000);
        assertEquals(0, ad.getCurrentPosition());
        ad.play();
        idle(1000);
        assertTrue(ad.isPlaying());
        assertEquals(10000, ad.getDuration());
        assertEquals(1000, ad.getCurrentPosition());
        // Seeks past the duration or below zero are ignored, so the position stays 1000.
        ad.seekTo(10001);
        ad.seekTo(-1);
        idle(0);
        assertEquals(1000, ad.getCurrentPosition());
        ad.seekTo(4000);
        idle(0);
        assertEquals(4000, ad.getCurrentPosition());
        ad.stop();
        assertFalse(ad.isPlaying());
        // stop rewinds the position to 0.
        assertEquals(0, ad.getCurrentPosition());
        ad.release();
        // release removes the children in a posted task, so both remain until the looper runs.
        assertEquals(2, mediaView.getChildCount());
        idle(0);
        assertEquals(0, mediaView.getChildCount());
    }

    @Test
    @Config(shadows = SurfacePlayer.class)
    public void afterReleaseControlsAreSafeAndANewSourcePlaysOnTheSurfaceStillShown() {
        MediaView mediaView = bind(load(1).get(0), true, 200);
        PlaybackEvents video = video(mediaView);
        video.release();
        // pause and start after release throw nothing.
        video.pause();
        video.start();
        // The new source gets a second player, at index 1, which still receives the surface shown
        // before.
        video.setDataSource(server.address() + "/video/city.mp4");
        video.start();
        idle(0);
        assertTrue(video.isPlaying());
        assertNotNull(((SurfacePlayer) players.get(1)).surface);
    }

    @Test
    public void controllerShowsOnTapHidesAfterThreeSecondsAndTogglesPlayback() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        MediaController controller = controller(mediaView);
        View replayPanel = controller.findViewById(8);
        ad.play();
        tap(video(mediaView));
        assertTrue(controller.isShown());
        // A shown controller hides 3000 ms after the tap.
        idle(3000);
        assertFalse(controller.isShown());

        ImageView playPause = (ImageView) controller.findViewById(1);
        playPause.performClick();
        assertFalse(video(mediaView).isPlaying());
        assertEquals(R.drawable.gdt_ic_play, icon(playPause));
        playPause.performClick();
        assertTrue(video(mediaView).isPlaying());
        assertEquals(R.drawable.gdt_ic_pause, icon(playPause));

        // The remaining playback runs to the end and shows the replay panel; a play/pause click
        // then hides it.
        idle(10000);
        assertEquals(View.VISIBLE, replayPanel.getVisibility());
        playPause.performClick();
        assertEquals(View.INVISIBLE, replayPanel.getVisibility());
    }

    @Test
    public void seekBarMapsThousandthsToMillisecondsAndTimesReadAsMinutes() {
        // 120000 ms of duration makes the seek bar arithmetic visible.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        MediaController controller = controller(mediaView);
        ad.play();
        SeekBar seekBar = (SeekBar) controller.findViewById(6);
        // Trace: 542 thousandths of 120000 ms is 65040 ms, 65 s, which reads "01:05"; the total of
        // 120 s reads "/02:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 542, true);
        idle(0);
        assertEquals(65040, video(mediaView).getCurrentPosition());
        assertEquals("01:05", ((TextView) controller.findViewById(4)).getText().toString());
        // Tapping shows the controller, which refreshes the total time label.
        tap(video(mediaView));
        idle(0);
        assertEquals("/02:00", ((TextView) controller.findViewById(5)).getText().toString());
        assertEquals(542, seekBar.getProgress());
    }

    @Test
    public void muteButtonTogglesVolumeAndIcon() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, true, 200);
        ImageView mute = (ImageView) controller(mediaView).findViewById(2);
        // Trail plays with sound, so the mute view starts with the volume-on icon.
        assertEquals(R.drawable.gdt_ic_volume_on, icon(mute));
        mute.performClick();
        assertEquals(0f, players.get(0).getLeftVolume(), 0);
        assertEquals(R.drawable.gdt_ic_volume_off, icon(mute));
        mute.performClick();
        assertEquals(1f, players.get(0).getLeftVolume(), 0);
        assertEquals(R.drawable.gdt_ic_volume_on, icon(mute));
    }

    @Test
    public void withResourcesOffTheControllerHasNoIconsAndStillWorks() {
        AdType ad = load(1).get(0);
        MediaView mediaView = bind(ad, false, 200);
        ImageView playPause = (ImageView) controller(mediaView).findViewById(1);
        // With the flag false, the play/pause drawable holds no bitmap.
        assertNull(((BitmapDrawable) playPause.getDrawable()).getBitmap());
        playPause.performClick();
        assertTrue(video(mediaView).isPlaying());
    }

    /** Keeps the surface that the player was last given. */
    @Implements(MediaPlayer.class)
    public static class SurfacePlayer extends ShadowMediaPlayer {
        /**
         * Null until the player's setSurface is called.
         */
        Surface surface;

        @Implementation
        protected void setSurface(Surface surface) {
            this.surface = surface;
        }
    }

    private static void tap(View view) {
        // A single ACTION_DOWN at (1,1) counts as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static int icon(ImageView view) {
        // Reads the resource id the drawable's bitmap was decoded from.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    /** Moves the MediaView down the screen, which is 470 px high. */
    private static void moveTo(MediaView mediaView, int top) {
        ((FrameLayout.LayoutParams) mediaView.getLayoutParams()).topMargin = top;
        // The new margin takes effect only after layout, which idle(0) runs.
        mediaView.requestLayout();
        idle(0);
    }
}
