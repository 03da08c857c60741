/*
 * Keeps the state of one Pcall in a process-wide instance. This covers the joined partner's
 * profile, ruby and paging settings, speaker routing and the proximity sensor. Some values live
 * only in fields. Others pass straight through SpUtils preferences: own channel id, title and
 * ruby, plus credit currency, exchange rate and ruby credit. Speaker changes flow through
 * setSpeakerMode into applySpeakerMode, which stores the choice, updates InPcallFragment and
 * routes audio through LinphoneManager unless a Bluetooth headset is available. The sensor is
 * registered by enableProximityListener and removed by disableProximityListener, and
 * deferProximityDisable postpones removal while the screen is covered.
 */
package co.zalravel.pcall;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.LabelHolder;
import co.zalravel.chat.ChatUtils;
import co.zalravel.data.model.PcallJoin;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DelayedProximityController;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.google.gson.JsonArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.linphone.LinphoneManager;

/**
 * Management of all variables and states througout a Pcall.
 * Provides getters and setters for all Pcall useful informations.
 */

public class PcallState {

    /**
     * Application context used for toasts and string lookups, so they do not depend on an
     * activity.
     */
    private static final BridgeApplication app = BridgeApplication.getInstance();
    private static final String TAG = PcallState.class.getSimpleName();

    private static PcallState instance;

    private SensorManager sensorManager;
    private DelayedProximityController proximityListener;
    /**
     * Built once and reused for every poll, including the reschedules it makes itself.
     */
    private Runnable registrationCheck;
    private Handler handler;
    private Dialog dialog;
    private Toast toast;
    /**
     * Milliseconds between registration polls.
     */
    private final long delay;

    // Main channel
    private String channelName;
    private String callTitle;
    private String callCode;
    private String callId;
    private String callerId;
    private String callerNumber;
    private String callNote;
    private String callStatus;
    private String callType;
    private String callOwner;
    private String callRegion;
    private String callSource;
    private String otherChannelId;
    private String joinedId;
    private String joinedName;
    /**
     * Filled from the partner's images; entry 0 is also copied into callSource.
     */
    private String[] channels;
    
    // Various
    private boolean flagD;
    private boolean flagP;
    private boolean flagL;
    private boolean flagM;
    /**
     * Set when a disable is asked for while the screen is covered; the uncover runnable reads it
     * and finishes the disable.
     */
    private boolean pendingDisable;
    /**
     * True while a Bluetooth headset made applySpeakerMode skip routing, or while a call is in
     * progress; it suppresses the speaker toasts in toggleSpeakerMode.
     */
    private boolean blocked;
    private boolean callInProgress;
    private boolean channelOpen;
    private boolean channelJoined;
    private boolean incomingCall;
    private boolean sessionActive;
    private boolean eventSuppressed;

    // AudioHelper
    private boolean speakerPlugged;
    private boolean autoSpeaker;
    private boolean speakerOn;
    /**
     * Set by the proximity cover runnable and cleared by the uncover runnable;
     * checkPreviousAudioState and the disable methods read it.
     */
    private boolean screenBlocked;
    private float volume;

    // Ruby stuff
    private boolean hasRubies;
    private int rubies;
    private Integer[] rubyOptions;
    /**
     * 0 means unset; getPageSize then returns 10.
     */
    private int pageSize;

    private long timestamp;

    /**
     * Stops enableProximityListener from registering a second listener.
     */
    private boolean proximityEnabled;

    // My channel
    private float zoom;
    private int count;
    private float scale;

    private boolean flagO;
    private boolean flagC;
    private boolean muteMode;
    private boolean headsetPlugged;
    /**
     * setLabelText uses this directly, so setLabel must have been called first.
     */
    private TextView label;

    public static PcallState getInstance() {
        if (instance == null) {
            synchronized (PcallState.class) {
                if (instance == null) {
                    instance = new PcallState();
                }
            }
        }

        return instance;
    }

