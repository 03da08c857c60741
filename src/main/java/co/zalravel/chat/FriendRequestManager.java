/*
 * Drives the add-friend flow of random chat: one shared instance shows confirmation dialogs, calls
 * ChatApi to send or accept friend requests, and writes an accepted friend into the local contact
 * database. It reports each stage by posting a FriendAcceptStatus on the main thread. A single
 * dialog field holds the open dialog, which is dismissed before another one is shown. The same
 * requestEvent object is mutated and re-posted by sendRequest, receive2, accept2 and addFriend2,
 * so fields set in one step carry into the next until show2 or dismiss2 replaces it. receive2,
 * accept2 and dismiss2 return early, and show2 skips its post, unless RandomChatManager reports
 * random mode.
 */
package co.zalravel.chat;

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
import co.zalravel.bus.event.FriendAcceptStatus;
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

    static private FriendRequestManager instance = null;
    private Dialog dialog;
    private FriendAcceptStatus requestEvent = new FriendAcceptStatus();
    /**
     * Local version that sendRequest compares against the receiver's version.
     */
    private final String version = "1.8.3";

    private static final String TAG = FriendRequestManager.class.getSimpleName();

    /**
     * Double-checked locking creates the shared instance once, even when several threads call this
     * at the same time.
     */
    public static FriendRequestManager getInstance() {
        if(instance == null) {
            synchronized (FriendRequestManager.class) {
                if(instance == null) {
                    instance = new FriendRequestManager();
                }
            }
        }
        return instance;
    }

    public FriendRequestManager() {

    }

    public void sendRequest(final Context context, final String toClientId, final String receiveUserVersion) {

        Log.d(TAG, "request()");

        String errorMessage = null;

        // 디바이스 앱 버전 체크
        long versionth = AppUtils.compareVersions(version, receiveUserVersion);

        if(versionth > 0) {
            errorMessage = context.getResources().getString(R.string.fragment_random_call_add_friend_limit_version);
        } else if(ContactCache.getInstance().findContactByName(toClientId) != null) {
            errorMessage = context.getResources().getString(R.string.fragment_random_call_add_friend_exist);
        }

        // Either failure shows a long toast and returns without touching any open dialog.
        if (errorMessage != null) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Only one dialog is tracked, so any earlier one is closed before the field is replaced.
        if(dialog != null) {
            dialog.dismiss();
        }

        String title = context.getResources().getString(R.string.fragment_random_call_add_friend);
        int addFriendRuby = SpUtils.getIntOrDefault("chat_ruby_add_friend", 0);
        String content = "";

        // A positive stored cost is formatted into the shorter message, for example a cost of 5
        // fills its format argument; zero or an unset value uses the plain message.
        if(addFriendRuby > 0) {
            content = String.format(context.getResources().getString(R.string.fragment_random_call_add_friend_request_msg_cut), addFriendRuby);
        } else {
            content = context.getResources().getString(R.string.fragment_random_call_add_friend_request_msg);
        }

        dialog = DialogHelper.showYesNoDialog(context, title, content,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String clientId = SpUtils.getString2("client_id");

                        Log.d(TAG, "clientId : " + clientId);
                        Log.d(TAG, "toClientId : " + toClientId);

                        // A request to yourself, compared ignoring case, ends the click silently
                        // without an API call.
                        if (clientId.equalsIgnoreCase(toClientId)) {
                            return;
                        }

                        ChatApi.getInstance().requestFriend(clientId, toClientId,
                                null, new BaseApi2.ErrorListener<CommonBase>() {

                                    @Override
                                    public void onResponse(CommonBase base) {
                                        // Every field of the shared event except accepted is reset
                                        // before the request-sent state is posted; accepted keeps
                                        // whatever show2 set.
                                        requestEvent.declined = false;
                                        requestEvent.pending = false;
                                        requestEvent.index = R.string.fragment_random_call_add_friend_request;
                                        requestEvent.errorMessage = null;
                                        requestEvent.friend = null;
                                        BusHelper.postOnMainThread(requestEvent);
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        // Code 4053 opens a dialog whose button leads to ruby
                                        // purchase when the Play Store is installed and otherwise
                                        // shows a store alert; 4070 gives the already-friends
                                        // toast; any other code is ignored.
                                        switch (code) {
                                            case 4053:
                                                // 루비 없음 팝업
                                                final String title = context.getString(R.string.fragment_chats_rubies_needed);
                                                final String msg = context.getString(R.string.fragment_chats_need_rubies_find);
                                                final String buyRuby = context.getString(R.string.fragment_setting_buy_ruby);

                                                DialogHelper.showConfigurableCustomAlert(context, title, msg, buyRuby, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        if(BridgeApplication.getInstance().isPlayStoreInstalled() == true) {
                                                            RandomChatManager.openRubyPurchase(context);
                                                        } else {
                                                            DialogHelper.showAlert(context, null, context.getString(R.string.fragment_setting_google_store_dialog));
                                                        }
                                                    }
                                                }, false, true, true, new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialogInterface) {

                                                    }
                                                });
                                                break;

                                            case 4070:
                                                // 이미 친구임
                                                Toast.makeText(context, context.getResources().getString(R.string.fragment_random_call_add_friend_exist), Toast.LENGTH_LONG).show();
                                                break;

                                            default:
                                        }
                                    }
                                });
                    }
                }, null, false);

    }


    public void receive2(String fromClientId) {
        if(RandomChatManager.getInstance().isRandomMode() == false || StringUtils.isEmptyOrNull(fromClientId)) {
            return;
        }

        Log.d(TAG, "receive()");

        if (requestEvent != null) {
            // Here errorMessage carries the sender's client id rather than a message, and pending
            // marks an incoming request; declined and accepted keep their earlier values.
            requestEvent.pending = true;
            requestEvent.index = 0;
            requestEvent.errorMessage = fromClientId;
            requestEvent.friend = null;
            BusHelper.postOnMainThread(requestEvent);
        }
    }


    public void receivePopup2(final Context context, final String fromClientId) {

        Log.d(TAG, "receivePopup()");
        // A missing context or sender id shows no dialog and leaves any open one in place.
        if(context == null || StringUtils.isEmptyOrNull(fromClientId) == true) {
            return;
        }

        if(dialog != null) {
            dialog.dismiss();
        }

        dialog = DialogHelper.showYesNoDialog(context,
                context.getResources().getString(R.string.fragment_random_call_add_friend),
                context.getResources().getString(R.string.fragment_random_call_add_friend_accept_msg),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "toClientId : " + fromClientId);

                        ChatApi.getInstance().acceptFriend(fromClientId, null, new BaseApi2.ErrorListener<ChatAcceptFriend>() {
                            @Override
                            public void onResponse(ChatAcceptFriend friend) {
                                // A successful accept hands the returned user to accept2, which
                                // posts it only in random mode.
                                accept2(friend.row.user);
                            }

                            @Override
                            public void onError(int code, String message) {
                                switch (code) {
                                    case 4070:
                                        // 이미 친구임
                                        Toast.makeText(context, context.getResources().getString(R.string.fragment_random_call_add_friend_exist), Toast.LENGTH_LONG).show();
                                        break;

                                    default:
                                }
                            }
                        });
                    }
                }, null, false);

    }


    public void accept2(ChatAcceptFriend.User friend) {
        if(RandomChatManager.getInstance().isRandomMode() == false) {
            return;
        }

        Log.d(TAG, "accept()");
        if (requestEvent != null) {
            // The accepted user travels in friend, with index and errorMessage cleared of anything
            // set by an earlier step.
            requestEvent.declined = false;
            requestEvent.pending = false;
            requestEvent.index = 0;
            requestEvent.errorMessage = null;
            requestEvent.friend = friend;
            BusHelper.postOnMainThread(requestEvent);
        }
    }


    public void addFriend2(Context context, ChatAcceptFriend.User user) {
        Log.d(TAG, "addFriend()");

        // Unlike accept2, this runs without the random-mode check; a null user writes nothing and
        // posts nothing.
        if(user == null) {
            return;
        }

        Log.d(TAG, "user phone: "+user.phone);
        Log.d(TAG, "user name: "+user.name);
        Log.d(TAG, "user image: " + user.image);
        Log.d(TAG, "user image_icon: "+user.image_icon);
        Log.d(TAG, "user os_type: "+user.os_type);
        Log.d(TAG, "user app_ver: "+user.app_ver);
        Log.d(TAG, "user client_id: "+user.client_id);

        Map<String, String> addressMap = new HashMap<String, String>();
        // Each id is the negation of nextInt(99999999), so it lies between -99999998 and 0; the
        // three ids are drawn independently and can differ.
        addressMap.put("_id", "" + (-new Random().nextInt(99999999)));
        addressMap.put("contact_id", "" + (-new Random().nextInt(99999999)));
        addressMap.put("raw_contact_id", "" + (-new Random().nextInt(99999999)));
        // contact holds the device-formatted number, while standard_number keeps the number
        // exactly as received.
        addressMap.put("contact", PhoneNumberTools.formatForDevice(user.phone));
        addressMap.put("standard_number", user.phone);
        addressMap.put("name", user.name);
        addressMap.put("bridge_name", user.name);
        addressMap.put("type", "1");
        addressMap.put("telecom", "");
        addressMap.put("image", user.image);
        addressMap.put("image_icon", user.image_icon);
        addressMap.put("gcm_reg_id", "rcall_user");
        addressMap.put("favorite", "0");
        addressMap.put("invite_sms", "");
        addressMap.put("friend_cnt", "0");
        addressMap.put("add_time", String.valueOf(System.currentTimeMillis()));
        addressMap.put("confirm_count", "1");
        addressMap.put("flag", "0");
        addressMap.put("is_using_bridge", "1");
        addressMap.put("os_type", user.os_type);
        addressMap.put("version", user.app_ver);
        addressMap.put("client_id", user.client_id);
        addressMap.put("user_type", String.valueOf(1));

        final BridgeDatabase dbHelper = BridgeDatabase.getInstance(context);
        // The single insert is committed and the transaction then ended, in that order, before the
        // cache is touched.
        dbHelper.startTransaction();
        dbHelper.insertAddress(addressMap);
        dbHelper.commitTransaction();
        dbHelper.endTransaction();

        // ContactCache is initialised again only after the write has been committed.
        ContactCache.getInstance().initialize();

        // index switches to the accepted text, while declined, pending, accepted and errorMessage
        // keep their values from earlier steps.
        requestEvent.index = R.string.fragment_random_call_add_friend_accept;
        requestEvent.friend = null;
        BusHelper.postOnMainThread(requestEvent);
    }


    public void show2(boolean isBc, String toClientId) {

        Log.d(TAG, "show()");

        // Each call starts a fresh event, discarding all state from the previous round.
        requestEvent = new FriendAcceptStatus();

        // When isBc is false, both accepted and declined are set, and a stored counter limits the
        // hint text. Counts 0 to 9 are only incremented, counts 10 to 12 are incremented and set
        // the hint index, and 13 or more do neither. Starting from zero, calls 1 to 10 just count,
        // calls 11 to 13 show the hint, and later calls never do.
        if (isBc == false) {
            requestEvent.accepted = true;
            requestEvent.declined = true;

            int addFriCnt = SpUtils.getIntOrDefault("chat_add_friend_dialog_count", 0);

            if(addFriCnt < 10) {
                addFriCnt += 1;
                SpUtils.putInt2("chat_add_friend_dialog_count", addFriCnt);
            } else if (addFriCnt >= 10 && addFriCnt < 13){
                addFriCnt += 1;
                SpUtils.putInt2("chat_add_friend_dialog_count", addFriCnt);

                requestEvent.index = R.string.fragment_random_call_add_friend_txt;
            }
        }

        // The counter and the new event are updated even outside random mode; only the post is
        // skipped.
        if(RandomChatManager.getInstance().isRandomMode() == true)  {
            BusHelper.postOnMainThread(requestEvent);
        }
    }


    public void dismiss2() {
        // Outside random mode, neither the dialog nor the event is touched.
        if(RandomChatManager.getInstance().isRandomMode() == true) {
            Log.d(TAG, "dismiss()");
            if(dialog != null) {
                dialog.dismiss();
            }
            // A blank event is posted so subscribers receive the reset state.
            requestEvent = new FriendAcceptStatus();
            BusHelper.postOnMainThread(requestEvent);
        }
    }
}
