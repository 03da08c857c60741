package co.zalravel.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;

import co.zalravel.R;
import co.zalravel.api.SocketClient;
import co.zalravel.app.CallConstants.CallEvent;
import co.zalravel.app.CallConstants.CallState;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.receiver.AnnounceReceiver;
import co.zalravel.receiver.GAEventUpdateReceiver;
import co.zalravel.receiver.NetworkReceiver;
import co.zalravel.receiver.SettingReceiver;
import co.zalravel.tool.BitmapLruCache;
import co.zalravel.tool.ContactObserver;
import co.zalravel.tool.PackageUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.NewMainActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application object and the app-wide state that outlives screens: the Volley queue and image
 * loaders, the in-memory values, the analytics trackers and the state of the current call.
 * Everything here lives only as long as the process; what must survive a restart goes to SpUtils.
 */
public class BridgeApplication extends Application {

    public enum TrackerId {
        APP_TRACKER
    }

    private static BridgeApplication instance;

    private Handler mainHandler;

    private RequestQueue requestQueue;
    private BitmapLruCache imageCache;
    private ImageLoader imageLoader;
    /**
     * Blurred pictures of other users go through a loader of their own, so they never share cache
     * entries with the plain pictures.
     */
    private BitmapLruCache secondaryImageCache;
    private ImageLoader secondaryImageLoader;

    /**
     * Values kept for this process only (putValue/getValue). A HashMap, so any object and null
     * can be stored, e.g. the parsed SIP server list.
     */
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    private final Map<TrackerId, Tracker> trackers = new EnumMap<TrackerId, Tracker>(TrackerId.class);

    private ChatMessage myProfile;
    private List<ChatThread> favorites = new ArrayList<ChatThread>();

    // State of the current call, read and stepped by IncomingCallReceiver and the call screens.
    private CallState bridgeState = CallState.idle;
    private CallState previousBridgeState = CallState.idle;
    private CallEvent phoneState = CallEvent.unknown;
    public CallRecord currentAddress;
    private CallInfo currentCallInfo;
    private CallRecord hotCallAddress;
    private String incomingNumber;
    private String failReason;
    private int callMode = -1;
    private long lastTimestamp;
    private boolean waiting;
    private boolean recording;
    private boolean premiumActive;
    private boolean connected;
    private boolean bridgeActive;
    private boolean voiceActive;
    private boolean syncEnabled;
    /**
     * Set when a bridge call was ended because the same number rang in over it; the cellular call
     * is then answered once the state is idle again.
     */
    public boolean recordingEnabled;
    /**
     * Set with lastPhoneNumber when a call is to be placed once the current one has ended.
     */
    public boolean outgoingEnabled;
    public String lastPhoneNumber;

    /**
     * Index of the main screen's page, restored when the old main screen comes back.
     */
    private int retryCount;

