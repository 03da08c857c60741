/*
 * Builds the side navigation drawer. It has a header with the user's profile picture and name, a
 * tutor menu widget, and a list of menu rows. A tap on a row is turned into a menu index for an
 * OnMenuClickListener or into an activity launch. setupViews builds everything once from values
 * stored through SpUtils. After that, three Otto subscriber methods keep the header, the tutor
 * widget and the missed-call badge current while the fragment is on the bus, which is from
 * onCreateView until onDestroy. Rows are addressed by fixed adapter index in the click switch,
 * clearMenu and the count updates, and the premium call row is present only when credit is held,
 * so the order in which rows are added must be kept.
 */
package co.zalravel.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MyProfileChangeEvent;
import co.zalravel.bus.event.MissedCallEvent;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.CreditRankingActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.TutorActivity;
import co.zalravel.ui.component.TutorMenu;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.ArrayList;

public class NavigationFragment extends Fragment {

    private static final String TAG = NavigationFragment.class.getSimpleName();

    // private property
    private static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Bound to the main looper, so the contact polling task posted from setupViews runs on the UI
     * thread and may change the adapter and call notifyDataSetChanged directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // ui
    private BridgeNetworkImageView profileImage;
    private TextView nameView;
    private ListView menuList;
    private TutorMenu tutorMenu;

    // data
    private MenuAdapter menuAdapter;
    /**
     * Selects the "to" extra ("gift" or "tutor") that the tutor menu click puts on the
     * TutorActivity intent. setupViews sets it first, and onTutorStatusUpdatedEvent overwrites it
     * whenever a status arrives.
     */
    private boolean giftMode;

    public interface OnMenuClickListener {
        /**
         * The fragment passes 1 to 4 for screens chosen from the list, and -1 whenever it has
         * started an activity itself rather than selecting a screen.
         */
        void onMenuSelected(int menuIndex);
    }

    private OnMenuClickListener listener;

