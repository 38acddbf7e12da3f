/*
 * Checks what clicking a loaded ad does. Web ads open their landing URL in an in-app WebView
 * dialog, or, with browser type 2, through an ACTION_VIEW intent. An app ad whose app is installed
 * launches it. Other app ads download from the ad server, after a confirm dialog when the
 * placement's policy and the network type call for one. Download status reaches DownloadManager
 * listeners, the ad itself and the loader's event list. The MediaController's end-panel buttons
 * start downloads too, and server hits count every download started.
 */
package com.qq.e.comm.plugin.nativead;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.plugin.download.DownloadManager;
import com.qq.e.comm.plugin.o.mediacontroller.MediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ClickTest extends AdTestBase {

    @Test
    public void webAdOpensItsClickUrlInTheInAppOrTheSystemBrowser() {
        // Index 3 of the four example ads is the web ad.
        AdType ad = load(4).get(3);
        // A click with a null view shows no dialog.
        ad.onClicked(null);
        assertNull(ShadowDialog.getLatestDialog());
        ad.onClicked(new View(activity));
        // A new loader for the same placement yields the same request key, because the key is
        // signed from app id, posId and device id only.
        String url = server.address() + "/landing?ad=sale&posid=" + POS_ID + "&adthreadid="
                + loader().getRequestKey() + "&acttype=0";
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The in-app browser dialog holds the WebView as the first child of its content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        NativeMediaAD sysBrowser = loader();
        // With browser type 2 the same web ad leaves the app through an intent instead of a
        // dialog.
        sysBrowser.setBrowserType(2);
        load(sysBrowser, 4).get(3).onClicked(new View(activity));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void installedAppAdOpensTheApp() throws Exception {
        ComponentName main = new ComponentName("com.example.puzzle", "com.example.puzzle.Main");
        // A launcher filter on the package's activity lets the package manager resolve a launch
        // intent for com.example.puzzle.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        load(3).get(2).onClicked(new View(activity));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        // Gives any background download time to reach the server before the test checks that none
        // did.
        Thread.sleep(300);
        assertEquals(0, hits("/download").size());
    }

    @Test
    public void downloadIsConfirmedFirstWhenThePolicySaysSoForTheNetwork() {
        AdType ad = load(3).get(2);
        // policy, Wi-Fi, asks
        int[][] cases = {{0, 1, 0}, {0, 0, 1}, {1, 1, 1}, {2, 0, 0}};
        // Keeps the last dialog shown, so that one can be confirmed after the loop.
        AlertDialog asked = null;
        for (int[] c : cases) {
            // The policy is set on a new loader, yet it governs the ad loaded earlier, because it
            // is stored per placement. Each case picks the policy by its ordinal.
            loader().setDownAPPConfirmPolicy(DownAPPConfirmPolicy.values()[c[0]]);
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    c[1] == 1 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                    NetworkInfo.State.CONNECTED));
            // Reset so that a click showing no dialog leaves getLatestAlertDialog null, instead of
            // returning the previous case's dialog.
            ShadowAlertDialog.reset();
            ad.onClicked(new View(activity));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Trace: {0,1,0} is the first policy on Wi-Fi, with no dialog, so the download starts.
            // {0,0,1} is the same policy on mobile, which asks. {1,1,1} asks even on Wi-Fi, and
            // {2,0,0} does not ask on mobile.
            assertEquals("case " + c[0] + "/" + c[1], c[2] == 1, dialog != null && dialog.isShowing());
            asked = dialog != null ? dialog : asked;
        }
        // The two cases without a dialog have each started one download.
        waitFor(() -> hits("/download").size() == 2);
        // Confirming the last dialog starts the third download; dialogs left unanswered start
        // none.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> hits("/download").size() == 3);
        assertTrue(hits("/download").get(0).startsWith("/download/puzzle.apk?posid=" + POS_ID + "&adthreadid="));
        assertTrue(hits("/download").get(0).endsWith("&acttype=1"));
    }

    @Test
    public void downloadStatusReachesListenersAndTheAdThenFailsWhenTheServerIsGone() {
        loader().setDownAPPConfirmPolicy(DownAPPConfirmPolicy.NOConfirm);
        AdType ad = load(3).get(2);
        List<Integer> statuses = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        // The listener registered under "1002" hears each status change and its percent.
        DownloadManager.getInstance().addListener("1002", (packageName, status, percent, len) -> {
            statuses.add(status);
            progress.add(percent);
        });
        ad.onClicked(new View(activity));
        waitFor(() -> ad.getAPPStatus() == DownloadManager.DOWNLOADED);
        assertEquals(100, ad.getProgress());
        // The finished file sits in the cache directory, named after the package, with the 65536
        // bytes served.
        assertEquals(65536, new File(app.getCacheDir(), "com.example.puzzle.apk").length());
        assertEquals(DownloadManager.DOWNLOADING, (int) statuses.get(0));
        assertTrue(progress.get(0) < 100);
        assertEquals(DownloadManager.DOWNLOADED, (int) statuses.get(statuses.size() - 1));
        // Runs the main looper so the loader's download event, posted there, reaches events.
        idle(0);
        {
            // Type 3 is the event the loader sent for the finished download; its parameter is the
            // ad object itself.
            assertEquals(3, events.get(events.size() - 1).getType());
            assertSame(ad, events.get(events.size() - 1).getParas()[0]);
            assertTrue(onMain.stream().allMatch(b -> b));
        }

        // With the server gone, a second click ends in FAILED instead of DOWNLOADED.
        server.stop();
        ad.onClicked(new View(activity));
        waitFor(() -> ad.getAPPStatus() == DownloadManager.FAILED);
    }

    @Test
    public void endPanelButtonsClickTheAdAndReplayClicksWithActionTypeFortyFive() {
        // NOConfirm keeps a confirm dialog from holding back the downloads, whatever network the
        // test reports.
        loader().setDownAPPConfirmPolicy(DownAPPConfirmPolicy.NOConfirm);
        AdType ad = load(2).get(1);
        MediaController controller = controller(bind(ad, true, 200));
        ad.play();
        // The 10 s video plays to its end, which shows the end panel holding views 10 and 9.
        idle(10000);
        controller.findViewById(10).performClick();
        controller.findViewById(9).performClick();
        // Each of the two clicks sends its own request for city.apk, so the test waits for two.
        waitFor(() -> hits("/download/city.apk").size() == 2);
        // The two end-panel clicks arrive with acttype=1 and acttype=45.
        assertTrue(hits("/download").get(0).endsWith("&acttype=1"));
        assertTrue(hits("/download").get(1).endsWith("&acttype=45"));
        assertEquals(asList("onVideoReady", "onVideoStart", "onVideoComplete", "onADButtonClicked", "onVideoStart",
                "onReplayButtonClicked"), media);
    }
}
