/*
 * Shows the list of voice-message chat rooms and plays a room's last message when its row is
 * tapped. VoiceListView raises the item events. Each handler looks the room up in the shared
 * VoiceMessageManager, pauses anything playing from another room, and starts or pauses playback
 * through one VoicePlayer. The player's callbacks write position and state back onto the message
 * object and into the manager. The manager's listener then refreshes the list, or swaps it for the
 * empty view. Both listeners are set in initView before the first refresh, and onDestroy detaches
 * the manager listener and stops playback.
 */
package co.zalravel.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.api.VoiceMessageApi;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.VoiceSendEvent;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.Common;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.VoiceActivity;
import co.zalravel.ui.activity.VoiceSearchActivity;
import co.zalravel.ui.component.VoiceListView;
import co.zalravel.voice.VoiceMessageManager;
import co.zalravel.voice.VoiceNotifier;
import co.zalravel.voice.VoicePlayer;
import co.zalravel.voice.VoiceSync;

public class VoiceFragment extends Fragment {
    private static final String TAG = VoiceFragment.class.getSimpleName();

    /**
     * Single shared fragment returned by getInstance. It is created on first request and kept in
     * this static field afterwards, so each request returns the same object.
     */
    private static VoiceFragment instance = null;

    /**
     * Synchronized so that two threads calling at the same moment cannot both see null and create
     * two fragments.
     */
    public static synchronized VoiceFragment getInstance() {
        if (instance == null) {
            instance = new VoiceFragment();
        }
        return instance;
    }

    private LinearLayout noneList;
    private VoiceListView listView;
    private RelativeLayout sendButton;

