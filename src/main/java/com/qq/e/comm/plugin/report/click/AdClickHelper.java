/*
 * Turns a click on an ad into an action. It builds a tracked click url from the click, track and
 * action info, then opens that url for a web ad. For an app ad it launches the installed app, or
 * starts a download through DownloadManager, showing a confirm dialog first when the action asks
 * for one on the current network type.
 */
package com.qq.e.comm.plugin.report.click;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qq.e.comm.plugin.ad.AdDataUtil;
import com.qq.e.comm.plugin.ad.AdType;
import com.qq.e.comm.plugin.download.DownloadManager;
import com.qq.e.comm.util.GDTLogger;

import org.json.JSONObject;

/**
 * Handles a click on an ad: a web ad opens its click url in a browser; an app ad opens the
 * installed app, or downloads it, asking first when the confirm policy says so.
 */
public final class AdClickHelper {

    /**
     * InnerBrowser shows the page in a WebView inside a full-screen dialog; SysBrowser hands it to
     * another activity through ACTION_VIEW.
     */
    public enum BrowserType {
        InnerBrowser, SysBrowser;

        /** Reads a name that toString() gave; anything else is the in-app browser. */
        public static BrowserType parse(String name) {
            return SysBrowser.name().equals(name) ? SysBrowser : InnerBrowser;
        }
    }

    public static final class ClickInfo {
        /** The ad JSON. */
        public final JSONObject adInfo;
        public final String clickUrl;

        /** A null clickUrl stands for the ad's own click url. */
        public ClickInfo(JSONObject adInfo, String clickUrl) {
            this.adInfo = adInfo;
            // adInfo must not be null when clickUrl is null.
            this.clickUrl = clickUrl != null ? clickUrl : adInfo.optString("clickurl");
        }
    }

    public static final class ClickTrackInfo {
        public final String adThreadId;
        public final AdType adType;
        public final String posId;

        public ClickTrackInfo(String adThreadId, AdType adType, String posId) {
            this.adThreadId = adThreadId;
            this.adType = adType;
            this.posId = posId;
        }
    }

    public static final class ClickAction {
        /**
         * Unlike the other fields, actType is not final, so a caller may change it before
         * handleClick sends it as acttype.
         */
        public int actType;
        public final BrowserType browserType;
        public final boolean confirm;
        public final boolean confirmWifi;
        public final boolean confirmNoWifi;

        /** extra is not used here. */
        public ClickAction(int actType, BrowserType browserType, Object extra, boolean confirm,
                boolean confirmWifi, boolean confirmNoWifi) {
            this.actType = actType;
            this.browserType = browserType;
            this.confirm = confirm;
            this.confirmWifi = confirmWifi;
            this.confirmNoWifi = confirmNoWifi;
        }
    }

    /** The app id and package name of an app ad; null for a web ad. */
    public static Pair<String, String> getAppTarget(ClickInfo info) {
        if (!AdDataUtil.isAppAd(info.adInfo)) {
            return null;
        }
        // The app id comes through AppAdInfo, and the package name straight from the same "app"
        // object.
        return new Pair<>(AdDataUtil.getAppAdInfo(info.adInfo).getAppId(),
                info.adInfo.optJSONObject("app").optString("packagename"));
    }

    public static void handleClick(View view, ClickInfo info, ClickTrackInfo track, ClickAction action) {
        // The same tracked url serves as both the browser target and the download source.
        final String url = Uri.parse(info.clickUrl).buildUpon()
                .appendQueryParameter("posid", track.posId)
                .appendQueryParameter("adthreadid", track.adThreadId)
                .appendQueryParameter("acttype", String.valueOf(action.actType)).toString();
        Context context = view.getContext();
        final Pair<String, String> app = getAppTarget(info);
        if (app == null) {
            openUrl(context, url, action.browserType);
            return;
        }
        // A launch intent exists only for an installed package with a launcher activity, so its
        // presence decides between opening the app and downloading it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(app.second);
        if (launch != null) {
            GDTLogger.d("Opening installed app " + app.second);
            // NEW_TASK lets the start work from a context that is not an activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else if (isWifi(context) ? action.confirmWifi : action.confirmNoWifi) {
            new AlertDialog.Builder(context)
                    .setMessage("确定下载该应用吗？")
                    .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadManager.getInstance().download(app.first, app.second, url);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            DownloadManager.getInstance().download(app.first, app.second, url);
        }
    }

    private static void openUrl(Context context, String url, BrowserType browserType) {
        GDTLogger.d("Opening " + url + " in " + browserType);
        if (browserType == BrowserType.SysBrowser) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            WebView webView = new WebView(context);
            // Links followed in the page stay in this WebView.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
            // The full-screen theme without a title bar lets the WebView fill the screen over the
            // calling context.
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            dialog.show();
        }
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the result is false, so the confirmNoWifi flag applies.
        return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
