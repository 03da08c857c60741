package io.draveza.service.main.http;

/**
 * What HttpHandlerBase gives back for a sent request. A null request means it has already run to
 * its end.
 */
public class RequestHandle {

    private final Runnable request;

    public RequestHandle(Runnable request) {
        this.request = request;
    }
}
