/*
 * Builds one flat list of rows from a friend list and a shop list and shows it in a ListView, with
 * friends first and shops after. setData turns both lists into ListEntry rows. Each row carries
 * its kind (0 for a friend, 1 for a shop), whether the section title shows and whether the closing
 * line shows. getView reuses or inflates a row and hands it to bindFriendView or bindShopView
 * according to that kind. The friend and shop lists are kept by reference, so clearAll empties the
 * caller's own lists too. Row clicks open a profile, a shop detail screen or a call, all through
 * the stored Activity.
 */
package co.zalravel.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.Shop;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.ContactUtils;
import co.zalravel.ui.activity.ShopDetailActivity;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendShopAdapter extends BaseAdapter {

    /**
     * Used to start screens and calls from row clicks; both bind methods skip binding when it is
     * null.
     */
    private Activity activity;
    private LayoutInflater inflater;

    private List<ChatThread> friends;
    private List<Shop> shops;
    /**
     * Flattened rows in display order. setData creates the list on its first run, then clears and
     * refills the same list rather than replacing it.
     */
    private List<ListEntry> items;


    public FriendShopAdapter(Activity activity, LayoutInflater inflater, List<ChatThread> friends, List<Shop> shops) {
        this.activity = activity;
        this.inflater = inflater;

        setData(friends, shops);
    }

    /**
     * Rebuilds the rows from both lists; a null or empty list adds no rows. Example: friends [A,
     * B] and shops [S] give A (title shown), B (last in group) and S (title shown, last in group).
     * Observers are not notified here.
     */
    public void setData(List<ChatThread> friends, List<Shop> shops) {
        this.friends = friends;
        this.shops = shops;

        if (items == null) {
            items = new ArrayList<ListEntry>();
        } else {
            items.clear();
        }

        if (friends != null && friends.size() > 0) {
            // Only the first entry of a section shows the section title, so the flag is dropped
            // after the first add.
            boolean showHeader = true;
            for (ChatThread friend : friends) {
                items.add(new ListEntry(friend, 0, showHeader, false, R.string.main_friend));
                showHeader = false;
            }
        }
        // Marks the last friend row so its end line shows; with no friends the row list is still
        // empty and nothing is marked.
        if (!items.isEmpty()) {
            items.get(items.size() - 1).lastInGroup = true;
        }

        if (shops != null && shops.size() > 0) {
            boolean showHeader = true;
            for (Shop shop : shops) {
                items.add(new ListEntry(shop, 1, showHeader, false, R.string.friendlist_adapter_shop_search_title));
                showHeader = false;
            }
        }
        // Marks the last shop row; with no shops this lands on the last friend row again, which is
        // already marked.
        if (!items.isEmpty()) {
            items.get(items.size() - 1).lastInGroup = true;
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getListEntry(position);
    }

    public ListEntry getListEntry(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, since rows carry no key of their own.
        return items != null ? position : 0;
    }

    public List<ChatThread> getFriends() {
        return friends;
    }

    public List<Shop> getShops() {
        return shops;
    }

    /**
     * Clears the caller's friend and shop lists in place as well as the rows, so getCount becomes
     * 0. Nothing here notifies observers, so the ListView shows the empty state only after the
     * next notifyDataSetChanged.
     */
    public void clearAll() {

        if (friends != null) {
            friends.clear();
        }

        if (shops != null) {
            shops.clear();
        }

        if (items != null) {
            items.clear();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ListEntry entry = getListEntry(position);

        // Only a new row is inflated to match the entry; a recycled row keeps whatever holder it
        // was built with.
        if ( convertView == null ) {
            convertView = createView(convertView, entry);
        }

        // BaseAdapter reports a single view type by default, so a recycled row may hold the other
        // kind of holder; a matching holder is bound directly.
        if (convertView.getTag() instanceof FriendViewHolder && entry.viewType == 0) {
            bindFriendView((FriendViewHolder) convertView.getTag(), entry);
        } else if (convertView.getTag() instanceof ShopViewHolder && entry.viewType == 1) {
            bindShopView((ShopViewHolder) convertView.getTag(), entry);
        } else {
            // On a mismatch the row is dropped and getView runs again with no convertView, which
            // inflates the right layout. setData only produces types 0 and 1 and createView picks
            // the layout from the same viewType, so the second call matches.
            convertView = getView(position, null, parent);
        }

        return convertView;
    }

    private View createView(View view, ListEntry entry) {

        // Any type other than 0 gets the shop layout; the holder is stored as the tag so getView
        // can tell the row kind later.
        if (entry.viewType == 0) {
            view = inflater.inflate(R.layout.row_friend_item, null);
            view.setTag(new FriendViewHolder(view));
        } else {
            view = inflater.inflate(R.layout.row_shop_item, null);
            view.setTag(new ShopViewHolder(view));
        }

        return view;
    }


    /*
     * friend view
     */
    private void bindFriendView(FriendViewHolder holder, final ListEntry entry) {

        if ( activity == null || holder == null ) {
            return;
        }

        // Title text and visibility are reset on every bind because a recycled row may have shown
        // a header before.
        holder.titleView.setText(entry.headerResId);
        holder.titleView.setVisibility(entry.showHeader ? View.VISIBLE : View.GONE);

        // The image URL is the vibration value of the thread's primary message, and the same
        // placeholder drawable is passed for both fallback arguments.
        ApiClient.loadUrlImage(entry.friend.findPrimaryMessage().vibration, holder.profileImage, 4, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);

        // The badge and the call icon level both follow hasAnyVisibleMessage: the badge shows and
        // the level is 1 when it is true, otherwise the badge is hidden and the level is 0.
        holder.profileBadge.setVisibility(entry.friend.hasAnyVisibleMessage() ? View.VISIBLE : View.GONE);
        holder.nameView.setText(entry.friend.title);

        holder.callIcon.setVisibility(View.VISIBLE);
        if (entry.friend.hasAnyVisibleMessage()) {
            holder.callIcon.setImageLevel(1);
        } else {
            holder.callIcon.setImageLevel(0);
        }

        // Listeners are set again on each bind and capture the final entry, so a recycled row acts
        // on the item it now shows.
        holder.contentLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactUtils.openProfileDetail(activity, entry.friend);
            }
        });

        holder.callIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallUtils.startZalraVel(activity, entry.friend);
            }
        });

        // The end line shows only under the last row of each section.
        holder.endLine.setVisibility(entry.lastInGroup ? View.VISIBLE : View.GONE);
    }

    private class FriendViewHolder {
        public TextView titleView;
        public ViewGroup contentLayout;
        public BridgeNetworkImageView profileImage;
        public ImageView profileBadge;
        public TextView nameView;
        public ImageView callIcon;
        public View endLine;

        public FriendViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.item_title);
            contentLayout = (ViewGroup) view.findViewById(R.id.item_content_layout);
            profileImage = (BridgeNetworkImageView) view.findViewById(R.id.item_profile_image);
            profileBadge = (ImageView) view.findViewById(R.id.item_profile_icon_birdge);
            nameView = (TextView) view.findViewById(R.id.item_name);
            callIcon = (ImageView) view.findViewById(R.id.itme_call_icon);
            endLine = view.findViewById(R.id.item_end_line);
        }
    }

    /*
     * shop view
     */
    private void bindShopView(ShopViewHolder holder, final ListEntry entry) {

        if ( activity == null || holder == null ) {
            return;
        }

        holder.titleView.setText(entry.headerResId);
        holder.titleView.setVisibility(entry.showHeader ? View.VISIBLE : View.GONE);

        holder.nameView.setText(entry.shop.name);

        holder.callIcon.setVisibility(View.VISIBLE);
        holder.callIcon.setImageLevel(0);

        holder.contentLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, ShopDetailActivity.class);
                intent.putExtra("shop", entry.shop);
                activity.startActivity(intent);
            }
        });

        // The stored distance is multiplied by 1000 and labelled in metres or km. Example: 0.5
        // gives 500 and "500.00m"; 2.3456 gives 2345.6, which is over 1000, so it is divided back
        // to "2.35km".
        double distance = entry.shop.distance * 1000;

        // A result below 1, such as 0 or 0.0005 scaled, hides the distance view, but its text is
        // still set below.
        if (distance < 1) {
            holder.distanceView.setVisibility(View.GONE);
        } else {
            holder.distanceView.setVisibility(View.VISIBLE);
        }

        String distanceStr = "";
        // Exactly 1000 stays in metres as "1000.00m". String.format uses the default locale, so
        // the decimal separator follows the device.
        if (distance > 1000) {
            distanceStr = String.format("%.2f", distance/1000) + "km";
        } else {
            distanceStr = String.format("%.2f", distance) + "m";
        }

        holder.distanceView.setText(distanceStr);

        holder.addressView.setText(entry.shop.address == null ? "" : entry.shop.address);
        holder.contactView.setText(entry.shop.phone == null ? "" : entry.shop.phone);

        // Null text fields fall back to "0", "(0)" or empty text, so a recycled row does not keep
        // an earlier shop's values there.
        holder.ratingText.setText(entry.shop.averageRate == null ? "0" : entry.shop.averageRate);
        // The star bar is capped at 5 and filled from Shop.getRating.
        holder.ratingBar.setMax(5);
        holder.ratingBar.setRating(entry.shop.getRating());
        holder.ratingCount.setText(entry.shop.reviewCount == null ? "(0)" : "(" + entry.shop.reviewCount + ")");

        // A null call count or the exact string "0.0" shows as "0"; any other value is shown as
        // given, for example "12".
        String callCount = "0";
        if (entry.shop.callCount != null && !entry.shop.callCount.equals("0.0")) {
            callCount = "" + entry.shop.callCount;
        }
        holder.callCount.setText(callCount);

        holder.callIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call icon passes the shop's phone value to CallUtils.placeCall.
                CallUtils.placeCall(activity, entry.shop.phone);
            }
        });

        holder.endLine.setVisibility(entry.lastInGroup ? View.VISIBLE : View.GONE);
    }

    private class ShopViewHolder {
        public TextView titleView;
        public ViewGroup contentLayout;
        public TextView nameView;
        public ImageView callIcon;

        public TextView distanceView;
        public TextView addressView;
        public TextView contactView;
        public TextView ratingText;
        public RatingBar ratingBar;
        public TextView ratingCount;
        public TextView callCount;
        public View endLine;

        public ShopViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.item_title);
            contentLayout = (ViewGroup) view.findViewById(R.id.item_content_layout);
            nameView = (TextView) view.findViewById(R.id.item_name);
            distanceView = (TextView) view.findViewById(R.id.item_distance);
            addressView = (TextView) view.findViewById(R.id.item_address);
            contactView = (TextView) view.findViewById(R.id.item_contact);
            ratingText = (TextView) view.findViewById(R.id.item_rating_text);
            ratingBar = (RatingBar) view.findViewById(R.id.item_rating_bar);
            ratingCount = (TextView) view.findViewById(R.id.item_rating_count);
            callCount = (TextView) view.findViewById(R.id.item_call_count);
            callIcon = (ImageView) view.findViewById(R.id.itme_call_icon);
            endLine = (View) view.findViewById(R.id.item_end_line);
        }
    }

    /**
     * One row of the flattened list. Each constructor sets only friend or only shop, matching
     * viewType.
     */
    private class ListEntry {
        public ChatThread friend;
        public Shop shop;
        public int viewType;
        public boolean showHeader;
        /**
         * Both callers pass false for lastInGroup; setData sets it afterwards on the last row of
         * each section.
         */
        public boolean lastInGroup;
        public int headerResId;

        public ListEntry(ChatThread friend, int viewType, boolean showHeader, boolean lastInGroup, int headerResId)
        {
            this.friend = friend;
            this.viewType = viewType;
            this.showHeader = showHeader;
            this.lastInGroup = lastInGroup;
            this.headerResId = headerResId;
        }

        public ListEntry(Shop shop, int viewType, boolean showHeader, boolean lastInGroup, int headerResId)
        {
            this.shop = shop;
            this.viewType = viewType;
            this.showHeader = showHeader;
            this.lastInGroup = lastInGroup;
            this.headerResId = headerResId;
        }

    }

}
