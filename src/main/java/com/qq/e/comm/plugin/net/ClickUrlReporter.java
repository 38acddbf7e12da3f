package com.qq.e.comm.plugin.net;

import com.qq.e.comm.util.GDTLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to tracking urls.
 */
public final class ClickUrlReporter {
    /** Sends a GET to url off the main thread and forgets it; a failure is only logged. */
    public static void ping(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any status, 4xx and 5xx included, is only logged. A failure never retries.
                    GDTLogger.d("ping " + url + ": HTTP " + get(url));
                } catch (IOException e) {
                    GDTLogger.e("ping " + url + " failed: " + e);
                }
            }
        }).start();
    }

    /** Sends a GET to url on this thread, reads the answer and returns its HTTP status. */
    public static int get(String url) throws IOException {
        return get(url, null);
    }

    /** As get(url), writing the answer's body to body unless body is null. */
    public static int get(String url, OutputStream body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            // A 4xx or 5xx body comes from the error stream, which may be null. In that case
            // nothing is read.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                // The body is read to its end even when it is thrown away.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (body != null) {
                        body.write(buffer, 0, n);
                    }
                }
                in.close();
            }
            // The status is returned whatever it is. Callers decide what counts as success.
            return status;
        } finally {
            connection.disconnect();
        }
    }
}
