/*
 * Groups ChatMessages under a sequence number and a kind string, with preview and summary text
 * taken from the primary message. The three-argument constructor stores the given list as is,
 * replacing null with an empty list, and copies the primary message's number into preview and its
 * normalizedNumber into summary.
 */
package co.zalravel.chat.model;

import co.zalravel.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageBlock {
    public int sequence;
    public String kind;
    public List<ChatMessage> messages;
    public String preview;
    public String summary;

    public MessageBlock() {
        this.sequence = 0;
        this.kind = "";
        this.messages = new ArrayList<>();
        this.preview = "";
        this.summary = "";
    }

    /**
     * This constructor does not call the no-arg one, so with an empty list preview and summary
     * stay null rather than empty strings.
     */
    public MessageBlock(int sequence, String kind, List<ChatMessage> messages) {
        this.sequence = sequence;
        this.kind = kind;
        if (messages == null) {
            messages = new ArrayList<>();
        }
        this.messages = messages;
        ChatMessage primary = findPrimaryMessage();
        if (primary != null) {
            this.preview = primary.number;
            this.summary = primary.normalizedNumber;
        }
    }

    // First message with a memo, else the first message; null when there are no messages.
    public ChatMessage findPrimaryMessage() {
        if (this.messages != null && this.messages.size() > 0) {
            for (ChatMessage message : this.messages) {
                if (message.hasContent()) {
                    return message;
                }
            }
            return this.messages.get(0);
        }
        return null;
    }

    /**
     * Tolerates a null messages list, unlike hasVisibleMessage, which iterates messages directly.
     */
    public int messageCount() {
        return this.messages != null ? this.messages.size() : 0;
    }

    /**
     * Uses the same non-empty memo test as ChatMessage.hasContent; true means findPrimaryMessage
     * returns a message with a memo.
     */
    public boolean hasVisibleMessage() {
        for (ChatMessage m : this.messages) {
            if (!StringUtils.isEmptyOrNull(m.memo)) {
                return true;
            }
        }
        return false;
    }
}
