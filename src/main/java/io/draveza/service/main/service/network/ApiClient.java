package io.draveza.service.main.service.network;

import android.content.Context;
import android.net.Uri;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.http.RequestHandler;
import io.draveza.service.main.http.RequestParams;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;
import io.draveza.service.main.session.Session;
import io.draveza.service.main.session.SessionManager;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

import java.io.IOException;

/**
 * Sends NetworkThread's requests, each on the calling thread, to the URL of its message code:
 * 20 session open, 21/22/23 session close, 24 screen info, 25 screenshot, 27 object screenshot,
 * 28 app icon. The URLs come from the API in DeviceInfo.
 */
class ApiClient {

    private static final RequestHandler client = new RequestHandler();

    /**
     * Posts a JSON body. The session for code 20 is the current one.
     */
    static void sendJson(Context context, int what, StringEntity jsonEntity, ResponseHandler responseHandler) {
        String url = getUrl(what, SessionManager.getInstance().getCurrentSession(), null);
        client.post(context, url, getHeaders(), jsonEntity, "application/json", responseHandler);
    }

    /**
     * Posts a form; its file "f" names the upload in the URL of codes 25 and 27.
     */
    static void sendForm(int what, RequestParams params, ResponseHandler responseHandler) throws IOException {
        String url = getUrl(what, SessionManager.getInstance().getCurrentSession(), params);
        client.post(null, url, getHeaders(), params.getEntity(), null, responseHandler);
    }

    /**
     * Posts a form that closes the given session.
     */
    static void sendSession(Session session, int what, RequestParams params, ResponseHandler responseHandler) throws IOException {
        String url = getUrl(what, session, params);
        client.post(null, url, getHeaders(), params.getEntity(), null, responseHandler);
    }

    private static String getUrl(int what, Session session, RequestParams params) {
        IDravezaAPI api = DeviceInfo.getInstance().api;
        String appId = Uri.encode(api.getAPIKey());
        switch (what) {
            case 20:
                return api.getSessionOpenUrl(appId, Uri.encode(DeviceInfo.getInstance().deviceId), Uri.encode(session.getSessionId()));
            case 21:
            case 22:
            case 23:
                return api.getSessionCloseUrl(appId, Uri.encode(DeviceInfo.getInstance().deviceId), Uri.encode(session.getSessionId()));
            case 24:
                return api.getUploadScreenInfoUrl(appId);
            case 25:
                return api.getUploadScreenShotUrl(Uri.encode(params.getFile("f").getName()));
            case 27:
                return api.getUploadObjectScreenShotUrl(Uri.encode(params.getFile("f").getName()));
            case 28:
                return api.getUploadIconUrl(appId);
            default:
                throw new IllegalArgumentException("No URL for message " + what);
        }
    }

    /**
     * A TDC project sends its key in a header of its own.
     */
    private static Header[] getHeaders() {
        IDravezaAPI api = DeviceInfo.getInstance().api;
        if (api instanceof TDCAPI) {
            return new Header[]{new BasicHeader(TDCAPI.HTTP_HEADER_TDCPROJECTKEY, ((TDCAPI) api).getTDCProjectKey())};
        }
        return null;
    }
}
