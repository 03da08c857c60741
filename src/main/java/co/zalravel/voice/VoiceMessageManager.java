/*
 * Keeps an in-memory set of voice-message chat rooms, one per phone number, rebuilt from a local
 * database and shown to a single UI listener. refresh clears the rooms map and the ordered roomIds
 * list, then loadFromDatabase walks each row the database returns, sorts received and sent
 * messages into ChatRoom objects, and posts the count of pending received messages on the event
 * bus. refresh and the notify methods re-post themselves to the main looper when called from
 * another thread, so the reload and listener callbacks run there. The remaining methods write
 * single columns or flag bits into the database, delete audio files, and map state codes to
 * display text.
 */
package co.zalravel.voice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.api.VoiceMessageApi;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.LevelHolder;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.Common;
import co.zalravel.database.VoiceMessageDatabase;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.FormatUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class VoiceMessageManager {
    private static final String TAG = VoiceMessageManager.class.getSimpleName();
    /**
     * Created once by getInstance and shared; the first caller's context is the one kept.
     */
    private static VoiceMessageManager instance;
    private Context context;
    private VoiceMessageDatabase database;
    // 전화번호별 채팅방
    public HashMap<String, ChatRoom> rooms;
    /**
     * Insertion order of room keys; getRoomAt indexes this list and then looks the key up in
     * rooms, so both must be filled and cleared together.
     */
    public ArrayList<String> roomIds;
    private VoiceListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Key of the placeholder room from addDummyRoom; refreshIfDummyPresent looks for this key to
     * decide whether to reload.
     */
    private String dummyRoomId = "dummy";

    /**
     * Callbacks are delivered on the main thread, because refresh, notifyChanged and
     * notifyProgress each hop there before calling the listener.
     */
    public interface VoiceListener {
        void onRefresh(final int recvNotiCount);

        void onChanged();

        void onProgress(String uniqueId, int progress, int messageState);
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and null turns callbacks off.
     */
    public void setListener(VoiceListener listener) {
        this.listener = listener;
    }

    public static class ChatRoom {
        public String phone;
        public String name;
        public String profileImage;
        public boolean hasPendingSend = false;

        /**
         * firstMessage is whichever qualifying row loadFromDatabase met first for this room, so
         * the time shown depends on the order of rows from the database; an empty string is
         * returned when none was set.
         */
        public String getFormattedDate() {
            // 채팅방의 시간은 처음 메시지의 시간이다
            if (firstMessage != null) {
                return FormatUtils.formatMessageTime(firstMessage.loadDate, System.currentTimeMillis());
            } else {
                return "";
            }
        }

        /**
         * A checked sent message reports 4, which getStatusText shows with the same text as 5; a
         * room with no firstMessage reports 0, which falls to the default text.
         */
        public int getStatus() {
            int state = 0;
            if (firstMessage != null) {
                state = firstMessage.isChecked ? 4 : firstMessage.state;
            }
            return state;
        }

        /**
         * Counts only received messages kept by loadFromDatabase, not sentMessages.
         */
        public int getMessageCount() {
            return messages.size();
        }

        // 받은 메시지
        public ArrayList<VoiceMessage> messages = new ArrayList<>();
        // 보낸 메시지
        public ArrayList<VoiceMessage> sentMessages = new ArrayList<>();
        // 받은 메시지 목록의 마지막 메시지
        private VoiceMessage latestMessage;
        // 가장 최초로 받은 메시지
        private VoiceMessage lastReceived;
        // 목록에서 첫번째로 찾은 메시지
        private VoiceMessage firstMessage;

        /**
         * loadFromDatabase sets this to the last received message after all rows are read; the
         * getters below fall back to false or 0 when it is null, as in the dummy room.
         */
        public void setLatestMessage(VoiceMessage latestMessage) {
            this.latestMessage = latestMessage;
        }

        // 최근 메시지의 일시정지 여부를 갱신한다.
        public boolean updatePausedFlag() {
            // isPaused is derived, not stored: pauseTime 0 gives false, any positive pauseTime
            // such as 12 gives true.
            if (latestMessage != null) {
                latestMessage.isPaused = latestMessage.pauseTime > 0;
                return latestMessage.isPaused;
            }
            return false;
        }

        public boolean isSelectable() {
            return latestMessage != null ? latestMessage.isSelectable : false;
        }

        public boolean isKept() {
            return latestMessage != null ? latestMessage.isKept : false;
        }

        public int getTotalTime() {
            return latestMessage != null ? latestMessage.totalTime : 0;
        }

        public int getPauseTime() {
            return latestMessage != null ? latestMessage.pauseTime : 0;
        }

        public VoiceMessage getLastReceived() {
            return lastReceived;
        }

        public VoiceMessage getLastMessage() {
            return messages.size() > 0 ? messages.get(messages.size() - 1) : null;
        }
    }

    /**
     * Plain holder of one database row; name, image and imageIcon are only written by
     * insertMessage, while the flag booleans are only set when rows are loaded.
     */
    public static class VoiceMessage {
        public String messageId;
        public String fileHash;
        public String filePath;
        public String fileName;
        public String type;
        public int state;
        public String phoneNum;
        public String loadDate;
        public int totalTime;
        public int pauseTime;
        public boolean isCompleted = false;
        public String name;
        public String image;
        public String imageIcon;

        public boolean isChecked = false;
        public boolean isPaused = false;
        public boolean isSelectable = true;
        public boolean isKept = false;
    }

    public VoiceMessageManager(Context context) {
        this.context = context;
        database = new VoiceMessageDatabase(context);
        rooms = new HashMap<>();
        roomIds = new ArrayList<>();
    }

    public VoiceMessageDatabase getDatabase() {
        return database;
    }

    /**
     * Double-checked creation under the class lock so concurrent first calls build one instance.
     */
    public static VoiceMessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VoiceMessageManager.class) {
                if (instance == null) {
                    instance = new VoiceMessageManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reads every row into rooms; must run after clearRooms, because rooms are reused by phone
     * number and messages would otherwise be appended twice.
     */
    private void loadFromDatabase() {
        int pendingCount = 0;
        Cursor cursor = database.getAllMessages();
        Log.d(TAG, "************************ LOAD DB START");
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String phoneNum = cursor.getString(cursor.getColumnIndex("phone_num"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            ChatRoom room;
            // A new room's key goes into roomIds at once, but the room is put into the map only at
            // the end of the iteration.
            if (rooms.containsKey(phoneNum)) {
                room = rooms.get(phoneNum);
            } else {
                room = new ChatRoom();
                room.phone = phoneNum;
                roomIds.add(phoneNum);
            }

            CallRecord record = ContactCache.getInstance().findContactByNumber(phoneNum);
            if (record == null) {
                record = new CallRecord(phoneNum);
            }

            // The name is taken from the first row of a room only; later rows never rename it.
            if (room.name == null || room.name.length() == 0) {
                room.name = record.formatName(name);
            }
            // A non-empty contact vibration value other than "default" always overrides the image;
            // otherwise the row's image_icon is used only while the room has no real image yet.
            if (record.vibration == null || record.vibration.length() == 0 || record.vibration.equals("default")) {
                if (room.profileImage == null || room.profileImage.length() == 0 || room.profileImage.equals("default")) {
                    room.profileImage = cursor.getString(cursor.getColumnIndex("image_icon"));
                }
            } else {
                room.profileImage = record.vibration;
            }

            VoiceMessage msg = new VoiceMessage();

            msg.phoneNum = phoneNum;
            msg.messageId = cursor.getString(cursor.getColumnIndex("message_id"));
            msg.fileHash = cursor.getString(cursor.getColumnIndex("file_hash"));
            msg.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            msg.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
            msg.loadDate = cursor.getString(cursor.getColumnIndex("load_date"));
            msg.state = cursor.getInt(cursor.getColumnIndex("state"));
            int flag = cursor.getInt(cursor.getColumnIndex("flag"));
            msg.totalTime = cursor.getInt(cursor.getColumnIndex("total_time"));
            msg.pauseTime = cursor.getInt(cursor.getColumnIndex("pause_time"));
            // Bit 1 of flag hides the row and bit 2 marks it kept; bit 0 is read below as the
            // checked mark for sent rows.
            boolean isDelete = VoiceMessageDatabase.isFlagSet(flag, 1);
            boolean isKeep = VoiceMessageDatabase.isFlagSet(flag, 2);

            if ("recv".equals(type)) {
                Log.d(TAG, "======================== RECV START");
                Log.d(TAG, "id: " + id);
                Log.d(TAG, "name: " + room.name);
                Log.d(TAG, "profileImgUrl: " + room.profileImage);
                Log.d(TAG, "phoneNum: " + msg.phoneNum);
                Log.d(TAG, "messageId: " + msg.messageId);
                Log.d(TAG, "fileHash: " + msg.fileHash);
                Log.d(TAG, "filePath: " + msg.filePath);
                Log.d(TAG, "fileName: " + msg.fileName);
                Log.d(TAG, "loadDate: " + msg.loadDate);
                Log.d(TAG, "state: " + msg.state);
                Log.d(TAG, "flag: " + flag);
                Log.d(TAG, "totalTime: " + msg.totalTime);
                Log.d(TAG, "pauseTime: " + msg.pauseTime);
                Log.d(TAG, "isDelete: " + isDelete);
                Log.d(TAG, "isKeep: " + isKeep);
                Log.d(TAG, "======================== RECV END");

                // 사용자 삭제 건은 목록에서 가린다
                if (isDelete) {
                    // 사면 삭제 표시된 첫번째 걸로 설정
                    if (room.firstMessage == null) {
                        room.firstMessage = msg;
                    }
                } else {
                    // Only states 104, 105 and 106 add a received message; rows in any other state
                    // are skipped and not counted.
                    switch (msg.state) {
                        case 104:
                        case 105:
                        case 106:
                            // The first accepted received message of a room is the only one that
                            // may stay kept. Example: a kept row in state 105 arrives first,
                            // becomes lastReceived with isKept true, is listed but not counted; a
                            // second kept row has its keep bit cleared, its file removed and its
                            // delete bit set, and the break leaves the switch before it is listed.
                            if (room.messages.size() == 0) {
                                // 첫 번째로 받은 메시지를 기록한다
                                room.lastReceived = msg;
                                if (room.firstMessage == null) {
                                    room.firstMessage = room.lastReceived;
                                }
                                msg.isKept = isKeep;
                            } else {
                                // 보관된 이후 메시지는 보관을 해제하고 파일을 지운다
                                if (isKeep) {
                                    markDeleted(msg.messageId);
                                    deleteVoiceFile(msg.messageId, msg.filePath);
                                    break;
                                }
                            }
                            // State 106 is the one case flagged completed.
                            if (msg.state == 106) {
                                msg.isCompleted = true;
                            }

                            // 보관된 메시지는 알림 카운트에서 제외 한다
                            if (! isKeep) {
                                pendingCount++;
                            }

                            room.messages.add(msg);
                            break;
                    }
                }
            } else if ("send".equals(type)) {
                // 보낸 메시지의 확인 여부
                msg.isChecked = VoiceMessageDatabase.isFlagSet(flag, 0);
                Log.d(TAG, "======================== SEND START");
                Log.d(TAG, "id: " + id);
                Log.d(TAG, "name: " + room.name);
                Log.d(TAG, "profileImgUrl: " + room.profileImage);
                Log.d(TAG, "phoneNum: " + msg.phoneNum);
                Log.d(TAG, "messageId: " + msg.messageId);
                Log.d(TAG, "fileHash: " + msg.fileHash);
                Log.d(TAG, "filePath: " + msg.filePath);
                Log.d(TAG, "fileName: " + msg.fileName);
                Log.d(TAG, "loadDate: " + msg.loadDate);
                Log.d(TAG, "state: " + msg.state);
                Log.d(TAG, "flag: " + flag);
                Log.d(TAG, "totalTime: " + msg.totalTime);
                Log.d(TAG, "pauseTime: " + msg.pauseTime);
                Log.d(TAG, "isDelete: " + isDelete);
                Log.d(TAG, "isCheck: " + msg.isChecked);
                Log.d(TAG, "======================== SEND END");

                // 사용자 삭제 건은 목록에서 가린다
                if (! isDelete) {
                    // Only non-hidden sent rows in state 2 are kept, and they mark the room as
                    // having a pending send; the room's firstMessage is set from any sent row,
                    // hidden or not.
                    switch (msg.state) {
                        case 2:
                            room.hasPendingSend = true;
                            room.sentMessages.add(msg);
                            break;
                    }
                }
                if (room.firstMessage == null) {
                    room.firstMessage = msg;
                }
            }
            rooms.put(phoneNum, room);
        }
        // Runs after all rows are read, so latestMessage is the last received message added, or
        // null when the room has none.
        for (int i = 0; i < getRoomCount(); i++) {
            ChatRoom room = getRoomAt(i);
            room.setLatestMessage(room.getLastMessage());
        }
        cursor.close();

        // The level is posted on the main thread through the bus even when it is zero, so
        // listeners can reset their count.
        LevelHolder levelHolder = new LevelHolder();
        levelHolder.level = pendingCount;
        BusHelper.postOnMainThread(levelHolder);
        Log.d(TAG, "************************ LOAD DB END");
    }

    private void clearRooms() {
        rooms.clear();
        roomIds.clear();
    }

    /**
     * Runs the reload only on the main thread; from any other thread it posts itself and returns
     * at once, so callers must not expect rooms to be updated on return.
     */
    public void refresh() {
        // UI Thread가 아니면 메인 스레드로 넘겨서 처리한다.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clearRooms();
            loadFromDatabase();
            if (listener != null) {
                Log.d(TAG, "onRefresh");
                // Passes the number of rooms, which counts the dummy room only if one was added
                // after a reload.
                listener.onRefresh(rooms.size());
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * The SEND folder under the app's files directory is removed only when the pending-message
     * query returns no rows.
     */
    public void clearSendFiles() {
        if (! hasAnyRecords()) {
            String delPath = BridgeApplication.getInstance().getFilesDir().getAbsolutePath()
                    + "/BridgeVoice/SEND";
            FileUtils.deleteDirectory(delPath);
        }
    }

    /**
     * Same thread hop as refresh, but only tells the listener; rooms are not reloaded.
     */
    public void notifyChanged() {
        // UI Thread가 아니면 메인 스레드로 넘겨서 처리한다.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (listener != null) {
                Log.d(TAG, "onChanged");
                listener.onChanged();
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyChanged();
                }
            });
        }
    }

    public void notifyProgress(final String uniqueId, final int progress, final int messageState) {
        // UI Thread가 아니면 메인 스레드로 넘겨서 처리한다.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (listener != null) {
                listener.onProgress(uniqueId, progress, messageState);
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyProgress(uniqueId, progress, messageState);
                }
            });
        }
    }

    /**
     * Counts map entries while getRoomAt indexes roomIds; the two match only while every key in
     * roomIds is also in rooms.
     */
    public int getRoomCount() {
        return rooms.size();
    }

    public ChatRoom getRoom(String roomId) {
        return rooms.get(roomId);
    }

    public ChatRoom getRoomAt(int index) {
        return rooms.get(roomIds.get(index));
    }

    /**
     * The argument is overwritten with the _id of the first matching row, or null when the query
     * finds none.
     */
    public String findRoomId(String roomId) {
        Cursor cursor = database.getIdByFileName(roomId);
        if (cursor.moveToFirst()) {
            roomId = cursor.getString(cursor.getColumnIndex("_id"));
        } else {
            roomId = null;
        }
        cursor.close();
        return roomId;
    }

    /**
     * Added only when no room exists; the same message object is added three times, so
     * getMessageCount reports 3, and latestMessage stays null so pause and total time read as 0.
     */
    public void addDummyRoom() {
        if (getRoomCount() <= 0) {
            VoiceMessageManager.ChatRoom room = new VoiceMessageManager.ChatRoom();
            room.name = context.getResources().getString(R.string.app_name);
            room.profileImage = "";
            VoiceMessageManager.VoiceMessage msg = new VoiceMessageManager.VoiceMessage();
            msg.loadDate = FormatUtils.formatTimestamp(System.currentTimeMillis());
            msg.type = "recv";
            msg.state = 104;
            room.messages.add(msg);
            room.messages.add(msg);
            room.messages.add(msg);

            room.lastReceived = msg;
            room.firstMessage = msg;
            rooms.put(dummyRoomId, room);
            roomIds.add(dummyRoomId);
            notifyChanged();
        }
    }

    /**
     * The dummy room has no database row, so a full reload is what removes it.
     */
    public void refreshIfDummyPresent() {
        // 갱신시에만 더미 메시지를 지운다.
        if (rooms.containsKey(dummyRoomId)) {
            refresh();
        }
    }

    /**
     * Maps fields one to one onto columns; flag is not written and the checked, kept and paused
     * booleans are not stored.
     */
    public boolean insertMessage(VoiceMessageManager.VoiceMessage message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.messageId);
        values.put("file_hash", message.fileHash);
        values.put("file_path", message.filePath);
        values.put("file_name", message.fileName);
        values.put("type", message.type);
        values.put("state", message.state);
        values.put("phone_num", message.phoneNum);
        values.put("load_date", message.loadDate);
        values.put("total_time", message.totalTime);
        values.put("pause_time", message.pauseTime);
        values.put("name", message.name);
        values.put("image", message.image);
        values.put("image_icon", message.imageIcon);
        return database.insertMessage(values);
    }

    /**
     * True when a row with the same message id exists.
     */
    public boolean hasMessage(VoiceMessageManager.VoiceMessage message) {
        boolean result = false;
        Cursor cursor = database.getByMessageId(message.messageId);
        if (cursor == null || cursor.getCount() == 0) {
            result = false;
        } else {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Queries by the given phone number through the same lookup findRoomId uses and reports
     * whether any row came back.
     */
    public boolean hasMessages(String phoneNum) {
        boolean result = false;
        Cursor cursor = database.getIdByFileName(phoneNum);
        if (cursor == null || cursor.getCount() == 0) {
            result = false;
        } else {
            result = true;
        }
        cursor.close();
        return result;
    }

    public boolean hasAnyRecords() {
        Cursor cursor = database.getPendingMessages();
        boolean result = cursor.getCount() != 0;
        cursor.close();
        return result;
    }

    public void updateState(String messageId, int state) {
        database.updateStateByMessageId(messageId, state);
    }

    /**
     * Forwards to the database's updateStateById with the id and flag value as given.
     */
    public void updateFlag(String messageId, int flag) {
        database.updateStateById(messageId, flag);
    }

    public void updateType(String id, int type) {
        database.forceStateById(id, type);
    }

    public void updateFileHash(String id, String fileHash) {
        ContentValues value = new ContentValues();
        value.put("file_hash", fileHash);
        database.updateById(id, value);
    }

    public void updateTotalTime(String messageId, int totalTime) {
        ContentValues value = new ContentValues();
        value.put("total_time", totalTime);
        database.updateByMessageId(messageId, value);
    }

    public void updatePauseTime(String messageId, int pauseTime) {
        ContentValues value = new ContentValues();
        value.put("pause_time", pauseTime);
        database.updateByMessageId(messageId, value);
    }

    /**
     * A null id makes this a no-op. A message id of null or "0" sets bit 1 so loadFromDatabase
     * hides the row; otherwise the id is stored. load_date and the state are written in both
     * cases.
     */
    public void updateLoadInfo(String id, String messageId, int status, String loadDate) {
        if (id != null) {
            ContentValues value = new ContentValues();
            value.put("load_date", loadDate);
            // 메시지 아이디가 없으면 삭제 플래그를 설정한다.
            if (messageId == null || messageId.equals("0")) {
                database.setFlagById(id, 1);
            } else {
                value.put("message_id", messageId);
            }
            database.updateById(id, value);
            database.updateStateById(id, status);
        }
    }

    /**
     * Writes the path and then the state as two separate updates by message id.
     */
    public void updateFilePath(String messageId, String filePath, int status) {
        ContentValues value = new ContentValues();
        value.put("file_path", filePath);
        database.updateByMessageId(messageId, value);
        database.updateStateByMessageId(messageId, status);
    }

    /**
     * Sets bit 2, which loadFromDatabase reads as kept.
     */
    public void markKept(String messageId) {
        database.setFlagByMessageId(messageId, 2);
    }

    /**
     * Clears bit 2 by message id; loadFromDatabase calls this before deleteVoiceFile for a kept
     * row that is not a room's first received message.
     */
    public void markDeleted(String messageId) {
        database.clearFlagByMessageId(messageId, 2);
    }

    public void deleteFile(String path) {
        FileUtils.deleteRecursive(new File(path));
    }

    /**
     * Removes the audio file and sets bit 1 by message id, so the row is hidden on the next load.
     */
    public void deleteVoiceFile(String messageId, String path) {
        FileUtils.deleteRecursive(new File(path));
        database.setFlagByMessageId(messageId, 1);
    }

    /**
     * Same as deleteVoiceFile but finds the row by its _id instead of its message id.
     */
    public void clearFileAndFlag(String id, String path) {
        FileUtils.deleteRecursive(new File(path));
        database.setFlagById(id, 1);
    }

    /**
     * Local files and rows are removed only after the server call returns code 20000; on any other
     * code or an error the local data is left as is and an error toast is shown.
     */
    public void deleteRoom(String roomId) {
        final String phone = roomId;
        VoiceMessageApi.getInstance().getMessagesByPhone(roomId, new BaseApi2.ErrorListener<Common>() {
            @Override
            public void onResponse(Common result) {
                if (result.code == 20000) {
                    // File paths must be read before deleteByPhoneNum removes the rows that hold
                    // them.
                    Cursor cursor = database.getByPhoneNum(phone);
                    while(cursor.moveToNext()) {
                        String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                        deleteFile(filePath);
                    }
                    cursor.close();
                    database.deleteByPhoneNum(phone);
                    // refresh hops to the main thread itself, so this works whatever thread the
                    // response arrives on.
                    refresh();
                    Toast.makeText(context, context.getResources().getString(R.string.bridge_voice_delete_complete), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.popup_msg_error2), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Toast.makeText(context, context.getResources().getString(R.string.popup_msg_error2), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * States 4 and 5 share the read text, and any state not listed, including 0 from an empty
     * room, gets the no-reply text.
     */
    public static String getStatusText(Context context, int state) {
        int resId = 0;
        switch (state) {
            case 1:
                resId = R.string.bridge_voice_transmitting;
                break;
            case 2:
                resId = R.string.bridge_voice_transfer_fail;
                break;
            case 3:
                resId = R.string.bridge_voice_transfer_complete;
                break;
            case 4:
            case 5:
                resId = R.string.bridge_voice_read;
                break;
            case 6:
                resId = R.string.bridge_voice_transfer_impossible;
                break;
            default:
                resId = R.string.bridge_voice_no_reply;
                break;
        }

        // An empty string is returned when no positive resource id was chosen.
        return resId > 0 ? context.getResources().getString(resId) : "";
    }

    /**
     * Zero or a negative count gives an empty string instead of formatted text.
     */
    public static String getCountText(Context context, int count) {
        return count > 0 ? String.format(context.getResources().getString(R.string.bridge_voice_count), count) : "";
    }

    /**
     * hexString is set only after the whole file is digested, so a missing file or read error
     * returns null rather than a partial hash.
     */
    public static String getFileMd5(String file) {
        String hexString = null;
        InputStream in = null;
        // This bit takes the underlying file and reads it in bytes
        // appending to a digest
        try {
            in = new FileInputStream(file);

            int numRead = 0;
            byte[] data = new byte[1024];
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Reads 1024-byte chunks until read returns -1; only bytes actually read are added to
            // the digest.
            while (numRead != -1) {
                numRead = in.read(data);
                if (numRead > 0) {
                    md.update(data, 0, numRead);
                }
            }
            byte[] b = md.digest();

            hexString = toHex(b);
        } catch (Exception e) {
            // 실패하면 지금까지의 결과를 반환한다
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }
        return hexString;
    }

    /**
     * Adding 0x100 gives each byte three hex digits and substring(1) drops the leading one, so
     * every byte is two digits. Example: byte 0x0A gives 10 + 256 = 266, "10a", then "0a"; byte -1
     * gives 255 + 256 = 511, "1ff", then "ff".
     */
    private static String toHex(byte[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result +=
                    Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result.toLowerCase();
    }
}
