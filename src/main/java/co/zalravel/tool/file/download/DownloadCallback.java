package co.zalravel.tool.file.download;

/**
 * Events of one download, delivered on the main thread. id is the one DownloadManager.add returned.
 */
public interface DownloadCallback {

    void onDownloadComplete(int id);

    /**
     * errorCode is the HTTP status of a refused request, or one of the DownloadManager.ERROR_ codes.
     */
    void onDownloadFailed(int id, int errorCode, String errorMessage);

    /**
     * progress is the percentage done; totalBytes is -1 when the server sends no length.
     */
    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
