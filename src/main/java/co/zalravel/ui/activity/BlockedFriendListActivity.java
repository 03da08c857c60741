/*
 * Shows the user's blocked contacts by merging two sources on each load: active groups from the
 * local ContactCache and the user list returned by ChatApi.getBlockList. initLayout runs once from
 * onCreate and again on every BlockListChangedEvent, which arrives between bus registration in
 * onCreate and unregistration in onDestroy. Each load clears and rebuilds the adapter, then
 * switches between the list and the empty placeholder. Each row's unblock button opens
 * BlockListManager's unblock dialog for that row's clientId and phone.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.BlockListChangedEvent;
import co.zalravel.chat.ChatApi;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.Block;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.BlockListManager;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.widget.BridgeNetworkImageView;
import co.zalravel.ui.widget.MessageDialog;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockedFriendListActivity extends BaseActionBarActivity {

    public static final String TAG = BlockedFriendListActivity.class.getSimpleName();

    /**
     * Maps clientId to the item built from the local cache, so that server users already shown can
     * be skipped. It is rebuilt on every load.
     */
    private HashMap<String, BlockedFriendItem> blockedById = new HashMap<>();

    private View emptyView;
    private ListView listView;
    private BlockedFriendAdapter adapter;

    /**
     * Has no equals or hashCode override, so two items with identical fields are still different
     * objects.
     */
    private class BlockedFriendItem { // Adapter item
        public String name;
        public String imageIcon;
        public String clientId;
        public String phone;
    }

    private class BlockedFriendAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<BlockedFriendItem> items;
        public class ViewHolder {
            TextView nameView;
            BridgeNetworkImageView icon;
            TextView unblockButton;
        }
        public BlockedFriendAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }
        /**
         * contains compares by identity here, so it only drops the very same object added twice.
         * Duplicate clientIds are filtered through blockedById in initLayout, not here.
         */
        public void addItem(BlockedFriendItem item) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        public void clear() {
            items.clear();
        }
        @Override
        public long getItemId(int arg0) {
            // The position doubles as the id, so a row's id follows its place in the current load.
            return arg0;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return itemAt(position);
        }
        public BlockedFriendItem itemAt(int position) {
            return items.get(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and caches its child views only for a new row. Recycled rows reuse
            // the holder stored in the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.row_blockfriend, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.block_friend_name);
                holder.icon = (BridgeNetworkImageView) convertView.findViewById(R.id.block_friend_icon);
                holder.unblockButton = (TextView) convertView.findViewById(R.id.btn_unblock);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BlockedFriendItem item = itemAt(position);
            ApiClient.loadProfileByUrl(item.imageIcon, holder.icon, 4);
            holder.nameView.setText(item.name);
            // The listener is replaced on every bind, so a recycled row unblocks the item it now
            // shows rather than the one it was first built for.
            holder.unblockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BlockListManager.showUnblockDialog(v.getContext(), item.clientId, item.phone);
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusHelper.register(this);

        setContentView(R.layout.activity_block_friend);

        setActionBarTitle(getString(R.string.blocklist_adater_block_list));

        listView = (ListView) findViewById(R.id.list_blocked);
        emptyView = findViewById(R.id.noList);

        adapter = new BlockedFriendAdapter(this);
        listView.setAdapter(adapter);

        // set block friend list(server-side + client app-side)
        initLayout();
    }

    @Override
    protected void onDestroy() {
        BusHelper.unregister(this);
        super.onDestroy();
    }

    public void initLayout() {
        ChatApi.getInstance().getBlockList(new BaseApi2.ErrorListener<Block>() {
            @Override
            public void onResponse(Block item) {
                // Both collections are cleared before rebuilding, so repeated loads triggered by
                // block events replace the old rows instead of appending to them.
                blockedById.clear();
                adapter.clear();
                BlockedFriendItem friendItem = null;
                for (ChatThread ct : ContactCache.getInstance().getActiveGroups()) {
                    ChatMessage m = ct.findPrimaryMessage();
                    friendItem = new BlockedFriendItem();
                    // Uses the primary message's person name, falling back to the thread title
                    // when that name is empty or null. The icon, phone and id come from vibration,
                    // number and mediaTag as they stand.
                    friendItem.name = StringUtils.isEmptyOrNull(m.personName) ? ct.title : m.personName;
                    friendItem.imageIcon = m.vibration;
                    friendItem.phone = m.number;
                    friendItem.clientId = m.mediaTag;

                    Log.d(TAG, "================= DB Block START =================");
                    Log.d(TAG, "name: " + friendItem.name);
                    Log.d(TAG, "imageIcon: " + friendItem.imageIcon);
                    Log.d(TAG, "phone: " + friendItem.phone);
                    Log.d(TAG, "clientId: " + friendItem.clientId);
                    Log.d(TAG, "================== DB Block END ==================");

                    // A second group with the same clientId replaces the map entry but still gets
                    // its own row.
                    blockedById.put(friendItem.clientId, friendItem);
                    adapter.addItem(friendItem);
                }

                // A response without row or users leaves only the cached entries and skips
                // refreshBlockList.
                if (item.row != null && item.row.users != null) {
                    for (int i = 0; i < item.row.users.size(); i++) {
                        final Block.User user = item.row.users.get(i);
                        // For example, cached clientId a plus server users a and b yields row a
                        // from the cache and row b from the server.
                        if (!blockedById.containsKey(user.client_id)) {
                            friendItem = new BlockedFriendItem();
                            friendItem.name = user.name;
                            friendItem.imageIcon = user.image_icon;
                            friendItem.phone = user.phone;
                            friendItem.clientId = user.client_id;

                            Log.d(TAG, "================= Block START =================");
                            Log.d(TAG, "name: " + friendItem.name);
                            Log.d(TAG, "imageIcon: " + friendItem.imageIcon);
                            Log.d(TAG, "phone: " + friendItem.phone);
                            Log.d(TAG, "clientId: " + friendItem.clientId);
                            Log.d(TAG, "================== Block END ==================");

                            adapter.addItem(friendItem);
                        }
                    }
                    // Receives the whole server list, including users skipped above.
                    BlockListManager.refreshBlockList(item.row.users);
                }

                // notifyDataSetChanged runs only when rows exist. With none, the list view is
                // hidden instead of refreshed.
                if (adapter.getCount() > 0) {
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                // The rows shown stay as they were; only an error dialog appears.
                MessageDialog dialog = new MessageDialog(BlockedFriendListActivity.this, getString(R.string.popup_msg_error1));
                dialog.setSubMessage(getString(R.string.popup_msg_error2));
                dialog.show();
            }
        });
    }

    /**
     * Any block list change reloads both sources through the same path onCreate uses.
     */
    @Subscribe
    public void onBlockChangeEvent(BlockListChangedEvent event) {
        initLayout();
    }
}
