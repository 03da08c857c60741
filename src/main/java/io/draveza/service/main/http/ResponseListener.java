package io.draveza.service.main.http;

import org.apache.http.HttpResponse;

import java.io.IOException;

/**
 * Receives the outcome of a request sent by HttpHandlerBase.
 */
public interface ResponseListener {

    /**
     * Reads the response and reports it as a success (status below 300) or a failure.
     */
    void sendResponseMessage(HttpResponse response) throws IOException;

    /**
     * Reports a request that got no response, e.g. because the connection failed.
     */
    void sendFailureMessage(Throwable error);

    /**
     * True to run the callbacks on the thread that sent the request, false to post them to the
     * Looper of the thread that created the listener.
     */
    void setUseSynchronousMode(boolean useSynchronousMode);
}
