package io.draveza.service.main.service.network;

import io.draveza.service.main.http.TextResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's answer as a JSON object. An answer that is not one counts as a failure.
 */
public abstract class ResponseHandler extends TextResponseHandler {

    public ResponseHandler() {
        super("UTF-8");
    }

    public abstract void onSuccess(int statusCode, Header[] headers, JSONObject response);

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        JSONObject response;
        try {
            response = new JSONObject(responseString == null ? "" : responseString);
        } catch (JSONException e) {
            onFailure(statusCode, headers, responseString, e);
            return;
        }
        onSuccess(statusCode, headers, response);
    }
}
