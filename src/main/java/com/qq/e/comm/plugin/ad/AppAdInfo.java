package com.qq.e.comm.plugin.ad;

import com.qq.e.comm.plugin.apk.ConfigManager;

import org.json.JSONObject;

/**
 * The "app" object of an app ad: app id, package name, score, price and download count.
 */
public final class AppAdInfo {
    /**
     * This is never checked for null, so an AppAdInfo built on a missing "app" object fails in
     * every getter.
     */
    private final JSONObject app;

    AppAdInfo(JSONObject app) {
        this.app = app;
    }

    public String getAppId() {
        return app.optString("appid");
    }

    public int getScore() {
        return app.optInt("score");
    }

    public double getPrice() {
        // A missing price reads as 0. Score and download count also read as 0 when missing.
        return app.optDouble("price", 0);
    }

    public long getDownloadCount() {
        return app.optLong("downloadcount");
    }

    /** Whether the app is installed on this device now, as a ConfigManager status. */
    public int getStatus() {
        // Asked anew on every call, so the answer follows installs and uninstalls made after the
        // ad loaded.
        return ConfigManager.getInstance().getAppStatus(app.optString("packagename"));
    }
}
