/*
 * Shared entry point for file transfers. Downloads go into one DownloadManager queue at high
 * priority. Uploads are handed to UploadService with a notification and up to three retries.
 * Upload result listeners are kept in a map keyed by upload id, which other code reads through
 * getUploadCallback and clears through removeUploadCallback. Download results reach a Volley
 * listener through DownloadResponseCallback, either as the target path or as "fail".
 */
package co.zalravel.tool.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.zalravel.api.BaseApi2;
import co.zalravel.tool.file.download.DownloadCallback;
import co.zalravel.tool.file.download.DownloadManager;
import co.zalravel.tool.file.download.DownloadRequest;
import co.zalravel.tool.file.upload.UploadRequest;
import co.zalravel.tool.file.upload.UploadService;
import co.zalravel.ui.activity.NewMainActivity;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class FileTransferManager {
    /**
     * Used by both the outer class and the inner download callback when logging.
     */
    public String TAG = FileTransferManager.class.getSimpleName();
    private DownloadManager downloadManager;
    private static FileTransferManager instance;
    /**
     * Keyed by uploadId. An entry stays until removeUploadCallback is called, and while it stays,
     * startUpload ignores new uploads with that id.
     */
    private Map<String, Response.Listener<String>> uploadCallbacks;

    /**
     * Created lazily on the first call. It is synchronized so that concurrent first calls still
     * build only one instance.
     */
    public synchronized static FileTransferManager getInstance() {
        if (instance == null) {
            instance = new FileTransferManager();
        }
        return instance;
    }

    private FileTransferManager() {
        downloadManager = new DownloadManager(4);
        uploadCallbacks = new HashMap<>();
    }

    public int enqueueDownload(String requestId, String fileUrl, String filePath,
                               Response.Listener<String> responseCallback) {
        Uri uri = Uri.parse(fileUrl);
        Uri destinationURI = Uri.parse(filePath);
        // Only the path part is kept and the scheme is dropped, so the listener gets a plain file
        // path.
        DownloadResponseCallback callback = new DownloadResponseCallback(responseCallback, destinationURI.getPath());
        DownloadRequest downloadRequest = new DownloadRequest(uri)
                .setDestinationUri(destinationURI)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadCallback(callback);
        Log.d(TAG, "download requestId : " + requestId);
        return downloadManager.add(downloadRequest, requestId);
    }

    /**
     * Queues the download the same way, but the caller's DownloadCallback receives the raw
     * complete, failed and progress events.
     */
    public int enqueueDownload(String requestId, String fileUrl, String filePath,
                               DownloadCallback callback) {
        Uri uri = Uri.parse(fileUrl);
        Uri destinationURI = Uri.parse(filePath);
        DownloadRequest downloadRequest = new DownloadRequest(uri)
                .setDestinationUri(destinationURI)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadCallback(callback);
        Log.d(TAG, "download requestId : " + requestId);
        return downloadManager.add(downloadRequest, requestId);
    }

    /**
     * body must not be null, because its entries are read before the try block.
     */
    public void startUpload(Context context, String filePath, String uploadId, String httpUrl, HashMap<String, String> body, final Response.Listener<String> responseListener) {
        final UploadRequest request = new UploadRequest(context, uploadId, httpUrl);
        request.addFileToUpload(filePath, "file", uploadId,
                null
        );
        for (Map.Entry<String, String> entry : body.entrySet()) {
            request.addParameter(entry.getKey(), entry.getValue());
        }
        request
                .setNotificationConfig(android.R.drawable.ic_menu_upload, "Voice message",
                        "Sending...",
                        "Sent",
                        "Could not be sent", false, false
                );
        request.setNotificationClickIntent(new Intent(context, NewMainActivity.class));
        request.setMaxRetries(3);
        try {
            Log.d(BaseApi2.tag, "===============[UPLOAD REQUEST]\n"
                    + "url: " + httpUrl + "\n"
                    + "uploadId: " + uploadId + "\n"
                    + "body: " + body.toString() + "\n"
                    + "===============");
            // A duplicate uploadId that is still registered is skipped silently: no upload starts
            // and the new listener is never called.
            if (!uploadCallbacks.containsKey(uploadId)) {
                UploadService.startUpload(request);
                // The listener is registered only after startUpload returns. If starting throws,
                // no entry is left behind and the same id can be tried again.
                uploadCallbacks.put(uploadId, responseListener);
            }
        } catch (Exception exc) {
            Log.e("AndroidUploadService", exc.getLocalizedMessage(), exc);
            if (responseListener != null) {
                // An upload's failure is an empty answer on the main thread, as UploadService gives it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        responseListener.onResponse("");
                    }
                });
            }
        }
    }

    /**
     * Returns null for an id that is unknown or already removed.
     */
    public Response.Listener<String> getUploadCallback(String uploadId) {
        return uploadCallbacks.get(uploadId);
    }

    public void removeUploadCallback(String uploadId) {
        uploadCallbacks.remove(uploadId);
    }

    /**
     * Inner, non-static class, so it logs with the manager's TAG.
     */
    public class DownloadResponseCallback implements DownloadCallback {
        private Response.Listener<String> responseCallback;
        private String targetPath;

        public DownloadResponseCallback(Response.Listener<String> responseCallback, String targetPath) {
            this.responseCallback = responseCallback;
            this.targetPath = targetPath;
        }

        @Override
        public void onDownloadComplete(int id) {
            Log.d(TAG, "onDownloadComplete id : " + id);
            // A null listener is allowed; the event is then only logged.
            if (responseCallback != null) {
                responseCallback.onResponse(targetPath);
            }
        }

        @Override
        public void onDownloadFailed(int id, int errorCode, String errorMessage) {
            Log.d(TAG, "onDownloadFailed id : " + id + " errorCode : " + errorCode + " errorMessage : " + errorMessage);
            if (responseCallback != null) {
                // Failure uses the same channel as success, so listeners must compare against
                // "fail" to tell the two apart.
                responseCallback.onResponse("fail");
            }
        }

        @Override
        public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
            // Progress is only logged and never forwarded to the listener.
            Log.d(TAG, "onProgress id : " + id + " totalBytes : " + totalBytes + " downloadedBytes : " + downloadedBytes + " progress : " + progress);
        }
    }
}
