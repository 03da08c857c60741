/*
 * Builds a contact-invite screen that runs either after sign-up or, when the "afterCall" extra is
 * set, after a call. loadContacts reads phone contacts and the latest call log and ranks contacts
 * by call activity. It keeps only entries that pass a ContactCache and number check, then builds
 * the FriendItem rows behind a ListView. The user checks friends, and the next button sends each
 * checked number an SMS, reports it to the server, then opens NewMainActivity and finishes.
 * shownFriends, allFriends, contacts, getContactCount, selectedCount and minFriends are shared
 * between onCreate, filterContacts, the click handlers and the adapter, and loadContacts must run
 * after the views are bound because it creates the adapter they use.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.HangulUtil;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.widget.ExtendedEditText;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity behind the invite screen; as the OnClickListener it handles the select-all and
 * call-invite rows and checkboxes, while the next button, clear button and skip action use their
 * own anonymous listeners.
 */
public class FirstInviteActivity extends BaseActivity implements View.OnClickListener {

    static final BridgeApplication app = BridgeApplication.getInstance();
    public static final String logTag = FirstInviteActivity.class.getSimpleName();

    /**
     * Static, and rewritten by the select-all handler and the adapter's checkbox listener, which
     * set its label to "title(selected/min)" and switch its background between the active and
     * dimmed drawables.
     */
    private static Button nextButton;
    /**
     * The very list object handed to FriendAdapter, so filterContacts can clear and refill it and
     * then call notifyDataSetChanged to change what the list shows.
     */
    private ArrayList<FriendItem> shownFriends;
    /**
     * Assigned only in afterCall mode, as a shallow clone of shownFriends; it shares the same
     * FriendItem objects, so a check set in a filtered view is kept when the full list comes back.
     */
    private ArrayList<FriendItem> allFriends;
    /**
     * Static reference set in onCreate and used for runOnUiThread and as the context for the
     * dialogs.
     */
    public static Activity currentActivity;
    /**
     * Tracks whether the select-all checkbox shows its "on" image; the adapter's checkbox listener
     * recomputes it after every toggle.
     */
    private boolean allChecked;
    /**
     * Base label of the next button; in onboarding mode the selection counter is appended to it as
     * "(n/min)".
     */
    private String buttonTitle;

    ImageView inviteAllCheckbox;
    ImageView inviteCallCheckbox;
    ExtendedEditText searchEditText;
    ImageView clearButton;
    LinearLayout friendInviteLayout;
    RelativeLayout textLayout;
    RelativeLayout callInviteLayout;
    ProgressDialog progressDialog;
    FriendAdapter friendAdapter;

    /**
     * Scratch field reassigned while rows are built and on every getView call.
     */
    Map<String, String> currentContact;
    /**
     * Maps behind the rows: the first getContactCount ranked entries, and in afterCall mode the
     * name-sorted full list appended after them, so before any search its indexes line up with
     * shownFriends.
     */
    List<Map<String, String>> contacts = new ArrayList<>();
    /**
     * Filled only in afterCall mode, where it becomes the second, alphabetical section.
     */
    List<Map<String, String>> contactListAll = new ArrayList<>();
    ListView listView;
    /**
     * Initial checked state of every FriendItem, and the value the select-all handler writes back
     * when it unchecks everything.
     */
    boolean selectAllDefault = false;
    /**
     * Loaded from the "case_first_invite_call_invite" preference and mirrored to "invite_call"
     * whenever it changes or the screen is left.
     */
    boolean callInviteEnabled = false;
    TextView inviteTextView;
    View underLine;
    RelativeLayout allLayout;
    LinearLayout searchLayout;

    private Handler handler = new Handler();

