/*
 * Treats a CallRecord as a chat message without adding state: its three constructors forward their
 * arguments unchanged to the CallRecord constructors, and it adds two read-only checks on
 * inherited fields. fromBase turns an existing CallRecord into a new ChatMessage carrying the same
 * field values, which is how plain records enter the chat model.
 */
package co.zalravel.chat.model;

import co.zalravel.data.CallRecord;
import co.zalravel.tool.BitUtils;
import co.zalravel.tool.StringUtils;

public class ChatMessage extends CallRecord {
    public ChatMessage(int accountId, int userId, int serverId, String number, String normalizedNumber, String personName,
                       String displayName, String imageUrl, int type, String createdDate, String ringtone, String vibration,
                       String memo, String priority, int count, String sipUri, String sipHost, int retries, long timestamp,
                       int errorCode, int stateFlags, boolean isSecure, String localTag, String remoteTag, String mediaTag,
                       int callState) {
        super(accountId, userId, serverId, number, normalizedNumber, personName, displayName, imageUrl, type, createdDate,
                ringtone, vibration, memo, priority, count, sipUri, sipHost, retries, timestamp, errorCode, stateFlags,
                isSecure, localTag, remoteTag, mediaTag, callState);
    }

    public ChatMessage(String postUrl, String authToken) {
        super(postUrl, authToken);
    }

    public ChatMessage(String inputLine) {
        super(inputLine);
    }

    /**
     * Passes the record's 26 values in exactly the order of the long constructor, so a field added
     * to that constructor must be added here too or the copy will not compile or will shift
     * values.
     */
    public static ChatMessage fromBase(CallRecord record) {
        return new ChatMessage(record.accountId, record.userId, record.serverId, record.number, record.normalizedNumber,
                record.personName, record.displayName, record.imageUrl, record.type, record.createdDate, record.ringtone,
                record.vibration, record.memo, record.priority, record.count, record.sipUri, record.sipHost, record.retries,
                record.timestamp, record.errorCode, record.stateFlags, record.isSecure, record.localTag, record.remoteTag,
                record.mediaTag, record.callState);
    }

    /**
     * True when memo is neither null nor empty; MessageBlock.findPrimaryMessage relies on this to
     * prefer messages with a memo.
     */
    public boolean hasContent() {
        return !StringUtils.isEmptyOrNull(this.memo);
    }

    /**
     * Only bit position 0 of stateFlags is consulted, so other flag bits never change the result.
     */
    public boolean isSpecial() {
        return BitUtils.isBitSet(0, this.stateFlags);
    }
}
