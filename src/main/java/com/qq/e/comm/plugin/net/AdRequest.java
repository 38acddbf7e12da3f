package com.qq.e.comm.plugin.net;

import android.net.Uri;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.ad.AdDataUtil;
import com.qq.e.comm.plugin.ad.AdType;
import com.qq.e.comm.plugin.error.AdError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One ad request: the signed request key, the ad type and the placement. Reports use it too.
 */
public final class AdRequest {
    /** The host setting that holds the ad server's address. */
    public static final String AD_SERVER_SETTING = "adServer";

    /**
     * Sent as "key" with the ad request and with every report.
     */
    public final String requestKey;
    public final AdType adType;
    public final String posId;

    public AdRequest(String requestKey, AdType adType, String posId) {
        this.requestKey = requestKey;
        this.adType = adType;
        this.posId = posId;
    }

    /**
     * Asks the ad server for ads off the main thread. The JSON answer goes to onSuccess; an
     * unreachable server, an HTTP error or an answer that is not JSON goes to onFailure.
     */
    public static void load(final AdDataUtil dataUtil, final AdRequest request, final AdRequestCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String server = GDTADManager.getInstance().getSM().getString(AD_SERVER_SETTING);
                String url = dataUtil.appendTo(Uri.parse(server + "/ads").buildUpon())
                        .appendQueryParameter("key", request.requestKey).toString();
                JSONObject response;
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // get() returns error answers too, so the status is checked here.
                    int status = ClickUrlReporter.get(url, body);
                    if (status / 100 != 2) {
                        callback.onFailure(new AdError(AdError.SERVER_ERROR, "HTTP " + status));
                        return;
                    }
                    // The body is decoded as UTF-8. Anything that is not a JSON object ends as
                    // DATA_ERROR.
                    response = new JSONObject(body.toString("UTF-8"));
                } catch (IOException e) {
                    callback.onFailure(new AdError(AdError.NETWORK_ERROR, e.toString()));
                    return;
                } catch (JSONException e) {
                    callback.onFailure(new AdError(AdError.DATA_ERROR, e.toString()));
                    return;
                }
                // onSuccess is called outside the try, so an exception thrown by the callback is
                // never reported to onFailure as well.
                callback.onSuccess(response);
            }
        }).start();
    }
}
