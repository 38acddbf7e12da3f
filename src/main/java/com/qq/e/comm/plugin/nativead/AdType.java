/*
 * Wraps one native media ad from its JSON and exposes its text, image and app fields. It binds the
 * ad's video to a MediaView, starts or stops playback based on how much of that view is visible,
 * and reports exposure, clicks and video results. The constructor parses the JSON and, for app
 * ads, registers this object with DownloadManager. bindView must run before play, stop, seekTo or
 * replay: it installs a PlaybackEvents at child 0 and a MediaController at child 1, or reuses
 * them. The controller's callbacks update the shared playing, ended, videoStatus and duration
 * fields and forward ADEvents to the listener. release reports if the video never got ready,
 * unregisters the download listener, and tears the views down on the main thread.
 */
package com.qq.e.comm.plugin.nativead;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.qq.e.ads.nativ.MediaListener;
import com.qq.e.ads.nativ.MediaListenerAdapter;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeMediaADData;
import com.qq.e.comm.adevent.ADEvent;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.ad.AdDataUtil;
import com.qq.e.comm.plugin.ad.AppAdInfo;
import com.qq.e.comm.plugin.download.DownloadManager;
import com.qq.e.comm.plugin.o.mediacontroller.ControllerResources;
import com.qq.e.comm.plugin.o.mediacontroller.MediaController;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents.PlaybackState;
import com.qq.e.comm.plugin.net.ClickUrlReporter;
import com.qq.e.comm.plugin.report.AdReporter;
import com.qq.e.comm.plugin.net.AdRequest;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.comm.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class AdType implements NativeMediaADData, com.qq.e.comm.plugin.download.DownloadObserver.Listener {

  // 视频广告状态
  public static final class VideoStatus {
    /**
     * 视频播放失败
     */
    public static final int ERROR = 1;

    /**
     * 未开始播放
     */
    public static final int IDLE = 2;

    /**
     * 视频已就绪
     */
    public static final int READY = 3;


    protected VideoStatus() {
    }
  }

  /**
   * Layout modes: the adType field defaults to FILL and is passed to every video report, and
   * bindView builds new controllers with FILL.
   */
  public static final class AdTypes {

    public static final int FIT = 1;

    public static final int FILL = 2;

    protected AdTypes() {
    }
  }


  /**
   * 重播状态
   */
  public static final class ReplayMode {

    /**
     * 未重播
     */
    public static final int NORMAL = 1;

    /**
     * 触发过重播
     */
    public static final int REPLAY = 2;

    protected ReplayMode() {
    }

  }

  /**
   * 全屏视频结束页的点击状态
   */
  public static final class EndPageState {

    /**
     * 未点击
     */
    public static final int NOT_CLICKED = 1;

    /**
     * 已点击
     */
    public static final int CLICKED = 2;

    protected EndPageState() {
    }

  }

  /**
   * 全屏视频的播放状态
   */
  public static final class PlayState {

    /**
     * 正常播放
     */
    public static final int NORMAL = 1;

    /**
     * 重播过
     */
    public static final int REPLAYED = 2;

    /**
     * 已停止
     */
    public static final int STOPPED = 3;

    protected PlayState() {
    }

  }

  /**
   * Stays "-1" unless the ad is an app ad. It keys the DownloadManager listener and is the only
   * field used by equals and hashCode.
   */
  private String appId = "-1";
  private String title;
  private String desc;
  private String imgUrl;
  private String iconUrl;
  private String videoUrl;
  private String apUrl;
  private String customizedPingUrl;
  /**
   * These app fields keep -1 until the constructor copies them from AppAdInfo; appStatus and
   * progress also change later in onStatusChanged.
   */
  private int appStatus = -1;
  private int progress = -1;
  private int appScore = -1;
  private long downloadCount = -1;
  private double appPrice = 0;
  /**
   * Makes onExposured send at most one exposure report per instance.
   */
  private boolean exposured = false;
  private JSONObject adJson;
  private NativeMediaAD nativeMediaAD;
  /**
   * Set once in the constructor by probing for the RecyclerView class, so play(int, View) only
   * touches RecyclerView when the support library is present.
   */
  private boolean recyclerSupported = false;
  /**
   * True after play showed the first frame by starting and then stopping a prepared video; while
   * it is set, reportVideoInfo sends nothing.
   */
  private boolean pausedAtFirstFrame = false;
  private MediaController controller;//控制器
  private PlaybackEvents videoView;//视频控件

  private MediaView mediaView = null;
  /**
   * Main-thread handler; release posts its view teardown through it.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Null until setMediaListener gets a non-null listener; every callback checks it before
   * forwarding an event.
   */
  private MediaListenerAdapter mediaListener = null;
  private boolean mute;//是否静音
  /**
   * Changes from NORMAL to REPLAY in onReplay and is not reset anywhere here, so every later video
   * report carries REPLAY.
   */
  private int replayMode = ReplayMode.NORMAL;
  /**
   * Captured in onVideoStart. It is the upper bound checked by seekTo and the value
   * getCurrentPosition returns once the video has ended.
   */
  private int duration;//视频时长
  private int adType = AdTypes.FILL;
  private int videoStatus = VideoStatus.IDLE;//视频播放状态
  private boolean ended = false;//是否播放结束
  private boolean playing = false;//是否正在播放
  /**
   * Receives the controller's callbacks once bindView installs it. Each callback first updates the
   * shared fields and then forwards an ADEvent when a listener is set.
   */
  private MediaController.ControllerListener videoListener = new MediaController.ControllerListener() {//视频控制条控制监听器-控制条行为监听器

    @Override
    public final void onVideoReady() {
      //视频已就绪
      GDTLogger.d("onVideoReady");
      // READY is what lets reportVideoInfo read the real position and duration; in any other
      // status it reports zeros.
      videoStatus = VideoStatus.READY;
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(1));
      }
    }

    @Override
    public final void onVideoStart() {
      //视频开始播放
      GDTLogger.d("onVideoStart");
      playing = true;
      ended = false;
      // Duration is read only while a view is bound; otherwise it keeps its previous value.
      if (mediaView != null && videoView != null) {
        duration = videoView.getDuration();
        GDTLogger.d("duration=" + duration);
      }
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(2));
      }
    }

    @Override
    public final void onVideoComplete() {
      //视频播放结束
      GDTLogger.d("onVideoComplete");
      playing = false;
      // Together with playing=false, this lets replay() act and makes getCurrentPosition return
      // the full duration.
      ended = true;
      // The report goes out before the listener hears about completion.
      reportVideoInfo();
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(3));
      }
    }

    @Override
    public final void onVideoError() {
      //视频播放错误
      GDTLogger.d("onVideoError");
      playing = false;
      // ERROR makes reportVideoInfo send zero played time and zero duration.
      videoStatus = VideoStatus.ERROR;
      reportVideoInfo();
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(4));
      }
    }

    @Override
    public final void onVideoStop() {
      // 视频停止播放
      GDTLogger.d("onVideoStop");
      // Only playing is cleared here; ended keeps its value, so getCurrentPosition returns 0
      // unless the video had already completed.
      playing = false;
      reportVideoInfo();
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(5));
      }
    }

    @Override
    public final void onReplay() {
      GDTLogger.d("onReplay");
      replayMode = ReplayMode.REPLAY;
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(6));
      }

      // Builds the same click request as onClicked, but with a fixed action type and the bound
      // MediaView as the clicked view.
      com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo clickInfo =
          new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo(
              adJson, null);
      com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo clickTrackInfo =
          new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo(
              nativeMediaAD.getRequestKey(), com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,
              nativeMediaAD.getPosId());

      // Reads the per-placement download confirmation setting, defaulting to 0 when it is absent.
      int conf = GDTADManager.getInstance().getSM().getIntegerForPlacement(
          "download_confirm", nativeMediaAD.getPosId(), 0);

      boolean confirm = false;
      boolean confirmWifi = false;
      boolean confirmNoWifi = false;

      // Mapping: 1 sets all three flags to true, 2 sets all three to false, and any other value
      // sets only confirmNoWifi. For example, the default 0 gives confirm=false,
      // confirmWifi=false, confirmNoWifi=true.
      switch (conf) {
        case 1:
          confirm = true;
          confirmWifi = true;
          confirmNoWifi = true;
          break;
        case 2:
          confirm = false;
          confirmWifi = false;
          confirmNoWifi = false;
          break;
        default:
          confirmNoWifi = true;
          break;
      }

      // The system browser is chosen only when the ad's browser type is 2; every other value uses
      // the inner browser.
      com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction clickAction =
          new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction(
              45,
              (nativeMediaAD.getBrowserType() == 2) ?
                  com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType.SysBrowser
                  :
                  com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType.InnerBrowser,
              null, confirm, confirmWifi, confirmNoWifi);
      com.qq.e.comm.plugin.report.click.AdClickHelper.handleClick(mediaView, clickInfo,
          clickTrackInfo, clickAction);
    }

    @Override
    public void onEndPageClick() {
      // 点击了广告
      GDTLogger.d("onADClicked");
      // Goes through onClicked, which logs and does nothing when mediaView is null, so an unbound
      // view produces no click report but still fires the event.
      onClicked(mediaView);
      if (mediaListener != null) {
        mediaListener.onADEvent(new ADEvent(7));//广告点击
      }
    }

    @Override
    public void onFullscreenClick() {
      // 进入全屏
      GDTLogger.d("onFullscreenClicked");
      // Fullscreen needs the ad activity class name from AdDataUtil; when it is missing, the
      // failure is only reported through the logger.
      if (AdDataUtil.getADActivityClassName() != null) {

        // The application context is not an Activity, so Android requires the
        // FLAG_ACTIVITY_NEW_TASK added below before startActivity can launch from it.
        Context context = GDTADManager.getInstance().getAppContext();
        Intent i = new Intent();
        i.setClassName(context,
            AdDataUtil.getADActivityClassName());
        i.putExtra("appid", GDTADManager.getInstance().getAppStatus().getAPPID());
        i.putExtra("gdt_activity_delegate_name", "nativeVideoAD");
        i.putExtra("videourl", videoUrl);
        i.putExtra("apurl", apUrl);
        i.putExtra("customizedpingurl", customizedPingUrl);
        // bindView mutes the video exactly when the JSON mute flag is set, so isMuted()
        // follows that flag once a view exists. Without a view, the field itself is used.
        i.putExtra("mute", videoView == null ? mute : videoView.isMuted());

        // App ads get action type 1 and all others get 0, the same rule onClicked uses.
        boolean isApp = AdDataUtil.isAppAd(adJson);

        com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo clickInfo =
            new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo(
                adJson, null);
        com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo clickTrackInfo =
            new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo(
                nativeMediaAD.getRequestKey(), com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,
                nativeMediaAD.getPosId());

        // Same download_confirm mapping as onReplay and onClicked: 1 sets all true, 2 sets all
        // false, any other value sets only confirmNoWifi.
        int conf = GDTADManager.getInstance().getSM().getIntegerForPlacement(
            "download_confirm", nativeMediaAD.getPosId(), 0);

        boolean confirm = false;
        boolean confirmWifi = false;
        boolean confirmNoWifi = false;

        switch (conf) {
          case 1:
            confirm = true;
            confirmWifi = true;
            confirmNoWifi = true;
            break;
          case 2:
            confirm = false;
            confirmWifi = false;
            confirmNoWifi = false;
            break;
          default:
            confirmNoWifi = true;
            break;
        }

        com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction clickAction =
            new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction(
                (isApp) ? 1 : 0,
                (nativeMediaAD.getBrowserType() == 2) ?
                    com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType.SysBrowser
                    :
                    com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType.InnerBrowser,
                null, confirm, confirmWifi, confirmNoWifi);

        // The click data is not handled here; it is flattened into extras under these literal
        // keys, so any reader must use the same spellings.
        i.putExtra("clickURL", clickInfo.clickUrl);
        i.putExtra("adInfo", clickInfo.adInfo.toString());

        i.putExtra("acttype", clickAction.actType);
        i.putExtra("browerType", clickAction.browserType.toString());
        i.putExtra("confirm", clickAction.confirm);
        i.putExtra("confirmWifi", clickAction.confirmWifi);
        i.putExtra("confirmNoWifi", clickAction.confirmNoWifi);
        i.putExtra("adThradID", clickTrackInfo.adThreadId);
        i.putExtra("adType", clickTrackInfo.adType.getValue());
        i.putExtra("posID", clickTrackInfo.posId);

        // Required because the launch uses an application context rather than an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
      } else {
        GDTLogger.report("NativeVideoADActivity can not be found.");
      }
    }
  };

  /**
   * optString gives an empty string for a missing key, so absent text or URL fields become ""
   * rather than null. Mute is true for any non-zero "mute" value: 1 gives true, and a missing key
   * gives 0 and therefore false.
   */
  public AdType(NativeMediaAD nativeMediaAD, JSONObject adJson) {
    this.nativeMediaAD = nativeMediaAD;
    this.adJson = adJson;
    this.title = adJson.optString("txt");
    this.desc = adJson.optString("desc");
    this.imgUrl = adJson.optString("img");
    this.iconUrl = adJson.optString("img2");
    this.apUrl = adJson.optString("apurl");
    this.customizedPingUrl = adJson.optString("customizedpingurl");
    this.videoUrl = adJson.optString("video");
    this.mute = adJson.optInt("mute", 0) != 0;
    // Only app ads fill the app fields and subscribe to download updates under appId; release
    // removes that subscription.
    if (isAPP()) {
      AppAdInfo appAdInfo = AdDataUtil.getAppAdInfo(adJson);
      this.appScore = appAdInfo.getScore();
      this.appPrice = appAdInfo.getPrice();
      this.appId = appAdInfo.getAppId();
      this.appStatus = appAdInfo.getStatus();
      this.downloadCount = appAdInfo.getDownloadCount();
      DownloadManager.getInstance().addListener(this.appId, this);
    }
    // Probing by name avoids a NoClassDefFoundError later when apps ship without the RecyclerView
    // library.
    try {
      Class.forName("android.support.v7.widget.RecyclerView");
      recyclerSupported = true;
    } catch (ClassNotFoundException e) {
      recyclerSupported = false;
    }
  }

  /**
   * 判断当前广告是否是APP类广告
   * 
   * @return true表示APP类型广告
   */

  public final boolean isAPP() {
    // Re-evaluated from the raw JSON on each call rather than cached.
    return AdDataUtil.isAppAd(adJson);
  }

  /**
   * 判断广告中是否包含有效的视频素材
   * 
   * @return true说明这个广告包含有效的视频素材， false说明广告中没有视频素材，或者系统版本不支持原生视频素材
   */
  public final boolean isVideoAD() {
    // Needs API 14 or higher and a non-empty URL. A missing "video" key yields "", so such ads are
    // not video ads.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !StringUtil.isEmpty(videoUrl);
  }

  // 私有方法，开始视频的播放
  private void startPlayback() {
    // Silently does nothing until bindView has installed both views.
    if (mediaView != null && videoView != null) {
      videoView.start();
    }
  }

  // 广告条目在RecyclerView的可见范围内时开始播放
  private void playIfVisible(int position, RecyclerView recyclerView) {
    // Works out the inclusive range of visible adapter positions. With a layout manager that
    // matches none of the branches, the range stays 0..0, so only position 0 can start playing.
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

    int firstVisibleItem = 0;
    int lastVisibleItem = 0;
    if (layoutManager instanceof LinearLayoutManager) {
      firstVisibleItem =
          ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
      lastVisibleItem =
          ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    } else if (layoutManager instanceof GridLayoutManager) {
      firstVisibleItem =
          ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
      lastVisibleItem =
          ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
    } else if (layoutManager instanceof StaggeredGridLayoutManager) {

      // A staggered grid returns one first and one last position per span; a NullPointerException
      // during lookup ends the call without playing.
      int[] firstVisibleItems = null;
      int[] lastVisibleItems = null;
      try {
        firstVisibleItems =
            ((StaggeredGridLayoutManager) layoutManager)
                .findFirstVisibleItemPositions(null);
        lastVisibleItems =
            ((StaggeredGridLayoutManager) layoutManager)
                .findLastVisibleItemPositions(null);
      } catch (NullPointerException e) {
        return;
      }

      List<Integer> firstVisibleList =
          new ArrayList<Integer>(firstVisibleItems.length);
      for (int i = 0; i < firstVisibleItems.length; i++) {
        firstVisibleList.add(firstVisibleItems[i]);
      }
      List<Integer> lastVisibleList =
          new ArrayList<Integer>(lastVisibleItems.length);
      for (int i = 0; i < lastVisibleItems.length; i++) {

        lastVisibleList.add(lastVisibleItems[i]);
      }

      // The range spans all columns. For example, firsts [3,4] and lasts [7,8] give 3..8, so
      // position 5 calls play().
      firstVisibleItem = Collections.min(firstVisibleList);
      lastVisibleItem = Collections.max(lastVisibleList);

    }

    // Being in range only reaches play(), which still applies its own half-height visibility rule.
    if (position >= firstVisibleItem && position <= lastVisibleItem) {
      play();
    }
  }

  /**
   * Skips the report while paused at the first frame or when no MediaView is bound. Otherwise it
   * sends status, replay mode and positions, and on success also pings customizedPingUrl when it
   * is non-empty.
   */
  private void reportVideoInfo() {
    if (pausedAtFirstFrame) {
      GDTLogger.d("Pause video at the first frame, won't report video info.");
      return;
    }
    if (mediaView == null) {
      GDTLogger.d("MediaView is unbinded, won't report video info.");
      return;
    }
    GDTLogger.d("doReportVideoInfo");

    AdRequest req = new AdRequest(nativeMediaAD.getRequestKey(), com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,
        nativeMediaAD.getPosId());
    // 获取播放时长及当前播放位置
    int playedTime =
        videoStatus == VideoStatus.READY ? videoView.getCurrentPosition() : 0;
    int duration = videoStatus == VideoStatus.READY ? videoView.getDuration() : 0;

    // Played time and duration are 0 unless the status is READY, so errors and never-ready videos
    // report zeros.
    AdReporter.reportVideoInfo(adType, replayMode, videoStatus, playedTime, duration, apUrl, req,
        new AdReporter.ReportCallback() {

          @Override
          public void onError() {
            GDTLogger.e("GDTNativeMediaAD report video info error");
          }

          @Override
          public void onSuccess() {
            GDTLogger.d("GDTNativeMediaAD report video info success");
            if (!StringUtil.isEmpty(customizedPingUrl)) {
              ClickUrlReporter.ping(customizedPingUrl);
            }
          }


        });
  }

  /**
   * 将当前的广告控件层绑定特定的 {@link com.qq.e.ads.nativ.MediaView} <br>
   * 只有视频广告才能绑定 {@link com.qq.e.ads.nativ.MediaView} ，非视频广告或无视频素材广告不能绑定在 {@link com.qq.e
   * .ads.nativ.MediaView} 上
   * 
   * @param mediaView {@link com.qq.e.ads.nativ.MediaView}
   * @param controlsEnabled 是否启用视频控制条
   */
  public final void bindView(MediaView mediaView, boolean controlsEnabled) {
    // A non-video ad or an API level below 14 leaves every field unchanged and only logs.
    if (!isVideoAD()) {
      GDTLogger
          .e("This is not a video ad, can not bind media view.（这不是一条视频类的广告，无法绑定MediaView。）");
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      GDTLogger
          .e("Not supported Android version, video ad expected Android 4.0+. But you can still inflate this ad as a non-video native ad.(原生视频广告不支持Android4.0以下的机型，但是你仍然可以把这条广告当做一条非视频类原生广告来渲染。)");
      return;
    }
    this.mediaView = mediaView;
    // This is a static field, so it holds whatever value the latest bindView call on any instance
    // set.
    ControllerResources.useResourceDrawables = controlsEnabled;

    // Reuse path: when the MediaView already holds at least two children, child 0 must be a
    // PlaybackEvents and child 1 a MediaController, or these casts throw ClassCastException.
    if (mediaView.getChildCount() > 1 && mediaView.getChildAt(0) != null
        && mediaView.getChildAt(1) != null) {
      videoView = (PlaybackEvents) mediaView.getChildAt(0);
      controller = (MediaController) mediaView.getChildAt(1);
    } else {
      // Copies the MediaView's width and height, so the MediaView must already have layout params
      // or this line throws.
      FrameLayout.LayoutParams params =
          new FrameLayout.LayoutParams(mediaView.getLayoutParams().width, mediaView
              .getLayoutParams().height);

      videoView = new PlaybackEvents(this.mediaView.getContext());
      videoView.setFitsSystemWindows(true);
      videoView.setKeepScreenOn(true);
      videoView.setLayoutParams(params);
      // Index 0 for the video and index 1 for the controller are the positions the reuse branch
      // reads back.
      mediaView.addView(videoView, 0);

      controller = new MediaController(mediaView.getContext(), AdTypes.FILL);
      controller.setFitsSystemWindows(true);
      controller.setKeepScreenOn(true);
      controller.setLayoutParams(params);
      videoView.setMediaControl(controller);
      mediaView.addView(controller, 1);
    }
    // Set on both paths so a reused controller reports to this instance.
    controller.setControllerListener(videoListener);

    videoView.setDataSource(videoUrl);
    // The bindView argument toggles the controls. Muting follows the mute flag from the ad JSON.
    controller.setControlsEnabled(controlsEnabled);
    if (this.mute) {
      videoView.mute();
    } else {
      videoView.unmute();
    }
  }

  /*
   * play方法，使视频开始播放；play(int position, View view)方法，和ListView、ScrollView或者 RecyclerView配合使用，position
   * 为当前广告条目在列表中的位置，view 为所在的ListView、ScrollView或RecyclerView。
   * 可自动检测这条广告当前应不应该被播放。如果MediaView的可见高度小于总高度的1/2时会停止播放，大于等于1/2时开始播放。
   */
  public final void play() {
    // Does nothing until bound. The visible height comes from getGlobalVisibleRect and is compared
    // with half the height using integer division: a height of 301 gives 150, so 149 visible
    // counts as less than half.
    if (mediaView == null || videoView == null) {
      GDTLogger.e("MediaView is not binded yet, can not play.");
      return;
    }
    Rect rect = new Rect();
    boolean isVisible = mediaView.getGlobalVisibleRect(rect);
    int halfHeight = mediaView.getHeight() / 2;
    int visibleHeight = rect.height();
    if (!isVisible) {
      GDTLogger.d("MediaView is not visible, can not play.");
    } else if (visibleHeight < halfHeight && videoView.getState() == PlaybackState.PLAYING) {
      GDTLogger.d("The visible area of MediaView is less than 1/2, stop playing video of ad "
          + title);
      pausedAtFirstFrame = false;
      stop();
    } else if (visibleHeight < halfHeight
        && videoView.getState() == PlaybackState.PREPARED) {
      GDTLogger.d("The visible area of MediaView is less than 1/2, pause the video "
          + "of ad " + title + " at first frame.");
      // 先播放，然后再停止，停在首帧
      startPlayback();
      pausedAtFirstFrame = true;
      stop();
    } else if (visibleHeight >= halfHeight
        && (videoView.getState() == PlaybackState.STOPPED || videoView
        .getState() == PlaybackState.PREPARED)) {
      GDTLogger.d("The visible area of MediaView is more than 1/2, start to play video"
          + " of ad " + title);
      startPlayback();
      pausedAtFirstFrame = false;
    }
  }

  /**
   * Decides whether the ad row is on screen inside its container and then hands off to play() for
   * the half-height rule. Container types other than ScrollView, ListView and RecyclerView are
   * ignored.
   */
  public final void play(int position, View aListOrRecyclerView) {
    if (mediaView == null) {
      GDTLogger.e("MediaView is not binded yet, can not play.");
      return;
    }
    if (aListOrRecyclerView == null || videoView == null) {
      GDTLogger.e("View can not be null, video must be play in a ListView"
          + "/RecyclerView/GridView/ScrollView.");
      return;
    }

    if (aListOrRecyclerView instanceof ScrollView) {
      ScrollView scrollView = (ScrollView) aListOrRecyclerView;
      if (scrollView == null || mediaView == null || videoView == null) {
        GDTLogger.e("MediaView is not binded yet, can not play.");
        return;
      }
      // 得到当前ScrollView的可视区域
      Rect rect = new Rect();
      scrollView.getHitRect(rect);
      // 判断当前ScrollView的可视区域里是否包含视频控件
      if (mediaView.getLocalVisibleRect(rect)) {
        play();
      }
    } else if (aListOrRecyclerView instanceof ListView) {
      ListView listView = (ListView) aListOrRecyclerView;

      if (mediaView == null || listView == null || videoView == null) {
        GDTLogger.e("MediaView is not binded yet, can not play.");
        return;
      }
      // 获取当前ListView显示的第一个元素的position
      int listViewFirstItemPos = listView.getFirstVisiblePosition();
      // 获取当前ListView显示的最后一个元素的position
      int listViewLastItemPos = listView.getLastVisiblePosition();
      // Both ends are inclusive, and position must use the same numbering as the ListView's
      // visible positions.
      if (position >= listViewFirstItemPos && position <= listViewLastItemPos) {
        play();
      }
    } else if (recyclerSupported) {
      if (aListOrRecyclerView instanceof RecyclerView) {
        RecyclerView recyclerView = (RecyclerView) aListOrRecyclerView;
        playIfVisible(position, recyclerView);
      }
    }
  }

  /*
   * 释放资源
   */
  public final void release() {
    // A video that never left IDLE still gets one report here, but only while a MediaView is
    // bound. The download listener is removed for every ad, including non-app ads keyed by "-1".
    if (videoStatus == VideoStatus.IDLE) {
      reportVideoInfo();
    }
    DownloadManager.getInstance().removeListener(appId, this);
    // Teardown runs on the main thread. Nulling mediaView makes later play, stop and seekTo calls
    // return early, and a second release finds nothing to tear down.
    handler.post(new Runnable() {

      @Override
      public void run() {
        if (mediaView != null) {
          videoView.release();
          mediaView.removeAllViews();
          mediaView = null;
        }
      }
    });
  }

  /**
   * 重播视频
   */
  public final void replay() {
    // Acts only after completion; the controller's play action restarts the video, and
    // onVideoStart then clears ended.
    if (ended) {
      if (mediaView != null && controller != null) {
        controller.onPlayPressed();
      }
    }
  }

  /**
   * 将视频 seek 到指定的位置，跳转到指定的位置开始播放
   * 
   * @param position 指定的位置
   */
  public final void seekTo(int position) {
    // Ignored unless playing and bound. Bounds are inclusive: with duration 15000, 15000 is
    // accepted and 15001 is rejected with a log.
    if (playing && mediaView != null && videoView != null) {
      if (position >= 0 && position <= duration) {
        videoView.seekTo(position);
      } else {
        GDTLogger.e("Seek position must be between (0, " + duration + ").");
      }
    }
  }

  /**
   * 设置自定义的 {@link MediaListener}
   * 
   * @param mediaListener 自定义的 {@link MediaListener}
   */
  public final void setMediaListener(MediaListener mediaListener) {
    // Null is ignored, so the previous listener stays; a non-null one is wrapped in a new adapter,
    // replacing any earlier one.
    if (mediaListener != null) {
      this.mediaListener = new MediaListenerAdapter(mediaListener);
    }
  }

  /*
   * stop方法，停止播放
   */
  public final void stop() {
    // Changes no fields itself; playing and the report are updated through the onVideoStop
    // callback if the controller raises it.
    if (mediaView == null || videoView == null) {
      return;
    }
    videoView.stop();
  }

  /**
   * 获取app下载状态
   * 
   * @return app下载状态
   */
  public final int getAPPStatus() {
    // Returns -1 before any status is known; afterwards it holds the last value from AppAdInfo or
    // onStatusChanged.
    return appStatus;
  }

  /**
   * 获取当前APP类广告的下载或者安装进度
   * 
   * @return 下载安装进度
   */
  public final int getProgress() {
    return progress;
  }

  /**
   * 获取appAD中的APP评分
   * 
   * @return 返回值为APP评分
   */
  public final int getAPPScore() {
    return appScore;
  }

  /**
   * 获取App的下载量
   * 
   * @return 返回值为App的下载量
   */
  public final long getDownloadCount() {
    // Returns -1 for non-app ads, since only the app branch of the constructor sets it.
    return downloadCount;
  }

  /**
   * 获取appAD中的APP价格
   * 
   * @return 返回值为APP价格
   */
  public final double getAPPPrice() {
    return appPrice;
  }

  /**
   * 获取宣传文字指定的标题
   * 
   * @return 返回值为文本内容
   */
  public final String getTitle() {
    return title;
  }

  /**
   * 获取宣传文字的详细介绍
   * 
   * @return 返回值为文本内容
   */
  public final String getDesc() {
    return desc;
  }

  /**
   * 获取广告的大图片地址
   * 
   * @return 返回值为图片url
   */
  public final String getImgUrl() {
    return imgUrl;
  }

  /**
   * 获取广告的icon图片地址
   * 
   * @return 返回值为图片url
   */
  public final String getIconUrl() {
    return iconUrl;
  }

  /**
   * 当前视频广告是否在播放， {@link #isVideoAD()} 返回false时，此方法没有意义
   * 
   * @return true表示当前的视频正在播放，false表示当前的视频未播放
   */
  public final boolean isPlaying() {
    // Reflects controller callbacks only: set by onVideoStart and cleared by complete, error or
    // stop.
    return playing;
  }

  /**
   * 获取视频的总时长
   * 
   * @return 总时长
   */
  public final int getDuration() {
    return duration;
  }

  /**
   * 获取当前播放视频的播放位置
   * 
   * @return 当前播放位置
   */
  public final int getCurrentPosition() {
    // Returns the live position while playing, the captured duration after completion, and 0
    // otherwise, so a video stopped midway reads 0.
    return playing ? videoView.getCurrentPosition() :
        ended ? duration : 0;
  }

  @Override
  public final void onStatusChanged(String packageName, int status, int progress, long len) {
    // Stores the status and progress on the calling thread, then posts an ADEvent carrying this ad
    // to the main thread. packageName and len are not used.
    appStatus = status;
    this.progress = progress;
    if (nativeMediaAD != null && nativeMediaAD.getListener() != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {

          nativeMediaAD.getListener()
              .onADEvent(
                  new ADEvent(3,
                      new Object[] {AdType.this}));
        }
      });
    }
  }

  // 用于SDK内部曝光请求
  public final void onExposured(View view) {
    // Reports once per instance, and the report runs only on the first call.
    if (!exposured) {
      AdRequest req = new AdRequest(nativeMediaAD.getRequestKey(), com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,
          nativeMediaAD.getPosId());

      AdReporter.reportExposure(apUrl, req, new AdReporter.ReportCallback() {

        @Override
        public void onError() {
          GDTLogger.e("GDTNativeMediaAD exposured error");

        }

        @Override
        public void onSuccess() {
          if (!StringUtil.isEmpty(customizedPingUrl)) {
            ClickUrlReporter.ping(customizedPingUrl);
          }
        }

      });

      // Set as soon as the request is sent, not in the callback, so a failed exposure is not
      // retried.
      exposured = true;
    }
  }

  /**
   * 处理广告点击，view 为被点击的广告视图
   */
  public final void onClicked(View view) {
    // A null view is logged and rejected. Otherwise it builds the click from the JSON: action type
    // 1 for app ads and 0 for others, with the same download_confirm mapping used elsewhere.
    if (view == null) {
      GDTLogger.e("在调用onClicked方法时不可以传入空View");
      return;
    }
    boolean isApp = AdDataUtil.isAppAd(adJson);

    com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo clickInfo =
        new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickInfo(
            adJson, null);
    com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo clickTrackInfo =
        new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickTrackInfo(
            nativeMediaAD.getRequestKey(), com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD,
            nativeMediaAD.getPosId());

    int conf = GDTADManager.getInstance().getSM().getIntegerForPlacement("download_confirm",
        nativeMediaAD.getPosId(), 0);

    boolean confirm = false;
    boolean confirmWifi = false;
    boolean confirmNoWifi = false;

    switch (conf) {
      case 1:
        confirm = true;
        confirmWifi = true;
        confirmNoWifi = true;
        break;
      case 2:
        confirm = false;
        confirmWifi = false;
        confirmNoWifi = false;
        break;
      default:
        confirmNoWifi = true;
        break;
    }

    com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction clickAction =
        new com.qq.e.comm.plugin.report.click.AdClickHelper.ClickAction(
            (isApp) ? 1 : 0,
            (nativeMediaAD.getBrowserType() == 2) ?
                com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType.SysBrowser
                :
                com.qq.e.comm.plugin.report.click.AdClickHelper.BrowserType.InnerBrowser,
            null, confirm, confirmWifi, confirmNoWifi);

    // The given view, not the bound MediaView, is passed as the clicked view.
    com.qq.e.comm.plugin.report.click.AdClickHelper.handleClick(view, clickInfo, clickTrackInfo, clickAction);
  }

  /**
   * Equality depends only on appId, so two non-app ads, which both keep "-1", compare equal.
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof AdType))
      return false;
    AdType other = (AdType) obj;
    if (appId == null) {
      if (other.appId != null)
        return false;
    } else if (!appId.equals(other.appId))
      return false;
    return true;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((appId == null) ? 0 : appId.hashCode());
    return result;
  }
}