    /**
     * The handler is bound to the main looper, so the registration polls and the delayed speaker
     * update run on the UI thread. Fields not set here, such as speakerOn, screenBlocked and
     * hasRubies, start at false, 0 or null.
     */
    public PcallState() {
        handler = new Handler(Looper.getMainLooper());
        delay = 700;
        timestamp = 0;
        flagD = false;
        muteMode = false;
        flagC = false;
        headsetPlugged = false;
        blocked = false;
        speakerPlugged = false;
        autoSpeaker = true;
        proximityEnabled = false;
        pendingDisable = false;
        flagL = false;
        flagM = false;
        dialog = null;
    }

    /**
     * Polls CallUtils.isLinphoneReady every delay ms. When it is ready, a LabelHolder carrying
     * READY_STATE_KEY is posted; otherwise the runnable calls this method again, which schedules
     * the same runnable once more.
     */
    public void startRegistrationCheck() {
        if (registrationCheck == null) {
            registrationCheck = new Runnable() {
                @Override
                public void run() {
                    boolean isRegistrationOk = CallUtils.isLinphoneReady();
                    ChatUtils.logRCallMessage("isRegistrationOk: " + isRegistrationOk);
                    if (isRegistrationOk) {
                        LabelHolder event = new LabelHolder();
                        event.label = PcallActivity.READY_STATE_KEY;
                        BusHelper.postOnMainThread(event);
                    } else {
                        startRegistrationCheck();
                    }
                }
            };
        }

        handler.postDelayed(registrationCheck, delay);
    }

    /**
     * With a wired headset on, copies the previous speaker mode (default true) into
     * chat_previous_speaker_plug, where checkPreviousAudioState reads it back.
     */
    public void rememberSpeakerPlug() {
        if (TelephonyAudioHelper.isWiredHeadsetOn()) {
            speakerPlugged = true;
            SpUtils.putBoolean2("chat_previous_speaker_plug", SpUtils.getBooleanOrDefault("chat_previous_speaker_mode", true));
        } else {
            speakerPlugged = false;
        }
    }

