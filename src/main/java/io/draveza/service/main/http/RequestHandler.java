package io.draveza.service.main.http;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class RequestHandler extends HttpHandlerBase {

    public RequestHandler() {
        super(false, 80, 443);
    }

    @Override
    protected RequestHandle handleRequest(final DefaultHttpClient client, final HttpContext httpContext, HttpUriRequest uriRequest,
                                    String contentType, final ResponseListener responseHandler, final Context context) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }

        // Synchronous mode is set before the request runs, so the callbacks fire on this thread
        // before handleRequest returns.
        responseHandler.setUseSynchronousMode(true);
        // Runs the request on the calling thread
        createRequest(client, httpContext, uriRequest, contentType, responseHandler, context).run();

        // The request has already finished at this point, so the handle is built around null.
        return new RequestHandle(null);
    }
}