    public void setListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This registration lasts until onDestroy, not onDestroyView, so events can reach the
        // subscribers while no activity is attached. onChangeMyProfileEvent returns early in that
        // case.
        BusHelper.register(this);
        View rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        BusHelper.unregister(this);
        super.onDestroy();
    }

    private void setupViews(View rootView) {
        // Inflated with no parent because ListView.addHeaderView attaches it later.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_navigation, null);

        profileImage = (BridgeNetworkImageView) headerView.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsProfileActivity.class);
                intent.putExtra("tab", "user");
                startActivity(intent);
                if (listener != null) {
                    listener.onMenuSelected(-1);
                }
            }
        });
        // The stored icon path is relative and is appended to the image base URL.
        String profileUrl = BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_icon_url");
        ApiClient.loadUrlImage(profileUrl, profileImage, 4, R.drawable.ic_menu_profile, R.drawable.ic_menu_profile);

        nameView = (TextView) headerView.findViewById(R.id.name);
        nameView.setText(SpUtils.getString2("user_name"));

        View editBtn = headerView.findViewById(R.id.profile_edit_btn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsProfileActivity.class);
                intent.putExtra("tab", "user");
                startActivity(intent);
                if (listener != null) {
                    listener.onMenuSelected(-1);
                }
            }
        });

        // giftMode is true exactly when no "tutor_status" key is stored. The value is provisional,
        // because the direct onTutorStatusUpdatedEvent call below replaces it.
        if (SpUtils.contains2("tutor_status")) {
            giftMode = false;
        } else {
            giftMode = true;
        }
        tutorMenu = (TutorMenu) rootView.findViewById(R.id.tutor_menu);
        tutorMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorActivity.class);
                if (giftMode) {
                    intent.putExtra("to", "gift");
                } else {
                    intent.putExtra("to", "tutor");
                }
                startActivity(intent);
                if (listener != null) {
                    listener.onMenuSelected(-1);
                }
            }
        });


        // Builds a TitleSpec from the stored tutor values and passes it to the subscriber method
        // directly, so the widget shows the saved state before any bus event arrives. tutorMenu
        // must already be assigned, or the subscriber does nothing.
        TitleSpec titleSpec = new TitleSpec();
        titleSpec.title = SpUtils.getString2("tutor_status");
        titleSpec.subtitle = SpUtils.getString2("tutor_group");
        titleSpec.scale = SpUtils.getFloat2("tutor_credit");
        onTutorStatusUpdatedEvent(titleSpec);

        menuAdapter = new MenuAdapter(getActivity());
        menuList = (ListView) rootView.findViewById(R.id.list);
        // The header takes list position 0, so list position n refers to adapter index n-1. For
        // example, position 2 is adapter index 1, the recent row that case 2 updates through
        // position - 1.
        menuList.addHeaderView(headerView);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // without credit the premium call item is not listed, so the items after it move up by one
                switch(position) {
                    // Position 1 is the friend row in both layouts. Click counts are only
                    // incremented in preferences when the build is not a debug build.
                    case 1:
                        if (!app.isDebugBuild()) {
                            int count4 = SpUtils.getInt2("friend_fragment_click_count");
                            SpUtils.putInt2("friend_fragment_click_count", ++count4);
                        }
                        if (listener != null) {
                            listener.onMenuSelected(1);
                        }
                        break;
                    case 2:
                        if (!app.isDebugBuild()) {
                            int count = SpUtils.getInt2("recent_fragment_click_count");
                            SpUtils.putInt2("recent_fragment_click_count", ++count);
                        }

                        // Opening the recent list clears the stored missed-call count, the app
                        // badge and the row's own count, so the badge disappears at once without
                        // waiting for a MissedCallEvent.
                        SpUtils.putInt2("missed_call_count", 0);
                        AppUtils.updateBadgeCount();
                        menuAdapter.getMenuItem(position - 1).count = 0;
                        menuAdapter.notifyDataSetChanged();

                        if (listener != null) {
                            listener.onMenuSelected(2);
                        }
                        break;
                    case 3:
                        // A "credit" value equal to the no-credit text or the loading text counts
                        // as no credit; the same test is repeated in the later cases. At position
                        // 3, the settings row is shown without credit and reports index 4, while
                        // the premium call row is shown with credit and reports index 3.
                        if (SpUtils.getString2("credit").equals(getString(R.string.credit_none))
                                || SpUtils.getString2("credit").equals(getString(R.string.settings_aboutus_loading))){
                            if (!app.isDebugBuild()) {
                                int count2 = SpUtils.getInt2("setting_fragment_click_count");
                                SpUtils.putInt2("setting_fragment_click_count", ++count2);
                            }
                            if (listener != null) {
                                listener.onMenuSelected(4);
                            }

                        } else {
                            if (!app.isDebugBuild()) {
                                int count = SpUtils.getInt2("keypad_fragment_click_count");
                                SpUtils.putInt2("keypad_fragment_click_count", ++count);
                            }
                            if (listener != null) {
                                listener.onMenuSelected(3);
                            }
                        }
                        break;
                    // At position 4, the ruby purchase row is shown without credit and its
                    // activity is started. With credit, this position is the settings row.
                    case 4:
                        if (SpUtils.getString2("credit").equals(getString(R.string.credit_none))
                                || SpUtils.getString2("credit").equals(getString(R.string.settings_aboutus_loading))) {
                            startActivity(RubyPurchaseActivity.createIntent(getActivity(), "co.zalravel.ui.activity.MainActivity"));
                            if (listener != null) {
                                listener.onMenuSelected(-1);
                            }
                        } else {
                            if (!app.isDebugBuild()) {
                                int count2 = SpUtils.getInt2("setting_fragment_click_count");
                                SpUtils.putInt2("setting_fragment_click_count", ++count2);
                            }
                            if (listener != null) {
                                listener.onMenuSelected(4);
                            }
                        }
                        break;
                    // At position 5, the ranking row is shown without credit and the ruby purchase
                    // row with credit. Both start an activity and report -1.
                    case 5:
                        if (SpUtils.getString2("credit").equals(getString(R.string.credit_none))
                                || SpUtils.getString2("credit").equals(getString(R.string.settings_aboutus_loading))) {
                            startActivity(CreditRankingActivity.createIntent(getActivity(), "co.zalravel.ui.activity.MainActivity"));
                            if (listener != null) {
                                listener.onMenuSelected(-1);
                            }
                        } else {
                            startActivity(RubyPurchaseActivity.createIntent(getActivity(), "co.zalravel.ui.activity.MainActivity"));
                            if (listener != null) {
                                listener.onMenuSelected(-1);
                            }
                        }
                        break;
                    // A sixth row exists only when the premium call row was added. The case falls
                    // through into default, which does nothing more.
                    case 6:
                        if (!(SpUtils.getString2("credit").equals(getString(R.string.credit_none))
                                || SpUtils.getString2("credit").equals(getString(R.string.settings_aboutus_loading)))) {
                            startActivity(CreditRankingActivity.createIntent(getActivity(), "co.zalravel.ui.activity.MainActivity"));
                            if (listener != null) {
                                listener.onMenuSelected(-1);
                            }
                        }
                    default:
                        break;
                }
            }
        });

        // Rows are added in a fixed order: friend (0), recent (1), premium call (2, with credit
        // only), settings, ruby purchase, ranking. That gives five or six rows. Credit is tested
        // once here, while the click switch tests it again at each tap.
        MenuItem2 item = new MenuItem2(R.drawable.ic_menu_contact, getString(R.string.main_friend), 0);
        menuAdapter.addItem(item);

        item = new MenuItem2(R.drawable.ic_menu_list, getString(R.string.main_recent), 0);
        menuAdapter.addItem(item);

        // premium call is only listed when there is credit
        if (!(SpUtils.getString2("credit").equals(getString(R.string.credit_none))
                || SpUtils.getString2("credit").equals(getString(R.string.settings_aboutus_loading)))) {
            item = new MenuItem2(R.drawable.ic_menu_premiumc, getString(R.string.premium_call), 0);
            menuAdapter.addItem(item);
        }

        item = new MenuItem2(R.drawable.ic_menu_setting, getString(R.string.main_setting), 0);
        menuAdapter.addItem(item);

        // ruby purchase
        item = new MenuItem2(R.drawable.ic_menu_luby, getString(R.string.fragment_setting_buy_ruby), 0);
        menuAdapter.addItem(item);

        // add ruby ranking
        item = new MenuItem2(R.drawable.ic_trophy, getString(R.string.activity_credit_ranking_title), 0);
        menuAdapter.addItem(item);

        // Re-posts itself every 2000 ms for as long as ContactCache reports loading, with no limit
        // on retries. Once loading ends, it sets the friend row count to the number of recent
        // groups; for example, 3 groups shows a badge of "3".
        Runnable task = new Runnable() {

            @Override
            public void run() {
                if (!ContactCache.getInstance().isLoading()) {
                    menuAdapter.getMenuItem(0).count = ContactCache.getInstance().getRecentGroups().size();
                    menuAdapter.notifyDataSetChanged();
                } else {
                    // wait until load completed
                    handler.postDelayed(this, 2000);
                }
            }

        };
        handler.post(task);
        // This must come after the rows are added, because onMissedCallEvent writes to adapter
        // index 1, and ArrayList.get on a shorter list throws IndexOutOfBoundsException.
        onMissedCallEvent(null);
    }

    /**
     * Removes the premium call item (adapter index 2) while it is listed.
     */
    public void clearMenu() {
        // Needs setupViews to have run, since menuAdapter is null before then and index 2 must
        // exist; setupViews always adds at least five rows. The icon check keeps the settings row
        // from being removed when no premium row is listed, so a second call leaves the list
        // unchanged.
        if (menuAdapter.getMenuItem(2).iconRes == R.drawable.ic_menu_premiumc) {
            menuAdapter.removeItemAtIndex2();
        }
        menuAdapter.notifyDataSetChanged();
    }

    @com.squareup.otto.Subscribe
    public void onChangeMyProfileEvent(MyProfileChangeEvent event) {
        if (getActivity() != null) {
            if (profileImage != null) {
                String profileUrl = BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_icon_url");
                ApiClient.loadUrlImage(profileUrl, profileImage, 4, R.drawable.ic_menu_profile, R.drawable.ic_menu_profile);
            }
            if (nameView != null) {
                nameView.setText(SpUtils.getString2("user_name"));
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onMissedCallEvent(MissedCallEvent event) {
        if (menuAdapter != null) {
            // Falls back to 0 when the key is missing. Because the event is not read, setupViews
            // can call this method with null.
            int missedCount = SpUtils.getIntOrDefault("missed_call_count", 0);
            menuAdapter.getMenuItem(1).count = missedCount;
            menuAdapter.notifyDataSetChanged();
            AppUtils.updateBadgeCount();
        }
    }

    @com.squareup.otto.Subscribe
    public void onTutorStatusUpdatedEvent(TitleSpec titleSpec) {
        if (tutorMenu != null) {
            if ("confirm".equals(titleSpec.title)) {
                tutorMenu.setCredit("$ " + String.format("%.2f", titleSpec.scale));
                tutorMenu.setViewType(3);
                giftMode = false;
            } else if ("pending".equals(titleSpec.title)) {
                tutorMenu.setViewType(2);
                giftMode = false;
            } else {
                if (SpUtils.contains2("paypal_email")) {
                    tutorMenu.setTipCredit("$ " + String.format("%.2f", titleSpec.scale));
                    tutorMenu.setViewType(4);
                    giftMode = true;
                } else {
                    tutorMenu.setViewType(1);
                    giftMode = true;
                }

            }
        }
    }

    /**
     * Mutable row model: count is the badge number, and iconRes also serves as the identity
     * checked by clearMenu and by getView for the text color.
     */
    private class MenuItem2 {

        public int iconRes;

        public String title;

        public int count;

        public MenuItem2(int iconRes, String title, int count) {
            this.iconRes = iconRes;
            this.title = title;
            this.count = count;
        }
    }

    /**
     * Positions map directly onto the ArrayList, and addItem refreshes the list after every single
     * addition.
     */
    public static class MenuAdapter extends android.widget.BaseAdapter {

        private Context context;

        private LayoutInflater inflater;

        private ArrayList<MenuItem2> items;

        public MenuAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = new ArrayList<MenuItem2>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        public MenuItem2 getMenuItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id, so ids shift whenever a row is removed.
            return position;
        }

        public void addItem(MenuItem2 item) {
            items.add(item);
            notifyDataSetChanged();
        }

        // removes the item at index 2 (the premium call item when it is listed)
        public void removeItemAtIndex2() {
            // ArrayList.remove(int) moves every later row down by one. It throws
            // IndexOutOfBoundsException when there are fewer than three rows.
            items.remove(2);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled. The ViewHolder kept in the tag means findViewById runs once
            // per row view rather than on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_navigation_menu, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            MenuItem2 item = getMenuItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.icon.setBackgroundResource(item.iconRes);
            holder.titleView.setText(item.title);

            // Color, badge visibility and divider are each set in both branches because a recycled
            // view still carries the previous row's settings.
            if(item.iconRes == R.drawable.ic_menu_luby) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.color_fb7b7b));
            }else{
                holder.titleView.setTextColor(context.getResources().getColor(R.color.color_4c4c4c));
            }

            // A count of zero or less hides the badge.
            if (item.count > 0) {
                holder.countView.setText(item.count + "");
                holder.countView.setVisibility(View.VISIBLE);
            } 
            else {
                holder.countView.setVisibility(View.GONE);
            }
            
            // Only the last row, at index getCount() - 1, is drawn without a divider.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {

            public View icon;

            public TextView titleView;

            public TextView countView;

            public View dividerView;

            public ViewHolder(View row) {
                icon = row.findViewById(R.id.icon);
                titleView = (TextView) row.findViewById(R.id.title);
                countView = (TextView) row.findViewById(R.id.count);
                dividerView = row.findViewById(R.id.divider);
            }

        }

    }
}