    /**
     * Counts messages that SmsManager accepted without throwing during this screen; it drives the
     * summary toast.
     */
    int sentCount = 0;
    /**
     * Number of checked friends, compared with minFriends to decide whether the next button
     * proceeds.
     */
    int selectedCount = 0;
    /**
     * Size of the ranked section at the top of the list; in afterCall mode it is also the adapter
     * position where the second section header sits.
     */
    int getContactCount = 0;
    /**
     * Replaced in onCreate with 10 after a call, otherwise with the "case_first_invite_list_cnt"
     * preference, default 30.
     */
    int listLimit = 10; //리스트 몇명까지 보여주는지 list_count
    int minFriends = 0;
    /**
     * Read from the intent; true switches the screen to post-call mode, with search, two sections
     * and no minimum.
     */
    boolean afterCall = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_first_invite);
        // The action bar hides its back arrow; the system back key is handled separately in
        // onBackPressed.
        setBackButtonEnabled(false);

        currentActivity = this;
        afterCall = this.getIntent().getBooleanExtra("afterCall", false);

        // After a call the title is a fixed string; otherwise a non-empty
        // "case_first_invite_title" preference wins over the default string.
        if(afterCall) {
            buttonTitle = getString(R.string.first_invite_after_call_title);
            setActionBarSubtitle(buttonTitle, ActionBar.LEFT_TITLE);
        }else {
            String topTitle = SpUtils.getString2("case_first_invite_title");
            Log.d(logTag, StringUtils.isEmptyOrNull(topTitle) + topTitle);
            if(topTitle != null && !topTitle.isEmpty()) {
                buttonTitle = topTitle;
            } else {
                buttonTitle = getString(R.string.first_invite_title);
            }
            setActionBarSubtitle(buttonTitle, ActionBar.LEFT_TITLE);
        }
        // The intro text is replaced only when the preference is non-empty; otherwise the layout's
        // own text stays.
        if (!StringUtils.isEmptyOrNull(SpUtils.getString2("case_first_invite_text"))) {
            Log.d(logTag, StringUtils.isEmptyOrNull(SpUtils.getString2("case_first_invite_text")) + SpUtils.getString2("case_first_invite_text"));
            ((TextView) findViewById(R.id.tv_first_invite_text)).setText(SpUtils.getString2("case_first_invite_text"));
        }

        // For example, with afterCall false and no stored value, listLimit becomes 30.
        listLimit = afterCall ? 10 : SpUtils.getIntOrDefault("case_first_invite_list_cnt", 30);
        callInviteEnabled = SpUtils.getBoolean2("case_first_invite_call_invite");

        callInviteLayout = (RelativeLayout) findViewById(R.id.layout_call_invite);
        inviteAllCheckbox = (ImageView) findViewById(R.id.btn_invite_all);
        inviteCallCheckbox = (ImageView) findViewById(R.id.btn_invite_call);
        listView = (ListView) findViewById(R.id.listview_first_invite);
        friendInviteLayout = (LinearLayout) findViewById(R.id.layout_friend_invite);
        inviteTextView = (TextView) findViewById(R.id.tv_first_invite_text);
        textLayout = (RelativeLayout) findViewById(R.id.layout_first_invite_text);
        allLayout = (RelativeLayout) findViewById(R.id.layout_first_invite_all);
        searchLayout = (LinearLayout) findViewById(R.id.layout_first_invite_search);
        // Hidden here and shown in loadContacts only in afterCall mode when at least one contact
        // remains.
        searchLayout.setVisibility(View.GONE);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setText(buttonTitle);
        underLine = (View)findViewById(R.id.list_under_line);
        clearButton = (ImageView) findViewById(R.id.img_first_invite_text_clear);
        // Stays hidden until filterContacts sees a non-empty query.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires onTextChanged, which makes filterContacts restore the
                // full list.
                searchEditText.setText("");
            }
        });
        searchEditText = (ExtendedEditText) findViewById(R.id.et_first_invite);
        
        // Every keystroke rebuilds the shown list through filterContacts.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterContacts();
            }
            @Override
            public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable ets) {
                // Keeps the keyboard focus on the search field after each change.
                searchEditText.setFocusable(true);
                searchEditText.requestFocus();

            }
        });

        // selectAllDefault is false as declared, so the select-all box starts off.
        if (selectAllDefault) {
            inviteAllCheckbox.setImageResource(R.drawable.btn_chkbox_on);
            allChecked = true;
        } else {
            inviteAllCheckbox.setImageResource(R.drawable.btn_chkbox_off);
            allChecked = false;
        }

        // Writes the preference at once, so the stored flag matches the checkbox even if the user
        // leaves without touching it.
        SpUtils.putBoolean2("invite_call", callInviteEnabled);
        inviteCallCheckbox.setImageResource(callInviteEnabled ? R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);
        // With call invites disabled by the preference, the whole row is hidden and cannot be
        // toggled.
        if (!callInviteEnabled) {
            callInviteLayout.setVisibility(View.GONE);
        }

        callInviteLayout.setOnClickListener(this);
        callInviteLayout.setSoundEffectsEnabled(false);
        allLayout.setOnClickListener(this);
        allLayout.setSoundEffectsEnabled(false);
        inviteAllCheckbox.setOnClickListener(this);
        inviteCallCheckbox.setOnClickListener(this);
        // Outside afterCall mode, fewer than minFriends checked only shows the reminder dialog; in
        // every other case it shows a progress dialog, sends invites, posts tracking and moves on
        // to NewMainActivity.
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (selectedCount < minFriends && !afterCall) {
                    showInviteFriendsDialog();
                } else {
                    progressDialog = DialogHelper.showProgress(FirstInviteActivity.this,
                            getString(R.string.first_invite_wait));

                    SpUtils.putBoolean2("invite_call", callInviteEnabled);
                        // Without a ready SIM nothing is sent; a single toast appears if any
                        // friend is checked, and the screen still navigates away below.
                        if (!TelephonyAudioHelper.isSimReady()) {
                            for(int i=0; i<shownFriends.size(); i++) {
                                if(shownFriends.get(i).checked) {
                                    Toast.makeText(FirstInviteActivity.this, getString(R.string.first_invite_no_sim_sms_fail), Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                        } else {
                            // The sending runs 200 ms later on the main thread, after the code
                            // below has already started NewMainActivity and called finish(), so it
                            // reads shownFriends from the finishing activity.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for(int i=0; i<shownFriends.size(); i++) {
                                        if (shownFriends.get(i).checked) {
                                            // The formatted number is used only to check validity;
                                            // the stored raw number is what is sent.
                                            String formatNumber = PhoneNumberTools.formatForDevice(shownFriends.get(i).phone);
                                            if (PhoneNumberTools.isValidForCountry(formatNumber)) {
                                                // sendSms counts each message that goes out.
                                                // sendSms reports its own failures with a toast.
                                                sendSms(shownFriends.get(i).phone, null);
                                            } else {
                                                // One toast appears for each checked number that
                                                // fails the country check.
                                                Toast.makeText(FirstInviteActivity.this, getString(R.string.first_invite_invalid_number_fail), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    // The summary toast appears only when at least one message
                                    // went out, e.g. "3" after three successful sends.
                                    if (sentCount > 0) {
                                        Toast.makeText(FirstInviteActivity.this, String.format(getString(R.string.first_invite_sent_sms), sentCount), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, 200);
                        }

                    // Tracking is posted only in onboarding mode and only when the
                    // "bugsense_tracking" preference equals 1; a null line number is sent as an
                    // empty string.
                    if(!afterCall && SpUtils.getInt2("bugsense_tracking") == 1) {
                        String line1Number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                        Map<String, String> p = new HashMap<>();
                        p.put("line1number", line1Number==null ? "" : line1Number);
                        p.put("stage", "FirstInvite_Done");
                        p.put("country", TelephonyAudioHelper.getSimCountryIso());
                        ApiClient.postMapNoCallback(getString(R.string.join_tracking), p);
                    }
                    // Navigation does not wait for or depend on the SMS results.
                    Intent myIntent = new Intent(FirstInviteActivity.this, NewMainActivity.class);
                    FirstInviteActivity.this.startActivity(myIntent);
                    FirstInviteActivity.this.finish();
                }
            }

            /**
             * 2. 선택된 사용자들에게 문자 발송한다.
             * @param number
             */
            private void sendSms(final String number, final ImageView imageView) {
                // A sender name longer than five characters is cut, e.g. "Alexandra" becomes
                // "Alexa..." before it is formatted into the localized template.
                String myName = null, myNumber = null;
                try {
                    myName = SpUtils.getString2("user_name");
                    if (myName != null && myName.length() > 5) {
                        myName = myName.substring(0, 5) + "...";
                    }
                    // The registered number is read before sending so the server report below can
                    // include it.
                    myNumber = SpUtils.getString2("registered_phone");
                    SmsManager smsManager = SmsManager.getDefault();
                    String smsTemplate = StringUtils.getLocalizedString(R.string.first_invite_sms_content);
                    String smsText = String.format(smsTemplate, myName);

                    // No sent or delivery intents are given, so only exceptions thrown right here
                    // count as failures.
                    smsManager.sendTextMessage(number, null, smsText, null, null);
                    sentCount++;
                    // The number is marked as invited only after the send call returned, and
                    // before the report.
                    BridgeDatabase.getInstance(FirstInviteActivity.this).markInvited(number);
                } catch (Exception e) {
                    // Any failure toasts and returns, so a failed send is neither counted nor
                    // reported.
                    Toast.makeText(FirstInviteActivity.this, getString(R.string.first_invite_sms_fail_try_again), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    return;
                }
                try {
                        // Runs only after a successful send; an exception here is swallowed and
                        // does not undo the count.
                        reportInvite(myNumber, number);
                        Log.d(logTag, "sendSMS " + myNumber + "->" + number);
                } catch (Exception e) {
                    // reporting the invite is best effort
                }
            }

            /**
             *
             * @param myNumber
             * @param number
             */
            public void reportInvite(String myNumber, String number) {
                // Posts the sender number, recipient and user country; the response listener only
                // logs the reply.
                Map<String, String> p = new HashMap<String, String>();
                p.put("phone", myNumber);
                p.put("to", number);
                p.put("user_country", SpUtils.getString2("user_country"));
                ApiClient.postParamsWithListener(getString(R.string.invite_first_sent), p, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(logTag, "send SMS : " + response);
                    }
                });
            }
            /**
             * 1. 선택 안된 사람이 있는 경우 메시지 표시한다.
             */
            private void showInviteFriendsDialog() {
                // Inflates the reminder layout with currentActivity as context; tapping the
                // confirm area only dismisses it, so the user stays on the screen.
                LayoutInflater li = LayoutInflater.from(FirstInviteActivity.currentActivity);
                RelativeLayout dialogView = (RelativeLayout) li.inflate(R.layout.dialog_invite_5_friends, null);
                RelativeLayout dialogLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_invite_dialog_confirm);
                TextView inviteDialogText = (TextView) dialogView.findViewById(R.id.txt_invite_5_friends);
                // minFriends is passed as a string, e.g. "5", to fill the required-count message.
                inviteDialogText.setText(String.format(FirstInviteActivity.this.getString(R.string.dialog_invite_5_friends), minFriends + ""));
                final android.app.AlertDialog dialog = new AlertDialog.Builder(FirstInviteActivity.currentActivity)
                        .setView(dialogView).show();
                dialogLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Skip does what the next button does minus the minimum check and SMS sending, and it
        // posts tracking whether or not afterCall is set.
        setActionText(getString(R.string.first_invite_skip), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                progressDialog = DialogHelper.showProgress(FirstInviteActivity.this,
                        getString(R.string.first_invite_wait));
                SpUtils.putBoolean2("invite_call", callInviteEnabled);
                if(SpUtils.getInt2("bugsense_tracking") == 1) {
                    String line1Number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                    Map<String, String> p = new HashMap<>();
                    p.put("line1number", line1Number==null ? "" : line1Number);
                    p.put("stage", "FirstInvite_Done");
                    p.put("country", TelephonyAudioHelper.getSimCountryIso());
                    ApiClient.postMapNoCallback(getString(R.string.join_tracking), p);
                }
                Intent myIntent = new Intent(FirstInviteActivity.this, NewMainActivity.class);
                FirstInviteActivity.this.startActivity(myIntent);
                FirstInviteActivity.this.finish();
            }
        });
        // Runs last because it needs every view bound above; it also creates friendAdapter, which
        // filterContacts and the click handlers use.
        loadContacts();  //모든 사용자 로딩한다.
    }

    private void filterContacts() {
        // runOnUiThread executes at once when already on the UI thread, which is where text-change
        // callbacks arrive.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ExtendedEditText edit_text = (ExtendedEditText) findViewById(R.id.et_first_invite);
                // An empty query restores allFriends; outside afterCall mode allFriends stays null
                // and the list is left empty, but there the search bar is hidden.
                if(edit_text.length() == 0) { // search keyword 가 없을때
                    friendAdapter.searching = false;
                    clearButton.setVisibility(View.GONE);
                    shownFriends.clear();
                    if(allFriends != null) {
                        shownFriends.addAll(allFriends);
                    }
                } else {
                    friendAdapter.searching = true;
                    clearButton.setVisibility(View.VISIBLE);
                    String keyWord = edit_text.getText().toString();
                    Log.d(logTag, "FirstInvite edit_text.onTextChanged() keyWord : " + keyWord);
                    shownFriends.clear();
                    // idx is reset by the loop below; matching never looks at entries before
                    // getContactCount.
                    int idx = getContactCount;
                    if(allFriends != null) {
                        // Matching starts at index getContactCount, so the frequent section is
                        // never searched. A match on the initial-consonant name or on a phone
                        // substring adds the entry once.
                        for(idx = getContactCount; idx < allFriends.size(); idx++) {
                            FriendItem fi = allFriends.get(idx);
                            // 초성 검색
                            if(HangulUtil.matchesChoseong(fi.name.toLowerCase(), keyWord.toLowerCase())) {
                                shownFriends.add(fi);
                            } else if(fi.phone.contains(keyWord)) {
                                shownFriends.add(fi);
                            }
                        }
                    }
                }
                // A single refresh after the list is fully rebuilt.
                friendAdapter.notifyDataSetChanged();
                Log.d(logTag, "isSearching? : " + friendAdapter.searching);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart");
        // Paired with reportActivityStop in onStop so analytics sees this screen's visible span.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "onStop");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");
        // The next and skip handlers show a progress dialog right before finish(), so it is
        // dismissed here rather than left attached to a destroyed window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onClick(View view) {

        // Rows forward to their checkboxes with performClick, so each choice has one handling
        // path.
        switch (view.getId()) {
            case R.id.layout_first_invite_all:
                inviteAllCheckbox.performClick();
                break;
            case R.id.btn_invite_all:        //전체 선택 버튼
                // Unchecking resets every shown friend to selectAllDefault, sets the count to 0
                // and dims the next button.
                if(allChecked) {
                    inviteAllCheckbox.setImageResource(R.drawable.btn_chkbox_off);
                    allChecked = false;
                    for(int i=0; i<shownFriends.size(); i++) {
                        shownFriends.get(i).checked = selectAllDefault;
                    }
                    selectedCount = 0;
                    nextButton.setText(buttonTitle + "(0/" + minFriends +")");
                    friendAdapter.notifyDataSetChanged();
                    nextButton.setBackgroundResource(R.drawable.btn_dimd_register);
                } else {
                    // Checking all first asks for confirmation with contacts.size() in the
                    // message; only the positive button changes any state.
                    DialogHelper.showConfirmDialog(currentActivity, null,
                            String.format(getString(R.string.first_invite_check_all_confirm), contacts.size() + ""),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    allChecked = true;
                                    for(int i1 =0; i1 < shownFriends.size() ; i1++) {
                                        shownFriends.get(i1).checked = true;
                                    }
                                    inviteAllCheckbox.setImageResource(R.drawable.btn_chkbox_on);
                                    // The count becomes the number of shown friends, and the
                                    // button is brightened only if that reaches minFriends.
                                    selectedCount = shownFriends.size();
                                    if(selectedCount >= minFriends) {
                                        nextButton.setBackgroundResource(R.drawable.btn_default_long_register);
                                    }
                                    nextButton.setText(buttonTitle + "(" + contacts.size() + "/" + minFriends +")");
                                    friendAdapter.notifyDataSetChanged();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Cancel leaves every item as it was and only closes the
                                    // dialog.
                                    allChecked = false;
                                    dialogInterface.dismiss();
                                }
                            });
                }
                break;
            case R.id.layout_call_invite:    //전화로 초대 선택 소프트버튼
                // Turning the option on from off first shows an explanation alert; in both cases
                // the checkbox click below does the toggle.
                if (callInviteEnabled) {

                } else {
                    //전화로 초대 알림 다이얼로그
                    DialogHelper.showAlert(FirstInviteActivity.this, null,
                            getString(R.string.first_invite_call_content));
                }
                inviteCallCheckbox.performClick();
                break;
            case R.id.btn_invite_call:   //전화로 초대
                // Flipped and persisted at once, so leaving by any path keeps the latest choice.
                callInviteEnabled = !callInviteEnabled;
                inviteCallCheckbox.setImageResource(callInviteEnabled ? R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);
                SpUtils.putBoolean2("invite_call", callInviteEnabled);
                break;
        }
    }

    /**
     * 1. 모든 사용자 리스트를 얻는다.
     */
    @SuppressWarnings("unchecked")
    private void loadContacts() {
        // Asks for each phone row's display name, number and the provider's times-contacted count.
        String[] projectionPhone = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED};
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projectionPhone, null, null, null);

        // Each row becomes a map keyed by the column names from the projection.
        List<HashMap<String, String>> contactList = ContactUtils.cursorToMaps(cursor);

        List<Map<String, String>> tmpList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < contactList.size(); i++) {
            Map<String, String> map = contactList.get(i);
            String phone = map.get(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // Stripping separators lets a contact number and a call-log number serve as the same
            // map key, e.g. "010-1234-5678" becomes "01012345678".
            phone = PhoneNumberUtils.stripSeparators(phone);
            map.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
            tmpList.add(map);
        }
        // Reads the latest 200 calls, newest first, by appending a limit clause to the sort order.
        List<HashMap<String, String>> callLog = ContactUtils.cursorToMaps(getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DURATION}, null, null, CallLog.Calls.DATE + " DESC limit "+ 200));
        Map<String, Map<String, String>> calllogMap = new HashMap<String, Map<String, String>>();
        String callNumber = "";
        //같은 번호의 통화 횟수와 통화시간을 합산한다.
        for(int i =0 ; i< callLog.size() ; i++) {
            Map<String, String> map = (Map<String, String>) callLog.get(i);
            callNumber = (String) map.get(CallLog.Calls.NUMBER);
            callNumber = PhoneNumberUtils.stripSeparators(callNumber);
            map.put(CallLog.Calls.NUMBER, callNumber);
            Map<String, String> callMap = calllogMap.get(callNumber);
            // The first call for a number becomes the accumulator with count "1", its duration
            // replaced by "0" if it does not parse; later calls add to it, e.g. calls of 30, 0 and
            // 90 s give count 3 and duration 120.
            if( callMap == null) {
                map.put("count", "1");
                try {
                    // The parse only validates the stored duration; the parsed value is not kept.
                    int duration = Integer.parseInt((String) map.get(CallLog.Calls.DURATION));
                } catch(Exception e) {
                    map.put(CallLog.Calls.DURATION, "0");
                }
                calllogMap.put(callNumber, map);
            } else {
                int dailyDuration = 0;
                try {
                    dailyDuration = Integer.parseInt((String) map.get(CallLog.Calls.DURATION));
                } catch(Exception e) {
                }
                // Count and duration are stored back as strings, so every later step re-parses
                // them.
                int callCount = Integer.parseInt(callMap.get("count")) + 1;
                callMap.put("count", callCount + "");
                int contactedDuration =  Integer.parseInt(callMap.get(CallLog.Calls.DURATION)) + dailyDuration;
                callMap.put(CallLog.Calls.DURATION, contactedDuration + "");
                calllogMap.put(callNumber, callMap);
            }
        }
        Log.d(logTag, "calllogMap" + calllogMap);
        //통화한 번호는 통화 횟수 x 통화시간을 times contacted 에 넣어준다.
        for(int i = 0 ; i< tmpList.size() ; i++) {
            Map<String, String> listMap = (Map<String, String>)tmpList.get(i);
            String number = (String)listMap.get(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if(calllogMap.get(number) != null) {
                int callCount = Integer.parseInt((String) calllogMap.get(number).get("count"));
                int calldurationPerCall = Integer.parseInt((String) calllogMap.get(number).get(CallLog.Calls.DURATION));
                // Duration already holds the total, so the score is count times total: 3 calls
                // totalling 120 s store 360, replacing the provider's value; numbers absent from
                // the call log keep the provider's count.
                int calldurationperday = calldurationPerCall*callCount;
                listMap.put(ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED, calldurationperday+"");
            }
        }

        // Orders contacts by the score in descending order, e.g. 360 comes before 12.
        Collections.sort(tmpList, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                // this function is for sort by contact time contacted
                return compareTimesContacted((Map<String, String>) o, (Map<String, String>) o1);
            }

            public int compareTimesContacted(Map<String, String> o, Map<String, String> o1) {
                return Integer.parseInt(o1.get("times_contacted")) - Integer.parseInt(o.get("times_contacted"));
            }

        });
        Log.d(logTag, "contactList" + tmpList);
        // contactListAll refers to the same list object as tmpList, not a copy, so the removals in
        // the next loop apply to both.
        if(afterCall) {
            contactListAll = tmpList;
            Log.d(logTag, "contactListAll size : " + contactListAll.size());
            Log.d(logTag, "contactListAll" + contactListAll);
        }

        // An entry is kept only if ContactCache has no record for it or the record's memo is
        // empty, and the number is valid for the country and longer than five characters; any
        // other entry is removed, and i steps back so the element that moved into slot i is
        // checked next.
        int nm = tmpList.size();
        for (int i = 0; i < nm; i++) {
            Map<String, String> map = tmpList.get(i);
            String phone = map.get(ContactsContract.CommonDataKinds.Phone.NUMBER);
            CallRecord contact = ContactCache.getInstance().findContact(phone);
            boolean unknown = contact == null || "".equals(contact.memo);
            if (unknown) {
                if (PhoneNumberTools.isValidForCountry(phone) && phone.length() > 5) {
                    continue;

                }
            }

            tmpList.remove(i);
            nm--;
            i--;
            // Tested only after a removal: once i passes listLimit the scan stops, but every index
            // up to i has been checked, so the first listLimit rows are already filtered.
            if (i > listLimit) {
                break;
            }
        }
        if(afterCall) {
            nm = contactListAll.size();
            // The same keep rule over the whole list, without the early stop; the extra size test
            // keeps the index within bounds as items are removed.
            for (int i = 0; i < nm && i < contactListAll.size(); i++) {
                Map<String, String> map = contactListAll.get(i);
                String phone = map.get(ContactsContract.CommonDataKinds.Phone.NUMBER);
                CallRecord contact = ContactCache.getInstance().findContact(phone);
                boolean unknown = contact == null || "".equals(contact.memo);
                if (unknown) {
                    if (PhoneNumberTools.isValidForCountry(phone) && phone.length() > 5) {
                        continue;
                    }
                }

                contactListAll.remove(i);
                nm--;
                i--;
            }
        }

        // The ranked section holds the smaller of the remaining count and listLimit, e.g. 25
        // remaining with a limit of 10 gives 10.
        getContactCount = tmpList.size() > listLimit ? listLimit : tmpList.size();
        // A copy of the first rows, so the sort and addAll below leave it valid.
        contacts = new ArrayList<>(tmpList.subList(0, getContactCount));

        shownFriends = new ArrayList<>();

        // Every ranked row becomes an unchecked FriendItem with the display name and the stripped
        // number.
        for (int i = 0; i < contacts.size(); i++) {
            currentContact = contacts.get(i);
            FriendItem item = new FriendItem(currentContact.get(ContactsContract.PhoneLookup.DISPLAY_NAME), currentContact.get(ContactsContract.CommonDataKinds.Phone.NUMBER), selectAllDefault);
            shownFriends.add(item);
        }
        // After a call, the name-sorted full list is appended after the ranked rows, so a contact
        // can appear in both sections and the second one starts at getContactCount; contacts gets
        // the same entries so both lists stay aligned.
        if(afterCall) {
            ContactComparator cc = new ContactComparator();
            Collections.sort(contactListAll, cc);
            for (int i = 0; i < contactListAll.size(); i++) {
                currentContact = contactListAll.get(i);
                FriendItem item = new FriendItem(currentContact.get(ContactsContract.PhoneLookup.DISPLAY_NAME), currentContact.get(ContactsContract.CommonDataKinds.Phone.NUMBER), selectAllDefault);
                shownFriends.add(item);
            }
            allFriends = (ArrayList<FriendItem>) shownFriends.clone();
            contacts.addAll(contactListAll);
        }
        // One required invite per five contacts, rounded up and capped at 5: 12 contacts give
        // ceil(2.4) = 3, 30 give 6 and are capped to 5, and 0 give 0.
        minFriends = (int) Math.min(Math.ceil(contacts.size() / (float) 5), 5);

        //한국유저는 무조건 5명 초대
        if ("KR".equals(SpUtils.getStringOrDefault("user_country", "user_country"))) {
            // This overrides the computed value regardless of how many contacts are listed.
            minFriends = 5;
        }

        Log.d(logTag, "min_friends : " + minFriends + " friend_num : " + getContactCount);

        // With no contacts the list section is hidden and the label shows "(0/min)".
        if (contacts.size() == 0) {
            friendInviteLayout.setVisibility(View.GONE);
            underLine.setVisibility(View.GONE);
            nextButton.setText(buttonTitle + "(" + selectedCount + "/" + minFriends +")");

        } else {
            // After a call the screen swaps the intro text, select-all and call-invite rows for
            // the search bar, and the button label carries no counter.
            if(afterCall) {
                searchEditText.setHint(R.string.first_invite_after_call_search);
                nextButton.setText(buttonTitle);
                textLayout.setVisibility(View.GONE);
                allLayout.setVisibility(View.GONE);
                callInviteLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                Log.d(logTag, "created by after call invitation");
            } else {
                underLine.setVisibility(View.GONE);
                friendInviteLayout.setVisibility(View.VISIBLE);
                // selectAllDefault is false, so the count starts at 0 and the button starts dimmed
                // unless minFriends is 0.
                if (selectAllDefault == true) {
                    selectedCount = contacts.size();
                } else {
                    selectedCount = 0;
                }
                if (selectedCount >= minFriends) {
                    nextButton.setBackgroundResource(R.drawable.btn_default_long_register);
                } else {
                    nextButton.setBackgroundResource(R.drawable.btn_dimd_register);
                }
                nextButton.setText(buttonTitle + "(" + selectedCount + "/" + minFriends +")");
            }
        }
        // The adapter holds shownFriends itself, so the later clears and refills in filterContacts
        // show up in the list.
        friendAdapter = new FriendAdapter(this, R.layout.row_first_invite_friend, shownFriends);
        listView.setSoundEffectsEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                Log.d(logTag, "pos : " + position);
                // Section-header rows use a different checkbox id, so the row tap is forwarded to
                // that one; both run the same listener set in getView.
                if( (position == 0 || position == getContactCount) && afterCall) {
                    ImageView im = (ImageView) view.findViewById(R.id.img_first_invite_header_checkbox);
                    im.performClick();
                } else {
                    ImageView im = (ImageView) view.findViewById(R.id.checkbox_invite);
                    im.performClick();
                }


            }
        });
        listView.setAdapter(friendAdapter);

    }

    @Override
    public void onBackPressed() {
        // After a call back works normally; during onboarding it moves the task to the background
        // instead, so the screen is not closed by the back key.
        if (afterCall){
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }


    }

    /**
     * One list entry: display name, stripped phone number and the checked flag that the adapter
     * and select-all handlers change.
     */
    class FriendItem implements Comparable {

        private String name;
        private String phone;
        private boolean checked;

        @Override
        public int compareTo(Object toOther) {
            return compareFriend((FriendItem) toOther);
        }

        public FriendItem(String name, String phone, boolean checked) {
            this.name = name;
            this.phone = phone;
            this.checked = checked;
        }

        @Override
        public String toString() {
            // Renders as "name,phone,checked", e.g. "Kim,01012345678,false".
            return name + "," + phone + "," + checked;
        }

        /**
         * Every pair compares as equal, so compareTo expresses no ordering.
         */
        public int compareFriend(FriendItem other) {
            return 0;
        }

    }

    /**
     * Draws shownFriends rows and, in afterCall mode, section headers at positions 0 and
     * getContactCount; searching is set by filterContacts and changes the header text.
     */
    private class FriendAdapter extends ArrayAdapter<FriendItem> {

        public boolean searching = false;
        private ArrayList<FriendItem> friends;
        public FriendAdapter(Context context, int textViewResourceId, ArrayList<FriendItem> list) {
            super(context, textViewResourceId, list);
            this.friends = list;
        }

        /**
         * 7. 나의 주소록 사용자리스트 정보를 그린다.
         * @param position
         * @param convertView
         * @param parent
         * @return
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Normal rows store their ViewHolder as the tag while header views keep a null tag,
            // and recycling below relies on that to tell the two apart.
            if (v == null) {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater) FirstInviteActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if( (position == 0||position == getContactCount) && afterCall ) {
                    v = vi.inflate(R.layout.header_first_invite_friend, null);
                    holder.nameView = (TextView) v.findViewById(R.id.txt_first_invite_header_name);
                    holder.checkBox = (ImageView) v.findViewById(R.id.img_first_invite_header_checkbox);
                    holder.rowLayout = (RelativeLayout) v.findViewById(R.id.layout_first_invite_item_header);

                } else {
                    v = vi.inflate(R.layout.row_first_invite_friend, null);
                    holder.nameView = (TextView) v.findViewById(R.id.tv_friend_name);
                    holder.checkBox = (ImageView) v.findViewById(R.id.checkbox_invite);
                    holder.rowLayout = (RelativeLayout) v.findViewById(R.id.layout_first_invite_item);
                    v.setTag(holder);
                }
            } else if( (position ==0 || position ==getContactCount) && afterCall ) {
                holder = new ViewHolder();
                if(v.getTag() != null) {
                    // 재사용된 뷰가 일반 행이면 헤더 레이아웃을 새로 만든다.
                    LayoutInflater vi = (LayoutInflater) FirstInviteActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.header_first_invite_friend, null);
                    holder.nameView = (TextView) v.findViewById(R.id.txt_first_invite_header_name);
                    holder.checkBox = (ImageView) v.findViewById(R.id.img_first_invite_header_checkbox);
                    holder.rowLayout = (RelativeLayout) v.findViewById(R.id.layout_first_invite_item_header);
                } else {
                    holder.nameView = (TextView) v.findViewById(R.id.txt_first_invite_header_name);
                    holder.checkBox = (ImageView) v.findViewById(R.id.img_first_invite_header_checkbox);
                    holder.rowLayout = (RelativeLayout) v.findViewById(R.id.layout_first_invite_item_header);
                }
                ((RelativeLayout) v.findViewById(R.id.layout_first_invite_header)).setVisibility(View.VISIBLE);
            } else {
                // A tagged view is a normal row and is reused with its cached holder.
                if(v.getTag() != null) {
                    holder = (ViewHolder) v.getTag();
                } else {
                    // 재사용된 뷰가 헤더이면 헤더를 숨기고 일반 행을 새로 만든다.
                    ((RelativeLayout) v.findViewById(R.id.layout_first_invite_header)).setVisibility(View.GONE);

                    holder = new ViewHolder();
                    LayoutInflater vi = (LayoutInflater) FirstInviteActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_first_invite_friend, null);
                    holder.nameView = (TextView) v.findViewById(R.id.tv_friend_name);
                    holder.checkBox = (ImageView) v.findViewById(R.id.checkbox_invite);
                    holder.rowLayout = (RelativeLayout) v.findViewById(R.id.layout_first_invite_item);
                    v.setTag(holder);
                }

            }
            // While searching, the second header is hidden and position 0 is titled as the result
            // section.
            if(searching) {
                RelativeLayout l = (RelativeLayout) v.findViewById(R.id.layout_first_invite_header);
                if(position == getContactCount && afterCall) {
                    l.setVisibility(View.GONE);
                } else if(position == 0 && afterCall) {
                    TextView headerTitle = (TextView) v.findViewById(R.id.txt_first_invite_header_section);
                    headerTitle.setText(R.string.first_invite_result_section);
                    l.setVisibility(View.VISIBLE);
                }
            } else {
                // Outside a search, position 0 gets the frequent-contacts title and position
                // getContactCount gets the all-contacts title, with its header made visible.
                TextView headerTitle = (TextView) v.findViewById(R.id.txt_first_invite_header_section);
                //모든사람 중에서 빈도수 높은사람 상단에 노출해주는 기능 시작
                if (position == getContactCount && afterCall) {
                    RelativeLayout headerLayout = (RelativeLayout) v.findViewById(R.id.layout_first_invite_header);
                    headerLayout.setVisibility(View.VISIBLE);
                    headerTitle.setText(R.string.first_invite_all_section);
                } else if (position == 0 && afterCall) {
                    headerTitle.setText(R.string.first_invite_frequent_section);
                }
            }

            // getItem reads from shownFriends, the list the adapter was built on.
            final FriendItem item = (FriendItem) getItem(position);
            TextView txtview = holder.nameView;
            txtview.setText(item.name);

            final ImageView checkBox = holder.checkBox;
            // A non-focusable checkbox lets ListView still deliver row taps to onItemClick.
            checkBox.setFocusable(false);
            checkBox.setImageResource(item.checked ? R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);

            currentContact = contacts.get(position);

            final ViewHolder holder_ = holder;
            // The listener is rebuilt on every bind so it captures this row's item, not the one a
            // recycled view showed before.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (true == item.checked) {
                        Log.d(logTag, "click false name : " + item.name);
                        holder_.checkBox.setImageResource(R.drawable.btn_chkbox_off);
                        item.checked = false;
                    } else {
                        Log.d(logTag, "click true name : " + item.name);
                        holder_.checkBox.setImageResource(R.drawable.btn_chkbox_on);
                        item.checked = true;
                    }
                    // The count is rebuilt from scratch over shownFriends; since the icon and
                    // button updates sit inside the loop, the state left by its last pass, using
                    // the full count, is what remains, e.g. 3 of 10 checked with minFriends 2
                    // gives "title(3/2)" and an active button.
                    selectedCount = 0;
                    for (int i = 0; i < shownFriends.size(); i++) {
                        if (true == shownFriends.get(i).checked) {
                            selectedCount++;
                        }
                        if (selectedCount == shownFriends.size()) {
                            inviteAllCheckbox.setImageResource(R.drawable.btn_chkbox_on);
                            allChecked = true;
                        } else {
                            inviteAllCheckbox.setImageResource(R.drawable.btn_chkbox_off);
                            allChecked = false;
                        }
                        if (selectedCount >= minFriends) {
                            nextButton.setBackgroundResource(R.drawable.btn_default_long_register);
                        }else {
                            nextButton.setBackgroundResource(R.drawable.btn_dimd_register);
                        }
                    }
                    // Only the onboarding label shows the counter; after a call it stays the plain
                    // title.
                    if(!afterCall)
                        nextButton.setText(buttonTitle + "(" + selectedCount + "/" + minFriends + ")");
                }
            });
            return v;
        }

        /**
         * Caches the name, checkbox and row views; only normal rows store it as the view tag.
         */
        public class ViewHolder {
            TextView nameView;
            ImageView checkBox;
            RelativeLayout rowLayout;
        }


    }

    /**
     * Orders contact maps by display name, putting names whose first differing character is in the
     * Hangul range ahead of the others.
     */
    class ContactComparator implements Comparator {
        /**
         * Characters with a code at or above this value count as Hangul in compareHangul.
         */
        public final int hangulBase = 44032;

        ContactComparator() {
        }

        @Override
        public int compare(Object o, Object o1) {
            // this function is for sort by Name
            return compareByName((Map<String, String>) o, (Map<String, String>) o1);
        }

        /**
         * Uses the "display_name" key, the same column name loadContacts stored through
         * DISPLAY_NAME.
         */
        public int compareByName(Map<String, String> o, Map<String, String> o1) {
            String name_o = o.get("display_name");
            String name_o1 = o1.get("display_name");
            return compareHangul(name_o, name_o1);
        }

        /**
         * Uppercased names are compared character by character, and the first difference decides:
         * a character at or above hangulBase sorts before one below it, and otherwise the order is
         * ascending by code; e.g. for "김" against "Amy" the first character is higher but the
         * second is below hangulBase, so the result is -1 and "김" comes first.
         */
        public int compareHangul(String name_o, String name_o1) {
            int result = -1;

            for (int i = 0; i < Math.min(name_o.length(), name_o1.length()); i++) {
                char firstCharObj = (name_o.toUpperCase()).charAt(i);
                char secondCharObj = (name_o1.toUpperCase()).charAt(i);
                if (firstCharObj < secondCharObj) {
                    // 한글 이름이 항상 앞에 오도록 정렬한다.
                    if (firstCharObj < hangulBase && secondCharObj >= hangulBase) {
                        result = 1;
                    }
                    return result;
                } else if (firstCharObj > secondCharObj) {
                    if (secondCharObj >= hangulBase) {
                        result = 1;
                    } else if (firstCharObj < hangulBase) {
                        result = 1;
                    }
                    return result;
                }
            }
            // With an equal common prefix the shorter name comes first, e.g. "Kim" before
            // "Kimberly"; equal names return 0.
            if (name_o.length() < name_o1.length()) {
                return -1;
            } else if (name_o.length() > name_o1.length()) {
                return 1;
            }
            return 0;
        }
    }
}
