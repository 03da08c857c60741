/*
 * Shows one recent-call contact: the caller's name, formatted number, photo, call buttons and the
 * call history rows for one contact id. onCreate reads the extras written by createIntent, wires
 * the buttons and looks the number up in the contact cache to decide which buttons show. For
 * random or English chat entries it also fetches the other user's profile, updates the stored
 * images and posts a TextBlock that this activity's own subscriber uses to refresh the photo. The
 * history list is filled in onStart through loadRecentItems. A static instance field lets
 * RecentDetailDeleteActivity reach the same history list.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ReportSuccessEvent;
import co.zalravel.bus.event.TextBlock;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatProfileDetailActivity;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.LocationTracker;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.CallHistoryEntry;
import co.zalravel.data.CallHistoryManager;
import co.zalravel.data.CallRecord;
import co.zalravel.data.CallRecord3;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.ChatUserProfile;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.adapter.RecentDetailAdapter;
import co.zalravel.ui.component.GroupTitleRow;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.squareup.otto.Subscribe;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;

public class RecentDetailActivity extends BaseTitleActivity {

    /**
     * Set in onCreate and cleared in onDestroy only when it still points to this activity;
     * initLayout and the report click handler read it.
     */
    private static RecentDetailActivity instance = null;
    private ChatMessage contact;
    private ArrayList<CallHistoryEntry> recentItems = new ArrayList<CallHistoryEntry>();
    private RecentDetailAdapter adapter;

    private String contactId, clientId, name, number, imageUrl, recentType;
    private boolean isRandom, isEnglish;
    private BridgeNetworkImageView profileImage;
    /**
     * Becomes true when the server profile says this user was already reported or when a
     * ReportSuccessEvent arrives; the report button then shows a toast instead of opening the
     * dialog.
     */
    private boolean reported = false;

    /**
     * Returns the activity registered by onCreate. When none is registered it constructs one with
     * new, caches it and returns it, so the caller gets an object whose onCreate has not run and
     * whose history list is the empty list from the field initializer.
     */
    public static RecentDetailActivity initLayout() {
        if (instance == null)
            instance = new RecentDetailActivity();

        return instance;
    }

    /**
     * Packs the arguments under the keys that onCreate reads back; level is stored as recent_type,
     * where EI and EA select the English chat mode.
     */
    public static Intent createIntent(Context context, String id, String clientId, String name, String number, String imageUrl, boolean isRandom, boolean isEnglish, String level) {
        Intent intent = new Intent(context, RecentDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("client_id", clientId);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        intent.putExtra("image", imageUrl);
        intent.putExtra("is_random", isRandom);
        intent.putExtra("is_english", isEnglish);
        intent.putExtra("recent_type", level);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BridgeApplication.getInstance().getTracker(
                BridgeApplication.TrackerId.APP_TRACKER);

        // Registered before the profile request below so the TextBlock it posts can reach
        // onChatProfileChangeEvent; unregistered in onDestroy.
        BusHelper.register(this);

        instance = this;

        Intent intent = getIntent();
        contactId = intent.getStringExtra("id");
        clientId = intent.getStringExtra("client_id");
        name = intent.getStringExtra("name");
        number = intent.getStringExtra("number");
        imageUrl = intent.getStringExtra("image");
        isRandom = intent.getBooleanExtra("is_random", false);
        isEnglish = intent.getBooleanExtra("is_english", false);
        recentType = intent.getStringExtra("recent_type");
        setContentView(R.layout.activity_recent_detail);

        LinearLayout buttonLayout        = (LinearLayout) findViewById(R.id.btn_layout);
        RelativeLayout inviteLayout      = (RelativeLayout) findViewById(R.id.invite_layout);
        RelativeLayout freeCallLayout    = (RelativeLayout) findViewById(R.id.freecall_layout);
        RelativeLayout normalCallLayout  = (RelativeLayout) findViewById(R.id.normalcall_layout);
        LinearLayout callInfoLayout      = (LinearLayout) findViewById(R.id.call_info_layout);
        ImageView bridgeIcon             = (ImageView)findViewById(R.id.image_detail_is_bridge);
        profileImage                     = (BridgeNetworkImageView) findViewById(R.id.img_detail);
        TextView phoneNumberText         = (TextView)findViewById(R.id.phone_number_txt);
        TextView phoneTypeText           = (TextView)findViewById(R.id.phone_type_txt);
        ListView listView                = (ListView)findViewById(R.id.listView_detail);
        RelativeLayout nameAndDistance   = (RelativeLayout) findViewById(R.id.name_and_distance);
        TextView nameText                = (TextView)findViewById(R.id.name);

        nameAndDistance.setVisibility(View.VISIBLE);
        nameText.setText(name);

        final TextView distanceText          = (TextView) findViewById(R.id.distance);
        final RelativeLayout distanceLayout  = (RelativeLayout) findViewById(R.id.distance_layout);
        final RelativeLayout alertRecentLayout = (RelativeLayout) findViewById(R.id.alert_recent_layout);

        // Only random-chat and English-chat entries have a chat profile; for English entries
        // recent_type EI or EA picks the mode, and any other value sends an empty mode.
        if(isRandom || isEnglish) {
            String chatMode = "";

            if(isEnglish) {
                if("EI".equals(recentType)) {
                    chatMode = RandomChatManager.chatModeEnIntermediate;
                } else if("EA".equals(recentType)) {
                    chatMode = RandomChatManager.chatModeEnAdvanced;
                }
            }
            ChatApi.getInstance().getOtherUserProfile(clientId, chatMode, new BaseApi2.ErrorListener<ChatUserProfile>() {
                @Override
                public void onResponse(ChatUserProfile response) {
                    // A response without a row is ignored and onError does nothing, so the screen
                    // keeps the data from the intent.
                    if (response.row != null) {

                        if(isRandom) {
                            float lng = response.row.city.x;
                            float lat = response.row.city.y;
                            // Rounds to one decimal: 3.46 becomes Math.round(34.6) = 35, then 35 /
                            // 10 = 3.5.
                            float distance = (float)Math.round(response.row.distance * 10) / 10;
                            // Distance shows only when this device has a non-zero location and
                            // both city coordinates have more than two decimal places, tested by
                            // checking that each value times 100 is not a whole number; lng 127.5
                            // gives 12750 and hides it.
                            if (LocationTracker.getInstance().getLongitude() != 0 && LocationTracker.getInstance().getLatitude() != 0
                                    &&  !(((int)(lng *100)) == (lng*100)) && !(((int)(lat *100)) == (lat*100))) {
                                // Values under 1, such as 0.4, are shown as 1km.
                                distance = (distance < 1) ? 1 : distance;
                                distanceText.setText(String.valueOf(distance) + "km");
                                distanceLayout.setVisibility(View.VISIBLE);
                            }
                        }

                        // Only the first entry of images and of images_icon is used; a missing or
                        // empty array leaves that field as the new object has it.
                        CallRecord3 updatedCallRecord3 = new CallRecord3();
                        if(response.row.images != null && response.row.images.size() > 0) {
                            updatedCallRecord3.image = response.row.images.get(0).getAsString();
                        }
                        if(response.row.images_icon != null && response.row.images_icon.size() > 0) {
                            updatedCallRecord3.imageIcon= response.row.images_icon.get(0).getAsString();
                        }
                        BridgeDatabase.getInstance(RecentDetailActivity.this).updateImages(clientId, updatedCallRecord3.name, updatedCallRecord3.image, updatedCallRecord3.imageIcon);
                        RecentCallDatabase.getInstance(RecentDetailActivity.this).updateImages(clientId, updatedCallRecord3);

                        // headline carries the client id and subheadline the image URL;
                        // onChatProfileChangeEvent matches on headline and loads subheadline.
                        TextBlock textBlock = new TextBlock();
                        textBlock.headline = clientId;
                        textBlock.subheadline = updatedCallRecord3.image;
                        textBlock.caption = updatedCallRecord3.imageIcon;
                        BusHelper.postOnMainThread(textBlock);
                        reported = response.row.reported;
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });

            // The report button needs a client id and a user who is not blocked; for English
            // entries it is also hidden unless tutoring is enabled, though its click listener is
            // still set.
            if (!StringUtils.isEmptyOrNull(clientId) && !SpUtils.getBoolean2("user_blocked")) {
                if(isEnglish && !ChatUtils.isTutorEnabled()) {
                    alertRecentLayout.setVisibility(View.GONE);
                } else {
                    alertRecentLayout.setVisibility(View.VISIBLE);
                }

                alertRecentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(reported) {
                            Toast.makeText(instance, getText(R.string.fragment_random_call_alert_once), Toast.LENGTH_LONG).show();
                        } else {
                            // Click counts go to analytics only outside debug builds.
                            if (!BridgeApplication.getInstance().isDebugBuild()) {
                                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Recent call logs report button click count", 1);
                            }

                            ChatUtils.showReportDialog(instance, clientId);
                        }
                    }
                });
            }
        }

        final ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
        scrollView.smoothScrollTo(0, 100);

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat entries open the chat profile by client id; other entries open the
                // full-size image only when imageUrl is set and is neither empty nor default.
                if (!isClickLocked()) {
                    if(isRandom || isEnglish) {
                        if (!StringUtils.isEmptyOrNull(clientId)) {
                            Intent detailIntent = ChatProfileDetailActivity.createIntent(v.getContext(), clientId, name, recentType);
                            v.getContext().startActivity(detailIntent);
                        }
                    } else if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("default")) {
                        Intent detailIntent = new Intent(v.getContext(), DetailImageActivity.class);
                        // contact is assigned later in onCreate, before any click can arrive; with
                        // no cached contact an empty number is passed.
                        detailIntent.putExtra("contact", contact != null ? contact.number : "");
                        detailIntent.putExtra("image_url", imageUrl);
                        v.getContext().startActivity(detailIntent);
                    }
                }
            }
        });

        freeCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickLocked()) {
                    // A cached contact supplies the display name and ringtone; otherwise the
                    // number doubles as the name and the ringtone is empty. The screen closes
                    // after placing the call.
                    if (contact != null) {
                        CallUtils.placeFreeCall(v.getContext(), number, contact.personName, contact.ringtone);
                    } else {
                        CallUtils.placeFreeCall(v.getContext(), number, number, "");
                    }
                    finish();
                }
            }
        });

        normalCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same call path as the free-call button.
                if (!isClickLocked()) {
                    if (contact != null) {
                        CallUtils.placeFreeCall(v.getContext(), number, contact.personName, contact.ringtone);
                    } else {
                        CallUtils.placeFreeCall(v.getContext(), number, number, "");
                    }
                    finish();
                }
            }
        });

        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite_sms preference defaults to true, which shows a choice dialog; false
                // goes straight to the SMS invite.
                if (SpUtils.getBooleanOrDefault("invite_sms", true)) {
                    ContactUtils.showInviteDialog(v.getContext(), new CallRecord(number));
                } else {
                    ContactUtils.inviteBySms(v.getContext(), new CallRecord(number));
                }
            }
        });

        // The premium-call row is shown here, but the contact checks below hide it again when the
        // number is not in the contact cache.
        callInfoLayout.setVisibility(View.VISIBLE);
        ImageView btnCallProfile = (ImageView) findViewById(R.id.call_profile);
        GroupTitleRow grpTitle = (GroupTitleRow) findViewById(R.id.call_title);
        grpTitle.setTitle(getString(R.string.premium_call));
        grpTitle.setTitleColor(getResources().getColor(R.color.bridge_bar_premium));
        btnCallProfile.setBackgroundResource(R.drawable.btn_prmcall_n);
        RelativeLayout iconLayout = (RelativeLayout) findViewById(R.id.row_layout);
        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCallManager.placePremiumCall(number, name, number, RecentDetailActivity.this);
            }
        });

        if(!StringUtils.isEmptyOrNull(number)){
            String converted;
            // Numbers starting with + are formatted in international form and others in national
            // form, both against the user's stored country; an empty number leaves the text view
            // as laid out.
            if(number.startsWith("+")){
                converted = PhoneNumberTools.formatWithLibrary(number, SpUtils.getString2("user_country"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL, "RecentDetailActivity 110");
            }
            else{
                converted = PhoneNumberTools.formatWithLibrary(number, SpUtils.getString2("user_country"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL, "RecentDetailActivity 113");
            }
            phoneNumberText.setText(converted);
        }
        ApiClient.loadUrlImage(imageUrl, profileImage, 2, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        setActionBarTitle(name);

        // The lookup key is the number normalized for this user; a null result drives the branch
        // that hides the buttons and call info.
        contact = ContactCache.getInstance().findContactByNumber(PhoneNumberTools.normalizeForUserOrEmpty(number));

        // The list starts empty here and is filled in onStart; the adapter keeps this list object
        // and redraws from it on notifyDataSetChanged.
        recentItems = new ArrayList<CallHistoryEntry>();
        adapter = new RecentDetailAdapter(this, R.layout.row_recent_detail_item, recentItems);
        listView.setAdapter(adapter);

        if (contact != null) {
            // A non-empty memo shows the free-call button and hides invite with INVISIBLE, which
            // keeps its space; an empty memo does the reverse. Bit value 2 in stateFlags adds the
            // non-bridge icon.
            if (contact.memo.length() > 0) {
                bridgeIcon.setVisibility(View.GONE);
                freeCallLayout.setVisibility(View.VISIBLE);
                inviteLayout.setVisibility(View.INVISIBLE);
                // 비브리지 전화번호부 내용 보여줄때
                if ((contact.stateFlags & 2) != 0) {
                    bridgeIcon.setImageResource(R.drawable.non_bridge);
                    bridgeIcon.setVisibility(View.VISIBLE);
                }
            } else {
                bridgeIcon.setVisibility(View.GONE);
                freeCallLayout.setVisibility(View.INVISIBLE);
                inviteLayout.setVisibility(View.VISIBLE);
            }
            callInfoLayout.setVisibility(View.VISIBLE);
            int type = contact.type;
            String typeText;
            // Type codes map 1 to home, 2 to phone, 3 to office and anything else to other.
            switch (type) {
                case 2:
                    typeText = getString(R.string.profile_detail_type_phone);
                    break;
                case 3:
                    typeText = getString(R.string.profile_detail_type_office);
                    break;
                case 1:
                    typeText = getString(R.string.profile_detail_type_home);
                    break;
                default:
                    typeText = getString(R.string.profile_detail_type_other);
            }
            phoneTypeText.setText(typeText);
        }
        // 최근 기록에 연락처가 없는 경우.
        else {
            bridgeIcon.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
            callInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception from loading is dropped so the start still completes and analytics still
        // records it; the list then keeps its previous rows.
        try {
            loadRecentItems(this, "");
        } catch (Exception ignored) {

        }
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        BusHelper.unregister(this);
        // Cleared only if it is still this activity, so a newer detail screen created meanwhile
        // keeps its registration.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Hands the current list and contactId to loadDetails and keeps the list it returns, then asks
     * the adapter to redraw on the UI thread; a null context returns before any loading.
     */
    private void loadRecentItems(final Context context, String filter) {
        if (context == null) {
            return;
        }

        recentItems = CallHistoryManager.getInstance(RecentDetailActivity.this).loadDetails(recentItems, contactId);
        if (context != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Returns the list field itself, so callers share the same list object shown here.
     */
    public ArrayList<CallHistoryEntry> getRecentItems() {
        if (recentItems != null)
            return recentItems;
        else
            return null;
    }

    @Subscribe
    public void onChatProfileChangeEvent(TextBlock event) {
        // Reloads the photo only for events about this screen's client id whose image URL differs
        // from the one passed in the intent; a null imageUrl always reloads.
        if (profileImage != null && clientId != null && clientId.equals(event.headline) && (imageUrl == null || !imageUrl.equals(event.subheadline))) {
            ApiClient.loadUrlImage(event.subheadline, profileImage, 2, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        }
    }

    @Subscribe
    public void onRecentReportEvent(ReportSuccessEvent event) {
        // After a successful report, further taps on the report button show the already-reported
        // toast.
        reported = true;
    }
}
