package co.zalravel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChannelState;
import co.zalravel.bus.event.IndexHolder;
import co.zalravel.chat.ChatManager;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.message.MessageHelper;
import co.zalravel.tool.StringUtils;

import com.sendbird.android.MessagingChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessageModel;
import com.sendbird.android.model.MessagingChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Message drawer of the main screen: the user's SendBird messaging channels, each with the other
 * members' names, the last message and the unread count. Tapping one joins it through ChatManager
 * and opens the message input. A channel URL left in MessageHelper.channelUrl (by a message
 * notification or a newly opened channel) is opened on the next resume. Each load posts the unread
 * total as an IndexHolder, which the main screen shows on its message button.
 */
public class ChannelListFragment extends Fragment {
    private static final String TAG = ChannelListFragment.class.getSimpleName();

    /**
     * Channel type ChatManager is logged in with for a message channel.
     */
    private static final String MESSAGE_CHANNEL_TYPE = "message";

    private static ChannelListFragment instance;

    private ListView listView;
    private TextView emptyView;
    private ChannelAdapter adapter;

    public static ChannelListFragment getInstance() {
        if (instance == null) {
            instance = new ChannelListFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);
        // Registered here and unregistered in onDestroyView, so only a shown list hears updates.
        BusHelper.register(this);

        listView = (ListView) view.findViewById(R.id.channel_list_view);
        emptyView = (TextView) view.findViewById(R.id.channel_list_empty);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MessagingChannel channel = adapter.getItem(position);
                openChannel(channel.getUrl());
            }
        });
        showEmpty(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadChannels();

        // A channel asked for from outside the list is opened once.
        if (!StringUtils.isEmptyOrNull(MessageHelper.channelUrl)) {
            String channelUrl = MessageHelper.channelUrl;
            MessageHelper.channelUrl = null;
            openChannel(channelUrl);
        }
    }

    @Override
    public void onDestroyView() {
        BusHelper.unregister(this);
        super.onDestroyView();
    }

    /**
     * A channel was opened or created; the list is loaded again.
     */
    @com.squareup.otto.Subscribe
    public void onChannelState(ChannelState state) {
        loadChannels();
    }

    /**
     * Messaging must be enabled for the user (is_message); otherwise the list stays empty.
     */
    private void loadChannels() {
        if (getActivity() == null) {
            return;
        }
        MessageHelper helper = MessageHelper.getInstance(getActivity());
        if (!helper.isMessageEnabled()) {
            adapter.setChannels(new ArrayList<MessagingChannel>());
            return;
        }

        SendBird.init(getActivity().getApplicationContext(), helper.getAdminDevId());
        SendBird.login(SendBird.LoginOption.build(helper.getClientId())
                .setUserName(helper.getUserName())
                .setImageUrl(helper.getIconUrl()));

        MessagingChannelListQuery query = SendBird.queryMessagingChannelList();
        query.next(new MessagingChannelListQuery.MessagingChannelListQueryResult() {
            @Override
            public void onResult(List<MessagingChannel> channels) {
                if (adapter != null) {
                    adapter.setChannels(channels);
                }
                IndexHolder unread = new IndexHolder();
                for (MessagingChannel channel : channels) {
                    unread.index += channel.getUnreadMessageCount();
                }
                BusHelper.postOnMainThread(unread);
            }

            @Override
            public void onError(int code) {
                Log.d(TAG, "channel list error: " + code);
            }
        });
    }

    private void openChannel(String channelUrl) {
        if (getActivity() == null || StringUtils.isEmptyOrNull(channelUrl)) {
            return;
        }
        Log.d(TAG, "open channel: " + channelUrl);
        ChatManager.getInstance().login(channelUrl, MESSAGE_CHANNEL_TYPE, false, null);
        startActivity(ChatMessageActivity.createIntent(getActivity(), MESSAGE_CHANNEL_TYPE));
    }

    private void showEmpty(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * The other members' names, the user's own entry left out, joined with commas.
     */
    private static String memberNames(MessagingChannel channel, String myId) {
        StringBuilder names = new StringBuilder();
        for (MessagingChannel.Member member : channel.getMembers()) {
            if (myId != null && myId.equals(member.getId())) {
                continue;
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(StringUtils.nullToEmpty(member.getName()));
        }
        return names.toString();
    }

    private class ChannelAdapter extends ArrayAdapter<MessagingChannel> {

        ChannelAdapter() {
            super(getActivity(), 0);
        }

        void setChannels(List<MessagingChannel> newChannels) {
            setNotifyOnChange(false);
            clear();
            if (newChannels != null) {
                addAll(newChannels);
            }
            notifyDataSetChanged();
            if (emptyView != null) {
                showEmpty(getCount() == 0);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_message_channel, parent, false);
            }
            TextView nameText = (TextView) convertView.findViewById(R.id.message_channel_name);
            TextView lastMessageText = (TextView) convertView.findViewById(R.id.message_channel_last_message);
            TextView unreadText = (TextView) convertView.findViewById(R.id.message_channel_unread);

            MessagingChannel channel = getItem(position);
            String myId = MessageHelper.getInstance(parent.getContext()).getClientId();
            nameText.setText(memberNames(channel, myId));

            MessageModel lastMessage = channel.getLastMessage();
            if (lastMessage instanceof Message) {
                lastMessageText.setText(((Message) lastMessage).getMessage());
            } else {
                lastMessageText.setText("");
            }

            int unread = channel.getUnreadMessageCount();
            unreadText.setText(String.valueOf(unread));
            unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
