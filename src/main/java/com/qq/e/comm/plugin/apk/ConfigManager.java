/*
 * Answers whether a package is installed by asking the app context's PackageManager for its
 * package info; one shared instance serves all callers.
 */
package com.qq.e.comm.plugin.apk;

import android.content.pm.PackageManager;

import com.qq.e.comm.managers.GDTADManager;

/**
 * Tells whether an app is installed, asking the PackageManager.
 */
public final class ConfigManager {
    public static final int NOT_INSTALLED = 0;
    public static final int INSTALLED = 1;

    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * A NameNotFoundException means the package is absent, giving NOT_INSTALLED (0); a found
     * package gives INSTALLED (1).
     */
    public int getAppStatus(String packageName) {
        try {
            GDTADManager.getInstance().getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return NOT_INSTALLED;
        }
    }
}
