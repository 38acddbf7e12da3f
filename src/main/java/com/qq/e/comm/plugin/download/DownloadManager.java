/*
 * Downloads an app ad's file on a new thread per call and reports its status to the listeners
 * registered for that app id. Listeners sit in a map from app id to list, guarded by this object's
 * lock; notifyListeners copies the list under the lock and calls the listeners outside it, on the
 * download thread.
 */
package com.qq.e.comm.plugin.download;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.GDTLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads app ads' files and tells the listeners of each app id how a download goes.
 */
public final class DownloadManager {
    /**
     * Each status is a distinct power of two: 4, 8 and 16.
     */
    public static final int DOWNLOADING = 4;
    public static final int DOWNLOADED = 8;
    public static final int FAILED = 16;

    private static final DownloadManager INSTANCE = new DownloadManager();

    private final Map<String, List<DownloadObserver.Listener>> listeners = new HashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the app id's list on first use; adding the same listener twice makes it hear each
     * event twice.
     */
    public synchronized void addListener(String appId, DownloadObserver.Listener listener) {
        List<DownloadObserver.Listener> list = listeners.get(appId);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(appId, list);
        }
        list.add(listener);
    }

    /**
     * Removes one occurrence; an emptied list stays in the map.
     */
    public synchronized void removeListener(String appId, DownloadObserver.Listener listener) {
        List<DownloadObserver.Listener> list = listeners.get(appId);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Fetches url into the app's cache off the main thread. Listeners hear DOWNLOADING as the
     * percentage grows, then DOWNLOADED, or FAILED when the file can't be had.
     */
    public void download(final String appId, final String packageName, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is named after the package in the cache dir, so a second download of
                // the same package overwrites it.
                File file = new File(GDTADManager.getInstance().getAppContext().getCacheDir(), packageName + ".apk");
                // len stays -1 when the connection fails before the headers arrive, so a FAILED
                // report then carries -1.
                long len = -1;
                int progress = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // A non-2xx status is thrown as an IOException so it takes the same FAILED
                        // path as a network error.
                        if (connection.getResponseCode() / 100 != 2) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        len = connection.getContentLength();
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            long done = 0;
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                                done += n;
                                // The percentage is computed in long so that 100 * done cannot
                                // overflow; e.g. 8192 of 200000 bytes gives 4. With an unknown
                                // length (-1) it stays 0, and no DOWNLOADING event is sent.
                                int percent = len > 0 ? (int) (100 * done / len) : 0;
                                // Only a change in the whole percentage is reported, so a download
                                // sends at most about 100 DOWNLOADING events.
                                if (percent != progress) {
                                    progress = percent;
                                    notifyListeners(appId, packageName, DOWNLOADING, progress, len);
                                }
                            }
                        } finally {
                            out.close();
                            in.close();
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    GDTLogger.e("Download of " + packageName + " failed: " + e);
                    // Listeners learn the last percentage reached before the failure.
                    notifyListeners(appId, packageName, FAILED, progress, len);
                    return;
                }
                notifyListeners(appId, packageName, DOWNLOADED, 100, len);
            }
        }).start();
    }

    private void notifyListeners(String appId, String packageName, int status, int progress, long len) {
        List<DownloadObserver.Listener> list;
        synchronized (this) {
            // Copying under the lock lets a listener add or remove listeners from inside its
            // callback without disturbing this loop.
            list = listeners.containsKey(appId) ? new ArrayList<>(listeners.get(appId)) : new ArrayList<DownloadObserver.Listener>();
        }
        for (DownloadObserver.Listener listener : list) {
            listener.onStatusChanged(packageName, status, progress, len);
        }
    }
}
