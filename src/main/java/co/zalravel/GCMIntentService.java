package co.zalravel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.chat.RubyTipManager;
import co.zalravel.data.CallRecord;
import co.zalravel.data.model.ChatAcceptFriend;
import co.zalravel.message.MessageHelper;
import co.zalravel.pcall.PcallHelper;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.voice.VoiceMessageManager;
import co.zalravel.voice.VoiceNotifier;
import co.zalravel.voice.VoiceSync;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the server's pushes and hands each to the part of the app that handles it. The push's
 * "type" says which one; the other extras are that handler's arguments:
 * <ul>
 * <li>rcall_end: phonepad_id, end_code, matched_id - the other side ended a random call</li>
 * <li>rcall_exit: phonepad_id, exit_code, matched_id - the other side left random chat</li>
 * <li>pcall_end: joined_id - a channel call ended</li>
 * <li>tip: from_name, score, call_type - a tip arrived (call_type "pcall" or none)</li>
 * <li>message: name, channel_url, badge - a chat message arrived</li>
 * <li>call: incoming_number - a call to this user came in</li>
 * <li>end_call: phone - the other side of the free call with that number ended it</li>
 * <li>refresh: domain, phone - a user calls this one for free: register with that SIP server</li>
 * <li>refresh_result: state, phone - the callee of this side's refresh_request is ready
 * (CONNECTION_OK) or why not (the other CONNECTION_ states of IncomingCallReceiver)</li>
 * <li>friend_request: from_client_id, call_type - a friend request arrived</li>
 * <li>friend_accept: user (JSON of ChatAcceptFriend.User), call_type - a request was accepted</li>
 * <li>voice: from, message_id, filehash, filename, time, duration, from_name, from_image,
 * from_image_icon - a voice message arrived</li>
 * <li>voice_read: message_id - a voice message this user sent was played</li>
 * </ul>
 * The registration id is kept in prefs ("reg_id") and sent to the server.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public static final String TAG = GCMIntentService.class.getSimpleName();

    public GCMIntentService() {
        super(BridgeApplication.getInstance().getString(R.string.gcm_sender_id));
    }

    /**
     * Registers for pushes. Without force, an id already held is only sent to the server again.
     */
    public static void registerGcm(Context context, boolean force) {
        String regId = GCMRegistrar.getRegistrationId(context);
        if (force || regId.equals("")) {
            GCMRegistrar.register(context, context.getString(R.string.gcm_sender_id));
        } else {
            sendRegistrationId(context, regId);
        }
    }

    public static void unregisterGcm(Context context) {
        GCMRegistrar.unregister(context);
    }

    private static void sendRegistrationId(Context context, String regId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("reg_id", regId);
        ApiClient.postParams(context.getString(R.string.gcm_register), params);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "onRegistered");
        SpUtils.putString2("reg_id", registrationId);
        sendRegistrationId(context, registrationId);
    }

    /**
     * The server is sent an empty id, so it stops pushing to this device.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(TAG, "onUnregistered");
        SpUtils.putString2("reg_id", "");
        sendRegistrationId(context, "");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(TAG, "onError : " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String type = extras.getString("type");
        Log.d(TAG, "onMessage type : " + type);

        if ("rcall_end".equals(type)) {
            RandomChatManager.getInstance().onEndCallPush(extras.getString("phonepad_id"),
                    Integer.parseInt(extras.getString("end_code")), extras.getString("matched_id"));
        } else if ("rcall_exit".equals(type)) {
            RandomChatManager.getInstance().onExitPush(extras.getString("phonepad_id"),
                    Integer.parseInt(extras.getString("exit_code")), extras.getString("matched_id"));
        } else if ("pcall_end".equals(type)) {
            PcallHelper.onEndCallPush(extras.getString("joined_id"));
        } else if ("tip".equals(type)) {
            RubyTipManager.getInstance().receiveTip(extras.getString("from_name"), extras.getString("score"),
                    extras.getString("call_type"));
        } else if ("message".equals(type)) {
            MessageHelper.showMessageNotification(context, extras.getString("name"), extras.getString("channel_url"),
                    Integer.parseInt(extras.getString("badge")));
        } else if ("call".equals(type)) {
            CallUtils.showIncomingCallNotification(context, extras);
        } else if ("end_call".equals(type)) {
            // As the notification's end action does for the call screen.
            InZalraVelActivity screen = InZalraVelActivity.getInstance();
            CallRecord address = BridgeApplication.getInstance().getCurrentAddress();
            if (screen != null && address != null && extras.getString("phone").equals(address.normalizedNumber)) {
                screen.endCall();
            }
        } else if ("refresh".equals(type)) {
            final String domain = extras.getString("domain");
            LinphoneServiceRestarter.restartService(context, BridgeApplication.getMainHandler(), new Runnable() {
                @Override
                public void run() {
                    AppUtils.registerSip(domain);
                }
            });
        } else if ("refresh_result".equals(type)) {
            // The open call screen places the call once the callee is ready; the call flow of
            // IncomingCallReceiver hears every result.
            String state = extras.getString("state");
            InZalraVelActivity screen = InZalraVelActivity.getInstance();
            if (screen != null && "CONNECTION_OK".equals(state)) {
                screen.callHandler.sendEmptyMessage(1);
            }
            CallUtils.broadcastPhoneState(state);
        } else if ("friend_request".equals(type)) {
            if ("pcall".equals(extras.getString("call_type"))) {
                co.zalravel.pcall.FriendRequestManager.getInstance().receive3(extras.getString("from_client_id"));
            } else {
                co.zalravel.chat.FriendRequestManager.getInstance().receive2(extras.getString("from_client_id"));
            }
        } else if ("friend_accept".equals(type)) {
            ChatAcceptFriend.User user = new Gson().fromJson(extras.getString("user"), ChatAcceptFriend.User.class);
            if ("pcall".equals(extras.getString("call_type"))) {
                co.zalravel.pcall.FriendRequestManager.getInstance().accept3(user);
            } else {
                co.zalravel.chat.FriendRequestManager.getInstance().accept2(user);
            }
        } else if ("voice".equals(type)) {
            VoiceNotifier.queueVoice(context, extras.getString("from"), extras.getString("message_id"),
                    extras.getString("filehash"), extras.getString("filename"), extras.getString("time"),
                    Float.parseFloat(extras.getString("duration")), extras.getString("from_name"),
                    extras.getString("from_image"), extras.getString("from_image_icon"));
        } else if ("voice_read".equals(type)) {
            // State 4: the next database sync confirms the read to the server.
            VoiceMessageManager.getInstance(context).updateState(extras.getString("message_id"), 4);
            VoiceMessageManager.getInstance(context).refresh();
            VoiceSync.syncDatabase(context);
        }
    }
}
