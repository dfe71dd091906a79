package miui.cloud.app;

import android.app.DownloadManager;

/**
 * Backward compatible adapter for {@code DownloadManager.forceDownload}.
 */
public class DownloadManagerAdapter {
    /**
     * Backward compatible method for {@code DownloadManager.forceDownload}.
     *
     * @param downloadManager object
     * @param ids             array of download ids
     */
    public static void forceDownloadIfSupport(DownloadManager downloadManager, long... ids) {
        // Forwards the ids unchanged to the platform call, with no version check or fallback.
        downloadManager.forceDownload(ids);
    }
}
