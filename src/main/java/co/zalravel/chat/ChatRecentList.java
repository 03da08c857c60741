/*
 * Keeps the pages of recent chats fetched from the server in one shared list that the UI reads
 * through getCount and getItem. loadRecent(0) clears the list and fetches page 1, and higher pages
 * append to it. Each successful response drops the entry of the current random call, then posts
 * ChatRecentRefreshEvent so listeners re-read the list.
 */
package co.zalravel.chat;

import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChatRecentRefreshEvent;
import co.zalravel.data.model.ChatRecent;

import java.util.ArrayList;

public class ChatRecentList {

    private static ChatRecentList instance;
    private ArrayList<ChatRecent.RecentItem> recentItems;
    private int page;

    private ChatRecentList() {
    }

    public synchronized static ChatRecentList getInstance() {
        if (instance == null) {
            instance = new ChatRecentList();
        }
        return instance;
    }

    /**
     * Page 0 means refresh. It is sent as page 1, and the list is cleared with an event posted at
     * once so the UI empties before data arrives. Example: loadRecent(0) stores page 1, and
     * loadRecent(3) stores 3 and appends.
     */
    public void loadRecent(int page) {
        if (page == 0) {
            page = 1;
            recentItems = null;
            BusHelper.postOnMainThread(new ChatRecentRefreshEvent());
        }

        this.page = page;
        ChatApi.getInstance().getRecentChats(page, new BaseApi2.ErrorListener<ChatRecent>() {
            @Override
            public void onResponse(ChatRecent response) {
                // Only result 1000 with a non-null list changes the list; other results and errors
                // leave it as it was.
                if (response.result == 1000) {
                    ArrayList<ChatRecent.RecentItem> recent = response.row.recent;
                    if (recent != null) {
                        int size = recent.size();
                        ChatUtils.logRCallMessage("\nGot chat recent list. Size: " + size);
                        if (size > 0) {
                            String rcallId = RandomChatManager.getInstance().getRcallId();

                            // drop the entry of the current random call
                            for (int i = 0; i < size; ++i) {
                                if (recent != null && recent.get(i) != null && recent.get(i).rcall_id != null) {
                                    if (rcallId.equals(recent.get(i).rcall_id)) {
                                        recent.remove(i);
                                        break;
                                    }
                                }
                            }
                        }

                        if (recentItems == null) {
                            recentItems = new ArrayList<ChatRecent.RecentItem>();
                        }
                        recentItems.addAll(recent);
                        BusHelper.postOnMainThread(new ChatRecentRefreshEvent());
                    }
                }
            }

            @Override
            public void onError(int error, String message) {

            }
        });
    }

    /**
     * Returns null when i is at or past the end, including before anything is loaded.
     */
    public ChatRecent.RecentItem getItem(int i) {
        return getCount() > i ? recentItems.get(i) : null;
    }

    public int getCount() {
        return recentItems == null ? 0 : recentItems.size();
    }

    /**
     * Compares against the last index of the loaded list.
     */
    public boolean isLastItem(int index) {
        return recentItems.size() - 1 == index;
    }

    public int getPage() {
        return page;
    }
}
