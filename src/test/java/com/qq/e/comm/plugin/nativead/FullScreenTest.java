/*
 * Drives the full-screen path. Clicking view 3 of the feed controller starts ADActivity with the
 * ad's fields as extras, and open builds that activity from the intent and gives its video a
 * 470×320 surface. The host's root holds the video at index 0, a controller at 1, a close view at
 * 2 and an action button at 3. The tests check the extras, the layout, the action text for each
 * kind of ad, closing, and the video reports, which here carry mode=1. webView reads the in-app
 * browser dialog that action clicks open.
 */
package com.qq.e.comm.plugin.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.qq.e.ads.ADActivity;
import com.qq.e.comm.plugin.o.mediacontroller.MediaController;
import com.qq.e.comm.plugin.o.mediacontroller.PlaybackEvents;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FullScreenTest extends AdTestBase {

    /** The intent that the feed controller's full-screen button starts. */
    private Intent fullScreenIntent(AdType ad) {
        // bind gives the feed video its surface first; view 3 of the feed controller is the
        // full-screen button.
        controller(bind(ad, true, 200)).findViewById(3).performClick();
        // This is null when nothing was started, as in the last part of the first test.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The host activity started with the intent, its video given a surface; returns its root. */
    private ViewGroup open(Intent intent) {
        ADActivity activity = Robolectric.buildActivity(ADActivity.class, intent).setup().get();
        // The host's content view holds a single ViewGroup, whose children the tests index.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((PlaybackEvents) root.getChildAt(0)).onSurfaceTextureAvailable(new SurfaceTexture(0), 470, 320);
        idle(0);
        return root;
    }

    private static ADActivity activityOf(View root) {
        // The root was inflated with the host activity as its context.
        return (ADActivity) root.getContext();
    }

    @Test
    public void fullScreenButtonStartsTheDeclaredHostActivityWithTheAdsExtras() throws Exception {
        // Index 1 is the city ad, a video ad that is also an app ad.
        AdType ad = load(2).get(1);
        Intent intent = fullScreenIntent(ad);
        assertEquals("com.qq.e.ads.ADActivity", intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals("nativeVideoAD", extras.getString("gdt_activity_delegate_name"));
        assertEquals(APP_ID, extras.getString("appid"));
        assertEquals(server.address() + "/video/city.mp4", extras.getString("videourl"));
        assertEquals(server.address() + "/ap?ad=city", extras.getString("apurl"));
        // City has no custom ping URL, so the extra is an empty string rather than absent.
        assertEquals("", extras.getString("customizedpingurl"));
        assertTrue(extras.getBoolean("mute"));
        assertEquals(server.address() + "/download/city.apk", extras.getString("clickURL"));
        // adInfo carries the ad's JSON, whose app object holds the app id.
        assertEquals("1001", new JSONObject(extras.getString("adInfo")).getJSONObject("app").getString("appid"));
        assertEquals(1, extras.getInt("acttype"));
        assertEquals("InnerBrowser", extras.getString("browerType"));
        // With no policy set, only confirmNoWifi is true among the three confirm flags.
        assertFalse(extras.getBoolean("confirm") || extras.getBoolean("confirmWifi"));
        assertTrue(extras.getBoolean("confirmNoWifi"));
        assertEquals(loader().getRequestKey(), extras.getString("adThradID"));
        assertEquals(1, extras.getInt("adType"));
        assertEquals(POS_ID, extras.getString("posID"));

        // Once ADActivity is no longer declared, the full-screen button starts nothing.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, ADActivity.class));
        controller(bind(ad, true, 200)).findViewById(3).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hostActivityShowsTheVideoWithLargeControlsAndPlaysItMutedInLandscape() {
        ViewGroup root = open(fullScreenIntent(load(2).get(1)));
        PlaybackEvents video = (PlaybackEvents) root.getChildAt(0);
        MediaController controller = (MediaController) root.getChildAt(1);
        // The view at index 2, the close view, carries id 1.
        assertEquals(1, root.getChildAt(2).getId());
        // In the host, the controller's play/pause view, id 1, is 48 px wide.
        assertEquals(48, controller.findViewById(1).getLayoutParams().width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activityOf(root).getRequestedOrientation());
        assertTrue(video.isPlaying());
        assertTrue(video.isMuted());
        // Muting shows as a left volume of zero on the newest player, the host's.
        assertEquals(0f, players.get(players.size() - 1).getLeftVolume(), 0);
    }

    @Test
    public void actionButtonTextFollowsTheKindOfAd() {
        List<AdType> ads = load(2);
        // Index 0 is a video ad with no app; index 1 is an app ad whose package is not installed
        // yet.
        assertEquals("查看详情", ((TextView) open(fullScreenIntent(ads.get(0))).getChildAt(3)).getText());
        assertEquals("免费下载", ((TextView) open(fullScreenIntent(ads.get(1))).getChildAt(3)).getText());
        PackageInfo city = new PackageInfo();
        city.packageName = "com.example.city";
        shadowOf(app.getPackageManager()).installPackage(city);
        // After com.example.city is installed, the same ad gets a third label. Each open builds a
        // new activity, so the text is read fresh.
        assertEquals("立即打开", ((TextView) open(fullScreenIntent(ads.get(1))).getChildAt(3)).getText());
    }

    @Test
    public void closeAndTheControllersExitButtonFinishTheActivity() {
        Intent intent = fullScreenIntent(load(1).get(0));
        ViewGroup root = open(intent);
        // The close view finishes the host; the intent is opened again for the second check.
        root.getChildAt(2).performClick();
        assertTrue(activityOf(root).isFinishing());
        root = open(intent);
        // In the host, the controller's view 3 exits instead of going full screen.
        root.getChildAt(1).findViewById(3).performClick();
        assertTrue(activityOf(root).isFinishing());
    }

    @Test
    public void playbackEventsDriveTheActionButtonClicksAndReports() {
        ViewGroup root = open(fullScreenIntent(load(1).get(0)));
        View action = root.getChildAt(3);
        MediaController controller = (MediaController) root.getChildAt(1);
        action.performClick();
        // Both browser loads use this URL and differ only in acttype.
        String click = server.address() + "/landing?ad=trail&posid=" + POS_ID + "&adthreadid=" + loader().getRequestKey();
        assertEquals(click + "&acttype=0", shadowOf(webView()).getLastLoadedUrl());

        // After 10 s the video has ended: the action button is hidden and one video report is
        // sent.
        idle(10000);
        assertEquals(View.INVISIBLE, action.getVisibility());
        waitFor(() -> hits("/ap?ad=trail&report=video").size() == 1);
        // The end panel's view 10 loads the same landing URL again, now with acttype=45.
        controller.findViewById(10).performClick();
        assertEquals(click + "&acttype=45", shadowOf(webView()).getLastLoadedUrl());
        // View 9 replays the video and shows the action button again.
        controller.findViewById(9).performClick();
        assertTrue(((PlaybackEvents) root.getChildAt(0)).isPlaying());
        assertEquals(View.VISIBLE, action.getVisibility());
        ((PlaybackEvents) root.getChildAt(0)).stop();
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        waitFor(() -> hits("/ap?ad=trail&report=video").size() == 3);
        List<String> reports = hits("/ap?ad=trail&report=video");
        // The first report, sent at completion, has replay=1, status=1 and the full 10000 ms
        // played. The later two have replay=2.
        assertTrue(reports.get(0).contains("mode=1&replay=1&status=1&playedtime=10000&duration=10000&"));
        assertTrue(reports.get(1).contains("mode=1&replay=2&status=3&"));
        assertTrue(reports.get(2).contains("mode=1&replay=2&status=3&"));
    }

    @Test
    public void extrasWhoseAdJsonDoesNotParseFinishTheActivity() {
        // The intent names the delegate and a video URL, but adInfo does not parse, so the host
        // finishes itself during setup.
        Intent intent = new Intent(app, ADActivity.class).putExtra("gdt_activity_delegate_name", "nativeVideoAD")
                .putExtra("videourl", server.address() + "/video/trail.mp4").putExtra("adInfo", "not json");
        assertTrue(Robolectric.buildActivity(ADActivity.class, intent).setup().get().isFinishing());
    }

    private static WebView webView() {
        // The newest dialog's content view holds the WebView as its first child.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }
}
