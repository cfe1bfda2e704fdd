/*
 * Fetches a short text body over HTTP off the main thread and hands it back on the main thread.
 * The constructor reads the address and starts a thread that runs download, and that thread passes
 * the result, trimmed text or null, to deliver. deliver posts the callback through a Handler bound
 * to the main Looper. Nothing is cached or retried, and each new instance makes exactly one
 * request.
 */
package app.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads the text at the site_address string resource on a background thread as soon as it is
 * created. The callback runs on the main thread with the trimmed body, or null on any failure.
 */
public class SiteDownloader {
    private final SiteCallback callback;
    /**
     * Bound to the main Looper whatever thread builds the downloader, so posts from the worker
     * thread run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SiteDownloader(Context context, SiteCallback callback) {
        this.callback = callback;
        final String address = context.getString(com.bralaria.painelled.R.string.site_address);
        // The fetch starts inside the constructor, which is why callback is assigned first.
        new Thread(() -> deliver(download(address))).start();
    }

    private static String download(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status other than 200, including redirects or 204, yields null rather than a
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void deliver(String body) {
        mainHandler.post(() -> callback.onSiteDownloaded(body));
    }
}
