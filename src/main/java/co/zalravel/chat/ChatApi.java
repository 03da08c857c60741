/*
 * ChatApi is a single shared instance that builds form-style parameter maps and passes each one to
 * the inherited getRequestByType, along with a relative endpoint path, the response model class
 * and a listener. The endpoints cover random calls (rcall), message channels, blocking, tutor and
 * payout settings, and private call channels (pcall). Every map except the one in uploadLog starts
 * from newParamMap, so it carries the stored hashkey. Many requests also read the current mode
 * from RandomChatManager and position from LocationTracker when they are built. listChannel keeps
 * baseTime between calls, so page 1 has to be requested before any later page.
 */
package co.zalravel.chat;

import android.util.Log;

import co.zalravel.api.BaseApi2;
import co.zalravel.data.model.Block;
import co.zalravel.data.model.ChannelAdd;
import co.zalravel.data.model.ChannelCheck;
import co.zalravel.data.model.ChannelList;
import co.zalravel.data.model.ChannelUpdate;
import co.zalravel.data.model.ChatAcceptFriend;
import co.zalravel.data.model.ChatCreditRanking;
import co.zalravel.data.model.ChatEnter;
import co.zalravel.data.model.ChatExit;
import co.zalravel.data.model.ChatMatchRuby;
import co.zalravel.data.model.ChatNext;
import co.zalravel.data.model.ChatPing;
import co.zalravel.data.model.ChatRating;
import co.zalravel.data.model.ChatRecent;
import co.zalravel.data.model.ChatReport;
import co.zalravel.data.model.ChatUserProfile;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.EndChannel;
import co.zalravel.data.model.IsTutor;
import co.zalravel.data.model.MsgChannelCreate;
import co.zalravel.data.model.MsgVersionCheck;
import co.zalravel.data.model.PcallInit;
import co.zalravel.data.model.PcallJoin;
import co.zalravel.data.model.PcallSetting;
import co.zalravel.data.model.Ruby;
import co.zalravel.data.model.SipServers;
import co.zalravel.data.model.UserInfo;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only request building lives here; sending, parsing and listener dispatch are done by
 * getRequestByType in BaseApi2, which receives getBaseUrl as the host.
 */
public class ChatApi extends BaseApi2 {

    /**
     * volatile makes sure that any thread seeing a non-null reference also sees a fully
     * constructed object, which the double-checked locking in getInstance relies on.
     */
    private static volatile ChatApi instance = null;
    /**
     * Holds the timestamp taken when page 1 of the channel list was requested, and every later
     * page of listChannel sends it again. It stays null until listChannel is first called with
     * page 1.
     */
    private String baseTime;

    /**
     * The first null check skips the lock once the instance exists. The second check, made inside
     * the lock, stops two threads that both saw null from each creating an instance.
     */
    public static ChatApi getInstance() {
        if (instance == null) {
            synchronized (ChatApi.class) {
                if (instance == null) {
                    instance = new ChatApi();
                }
            }
        }

        return instance;
    }


    @Override
    public String getBaseUrl() {
        // The host is read from AppUtils each time this is called and is not cached, so a host
        // change takes effect on the next request.
        return AppUtils.getHostUrl();
    }

    /**
     * A new mutable map is built per request, so callers can add fields without affecting other
     * calls. The hashkey comes from SpUtils storage.
     */
    private static Map<String, String> newParamMap() {
        Map<String, String> map = new HashMap<>();
        map.put("hashkey", SpUtils.getString2("hashkey"));
        return map;
    }

