/*
 * Lists chat threads as voice-search results. Each row shows the thread's image and title and an
 * icon chosen by AppUtils.isFeatureSupported for its primary message. The thread list is kept by
 * reference: setFriends replaces it, and clear drops it so the adapter reports no rows.
 */
package co.zalravel.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.List;

public class VoiceSearchAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<ChatThread> friends;

    public VoiceSearchAdapter(Activity activity, LayoutInflater inflater, List<ChatThread> friends) {
        this.activity = activity;
        this.inflater = inflater;

        this.setFriends(friends);
    }

    @Override
    public int getCount() {
        return friends != null ? friends.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getFriend(position);
    }

    public ChatThread getFriend(int position) {
        return friends != null ? friends.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the thread's groupId as the row id, or 0 when the list is null.
        return friends != null ? friends.get(position).groupId : 0;
    }

    public void setFriends(List<ChatThread> friends) {
        this.friends = friends;
    }

    public void clear() {
        if (friends != null) {
            // Only the reference is dropped; the list passed in is left as it is, and getCount
            // then returns 0.
            friends = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatThread friend = getFriend(position);

        // There is only one layout, so any recycled row can be bound again directly.
        if ( convertView == null ) {
            convertView = createView(convertView);
        }

        bindView((VoiceSearchViewHolder) convertView.getTag(), friend);

        return convertView;
    }

    private View createView(View convertView) {
        convertView = inflater.inflate(R.layout.row_voice_search_item, null);
        convertView.setTag(new VoiceSearchViewHolder(convertView));

        return convertView;
    }

    private void bindView(VoiceSearchViewHolder holder, final ChatThread friend) {

        // Returns before binding when the activity or the holder is null.
        if ( activity == null || holder == null ) {
            return;
        }

        // The vibration value of the primary message is used as the image URL, with the same
        // placeholder for both fallbacks; findPrimaryMessage is called again below for the icon.
        ApiClient.loadUrlImage(friend.findPrimaryMessage().vibration, holder.profileImage, 4, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);

        holder.nameView.setText(friend.title);

        ChatMessage lastMsg = friend.findPrimaryMessage();
        // The icon is btn_recd_selector when AppUtils.isFeatureSupported accepts 0 with the
        // message's local and remote tags, and btn_recd_d otherwise. Both branches set an image,
        // so a recycled row never keeps an earlier icon.
        if (AppUtils.isFeatureSupported(0, lastMsg.localTag, lastMsg.remoteTag)) {
            holder.callIcon.setImageResource(R.drawable.btn_recd_selector);
        } else {
            holder.callIcon.setImageResource(R.drawable.btn_recd_d);
        }
    }


    private class VoiceSearchViewHolder {
        public BridgeNetworkImageView profileImage;
        public TextView nameView;
        public ImageView callIcon;

        public VoiceSearchViewHolder(View itemView) {
            profileImage = (BridgeNetworkImageView) itemView.findViewById(R.id.item_profile_image);
            nameView = (TextView) itemView.findViewById(R.id.item_name);
            callIcon = (ImageView) itemView.findViewById(R.id.itme_icon);
        }
    }
}
