package com.qq.e.comm.plugin.nativead;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Drives the full-screen video activity: reads ad data from the intent extras, builds the player,
 * close button and action button, and reports playback state.
 */
public final class NativeVideoADActivityDelegate
  implements ACTD, MediaController.ControllerListener
{
  private Activity activity;
  private Context appContext;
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
  private String customizedPingUrl;
  private boolean mute;
  private FrameLayout rootLayout;
  private PlaybackEvents videoContainer;
  private MediaController playerView;
  private ImageView closeButton;
  private TextView actionButton;
  private String videoUrl;
  private String apUrl;
  private ClickTrackInfo adParams;
  private ClickInfo adInfo;
  private ClickAction confirmConfig;
  private boolean hasActionTarget = false;
  private boolean canOpenApp = false;
  private String buttonText = "免费下载";
  /**
   * endPageState, playerMode and playState are sent with every video report; only replay, stop and
   * an end-page click change them.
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
    // Any of these is null when onAfterCreate had no extras or failed to parse them, and the click
    // is then ignored.
    if ((this.rootLayout != null) && (this.adInfo != null) && (this.adParams != null) && (this.confirmConfig != null))
    {
      AdClickHelper.handleClick(this.rootLayout, this.adInfo, this.adParams, this.confirmConfig);
    }
  }
  
  /**
   * Called on completion, stop and error, so one viewing can send several reports, each with the
   * current duration and position.
   */
  private void reportVideoInfo() {
    GDTLogger.d("doReportVideoInfo");
    AdRequest request = new AdRequest(adParams.adThreadId, com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,adParams.posId);
    AdReporter.reportVideoInfo(playerMode, endPageState,playState, videoContainer.getDuration(), videoContainer.getCurrentPosition(), apUrl,request, new AdReporter.ReportCallback() {
        public final void onSuccess() {
          // The custom ping fires only after the report succeeds and only if a custom URL came
          // with the intent.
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
    playState = AdType.PlayState.REPLAYED;
    videoContainer.start();
  }

  public final void onVideoReady() {
    // Ready: nothing to do, play was already asked for in onResume.
  }

  public final void onVideoStart() {
    showActionButton();
  }

  public final void onVideoComplete() {
    if (actionButton != null) {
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
    endPageState = AdType.EndPageState.CLICKED;
    // Click type 45 marks the click as coming from the end page; it stays on confirmConfig, so
    // later action-button clicks carry it too.
    confirmConfig.actType = 45;
    // Unlike handleClick this does not check for null, so an end-page click after failed setup
    // throws.
    AdClickHelper.handleClick(rootLayout, adInfo, adParams, confirmConfig);
    showActionButton();
  }

  public final void onActionClick() {
    handleClick();
  }

  public final void onFullscreenClick() {
    activity.finish();
  }

  public final void onAfterCreate(Bundle bundle) {
    // Flag 128 keeps the screen on for the whole activity, alongside setKeepScreenOn on the player
    // views.
    activity.getWindow().addFlags(128);
    rootLayout = new FrameLayout(activity);
    activity.setContentView(rootLayout);
    Bundle bundle2 = activity.getIntent().getExtras();
    if (bundle2 != null) {
      videoUrl = bundle2.getString("videourl");
      mute = bundle2.getBoolean("mute");
      apUrl = bundle2.getString("apurl");
      customizedPingUrl = bundle2.getString("customizedpingurl");
      try {
        JSONObject jSONObject = new JSONObject(bundle2.getString("adInfo"));
        adInfo = new ClickInfo(jSONObject, bundle2.getString("clickURL"));
        // Only app ads get an action target; the button then offers open or download, otherwise a
        // details page.
        hasActionTarget = AdDataUtil.isAppAd(adInfo.adInfo);
        boolean openable;
        if (hasActionTarget) {
          Pair pair = AdClickHelper.getAppTarget(adInfo);
          // The app counts as openable only if a target package name is present and that package
          // is installed.
          openable = pair != null && !StringUtil.isEmpty((String) pair.second) && AdDataUtil.isInstalled(ConfigManager.getInstance().getAppStatus((String) pair.second));
        } else {
          openable = false;
        }
        canOpenApp = openable;
        // The extra keys "browerType" and "adThradID" are read exactly as spelled and must match
        // what the sender puts in the intent.
        confirmConfig = new ClickAction(hasActionTarget ? 1 : 0, BrowserType.parse(bundle2.getString("browerType")), null, bundle2.getBoolean("confirm"), bundle2.getBoolean("confirmWifi"), bundle2.getBoolean("confirmNoWifi"));
        adParams = new ClickTrackInfo(bundle2.getString("adThradID"), com.qq.e.comm.plugin.ad.AdType.fromValue(bundle2.getInt("adType")), bundle2.getString("posID"));
      } catch (JSONException e) {
        activity.finish();
        GDTLogger.e("NativeVideoADActivityDelegate getADParam JSONException: " + e.toString());
      } catch (Exception e) {
        activity.finish();
        GDTLogger.e("NativeVideoADActivityDelegate getADParam Error: " + e.toString());
      }
    }
    ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
    // The content view's layout params are reused for both player layers so each fills the root.
    LayoutParams layoutParams2 = new LayoutParams(layoutParams.width, layoutParams.height);
    videoContainer = new PlaybackEvents(appContext);
    videoContainer.setFitsSystemWindows(true);
    videoContainer.setKeepScreenOn(true);
    videoContainer.setLayoutParams(layoutParams2);
    playerView = new MediaController(appContext, AdType.AdTypes.FIT);
    playerView.setFitsSystemWindows(true);
    playerView.setKeepScreenOn(true);
    playerView.setLayoutParams(layoutParams2);
    playerView.setControllerListener(this);
    videoContainer.setMediaControl(playerView);
    // The video goes at index 0 and the controller at index 1 so the controls draw above the
    // video; the buttons added later sit above both.
    rootLayout.addView(videoContainer, 0);
    rootLayout.addView(playerView, 1);
    if (mute) {
      videoContainer.mute();
    } else {
      videoContainer.unmute();
    }
    closeButton = new ImageView(appContext);
    // Ids 1 and 2 are what the shared click listener switches on, so they must stay in step with
    // it.
    closeButton.setId(1);
    closeButton.setImageBitmap(ControllerResources.getBackIcon(appContext));
    LayoutParams layoutParams3 = new LayoutParams(AdDataUtil.dpToPx(appContext, 40), AdDataUtil.dpToPx(appContext, 40));
    // Gravity 51 is top-left; gravity 85 below is bottom-right.
    layoutParams3.gravity = 51;
    layoutParams3.leftMargin = AdDataUtil.dpToPx(appContext, 16);
    layoutParams3.topMargin = AdDataUtil.dpToPx(appContext, 16);
    closeButton.setLayoutParams(layoutParams3);
    rootLayout.addView(closeButton);
    closeButton.setOnClickListener(clickListener);
    actionButton = new TextView(appContext);
    actionButton.setId(2);
    actionButton.setTextColor(Color.WHITE);
    actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    actionButton.setBackgroundColor(Color.parseColor(ControllerResources.DARK_SHADE_COLOR));
    actionButton.setGravity(17);
    actionButton.setPadding(AdDataUtil.dpToPx(appContext, 12), AdDataUtil.dpToPx(appContext, 5), AdDataUtil.dpToPx(appContext, 12), AdDataUtil.dpToPx(appContext, 5));
    LayoutParams layoutParams4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams4.gravity = 85;
    layoutParams4.rightMargin = AdDataUtil.dpToPx(appContext, 16);
    layoutParams4.bottomMargin = AdDataUtil.dpToPx(appContext, 49);
    rootLayout.addView(actionButton, layoutParams4);
    actionButton.requestFocus();
    actionButton.setOnClickListener(clickListener);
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
    activity.setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
  }

  public final void onConfigurationChanged(Configuration configuration) {
  }

  public final void onDestroy() {
  }

  public final void onResume() {
    // Any requested orientation other than landscape (value 0) is forced to landscape on each
    // resume.
    if (activity.getRequestedOrientation() != 0) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    // The source is set and played on every resume, so coming back to the activity starts
    // playback from videoUrl again.
    if (videoContainer != null) {
      videoContainer.setDataSource(this.videoUrl);
      videoContainer.start();
    }
  }

  public final void onStop() {
  }
}
