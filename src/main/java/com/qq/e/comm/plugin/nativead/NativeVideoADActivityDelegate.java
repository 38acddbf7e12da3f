/*
 * Drives a full-screen landscape activity that plays one native video ad described by the intent
 * extras. onAfterCreate reads the extras into click and tracking objects, then stacks a
 * PlaybackEvents player, a MediaController, a close button and an action button in one
 * FrameLayout. onResume sets the source and starts playback. The controller calls back through
 * ControllerListener: playback events show or hide the action button and record play and end-page
 * state, and completion, stop or error each send a video-info report. A successful report pings an
 * optional custom URL. End-page clicks and action-button clicks both go through AdClickHelper,
 * using the same shared click objects.
 */
package com.qq.e.comm.plugin.nativead;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.comm.pi.ACTD;
import com.qq.e.comm.plugin.apk.ConfigManager;
import com.qq.e.comm.plugin.ad.AdDataUtil;
import com.qq.e.comm.plugin.report.click.AdClickHelper;
import com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo;
import com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo;
import com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType;
import com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction;
import com.qq.e.comm.plugin.report.AdReporter;
import com.qq.e.comm.plugin.net.AdRequest;
import com.qq.e.comm.plugin.net.ClickUrlReporter;
import com.qq.e.comm.plugin.o.mediacontroller.ControllerResources;
import com.qq.e.comm.plugin.o.mediacontroller.MediaController;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.comm.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeVideoADActivityDelegate
  implements ACTD, MediaController.ControllerListener
{
  private Activity activity;
  private Context appContext;
  /**
   * One listener serves both buttons built in onAfterCreate and dispatches on the ids they are
   * given there.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() { 
	  public final void onClick(View view) {
      // view id 1 is the close button, 2 the action button
      switch (view.getId()) {
        case 1:
          activity.finish();
          break;
        case 2:
          handleClick();
          break;
        default:
          break;
      }
    }
  };
  /**
   * Pinged only after a video-info report succeeds, and only if it is non-empty.
   */
  private String customizedPingUrl;
  private boolean mute;
  private FrameLayout rootLayout;
  private PlaybackEvents videoView;
  private MediaController controller;
  private ImageView closeButton;
  private TextView actionButton;
  private String videoUrl;
  private String apUrl;
  private ClickTrackInfo clickTrackInfo;
  private ClickInfo clickInfo;
  private ClickAction clickAction;
  /**
   * True when the ad JSON is an app ad; it decides the action type and the button text.
   */
  private boolean hasActionTarget = false;
  /**
   * True only for an app ad whose target app is reported as installed.
   */
  private boolean canOpenApp = false;
  /**
   * Replaced in onAfterCreate by one of three labels.
   */
  private String buttonText = "免费下载";
  /**
   * These three states go into every video-info report exactly as they stand at the time of the
   * call.
   */
  private int endPageState = AdType.EndPageState.NOT_CLICKED;
  private int playerMode = AdType.AdTypes.FIT;
  private int playState = AdType.PlayState.NORMAL;
  
  public NativeVideoADActivityDelegate(Activity activity)
  {
    this.activity = activity;
    this.appContext = activity.getApplicationContext();
  }
  
  private void showActionButton() {
    if (this.actionButton != null) {
      this.actionButton.setVisibility(View.VISIBLE);
    }
  }
  
  private void handleClick() {
    // The click objects stay null when the extras are missing or parsing fails, and in that case
    // the click is ignored.
    if ((this.rootLayout != null) && (this.clickInfo != null) && (this.clickTrackInfo != null) && (this.clickAction != null))
    {
      AdClickHelper.handleClick(this.rootLayout, this.clickInfo, this.clickTrackInfo, this.clickAction);
    }
  }
  
  /**
   * Called on completion, stop and error, so one viewing can send several reports, each with the
   * current duration and position.
   */
  private void reportVideoInfo() {
    GDTLogger.d("doReportVideoInfo");
    // The request is keyed by the thread id from the tracking extras, together with the placement
    // id from the same extras.
    AdRequest request = new AdRequest(clickTrackInfo.adThreadId, com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,clickTrackInfo.posId);
    // Duration and position are read from the player at the moment of the report, so a stop
    // reports the position reached so far.
    AdReporter.reportVideoInfo(playerMode, endPageState,playState, videoView.getDuration(), videoView.getCurrentPosition(), apUrl,request, new AdReporter.ReportCallback() {
        public final void onSuccess() {
          if (!StringUtil.isEmpty(customizedPingUrl)) {
            ClickUrlReporter.ping(customizedPingUrl);
          }
        }

        public final void onError() {
          GDTLogger.e("GDTNativeMediaAD report video info error");
        }
      });
  }

  public final void onReplay() {
    // REPLAYED stays set for all later reports unless a later stop overwrites it with STOPPED.
    playState = AdType.PlayState.REPLAYED;
    videoView.start();
  }

  public final void onVideoReady() {
    // Ready: nothing to do, play was already asked for in onResume.
  }

  public final void onVideoStart() {
    // Shown again on every start, including after a replay.
    showActionButton();
  }

  public final void onVideoComplete() {
    if (actionButton != null) {
      // INVISIBLE keeps the button's layout space; an end-page click shows it again.
      actionButton.setVisibility(View.INVISIBLE);
    }
    reportVideoInfo();
  }

  public final void onVideoStop() {
    playState = AdType.PlayState.STOPPED;
    reportVideoInfo();
  }

  public final void onVideoError() {
    reportVideoInfo();
  }

  public final void onEndPageClick() {
    // Recorded so that every later report states that the end page was clicked.
    endPageState = AdType.EndPageState.CLICKED;
    // Click type 45 marks the click as coming from the end page; it stays on clickAction, so
    // later action-button clicks carry it too.
    clickAction.actType = 45;
    AdClickHelper.handleClick(rootLayout, clickInfo, clickTrackInfo, clickAction);
    showActionButton();
  }

  public final void onActionClick() {
    handleClick();
  }

  public final void onFullscreenClick() {
    // A fullscreen click closes the activity instead of changing the layout.
    activity.finish();
  }

  public final void onAfterCreate(Bundle bundle) {
    // Keeps the screen on for the whole activity, alongside setKeepScreenOn on the player views.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    rootLayout = new FrameLayout(activity);
    activity.setContentView(rootLayout);
    Bundle extras = activity.getIntent().getExtras();
    if (extras != null) {
      videoUrl = extras.getString("videourl");
      mute = extras.getBoolean("mute");
      apUrl = extras.getString("apurl");
      customizedPingUrl = extras.getString("customizedpingurl");
      try {
        // If building any of these objects throws, the activity is finished, but the view setup
        // below still runs.
        JSONObject adJson = new JSONObject(extras.getString("adInfo"));
        clickInfo = new ClickInfo(adJson, extras.getString("clickURL"));
        hasActionTarget = AdDataUtil.isAppAd(clickInfo.adInfo);
        boolean openable;
        if (hasActionTarget) {
          Pair<String, String> pair = AdClickHelper.getAppTarget(clickInfo);
          // Openable only when a target pair is found, its second element is non-empty and
          // ConfigManager reports that app as installed.
          openable = pair != null && !StringUtil.isEmpty(pair.second) && AdDataUtil.isInstalled(ConfigManager.getInstance().getAppStatus(pair.second));
        } else {
          openable = false;
        }
        canOpenApp = openable;
        // Action type 1 is used for app ads and 0 otherwise; each extra is read under the key
        // exactly as spelled here, "browerType" included.
        clickAction = new ClickAction(hasActionTarget ? 1 : 0, BrowserType.parse(extras.getString("browerType")), null, extras.getBoolean("confirm"), extras.getBoolean("confirmWifi"), extras.getBoolean("confirmNoWifi"));
        clickTrackInfo = new ClickTrackInfo(extras.getString("adThradID"), com.qq.e.comm.plugin.ad.AdType.fromValue(extras.getInt("adType")), extras.getString("posID"));
      } catch (JSONException e) {
        activity.finish();
        GDTLogger.e("NativeVideoADActivityDelegate getADParam JSONException: " + e.toString());
      } catch (Exception e) {
        activity.finish();
        GDTLogger.e("NativeVideoADActivityDelegate getADParam Error: " + e.toString());
      }
    }
    // setContentView(View) gives the root MATCH_PARENT params, so the player and the controller,
    // which share one params object, fill the window.
    ViewGroup.LayoutParams rootParams = rootLayout.getLayoutParams();
    LayoutParams playerParams = new LayoutParams(rootParams.width, rootParams.height);
    videoView = new PlaybackEvents(appContext);
    videoView.setFitsSystemWindows(true);
    videoView.setKeepScreenOn(true);
    videoView.setLayoutParams(playerParams);
    controller = new MediaController(appContext, AdType.AdTypes.FIT);
    controller.setFitsSystemWindows(true);
    controller.setKeepScreenOn(true);
    controller.setLayoutParams(playerParams);
    controller.setControllerListener(this);
    videoView.setMediaControl(controller);
    // Indices 0 and 1 put the player under the controller; the buttons added later sit above both.
    rootLayout.addView(videoView, 0);
    rootLayout.addView(controller, 1);
    // The mute extra defaults to false when it is absent, so the video plays with sound.
    if (mute) {
      videoView.mute();
    } else {
      videoView.unmute();
    }
    closeButton = new ImageView(appContext);
    closeButton.setId(1);
    closeButton.setImageBitmap(ControllerResources.getBackIcon(appContext));
    // A 40dp square button placed 16dp in from the top-left corner.
    LayoutParams closeButtonParams = new LayoutParams(AdDataUtil.dpToPx(appContext, 40), AdDataUtil.dpToPx(appContext, 40));
    closeButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
    closeButtonParams.leftMargin = AdDataUtil.dpToPx(appContext, 16);
    closeButtonParams.topMargin = AdDataUtil.dpToPx(appContext, 16);
    closeButton.setLayoutParams(closeButtonParams);
    rootLayout.addView(closeButton);
    closeButton.setOnClickListener(clickListener);
    actionButton = new TextView(appContext);
    actionButton.setId(2);
    actionButton.setTextColor(Color.WHITE);
    actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    actionButton.setBackgroundColor(Color.parseColor(ControllerResources.DARK_SHADE_COLOR));
    actionButton.setGravity(Gravity.CENTER);
    actionButton.setPadding(AdDataUtil.dpToPx(appContext, 12), AdDataUtil.dpToPx(appContext, 5), AdDataUtil.dpToPx(appContext, 12), AdDataUtil.dpToPx(appContext, 5));
    LayoutParams actionButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Anchored bottom-right, 16dp from the right edge and 49dp from the bottom.
    actionButtonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    actionButtonParams.rightMargin = AdDataUtil.dpToPx(appContext, 16);
    actionButtonParams.bottomMargin = AdDataUtil.dpToPx(appContext, 49);
    rootLayout.addView(actionButton, actionButtonParams);
    actionButton.requestFocus();
    actionButton.setOnClickListener(clickListener);
    // For example, an installed app ad shows "立即打开" (open now), an uninstalled app ad shows "免费下载"
    // (free download), and a non-app ad shows "查看详情" (view details).
    if (hasActionTarget) {
      if (canOpenApp) {
        buttonText = "立即打开";
      } else {
        buttonText = "免费下载";
      }
    } else {
      buttonText = "查看详情";
    }
    actionButton.setText(buttonText);
  }

  public final void onBackPressed() {
  }

  public final void onBeforeCreate(Bundle bundle) {
    // The theme must be set before the activity creates its views, so it is set here rather than
    // in onAfterCreate.
    activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }

  public final void onConfigurationChanged(Configuration configuration) {
  }

  public final void onDestroy() {
  }

  public final void onResume() {
    // Any requested orientation other than landscape is forced to landscape on each resume.
    if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    // The source is set and played on every resume, so coming back to the activity starts
    // playback from videoUrl again.
    if (videoView != null) {
      videoView.setDataSource(this.videoUrl);
      videoView.start();
    }
  }

  public final void onStop() {
  }
}