    // Switches the speaker on or off; ignored while a headset is plugged.
    public void toggleSpeakerMode(boolean isAuto, boolean showToast) {
        if (!speakerPlugged) {
            autoSpeaker = isAuto;
            // setSpeakerMode runs before the toast check, so blocked already reflects whether this
            // call found a Bluetooth headset.
            if (speakerOn) {
                setSpeakerMode(false, "toogleSpeakerMode");
                if (showToast && !blocked && !speakerPlugged)
                    Toast.makeText(app, app.getString(R.string.fragment_chats_speaker_off), Toast.LENGTH_SHORT).show();
            } else {
                setSpeakerMode(true, "toogleSpeakerMode");
                if (showToast && !blocked && !speakerPlugged) {
                    Toast.makeText(app, app.getString(R.string.fragment_chats_speaker_on), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Always stores both chat_speaker_mode and the previous-mode preference.
     */
    public void setSpeakerMode(boolean onMode, String who) {
        applySpeakerMode(onMode, true, who, true);
    }

    /**
     * switchAudioPath only decides whether chat_speaker_mode is stored, as 1 for on or 2 for off;
     * audio is rerouted either way. isPreviousSetting decides whether chat_previous_speaker_mode
     * is stored. With a Bluetooth headset available, the only effect is blocked = true. Turning on
     * while speakerPlugged is true changes nothing.
     */
    public void applySpeakerMode(boolean onMode, boolean switchAudioPath, String who, boolean isPreviousSetting) {
        // It is avoided if a BT device is on
        if (!TelephonyAudioHelper.isBluetoothHeadsetAvailable2()) {
            blocked = false;
            if (onMode) {
                if (!speakerPlugged) {
                    if (switchAudioPath) {
                        SpUtils.putInt2("chat_speaker_mode", 1);
                    }

                    if (isPreviousSetting)
                        SpUtils.putBoolean2("chat_previous_speaker_mode", true);
                    InPcallFragment.getInstance().setSpeakerEnabled(true);
                    speakerOn = true;
                    LinphoneManager.getInstance().routeAudioToSpeaker();
                }
            } else {
                if (switchAudioPath) {
                    SpUtils.putInt2("chat_speaker_mode", 2);
                }

                if (isPreviousSetting)
                    SpUtils.putBoolean2("chat_previous_speaker_mode", false);
                InPcallFragment.getInstance().setSpeakerEnabled(false);
                speakerOn = false;
                LinphoneManager.getInstance().routeAudioToReceiver();
            }
        } else {
            blocked = true;
        }
    }

    public void saveAutoSpeakerMode() {
        if (autoSpeaker) {
            SpUtils.putBoolean2("chat_auto_speaker_mode", true);
        } else {
            SpUtils.putBoolean2("chat_auto_speaker_mode", false);
        }
    }

    /**
     * Registers the sensor once per enable. If the stored auto-speaker preference (default true)
     * is off, the stored manual mode is applied first. It needs PcallActivity.getInstance() to be
     * non-null.
     */
    public void enableProximityListener() {
        if (!proximityEnabled) {
            proximityEnabled = true;
            pendingDisable = false;
            PcallHelper.logPcall("\n<<< enableProximityListener >>>");
            if (!SpUtils.getBooleanOrDefault("chat_auto_speaker_mode", true)) {
                autoSpeaker = false;
                updateSpeakerMode();
            }

            sensorManager = (SensorManager) PcallActivity.getInstance().getSystemService(Context.SENSOR_SERVICE);
            proximityListener = new DelayedProximityController(PcallActivity.getInstance(), new Runnable() {
                @Override
                public void run() {
                    PcallHelper.logPcall("\n------ Screen blocked ------");
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(app, app.getString(R.string.fragment_chats_sensor), Toast.LENGTH_LONG);
                    toast.show();
                    screenBlocked = true;
                }
            }, new Runnable() {
                @Override
                public void run() {
                    PcallHelper.logPcall("\n------ Screen not blocked ------");
                    if (toast != null) toast.cancel();
                    screenBlocked = false;
                    // Completes a disable that deferProximityDisable postponed because the screen
                    // was covered at the time.
                    if (pendingDisable) disableProximityListener();
                }
            });
            sensorManager.registerListener(proximityListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), 8);
        }
    }

    /**
     * Keyed on sensorManager, so a second call after a disable does nothing. Both flags are
     * cleared and the listener is dropped, so the next enable builds a new one.
     */
    public void disableProximityListener() {
        if (sensorManager != null) {
            PcallHelper.logPcall("\n<<< disableProximityListener >>>");
            if (screenBlocked) {
                proximityListener.resetWindow();
            }
            pendingDisable = false;
            proximityEnabled = false;
            sensorManager.unregisterListener(proximityListener);
            sensorManager = null;
            proximityListener = null;
        }
    }

    /**
     * Disables at once when the screen is uncovered; otherwise it only leaves pendingDisable set,
     * and the uncover runnable finishes the job.
     */
    public void deferProximityDisable() {
        pendingDisable = true;
        if (!screenBlocked) {
            disableProximityListener();
        } else {
            PcallHelper.logPcall("Flag disableAlarmWakeLockPcall to true");
        }
    }

    /**
     * Acts only when CallStateMachine is not idle. In auto mode the speaker is off while the
     * screen is covered and on otherwise. In manual mode the value saved in
     * chat_previous_speaker_plug is restored.
     */
    public void checkPreviousAudioState() {
        if (!CallStateMachine.getInstance().isIdle()) {
            if (SpUtils.getBoolean2("chat_auto_speaker_mode")) {
                autoSpeaker = true;
                if (screenBlocked) {
                    setSpeakerMode(false, "checkPreviousAudioState 1");
                } else {
                    setSpeakerMode(true, "checkPreviousAudioState 2");
                }
            } else {
                autoSpeaker = false;
                if (SpUtils.getBoolean2("chat_previous_speaker_plug")) {
                    setSpeakerMode(true, "checkPreviousAudioState 3");
                } else {
                    setSpeakerMode(false, "checkPreviousAudioState 4");
                }
            }
        }
    }

    /**
     * When a headset is plugged in, records the current speakerOn so the mode can be restored
     * later.
     */
    public void setSpeakerPlugged(boolean isPlugged) {
        speakerPlugged = isPlugged;
        if (speakerPlugged) {
            SpUtils.putBoolean2("chat_previous_speaker_plug", speakerOn);
        }
    }

    public boolean isSpeakerPlugged() {
        return speakerPlugged;
    }

    public void setPreviousSpeakerMode() {
        // An unset preference counts as speaker on.
        boolean onMode = SpUtils.getBooleanOrDefault("chat_previous_speaker_mode", true);
        if (onMode) {
            setSpeakerMode(true, "setPreviousSpeakerMode");
        } else {
            setSpeakerMode(false, "setPreviousSpeakerMode");
        }
    }

    /**
     * A stored 2 turns the speaker off; 1 or an unset 0 turns it on. The fragment is updated here
     * too, so its button follows the stored mode even when a Bluetooth headset made setSpeakerMode
     * skip.
     */
    private void updateSpeakerMode() {
        int modeInt = SpUtils.getIntOrDefault("chat_speaker_mode", 0);
        if (modeInt == 2) {
            setSpeakerMode(false, "updatePreviousSpeakerMode");
            InPcallFragment.getInstance().setSpeakerEnabled(false);
        } else {
            setSpeakerMode(true, "updatePreviousSpeakerMode");
            InPcallFragment.getInstance().setSpeakerEnabled(true);
        }
    }

    /**
     * A separate in-progress flag guards this, so only a change of state has any effect. Entering
     * turns on Bluetooth SCO once. Leaving reapplies the stored speaker mode 2500 ms later on the
     * main thread.
     */
    public void setCallInProgress(boolean inProgress) {
        if (inProgress && !callInProgress) {
            callInProgress = true;
            // blocked stays true for the whole call, which suppresses speaker toasts.
            blocked = true;
            TelephonyAudioHelper.turnOnBluetoothSco();
        } else if (!inProgress && (callInProgress || blocked)) {
            callInProgress = false;
            blocked = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSpeakerMode();
                }
            }, 2500);
        }
    }

    // Pcall speaker state
    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setAutoSpeaker(boolean autoSpeaker) {
        this.autoSpeaker = autoSpeaker;
    }

    // RUBIES STUFF

    public boolean isRubiesAvailable() {
        return hasRubies;
    }

    public boolean isFlagD() {
        return flagD;
    }

    // MY CHANNEL

    public String getMyChannelId() {
        return SpUtils.getString2("my_channel_id");
    }

    public String getMyChannelTitle() {
        return SpUtils.getString2("my_channel_title");
    }

    public int getMyChannelRuby() {
        return SpUtils.getInt2("my_channel_ruby");
    }

    public float getZoom() {
        return zoom;
    }

    public int getCount() {
        return count;
    }

    public float getScale() {
        return scale;
    }

    // MAIN CHANNEL

    public String getCallerId() {
        return callerId;
    }

    public String getCallId() {
        return callId;
    }

    public String getCallTitle() {
        return callTitle;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallType() {
        return callType;
    }

    public String getCallOwner() {
        return callOwner;
    }

    public String getCallRegion() {
        return callRegion;
    }

    public String getCallSource() {
        return callSource;
    }

    public String[] getChannels() {
        return channels;
    }

    public float getVolume() {
        return volume;
    }

    public String getCallCode() {
        return callCode;
    }

    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    public boolean isMuteMode() {
        return muteMode;
    }

    // Ruby and pageSize

    public int getRubies() {
        return rubies;
    }

    public Integer[] getRubyOptions() {
        // With no options set, or an empty set, the fixed default list is returned.
        if (rubyOptions == null || rubyOptions.length == 0) {
            return new Integer[]{10, 15, 20, 30, 50, 100, 200};
        }
        return rubyOptions;
    }

    public int getPageSize() {
        return (pageSize == 0) ? 10 : pageSize;
    }

    public String getCreditCurrency() {
        return SpUtils.getString2("credit_currency");
    }

    public float getCreditExchangeRate() {
        return SpUtils.getFloat2("credit_exchange_rate");
    }

    public float getRubyCredit() {
        return SpUtils.getFloat2("ruby_credit");
    }

    public long getTimestamp() {
        return timestamp;
    }

    // SETTERS

    public void setFlagD(boolean flagD) {
        this.flagD = flagD;
    }

    public void setMyChannelId(String id) {
        SpUtils.putString2("my_channel_id", StringUtils.nullToEmpty(id));
    }

    public void setMyChannelTitle(String title) {
        SpUtils.putString2("my_channel_title", StringUtils.nullToEmpty(title));
    }

    public void setMyChannelRuby(int ruby) {
        SpUtils.putInt2("my_channel_ruby", ruby);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setCallerName(String name) {
        this.channelName = StringUtils.nullToEmpty(name);
    }

    /**
     * These setters turn null into an empty string, so each getter returns "" after a set but null
     * before any set.
     */
    public void setCallerId(String id) {
        this.callerId = StringUtils.nullToEmpty(id);
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = StringUtils.nullToEmpty(callerNumber);
    }

    public void setCallId(String id) {
        this.callId = StringUtils.nullToEmpty(id);
    }

    public void setCallTitle(String title) {
        this.callTitle = StringUtils.nullToEmpty(title);
    }

    public void setCallNote(String callNote) {
        this.callNote = StringUtils.nullToEmpty(callNote);
    }

    public void setCallStatus(String status) {
        this.callStatus = StringUtils.nullToEmpty(status);
    }

    public void setCallType(String type) {
        this.callType = StringUtils.nullToEmpty(type);
    }

    public void setCallOwner(String owner) {
        this.callOwner = StringUtils.nullToEmpty(owner);
    }

    public void setCallRegion(String region) {
        this.callRegion = StringUtils.nullToEmpty(region);
    }

    public void setCallSource(String source) {
        this.callSource = StringUtils.nullToEmpty(source);
    }

    /**
     * Reads entry 0 as the source before copying all entries. An empty array makes getString(0)
     * throw; the exception is printed, and channels is left as a zero-length array with callSource
     * unchanged.
     */
    public void setChannelsFromJson(JSONArray channels) {
        try {
            this.channels = new String[channels.length()];
            String source = channels.getString(0);
            setCallSource(source);
            for (int i = 0; i < channels.length(); i++) {
                this.channels[i] = channels.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs at least one element, since entry 0 is read first; setJoin checks the size before
     * calling.
     */
    public void setChannelsFromArray(JsonArray channels) {
        this.channels = new String[channels.size()];
        String source = channels.get(0).getAsString();
        setCallSource(source);
        for (int i = 0; i < channels.size(); i++) {
            this.channels[i] = channels.get(i).getAsString();
        }
    }

    /**
     * Takes a join as the server answers it to one side: that side's own ruby, credit and rating
     * from user, the other side's profile from other, and whether this side likes the other.
     */
    public void setJoin(PcallJoin.Row join) {
        setJoinedId(join.joined_id);

        // The user's own rating, tutor_credit and ruby land in zoom, scale and count.
        setZoom(join.user.rating);
        setScale(join.user.tutor_credit);
        setCount(join.user.ruby);

        PcallJoin.Other other = join.other;
        // Each profile field of the other side lands in the field the setter names: os_type in
        // channelName, app_ver in callerId, name in callTitle, gender in callerNumber, job in
        // callType, school in callOwner, and aboutme in callRegion.
        setCallerName(other.os_type);
        setCallerId(other.app_ver);
        setCallTitle(other.name);
        setCallerNumber(other.gender);
        setCallType(other.job);
        setCallOwner(other.school);
        setCallRegion(other.aboutme);
        // A guest may have no picture; the images' first is read as the call source.
        if (other.images.size() > 0) setChannelsFromArray(other.images);
        // Rating goes into volume, country into callStatus, birth into callNote and client_id into
        // callCode.
        setVolume(other.rating);
        setCallStatus(other.country);
        setCallNote(other.birth);
        setCallCode(other.client_id);
        // is_like is stored in headsetPlugged, which is separate from speakerPlugged, so it does
        // not affect audio routing.
        setHeadsetPlugged(join.is_like);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setCallCode(String code) {
        this.callCode = StringUtils.nullToEmpty(code);
    }

    public void setOtherChannelId(String id) {
        PcallHelper.logPcall("setOtherChannelId: " + id);
        this.otherChannelId = StringUtils.nullToEmpty(id);
    }

    public void setHeadsetPlugged(boolean isPlugged) {
        headsetPlugged = isPlugged;
    }

    /**
     * A zero or negative count makes isRubiesAvailable false.
     */
    public void setRubies(int rubies) {
        this.rubies = rubies;
        hasRubies = rubies > 0;
    }

    /**
     * null keeps the previous options; an empty list stores an empty array, and getRubyOptions
     * then falls back to the defaults.
     */
    public void setRubyOptions(ArrayList<Integer> options) {
        if (options != null) {
            rubyOptions = new Integer[options.size()];
            for (int i = 0; i < options.size(); i++) {
                rubyOptions[i] = options.get(i);
            }
        }
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Stored as given, unlike the channel setters, which turn null into empty.
     */
    public void setCreditCurrency(String currency) {
        SpUtils.putString2("credit_currency", currency);
    }

    public void setCreditExchangeRate(float rate) {
        SpUtils.putFloat2("credit_exchange_rate", rate);
    }

    public void setRubyCredit(float credit) {
        SpUtils.putFloat2("ruby_credit", credit);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getOtherChannelId() {
        return otherChannelId;
    }

    /**
     * Stored as given, null included.
     */
    public void setJoinedId(String joinedId) {
        PcallHelper.logPcall("set joinedId: " + joinedId);
        this.joinedId = joinedId;
    }

    public String getJoinedId() {
        return joinedId;
    }

    public void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public void setFlagL(boolean flagL) {
        this.flagL = flagL;
    }

    public boolean isFlagL() {
        return flagL;
    }

    public void setJoinedName(String joinedName) {
        this.joinedName = joinedName;
    }

    public String getJoinedName() {
        return joinedName;
    }

    public void setFlagM(boolean flagM) {
        this.flagM = flagM;
    }

    public boolean isFlagM() {
        return flagM;
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void setLabelText(String labelText) {
        label.setText(labelText);
    }

    public boolean isFlagO() {
        return flagO;
    }

    public void setFlagO(boolean flagO) {
        this.flagO = flagO;
    }

    public boolean isFlagP() {
        return flagP;
    }

    public void setFlagP(boolean flagP) {
        this.flagP = flagP;
    }

    // Whether the user's own channel is open, as the add, update, delete and check requests report.
    public boolean isChannelOpen() {
        return channelOpen;
    }

    public void setChannelOpen(boolean channelOpen) {
        this.channelOpen = channelOpen;
    }

    public boolean isChannelJoined() {
        return channelJoined;
    }

    public void setChannelJoined(boolean channelJoined) {
        this.channelJoined = channelJoined;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    /**
     * The incoming side of a Pcall is the host, called on the user's own channel; the outgoing
     * side joined another user's channel.
     */
    public boolean isMyChannel() {
        return incomingCall;
    }

    /**
     * Shares flagP, which the free-time end sets after broadcasting its own notice, so
     * PcallActivity.onDestroy adds none.
     */
    public boolean isEndHandled() {
        return flagP;
    }

    public void setEndHandled(boolean endHandled) {
        this.flagP = endHandled;
    }

    /**
     * Shares flagO, which CallStateMachine sets when the call connects, so a connected call ends
     * with the end notice rather than the no-answer dialog.
     */
    public boolean isEndMessagePending() {
        return flagO;
    }

    public void setEndMessagePending(boolean endMessagePending) {
        this.flagO = endMessagePending;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public boolean isEventSuppressed() {
        return eventSuppressed;
    }
}
