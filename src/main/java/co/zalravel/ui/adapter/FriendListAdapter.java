/*
 * Turns a profile, a favorites list, a friends list, an "all" list and a further contact list into
 * one flat list of FriendRow entries. It shows them with section titles, an optional header view
 * and a one-character fast-scroll index. setContacts rebuilds the rows and the label array
 * together. getCount works out the visible size from the rows and the header, and also sets
 * showEmptyRow, which getView reads to swap in the empty-list layout. Each row wires click,
 * long-press and call-icon actions according to its type and listType.
 */
package co.zalravel.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.ContactCache;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.BlockListManager;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.HangulUtil;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * When a header view is set, accessors treat position 0 as the header slot and read rows at
 * position - 1, so the row at index i is shown at position i + 1; without one, row i is at position i.
 */
public class FriendListAdapter extends BaseAdapter implements SectionIndexer {
    private Activity activity;
    private LayoutInflater inflater;
    private List<FriendRow> rows;
    /**
     * One label per list position, built from the rows by buildSectionLabels and replaced whenever
     * setContacts runs.
     */
    private String[] sectionLabels;
    /**
     * Written only by getCount as a side effect, so getView relies on getCount having run for the
     * current rows.
     */
    private boolean showEmptyRow;
    /**
     * Selects the call icon's image level and, when 2, routes the call icon to the premium call
     * path.
     */
    private int listType;
    /**
     * When non-null, it takes position 0 and shifts every row down by one position.
     */
    private View headerView;

    /**
     * type is 0 for the profile, 1 for favorites, 2 for friends and 3 for the "all" and further
     * lists. showLabel is true only for the first row added in a section. label is a string
     * resource id used as the section title.
     */
    public class FriendRow {
        public int type;
        public ChatThread contact;
        public boolean showLabel;
        public boolean lastInSection;
        public int label;
        public boolean highlighted;

        public FriendRow(ChatThread contact, int type, boolean showLabel, boolean lastInSection, int label, boolean highlighted) {
            this.contact = contact;
            this.type = type;
            this.showLabel = showLabel;
            this.lastInSection = lastInSection;
            this.label = label;
            this.highlighted = highlighted;
        }
    }

    /**
     * Yields a ChatThread, or null for the header slot.
     */
    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public Object[] getSections() {
        return getSectionLabels();
    }

    /**
     * Caches the child views of one inflated row and is stored as that view's tag, so recycled
     * views skip the findViewById lookups.
     */
    private class ViewHolder {
        public View mainView;

        public TextView titleView;
        public ImageView callIcon;

        public ViewGroup contentLayout;
        public BridgeNetworkImageView profileImage;
        public ImageView profileBadge;
        public TextView nameView;
        public View endLine;

        public ViewHolder(View view) {
            mainView = view.findViewById(R.id.item_main_view);
            titleView = (TextView) view.findViewById(R.id.item_title);
            contentLayout = (ViewGroup) view.findViewById(R.id.item_content_layout);
            profileImage = (BridgeNetworkImageView) view.findViewById(R.id.item_profile_image);
            profileBadge = (ImageView) view.findViewById(R.id.item_profile_icon_birdge);
            nameView = (TextView) view.findViewById(R.id.item_name);
            callIcon = (ImageView) view.findViewById(R.id.itme_call_icon);
            endLine = view.findViewById(R.id.item_end_line);
        }
    };

    /**
     * The further contact list starts empty, so only the first four sources feed the initial rows.
     */
    public FriendListAdapter(Activity activity, LayoutInflater layoutInflater, ChatThread profile, List<ChatThread> favorite, List<ChatThread> friends, List<ChatThread> all, int type, View header) {
        this.activity = activity;
        this.inflater = layoutInflater;
        this.listType = type;
        this.headerView = header;
        setContacts(profile, favorite, friends, all, new ArrayList<ChatThread>());
    }