    /**
     * Builds the enter request from location, the SIP ping list, the chat mode, the age filter,
     * stored Facebook likes and the network type.
     */
    public <T> void enterChat(ResponseListener<ChatEnter> responseListener) {
        Map<String, String> map = newParamMap();
        // Concatenating with "" turns the numeric coordinates into strings. The city field is
        // always the literal "city".
        map.put("city_x", "" + LocationTracker.getInstance().getLongitude());
        map.put("city_y", "" + LocationTracker.getInstance().getLatitude());
        map.put("city", "city");
        map.put("city_lang", LocationTracker.getInstance().getLanguage());

        // The ping list is sent only when RandomChatManager has a non-empty value; otherwise the
        // key is left out.
        String sipParam = RandomChatManager.getInstance().getSipParam();
        if (!StringUtils.isEmptyOrNull(sipParam)) {
            map.put("ping_list", sipParam);
        }

        String chatMode = RandomChatManager.getInstance().getChatMode();
        map.put("channel", chatMode);

        ChatUtils.logRCallMessage("Enter API. ChannelMode: " + chatMode);

        // Calling equalsIgnoreCase on the constant means a null mode compares false instead of
        // throwing. Only random mode applies the stored age filter; every other mode sends "ALL".
        if (RandomChatManager.chatModeRandom.equalsIgnoreCase(chatMode)) {
            map.put("select_year", getSelectYear());
        } else {
            map.put("select_year", "ALL");
        }

        // Facebook likes -------------------------------------------------------------------------
        if (SpUtils.contains2("user_facebook_registered")
                && SpUtils.contains2("user_facebook_likes")) {
            // The likes are sent only when both the registration key and the likes key are stored.
            // The stored string is split on ",,", so "a,,b" becomes ["a","b"] and is sent as
            // {"likes":["a","b"]}. An empty stored string gives one empty element.
            JSONArray jsonArray = new JSONArray();
            String likesString = SpUtils.getString2("user_facebook_likes");
            String[] likesArray = likesString.split(",,");
            for (int i = 0; i < likesArray.length; i++) {
                jsonArray.put(likesArray[i]);
            }
            JSONObject jsonObject = new JSONObject();
            // If put throws, the exception is only printed and the empty object "{}" is sent.
            try {
                jsonObject.put("likes", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(tag, jsonObject.toString());
            map.put("fb_likes", jsonObject.toString());
        }
        // ------------------------------------------------------------------------- Facebook likes

        String networkGeneration;
        // A Wi-Fi connection wins over the cellular state. Only without Wi-Fi is the generation
        // string from TelephonyAudioHelper used.
        if (TelephonyAudioHelper.isWifiConnected()) {
            networkGeneration = "Wifi";
        } else {
            networkGeneration = TelephonyAudioHelper.getNetworkGeneration();
        }
        map.put("network_state", networkGeneration);

        getRequestByType("apis/rcall/enter", map, ChatEnter.class, responseListener, true);
    }

    /**
     * The exit reason is always sent as "1"; the channel is the mode at the moment of the call.
     */
    public <T> void exitChat(ResponseListener<ChatExit> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("channel", RandomChatManager.getInstance().getChatMode());
        map.put("reason", "1");

        getRequestByType("apis/rcall/exit", map, ChatExit.class, responseListener, true);
    }

    /**
     * A gender of "ALL" means no gender filter. In random mode gender must not be null, because
     * equals is called on it. In other modes every filter is forced to "ALL" and the gender and
     * location arguments are ignored.
     */
    public <T> void nextChat(String gender, String location, ResponseListener<ChatNext> responseListener) {
        Map<String, String> map = newParamMap();
        boolean setGender = false;

        String chatMode = RandomChatManager.getInstance().getChatMode();
        // The channel key is omitted when no mode is set, unlike in exitChat, which puts the mode
        // even if it is null.
        if (chatMode != null) {
            map.put("channel", chatMode);
        }

        if (RandomChatManager.chatModeRandom.equalsIgnoreCase(chatMode)) {

            // Any gender value other than exactly "ALL", case included, counts as a filter.
            if (!gender.equals("ALL")) {
                // Match Gender 필터.
                setGender = true;
            }
            map.put("select_gender", gender);

            // The country filter is added only when a location is given; otherwise the server gets
            // no select_country key.
            if (!StringUtils.isEmptyOrNull(location)) {
                map.put("select_country", location);
            }

            String selectYear = getSelectYear();
            map.put("select_year", selectYear);

            ChatUtils.logRCallMessage("Select: " + selectYear + " - " + gender + " - " + location + " - " + chatMode);

        } else {
            map.put("select_gender", "ALL");
            map.put("select_country", "ALL");
            map.put("select_year", "ALL");

            ChatUtils.logRCallMessage("nextGender, nextLoc, select_year: ALL: " + chatMode);
        }


        // These side effects run before the request is sent and whatever its outcome, so the
        // screen and manager record the filter even if the call fails.
        if (setGender) {
            ChatCallScreen.getInstance().setMatchRuby(true);
            RandomChatManager.getInstance().setOtherGenderFilter(gender);
        }


        // Coordinates are added after the filters; the order of puts does not matter for a
        // HashMap.
        map.put("city_x", "" + LocationTracker.getInstance().getLongitude());
        map.put("city_y", "" + LocationTracker.getInstance().getLatitude());
        map.put("city", "city");
        map.put("city_lang", LocationTracker.getInstance().getLanguage());

        getRequestByType("apis/rcall/next", map, ChatNext.class, responseListener, true);
    }

    public <T> void pingChat(String otherId, ResponseListener<ChatPing> responseListener) {
        Map<String, String> map = newParamMap();

        // otherId is sent as given, and the channel follows the same null-omitting rule as
        // nextChat.
        map.put("other_id", otherId);
        String chatMode = RandomChatManager.getInstance().getChatMode();
        if (chatMode != null) {
            map.put("channel", chatMode);
        }

        getRequestByType("apis/rcall/ping", map, ChatPing.class, responseListener, true);
    }

    public <T> void endChat(int reason, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();

        // A reason of zero or below is treated as "no reason" and the key is omitted.
        if (reason > 0) {
            map.put("reason", String.valueOf(reason));
        }
        String chatMode = RandomChatManager.getInstance().getChatMode();
        if (chatMode != null) {
            map.put("channel", chatMode);
        }

        getRequestByType("apis/rcall/end", map, CommonBase.class, responseListener, true);
    }

    public <T> void reportChat(String otherId, String clientId, String reason, ResponseListener<ChatReport> responseListener) {
        Map<String, String> map = newParamMap();

        // otherId takes priority. client_id is sent only when otherId is null, and then it may
        // itself be null.
        if (otherId != null) {
            map.put("other_id", otherId);
        } else {
            map.put("client_id", clientId);
        }
        map.put("reason", reason);

        getRequestByType("apis/rcall/reporting", map, ChatReport.class, responseListener, true);
    }

    public <T> void rateChat(String otherId, String rating, ResponseListener<ChatRating> responseListener){
        Map<String, String> map = newParamMap();

        // The rating is passed through as a string with no range check here.
        map.put("other_id", otherId);
        map.put("rating", rating);
        String chatMode = RandomChatManager.getInstance().getChatMode();
        if (chatMode != null) {
            map.put("channel", chatMode);
        }

        getRequestByType("apis/rcall/rating", map, ChatRating.class, responseListener, true);
    }

    public <T> void getUserInfo(ResponseListener<UserInfo> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/rcall/info", map, UserInfo.class, responseListener, true);
    }

    public <T> void getPlayReview(ResponseListener<Ruby> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/rcall/play_review", map, Ruby.class, responseListener, true);
    }

    /**
     * Filters follow nextChat's rules, but here select_country is put even when location is null
     * or empty. The channel is put even when the mode is null.
     */
    public <T> void matchRuby(String otherId, String gender, String location, ResponseListener<ChatMatchRuby> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("other_id", otherId);
        String chatMode = RandomChatManager.getInstance().getChatMode();
        if (RandomChatManager.chatModeRandom.equalsIgnoreCase(chatMode)) {
            map.put("select_year", getSelectYear());
            map.put("select_gender", gender);
            map.put("select_country", location);
        } else {
            map.put("select_year", "ALL");
            map.put("select_gender", "ALL");
            map.put("select_country", "ALL");
        }
        map.put("channel", chatMode);

        getRequestByType("apis/rcall/match_ruby", map, ChatMatchRuby.class, responseListener, true);
    }

    public <T> void getRecentChats(int page, ResponseListener<ChatRecent> responseListener){
        Map<String, String> map = newParamMap();
        map.put("page", "" + page);
        // The channel is worked out from the mode predicates, tested in the order random,
        // intermediate, advanced. If none match, an empty string is sent instead of omitting the
        // key.
        String channel = "";
        if (RandomChatManager.getInstance().isRandomMode()) {
            channel = RandomChatManager.chatModeRandom;
        } else if (RandomChatManager.getInstance().isEnIntermediateMode()) {
            channel = RandomChatManager.chatModeEnIntermediate;
        } else if (RandomChatManager.getInstance().isEnAdvancedMode()) {
            channel = RandomChatManager.chatModeEnAdvanced;
        }
        map.put("channel", channel);

        getRequestByType("apis/rcall/recent", map, ChatRecent.class, responseListener, true);
    }

    /**
     * call_type is added only when it is non-empty; client_id and to are always put.
     */
    public void requestFriend(String clientId, String to, String callType, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("client_id", clientId);
        map.put("to", to);
        if (!StringUtils.isEmptyOrNull(callType)) {
            map.put("call_type", callType);
        }

        getRequestByType("apis/rcall/request_friend", map, CommonBase.class, responseListener, true);
    }

    /**
     * Same call_type rule as requestFriend, without a client_id.
     */
    public void acceptFriend(String to, String callType, ResponseListener<ChatAcceptFriend> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("to", to);
        if (!StringUtils.isEmptyOrNull(callType)) {
            map.put("call_type", callType);
        }

        getRequestByType("apis/rcall/accept_friend", map, ChatAcceptFriend.class, responseListener, true);
    }

    public void getOtherUserProfile(String clientId, String channel, ResponseListener<ChatUserProfile> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("client_id", clientId);
        // The channel is optional, but coordinates are always attached; language and city are not.
        if (!StringUtils.isEmptyOrNull(channel)) {
            map.put("channel", channel);
        }

        map.put("city_x", "" + LocationTracker.getInstance().getLongitude());
        map.put("city_y", "" + LocationTracker.getInstance().getLatitude());

        getRequestByType("apis/rcall/other_user_profile", map, ChatUserProfile.class, responseListener, true);
    }

    /**
     * A null listener is passed, so the result of this notification is not delivered to any
     * caller. Here call_type is skipped only for null, not for an empty string.
     */
    public void notifyProfile(String to, String callType) {
        Map<String, String> map = newParamMap();

        map.put("other_id", to);
        if (callType != null) {
            map.put("call_type", callType);
        }

        getRequestByType("apis/rcall/notify_profile", map, CommonBase.class, null, true);
    }

    public void checkMsgVersion(String otherId, ResponseListener<MsgVersionCheck> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("other_id", otherId);

        getRequestByType("apis/msg/version_check", map, MsgVersionCheck.class, responseListener, true);
    }

    /**
     * rcall_channel is added only when from is non-null, so an empty string is still sent.
     */
    public void createMsgChannel(String otherId, String from, ResponseListener<MsgChannelCreate> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("other_id", otherId);
        if (from != null) {
            map.put("rcall_channel", from);
        }

        getRequestByType("apis/msg/channel/create", map, MsgChannelCreate.class, responseListener, true);
    }

    public void leaveMsgChannel(String otherId, String from, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        // The otherId argument is sent under the channel_url key.
        map.put("channel_url", otherId);
        if (from != null) {
            map.put("rcall_channel", from);
        }

        getRequestByType("apis/msg/channel/leave", map, CommonBase.class, responseListener, true);
    }

    public void blockUser(String otherId, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("other_id", otherId);

        // Blocking endpoints use the apis/call prefix, not apis/rcall.
        getRequestByType("apis/call/block", map, CommonBase.class, responseListener, true);
    }

    public void unblockUser(String otherId, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("other_id", otherId);

        getRequestByType("apis/call/unblock", map, CommonBase.class, responseListener, true);
    }

    public void getBlockList(ResponseListener<Block> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/call/block_list", map, Block.class, responseListener, true);
    }

    public void confirmTutor(ResponseListener<IsTutor> responseListener) {
        Map<String, String> map = newParamMap();
        // Sent as "true" or "false". The stored preference defaults to true when it has never been
        // set.
        map.put("student_notice", "" + SpUtils.getBooleanOrDefault("tutor_student_noti", true));
        getRequestByType("apis/settings/confirm_tutor", map, IsTutor.class, responseListener, true);
    }

    public void requestTutor(ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/settings/request_tutor", map, CommonBase.class, responseListener, true);
    }

    public void requestPaypal(ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        // The payout email is taken from storage, not from an argument, so it has to be saved
        // before this call.
        map.put("email", SpUtils.getString2("paypal_email"));

        getRequestByType("apis/settings/request_paypal", map, CommonBase.class, responseListener, true);
    }

    public void requestCredit(ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        // The stored float is turned into text by concatenation, for example 12.5 becomes "12.5".
        map.put("credit", "" + SpUtils.getFloat2("tutor_credit"));

        getRequestByType("apis/settings/request_credit", map, CommonBase.class, responseListener, true);
    }

    /**
     * Converts the stored age range into birth years relative to the current calendar year Y. Both
     * values are read before the presence check; if neither key is stored, the result is "ALL".
     */
    public String getSelectYear() {
        int minAge = SpUtils.getInt2("chat_age_min");
        int maxAge = SpUtils.getInt2("chat_age_max");

        if (!SpUtils.contains2("chat_age_min") && !SpUtils.contains2("chat_age_max")) {
            return "ALL";
        }

        // The full range of 0 to 100 is treated as no filter. If only one key is stored, the other
        // comes from getInt2's default and the code goes on to the branches below.
        if (minAge == 0 && maxAge == 100) {
            // All ages.
            return "ALL";
        } else if (minAge == maxAge) {
            // The ages are equal.
            if (SpUtils.getString2("user_country").equals("KR")) {
                // Only for Korean.
                return String.valueOf((Calendar.getInstance().get(Calendar.YEAR) - minAge) + 1);
            } else {
                // With equal ages a single year is returned: Y minus the age, or one more than
                // that when the stored country is "KR". For example, age 20 gives Y-20, or Y-19
                // for "KR".
                return String.valueOf((Calendar.getInstance().get(Calendar.YEAR) - minAge));
            }
        } else {
            // The maximum age goes first so the older birth year leads. For ages 20 to 30 the
            // result is "(Y-30)-(Y-20)", with no KR adjustment in this branch.
            return (Calendar.getInstance().get(Calendar.YEAR) - maxAge) + "-" + (Calendar.getInstance().get(Calendar.YEAR) - minAge);
        }

    }

    public void getSipServerList(ResponseListener<SipServers> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/call/sip_server_list", map, SipServers.class, responseListener, true);
    }

    public void updateSipState(String state, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("state", state);
        // The mode is put even if null, as in exitChat.
        map.put("channel", RandomChatManager.getInstance().getChatMode());

        getRequestByType("apis/rcall/sip_state", map, CommonBase.class, responseListener, true);
    }

    /**
     * The tip amount is sent as a decimal string. The channel comes from the same predicate chain
     * as getRecentChats, and call_type is skipped only for null.
     */
    public void sendTip(String otherId, int ruby, String callType, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("other_id", otherId);
        map.put("tip", "" + ruby);

        String channel = "";
        if (RandomChatManager.getInstance().isRandomMode()) {
            channel = RandomChatManager.chatModeRandom;
        } else if (RandomChatManager.getInstance().isEnIntermediateMode()) {
            channel = RandomChatManager.chatModeEnIntermediate;
        } else if (RandomChatManager.getInstance().isEnAdvancedMode()) {
            channel = RandomChatManager.chatModeEnAdvanced;
        }
        map.put("channel", channel);
        if (callType != null) {
            map.put("call_type", callType);
        }

        getRequestByType("apis/rcall/tip", map, CommonBase.class, responseListener, true);
    }

    public void endCallState(String state, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("state", state);
        String chatMode = RandomChatManager.getInstance().getChatMode();
        map.put("channel", chatMode);

        getRequestByType("apis/rcall/end_call_state", map, CommonBase.class, responseListener, true);
    }

    /**
     * The page number is passed through unchanged; the page size is left to the server.
     */
    public void getCreditRanking(int page, ResponseListener<ChatCreditRanking> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("page", "" + page);

        getRequestByType("apis/rcall/credit_ranking", map, ChatCreditRanking.class, responseListener, true);
    }

    public void uploadLog(String fileName, String body, ResponseListener<CommonBase> responseListener) {

        // This map is not built with newParamMap, so no hashkey is sent. The path given is an
        // absolute URL rather than a path under getBaseUrl.
        Map<String, String> map = new HashMap<>();

        map.put("filename", fileName);
        map.put("log", body);
        getRequestByType("http://imgup.example/upload_rcall_log/", map, CommonBase.class, responseListener, true);
    }

    public void inactiveReply(String reason, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("reason", reason);
        // This path has a leading slash, unlike the other endpoint paths.
        getRequestByType("/apis/info/inactive_reply", map, CommonBase.class, responseListener, true);
    }

    public void listChannel(int pn, String location, ResponseListener<ChannelList> responseListener) {
        Map<String, String> map = newParamMap();
        // Page 1 starts a new listing and takes a new timestamp; later pages reuse it so they page
        // through the same snapshot. Asking for a later page before any page-1 call sends a null
        // base_time.
        if (pn == 1) {
            //new list required
            Date now = new Date();
            // The format follows the device's default time zone, for example "2000-01-31
            // 13:05:09.042" in local time.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            baseTime = simpleDateFormat.format(now);
            Log.d(tag, "listChannel baseTime: " + baseTime);
        }
        map.put("base_time", baseTime);
        map.put("page_number", String.valueOf(pn));
        // The page size is fixed at 20 per request.
        map.put("page_size", "20");
        map.put("location", location);

        getRequestByType("apis/pcall/list_channel", map, ChannelList.class, responseListener, true);
    }

    public void addChannel(String message, int ruby, ResponseListener<ChannelAdd> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("title", message);
        // A price is sent only when it is positive; zero or a negative value leaves the key out.
        if (ruby > 0) {
            map.put("ruby", String.valueOf(ruby));
        }

        getRequestByType("apis/pcall/add_channel", map, ChannelAdd.class, responseListener, true);
    }

    public void updateChannel(String message, int ruby, ResponseListener<ChannelUpdate> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("title", message);
        // The price is sent only when it differs from the one PcallState holds for the user's
        // channel, so an unchanged price is omitted and only the title is updated.
        if (PcallState.getInstance().getMyChannelRuby() != ruby) {
            map.put("ruby", String.valueOf(ruby));
        }

        getRequestByType("apis/pcall/update_channel", map, ChannelUpdate.class, responseListener, true);
    }

    public void deleteChannel(ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();

        getRequestByType("apis/pcall/delete_channel", map, CommonBase.class, responseListener, true);
    }

    public void endChannel(String channelId, String memberId, ResponseListener<EndChannel> responseListener) {
        Map<String, String> map = newParamMap();
        // memberId is sent under the joined_id key.
        map.put("channel_id", channelId);
        map.put("joined_id", memberId);

        getRequestByType("apis/pcall/end_channel", map, EndChannel.class, responseListener, true);
    }

    public void refreshChannel() {
        Map<String, String> map = newParamMap();
        // A fire-and-forget refresh: the listener is null and no fields other than the hashkey are
        // sent.
        getRequestByType("apis/pcall/refresh_channel", map, CommonBase.class, null, true);
    }

    public void joinChannel(String channelId, int ruby, ResponseListener<PcallJoin> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("channel_id", channelId);
        // Unlike addChannel, the price is always sent here, including zero. The ping list follows
        // the same non-empty rule as enterChat.
        map.put("ruby", String.valueOf(ruby));

        String sipParam = RandomChatManager.getInstance().getSipParam();
        if (!StringUtils.isEmptyOrNull(sipParam)) {
            map.put("ping_list", sipParam);
        }

        getRequestByType("apis/pcall/join_channel", map, PcallJoin.class, responseListener, true);
    }

    public void checkChannel(ResponseListener<ChannelCheck> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/pcall/check_channel", map, ChannelCheck.class, responseListener, true);
    }

    public void initPcall(ResponseListener<PcallInit> responseListener) {
        Map<String, String> map = newParamMap();

        getRequestByType("apis/pcall/init", map, PcallInit.class, responseListener, true);
    }

    public void filterText(String text, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        // The text to check is sent under the key "string"; the verdict comes back in the
        // CommonBase response.
        map.put("string", text);
        getRequestByType("apis/call/filtering", map, CommonBase.class, responseListener, true);
    }

    public void pcallPing(String channelId, String myMemberId, String otherMemberId, boolean is_host, ResponseListener<ChatPing> responseListener) {
        Map<String, String> map = newParamMap();

        map.put("channel_id", channelId);
        map.put("joined_id", myMemberId);
        map.put("other_id", otherMemberId);
        // The boolean is sent as "true" or "false".
        map.put("is_host", "" + is_host);

        getRequestByType("apis/pcall/ping", map, ChatPing.class, responseListener, true);
    }

    public <T> void pcallMatchRuby(String channelId, String joinedId, ResponseListener<ChatMatchRuby> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("channel_id", channelId);
        map.put("joined_id", joinedId);

        // Uses the pcall path and channel/joined identifiers instead of the rcall filters that
        // matchRuby sends.
        getRequestByType("apis/pcall/match_ruby", map, ChatMatchRuby.class, responseListener, true);
    }

    public void getPcallSetting(ResponseListener<PcallSetting> responseListener) {
        Map<String, String> map = newParamMap();
        getRequestByType("apis/pcall/setting", map, PcallSetting.class, responseListener, true);
    }

    public void matchLog(String channelId, String joinedId, String otherId, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("channel_id", channelId);
        map.put("joined_id", joinedId);
        // All three identifiers are put as given, with no null checks.
        map.put("other_id", otherId);

        getRequestByType("apis/pcall/match_log", map, CommonBase.class, responseListener, true);
    }

    public void like(String otherId, ResponseListener<CommonBase> responseListener) {
        Map<String, String> map = newParamMap();
        map.put("other_id", otherId);
        // Only the target id and the hashkey are sent.
        getRequestByType("apis/pcall/like", map, CommonBase.class, responseListener, true);
    }
}
