/*
 * Builds a video-control overlay in code and keeps it in step with the PlaybackControl passed to
 * setPlayer. Most button, seek and timer paths call that player without a null check, so setPlayer
 * must come first. Button taps, seek bar drags and touches relayed by TouchAwareLayout become
 * PlaybackControl calls. Player events arrive through the registered PlaybackListener, which
 * toggles the replay panel and forwards each event to an optional ControllerListener. A Handler
 * runs two messages: what 1 hides the overlay after a timeout once playback is running, and what 2
 * refreshes progress on each whole second of media time. The visible, centerAreaShown and seeking
 * flags are shared by these paths and decide what each one does.
 */
package com.qq.e.comm.plugin.o.mediacontroller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qq.e.comm.plugin.ad.AdDataUtil;
import com.qq.e.comm.plugin.nativead.AdType;
import com.qq.e.comm.util.GDTLogger;

import java.util.Formatter;
import java.util.Locale;

/**
 * Overlay with a bottom bar (play/pause, seek bar, times, mute, full screen) and a centre
 * replay/download panel that is shown on completion.
 */
public final class MediaController extends FrameLayout
        implements MediaControl, TouchAwareLayout.TouchListener
{

    /**
     * Callbacks forwarded to the host. The first five mirror PlaybackListener events, onReplay
     * follows the replay button, onEndPageClick follows the download button and onFullscreenClick
     * follows the full-screen button. Each call is skipped when no listener is set.
     */
    public static interface ControllerListener
    {
        void onVideoReady();

        void onVideoStart();

        void onVideoComplete();

        void onVideoError();

        void onVideoStop();

        void onReplay();

        void onEndPageClick();

        void onFullscreenClick();
    }

    /**
     * These view ids serve two purposes: they are the anchor targets of the LEFT_OF and RIGHT_OF
     * rules inside the bottom bar, and the two menu ids let menuClick tell its buttons apart. They
     * must stay distinct, or an anchor resolves to the wrong sibling.
     */
    private static final int PLAY_PAUSE_BUTTON = 1;
    private static final int MUTE_BUTTON = 2;
    private static final int FULLSCREEN_BUTTON = 3;
    private static final int CURRENT_POSITION_TEXT = 4;
    private static final int DURATION_TEXT = 5;
    private static final int PROGRESS_BAR = 6;
    private static final int BOTTOM = 7;
    private static final int REPLAY_MENU = 8;
    private static final int REPLAY_MENU_BUTTON = 9;
    private static final int DOWNLOAD_MENU_BUTTON = 10;

    private PlaybackControl playbackControl;
    /**
     * Mirrors whether the overlay is shown. showWithTimeout sets it and hide clears it; the
     * handler reads it to stop progress ticks, and isShown returns it.
     */
    private boolean visible;
    private int lastSecond = -1;
    private ControllerListener listener;

    /**
     * When false, showWithTimeout and showIfPlaying return at once, so nothing can reveal the
     * overlay; hide still works.
     */
    private boolean controlsEnabled = true;
    private ImageView playPauseButton;
    private ImageView muteButton;
    private ImageView fullscreenButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    private TouchAwareLayout touchLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout bottomBar;
    private LinearLayout replayPanel;
    /**
     * True while the replay panel and its lighter backdrop are up. showCenterArea and
     * hideCenterArea check it, so repeated calls do nothing.
     */
    private boolean centerAreaShown;
    /**
     * Buffer behind timeFormatter, shared by formatTime and updateProgress. Each use clears it
     * first because Formatter appends to it.
     */
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    private int startOffset = 0;
    private int endOffset = 0;
    /**
     * Sizes from here on are in dp (text sizes in sp) and are converted with AdDataUtil.dpToPx
     * where they are applied; the FIT ad type raises several of them in the constructor.
     */
    private int buttonSize = 32;
    private int smallButtonWidth = 16;
    private int iconPadding = 8;
    private int timeMargin = 8;
    private int bottomInset = 0;
    private int seekMargin = 8;
    private int timeTextSize = 12;
    private int dialogTextSize = 14;
    private int menuPaddingH = 12;
    private int menuPaddingV = 6;
    private int menuIconSize = 24;
    private int menuMargin = 24;
    private int menuIconMargin = 3;
    private Context context;
    private int adType;

    /**
     * Builds the view tree: this frame holds touchLayout, which holds contentLayout, which holds
     * the bottom bar and the centred replay panel. The whole overlay starts invisible.
     */
    public MediaController(Context context, int adType)
    {
        super(context, null, 0);
        this.adType = adType;
        this.context = context;

        // FIT layouts get larger touch targets and text; for example, the play/pause button grows
        // from 32 to 48 dp square.
        if (AdType.AdTypes.FIT == this.adType)
        {
            buttonSize = 48;
            smallButtonWidth = 24;
            iconPadding = 12;
            timeMargin = 12;
            seekMargin = 12;
            timeTextSize = 14;
            dialogTextSize = 16;
            menuIconMargin = 6;
        }

        touchLayout = new TouchAwareLayout(this.context);
        touchLayout.setBackgroundColor(Color.TRANSPARENT);
        // Index 0 places the touch layer under anything added later. Because it wraps all content,
        // every touch in the overlay passes through its dispatchTouchEvent.
        addView(touchLayout, 0);
        touchLayout.setTouchListener(this);

        contentLayout = new RelativeLayout(this.context);
        touchLayout.addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        if (contentLayout != null)
        {
            bottomBar = new RelativeLayout(this.context);
            bottomBar.setId(BOTTOM);
            bottomBar.setBackgroundColor(Color.parseColor(ControllerResources.DARK_SHADE_COLOR));
            RelativeLayout.LayoutParams bottomBarLP =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
            // Pins the bar to the bottom edge; its height wraps its children.
            bottomBarLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomBar.setPadding(AdDataUtil.dpToPx(this.context, startOffset),
                    AdDataUtil.dpToPx(this.context, 0), AdDataUtil.dpToPx(this.context, endOffset),
                    AdDataUtil.dpToPx(this.context, 0));

            contentLayout.addView(bottomBar, bottomBarLP);

            playPauseButton = new ImageView(this.context);
            playPauseButton.setId(PLAY_PAUSE_BUTTON);
            playPauseButton
                    .setImageBitmap(ControllerResources.getPlayIcon(this.context));
            playPauseButton.setPadding(AdDataUtil.dpToPx(this.context, iconPadding),
                    AdDataUtil.dpToPx(this.context, iconPadding),
                    AdDataUtil.dpToPx(this.context, iconPadding),
                    AdDataUtil.dpToPx(this.context, iconPadding));
            RelativeLayout.LayoutParams playPauseButtonLP =
                    new RelativeLayout.LayoutParams(AdDataUtil.dpToPx(this.context, buttonSize),
                            AdDataUtil.dpToPx(this.context, buttonSize));
            playPauseButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            playPauseButtonLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            bottomBar.addView(playPauseButton, playPauseButtonLP);
            playPauseButton.requestFocus();
            playPauseButton.setOnClickListener(playPauseClick);

            fullscreenButton = new ImageView(this.context);
            fullscreenButton.setId(FULLSCREEN_BUTTON);
            fullscreenButton.setPadding(AdDataUtil.dpToPx(this.context, iconPadding),
                    AdDataUtil.dpToPx(this.context, iconPadding),
                    AdDataUtil.dpToPx(this.context, iconPadding),
                    AdDataUtil.dpToPx(this.context, iconPadding));
            // FIT ads start with the exit icon and all others with the enter icon. This class
            // never changes the icon afterwards, and a click only notifies the listener.
            fullscreenButton.setImageBitmap(this.adType == AdType.AdTypes.FIT ?
                    ControllerResources.getExitFullscreenIcon(this.context)
                    : ControllerResources.getEnterFullscreenIcon(this.context));
            RelativeLayout.LayoutParams fullscreenButtonLP =
                    new RelativeLayout.LayoutParams(AdDataUtil.dpToPx(this.context, buttonSize),
                            AdDataUtil.dpToPx(this.context, buttonSize));
            fullscreenButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            fullscreenButtonLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // The params are set on the view before addView, so the one-argument addView keeps
            // them.
            fullscreenButton.setLayoutParams(fullscreenButtonLP);
            bottomBar.addView(fullscreenButton);
            fullscreenButton.setOnClickListener(fullscreenClick);

            muteButton = new ImageView(this.context);
            muteButton.setId(MUTE_BUTTON);
            muteButton.setPadding(0, AdDataUtil.dpToPx(this.context, iconPadding),
                    0, AdDataUtil.dpToPx(this.context, iconPadding));
            muteButton.setImageBitmap(ControllerResources.getVolumeOnIcon(this.context));
            RelativeLayout.LayoutParams muteButtonLP =
                    new RelativeLayout.LayoutParams(AdDataUtil.dpToPx(this.context, smallButtonWidth),
                            AdDataUtil.dpToPx(this.context, buttonSize));
            // The bar is laid out right to left: full screen, then mute, then total time, then
            // current time, with the seek bar filling the space between play/pause and current
            // time.
            muteButtonLP.addRule(RelativeLayout.LEFT_OF, FULLSCREEN_BUTTON);
            muteButtonLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            bottomBar.addView(muteButton, muteButtonLP);
            muteButton.setOnClickListener(muteClick);

            timeBuilder = new StringBuilder();
            timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

            RelativeLayout.LayoutParams totalTimeLP =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            totalTimeLP.addRule(RelativeLayout.LEFT_OF, MUTE_BUTTON);
            totalTimeLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            totalTimeLP.rightMargin = AdDataUtil.dpToPx(this.context, timeMargin);
            totalTimeView = new TextView(this.context);
            totalTimeView.setId(DURATION_TEXT);
            totalTimeView.setTextColor(Color.WHITE);
            totalTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeTextSize);
            bottomBar.addView(totalTimeView, totalTimeLP);

            RelativeLayout.LayoutParams currentTimeLP =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            currentTimeLP.addRule(RelativeLayout.LEFT_OF, DURATION_TEXT);
            currentTimeLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            currentTimeView = new TextView(this.context);
            currentTimeView.setId(CURRENT_POSITION_TEXT);
            currentTimeView.setTextColor(Color.WHITE);
            currentTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeTextSize);
            bottomBar.addView(currentTimeView, currentTimeLP);

            progressBar = new SeekBar(this.context);
            progressBar.setId(PROGRESS_BAR);
            bottomBar.addView(progressBar);

            Drawable background = ControllerResources.getSeekBarBackground(this.context);
            // ClipDrawable reveals its layer from the start edge in proportion to its level, which
            // SeekBar sets from progress/max; for example, progress 250 of 1000 shows a quarter of
            // the track.
            Drawable playProgress =
                    new ClipDrawable(ControllerResources.getSeekBarProgress(this.context),
                            Gravity.START, ClipDrawable.HORIZONTAL);

            LayerDrawable progressLayers = new LayerDrawable(new Drawable[]{background, playProgress});
            // SeekBar finds the background and progress layers by these ids; without them the clip
            // layer would not follow progress.
            progressLayers.setId(0, android.R.id.background);
            progressLayers.setId(1, android.R.id.progress);
            // Both layers are inset 5 px at top and bottom, so the track is thinner than the bar
            // and the thumb overlaps it.
            progressLayers.setLayerInset(0, 0, 5, 0, 5);
            progressLayers.setLayerInset(1, 0, 5, 0, 5);

            progressBar.setProgressDrawable(progressLayers);
            RelativeLayout.LayoutParams progressBarLP =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
            progressBarLP.setMargins(AdDataUtil.dpToPx(this.context, 0), 0,
                    AdDataUtil.dpToPx(this.context, seekMargin), 0);
            progressBarLP.addRule(RelativeLayout.LEFT_OF, CURRENT_POSITION_TEXT);
            progressBarLP.addRule(RelativeLayout.RIGHT_OF, PLAY_PAUSE_BUTTON);
            progressBarLP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            progressBar.setThumb(createThumb());
            progressBar.setOnSeekBarChangeListener(seekListener);
            // Horizontal padding of half the thumb width keeps the thumb inside the bar at 0 and
            // at max. A second thumb drawable is built only to read its width.
            int pad = createThumb().getIntrinsicWidth() / 2;
            progressBar.setPadding(pad, 0, pad, 0);
            // Progress is per mille of the duration: updateProgress writes position*1000/duration,
            // and onProgressChanged maps back with duration*progress/1000.
            progressBar.setMax(1000);
            progressBar.setLayoutParams(progressBarLP);

            contentLayout.invalidate();
        }

        if (contentLayout != null)
        {
            // Centre panel holding the replay and download buttons. It stays INVISIBLE until
            // showCenterArea and is centred in contentLayout.
            replayPanel = new LinearLayout(this.context);
            replayPanel.setId(REPLAY_MENU);
            RelativeLayout.LayoutParams menuLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            menuLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentLayout.addView(replayPanel, menuLP);
            replayPanel.setVisibility(View.INVISIBLE);

            LinearLayout replayButton = new LinearLayout(this.context);
            replayButton.setBackgroundColor(Color.parseColor(ControllerResources.DARK_SHADE_COLOR));
            replayButton.setId(REPLAY_MENU_BUTTON);
            LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            replayButton.setPadding(AdDataUtil.dpToPx(this.context, menuPaddingH),
                    AdDataUtil.dpToPx(this.context, menuPaddingV),
                    AdDataUtil.dpToPx(this.context, menuPaddingH),
                    AdDataUtil.dpToPx(this.context, menuPaddingV));
            // The right margin separates the replay button from the download button that follows
            // it in the panel's horizontal row.
            buttonLP.rightMargin = AdDataUtil.dpToPx(this.context, menuMargin);
            replayPanel.addView(replayButton, buttonLP);
            // Both menu buttons share menuClick, which tells them apart by id.
            replayButton.setOnClickListener(menuClick);

            ImageView iconImage = new ImageView(this.context);
            iconImage.setImageBitmap(ControllerResources.getReplayIcon(this.context));
            LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(AdDataUtil.dpToPx(this.context, menuIconSize),
                    AdDataUtil.dpToPx(this.context, menuIconSize));
            iconLP.rightMargin = AdDataUtil.dpToPx(this.context, menuIconMargin);
            iconLP.gravity = Gravity.CENTER_VERTICAL;
            replayButton.addView(iconImage, iconLP);

            TextView textView = new TextView(this.context);
            textView.setText("重新播放");
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, dialogTextSize);
            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            textLP.gravity = Gravity.CENTER_VERTICAL;
            replayButton.addView(textView, textLP);

            LinearLayout downloadButton = new LinearLayout(this.context);
            downloadButton.setBackgroundColor(Color.parseColor(ControllerResources.DARK_SHADE_COLOR));
            downloadButton.setId(DOWNLOAD_MENU_BUTTON);
            LinearLayout.LayoutParams downloadLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            downloadButton.setPadding(AdDataUtil.dpToPx(this.context, menuPaddingH),
                    AdDataUtil.dpToPx(this.context, menuPaddingV),
                    AdDataUtil.dpToPx(this.context, menuPaddingH),
                    AdDataUtil.dpToPx(this.context, menuPaddingV));
            replayPanel.addView(downloadButton, downloadLP);
            downloadButton.setOnClickListener(menuClick);

            ImageView downloadIcon = new ImageView(this.context);
            downloadIcon.setImageBitmap(ControllerResources.getDownloadIcon(this.context));
            LinearLayout.LayoutParams downloadIconLP =
                    new LinearLayout.LayoutParams(AdDataUtil.dpToPx(this.context, menuIconSize),
                            AdDataUtil.dpToPx(this.context, menuIconSize));
            downloadIconLP.rightMargin = AdDataUtil.dpToPx(this.context, menuIconMargin);
            downloadIconLP.gravity = Gravity.CENTER_VERTICAL;
            downloadButton.addView(downloadIcon, downloadIconLP);

            TextView downloadText = new TextView(this.context);
            downloadText.setText("免费下载");
            downloadText.setTextColor(Color.WHITE);
            downloadText.setTextSize(TypedValue.COMPLEX_UNIT_SP, dialogTextSize);
            LinearLayout.LayoutParams downloadTextLP =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
            downloadTextLP.gravity = Gravity.CENTER_VERTICAL;
            downloadButton.addView(downloadText, downloadTextLP);
        }

        // The overlay starts hidden, matching visible == false, so the first showWithTimeout call
        // is what makes it appear.
        setVisibility(View.INVISIBLE);
    }

    private final OnClickListener playPauseClick = new OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            togglePlayPause();
            // After a tap the bar stays up for at least 3000 ms, because showWithTimeout replaces
            // any pending hide message.
            showWithTimeout(3000);
        }
    };

    private final OnClickListener menuClick = new OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            int id = v.getId();
            switch (id)
            {
                // Replay restarts playback through onPlayPressed; download only sends
                // onEndPageClick and leaves playback alone.
                case REPLAY_MENU_BUTTON:
                    onPlayPressed();
                    break;
                case DOWNLOAD_MENU_BUTTON:
                    notifyMenuClick();
                    break;
                default:
                    break;
            }
        }
    };

    private final OnClickListener muteClick = new OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            toggleMute();
            showWithTimeout(3000);
        }
    };

    private final OnClickListener fullscreenClick = new OnClickListener()
    {
        @Override
        public final void onClick(View v)
        {
            // Only the listener reacts here; the controller itself changes no layout, icon or
            // player state.
            if (listener != null)
            {
                listener.onFullscreenClick();
            }
        }
    };

    /**
     * Converts milliseconds to minutes:seconds text and adds hours only when they are non-zero.
     * For example, 3725000 ms gives totalSeconds 3725, seconds 5, minutes 62 % 60 = 2 and hours 1,
     * so the result is "1:02:05"; 65000 ms gives "01:05". The returned String is a separate copy,
     * so the shared builder can be reused afterwards.
     */
    private String formatTime(int time)
    {
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Formatter appends to timeBuilder, so the buffer must be emptied first, or the previous
        // time would be prefixed to the new one.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void notifyMenuClick()
    {
        if (listener != null)
        {
            listener.onEndPageClick();
        }
    }

    private void toggleMute()
    {
        // Needs setPlayer first. It flips the mute state, then redraws the icon from the state the
        // player reports rather than from the one it assumed.
        if (playbackControl.isMuted())
            playbackControl.unmute();
        else
            playbackControl.mute();
        updateMuteIcon();
    }

    private Drawable createThumb()
    {
        // The same drawable is used for the pressed, focused and default states. The empty state
        // set matches any state, so it must be added last, or it would shadow the other two.
        StateListDrawable drawables = new StateListDrawable();
        Drawable thumb = ControllerResources.getProgressThumb(context);
        drawables.addState(new int[]{android.R.attr.state_pressed}, thumb);
        drawables.addState(new int[]{android.R.attr.state_focused}, thumb);
        drawables.addState(new int[]{}, thumb);
        return drawables;
    }

    /**
     * Updates the progress bar and time textviews with current values.
     */
    private int updateProgress()
    {
        int position = 0;
        // Returns 0 without touching the views when no player is set or the user is dragging, so
        // playback position never overwrites a drag in progress.
        if ((playbackControl != null) && !seeking)
        {
            position = playbackControl.getCurrentPosition();
            int duration = playbackControl.getDuration();
            // The bar is skipped when duration is 0 or negative, which would divide by zero. The
            // long product avoids int overflow, since 1000 * position passes Integer.MAX_VALUE
            // after about 2147483 ms. For example, position 30000 with duration 120000 gives 250.
            if ((progressBar != null) && (duration > 0))
            {
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
            if (totalTimeView != null)
            {
                // The duration text carries a leading slash, so the two views read like
                // "00:30/02:00". It repeats formatTime's arithmetic inline and uses the same
                // shared builder.
                int totalSeconds = duration / 1000;
                int seconds = totalSeconds % 60;
                int minutes = (totalSeconds / 60) % 60;
                int hours = totalSeconds / 3600;
                timeBuilder.setLength(0);
                String time = hours > 0 ? timeFormatter.format("/%d:%02d:%02d", hours, minutes,
                        seconds).toString() : timeFormatter.format("/%02d:%02d", minutes, seconds)
                        .toString();
                totalTimeView.setText(time);
            }
            if (currentTimeView != null)
            {
                currentTimeView.setText(formatTime(position));
            }

            int second = position / 1000;
            if (lastSecond != second)
            {
                lastSecond = second;
            }
        }
        // The returned position lets the handler align its next tick to the next whole second.
        return position;
    }

    private void togglePlayPause()
    {
        // Needs setPlayer first. It pauses or starts according to isPlaying, redraws the icon, and
        // removes the replay panel so it does not cover resumed playback.
        if (playbackControl.isPlaying())
        {
            playbackControl.pause();
        }
        else
        {
            playbackControl.start();
        }
        updatePlayPauseIcon();
        if (centerAreaShown)
        {
            hideCenterArea();
        }
    }

    /**
     * Updates play/pause icon.
     */
    private void updatePlayPauseIcon()
    {
        if (playPauseButton != null)
        {
            // Shows the pause icon while playing and the play icon otherwise, so the icon names
            // the action a tap would take.
            if (playbackControl.isPlaying())
            {
                playPauseButton.setImageBitmap(ControllerResources.getPauseIcon(context));
            }
            else
            {
                playPauseButton.setImageBitmap(ControllerResources.getPlayIcon(context));
            }
        }
    }

    /**
     * Updates mute icon.
     */
    private void updateMuteIcon()
    {
        if (muteButton != null)
        {
            // Shows the volume-off icon while muted and volume-on otherwise, reading the state
            // back from the player each time.
            if (playbackControl.isMuted())
            {
                muteButton.setImageBitmap(ControllerResources.getVolumeOffIcon(context));
            }
            else
            {
                muteButton.setImageBitmap(ControllerResources.getVolumeOnIcon(context));
            }
        }
    }

    /**
     * Hides the center area.
     */
    private void hideCenterArea()
    {
        if (centerAreaShown)
        {
            GDTLogger.d("hideCenterArea");
            centerAreaShown = false;
            // Restores the transparent backdrop that showCenterArea tinted.
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            replayPanel.setVisibility(INVISIBLE);
        }
    }

    /**
     * Shows the center area.
     */
    private void showCenterArea()
    {
        if (!centerAreaShown)
        {
            GDTLogger.d("showCenterArea");
            centerAreaShown = true;
            // Tints the whole content area lighter behind the panel while the panel is shown.
            contentLayout.setBackgroundColor(Color.parseColor(ControllerResources.LIGHT_SHADE_COLOR));
            replayPanel.setVisibility(VISIBLE);
        }
    }

    @Override
    public final void showIfPlaying()
    {
        // Disabled controls stay hidden whatever the player state is.
        if (!controlsEnabled)
        {
            return;
        }
        // Controls are not shown before the player has left IDLE or PREPARED, so there is nothing
        // to seek yet.
        if ((playbackControl.getState() != PlaybackEvents.PlaybackState.IDLE) &&
                (playbackControl.getState() != PlaybackEvents.PlaybackState.PREPARED))
        {
            showWithTimeout(3000);
        }
    }

    /**
     * Shows the overlay and schedules an auto-hide after timeout ms. A timeout of 0 schedules
     * nothing new and leaves any pending hide in place. The icons are refreshed from the player on
     * every call, so setPlayer must have run.
     */
    public final void showWithTimeout(int timeout)
    {
        if (!controlsEnabled)
        {
            return;
        }
        if (!visible)
        {
            visible = true;
            setVisibility(VISIBLE);
        }
        updatePlayPauseIcon();
        updateMuteIcon();
        // Message 2 refreshes progress right away and, while playing, starts the per-second tick
        // loop in the handler.
        hideHandler.sendEmptyMessage(2);
        Message msg = hideHandler.obtainMessage(1);
        if (timeout != 0)
        {
            // Removing earlier hide messages first means only the newest timeout counts; for
            // example, two calls 1 s apart with 3000 hide the overlay 3 s after the second call.
            hideHandler.removeMessages(1);
            hideHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public final void setControllerListener(ControllerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Does not hide an overlay that is already shown; it only blocks later show calls.
     */
    public final void setControlsEnabled(boolean enabled)
    {
        controlsEnabled = enabled;
    }

    /**
     * The default Handler constructor binds it to the looper of the thread that builds the
     * controller. The view updates in handleMessage require that thread to be the UI thread.
     */
    private final Handler hideHandler = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // The hide message hides the overlay only while playing. When paused or stopped it
                // checks again every 3000 ms, so the controls stay up until playback runs.
                case 1:
                    if (playbackControl.isPlaying())
                    {
                        hide();
                    }
                    else
                    {
                        Message msgNew = obtainMessage(1);
                        removeMessages(1);
                        sendMessageDelayed(msgNew, 3000);
                    }
                    break;
                case 2:
                    int pos = updateProgress();
                    // The tick delay lands on the next whole second of media time; for example,
                    // pos 30400 ms gives 1000 - 400 = 600 ms. The loop stops when the user drags,
                    // the overlay hides or playback stops, and showWithTimeout or
                    // onStopTrackingTouch restarts it.
                    if (!seeking && visible && playbackControl.isPlaying())
                    {
                        sendMessageDelayed(obtainMessage(2), 1000 - pos % 1000);
                    }
                    break;
            }
        }
    };

    /**
     * True while the user drags the seek bar; updateProgress and the tick loop skip their work
     * during a drag.
     */
    private boolean seeking;

    /**
     * Handles events from SeekBar.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
        {

            if (!fromuser)
            {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Seeks on every user move, not only on release. Long arithmetic maps per-mille
            // progress back to ms; for example, progress 250 with duration 120000 gives 30000. The
            // time text is set here because updateProgress is suppressed while seeking.
            long duration = playbackControl.getDuration();
            long newPosition = (duration * progress) / 1000L;
            playbackControl.seekTo((int) newPosition);
            if (currentTimeView != null)
            {
                currentTimeView.setText(formatTime((int) newPosition));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
            showWithTimeout(60 * 60 * 1000); // 1h, hide will occur when user
            // stops dragging
            seeking = true;
            // Cancels any queued progress tick, including the one showWithTimeout has just sent,
            // so a tick cannot move the thumb under the finger.
            hideHandler.removeMessages(2);
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
            // The order matters: seeking must be cleared before updateProgress, which otherwise
            // returns without refreshing. The 3000 ms timeout then replaces the 1 h timeout set
            // when the drag started.
            seeking = false;
            updateProgress();
            updatePlayPauseIcon();
            showWithTimeout(3000);
            hideHandler.sendEmptyMessage(2);
        }
    };

    /**
     * Registered on the player by setPlayer; it maps player events to panel changes and
     * ControllerListener calls.
     */
    private PlaybackEvents.PlaybackListener playbackListener = new PlaybackEvents.PlaybackListener()
    {
        @Override
        public final void onPrepared()
        {
            // A fresh prepare removes any replay panel left over from an earlier completion.
            hideCenterArea();
            if (listener != null)
            {
                listener.onVideoReady();
            }
        }

        @Override
        public final void onPlay()
        {
            // The controls are hidden when playback starts, although a tap on the video brings them
            // back.
            hide();
            hideCenterArea();
            if (listener != null)
            {
                listener.onVideoStart();
            }
        }

        @Override
        public final void onComplete()
        {
            // Reveals the bar unless the state is IDLE or PREPARED. While not playing, the hide
            // message keeps rescheduling itself, so the bar stays up with the replay panel until
            // playback resumes.
            showIfPlaying();
            showCenterArea();
            if (listener != null)
            {
                listener.onVideoComplete();
            }
        }

        @Override
        public final void onError()
        {
            // Disables this view through View.setEnabled. It leaves controlsEnabled unchanged, so
            // show calls still work.
            setEnabled(false);
            if (listener != null)
            {
                listener.onVideoError();
            }
        }

        @Override
        public final void onStop()
        {
            if (listener != null)
            {
                listener.onVideoStop();
            }
        }
    };

    @Override
    public final void setPlayer(PlaybackControl playbackControl)
    {
        // Must be called before the overlay is used, because most methods here call the player
        // without a null check. The play/pause icon is then synced to the player's current state.
        this.playbackControl = playbackControl;
        this.playbackControl.addListener(playbackListener);
        updatePlayPauseIcon();
    }

    /**
     * Hides the controllers.
     */
    @Override
    public final void hide()
    {
        if (visible)
        {
            // Stops the progress tick before hiding. An IllegalArgumentException is logged and
            // swallowed, and visible is cleared either way.
            try
            {
                hideHandler.removeMessages(2);
                setVisibility(INVISIBLE);
            }
            catch (IllegalArgumentException ex)
            {
                GDTLogger.d("MediaController already removed");
            }
            visible = false;
        }
    }

    @Override
    public final void onUserTouch()
    {
        // A touch only extends an overlay that is already visible, resetting its hide timeout
        // through showIfPlaying; TouchAwareLayout already limits these calls to one per second.
        if (visible)
        {
            showIfPlaying();
        }
    }

    /**
     * Method called when the replay button on UI is pressed by user.
     */
    public final void onPlayPressed()
    {
        // togglePlayPause starts playback when isPlaying is false and pauses it otherwise. The bar
        // is then shown for 3000 ms, the panel is hidden and onReplay is sent.
        togglePlayPause();
        showWithTimeout(3000);
        hideCenterArea();
        if (listener != null)
        {
            listener.onReplay();
        }
    }

    @Override
    public final boolean isShown()
    {
        // Reports the visible flag rather than View visibility. It overrides View.isShown, which
        // would also check ancestor visibility.
        return visible;
    }
}
