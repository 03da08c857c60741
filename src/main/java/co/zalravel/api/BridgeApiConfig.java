package co.zalravel.api;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

/**
 * Addresses on the bridge API host (the "BridgeApis" base), taken from the setting
 * R.string.bridge_api_url.
 */
public class BridgeApiConfig {

    private static BridgeApiConfig instance;

    public static synchronized BridgeApiConfig getInstance() {
        if (instance == null) {
            instance = new BridgeApiConfig();
        }
        return instance;
    }

    public String getBaseUrl() {
        return BridgeApplication.getInstance().getString(R.string.bridge_api_url);
    }

    /**
     * The events page that the settings screen opens in a web view.
     */
    public String getEventUrl() {
        return getBaseUrl() + "/event/";
    }
}
