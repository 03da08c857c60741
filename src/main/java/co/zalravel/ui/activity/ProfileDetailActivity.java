/*
 * Shows one contact group from ContactCache as a profile: photo, numbers with type labels, free
 * and normal call buttons, invite, messaging for Bridge users, favorite toggling and, for friends,
 * edit and SMS actions. The screen is driven by the launching Intent's extras. loadIntentData
 * reads them, looks up the ChatThread by id and builds the whole screen, and it finishes the
 * activity when no thread matches. When contacts change, onContactsEvent rebuilds those extras
 * from the refreshed thread, stores them with setIntent and runs loadIntentData again, so a
 * refresh takes the same path as the first load. Profile image changes arrive separately through
 * onChatProfileChangeEvent.
 */
package co.zalravel.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ContactsChangedEvent;
import co.zalravel.bus.event.TextBlock;
import co.zalravel.chat.ChatProfileDetailActivity;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.ContactCache;
import co.zalravel.data.ContactItem;
import co.zalravel.message.MessageHelper;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.adapter.PhoneNumberAdapter;
import co.zalravel.ui.component.GroupTitleRow;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ProfileDetailActivity extends BaseActionBarActivity {
    private final String TAG = ProfileDetailActivity.class.getSimpleName();
    private ListView listView;
    private PhoneNumberAdapter adapter;
    /**
     * Set to this in onCreate; the anonymous listeners use it as their Context.
     */
    private Context context;
    /**
     * Held per instance. It is reassigned by loadIntentData and
     * onContactsEvent.
     */
    private ChatThread chatThread;
    private BridgeNetworkImageView imageView;
    /**
     * Field copy of the isFavorite extra; the favorite listeners flip it on each tap.
     */
    private boolean isFavorite;
    private boolean isFriend;
    private boolean isRandom;
    /**
     * Identifies the chat profile; onChatProfileChangeEvent compares it with each event's
     * headline.
     */
    private String clientId;
    private String name;
    private String imageUrl;
    public static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Rebuilt on every loadIntentData run, with one entry per message in chatThread.
     */
    private List<ContactItem> dataList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadIntentData, which looks up every view by id.
        setContentView(R.layout.activity_profile_detail);
        context = this;
        // Registered before loading so that contact and profile-change events reach this screen;
        // it is unregistered in onDestroy.
        BusHelper.register(this);
        loadIntentData();
    }

    @Override
    protected void onDestroy() {
        BusHelper.unregister(this);
        super.onDestroy();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        final boolean isBridge = intent.getBooleanExtra("is_bridge", false);
        isFriend = intent.getBooleanExtra("is_friend", false);
        isRandom = intent.getBooleanExtra("is_random", false);
        final String[] numbers = intent.getStringArrayExtra("numbers");
        String[] standardNumber = intent.getStringArrayExtra("standardNumber");
        imageUrl = intent.getStringExtra("img");
        imageView = (BridgeNetworkImageView) findViewById(R.id.profile_img);
        clientId = intent.getStringExtra("client_id");
        int id = intent.getIntExtra("id", 0);
        // A non-zero id is remembered in preferences, and a missing or 0 extra falls back to the
        // remembered one. For example, a launch with id 42 saves 42, and a later start without the
        // extra opens group 42. If neither exists, id stays 0.
        if (id != 0) {
            SpUtils.putInt2("profile_detail_id", id);
        } else {
            id = SpUtils.getIntOrDefault("profile_detail_id", 0);
        }
        boolean isFavorite = intent.getBooleanExtra("isFavorite", false);
        chatThread = ContactCache.getInstance().findGroupById(id);
        // Every listener below reads chatThread, so without a group the screen closes before any
        // of them is set up.
        if (chatThread == null) {
            finish();
            return;
        }
        if (isFavorite) {
            this.isFavorite = true;
        } else {
            this.isFavorite = false;
        }

        ScrollView scroll = (ScrollView) findViewById(R.id.scroll_view);
        // Scrolls the content 100 pixels down on each load.
        scroll.smoothScrollTo(0, 100);
        // ic_profile_circle is passed as both fallback drawables while the photo loads from
        // imageUrl.
        ApiClient.loadUrlImage(imageUrl, imageView, 2, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while isClickLocked() is true. Random profiles open the chat
                // profile by clientId. Other profiles open the full image only for a real URL,
                // skipping null, empty and the literal "default".
                if (!isClickLocked()) {
                    if (isRandom) {
                        if (!StringUtils.isEmptyOrNull(clientId)) {
                            view.getContext().startActivity(ChatProfileDetailActivity.createIntent(view.getContext(), clientId, name, null));
                        }
                    } else {
                        if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("default")) {
                            Intent intent = new Intent(context, DetailImageActivity.class);
                            // The image screen gets the primary message's number and image URL,
                            // not the img extra.
                            intent.putExtra("contact", chatThread.findPrimaryMessage().number);
                            intent.putExtra("image_url", chatThread.findPrimaryMessage().imageUrl);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        });

        setActionBarTitle(name);
        // The message row is made visible and wired only when is_bridge is true.
        if (isBridge) {
            LinearLayout messageLayout = (LinearLayout) findViewById(R.id.message_layout);
            messageLayout.setVisibility(View.VISIBLE);
            messageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageHelper.openChannel(ProfileDetailActivity.this, clientId, name);
                }
            });
        }

        findViewById(R.id.freecall_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a single number, or for a Bridge user, the free call goes straight to
                // numbers[0] and the screen closes. Otherwise the user picks a number in
                // showCallTypeDialog; for example, a non-Bridge group of 3 messages shows a 3-item
                // list.
                if (chatThread.countMessages() == 1 || isBridge) {
                    String number = numbers[0];
                    CallUtils.placeFreeCall(context, number, name, imageUrl);
                    finish();
                } else {
                    showCallTypeDialog(true);
                }
            }
        });

        findViewById(R.id.normalcall_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Normal calls skip the chooser only for a single number; the Bridge shortcut
                // applies just to free calls.
                if (chatThread.countMessages() == 1) {
                    String number = numbers[0];
                    CallUtils.placeCall(context, number);
                    finish();
                } else {
                    showCallTypeDialog(false);
                }
            }
        });

        findViewById(R.id.invite_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // invite_sms defaults to true, so the user gets the invite dialog unless the
                // preference was set to false, in which case the SMS invite is sent directly.
                if (SpUtils.getBooleanOrDefault("invite_sms", true)) {
                    ContactUtils.showInviteDialog(context, chatThread.findPrimaryMessage());
                } else {
                    ContactUtils.inviteBySms(context, chatThread.findPrimaryMessage());
                }
            }
        });

        dataList = new ArrayList<ContactItem>();
        int size = chatThread.countMessages();
        String contactName = "";
        for (int i = 0; i < size; i++) {
            Resources resources = context.getResources();
            // Message type maps to a label: 1 is home, 2 is phone, 3 is office, and anything else
            // is other.
            switch (chatThread.allMessages().get(i).type) {
                case 1:
                    contactName = resources.getString(R.string.profile_detail_type_home);
                    break;
                case 2:
                    contactName = resources.getString(R.string.profile_detail_type_phone);
                    break;
                case 3:
                    contactName = resources.getString(R.string.profile_detail_type_office);
                    break;
                default:
                    contactName = resources.getString(R.string.profile_detail_type_other);
            }

            Log.d(TAG, "mDataList: " + dataList);
            // When the Intent carries no normalized numbers, they are derived once from numbers
            // with normalizeForUserOrEmpty, and later iterations reuse the filled array. Both
            // arrays are indexed by message position, so each must hold at least countMessages()
            // entries.
            if (standardNumber == null) {
                int length = numbers.length;
                standardNumber = new String[length];
                for (int j = 0; j < length; j++) {
                    standardNumber[j] = PhoneNumberTools.normalizeForUserOrEmpty(numbers[j]);
                }
            }
            ContactItem contactItem = new ContactItem(numbers[i], contactName, "" + intent, standardNumber[i], name);
            dataList.add(contactItem);
        }

        adapter = new PhoneNumberAdapter(context, R.layout.row_phone_item, dataList);
        listView = (ListView) findViewById(R.id.list_view_premium);
        listView.setAdapter(adapter);

        // These two icons are added only for friends, and before the favorite icon that
        // setFavoriteButton adds afterwards.
        if (isFriend) {
            setActionIcon(R.drawable.btn_edit_n, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactUtils.openContactEditor(context, chatThread.findPrimaryMessage(), "" + chatThread.groupId);
                }
            });

            setActionIcon(R.drawable.btn_mms_n, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactUtils.openSmsApp(context, chatThread.findPrimaryMessage().number, "");
                }
            });
        }

        // Uses the field, already set from the extra above, to choose the initial favorite icon.
        setFavoriteButton(this.isFavorite);

        GroupTitleRow premiumcall_title = (GroupTitleRow) findViewById(R.id.premiumcall_title);
        premiumcall_title.setTitle(getString(R.string.premium_call));
        premiumcall_title.setTitleColor(getResources().getColor(R.color.bridge_bar_premium));
    }

    private void showCallTypeDialog(final boolean freeCall) {
        // Numbers are copied in allMessages() order, so the index of the tapped dialog item
        // selects the same entry from this array.
        final String[] numbers = new String[chatThread.countMessages()];
        int i = 0;
        for (ChatMessage message : chatThread.allMessages()) {
            numbers[i] = message.number;
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(chatThread.title);
        builder.setItems(numbers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (freeCall) {
                    // Free calls also pass the thread title and the primary message's image URL.
                    // Either way the dialog closes and the screen finishes once the call is
                    // placed.
                    CallUtils.placeFreeCall(context, numbers[whichButton], chatThread.title, chatThread.findPrimaryMessage().imageUrl);
                } else {
                    CallUtils.placeCall(context, numbers[whichButton]);
                }
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /*
    * Contacts Changed
    */
    @Subscribe
    public void onContactsEvent(ContactsChangedEvent event) {
        Intent intent = getIntent();
        // The id comes from the current Intent's extra, not from the preference fallback, and it
        // is written back below.
        int id = intent.getIntExtra("id", 0);

        chatThread = ContactCache.getInstance().findGroupById(id);
        if (chatThread != null) {
            boolean isFavorite = false;
            // A group counts as a favorite when any Bridge group's primary message has a userId
            // equal to this groupId; the loop stops at the first match.
            for (int i = 0; i < ContactCache.getInstance().getBridgeGroups().size(); i++) {
                if (ContactCache.getInstance().getBridgeGroups().get(i).findPrimaryMessage().userId == chatThread.groupId) {
                    isFavorite = true;
                    break;
                }
            }

            ChatMessage message = chatThread.findPrimaryMessage();
            int size = chatThread.countMessages();
            String number[] = new String[size];
            String standardNumber[] = new String[size];
            for (int i = 0; i < size; i++) {
                number[i] = chatThread.allMessages().get(i).number;
                standardNumber[i] = chatThread.allMessages().get(i).normalizedNumber;
            }
            // Treated as a Bridge user when the primary message has a non-empty memo (member id).
            intent.putExtra("is_bridge", (message.memo.length() > 0));
            // Flags come from the primary message: friend when userId is positive, random when
            // callState is 1. The name is taken from the first message rather than the primary
            // one.
            intent.putExtra("is_friend", message.userId > 0);
            intent.putExtra("is_random", message.callState == 1);
            intent.putExtra("name", chatThread.allMessages().get(0).personName);
            intent.putExtra("numbers", number);
            intent.putExtra("img", chatThread.findPrimaryMessage().imageUrl);
            intent.putExtra("id", chatThread.groupId);
            intent.putExtra("isFavorite", isFavorite);
            intent.putExtra("standardNumber", standardNumber);
            // setIntent replaces the stored Intent, so loadIntentData, which reads getIntent(),
            // rebuilds the screen from the refreshed values.
            setIntent(intent);
            loadIntentData();
        } else {
            // The group is no longer in the cache, so the screen closes.
            finish();
        }
    }

    @Subscribe
    public void onChatProfileChangeEvent(TextBlock event) {
        // Only events whose headline matches this clientId apply. The subheadline is the new image
        // URL and is loaded only when it differs from imageUrl, so nothing reloads while imageUrl
        // is null.
        if (imageView != null && clientId != null && clientId.equals(event.headline)) {
            if (imageUrl != null && !imageUrl.equals(event.subheadline)) {
                ApiClient.loadUrlImage(event.subheadline, imageView, 2, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
            }
        }
    }

    /**
     * Each tap swaps the icon and its listener to the opposite state. It passes 2 to
     * setActionBarTitleResource (the button index to remove) for friends and 0 otherwise.
     */
    private void setFavoriteButton(boolean isFavorite) {
        if (isFavorite) {
            setActionIcon(R.drawable.btn_favrt_s, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is updated before persisting, so the next tap reads the new state.
                    // The recursive call only installs the opposite listener; it does not invoke
                    // it.
                    ProfileDetailActivity.this.isFavorite = false;
                    ContactUtils.removeFavoriteById(context, chatThread.groupId);
                    setActionBarTitleResource(isFriend ? 2 : 0);
                    setFavoriteButton(false);
                }
            });
        } else {
            setActionIcon(R.drawable.btn_favrt_n, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileDetailActivity.this.isFavorite = true;
                    ContactUtils.addFavoriteById(context, chatThread.groupId);
                    setActionBarTitleResource(isFriend ? 2 : 0);
                    setFavoriteButton(true);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 with RESULT_OK returns to NewMainActivity on the voice fragment and closes
        // this screen; other request codes and results are ignored.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, NewMainActivity.class).putExtra("fragment", "voice"));
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
