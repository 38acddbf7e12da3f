// Stand-in for the host SDK's logger: writes to the Android log.
package com.qq.e.comm.util;

import android.util.Log;

public class GDTLogger {
    private static final String TAG = "GDTLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg, Object detail) {
        Log.w(TAG, msg + ": " + detail);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void report(String msg) {
        Log.e(TAG, "report: " + msg);
    }
}
