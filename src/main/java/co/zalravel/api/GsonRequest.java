/*
 * A Volley request that sends its parameter map as the form body and turns the reply body into an
 * object of responseType with Gson. Parsing happens in parseNetworkResponse, and a successful
 * result goes to the single Response.Listener supplied by BaseApi2. Decoding or JSON syntax
 * failures become a ParseError, which Volley routes to the error listener instead.
 */
package co.zalravel.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> responseType;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;
    private String url;

    public GsonRequest(int type, String url, Class<T> responseType, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(type, url, errorListener);
        this.responseType = responseType;
        this.params = params;
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // With a null map the superclass default applies, so no form body is built.
        return params != null ? params : super.getParams();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // The charset comes from the response's Content-Type header.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            if (VolleyLog.DEBUG) {
                Log.d(BaseApi2.tag, "===============[RESPONSE]\n" +
                        "url: " + BaseApi2.maskHashKey(this.url) + "\n" +
                        "body: " + json + "\n" +
                        "===============");
            }
            // Gson leaves fields missing from the JSON at their defaults and ignores extra ones;
            // only malformed JSON reaches the catch below.
            T t = gson.fromJson(json, responseType);
            result = Response.success(t, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // A ParseError built from an exception carries no network response, so BaseApi2
            // reports it with code -1 and empty data.
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            result = Response.error(new ParseError(e));
        }

        return result;
    }

}
