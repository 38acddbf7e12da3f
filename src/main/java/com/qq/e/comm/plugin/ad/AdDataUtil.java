package com.qq.e.comm.plugin.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.apk.ConfigManager;

import org.json.JSONObject;

/**
 * Reads ad JSON and holds the fields of one ad request.
 */
public final class AdDataUtil {
    /** The host's full-screen ad activity, which the app's manifest declares when it shows them. */
    private static final String AD_ACTIVITY = "com.qq.e.ads.ADActivity";

    /**
     * These are written by the setters and read only by appendTo, which sends them as they stand.
     */
    private String posId;
    private int requestType;
    private int adCount;
    private int supportType;
    private int adTypeCode;

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public void setSupportType(int supportType) {
        this.supportType = supportType;
    }

    public void setAdTypeCode(int adTypeCode) {
        this.adTypeCode = adTypeCode;
    }

    /** Adds the request fields to the ad request's url. */
    public Uri.Builder appendTo(Uri.Builder url) {
        // For example, posid 8020001 and count 10 add
        // "posid=8020001&count=10&reqtype=…&supporttype=…&adtype=…" to the url.
        return url.appendQueryParameter("posid", posId)
                .appendQueryParameter("count", String.valueOf(adCount))
                .appendQueryParameter("reqtype", String.valueOf(requestType))
                .appendQueryParameter("supporttype", String.valueOf(supportType))
                .appendQueryParameter("adtype", String.valueOf(adTypeCode));
    }

    /** An app ad carries an "app" object; anything else, null included, is a web ad. */
    public static boolean isAppAd(JSONObject ad) {
        return ad != null && ad.optJSONObject("app") != null;
    }

    public static AppAdInfo getAppAdInfo(JSONObject ad) {
        // The "app" object is null for a web ad, and each AppAdInfo getter would then throw. Call
        // this only after isAppAd returns true.
        return new AppAdInfo(ad.optJSONObject("app"));
    }

    public static boolean isInstalled(int appStatus) {
        // Only ConfigManager.INSTALLED counts. Any other status is not installed.
        return appStatus == ConfigManager.INSTALLED;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. For example, 100 dp at density 2.5 gives 250 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The host's ad activity when the app's manifest declares it, else null. */
    public static String getADActivityClassName() {
        // Needs GDTADManager to hold the app context already, or there is no context to ask.
        Context context = GDTADManager.getInstance().getAppContext();
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, AD_ACTIVITY), 0);
            return AD_ACTIVITY;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
