package app.panel;

/**
 * Receives the result of a SiteDownloader on the main thread: the trimmed body, or null on
 * failure.
 */
public interface SiteCallback {
    void onSiteDownloaded(String body);
}
