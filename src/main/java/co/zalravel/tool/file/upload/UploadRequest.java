package co.zalravel.tool.file.upload;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A multipart/form-data upload: text parameters and files sent in one POST to the server URL.
 * Started with UploadService.startUpload; the upload id names it until it has finished.
 */
public class UploadRequest {
    private final Context context;
    private final String uploadId;
    private final String serverUrl;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final List<FileToUpload> files = new ArrayList<FileToUpload>();
    private int maxRetries;

    private int notificationIconResourceId;
    private String notificationTitle;
    private String notificationMessage;
    private String notificationCompleted;
    private String notificationError;
    private boolean autoClearOnSuccess;
    private boolean clearOnAction;
    private Intent notificationClickIntent;

    public UploadRequest(Context context, String uploadId, String serverUrl) {
        this.context = context;
        this.uploadId = uploadId;
        this.serverUrl = serverUrl;
    }

    /**
     * Adds the file at path as the form field parameterName, sent under fileName. A null
     * contentType is taken from the file name's extension.
     */
    public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        files.add(new FileToUpload(path, parameterName, fileName, contentType));
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * The notification shown while uploading (title and message), replaced by the completed or
     * error text at the end. autoClearOnSuccess removes it after a successful upload;
     * clearOnAction removes it when tapped.
     */
    public void setNotificationConfig(int iconResourceId, String title, String message, String completed,
                                      String error, boolean autoClearOnSuccess, boolean clearOnAction) {
        this.notificationIconResourceId = iconResourceId;
        this.notificationTitle = title;
        this.notificationMessage = message;
        this.notificationCompleted = completed;
        this.notificationError = error;
        this.autoClearOnSuccess = autoClearOnSuccess;
        this.clearOnAction = clearOnAction;
    }

    /**
     * Activity opened when the notification is tapped.
     */
    public void setNotificationClickIntent(Intent intent) {
        this.notificationClickIntent = intent;
    }

    /**
     * How many more times an upload that fails to reach the server is tried.
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    Context getContext() {
        return context;
    }

    String getUploadId() {
        return uploadId;
    }

    String getServerUrl() {
        return serverUrl;
    }

    Map<String, String> getParameters() {
        return parameters;
    }

    List<FileToUpload> getFiles() {
        return files;
    }

    int getMaxRetries() {
        return maxRetries;
    }

    int getNotificationIconResourceId() {
        return notificationIconResourceId;
    }

    String getNotificationTitle() {
        return notificationTitle;
    }

    String getNotificationMessage() {
        return notificationMessage;
    }

    String getNotificationCompleted() {
        return notificationCompleted;
    }

    String getNotificationError() {
        return notificationError;
    }

    boolean isAutoClearOnSuccess() {
        return autoClearOnSuccess;
    }

    boolean isClearOnAction() {
        return clearOnAction;
    }

    Intent getNotificationClickIntent() {
        return notificationClickIntent;
    }

    static class FileToUpload {
        final String path;
        final String parameterName;
        final String fileName;
        final String contentType;

        FileToUpload(String path, String parameterName, String fileName, String contentType) {
            this.path = path;
            this.parameterName = parameterName;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }
}
