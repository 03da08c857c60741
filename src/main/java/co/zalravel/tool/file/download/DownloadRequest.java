package co.zalravel.tool.file.download;

import android.net.Uri;

/**
 * One file to download: where from, where to, how urgent and who to tell. Higher priority requests
 * leave the queue first; equal ones in the order they were added.
 */
public class DownloadRequest implements Comparable<DownloadRequest> {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private final Uri uri;
    private Uri destinationUri;
    private Priority priority = Priority.NORMAL;
    private DownloadCallback downloadCallback;
    private RetryPolicy retryPolicy = new BackoffRetryPolicy();
    private int downloadId;
    private String requestKey;
    private int sequence;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationUri(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setDownloadCallback(DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationUri() {
        return destinationUri;
    }

    DownloadCallback getDownloadCallback() {
        return downloadCallback;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    int getDownloadId() {
        return downloadId;
    }

    String getRequestKey() {
        return requestKey;
    }

    void assign(int downloadId, String requestKey, int sequence) {
        this.downloadId = downloadId;
        this.requestKey = requestKey;
        this.sequence = sequence;
    }

    @Override
    public int compareTo(DownloadRequest other) {
        if (priority != other.priority) {
            return other.priority.ordinal() - priority.ordinal();
        }
        return sequence - other.sequence;
    }
}
