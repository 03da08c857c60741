/*
 * Shows one recent chat partner as a page: a profile photo in either a circular or a square view,
 * the partner's name, their country name and flag, and how long ago the last connection was. The
 * constructor supplies the item, the shape choice and the list position. Tapping either photo
 * opens ChatProfileDetailActivity at that position and sets ChatRecentActivity.skipAutoClose
 * first. The fragment is registered on the event bus from onCreateView until onDestroy.
 */
package co.zalravel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.chat.ChatProfileDetailActivity;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.ChatRecent;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.FormatUtils;
import co.zalravel.ui.activity.ChatRecentActivity;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.Locale;

public class ChatHistoryFragment extends Fragment {

    private BridgeNetworkImageView squareImage;
    private BridgeNetworkImageView circleImage;
    private TextView connectionTimeText;
    private RelativeLayout connectionTimeLayout;
    private RelativeLayout countryLayout;
    private ChatRecent.RecentItem recentItem;
    private boolean useCircle;
    private ChatHistoryFragment self;
    private int userPosition;

    public ChatHistoryFragment(ChatRecent.RecentItem recentItem, boolean useCircle, int userPosition) {
        super();
        self = this;
        this.recentItem = recentItem;
        this.useCircle = useCircle;
        this.userPosition = userPosition;
    }

    /**
     * With this constructor recentItem stays null, so initViews returns before binding anything.
     */
    public ChatHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_history_page, container, false);

        BusHelper.register(this);

        initViews(view);

        return view;
    }

    private void initViews(View view) {

        // With no item, the inflated layout is returned unbound and no click listeners are
        // attached.
        if (recentItem == null) {
            return;
        }

        connectionTimeLayout = (RelativeLayout) view.findViewById(R.id.recent_connection_time_layout);
        countryLayout = (RelativeLayout) view.findViewById(R.id.country_layout);

        // Random mode removes the connection time (GONE) and shows the country. Otherwise the
        // country is made INVISIBLE, so it keeps its space while the time shows.
        if (RandomChatManager.getInstance().isRandomMode()) {

            connectionTimeLayout.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);

        } else {

            connectionTimeLayout.setVisibility(View.VISIBLE);
            countryLayout.setVisibility(View.INVISIBLE);
        }

        squareImage = (BridgeNetworkImageView) view.findViewById(R.id.profile_img_square);
        circleImage = (BridgeNetworkImageView) view.findViewById(R.id.profile_img_circle);

        // Only one of the two image views stays visible. Both load the item's first image, so
        // images must hold at least one entry, because get(0) throws on an empty list.
        if (useCircle) {
            squareImage.setVisibility(View.GONE);
            ApiClient.loadNetworkProfile(
                    BaseApi2.getImageBaseUrl() + recentItem.images.get(0).getAsString(),
                    circleImage, 2);
        } else {
            circleImage.setVisibility(View.GONE);
            ApiClient.loadNetworkProfile(
                    BaseApi2.getImageBaseUrl() + recentItem.images.get(0).getAsString(),
                    squareImage, 3);
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTracker.getInstance().trackEvent(
                        "Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Recent users detail button click count", 1L);
                // Set before the detail activity starts, so the recent-users screen sees the flag
                // when it loses focus.
                ChatRecentActivity.skipAutoClose = true;

                getActivity().startActivity(
                        ChatProfileDetailActivity.createIntent(getActivity(), userPosition));
            }
        };
        squareImage.setOnClickListener(listener);
        circleImage.setOnClickListener(listener);

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(recentItem.name);

        String code = recentItem.country;
        TextView country = (TextView) view.findViewById(R.id.country);
        // A Locale with an empty language and only a region turns a code such as "FR" into a
        // country name in the device language, for example "France".
        Locale loc = new Locale("", code);
        country.setText(loc.getDisplayCountry());

        ImageView flag = (ImageView) view.findViewById(R.id.flag);
        // The flag image path is the host URL, then /static/flag/, the country code and ".png".
        ApiClient.loadProfileImage(
                AppUtils.getHostUrl() + "/static/flag/" +
                code + ".png", flag, 3);

        connectionTimeText = (TextView) view.findViewById(R.id.recent_connection_time);
        // Shown as a relative time computed from the date of the item's last connection.
        connectionTimeText.setText(FormatUtils.formatTimeAgo(getActivity(), recentItem.last.date));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BusHelper.unregister(this);
    }
}