    /**
     * Rows are appended in a fixed order: profile, favorites, friends, all, then the further list.
     * The order matters because each section-end marker is set on whatever row happens to be last
     * at that point.
     */
    public void setContacts(ChatThread profile, List<ChatThread> favorite, List<ChatThread> friends, List<ChatThread> all, List<ChatThread> birdgePhoneNumbers) {
        if (rows == null) {
            rows = new ArrayList<>();
        } else {
            rows.clear();
        }
        // The profile row shows its title and closes its own section.
        if (profile != null) {
            rows.add(new FriendRow(profile, 0, true, true, R.string.row_friend_item_label, false));
        }
        if (favorite != null && favorite.size() > 0) {
            boolean first = true;
            for (ChatThread contact : favorite) {
                rows.add(new FriendRow(contact, 1, first, false, R.string.fragment_friend_favorite_list, false));
                first = false;
            }
        }
        // If no favorites were added, this marks the profile row again, and an empty list is left
        // untouched.
        if (!rows.isEmpty()) {
            FriendRow favoriteLastRow = rows.get(rows.size() - 1);
            favoriteLastRow.lastInSection = true;
        }
        if (friends != null && friends.size() > 0) {
            boolean first = true;
            for (ChatThread contact : friends) {
                // Contacts whose primary message has stateFlags equal to 1 are left out here and
                // in every later section.
                if (contact.findPrimaryMessage().stateFlags != 1) {
                    // Friend rows are always highlighted, which selects the lighter background in
                    // bindRow.
                    rows.add(new FriendRow(contact, 2, first, false, R.string.friendlist_new_friend, true));
                    first = false;
                }
            }
        }
        if (!rows.isEmpty()) {
            FriendRow friendLastRow = rows.get(rows.size() - 1);
            friendLastRow.lastInSection = true;
        }
        if (all != null && all.size() > 0) {
            boolean first = true;
            for (ChatThread contact : all) {
                if (contact.findPrimaryMessage().stateFlags != 1) {
                    // An "all" row is highlighted only when the same contact, compared by equals,
                    // is also in the friends list.
                    boolean isFriend = friends != null && friends.contains(contact);
                    rows.add(new FriendRow(contact, 3, first, false, R.string.first_invite_all_section, isFriend));
                    first = false;
                }
            }
        }
        if (!rows.isEmpty()) {
            FriendRow allLastRow = rows.get(rows.size() - 1);
            allLastRow.lastInSection = true;
        }

        // These contacts join as type 3 rows with no title and are never marked as a section end,
        // so the end line stays on the last "all" row before them.
        if (birdgePhoneNumbers != null && birdgePhoneNumbers.size() > 0) {
            for (ChatThread contact : birdgePhoneNumbers) {
                if (contact.findPrimaryMessage().stateFlags != 1) {
                    boolean isFriend = friends != null && friends.contains(contact);
                    rows.add(new FriendRow(contact, 3, false, false, R.string.first_invite_all_section, isFriend));
                }
            }
        }

        // A profile-only list counts as a single row here, so while the cache is loading, clearing
        // it makes getCount return 0 instead of adding the empty-list row.
        if (!rows.isEmpty() && rows.size() != 1) {
            if (listType == 1 && all != null && all.isEmpty()) {
            }
        } else if (ContactCache.getInstance().isLoading()) {
            //하나도 없을경우 로딩중일때는 no result를 표시하지 않는다.
            rows.clear();
        }
        // Built last because buildSectionLabels sizes its array from getCount, which depends on
        // the new rows.
        sectionLabels = buildSectionLabels();
    }

    /**
     * Only the first row whose primary number matches and whose contact equals chat gets the new
     * instance. Later duplicates keep their old reference.
     */
    public void updateContact(ChatThread chat) {
        // main number 기준으로 일치하는 항목의 contact 를 교체한다.
        if (rows == null || rows.isEmpty() || chat == null) return;
        for (FriendRow row : rows) {
            if (row.contact.findPrimaryMessage().number.equals(chat.findPrimaryMessage().number)) {
                if (row.contact.equals(chat)) {
                    row.contact = chat;
                    return;
                }
            }
        }
    }

    /**
     * Example: with a header and only the profile row, size is 2, the check below matches, and the
     * result is 3, the third position being the empty-list view.
     */
    @Override
    public int getCount() {
        int size;
        if (rows != null && !rows.isEmpty()) {
            size = (headerView == null ? rows.size() : rows.size() + 1);
        } else {
            size = 0;
        }
        // When only the own profile row exists, one extra row shows the empty-list view.
        if (((headerView != null && size == 2) || (headerView == null && size == 1)) && rows.get(0).type == 0 && rows.size() == 1) {
            showEmptyRow = true;
            size++;
        } else {
            showEmptyRow = false;
        }
        return size;
    }

    /**
     * With a header, position 0 returns null because it belongs to the header.
     */
    public ChatThread getContact(int position) {
        // With a header, position 0 maps to index -1 and returns null.
        int index = rowIndex(position);
        if (index < 0 || rows == null) return null;
        return rows.get(index).contact;
    }

    /**
     * Returns null for the header slot and for the empty-list slot one past the last row, which is
     * how getView recognises that slot.
     */
    public FriendRow getRow(int position) {
        int index = rowIndex(position);
        if (index < 0 || rows == null || rows.size() <= index) return null;
        return rows.get(index);
    }

