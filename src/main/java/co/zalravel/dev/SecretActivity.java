/*
 * Runs a developer menu as a list screen that swaps between a main list and four sub-lists, all
 * sharing one list view. The field currentMode records which list is showing, and onListItemClick
 * uses it to route the tapped position to the matching handler. onBackPressed puts the main list
 * back before it lets the activity close. Handlers show dialogs that read or change stored
 * settings (server choices, SIP lists, preference files, call flags), or launch test activities,
 * some with extras. selectedApiIndex and currentMode are the only instance state that changes
 * after onCreate.
 */
package co.zalravel.dev;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.dev.sinch.PlaceCallActivity;
import co.zalravel.dev.video.TestVideoActivity;
import co.zalravel.dev.voice.VoiceBGMDownloadActivity;
import co.zalravel.dev.voice.VoiceSTTTestActivity;
import co.zalravel.pcall.PcallActivity;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.ChattingPurchaseActivity;
import co.zalravel.ui.activity.PasswordActivity;
import co.zalravel.ui.activity.SearchEngineActivity;
import co.zalravel.ui.activity.SecretModeActivity;
import co.zalravel.ui.activity.TutorVoiceActivity;
import co.zalravel.ui.activity.VideoCallActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;

/**
 * Also declared as a View.OnClickListener, though list taps arrive through onListItemClick rather
 * than onClick.
 */
public class SecretActivity extends ListActivity implements View.OnClickListener {

    /**
     * Used as the Log tag for the debug output of the SIP list and gift dialogs.
     */
    private final String logTag = SecretActivity.class.getSimpleName();
    /**
     * Application singleton used to read and write stored values such as "api_server" and
     * "force_rcall_sip".
     */
    private final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Each list's order fixes the positions its handler switches on, so adding or moving a label
     * shifts which case runs for every label below it.
     */
    private ArrayList<String> mainItems;
    private ArrayList<String> secretItems;
    private ArrayList<String> rcallItems;
    private ArrayList<String> passwordItems;
    private ArrayList<String> voiceItems;
    private ArrayList<String> testItems;
    /**
     * Replaced with a new adapter each time the visible list changes; it always wraps whichever
     * list currentMode names.
     */
    private ArrayAdapter<String> adapter;


    /**
     * Order matters: selectedApiIndex indexes this array, and the chosen string itself is what
     * gets stored under "api_server".
     */
    private final String apiServers[] = { "apis.kr.example", "us1.apis.example", "dev.apis.kr.example" };
    private final String searchServers[] = { "search.kr.example", "dev.search.kr.example" };
    private final String countries[] = { "KR:Korea", "US:USA", "JP:Japan", "CA:Canada", "SG:Singapore", "AU:Australia", "ID:Indonesia", "MY:Malaysia", "BR:Brazil" };
    /**
     * Index 0 is also the fallback choice in the rcall SIP dialog when the stored value matches no
     * entry.
     */
    public static final String serverIps[] = { "Auto", "203.0.113.1", "203.0.113.2", "203.0.113.3" };
    /**
     * Kept between dialog openings, but re-synced from the stored server each time the main menu's
     * first item is tapped.
     */
    private int selectedApiIndex = 0;


