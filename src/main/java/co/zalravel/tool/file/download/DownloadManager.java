package co.zalravel.tool.file.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Downloads files over HTTP on a fixed number of background threads. Each request is written to
 * its destination file and its callback hears, on the main thread, the progress and then either
 * completion or failure. A network error or timeout is retried as the request's RetryPolicy
 * allows.
 */
public class DownloadManager {
    public static final String TAG = DownloadManager.class.getSimpleName();

    /** The destination file could not be written. */
    public static final int ERROR_FILE_ERROR = 1001;
    /** The server could not be reached or stopped answering, and no retry was left. */
    public static final int ERROR_RETRY_LIMIT_EXCEEDED = 1002;

    private final PriorityBlockingQueue<DownloadRequest> queue = new PriorityBlockingQueue<DownloadRequest>();
    /** Download id of each request key that is queued or running. */
    private final Map<String, Integer> activeKeys = new HashMap<String, Integer>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int lastDownloadId;

    public DownloadManager(int threadPoolSize) {
        for (int i = 0; i < threadPoolSize; i++) {
            Thread dispatcher = new Thread(new Dispatcher(), "DownloadDispatcher-" + i);
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    /**
     * Queues the request and returns its download id. While a request with the same key is still
     * queued or running, the new one is dropped and the id of the earlier one is returned, so one
     * file is never written by two downloads at once.
     */
    public synchronized int add(DownloadRequest request, String requestKey) {
        Integer activeId = activeKeys.get(requestKey);
        if (activeId != null) {
            Log.d(TAG, "already downloading " + requestKey);
            return activeId;
        }
        lastDownloadId++;
        request.assign(lastDownloadId, requestKey, lastDownloadId);
        activeKeys.put(requestKey, lastDownloadId);
        queue.add(request);
        return lastDownloadId;
    }

    private synchronized void release(DownloadRequest request) {
        activeKeys.remove(request.getRequestKey());
    }

    private class Dispatcher implements Runnable {
        @Override
        public void run() {
            while (true) {
                DownloadRequest request;
                try {
                    request = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                download(request);
            }
        }
    }

    private void download(DownloadRequest request) {
        File file = new File(request.getDestinationUri().getPath());
        while (true) {
            HttpURLConnection connection = null;
            OutputStream output = null;
            try {
                int timeout = request.getRetryPolicy().getCurrentTimeout();
                connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    fail(request, status, "HTTP " + status + " " + connection.getResponseMessage());
                    return;
                }

                long totalBytes = connection.getContentLengthLong();
                InputStream input = connection.getInputStream();
                try {
                    file.getParentFile().mkdirs();
                    output = new FileOutputStream(file);
                } catch (IOException e) {
                    fail(request, ERROR_FILE_ERROR, e.getMessage());
                    return;
                }

                byte[] buffer = new byte[8192];
                long downloadedBytes = 0;
                int reportedProgress = -1;
                int length;
                while ((length = input.read(buffer)) != -1) {
                    try {
                        output.write(buffer, 0, length);
                    } catch (IOException e) {
                        closeQuietly(output);
                        file.delete();
                        fail(request, ERROR_FILE_ERROR, e.getMessage());
                        return;
                    }
                    downloadedBytes += length;
                    if (totalBytes > 0) {
                        int progress = (int) (downloadedBytes * 100 / totalBytes);
                        if (progress != reportedProgress) {
                            reportedProgress = progress;
                            progress(request, totalBytes, downloadedBytes, progress);
                        }
                    } else {
                        progress(request, totalBytes, downloadedBytes, -1);
                    }
                }
                input.close();
                output.close();
                complete(request);
                return;
            } catch (IOException e) {
                closeQuietly(output);
                file.delete();
                try {
                    request.getRetryPolicy().retry();
                    Log.d(TAG, "retry " + request.getUri() + " after " + e);
                } catch (RetryLimitExceededException limit) {
                    fail(request, ERROR_RETRY_LIMIT_EXCEEDED, e.toString());
                    return;
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static void closeQuietly(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void progress(final DownloadRequest request, final long totalBytes, final long downloadedBytes, final int progress) {
        final DownloadCallback callback = request.getDownloadCallback();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(request.getDownloadId(), totalBytes, downloadedBytes, progress);
                }
            });
        }
    }

    private void complete(final DownloadRequest request) {
        release(request);
        final DownloadCallback callback = request.getDownloadCallback();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadComplete(request.getDownloadId());
                }
            });
        }
    }

    private void fail(final DownloadRequest request, final int errorCode, final String errorMessage) {
        release(request);
        Log.d(TAG, "download failed " + request.getUri() + " : " + errorCode + " " + errorMessage);
        final DownloadCallback callback = request.getDownloadCallback();
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadFailed(request.getDownloadId(), errorCode, errorMessage);
                }
            });
        }
    }
}