    /**
     * The header and the empty-list slot both report id 0.
     */
    @Override
    public long getItemId(int position) {
        int index = rowIndex(position);
        if (index < 0 || rows == null || rows.size() <= index) return 0;
        return rows.get(index).contact.groupId;
    }

    /**
     * With a header, position 0 maps to -1 and position 1 maps to row 0.
     */
    private int rowIndex(int position) {
        return headerView == null ? position : position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The header's tag is cleared so that, if it comes back as convertView, the null-tag check
        // below inflates a fresh row instead of binding into it.
        if (position == 0 && headerView != null) {
            headerView.setTag(null);
            return headerView;
        }
        View view = convertView;
        // A null tag marks a view that is not a row view, such as the header or the empty layout,
        // so it is never reused for a row.
        if (view == null || view.getTag() == null) {
            view = inflater.inflate(R.layout.row_friend_item, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
        }

        FriendRow row = getRow(position);
        if (row == null && showEmptyRow) {
            // The empty layout is inflated untagged, so it is discarded rather than recycled when
            // a real row needs a view.
            view = inflater.inflate(R.layout.fragment_friend_empty, null);
        } else {
            bindRow((ViewHolder) view.getTag(), row);
        }
        return view;
    }

    /**
     * Each branch sets or clears the click listeners, long-press handling and backgrounds, because
     * a recycled view still carries whatever the previous row bound.
     */
    private void bindRow(ViewHolder holder, final FriendRow row) {
        if (activity == null || holder == null || row == null)
            return;

        holder.titleView.setText(row.label);
        holder.titleView.setVisibility(row.showLabel ? View.VISIBLE : View.GONE);

        // The default profile drawable is passed for both fallback image arguments.
        ApiClient.loadUrlImage(row.contact.findPrimaryMessage().imageUrl, holder.profileImage, 4, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);

        holder.profileBadge.setVisibility(View.GONE);
        holder.nameView.setText(row.contact.title);

        // The own profile has no call icon, and a tap opens the profile settings.
        if (row.type == 0) {
            holder.callIcon.setVisibility(View.GONE);
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactUtils.openSettingsProfile(activity);
                }
            });
            holder.contentLayout.setLongClickable(false);
            holder.contentLayout.setOnLongClickListener(null);
            holder.contentLayout.setBackgroundResource(R.drawable.list_background_selector);
            holder.mainView.setBackgroundColor(activity.getResources().getColor(R.color.white));
        } else if (!row.contact.findPrimaryMessage().isSpecial()) {
            holder.callIcon.setVisibility(View.VISIBLE);
            // On list type 0, a contact with any visible message gets level 0. Otherwise the level
            // equals listType.
            if (listType == 0 && row.contact.hasAnyVisibleMessage()) {
                holder.callIcon.setImageLevel(0);
            } else {
                holder.callIcon.setImageLevel(listType);
            }
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactUtils.openProfileDetail(activity, row.contact);
                }
            });
            if (row.highlighted) {
                holder.contentLayout.setBackgroundResource(R.drawable.list_background_selector_light);
                holder.mainView.setBackgroundColor(activity.getResources().getColor(R.color.list_row_non_selected_light));
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.list_background_selector);
                holder.mainView.setBackgroundColor(activity.getResources().getColor(R.color.white));
            }

            holder.contentLayout.setLongClickable(true);
            holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlertDialog.Builder longClickDialog = new AlertDialog.Builder(activity);
                    final ChatMessage message = row.contact.findPrimaryMessage();
                    String[] diallogItem;

                    // Contacts with a positive userId get a third "edit" item. count 0 offers "set
                    // favorite", any other value offers "unset favorite".
                    if (message.userId > 0) {
                        if (row.contact.findPrimaryMessage().count == 0) {
                            diallogItem = new String[]{
                                    activity.getResources().getString(R.string.friendlist_adapter_setting_favorite),
                                    activity.getResources().getString(R.string.friendlist_adapter_block_person),
                                    activity.getResources().getString(R.string.friendlist_adapter_edit_person),
                            };
                        } else {
                            diallogItem = new String[]{
                                    activity.getResources().getString(R.string.friendlist_adapter_unsetting_favorite),
                                    activity.getResources().getString(R.string.friendlist_adapter_block_person),
                                    activity.getResources().getString(R.string.friendlist_adapter_edit_person),
                            };
                        }
                    } else {
                        if (row.contact.findPrimaryMessage().count == 0) {
                            diallogItem = new String[]{
                                    activity.getResources().getString(R.string.friendlist_adapter_setting_favorite),
                                    activity.getResources().getString(R.string.friendlist_adapter_block_person),
                            };
                        } else {
                            diallogItem = new String[]{
                                    activity.getResources().getString(R.string.friendlist_adapter_unsetting_favorite),
                                    activity.getResources().getString(R.string.friendlist_adapter_block_person),
                            };
                        }
                    }

                    longClickDialog.setTitle(message.getDisplayTitle());
                    longClickDialog.setItems(diallogItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // which is the index of the tapped item in the array built above. Case
                            // 0 re-reads count, so it adds or removes the favorite to match the
                            // label shown.
                            switch (which) {
                                case 0:
                                    if (message.count == 0)
                                        ContactUtils.addFavorite(activity, message);
                                    else
                                        ContactUtils.removeFavorite(activity, message);
                                    break;
                                case 1:
                                    BlockListManager.showBlockDialog(activity, message.mediaTag, row.contact.title);
                                    break;
                                case 2:
                                    // The account id is passed as a String by concatenating it
                                    // with an empty string.
                                    ContactUtils.openContactEditor(activity, message, message.accountId + "");
                                    break;
                                case 3:
                                    ContactUtils.showDeleteConfirm(activity, message);
                                    break;
                                case 4:
                                    if (message.memo.length() > 0) {
                                        ContactUtils.showDeleteConfirm(activity, message);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    AlertDialog longClickDialogAlert = longClickDialog.show();
                    longClickDialogAlert.setCanceledOnTouchOutside(true);
                    // Returning true consumes the long press.
                    return true;
                }
            });
        } else {
            // The remaining rows, those whose primary message isSpecial, show the call icon but
            // take no row taps or long presses.
            holder.callIcon.setVisibility(View.VISIBLE);
            holder.contentLayout.setOnClickListener(null);
            holder.contentLayout.setLongClickable(false);
            holder.contentLayout.setOnLongClickListener(null);
            holder.contentLayout.setBackgroundResource(R.drawable.list_background_selector);
            holder.mainView.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }

        // Set for every row type, including rows whose icon is hidden. listType 2 places a premium
        // call and any other value starts the regular call.
        holder.callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listType == 2) {
                    PremiumCallManager.callContact(row.contact, activity);
                } else {
                    CallUtils.startZalraVel(activity, row.contact);
                }
            }
        });
        // Only rows that close a section draw the end line.
        if (row.type != 4) {
            holder.endLine.setVisibility((row.lastInSection ? View.VISIBLE : View.GONE));
        } else {
            holder.endLine.setVisibility(View.GONE);
        }
    }

    /**
     * Built on first use if setContacts has not set the labels yet.
     */
    public String[] getSectionLabels() {
        if (sectionLabels == null)
            sectionLabels = buildSectionLabels();
        return sectionLabels;
    }

    /**
     * Builds one label per list position, where labels[i] belongs to the row at position i, and
     * with a header slot 0 copies the first row's label. Profile gives "Me" and favorites give a star. Other
     * rows use the first character of the display title, with a Hangul syllable reduced to its
     * initial jamo and anything else upper-cased. Example with a header and rows profile,
     * favorite, "kim": ["Me", "Me", "☆", "K"].
     */
    private String[] buildSectionLabels() {
        // An empty list yields null, and getSections passes that on.
        if (getCount() == 0)
            return null;
        // The length includes the header and empty-list slots, so with the empty row shown its
        // last entry stays null. Example: header plus profile only gives ["Me", "Me", null].
        String[] labels = new String[getCount()];

        // Writing starts at 1 with a header so that labels[i] lines up with list position i.
        int i = headerView == null ? 0 : 1;
        for (FriendRow row : rows) {
            if (row.type == 1) {
                labels[i++] = "☆";
            } else if (row.type == 0) {
                labels[i++] = "Me";
            } else {
                // Uses the first character of the primary message's display title, not of the
                // thread title shown in the row.
                char ch = row.contact.findPrimaryMessage().getDisplayTitle().charAt(0);
                if (HangulUtil.isHangulSyllable(ch)) {
                    ch = HangulUtil.getSimplifiedInitialJamo(ch, true);
                } else {
                    ch = Character.toUpperCase(ch);
                }
                labels[i++] = String.valueOf(ch);
            }
        }
        // The header slot copies the first row's label so that scrolling to the top shows a real
        // label.
        if (headerView != null)
            labels[0] = labels[1];
        return labels;
    }

    public boolean isEmptyRowShown() {
        return showEmptyRow;
    }

    /**
     * Sections and positions coincide because each position has its own label entry.
     */
    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int i) {
        return i;
    }
}
