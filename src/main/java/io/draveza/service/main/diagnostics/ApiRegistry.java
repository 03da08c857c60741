package io.draveza.service.main.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import io.draveza.service.main.DeviceInfo;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;
import io.draveza.service.main.model.ActionTimer;

/**
 * Keeps the project key, the server's transfer settings and the session bookkeeping in shared
 * preferences, so a service restarted in a new process can still close and upload old sessions.
 * The first getInstance call puts the stored key and settings back into DeviceInfo.
 */
public class ApiRegistry {

    private static final String PREFERENCES_NAME = "io.draveza.registry";

    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_API_IS_TDC = "api_is_tdc";
    private static final String KEY_TIMER_PATTERN = "timer_pattern";
    private static final String KEY_TIMER_TYPE = "timer_type";
    private static final String KEY_TIMER_EXPIRY = "timer_expiry";
    private static final String KEY_LAST_ACTION_TIME = "last_action_time";
    private static final String KEY_LAST_SESSION_INDEX = "last_session_index";

    private static ApiRegistry instance;

    private final SharedPreferences preferences;

    public static synchronized ApiRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ApiRegistry(context.getApplicationContext());
        }
        return instance;
    }

    private ApiRegistry(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String apiKey = preferences.getString(KEY_API_KEY, null);
        if (deviceInfo.api == null && apiKey != null) {
            deviceInfo.api = preferences.getBoolean(KEY_API_IS_TDC, false) ? new TDCAPI(apiKey) : new DravezaAPI(apiKey);
        }

        if (preferences.contains(KEY_TIMER_TYPE)) {
            // Built with type 0 so the constructor does not move a stored type-2 expiry again.
            ActionTimer actionTimer = new ActionTimer(preferences.getString(KEY_TIMER_PATTERN, ""), 0, 0);
            actionTimer.setType(preferences.getInt(KEY_TIMER_TYPE, 0));
            actionTimer.setExpiry(preferences.getLong(KEY_TIMER_EXPIRY, 0));
            deviceInfo.setEventListener(actionTimer);
        }
    }

    /**
     * Makes the api the one DeviceInfo uses and stores its key.
     */
    public void setApi(IDravezaAPI api) {
        DeviceInfo.getInstance().api = api;

        SharedPreferences.Editor editor = preferences.edit();
        if (api instanceof TDCAPI) {
            editor.putString(KEY_API_KEY, ((TDCAPI) api).getTDCProjectKey());
            editor.putBoolean(KEY_API_IS_TDC, true);
        } else {
            editor.putString(KEY_API_KEY, api.getAPIKey());
            editor.putBoolean(KEY_API_IS_TDC, false);
        }
        editor.apply();
    }

    public void save(ActionTimer actionTimer) {
        preferences.edit()
                .putString(KEY_TIMER_PATTERN, actionTimer.getPattern())
                .putInt(KEY_TIMER_TYPE, actionTimer.getType())
                .putLong(KEY_TIMER_EXPIRY, actionTimer.getExpiry())
                .apply();
    }

    public long getLastActionTime() {
        return preferences.getLong(KEY_LAST_ACTION_TIME, 0);
    }

    public void setLastActionTime(long lastActionTime) {
        preferences.edit().putLong(KEY_LAST_ACTION_TIME, lastActionTime).apply();
    }

    public int getLastSessionIndex() {
        return preferences.getInt(KEY_LAST_SESSION_INDEX, 0);
    }

    public void setLastSessionIndex(int sessionIndex) {
        preferences.edit().putInt(KEY_LAST_SESSION_INDEX, sessionIndex).apply();
    }
}
