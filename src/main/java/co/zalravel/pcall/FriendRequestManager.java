/*
 * Runs the friend-request flow of a Pcall. It shows yes/no dialogs for sending and accepting a
 * request, calls ChatApi, and saves an accepted user as a local contact. Every step changes one
 * shared FriendAcceptState, pendingEvent, and reposts it on the main thread through BusHelper;
 * show4 and dismiss4 replace it with a fresh object. Only one dialog is tracked, and each new
 * dialog dismisses the one before it. receive3, accept3, show4 and dismiss4 return without effect
 * while PcallState.isRubiesAvailable() is true.
 */
package co.zalravel.pcall;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FriendAcceptState;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.ChatAcceptFriend;
import co.zalravel.data.model.CommonBase;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FriendRequestManager {
    private static final String TAG = FriendRequestManager.class.getSimpleName();
    /**
     * Local version string; request2 refuses to send when AppUtils.compareVersions(version,
     * targetVersion) is positive.
     */
    private final String version;

    /**
     * The single tracked dialog, replaced by request2 and receivePopup3 and dismissed by dismiss4.
     */
    private Dialog dialog;

    // Single
    private static FriendRequestManager instance;
    /**
     * Shared event that most methods mutate in place rather than renew, so any field a step leaves
     * alone keeps the value an earlier step gave it.
     */
    private FriendAcceptState pendingEvent;

    /**
     * Starts with an empty event so the mutating methods have an object to change before show4 or
     * dismiss4 first replace it.
     */
    public FriendRequestManager() {
        version = "2.0.9";
        pendingEvent = new FriendAcceptState();
    }

    /**
     * The second null check inside the class lock stops a thread that waited on the lock from
     * building another instance.
     */
    public static FriendRequestManager getInstance() {
        if (instance == null) {
            synchronized (FriendRequestManager.class) {
                if (instance == null) {
                    instance = new FriendRequestManager();
                }
            }
        }

        return instance;
    }

    /**
     * Checks run in order, version and then existing contact, and each failure ends with a toast
     * and no dialog; only then is the old dialog dismissed and the confirmation shown.
     */
    public void request2(final Context context, final String toClientId, String targetVersion) {
        Log.d(TAG, "request()");
        if (AppUtils.compareVersions(version, targetVersion) > 0) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.fragment_random_call_add_friend_limit_version), Toast.LENGTH_LONG).show();
            return;
        }

        // A contact cached under the name toClientId counts as already added.
        if (ContactCache.getInstance().findContactByName(toClientId) != null) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.fragment_random_call_add_friend_exist), Toast.LENGTH_LONG).show();
            return;
        }

        if (dialog != null) dialog.dismiss();

        String title = context.getResources().getString(R.string.fragment_random_call_add_friend);
        // A positive stored count picks the formatted message; for example 5 is passed to
        // String.format, while 0 or an unset key gives the plain message.
        int cut = SpUtils.getIntOrDefault("chat_ruby_add_friend", 0);
        String msg = cut > 0 ? String.format(context.getResources().getString(R.string.fragment_random_call_add_friend_request_msg_cut),
                cut) : context.getResources().getString(R.string.fragment_random_call_add_friend_request_msg);
        dialog = DialogHelper.showYesNoDialog(context, title, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own id is read when the user taps yes, not when the dialog opens.
                String clientId = SpUtils.getString2("client_id");
                Log.d(TAG, "clientId : " + clientId);
                Log.d(TAG, "toClientId : " + toClientId);

                // A request to oneself, compared ignoring case, is dropped without any message.
                if (!clientId.equalsIgnoreCase(toClientId)) {
                    ChatApi.getInstance().requestFriend(clientId, toClientId,
                            "pcall", new BaseApi2.ErrorListener<CommonBase>() {
                                @Override
                                public void onResponse(CommonBase response) {
                                    // On success the event becomes non-pending and non-declined,
                                    // with position holding the request string resource id and no
                                    // message or user.
                                    pendingEvent.declined = false;
                                    pendingEvent.pending = false;
                                    pendingEvent.position = R.string.fragment_random_call_add_friend_request;
                                    pendingEvent.message = null;
                                    pendingEvent.user = null;

                                    BusHelper.postOnMainThread(pendingEvent);
                                }

                                @Override
                                public void onError(int resultCode, String errorMessage) {
                                    // Only 4053 (rubies needed, with a buy button) and 4070
                                    // (already a friend) get feedback; any other result code is
                                    // ignored.
                                    switch (resultCode) {
                                        case 4053:
                                            String title = context.getString(R.string.fragment_chats_rubies_needed);
                                            String message = context.getString(R.string.fragment_chats_need_rubies_find);
                                            String btnTitle = context.getString(R.string.fragment_setting_buy_ruby);
                                            DialogHelper.showConfigurableCustomAlert(context, title, message,
                                                    btnTitle, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Purchase opens only when the Play Store is
                                                            // installed; otherwise an alert explains that the
                                                            // store is needed.
                                                            if (BridgeApplication.getInstance().isPlayStoreInstalled()) {
                                                                RandomChatManager.openRubyPurchase(context);
                                                            } else {
                                                                DialogHelper.showAlert(context, null, context.getString(R.string.fragment_setting_google_store_dialog));
                                                            }
                                                        }
                                                    }, false, true, true, new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                        }
                                                    });
                                            break;
                                        case 4070:
                                            Toast.makeText(context,
                                                    context.getResources().getString(R.string.fragment_random_call_add_friend_exist), Toast.LENGTH_LONG).show();
                                            break;
                                    }
                                }
                            });
                }
            }
        }, null, false);
    }

    /**
     * Marks an incoming request: pending is true, position is 0 and the requester id goes in
     * message. A null or empty id posts nothing.
     */
    public void receive3(String id) {
        if (PcallState.getInstance().isRubiesAvailable()) return;
        if (StringUtils.isEmptyOrNull(id)) return;

        Log.d(TAG, "receive()");
        if (pendingEvent != null) {
            pendingEvent.pending = true;
            pendingEvent.position = 0;
            pendingEvent.message = id;
            pendingEvent.user = null;
            BusHelper.postOnMainThread(pendingEvent);
        }
    }

    /**
     * Asks the user to accept a request from toClientId. On yes it calls acceptFriend and passes
     * the returned row's user to accept3; a 4070 reply shows the already-a-friend toast and other
     * codes are ignored.
     */
    public void receivePopup3(final Context context, final String toClientId) {
        Log.d(TAG, "receivePopup()");
        if (context == null) return;
        if (StringUtils.isEmptyOrNull(toClientId)) return;

        if (dialog != null) dialog.dismiss();

        dialog = DialogHelper.showYesNoDialog(context, context.getResources().
                        getString(R.string.fragment_random_call_add_friend),
                context.getResources().getString(R.string.fragment_random_call_add_friend_accept_msg),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "toClientId : " + toClientId);

                        ChatApi.getInstance().acceptFriend(toClientId, "pcall",
                                new BaseApi2.ErrorListener<ChatAcceptFriend>() {
                                    @Override
                                    public void onResponse(ChatAcceptFriend response) {
                                        accept3(response.row.user);
                                    }

                                    @Override
                                    public void onError(int resultCode, String errorMessage) {
                                        switch (resultCode) {
                                            case 4070:
                                                Toast.makeText(context,
                                                        context.getResources().getString(R.string.fragment_random_call_add_friend_exist), Toast.LENGTH_LONG).show();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                    }
                }, null, false);
    }

    /**
     * Posts the accepted user inside the event, with pending cleared, position 0 and no message.
     */
    public void accept3(ChatAcceptFriend.User user) {
        if (PcallState.getInstance().isRubiesAvailable()) return;

        Log.d(TAG, "accept()");
        if (pendingEvent != null) {
            pendingEvent.declined = false;
            pendingEvent.pending = false;
            pendingEvent.position = 0;
            pendingEvent.message = null;
            pendingEvent.user = user;

            BusHelper.postOnMainThread(pendingEvent);
        }
    }

    /**
     * Saves the user as a local contact row and then posts the accept text; a null user does
     * nothing.
     */
    public void addFriend3(Context context, ChatAcceptFriend.User user) {
        Log.d(TAG, "addFriend()");
        if (user != null) {
            Log.d(TAG, "user phone: " + user.phone);
            Log.d(TAG, "user name: " + user.name);
            Log.d(TAG, "user image: " + user.image);
            Log.d(TAG, "user image_icon: " + user.image_icon);
            Log.d(TAG, "user os_type: " + user.os_type);
            Log.d(TAG, "user app_ver: " + user.app_ver);
            Log.d(TAG, "user client_id: " + user.client_id);

            Map<String, String> map = new HashMap<>();
            // Each of the three ids is drawn separately from 0 to 99999998 and negated; for
            // example a draw of 1234 is stored as "-1234", and a draw of 0 gives "0".
            map.put("_id", String.valueOf(0 - (new Random().nextInt(99999999))));
            map.put("contact_id", String.valueOf(0 - (new Random().nextInt(99999999))));
            map.put("raw_contact_id", String.valueOf(0 - (new Random().nextInt(99999999))));
            // contact holds the number formatted for the device, and standard_number holds the raw
            // value.
            map.put("contact", PhoneNumberTools.formatForDevice(user.phone));
            map.put("standard_number", user.phone);
            map.put("name", user.name);
            map.put("bridge_name", user.name);
            map.put("type", "1");
            map.put("telecom", "");
            map.put("image", user.image);
            map.put("image_icon", user.image_icon);
            map.put("gcm_reg_id", "rcall_user");
            map.put("favorite", "0");
            map.put("invite_sms", "");
            map.put("friend_cnt", "0");
            map.put("add_time", String.valueOf(System.currentTimeMillis()));
            map.put("confirm_count", "1");
            map.put("flag", "0");
            map.put("is_using_bridge", "1");
            map.put("os_type", user.os_type);
            map.put("version", user.app_ver);
            map.put("client_id", user.client_id);
            map.put("user_type", String.valueOf(1));

            BridgeDatabase database = BridgeDatabase.getInstance(context);
            // The insert runs between start and commit, and endTransaction closes it afterwards.
            database.startTransaction();
            database.insertAddress(map);
            database.commitTransaction();
            database.endTransaction();
            // The cache is reloaded so later lookups, such as the one in request2, include the new
            // row.
            ContactCache.getInstance().initialize();

            // Only position and user change here, so pending, declined and message keep what the
            // previous post set.
            pendingEvent.position = R.string.fragment_random_call_add_friend_accept;
            pendingEvent.user = null;
            BusHelper.postOnMainThread(pendingEvent);
        }
    }

    /**
     * Starts a fresh event with accepted and declined both true and counts how often it is shown.
     * Calls that read a stored count of 0 to 9 only increment it. Calls that read 10, 11 or 12
     * increment it and also set the add-friend text. From 13 on the count stays put and position
     * stays 0. The event is posted in every case.
     */
    public void show4() {
        Log.d(TAG, "show()");
        if (PcallState.getInstance().isRubiesAvailable()) return;

        pendingEvent = new FriendAcceptState();
        pendingEvent.accepted = true;
        pendingEvent.declined = true;
        int dialogCount = SpUtils.getIntOrDefault("chat_add_friend_dialog_count", 0);
        if (dialogCount < 10) {
            dialogCount++;
            SpUtils.putInt2("chat_add_friend_dialog_count", dialogCount);
        } else {
            if (dialogCount >= 10 && dialogCount < 13) {
                dialogCount++;
                SpUtils.putInt2("chat_add_friend_dialog_count", dialogCount);

                pendingEvent.position = R.string.fragment_random_call_add_friend_txt;
            }
        }

        BusHelper.postOnMainThread(pendingEvent);
    }

    /**
     * Dismisses the tracked dialog and posts a fresh default event, which resets whatever a
     * subscriber last received.
     */
    public void dismiss4() {
        if (PcallState.getInstance().isRubiesAvailable()) return;

        Log.d(TAG, "dismiss()");
        if (dialog != null) dialog.dismiss();

        pendingEvent = new FriendAcceptState();
        BusHelper.postOnMainThread(pendingEvent);
    }
}
