/*
 * Loads native media ads for one placement and reports them to an ADListener. The constructor
 * derives a signed request key once from the app id, the placement id and the device id. loadAd
 * checks the count, then builds an AdRequest and AdDataUtil request parameters and hands both to
 * AdRequest.load. The success callback turns data.<posId>.list into AdType wrappers, dropping some
 * app ads. Either callback then posts an AdListNotifier or an AdErrorNotifier to the main looper,
 * so the listener always runs on the UI thread.
 */
package com.qq.e.comm.plugin.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.comm.adevent.ADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.pi.NVADI;
import com.qq.e.comm.plugin.ad.AdDataUtil;
import com.qq.e.comm.plugin.error.AdError;
import com.qq.e.comm.plugin.net.AdRequest;
import com.qq.e.comm.plugin.net.AdRequestCallback;
import com.qq.e.comm.plugin.urlutil.UrlSigner;
import com.qq.e.comm.util.GDTLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeMediaAD implements NVADI {
    /**
     * Only stored and returned here; the default is 0.
     */
    private int browserType = 0;
    /**
     * Package-visible so AdErrorNotifier and AdListNotifier can read it from their run methods.
     */
    final ADListener listener;
    private final String posId;
    private final String requestKey;

    public NativeMediaAD(Context context, String appId, String posId, ADListener listener) {
        this.posId = posId;
        this.listener = listener;
        // Computed once, so every loadAd call on this object reuses the same key.
        this.requestKey = UrlSigner.sign(appId, posId, GDTADManager.getInstance().getDeviceStatus().getDid());
    }

    public final int getBrowserType() {
        return this.browserType;
    }

    public final ADListener getListener() {
        return this.listener;
    }

    public final String getPosId() {
        return this.posId;
    }

    public final String getRequestKey() {
        return this.requestKey;
    }

    public final void loadAd(int count) {
        // A count outside 1 to 30 is only logged: no request is made and the listener gets no
        // event at all.
        if (count <= 0 || count > 30) {
            GDTLogger.e("Invalid count while loading GDTNativeMediaAD.Please Between 1 to 30");
            return;
        }
        AdRequest adRequest = new AdRequest(this.requestKey, com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD, this.posId);
        AdDataUtil dataUtil = new AdDataUtil();
        dataUtil.setPosId(this.posId);
        dataUtil.setRequestType(1);
        if (count <= 0) {
            count = 1;
        }
        dataUtil.setAdCount(count);
        dataUtil.setSupportType(2);
        dataUtil.setAdTypeCode(com.qq.e.comm.plugin.ad.AdType.NATIVEMEDIAAD.getValue());
        AdRequest.load(dataUtil, adRequest, new AdRequestCallback() {
            public final void onFailure(AdError adError) {
                GDTLogger.w("LoadGDTNativeMediaADFail", adError);
                // Only the numeric error code reaches the listener; the AdError itself is only
                // logged.
                new Handler(Looper.getMainLooper()).post(new AdErrorNotifier(NativeMediaAD.this, adError.getErrorCode()));
            }

            public final void onSuccess(JSONObject response) {
                GDTLogger.d("LoadGDTNativeMediaADResponse:" + response.toString());
                List adList = new ArrayList();
                // If data, the posId entry or list is missing, adList stays empty, and that empty
                // list is still posted as a success event.
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONObject placement = data.optJSONObject(posId);
                    if (placement != null) {
                        JSONArray list = placement.optJSONArray("list");
                        if (list != null) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject item = list.optJSONObject(i);
                                if (AdDataUtil.isAppAd(item)) {
                                    boolean installed = AdDataUtil.isInstalled(AdDataUtil.getAppAdInfo(item).getStatus());
                                    // For example, an installed app with reltarget 1 is dropped,
                                    // and so is an uninstalled app with reltarget 2, while
                                    // reltarget 0 is kept in both cases.
                                    int relTarget = item.optInt("reltarget");
                                    // app ads whose reltarget does not fit the install state are skipped
                                    if ((!installed || relTarget != 1) && (installed || relTarget != 2)) {
                                        adList.add(new com.qq.e.comm.plugin.nativead.AdType(NativeMediaAD.this, item));
                                    }
                                } else {
                                    adList.add(new com.qq.e.comm.plugin.nativead.AdType(NativeMediaAD.this, item));
                                }
                            }
                        }
                    }
                }
                // Posting through a main-looper Handler runs the listener on the UI thread,
                // whatever thread delivers this callback.
                new Handler(Looper.getMainLooper()).post(new AdListNotifier(NativeMediaAD.this, adList));
            }
        });
    }

    public final void setBrowserType(int type) {
        this.browserType = type;
    }

    public final void setDownAPPConfirmPolicy(DownAPPConfirmPolicy policy) {
        // The policy is saved as the "download_confirm" developer setting for this placement and
        // is not kept on this object.
        GDTADManager.getInstance().getSM().setDEVCodeSetting("download_confirm", Integer.valueOf(policy.value()), this.posId);
    }
}
