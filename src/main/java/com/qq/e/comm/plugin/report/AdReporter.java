/*
 * Sends exposure and video reports as GETs to the ad's apurl, each tagged with a report kind and
 * the request's posid, key and ad type code. Each report runs on its own thread, and the callback
 * runs on that thread.
 */
package com.qq.e.comm.plugin.report;

import android.net.Uri;

import com.qq.e.comm.plugin.net.AdRequest;
import com.qq.e.comm.plugin.net.ClickUrlReporter;

import java.io.IOException;

/**
 * Exposure and video info reports: a GET of the ad's apurl with the values as query parameters,
 * sent off the main thread. A 2xx answer is success.
 */
public final class AdReporter {
    public interface ReportCallback {
        void onSuccess();

        void onError();
    }

    public static void reportExposure(String apUrl, AdRequest req, ReportCallback callback) {
        send(Uri.parse(apUrl).buildUpon().appendQueryParameter("report", "exposure"), req, callback);
    }

    public static void reportVideoInfo(int adType, int replayMode, int videoStatus, int playedTime,
            int duration, String apUrl, AdRequest req, ReportCallback callback) {
        // mode carries the adType argument, and report=video marks the kind of report.
        send(Uri.parse(apUrl).buildUpon().appendQueryParameter("report", "video")
                .appendQueryParameter("mode", String.valueOf(adType))
                .appendQueryParameter("replay", String.valueOf(replayMode))
                .appendQueryParameter("status", String.valueOf(videoStatus))
                .appendQueryParameter("playedtime", String.valueOf(playedTime))
                .appendQueryParameter("duration", String.valueOf(duration)), req, callback);
    }

    private static void send(Uri.Builder url, AdRequest req, final ReportCallback callback) {
        // The request's fields are appended after the report's own parameters.
        final String target = url.appendQueryParameter("posid", req.posId)
                .appendQueryParameter("key", req.requestKey)
                .appendQueryParameter("adtype", String.valueOf(req.adType.getValue())).toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                try {
                    status = ClickUrlReporter.get(target);
                } catch (IOException e) {
                    // -1 stands for a network failure; -1 / 100 is 0 in Java, so it takes the
                    // onError branch like any non-2xx status, e.g. 404 / 100 = 4.
                    status = -1;
                }
                if (status / 100 == 2) {
                    callback.onSuccess();
                } else {
                    callback.onError();
                }
            }
        }).start();
    }
}