    /**
     * These are final ints with constant initialisers, so they count as compile-time constants;
     * that is what lets onListItemClick use them as case labels, and dropping final would stop it
     * compiling.
     */
    private final int mainMode = 0;
    private final int rcallMode = 1;
    private final int passwordMode = 2;
    private final int voiceMode = 3;
    private final int testMode = 4;
    /**
     * Starts at mainMode, to match the main list that onCreate attaches.
     */
    private int currentMode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_secret);

        mainItems = new ArrayList<>();
        secretItems = new ArrayList<>();
        rcallItems = new ArrayList<>();
        passwordItems = new ArrayList<>();
        voiceItems = new ArrayList<>();
        testItems = new ArrayList<>();

        mainItems.add("Api Search Server 선택");
        mainItems.add("SIP server list");
        mainItems.add("SP - Default");
        mainItems.add("SP - Block");
        mainItems.add("AAA mode");
        mainItems.add("BBB mode");
        mainItems.add("CCC mode");
        mainItems.add("DDD mode");
        mainItems.add("Base Secret Mode");
        // The number is read once here, so this label keeps its text until the activity is
        // recreated, even if the stored value changes.
        mainItems.add("My phone number : " + SpUtils.getString2("registered_phone"));
        mainItems.add("video test");

        secretItems.add("Contact Image 가져오기");
        secretItems.add("PhoneNumberUtils Test");
        secretItems.add("URI of Tel Test");
        secretItems.add("Codec on/off");
        secretItems.add("Sip Ping result");
        secretItems.add("TCP Ping result");
        secretItems.add("Package List");
        secretItems.add("Secret mode singletop test");
        secretItems.add("Socket checkConn");
        secretItems.add("Socket Ping");
        secretItems.add("Socket Send no Conn");

        rcallItems.add("Send log api switch");
        rcallItems.add("Do rcall SIP ping");
        rcallItems.add("Force random call SIP domain");
        rcallItems.add("Video settings");
        rcallItems.add("Video start");
        rcallItems.add("SIP register");
        rcallItems.add("answer");

        passwordItems.add("Password : 잠금 설정");
        passwordItems.add("Password : 잠금 확인");
        passwordItems.add("Password : 잠금 해제");
        passwordItems.add("Password : 잠금 변경");
        passwordItems.add("PremiumCall Test");
        passwordItems.add("Image Blur Sample");
        passwordItems.add("Facebook Login");
        passwordItems.add("Animation Test");
        passwordItems.add("Tutor Voice Activity");

        voiceItems.add("Contact security");
        voiceItems.add("Voice change test");
        voiceItems.add("Voice BGM test");
        voiceItems.add("Voice STT");
        voiceItems.add("Home key");

        testItems.add("dialog test");
        testItems.add("voice to text test");
        testItems.add("location test");
        testItems.add("chattingpurchase test");
        testItems.add("audio test");
        testItems.add("incoming pcall test");
        testItems.add("outgoing pcall test");
        testItems.add("in pcall test");

        // The main list is attached first, which agrees with currentMode starting at mainMode.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mainItems);
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Report activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Report activity stop to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public void onBackPressed() {
        // From any sub-list, Back only returns to the main list and resets the mode; the activity
        // finishes only when Back is pressed while the main list is already showing.
        if (currentMode != mainMode) {
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mainItems);
            setListAdapter(adapter);
            currentMode = mainMode;
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        super.onListItemClick(list, v, position, id);


        // position is an index into whichever list is showing, so the same number means different
        // actions depending on the mode.
        switch (currentMode) {
            case mainMode:
                onMainItemClick(position);
                break;

            case rcallMode:
                onRcallItemClick(position);
                break;

            case passwordMode:
                onPasswordItemClick(position);
                break;

            case voiceMode:
                onVoiceItemClick(position);
                break;
            case testMode:
                onTestItemClick(position);
                break;
            default: break;
        }
    }

    public void onMainItemClick(int position) {
        new AlertDialog.Builder(this);

        // Positions 4 to 7 open sub-lists in this order: 4 opens the rcall list, 5 the password
        // list, 6 the test list and 7 the voice list.
        switch (position) {
            case 0: //Api Search Server 선택
            {
                // Calling equals on the array element, not on the stored value, means a missing
                // (null) value just matches nothing; selectedApiIndex then keeps its previous
                // value, which is 0 on first use.
                for (int i = 0; i < apiServers.length; i++) {
                    if (apiServers[i].equals(app.getStringValue("api_server"))) {
                        selectedApiIndex = i;
                        break;
                    }
                }
                Toast.makeText(app, "current api server : " + app.getStringValue("api_server"), Toast.LENGTH_SHORT).show();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select Api Server");
                builder.setSingleChoiceItems(apiServers, selectedApiIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an entry saves it at once and closes the dialog; there is no
                        // confirm step.
                        selectedApiIndex = which;
                        app.putValue("api_server", apiServers[which]);
                        Toast.makeText(getApplicationContext(), apiServers[which], Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }
            case 1: //SIP server list
            {
                // Builds one display line per server parsed from the stored "sip_server_list"
                // string.
                List<ServerManager.SipServer> list = ServerManager.parseSipServerList(SpUtils.getString2("sip_server_list"));
                String[] lines = new String[list.size()];
                long now = System.currentTimeMillis();
                for (int i = 0; i < list.size(); i++) {
                    ServerManager.SipServer server = list.get(i);
                    // Remaining lifetime in whole hours, using integer division that truncates
                    // toward zero: 5,400,000 ms left gives 1, and a ping expired by 5,400,000 ms
                    // gives -1.
                    long expire = (server.lastPingTime + ServerManager.getSipPingExpire() - now) / 1000 / 60 / 60;
                    lines[i] = (server.wifi ? "[wifi]" : "[mobile]") + " " + server.domain + ":" + server.port + "\n" + server.ping + "ms\npriority:" + server.priority + ", expire:" + expire + "hour";
                }
                // The sort is lexicographic, so "[mobile]" lines come before "[wifi]" lines;
                // because it runs before the dialog is built, the index "which" points into the
                // sorted array and the logged line matches the tapped row.
                Arrays.sort(lines);
                AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
                ab2.setTitle("Sip Server List");
                ab2.setItems(lines, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(logTag, which + " " + lines[which]);
                    }
                });
                ab2.show();
                break;
            }

            case 2: //SP - Default
            {
                // Reads the "DEFAULT" preference file straight from the context rather than
                // through SpUtils.
                Map<String, ?> keys = app.getApplicationContext().getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).getAll();
                String[] lines = new String[keys.size()];
                int i = 0;
                for(Map.Entry<String, ?> entry : keys.entrySet()){
                    // Each line looks like key[Type]: value; for example, an int 3 stored as "foo"
                    // is shown as "foo[Integer]: 3".
                    lines[i++] = entry.getKey() + "[" + entry.getValue().getClass().getSimpleName() + "]: " + entry.getValue();
                }
                // Sorting by the full line orders the entries by key name.
                Arrays.sort(lines);
                AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
                ab2.setTitle("Default SP Values");
                // A null listener makes the rows display-only; tapping one just closes the dialog.
                ab2.setItems(lines, null);
                ab2.show();
                break;
            }
            case 3: //SP - Block
            {
                // Same key[Type]: value listing as the item above, but for the "BLOCK" preference
                // file, read through SpUtils.
                Map<String, ?> keys = SpUtils.getAllFrom("BLOCK");
                String[] lines = new String[keys.size()];
                int i = 0;
                for(Map.Entry<String, ?> entry : keys.entrySet()){
                    lines[i++] = entry.getKey() + "[" + entry.getValue().getClass().getSimpleName() + "]: " + entry.getValue();
                }
                Arrays.sort(lines);
                AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
                ab2.setTitle("Block SP Values");
                ab2.setItems(lines, null);
                ab2.show();
                break;
            }
            case 4: // rcall menu
            {
                // Swapping the adapter and setting currentMode together keeps the routing in
                // onListItemClick in step with the list being shown.
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rcallItems);
                setListAdapter(adapter);
                currentMode = rcallMode;
                break;
            }
            case 5: // password menu
            {
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, passwordItems);
                setListAdapter(adapter);
                currentMode = passwordMode;
                break;
            }
            case 6: // test menu
            {
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, testItems);
                setListAdapter(adapter);
                currentMode = testMode;
                break;
            }
            case 7: // voice menu
            {
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, voiceItems);
                setListAdapter(adapter);
                currentMode = voiceMode;
                break;
            }

            case 8: // Base Secret Mode
            {
                startActivity(new Intent(this, SecretModeActivity.class));
                break;
            }

            case 9:
            {
                // Reads the stored number again at tap time, so this can differ from the label
                // built in onCreate.
                Toast.makeText(this, SpUtils.getString2("registered_phone"), Toast.LENGTH_LONG).show();
                break;
            }

            case 10:
            {
                startActivity(new Intent(this, TestVideoActivity.class));
                break;
            }
            default: break;
        }
    }

    @SuppressLint("NewApi") public void onRcallItemClick(int position) {
        switch (position) {
            case 0: //Send log api switch
            {
                String OPTIONS[] = {"Yes", "No"};
                // The dialog pre-selects "Yes" (index 0) when pendingDialog is already set, and
                // "No" otherwise.
                int defVal = RandomChatManager.getInstance().pendingDialog ? 0 : 1;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Send Rcall log");
                builder.setSingleChoiceItems(OPTIONS, defVal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // keepPending and pendingDialog are always set together, both true or both
                        // false.
                        if (which == 0) {
                            RandomChatManager.getInstance().keepPending = true;
                            RandomChatManager.getInstance().pendingDialog = true;
                            Toast.makeText(getApplicationContext(), "Send rcall log ON", Toast.LENGTH_SHORT).show();
                        } else {
                            RandomChatManager.getInstance().keepPending = false;
                            RandomChatManager.getInstance().pendingDialog = false;
                            Toast.makeText(getApplicationContext(), "Send rcall log OFF", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }

            case 1: //Do rcall SIP ping
            {
                ChatUtils.fetchSipServers();
                break;
            }

            case 2: //Force random call SIP domain
            {
                // Falls back to index 0 when the stored value matches no entry; null-safe for the
                // same reason as the api server lookup.
                int defaultValue = 0;
                String selectedServer = app.getStringValue("force_rcall_sip");
                for (int i = 0; i < serverIps.length; i++) {
                    if (serverIps[i].equals(selectedServer)) {
                        defaultValue = i;
                        break;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Select rcall SIP Server");
                builder.setSingleChoiceItems(serverIps, defaultValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected string itself is stored, so choosing "Auto" stores the
                        // literal "Auto".
                        app.putValue("force_rcall_sip", serverIps[which]);
                        Toast.makeText(SecretActivity.this, "Rcall SIP selected: " + serverIps[which], Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }

            case 3: //Video settings
            {
                // Turns on three video preferences; nothing in this menu turns them back off.
                final LinphonePreferences mPrefs = LinphonePreferences.instance();
                mPrefs.enableVideo(true);
                mPrefs.setInitiateVideoCall(true);
                mPrefs.setAutomaticallyAcceptVideoRequests(true);
                break;
            }

            case 4: //Video start
            {
                LinphoneManager linphoneManager = LinphoneManager.getInstance();
                // When a call is already in progress, nothing happens and no message is shown.
                if (!linphoneManager.isCallInProgress()) {
                    linphoneManager.newOutgoingCall("821000000000", "test");
                    // The video screen is opened right after the outgoing call is requested, with
                    // VideoEnabled set to true.
                    Intent video = new Intent(SecretActivity.this, VideoCallActivity.class);
                    video.putExtra("VideoEnabled", true);
                    startActivity(video);
                }
                break;
            }

            case 5: //SIP register
            {
                // Registers against the fixed address given here, not against the rcall server
                // chosen in the dialog above.
                AppUtils.registerSip("203.0.113.1");
                break;
            }

            // Position 6 opens SearchEngineActivity.
            case 6: //search engine
            {
                startActivity(new Intent(this, SearchEngineActivity.class));
                break;
            }

        }
    }

    /**
     * Items 0 to 3 all test whether a non-empty "password" is stored, with a missing key read as
     * empty: item 0 runs only when there is none, and items 1 to 3 only when there is one. Each
     * passes its own request code, 100 to 103, to PasswordActivity.
     */
    public void onPasswordItemClick(int position) {
        switch (position) {
            case 0: // 잠금설정
                // Shows a toast instead of opening the setup screen when a password already
                // exists.
                if (SpUtils.getStringOrDefault("password", "").length() > 0) {
                    Toast.makeText(this, "이미 잠금 설정 되어 있습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(PasswordActivity.createIntent(this, 100));
                }
                break;
            case 1: // 잠금확인
                // Items 1 to 3 show the same toast when no password is set.
                if (SpUtils.getStringOrDefault("password", "").length() > 0) {
                    startActivity(PasswordActivity.createIntent(this, 101));
                } else {
                    Toast.makeText(this, "잠금 설정 먼저 해주세요.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2: // 잠금해제
                if (SpUtils.getStringOrDefault("password", "").length() > 0) {
                    startActivity(PasswordActivity.createIntent(this, 102));
                } else {
                    Toast.makeText(this, "잠금 설정 먼저 해주세요.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3: // 잠금변경
                if (SpUtils.getStringOrDefault("password", "").length() > 0) {
                    startActivity(PasswordActivity.createIntent(this, 103));
                } else {
                    Toast.makeText(this, "잠금 설정 먼저 해주세요.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 4: // PremiumCall Test
                startActivity(new Intent(this, PlaceCallActivity.class));
                break;
            case 5: // Image Blur Sample
                startActivity(new Intent(this, BlurSampleActivity.class));
                break;
            case 6: //Facebook Login
                startActivity(new Intent(this, FacebookActivity.class));
                break;
            case 7: //Animation Test
                startActivity(new Intent(this, AnimationTestActivity.class));
                break;
            case 8://Tutor Voice Activity
                startActivity(TutorVoiceActivity.createIntent(this));
                break;
            default:break;
        }
    }

    public void onVoiceItemClick(int position) {
        switch (position) {
            case 0: //Contact security
            {
                // The dialog's content is built in code: an input field, an output line for the
                // encrypted text, a result line for the decrypted text, and two buttons.
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                final EditText input = new EditText(this);
                final TextView output = new TextView(this);
                final TextView result = new TextView(this);
                Button encodeButton = new Button(this);
                Button decodedButton = new Button(this);

                encodeButton.setText("encrypt");
                decodedButton.setText("decrypt");

                encodeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Encrypts the typed text with the given key and URL-encodes it as UTF-8;
                        // if anything throws, the stack trace is printed and the output line keeps
                        // its old text.
                        String encineid = input.getText().toString();
                        String encodeId = "";
                        try {
                            encodeId = URLEncoder.encode(AppUtils.encryptAes(encineid,"PLACEHOLDER_KEY_"), "UTF-8");
                            output.setText(encodeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                decodedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decrypt reads the output line, not the input field, so encrypt has to be
                        // pressed first; it reverses the steps in the opposite order, URL-decoding
                        // and then decrypting.
                        String decineid = output.getText().toString();
                        String decodeId = "";
                        try {
                            decodeId = AppUtils.decryptAes(URLDecoder.decode(decineid, "UTF-8"),"PLACEHOLDER_KEY_");
                            result.setText(decodeId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(input);
                layout.addView(output);
                layout.addView(result);
                layout.addView(encodeButton);
                layout.addView(decodedButton);

                // The close button has no listener, so it only dismisses the dialog.
                alert.setView(layout)
                        .setPositiveButton("close", null)
                        .show();
                break;
            }
            case 1: //Voice change test
                startActivity(new Intent(this, VoiceChangeTestActivity.class));
                break;

            case 2: //Voice BGM download
                startActivity(new Intent(this, VoiceBGMDownloadActivity.class));
                break;

            case 3: //Voice Speech To Text
                startActivity(new Intent(this, VoiceSTTTestActivity.class));
                break;

            case 4: // homekey
                startActivity(new Intent(this, HomeKeyWatcherActivity.class));
                break;
            default:break;
        }
    }

    public void onTestItemClick(int position){
        switch (position){
            case 0:
            {
                // The listener casts the view it receives to EditText, so DialogHelper has to pass
                // the input field here; any other view type throws ClassCastException.
                DialogHelper.showGiftDialog(this, "선물하기", "님에게 루비를 선물해보세요!", "선물받은 루비는 상대방에게 크레딧으로 전환되어 적립됩니다.", new DialogHelper.DialogActionListener() {
                    @Override
                    public void onAction(Dialog dialog, View view) {
                        EditText rubyText = (EditText) view;
                        // The entered amount is only logged; nothing else is done with it.
                        Log.d(logTag, "Ruby value: " + rubyText.getText().toString());

                    }
                }, true);

                break;
            }

            case 1:
            {
                startActivity(new Intent(this,VoiceToTextTestActivity.class));
                break;
            }

            case 2:
            {
                startActivity(new Intent(this,LocationTestActivity.class));
                break;
            }
            case 3://chattingpurchase test
            {
                startActivity(new Intent(this,ChattingPurchaseActivity.class));
                break;
            }

            case 4:
            {
                startActivity(new Intent(this,AudioTestActivity.class));
                break;
            }
            case 5://incoming pcall test
            {
                // Items 5 and 7 both open PcallActivity with IS_INCOMING_EXTRA_KEY set, to true
                // for item 5 and false for item 7, while item 6 leaves the extra out entirely.
                startActivity(new Intent(this,PcallActivity.class).putExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, true));
                break;
            }
            case 6://outgoing pcall test
            {
                startActivity(new Intent(this,PcallActivity.class));
                break;
            }
            case 7://inpcall test
            {
                startActivity(new Intent(this,PcallActivity.class).putExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, false));
                break;
            }
        }
    }
}