    private VoicePlayer player;
    private VoiceMessageManager dataWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voice, container, false);
        // Registered here and unregistered in onDestroy, so onVoiceSendEvent receives bus events
        // only between those two calls.
        BusHelper.register(this);
        initView(view);
        return view;
    }

    private void initView(View root) {
        sendButton = (RelativeLayout) root.findViewById(R.id.voice_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VoiceSearchActivity.class);
                startActivity(intent);
            }
        });

        noneList = (LinearLayout) root.findViewById(R.id.none_list);
        listView = (VoiceListView) root.findViewById(R.id.voice_list_view);
        // Each handler looks the room up by the number the list passes. If the manager has no room
        // for that number, the click does nothing.
        listView.setOnItemClickListener(new VoiceListView.OnVoiceItemListener() {
            @Override
            public void onItemClick(String number) {
                Log.d(TAG, "onItemClick key: " + number);
                // Clears call notification 20 now and again two seconds later; see
                // blockInputBriefly.
                blockInputBriefly();
                VoiceMessageManager.ChatRoom room = dataWrapper.getRoom(number);
                VoiceMessageManager.VoiceMessage playing = player.getPlayingItem();
                if (room != null) {
                    // Only a message from a different room is paused here. A message from this
                    // same room is handled by the start/pause toggle below, so it is not paused
                    // twice.
                    if (playing != null && !playing.phoneNum.equals(room.phone)) {
                        pausePlay(playing);
                    }

                    VoiceMessageManager.VoiceMessage item = room.getLastMessage();
                    if (item != null) {
                        // Toggles playback: when the player is idle, the room's last message
                        // starts with highQuality true and speakerPhone false; otherwise the
                        // message is paused.
                        if (!player.isPlaying()) {
                            startPlay(item, true, false);
                        } else {
                            pausePlay(item);
                        }
                    }
                }
            }

            @Override
            public void onItemDoubleClick(String number) {
                Log.d(TAG, "onItemDoubleClick key: " + number);
                blockInputBriefly();
                VoiceMessageManager.ChatRoom room = dataWrapper.getRoom(number);
                VoiceMessageManager.VoiceMessage playing = player.getPlayingItem();
                if (room != null) {
                    if (playing != null && !playing.phoneNum.equals(room.phone)) {
                        pausePlay(playing);
                    }

                    VoiceMessageManager.VoiceMessage item = room.getLastMessage();
                    if (item != null) {
                        // Same toggle as the single click, except that it starts with speakerPhone
                        // true and highQuality false, which shows the speaker toast in startPlay.
                        if (!player.isPlaying()) {
                            startPlay(item, false, true);
                        } else {
                            pausePlay(item);
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(String number) {
                Log.d(TAG, "onItemLongClick key: " + number);
                // Long press shows no input blocking or playback change; it only opens the delete
                // dialog titled with the room's name.
                VoiceMessageManager.ChatRoom room = dataWrapper.getRoom(number);
                if (room != null) {
                    showDeleteDialog(room.name, room.phone);
                }
            }

            @Override
            public void onVoiceClick(String number) {
                Log.d(TAG, "onVoiceClick key: " + number);
                VoiceMessageManager.ChatRoom room = dataWrapper.getRoom(number);
                if (room != null) {
                    // Walks the sent messages from newest to oldest. If a message's file is
                    // missing, its stored file and flag are cleared under the room key found from
                    // its file name. If the file exists, its type is set to 1 and it is uploaded
                    // again through VoiceNotifier. A single refresh follows the loop rather than
                    // one per message.
                    if (room.sentMessages.size() > 0) {
                        for (int index = room.sentMessages.size() - 1; index >= 0; index--) {
                            VoiceMessageManager.VoiceMessage item = room.sentMessages.get(index);
                            if (item != null) {
                                String key = dataWrapper.findRoomId(item.fileName);
                                if (!FileUtils.fileExists(item.filePath)) {
                                    dataWrapper.clearFileAndFlag(key, item.filePath);
                                } else {
                                    dataWrapper.updateType(key, 1);
                                    VoiceNotifier.uploadVoice(getActivity(), item.phoneNum, item.fileName, item.filePath, item.totalTime, key);
                                }
                            }
                        }

                        dataWrapper.refresh();
                    }

                    // The voice screen opens only when the room has no pending send. It receives
                    // the room's phone, name and profile image as extras.
                    if (!room.hasPendingSend) {
                        Intent intent = new Intent(getActivity(), VoiceActivity.class);
                        intent.putExtra("phone_num", room.phone);
                        intent.putExtra("name", room.name);
                        intent.putExtra("image", room.profileImage);
                        startActivity(intent);
                    }
                }
            }
        });

        player = new VoicePlayer(getActivity());
        // These callbacks keep three things in step: the message object, its room's latest message
        // and the stored values. isPaused true with isSelectable false marks a message as playing;
        // the reverse pair marks it idle.
        player.setListener(new VoicePlayer.PlayListener() {
            @Override
            public void onPlayStarted(VoiceMessageManager.VoiceMessage item, int position, int duration) {
                if (item != null) {
                    Log.d(TAG, "onPlayerStarted " + " key: " + item.messageId + ", p: " + position + ", d: " + duration);
                    item.isPaused = true;
                    item.isSelectable = false;
                    item.pauseTime = position;
                    item.totalTime = duration;
                    dataWrapper.getRoom(item.phoneNum).setLatestMessage(item);
                    // The duration reported by the player is stored as total time only for
                    // messages that are not yet completed.
                    if (!item.isCompleted) {
                        dataWrapper.updateTotalTime(item.messageId, duration);
                    }

                    dataWrapper.notifyChanged();
                }
            }

            @Override
            public void onPlayStopped(VoiceMessageManager.VoiceMessage item, int status) {
                if (item != null) {
                    Log.d(TAG, "onPlayerStopped " + " key: " + item.messageId + ", p: " + status);
                    item.isPaused = false;
                    item.isSelectable = true;
                    item.pauseTime = 0;
                    dataWrapper.getRoom(item.phoneNum).setLatestMessage(item);
                    dataWrapper.notifyChanged();
                    // After playback stops, a room that holds exactly one message keeps it, with
                    // its pause time reset to 0 and the message marked kept. With two or more
                    // messages, the played message's file is deleted instead. Both branches end
                    // with a refresh.
                    if (dataWrapper.getRoom(item.phoneNum).getMessageCount() == 1) {
                        if (item != null) {
                            dataWrapper.updatePauseTime(item.messageId, 0);
                            dataWrapper.markKept(item.messageId);
                            dataWrapper.refresh();
                        }
                    } else {
                        if (item != null && item.filePath != null) {
                            dataWrapper.updatePauseTime(item.messageId, 0);
                            dataWrapper.deleteVoiceFile(item.messageId, item.filePath);
                            dataWrapper.refresh();
                        }
                    }
                }
            }

            @Override
            public void onPlayProgress(VoiceMessageManager.VoiceMessage item, int position, int duration) {
                if (item != null) {
                    Log.d(TAG, "onPlayerProgress key: " + item.messageId + ", p: " + position);
                    item.isPaused = true;
                    item.isSelectable = false;
                    item.pauseTime = position;
                    dataWrapper.getRoom(item.phoneNum).setLatestMessage(item);
                    // Progress goes through notifyProgress rather than notifyChanged, so the list
                    // is told the room's position and duration instead of being fully refreshed.
                    dataWrapper.notifyProgress(item.phoneNum, position, duration);
                }
            }

            @Override
            public void onPlayError(VoiceMessageManager.VoiceMessage item, int status) {
                if (item != null) {
                    Log.d(TAG, "onPlayerFailed key: " + item.messageId + ", status: " + status);
                    item.isPaused = false;
                    item.isSelectable = true;
                    item.pauseTime = 0;
                    dataWrapper.getRoom(item.phoneNum).setLatestMessage(item);
                    dataWrapper.notifyChanged();

                    // Only status 100 leads to VoiceNotifier.notifyVoice, called with the
                    // message's id, file name, hash and phone. Every other status just leaves the
                    // message idle, as set above.
                    switch (status) {
                        default:
                            break;
                        case 100:
                            if (item != null) {
                                VoiceNotifier.notifyVoice(getActivity(), item.messageId, item.fileName, item.fileHash, item.phoneNum);
                            }
                            break;
                    }
                }
            }

            @Override
            public void onPlayReset(VoiceMessageManager.VoiceMessage item) {
                if (item != null) {
                    Log.d(TAG, "onPlayerReset key: " + item.messageId);
                    // Restarts the message from zero. pausePlay first stores the player's
                    // position; pauseTime is then forced to 0, so startPlay stores 0. For example,
                    // a reset at 4000 stores 4000, then 0 is written before playback starts again.
                    pausePlay(item);
                    item.pauseTime = 0;
                    startPlay(item, false, false);
                }
            }
        });

        dataWrapper = VoiceMessageManager.getInstance(getActivity());
        dataWrapper.setListener(new VoiceMessageManager.VoiceListener() {
            @Override
            public void onRefresh(int groupSize) {
                // A group size of 0 shows the empty view. The exception is when the "voice_guide"
                // preference is true (true when unset): then a dummy room is added, a server sync
                // is started and the list is shown instead.
                if (groupSize == 0) {
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }

                    if (noneList != null) {
                        noneList.setVisibility(View.VISIBLE);
                    }

                    if (SpUtils.getBooleanOrDefault("voice_guide", true)) {
                        dataWrapper.addDummyRoom();
                        VoiceSync.syncServer();
                        if (noneList != null) {
                            noneList.setVisibility(View.GONE);
                        }

                        if (listView != null) {
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (noneList != null) {
                        noneList.setVisibility(View.GONE);
                    }

                    if (listView != null) {
                        listView.setVisibility(View.VISIBLE);
                        listView.refresh();
                    }
                }
            }

            @Override
            public void onChanged() {
                if (listView != null) {
                    listView.refresh();
                }
            }

            @Override
            public void onProgress(String phoneNumber, int position, int duration) {
                if (listView != null) {
                    listView.updateProgress(phoneNumber, position, duration);
                }
            }
        });

        // The list receives the manager before the first refresh, so it has data to draw when the
        // listener above fires.
        listView.setDataWrapper(dataWrapper);
        dataWrapper.refresh();
    }

    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        // The manager is a shared instance, so its listener is cleared here to stop it calling
        // into this fragment's views after destruction.
        dataWrapper.setListener(null);
        if (player.isPlaying()) {
            player.stopPlaying2();
        }

        // The proximity sensor is unregistered whether or not anything was playing.
        player.unregisterProximitySensor();
        super.onDestroy();
    }

    private void showDeleteDialog(String name, final String number) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

        // A number found in the contact cache gets a second "block" entry. The click handler acts
        // only on index 0, which deletes the room for that number.
        String[] array = null;
        if (ContactCache.getInstance().findContactByNumber(number) != null) {
            array = new String[] {
                    getString(R.string.bridge_voice_delete),
                    getString(R.string.friendlist_adapter_block_person)
            };
        } else {
            array = new String[] {
                    getString(R.string.bridge_voice_delete),
            };
        }

        adb.setTitle(name);
        adb.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        dataWrapper.deleteRoom(number);
                        break;
                }
            }
        });
        adb.show().setCanceledOnTouchOutside(true);
    }

    /**
     * Plays a message and records it as playing. The toast depends on the flags: speakerPhone
     * takes priority, then highQuality, and with neither there is no toast. For a message not yet
     * completed, its state is set to 105 before the read report is sent. The report uses the
     * room's last received message id, and a response code of 20000 moves the state to 106.
     */
    private void startPlay(final VoiceMessageManager.VoiceMessage message, boolean highQuality, boolean speakerPhone) {
        if (message == null) {
            Log.d(TAG, "No Message");
        } else {
            Log.d(TAG, "startPlay key: " + message.messageId + " pauseTime: " + message.pauseTime);
            if (speakerPhone) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bridge_voice_play_speaker), Toast.LENGTH_SHORT).show();
            } else if (highQuality) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.bridge_voice_play_guide), Toast.LENGTH_SHORT).show();
            }

            player.startPlaying2(message, highQuality, speakerPhone);
            message.isPaused = true;
            message.isSelectable = false;
            dataWrapper.getRoom(message.phoneNum).setLatestMessage(message);
            // The message's current pauseTime is written to storage at the moment playback starts.
            dataWrapper.updatePauseTime(message.messageId, message.pauseTime);
            dataWrapper.notifyChanged();

            if (!message.isCompleted) {
                dataWrapper.updateState(message.messageId, 105);
                VoiceMessageManager.ChatRoom room = dataWrapper.getRoom(message.phoneNum);
                VoiceMessageApi.getInstance().readMessage(message.messageId, room.getLastReceived().messageId, new BaseApi2.ResponseListener<Common>() {
                    @Override
                    public void onResponse(Common common) {
                        if (common.code == 20000) {
                            dataWrapper.updateState(message.messageId, 106);
                        }
                    }
                });
            }
        }
    }

    /**
     * The position returned by pausePlaying2 becomes the message's pauseTime and is stored. A null
     * message is ignored, and the player is not touched in that case.
     */
    private void pausePlay(VoiceMessageManager.VoiceMessage message) {
        if (message != null) {
            message.isSelectable = true;
            message.pauseTime = player.pausePlaying2();
            Log.d(TAG, "pausePlay key: " + message.messageId + " pauseTime: " + message.pauseTime);
            dataWrapper.getRoom(message.phoneNum).setLatestMessage(message);
            dataWrapper.updatePauseTime(message.messageId, message.pauseTime);
            dataWrapper.notifyChanged();
        }
    }

    /**
     * Cancels call notification 20 immediately and once more after 2000 ms. The delayed cancel
     * runs on a Handler bound to the calling thread's looper, so a notification posted within that
     * window is also cleared.
     */
    private void blockInputBriefly() {
        CallNotifications.cancelCallNotification(20);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CallNotifications.cancelCallNotification(20);
            }
        }, 2000);
    }

    private void refreshList() {
        // The scroll is queued on the current thread's looper, so it runs after work already
        // queued there.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.scrollToTop();
                }
            }
        });
    }

    /**
     * Any non-null send event scrolls the list back to the top.
     */
    @com.squareup.otto.Subscribe
    public void onVoiceSendEvent(VoiceSendEvent event) {
        if (event != null) {
            refreshList();
        }
    }
}
