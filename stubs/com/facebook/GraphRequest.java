// Stand-in for the Facebook SDK 4.x's GraphRequest (not served by any registry as a plain library): reads a
// node of the signed-in user's Graph from StandInAccounts, keeping only the "fields" asked for (for an edge,
// those of each item of its "data"), and answers on the main thread. Only GET with the current access token is
// served; anything else gets an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, "an active access token must be used");
        }
        if (httpMethod != HttpMethod.GET) {
            return new GraphResponse(null, httpMethod + " is not served");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        JSONObject node = StandInAccounts.graphNode(accessToken.getUserId(), path);
        if (node == null) {
            return new GraphResponse(null, "unknown path /" + path);
        }
        try {
            String fields = parameters == null ? null : parameters.getString("fields");
            if (fields == null) {
                return new GraphResponse(new JSONObject(node.toString()), null);
            }
            List<String> names = fieldNames(fields);
            JSONArray data = node.optJSONArray("data");
            if (data == null) {
                return new GraphResponse(select(node, names), null);
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                items.put(select(data.getJSONObject(i), names));
            }
            return new GraphResponse(new JSONObject().put("data", items), null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }

    /** "id,albums,likes{name}" gives id, albums and likes. */
    private static List<String> fieldNames(String fields) {
        List<String> names = new ArrayList<String>();
        int depth = 0;
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (depth == 0 && c == ',') {
                names.add(name.toString().trim());
                name.setLength(0);
            } else if (depth == 0) {
                name.append(c);
            }
        }
        names.add(name.toString().trim());
        return names;
    }

    private static JSONObject select(JSONObject node, List<String> names) throws JSONException {
        JSONObject copy = new JSONObject(node.toString());
        JSONObject selected = new JSONObject();
        for (String name : names) {
            if (copy.has(name)) {
                selected.put(name, copy.get(name));
            }
        }
        return selected;
    }
}
