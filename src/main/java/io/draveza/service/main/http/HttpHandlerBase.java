package io.draveza.service.main.http;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

/**
 * Sends requests through Apache HttpClient. Subclasses decide in handleRequest where the request
 * runs.
 */
public abstract class HttpHandlerBase {

    public static final HttpLog log = new HttpLog();

    private final DefaultHttpClient httpClient;
    private final HttpContext httpContext = new BasicHttpContext();
    private final boolean fixNoHttpResponseException;

    /**
     * @param fixNoHttpResponseException true to send a request once more when the server closes the
     *                                   connection without answering
     * @param httpPort                   port for http URLs that name none
     * @param httpsPort                  port for https URLs that name none
     */
    public HttpHandlerBase(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        this.fixNoHttpResponseException = fixNoHttpResponseException;
        httpClient = new DefaultHttpClient();
        SchemeRegistry schemes = httpClient.getConnectionManager().getSchemeRegistry();
        schemes.register(new Scheme("http", httpPort, schemes.getScheme("http").getSchemeSocketFactory()));
        schemes.register(new Scheme("https", httpsPort, schemes.getScheme("https").getSchemeSocketFactory()));
    }

    /**
     * POSTs the entity to the url.
     *
     * @param headers     extra request headers, or null
     * @param contentType content type to send, or null to take the entity's own
     */
    public RequestHandle post(Context context, String url, Header[] headers, HttpEntity entity, String contentType, ResponseListener responseHandler) {
        HttpPost request = new HttpPost(url);
        if (headers != null) {
            request.setHeaders(headers);
        }
        request.setEntity(entity);
        return handleRequest(httpClient, httpContext, request, contentType, responseHandler, context);
    }

    protected abstract RequestHandle handleRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                   String contentType, ResponseListener responseHandler, Context context);

    /**
     * The returned Runnable executes the request and reports the outcome to the response handler.
     */
    protected Runnable createRequest(final DefaultHttpClient client, final HttpContext httpContext, final HttpUriRequest uriRequest,
                                     String contentType, final ResponseListener responseHandler, Context context) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        responseHandler.sendResponseMessage(client.execute(uriRequest, httpContext));
                    } catch (NoHttpResponseException e) {
                        if (!fixNoHttpResponseException) throw e;
                        responseHandler.sendResponseMessage(client.execute(uriRequest, httpContext));
                    }
                } catch (IOException e) {
                    responseHandler.sendFailureMessage(e);
                }
            }
        };
    }

    public static class HttpLog {
        public void error(String tag, String message, Throwable throwable) {
            android.util.Log.e(tag, message, throwable);
        }
    }
}
