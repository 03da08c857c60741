package co.zalravel.tool;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the other party of a free call, through the server's push, that this side ended the call.
 */
public class CallEndPusher {
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Fire and forget: the server pushes the end to the user with this number; the reply is not
     * read.
     */
    public static void pushEndCall(String number) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", number);
        ApiClient.postParams(app.getString(R.string.end_call_push), params);
    }
}
