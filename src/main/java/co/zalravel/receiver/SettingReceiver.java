/*
 * On any broadcast, reads the stored bridge and network switches and posts them as strings to the
 * user_sp endpoint through ApiClient.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingReceiver extends BroadcastReceiver {
    public static final BridgeApplication application = BridgeApplication.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("fragment_Setting", "onreceive!");
        Log.d("fragment_Setting", "setting_network : " + SpUtils.getBoolean2("setting_network"));
        Log.d("fragment_Setting", "setting_bridge : " + SpUtils.getBoolean2("setting_bridge"));

        Map<String, String> data = new HashMap<String, String>();
        // String.valueOf turns each boolean into "true" or "false" for the form map.
        data.put("sp_use_bridge", String.valueOf(SpUtils.getBoolean2("setting_bridge")));
        // Sent negated: a true setting_network becomes sp_wifi_only "false", and false becomes
        // "true".
        data.put("sp_wifi_only", String.valueOf(!SpUtils.getBoolean2("setting_network")));
        ApiClient.postParams(application.getString(R.string.user_sp), data);
    }
}
