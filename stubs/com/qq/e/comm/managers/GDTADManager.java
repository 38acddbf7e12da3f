// Stand-in for the host SDK's manager: holds the app context, the app id, the device id and the
// settings (global ones such as the ad server address, and per-placement ones).
package com.qq.e.comm.managers;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

public class GDTADManager {
    private static final GDTADManager INSTANCE = new GDTADManager();

    private Context appContext;
    private final AppStatus appStatus = new AppStatus();
    private final DeviceStatus deviceStatus = new DeviceStatus();
    private final SM sm = new SM();

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initWith(Context context, String appId) {
        appContext = context.getApplicationContext();
        appStatus.appId = appId;
    }

    public Context getAppContext() {
        return appContext;
    }

    public AppStatus getAppStatus() {
        return appStatus;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public SM getSM() {
        return sm;
    }

    public static class AppStatus {
        private String appId;

        public String getAPPID() {
            return appId;
        }
    }

    public class DeviceStatus {
        public String getDid() {
            String id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        }
    }

    /** Settings: "adServer" is the ad server's address; placement settings are kept per posId. */
    public static class SM {
        private final Map<String, Object> settings = new HashMap<>();

        public synchronized void setDEVCodeSetting(String key, Object value) {
            settings.put(key, value);
        }

        public synchronized void setDEVCodeSetting(String key, Object value, String posId) {
            settings.put(posId + "/" + key, value);
        }

        public synchronized String getString(String key) {
            Object value = settings.get(key);
            return value == null ? null : value.toString();
        }

        public synchronized int getIntegerForPlacement(String key, String posId, int defaultValue) {
            Object value = settings.get(posId + "/" + key);
            return value instanceof Integer ? (Integer) value : defaultValue;
        }
    }
}
