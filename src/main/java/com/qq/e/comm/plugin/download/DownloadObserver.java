package com.qq.e.comm.plugin.download;

/**
 * Observers of app downloads.
 */
public interface DownloadObserver {
    /**
     * Called on the download's own thread, never the main thread.
     */
    interface Listener {
        /** status is a DownloadManager status, progress a percentage, len the file's length. */
        void onStatusChanged(String packageName, int status, int progress, long len);
    }
}