    public static BridgeApplication getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return instance.mainHandler;
    }

    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(base);
        // Set as soon as the context is attached: receivers and classes whose static fields read
        // getInstance() may load before onCreate.
        instance = this;
    }

    /**
     * Watches the address book and schedules the daily SIP server ping and the hourly socket
     * check that NetworkReceiver carries out, and the daily reports.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());

        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver());

        scheduleAlarm(NetworkReceiver.class, NetworkReceiver.dailyPingAction, AlarmManager.INTERVAL_DAY);
        scheduleAlarm(NetworkReceiver.class, NetworkReceiver.hourlySocketCheckAction, AlarmManager.INTERVAL_HOUR);
        // The daily reports: the tab click counts, the date of the newest notice and the free-call settings.
        scheduleAlarm(GAEventUpdateReceiver.class, null, AlarmManager.INTERVAL_DAY);
        scheduleAlarm(AnnounceReceiver.class, null, AlarmManager.INTERVAL_DAY);
        scheduleAlarm(SettingReceiver.class, null, AlarmManager.INTERVAL_DAY);
        // The presence connection of a registered user, which the hourly check pings on; read from
        // this application's own preferences file (the one SpUtils keeps).
        if (getSharedPreferences("DEFAULT", MODE_PRIVATE).getBoolean("is_registered", false)) {
            new SocketClient().start();
        }
    }

    /**
     * The action tells NetworkReceiver which job to do, so each alarm carries its own action.
     * Scheduling again replaces the earlier alarm with the same receiver and action.
     */
    private void scheduleAlarm(Class<?> receiver, String action, long interval) {
        Intent intent = new Intent(this, receiver).setAction(action);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, sender);
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getVolleyImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), getVolleyImageCache());
        }
        return imageLoader;
    }

    public BitmapLruCache getVolleyImageCache() {
        if (imageCache == null) {
            imageCache = new BitmapLruCache(getCacheSize());
        }
        return imageCache;
    }

    public ImageLoader getSecondaryImageLoader() {
        if (secondaryImageLoader == null) {
            secondaryImageCache = new BitmapLruCache(getCacheSize());
            secondaryImageLoader = new ImageLoader(getRequestQueue(), secondaryImageCache);
        }
        return secondaryImageLoader;
    }

    /**
     * The loader for blurred pictures, the same as getSecondaryImageLoader.
     */
    public ImageLoader getImageLoader() {
        return getSecondaryImageLoader();
    }

    /**
     * An eighth of the heap, in bytes, for each image cache.
     */
    private int getCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 8);
    }

    /**
     * The profile screen of another user is gone, so the blurred pictures it loaded are let go.
     */
    public void onProfileDetailClosed() {
        if (secondaryImageCache != null) {
            secondaryImageCache.evictAll();
        }
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public boolean hasValue(String key) {
        return values.containsKey(key);
    }

    /**
     * Like SpUtils, a missing key reads as "", false or 0.
     */
    public String getStringValue(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    public boolean getBooleanValue(String key) {
        Object value = values.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    /**
     * Any stored number is read as a long, so an int stored with putValue("duration", 0) reads
     * back as 0L.
     */
    public long getLongValue(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public synchronized Tracker getTracker(TrackerId trackerId) {
        Tracker tracker = trackers.get(trackerId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
            trackers.put(trackerId, tracker);
        }
        return tracker;
    }

    /**
     * The key the screen recorder (Draveza) starts its session with.
     */
    public String getTrackerId() {
        return getString(R.string.draveza_api_key);
    }

    /**
     * Screens are recorded only for the users that LaunchActivity picked for it ("is_draveza").
     */
    public boolean isLegacyMode() {
        return SpUtils.getBoolean2("is_draveza");
    }

    public boolean isDebugBuild() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The installed versionName, or null when the package manager cannot tell.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isPlayStoreInstalled() {
        return PackageUtils.isPackageInstalled("com.android.vending");
    }

    /**
     * True once the main screen has been created in this process.
     */
    public boolean isInitialized() {
        return NewMainActivity.instance != null;
    }

    public boolean isReady() {
        return isInitialized();
    }

    /**
     * The user's own record, built from the stored profile. Callers may change its fields; it is
     * built again when the registered number changes.
     */
    public ChatMessage getMyProfile() {
        String phone = SpUtils.getString2("registered_phone");
        if (myProfile == null || !phone.equals(myProfile.number)) {
            myProfile = new ChatMessage(phone);
            myProfile.personName = SpUtils.getString2("user_name");
            myProfile.ringtone = SpUtils.getStringOrDefault("image_url", "default");
            myProfile.vibration = SpUtils.getStringOrDefault("image_icon_url", "default");
        }
        return myProfile;
    }

    public List<ChatThread> getFavorites() {
        return favorites;
    }

    /**
     * Takes the favourite groups from the contact cache again.
     */
    public void reloadFavorites() {
        favorites = ContactCache.getInstance().getBridgeGroups();
    }

    public CallState getBridgeState() {
        return bridgeState;
    }

    public void setBridgeState(CallState bridgeState) {
        this.previousBridgeState = this.bridgeState;
        this.bridgeState = bridgeState;
    }

    public CallState getPreviousBridgeState() {
        return previousBridgeState;
    }

    /**
     * The last call event recorded, unknown until the first one.
     */
    public CallEvent getPhoneState() {
        return phoneState;
    }

    public void setPhoneState(CallEvent phoneState) {
        this.phoneState = phoneState;
    }

    public CallRecord getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(CallRecord currentAddress) {
        this.currentAddress = currentAddress;
    }

    public CallInfo getCurrentCallInfo() {
        return currentCallInfo;
    }

    public void setCurrentCallInfo(CallInfo currentCallInfo) {
        this.currentCallInfo = currentCallInfo;
    }

    /**
     * The same as setCurrentCallInfo.
     */
    public void setCallInfo(CallInfo callInfo) {
        setCurrentCallInfo(callInfo);
    }

    public CallRecord getHotCallAddress() {
        return hotCallAddress;
    }

    public void setHotCallAddress(CallRecord hotCallAddress) {
        this.hotCallAddress = hotCallAddress;
    }

    public void setIncomingNumber(String incomingNumber) {
        this.incomingNumber = incomingNumber;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    /**
     * 0 for a cellular call, -1 when no call is going on.
     */
    public int getCallMode() {
        return callMode;
    }

    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /**
     * Set by the call screen while it switches a bridge call over to a cellular call.
     */
    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * A dial during a bridge call is the switch to a cellular call only while the call screen has
     * asked for that switch.
     */
    public boolean canChangeToPstn() {
        return recording;
    }

    public boolean isPremiumActive() {
        return premiumActive;
    }

    public void setPremiumActive(boolean premiumActive) {
        this.premiumActive = premiumActive;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isBridgeActive() {
        return bridgeActive;
    }

    public void setBridgeActive(boolean bridgeActive) {
        this.bridgeActive = bridgeActive;
    }

    public boolean isVoiceActive() {
        return voiceActive;
    }

    public void setVoiceActive(boolean voiceActive) {
        this.voiceActive = voiceActive;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
