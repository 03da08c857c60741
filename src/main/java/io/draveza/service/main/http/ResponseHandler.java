package io.draveza.service.main.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Hands a response to onSuccess or onFailure as raw bytes.
 */
public abstract class ResponseHandler implements ResponseListener {

    private String charset = "UTF-8";
    private boolean useSynchronousMode = false;
    /**
     * Null when the creating thread has no Looper; the callbacks then always run synchronously.
     */
    private final Handler handler;

    public ResponseHandler() {
        Looper looper = Looper.myLooper();
        handler = (looper != null) ? new Handler(looper) : null;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    @Override
    public void setUseSynchronousMode(boolean useSynchronousMode) {
        this.useSynchronousMode = useSynchronousMode;
    }

    @Override
    public void sendResponseMessage(HttpResponse response) throws IOException {
        final StatusLine status = response.getStatusLine();
        final Header[] headers = response.getAllHeaders();
        final byte[] body = (response.getEntity() != null) ? EntityUtils.toByteArray(response.getEntity()) : null;

        if (status.getStatusCode() >= 300) {
            final HttpResponseException error = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            deliver(new Runnable() {
                @Override
                public void run() {
                    onFailure(status.getStatusCode(), headers, body, error);
                }
            });
        } else {
            deliver(new Runnable() {
                @Override
                public void run() {
                    onSuccess(status.getStatusCode(), headers, body);
                }
            });
        }
    }

    @Override
    public void sendFailureMessage(final Throwable error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(0, null, null, error);
            }
        });
    }

    private void deliver(Runnable callback) {
        if (useSynchronousMode || handler == null) {
            callback.run();
        } else {
            handler.post(callback);
        }
    }
}
