package co.zalravel.tool.file.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.zalravel.tool.file.FileTransferManager;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs multipart uploads one after another on a background thread, with a progress notification.
 * When an upload has finished, the listener that FileTransferManager holds for its upload id gets,
 * on the main thread, the server's reply body, or "" when the server could not be reached after
 * the retries; the listener is then removed.
 */
public class UploadService {
    public static final String TAG = UploadService.class.getSimpleName();
    private static final String BOUNDARY = "-------UploadServiceBoundary" + System.currentTimeMillis();
    private static final String LINE_END = "\r\n";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Queues the upload. Throws at once when the server URL is not a valid URL.
     */
    public static void startUpload(final UploadRequest request) throws MalformedURLException {
        final URL url = new URL(request.getServerUrl());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload(request, url);
            }
        });
    }

    private static void upload(UploadRequest request, URL url) {
        showProgress(request, 0);
        String reply = null;
        for (int attempt = 0; attempt <= request.getMaxRetries() && reply == null; attempt++) {
            try {
                reply = post(request, url);
            } catch (IOException e) {
                Log.d(TAG, "upload " + request.getUploadId() + " attempt " + attempt + " failed: " + e);
            }
        }
        showResult(request, reply != null);
        deliver(request.getUploadId(), reply == null ? "" : reply);
    }

    /**
     * Sends the request once and returns the reply body, which for a refused request is the
     * error body. Throws when the server cannot be reached or the connection breaks.
     */
    private static String post(UploadRequest request, URL url) throws IOException {
        List<byte[]> fileHeaders = new ArrayList<byte[]>();
        long contentLength = 0;
        ByteArrayOutputStream parameterParts = new ByteArrayOutputStream();
        for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
            parameterParts.write(("--" + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + parameter.getKey() + "\"" + LINE_END
                    + LINE_END + parameter.getValue() + LINE_END).getBytes("UTF-8"));
        }
        contentLength += parameterParts.size();
        for (UploadRequest.FileToUpload file : request.getFiles()) {
            String contentType = file.contentType;
            if (contentType == null) {
                contentType = URLConnection.guessContentTypeFromName(file.fileName);
            }
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            byte[] header = ("--" + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + file.parameterName + "\"; filename=\""
                    + file.fileName + "\"" + LINE_END
                    + "Content-Type: " + contentType + LINE_END + LINE_END).getBytes("UTF-8");
            fileHeaders.add(header);
            contentLength += header.length + new File(file.path).length() + LINE_END.length();
        }
        byte[] closing = ("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8");
        contentLength += closing.length;

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setFixedLengthStreamingMode(contentLength);

            OutputStream output = connection.getOutputStream();
            output.write(parameterParts.toByteArray());
            long sentBytes = parameterParts.size();
            int reportedProgress = 0;
            byte[] buffer = new byte[8192];
            for (int i = 0; i < request.getFiles().size(); i++) {
                output.write(fileHeaders.get(i));
                sentBytes += fileHeaders.get(i).length;
                InputStream input = new FileInputStream(request.getFiles().get(i).path);
                try {
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        output.write(buffer, 0, length);
                        sentBytes += length;
                        int progress = (int) (sentBytes * 100 / contentLength);
                        if (progress != reportedProgress) {
                            reportedProgress = progress;
                            showProgress(request, progress);
                        }
                    }
                } finally {
                    input.close();
                }
                output.write(LINE_END.getBytes("UTF-8"));
            }
            output.write(closing);
            output.close();

            int status = connection.getResponseCode();
            InputStream replyStream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = replyStream == null ? "" : readText(replyStream);
            Log.d(TAG, "upload " + request.getUploadId() + " : " + status + " " + reply);
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        input.close();
        return bytes.toString("UTF-8");
    }

    private static void deliver(final String uploadId, final String reply) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Response.Listener<String> listener = FileTransferManager.getInstance().getUploadCallback(uploadId);
                FileTransferManager.getInstance().removeUploadCallback(uploadId);
                if (listener != null) {
                    listener.onResponse(reply);
                }
            }
        });
    }

    private static NotificationCompat.Builder notificationBuilder(UploadRequest request) {
        Context context = request.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(request.getNotificationIconResourceId())
                .setContentTitle(request.getNotificationTitle());
        if (request.getNotificationClickIntent() != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, request.getNotificationClickIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private static void showProgress(UploadRequest request, int progress) {
        if (request.getNotificationTitle() == null) {
            return;
        }
        NotificationCompat.Builder builder = notificationBuilder(request)
                .setContentText(request.getNotificationMessage())
                .setProgress(100, progress, false)
                .setOngoing(true);
        notificationManager(request).notify(request.getUploadId().hashCode(), builder.build());
    }

    private static void showResult(UploadRequest request, boolean success) {
        if (request.getNotificationTitle() == null) {
            return;
        }
        NotificationManager manager = notificationManager(request);
        int id = request.getUploadId().hashCode();
        if (success && request.isAutoClearOnSuccess()) {
            manager.cancel(id);
            return;
        }
        NotificationCompat.Builder builder = notificationBuilder(request)
                .setContentText(success ? request.getNotificationCompleted() : request.getNotificationError())
                .setAutoCancel(request.isClearOnAction());
        manager.notify(id, builder.build());
    }

    private static NotificationManager notificationManager(UploadRequest request) {
        return (NotificationManager) request.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
