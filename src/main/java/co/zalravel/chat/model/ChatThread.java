/*
 * Models a conversation keyed by groupId as a list of MessageBlocks, each holding ChatMessages.
 * Every constructor first runs the no-arg one, so fields start as zero, empty strings and an empty
 * list before being overwritten. Lookups scan blocks and then messages in list order and return
 * the first match or null. Equality and hashing use groupId when it is non-zero and fall back to
 * object identity when it is zero.
 */
package co.zalravel.chat.model;

import co.zalravel.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatThread {
    public int groupId;
    public String title;
    public List<MessageBlock> blocks;
    public String preview;
    public String summary;

    public ChatThread() {
        this.groupId = 0;
        this.title = "";
        this.blocks = new ArrayList<>();
        this.preview = "";
        this.summary = "";
    }

    /**
     * Builds a one-block thread from a message, taking userId as groupId and personName as title;
     * preview and summary stay empty strings.
     */
    public ChatThread(ChatMessage initialMessage) {
        this();
        this.groupId = initialMessage.userId;
        this.title = initialMessage.personName;
        MessageBlock block = new MessageBlock();
        if (this.blocks == null) {
            this.blocks = new ArrayList<>();
        }
        this.blocks.add(block);
        block.messages.add(initialMessage);
    }

    /**
     * A null list is replaced by a list holding one empty block, so preview and summary become
     * that block's empty strings. A non-null list is stored as given, not copied, and an empty one
     * leaves preview and summary empty.
     */
    public ChatThread(int groupId, String title, List<MessageBlock> blocks) {
        this();
        this.groupId = groupId;
        this.title = title;
        if (blocks == null) {
            blocks = new ArrayList<>();
            MessageBlock block = new MessageBlock();
            blocks.add(block);
        }
        this.blocks = blocks;
        MessageBlock primary = findPrimaryBlock();
        if (primary != null) {
            this.preview = primary.preview;
            this.summary = primary.summary;
        }
    }

    // First block holding a message with a memo, else the first block; null when there are no blocks.
    public MessageBlock findPrimaryBlock() {
        if (this.blocks != null && this.blocks.size() > 0) {
            for (MessageBlock block : this.blocks) {
                if (block.hasVisibleMessage()) {
                    return block;
                }
            }
            return this.blocks.get(0);
        }
        return null;
    }

    /**
     * Because the primary block is the first one containing a memo, this yields the first memo
     * message across all blocks, else the first message of the first block; null when there are no
     * blocks or that block is empty.
     */
    public ChatMessage findPrimaryMessage() {
        MessageBlock block = findPrimaryBlock();
        return block != null ? block.findPrimaryMessage() : null;
    }

    @Override
    public boolean equals(Object o) {
        // A groupId of 0 means unassigned and compares by identity; for example two threads with
        // groupId 7 are equal even when their titles and blocks differ.
        if (!(o instanceof ChatThread) || this.groupId == 0) {
            return super.equals(o);
        }
        return ((ChatThread) o).groupId == this.groupId;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: groupId 7 hashes to 7, while groupId 0 uses the identity
        // hash.
        return this.groupId == 0 ? super.hashCode() : this.groupId;
    }

    /**
     * Relies on messageCount, which counts a null messages list as zero; blocks itself must be
     * non-null.
     */
    public int countMessages() {
        int total = 0;
        for (MessageBlock block : this.blocks) {
            total += block.messageCount();
        }
        return total;
    }

    /**
     * Builds a new list in block order then message order, so changing it leaves the blocks
     * untouched.
     */
    public List<ChatMessage> allMessages() {
        List<ChatMessage> list = new ArrayList<>();
        for (MessageBlock block : this.blocks) {
            for (ChatMessage m : block.messages) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Each scanned message needs a non-null normalizedNumber; the first match in block order wins.
     */
    public ChatMessage findMessageByKey(String key) {
        for (MessageBlock block : this.blocks) {
            for (ChatMessage m : block.messages) {
                if (m.normalizedNumber.equals(key)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Messages with a null mediaTag are skipped, so a null tag never finds anything.
     */
    public ChatMessage findMessageByTag(String tag) {
        for (MessageBlock block : this.blocks) {
            for (ChatMessage m : block.messages) {
                if (m.mediaTag != null && m.mediaTag.equals(tag)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Matches on sequence; with duplicate sequence values the earliest block in the list is
     * returned.
     */
    public MessageBlock findBlockById(int blockId) {
        for (MessageBlock block : this.blocks) {
            if (block.sequence == blockId) {
                return block;
            }
        }
        return null;
    }

    /**
     * Applies the memo test of MessageBlock.hasVisibleMessage across every block, stopping at the
     * first hit.
     */
    public boolean hasAnyVisibleMessage() {
        for (MessageBlock block : this.blocks) {
            for (ChatMessage m : block.messages) {
                if (!StringUtils.isEmptyOrNull(m.memo)) {
                    return true;
                }
            }
        }
        return false;
    }
}
