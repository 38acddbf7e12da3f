/*
 * Covers loading. It checks the request the loader sends, how ads are built from the served JSON,
 * how reltarget filters app ads by install state, which failures reach the listener with which
 * code, the counts that are allowed, and where the confirm policy is stored. Results come back
 * through the event list that AdTestBase fills: type 2 carries the ads and type 1 an error code,
 * each on the main thread.
 */
package com.qq.e.comm.plugin.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.error.AdError;
import com.qq.e.comm.plugin.urlutil.UrlSigner;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativeMediaADTest extends AdTestBase {

    @Test
    public void loadSendsSignedRequestAndDeliversAdsInServerOrderOnMainThread() {
        List<AdType> ads = load(3);
        // The expected key is rebuilt with UrlSigner from the same three values, so this holds
        // only while the loader signs app id, posId and device id in that order.
        String key = UrlSigner.sign(APP_ID, POS_ID, GDTADManager.getInstance().getDeviceStatus().getDid());
        // count echoes the n passed to loadAd.
        assertEquals("/ads?posid=" + POS_ID + "&count=3&reqtype=1&supporttype=2&adtype=1&key=" + key,
                hits("/ads").get(0));
        assertEquals(2, events.get(0).getType());
        assertEquals(true, onMain.get(0));
        assertEquals(3, ads.size());
        assertEquals("Mountain trail video", ads.get(0).getTitle());
        assertEquals("City at night video", ads.get(1).getTitle());
        assertEquals("Puzzle game", ads.get(2).getTitle());
    }

    @Test
    public void adsReadTheirJson() {
        List<AdType> ads = load(4);
        AdType video = ads.get(0);
        AdType appVideo = ads.get(1);
        AdType app = ads.get(2);
        assertEquals("A video ad that plays with sound.", video.getDesc());
        assertEquals(server.address() + "/img/trail.jpg", video.getImgUrl());
        assertEquals(server.address() + "/img/trail-icon.png", video.getIconUrl());
        assertTrue(video.isVideoAD());
        assertFalse(video.isAPP());
        assertTrue(appVideo.isVideoAD() && appVideo.isAPP());
        assertFalse(app.isVideoAD());
        assertEquals(5, app.getAPPScore());
        assertEquals(1.99, app.getAPPPrice(), 0.001);
        assertEquals(12000, app.getDownloadCount());
        assertEquals(0, app.getAPPStatus());
        // An ad with no app reports -1 for its score.
        assertEquals(-1, video.getAPPScore());
        // equality goes by app id alone
        assertEquals(video, ads.get(3));
        assertNotEquals(appVideo, app);
    }

    @Test
    public void appAdsWhoseReltargetDoesNotFitTheInstallStateAreLeftOut() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        JSONArray list = new JSONArray();
        String[][] cases = {{"com.example.installed", "1"}, {"com.example.installed", "2"},
            {"com.example.missing", "2"}, {"com.example.missing", "1"}, {"com.example.missing", "0"}};
        // Builds one ad per case, with txt as its title and app ids a0 to a4.
        for (int i = 0; i < cases.length; i++) {
            list.put(new JSONObject().put("txt", "ad" + i).put("reltarget", Integer.parseInt(cases[i][1]))
                    .put("app", new JSONObject().put("appid", "a" + i).put("packagename", cases[i][0])));
        }
        serve(list.toString());
        List<AdType> ads = load(5);
        // Trace: with com.example.installed present, ad0 (installed, 1) and ad2 (missing, 2) are
        // dropped, while ad1 (installed, 2), ad3 (missing, 1) and ad4 (missing, 0) stay, in server
        // order.
        assertEquals(3, ads.size());
        assertEquals("ad1", ads.get(0).getTitle());
        // The app of the kept ad is installed, so its status is 1, where adsReadTheirJson shows 0
        // for an app that is not installed.
        assertEquals(1, ads.get(0).getAPPStatus());
        assertEquals("ad3", ads.get(1).getTitle());
        assertEquals("ad4", ads.get(2).getTitle());
    }

    @Test
    public void failuresReachTheListenerAsEventOneWithTheirCode() throws Exception {
        // A server started on a file that does not exist answers with SERVER_ERROR.
        serve(new File("no-such-ads.json"));
        loader().loadAd(1);
        // The address is saved before the server is stopped, so the next setting can still point
        // at it.
        String address = server.address();
        waitFor(() -> events.size() == 1);
        // The same server at this path returns a body that does not parse, which gives DATA_ERROR.
        GDTADManager.getInstance().getSM().setDEVCodeSetting("adServer", address + "/not-json");
        loader().loadAd(1);
        waitFor(() -> events.size() == 2);
        // A stopped server gives NETWORK_ERROR.
        server.stop();
        loader().loadAd(1);
        waitFor(() -> events.size() == 3);
        int[] codes = {AdError.SERVER_ERROR, AdError.DATA_ERROR, AdError.NETWORK_ERROR};
        for (int i = 0; i < 3; i++) {
            assertEquals(1, events.get(i).getType());
            assertEquals(codes[i], events.get(i).getParas()[0]);
            assertEquals(true, onMain.get(i));
        }
    }

    @Test
    public void countsOutsideOneToThirtyOnlyLog() throws Exception {
        // Counts 0 and 31 send no request and call no listener. Only the request for 30 reaches
        // the server, so one event and one hit follow.
        loader().loadAd(0);
        loader().loadAd(31);
        loader().loadAd(30);
        waitFor(() -> events.size() == 1);
        assertEquals(1, hits("/ads").size());
        assertTrue(hits("/ads").get(0).contains("count=30"));
    }

    @Test
    public void confirmPolicyIsStoredPerPlacement() {
        loader().setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Always);
        // Always is stored as 1 under this posId, while another placement falls back to the -1
        // default.
        assertEquals(1, GDTADManager.getInstance().getSM().getIntegerForPlacement("download_confirm", POS_ID, -1));
        assertEquals(-1, GDTADManager.getInstance().getSM().getIntegerForPlacement("download_confirm", "other", -1));
    }
}
