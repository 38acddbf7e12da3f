/*
 * Checks the reports the ad server receives. Exposure goes to /ap once per ad, plus a ping to the
 * ad's custom URL. Video reports fill playedtime and duration only once the player has prepared.
 * Releasing before preparation sends a report, but a stop at the first frame sends none.
 */
package com.qq.e.comm.plugin.nativead;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.qq.e.ads.nativ.MediaView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ReportTest extends AdTestBase {

    @Test
    public void exposureIsReportedOnceAndThenPingsTheCustomUrl() throws Exception {
        List<AdType> ads = load(4);
        ads.get(0).onExposured(activity.getWindow().getDecorView());
        // A second exposure of the same ad adds no hit; the sleep below gives any duplicate time
        // to arrive.
        ads.get(0).onExposured(activity.getWindow().getDecorView());
        ads.get(3).onExposured(activity.getWindow().getDecorView());
        // The two /ap hits are trail's and sale's exposures.
        waitFor(() -> hits("/ap").size() == 2 && hits("/ping").size() == 1);
        Thread.sleep(300);
        assertEquals(asList("/ap?ad=trail&report=exposure&posid=" + POS_ID + "&key=" + loader().getRequestKey()
                + "&adtype=1"), hits("/ap?ad=trail"));
        assertEquals(asList("/ping?ad=trail"), hits("/ping"));
        assertEquals(1, hits("/ap?ad=sale&report=exposure").size());
    }

    @Test
    public void videoReportsCarryPositionAndDurationOnlyWhenReady() {
        List<AdType> ads = load(2);
        bind(ads.get(0), true, 200);
        ads.get(0).play();
        idle(10000);
        waitFor(() -> hits("/ping?ad=trail").size() == 1);
        // Trail played to its end in the feed, reported with mode=2.
        assertTrue(hits("/ap?ad=trail").get(0).startsWith(
                "/ap?ad=trail&report=video&mode=2&replay=1&status=3&playedtime=10000&duration=10000&posid="));

        bind(ads.get(1), true, 200);
        ads.get(1).play();
        idle(4000);
        // City fails after 4 s, and its report carries zeros for playedtime and duration.
        players.get(1).invokeErrorListener(1, 0);
        waitFor(() -> hits("/ap?ad=city").size() == 1);
        assertTrue(hits("/ap?ad=city").get(0).startsWith(
                "/ap?ad=city&report=video&mode=2&replay=1&status=1&playedtime=0&duration=0&posid="));
    }

    @Test
    public void releaseBeforeAnyCallbackReportsButAFirstFrameStopDoesNot() throws Exception {
        // A 60 s preparation delay makes the release below happen before the player has prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 60000));
        List<AdType> ads = load(2);
        bind(ads.get(0), true, 200);
        ads.get(0).release();
        waitFor(() -> hits("/ap?ad=trail").size() == 1);
        assertTrue(hits("/ap?ad=trail").get(0).contains("&status=2&playedtime=0&duration=0&"));

        MediaView mediaView = bind(ads.get(1), true, 200);
        // After 60 s city has prepared. A top margin of 370 leaves 100 of its 200 px on the 470 px
        // screen, under half, so play stops at the first frame.
        idle(60000);
        ((FrameLayout.LayoutParams) mediaView.getLayoutParams()).topMargin = 370;
        mediaView.requestLayout();
        idle(0);
        ads.get(1).play();
        assertEquals(asList("onVideoReady", "onVideoStart", "onVideoStop"), media);
        // Gives any report time to arrive before the test checks that none did.
        Thread.sleep(300);
        assertEquals(0, hits("/ap?ad=city").size());
    }
}
