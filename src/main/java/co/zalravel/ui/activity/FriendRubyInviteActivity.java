/*
 * Lists the device's phone contacts as a checklist, ranked by recent call activity, and texts an
 * invite link fetched from the server to each checked, valid number. onCreate wires the views and
 * listeners and then calls loadContacts. loadContacts reads the contacts and call-log providers,
 * builds contactItems and its snapshot originalContactItems, and installs a fresh ContactAdapter.
 * Typing in the search box refilters contactItems from that snapshot through initLayout. Row
 * checkboxes and the "recent" box adjust selectedCount, and the shown total is selectedCount times
 * 50. The invite button posts a delayed task that requests a link for each selected number and
 * then reloads the list.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.ContactUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.HangulUtil;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.fragment.SearchFragment;
import co.zalravel.ui.widget.ExtendedEditText;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity handles clicks on the recent row and the recent checkbox itself; the call-invite
 * layout and checkbox are also routed here, but no switch case matches them.
 */
public class FriendRubyInviteActivity extends BaseActionBarActivity implements OnClickListener {
	
	static final BridgeApplication app = BridgeApplication.getInstance();
	public static final String tag = FriendRubyInviteActivity.class.getSimpleName();
	ListView listView;

	/**
	 * Raw contact maps whose positions line up with contactItems after loadContacts; getView reads
	 * rowList.get(position).
	 */
	List<Map<String, String>> rowList = new ArrayList<Map<String, String>>();
	Map<String, String> currentRow;
	LinearLayout friendInviteLayout;

	ImageView recentCheckBox;
	ImageView callCheckBox;
	ImageView clearButton;

	/**
	 * Static, so it outlives the instance; onDestroy clears it only when the finishing instance is
	 * still the one stored in activity.
	 */
	private static Button inviteRequestButton;

	private TextView rubyTotalView;
	View underlineView;

	/**
	 * True while the recent box counts as covering the first visibleCount items; row clicks and
	 * onClick keep it in step with those items.
	 */
	private boolean recentChecked;
	/**
	 * Initial selection for every ContactItem built in loadContacts; when true, selectedCount
	 * starts at rowList.size().
	 */
	boolean preselected = false;
	boolean callInviteEnabled = false;
	boolean afterCall = false;

	/**
	 * Number of checked items; rubyTotalView always shows this value times 50.
	 */
	private int selectedCount = 0;
	private int totalContacts = 0;
	private int newlySelected = 0;
	/**
	 * min(30, contactItems.size()), set in loadContacts; the recent box selects or clears exactly
	 * this many leading items.
	 */
	private int visibleCount = 0;

	/**
	 * Live list handed to the adapter; initLayout clears and refills this same object, so
	 * notifyDataSetChanged is enough to show the change.
	 */
	private ArrayList<ContactItem> contactItems;
	/**
	 * Shallow clone of contactItems that search filters from; it shares the ContactItem objects,
	 * so selections made while filtering survive clearing the query.
	 */
	private ArrayList<ContactItem> originalContactItems;
	ContactAdapter adapter;
	RelativeLayout textLayout;
	RelativeLayout recentLayout;
	RelativeLayout callInviteLayout;
	LinearLayout searchLayout;
	ExtendedEditText searchEditText;

	SearchFragment fragment = null;

	/**
	 * Static handle to the current instance, set in onCreate and cleared in onDestroy only if a
	 * newer instance has not replaced it.
	 */
	public static Activity activity;
	ProgressDialog progressDialog;
	/**
	 * Counts link requests issued during one button press, not confirmed messages; it is reset to
	 * 0 once the result dialog is shown.
	 */
	int pendingSends = 0;

	private Handler handler = new Handler();
	private AlertDialog resultDialog;

	TextView inviteTextView;

	/**
	 * Cap on the ranked section; onCreate overwrites it with the number of groups held by
	 * ContactCache.
	 */
	int contactLimit = 10;
	/**
	 * Index where the alphabetical section starts in after-call mode, computed as
	 * min(contactLimit, ranked rows left after filtering).
	 */
	int headerPosition = 0;

	/**
	 * Filled only when afterCall is true; otherwise it stays empty and only the ranked rows are
	 * listed.
	 */
	List<Map<String, String>> contactListAll = new ArrayList<Map<String, String>>();

	boolean unusedFlag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//intent extra
		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, so to may be null even with an
		// intent; it is used only for analytics, behind an emptiness check.
		String to = intent == null ? "" : intent.getStringExtra("to");
		app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
		setContentView(R.layout.activity_friend_ruby_invite);
		setActionBarTitle(getString(R.string.fragment_setting_invite));
		setBackButtonEnabled(true);
		activity = this;
		// Selects the two-section layout with headers at position 0 and headerPosition, used by
		// both loadContacts and the adapter.
		afterCall = getIntent().getBooleanExtra("afterCall", false);
		fragment = SearchFragment.getInstance();
		//ruby invite message
		String rubyInviteMsg = String.format(getString(R.string.friend_ruby_invite_msg), SpUtils.getInt2("num_ruby_invite"));
		TextView textView = (TextView) findViewById(R.id.txt_friend_ruby_invite);
		textView.setText(AppUtils.highlightRedText(rubyInviteMsg));
		//contacts size check
		List<?> contactGroups = ContactCache.getInstance().getGroups();
		totalContacts = contactGroups.size();
		Log.d(tag, "total contact number: " + totalContacts);
		// With this value, the ranked section can hold as many rows as ContactCache has groups.
		contactLimit = totalContacts;
		//case first invite check
		callInviteEnabled = SpUtils.getBoolean2("case_first_invite_call_invite");
		callInviteLayout = (RelativeLayout) findViewById(R.id.layout_call_invite);
		recentCheckBox = (ImageView) findViewById(R.id.btn_invite_recent);
		callCheckBox = (ImageView) findViewById(R.id.btn_invite_call);
		listView = (ListView) findViewById(R.id.listview_first_invite);
		friendInviteLayout = (LinearLayout) findViewById(R.id.layout_friend_invite);
		//search layout
		inviteTextView = (TextView) findViewById(R.id.tv_first_invite_text);
		textLayout = (RelativeLayout) findViewById(R.id.layout_first_invite_text);
		recentLayout = (RelativeLayout) findViewById(R.id.layout_select_recent);
		searchLayout = (LinearLayout) findViewById(R.id.layout_first_invite_search);

		inviteRequestButton = (Button) findViewById(R.id.btn_invite_request);
		inviteRequestButton.setText(R.string.friend_ruby_invite_request);

		underlineView = (View) findViewById(R.id.list_under_line);
		rubyTotalView = (TextView) findViewById(R.id.total_ruby_number);
		rubyTotalView.setText("0");

		clearButton = (ImageView) findViewById(R.id.img_first_invite_text_clear);
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				searchEditText.setText("");
			}
		});

		//edit text
		searchEditText = (ExtendedEditText) findViewById(R.id.et_first_invite);
		// Every edit refilters the list through initLayout.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				initLayout();		
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				searchEditText.setFocusable(true);
				searchEditText.requestFocus();
			}
		});
		//recent
		recentCheckBox.setImageResource(R.drawable.btn_chkbox_off);
		recentChecked = false;
		
		SpUtils.putBoolean2("invite_call", callInviteEnabled);
		callCheckBox.setImageResource(callInviteEnabled ? R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);
		callInviteLayout.setVisibility(View.GONE);

		callInviteLayout.setOnClickListener(this);
		callInviteLayout.setSoundEffectsEnabled(false);
		recentLayout.setOnClickListener(this);
		recentLayout.setSoundEffectsEnabled(false);
		recentCheckBox.setOnClickListener(this);
		callCheckBox.setOnClickListener(this);
		final String inviteTo = to;
		// Sending happens in a task posted 200 ms later through handler, which was created on the
		// main thread, so the dialogs and toasts are created on the UI thread.
		inviteRequestButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				SpUtils.putBoolean2("invite_call", callInviteEnabled);
				
				// Without a ready SIM nothing is sent; the toast appears only when at least one
				// item is selected, but the method returns either way.
				if (!TelephonyAudioHelper.isSimReady()) {
					for (int i = 0; i < contactItems.size(); i++) {
						if (contactItems.get(i).selected) {
							Toast.makeText(FriendRubyInviteActivity.this,
									getString(R.string.first_invite_no_sim_sms_fail), Toast.LENGTH_LONG).show();
							break;
						}
					}
					return;
				}

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String number;
						for (int i = 0; i < contactItems.size(); i++) {
							if (contactItems.get(i).selected) {
								// Only the first selected item opens the progress dialog; later
								// items find it already showing.
								if (progressDialog == null || !progressDialog.isShowing())
									progressDialog = DialogHelper.showProgress(FriendRubyInviteActivity.this,
											getString(R.string.first_invite_wait));
								number = contactItems.get(i).number;
								// The formatted number is used only for the validity check; the
								// stored, separator-stripped number is what gets sent.
								number = PhoneNumberTools.formatForDevice(number);
								if (!PhoneNumberTools.isValidForCountry(number)) {
									Toast.makeText(FriendRubyInviteActivity.this,
											getString(R.string.first_invite_invalid_number_fail), Toast.LENGTH_LONG).show();
								} else {
									// The request is asynchronous, so the text is sent later, in
									// the response listener, after this loop and the result
									// dialog.
									sendPermalinkSms(contactItems.get(i).number, null);
									pendingSends++;
								}
							}
						}
						// Rebuilds the list and adapter, which clears every selection and resets
						// selectedCount and the shown total.
						loadContacts(); 

						if (progressDialog != null) progressDialog.dismiss();
						// The result dialog and the "sent sms" event appear only if at least one
						// number passed validation.
						if (pendingSends > 0) {
							resultDialog = DialogHelper.showAlert(FriendRubyInviteActivity.this,
									getString(R.string.friend_ruby_invite_dialog_title), getString(R.string.friend_ruby_invite_dialog_body));
							pendingSends = 0;
							if(!StringUtils.isEmptyOrNull(inviteTo)) AnalyticsTracker.getInstance().trackEvent("invite for ruby", inviteTo, "sent sms");
						}
					}
				}, 200);
			}

			// Posts hashkey, to, user_country and os_type to the permalink endpoint. On result
			// 1000 it reads row.permalink, sends one SMS and marks the number invited in
			// BridgeDatabase. Other result codes and JSON errors end silently.
			private void sendPermalinkSms(final String number, ImageView status) {

				// If reading the user name from preferences throws, a retry toast is shown and no
				// request is made.
				try {
					SpUtils.getString2("user_name");
				} catch (Exception e1) {
					Toast.makeText(FriendRubyInviteActivity.this, getString(R.string.first_invite_sms_fail_try_again), Toast.LENGTH_LONG).show();
					e1.printStackTrace();
					return;
				}

				try {
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("hashkey", SpUtils.getString2("hashkey"));
					maps.put("to", number);
					maps.put("user_country", SpUtils.getString2("user_country"));
					maps.put("os_type", "ANDROID");

					ApiClient.postParamsWithListener(
							getString(R.string.invite_permalink_sent), maps, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {

									try {
										JSONObject object = new JSONObject(response);

										if (object.getInt("result") == 1000) {
											JSONObject row = object.getJSONObject("row");
											String providerLinkUrl = row.getString("permalink");
											Log.d(tag, "link: " + providerLinkUrl);
											SmsManager smsManager = SmsManager.getDefault();

											String userName = app.getMyProfile().personName;

											if (userName != null) {
												// Names longer than five characters are cut and
												// marked, for example "Alexander" becomes
												// "Alexa...".
												if (userName.length() > 5) {
													userName = userName.substring(0, 5);
													userName = userName + "...";
												}
											}

											String smsContent = getResources().getString(R.string.first_invite_sms_content, userName);
											// The link follows the formatted message directly,
											// with no separator added.
											String textBody = smsContent + providerLinkUrl;
											// The sent and delivery intents are null, so no
											// callback reports whether the text went out.
											smsManager.sendTextMessage(number, null, textBody, null, null);

											BridgeDatabase.getInstance(
													FriendRubyInviteActivity.this)
													.markInvited(number);

										}
									} catch (JSONException e) {
									}
								}
							});

				} catch (Exception e) {
				}

			}
		});
		// First population of the list; the "click sms" event is then logged only when a to extra
		// was given.
		loadContacts();
		if(!StringUtils.isEmptyOrNull(to)) AnalyticsTracker.getInstance().trackEvent("invite for ruby", to, "click sms");

		}

	/**
	 * Rebuilds contactItems from originalContactItems on the UI thread. An empty query restores
	 * everything. Any other query keeps items whose lowercased name passes
	 * HangulUtil.matchesChoseong or whose number contains the raw query, so "010" keeps every
	 * number containing that digit run. headerPosition is not recomputed here; the adapter's
	 * searching flag changes the headers instead.
	 */
	private void initLayout() {
		// Runs on the UI thread of this instance.
		runOnUiThread(new Runnable() {
			public void run() {
				if (searchEditText.length() == 0) {
					Log.d(tag, "No text searching");
					adapter.searching = false;
					clearButton.setVisibility(View.GONE);
					
					recentLayout.setVisibility(View.VISIBLE);
					contactItems.clear();
					
					if(originalContactItems != null) contactItems.addAll(originalContactItems);
				} else {
					recentLayout.setVisibility(View.GONE);
					adapter.searching = true;
					clearButton.setVisibility(View.VISIBLE);
					String keyWord = searchEditText.getText().toString();
					Log.d(tag, "FirstInvite edit_text.onTextChanged() keyWord : "+ keyWord);
					
					contactItems.clear();
					if(originalContactItems != null) {
						for (int i = 0; i < originalContactItems.size(); i++) {
							ContactItem item = originalContactItems.get(i);
							// The number test uses the query as typed, without lowercasing,
							// because numbers are digit strings.
							if (HangulUtil.matchesChoseong(item.name.toLowerCase(), keyWord.toLowerCase()) || item.number.contains(keyWord)) contactItems.add(item);
						}
			        }
				}
				
				adapter.notifyDataSetChanged();
				Log.d(tag, "isSearching? : " +adapter.searching);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart");
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(tag, "onStop");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");

		// Dialogs still showing when the activity is destroyed are dismissed and dropped.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (resultDialog != null) {
			resultDialog.dismiss();
			resultDialog = null;
		}
		// A newer instance may already have replaced the static fields, so only the instance that
		// set them clears them.
		if (activity == this) {
			activity = null;
			inviteRequestButton = null;
		}
	}

	@Override
	public void onClick(View v){
		// Tapping the recent row forwards to the checkbox, so both go through the same toggle.
		switch(v.getId()){
		case R.id.layout_select_recent:
			recentCheckBox.performClick();
			break;

		case R.id.btn_invite_recent:
			if(recentChecked == true){ //recent checkbox is checked
				recentCheckBox.setImageResource(R.drawable.btn_chkbox_off);
				recentChecked = false;
				
				// Unchecking clears the first visibleCount items and subtracts visibleCount from
				// selectedCount.
				for(int j= 0 ;  j < visibleCount; j++){
					contactItems.get(j).selected = false;
				}
				selectedCount -= visibleCount;
				rubyTotalView.setText(String.valueOf(selectedCount*50));
			} else{
				// Checking adds only the items not already selected: with visibleCount 30 and 4
				// already checked, newlySelected is 26, so selectedCount goes from 4 to 30 and the
				// total shows 1500.
				recentChecked = true;
				newlySelected = 0;

				for(int j = 0; j < visibleCount; j++){
					if (contactItems.get(j).selected == false)
						newlySelected++;
					contactItems.get(j).selected = true;
				}
				recentCheckBox.setImageResource(R.drawable.btn_chkbox_on);

				selectedCount += newlySelected;
				rubyTotalView.setText(String.valueOf(selectedCount * 50));
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
			break;
		}
	}

	/**
	 * Builds the list in stages: read and dedupe contacts, score them from the last 200 calls,
	 * sort by score, and drop numbers that have a record, are invalid or are too short. It then
	 * splits off the ranked section, appends the name-sorted section in after-call mode, and
	 * installs a new adapter. Each call replaces contactItems, originalContactItems, rowList and
	 * the adapter.
	 */
	private void loadContacts() {
		List<HashMap<String, String>> contactList = ContactUtils.cursorToMaps(getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TIMES_CONTACTED }, null, null, null));
		Map<String, String> uniqueMap = new HashMap<String, String>();
		int itemsToRemove = 0;

		// Remove any duplicate contacts.
		String strippedNumber;
		// The first contact seen for a number wins. The stored number is replaced by its
		// separator-stripped form so it matches the call-log keys below.
		List<Map<String, String>> uniqueContacts = new ArrayList<Map<String, String>>();
		for (int i = 0; i < contactList.size(); i++) {
			Map<String, String> tempMap = contactList.get(i);
			strippedNumber = PhoneNumberUtils.stripSeparators((String) tempMap.get(Phone.NUMBER));
			tempMap.put(Phone.NUMBER, strippedNumber);
			if (uniqueMap.containsKey(strippedNumber)) continue;
			uniqueContacts.add(tempMap);
			uniqueMap.put(strippedNumber, strippedNumber);
		}
		uniqueMap.clear();
		
		Map<String, Map<String, String>> calllogMap = new HashMap<String, Map<String, String>>();
		// The limit clause is appended to the sort order, so only the 200 most recent calls are
		// read, newest first.
		List<HashMap<String, String>> calllogList = ContactUtils.cursorToMaps(getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DURATION }, null, null, CallLog.Calls.DATE + " DESC limit 200"));
		for (int i = 0; i < calllogList.size(); i++){
			Map<String, String> tempMap = calllogList.get(i);
			strippedNumber = PhoneNumberUtils.stripSeparators((String) tempMap.get(CallLog.Calls.NUMBER));
			tempMap.put(CallLog.Calls.NUMBER, strippedNumber);
			// Calls are aggregated per stripped number into a count and a summed duration: calls
			// of 30, 0 and 60 seconds give count 3 and duration 90.
			Map<String, String> mapElem = calllogMap.get(strippedNumber);
			if (mapElem == null){
				tempMap.put("count", "1");
				int duration = 0;
				try {
					duration = Integer.parseInt((String) tempMap.get(CallLog.Calls.DURATION));
				} catch (Exception e) {
					// An unparsable first duration is stored as "0", so the later sum can still
					// parse it.
					tempMap.put(CallLog.Calls.DURATION, "0");
				}
				calllogMap.put(strippedNumber, tempMap);
			} else {
				int count = Integer.parseInt("" + mapElem.get("count"));
				int duration = 0;
				try {
					duration = Integer.parseInt("" + tempMap.get(CallLog.Calls.DURATION));
				} catch (Exception e) {
				}
				mapElem.put("count", "" + (count+1));
				mapElem.put(CallLog.Calls.DURATION, "" + (Integer.parseInt("" + mapElem.get(CallLog.Calls.DURATION)) + duration));
				calllogMap.put(strippedNumber, mapElem);
			}
		}
		
		Log.d(tag, "calllogMap" + calllogMap);
		
		for (int i = 0; i < uniqueContacts.size(); i++) {
			Map<String, String> tempMap = uniqueContacts.get(i);
			String number = tempMap.get(Phone.NUMBER);
			if(calllogMap.get(number) != null){
				int calledCount = Integer.parseInt(calllogMap.get(number).get("count"));
				int duration = Integer.parseInt(calllogMap.get(number).get(CallLog.Calls.DURATION));
				// The score replaces TIMES_CONTACTED with summed duration times call count, so 90
				// seconds over 3 calls gives 270. Contacts absent from the call log keep the
				// provider's own value.
				tempMap.put(Phone.TIMES_CONTACTED, "" + duration * calledCount);
			}
		}

		// Sort by timesContacted
		Collections.sort(uniqueContacts, new Comparator<Map<String, String>>() {
		    @Override
		    public int compare(Map<String, String> first, Map<String, String> second) {
		        // Orders contacts by score, highest first.
		        return Integer.parseInt(second.get(Phone.TIMES_CONTACTED)) - Integer.parseInt(first.get(Phone.TIMES_CONTACTED));
		    }
		});
		Log.d(tag, "calllogList" + uniqueContacts);
		// This assignment shares the list object, so the filtering below applies to both names. In
		// after-call mode every ranked contact therefore also appears in the alphabetical section.
		if(afterCall == true) {
			contactListAll = uniqueContacts;
			Log.d(tag, "contactListAll size : " + contactListAll.size());
			Log.d(tag, "contactListAll" + contactListAll);
		}
		
		// Remove numbers that already have a record, are invalid or are too short.
		for (int i = 0; i < uniqueContacts.size(); i++) {
			String number = uniqueContacts.get(i).get(Phone.NUMBER);
			CallRecord c = ContactCache.getInstance().findContact(number);
			
			// A contact is dropped when ContactCache holds a record whose memo is anything other
			// than the empty string (null included), when the number fails the country check, or
			// when it has five characters or fewer.
			boolean hasRecord = c != null && !"".equals(c.memo);
			if (hasRecord || !PhoneNumberTools.isValidForCountry(number) || number.length() <= 5) {
				uniqueContacts.remove(i);
				// Steps back so the element that shifted into slot i is examined next.
				i--;
				if (i + itemsToRemove > contactLimit) break;
			}
		}

		if(afterCall == true) {
			int contactAllSize = contactListAll.size();
			for (int i = 0; i < contactAllSize; i++) { 	
				// The bound was captured before removals began, so the index is rechecked against
				// the shrinking list.
				if(i >= contactListAll.size()) break;
				String number = contactListAll.get(i).get(Phone.NUMBER);
				CallRecord c = ContactCache.getInstance().findContact(number);

				boolean hasRecord = c != null && !"".equals(c.memo);		
				if (hasRecord || !PhoneNumberTools.isValidForCountry(number) || number.length() <= 5)  {
					contactListAll.remove(i);
					i--;
				}
			}
		}

		// For example, 120 remaining contacts with contactLimit 80 give headerPosition 80; with 50
		// contacts it is 50.
		headerPosition = uniqueContacts.size() > contactLimit ? contactLimit : uniqueContacts.size();
		// rowList is a copy of the first headerPosition rows of uniqueContacts.
		rowList = new ArrayList<Map<String, String>>(uniqueContacts.subList(0,headerPosition));

		contactItems = new ArrayList<ContactItem>();
			
		// contactItems mirrors rowList order, so adapter positions and rowList positions agree.
		for(int i = 0; i < rowList.size(); i++) {
			currentRow = rowList.get(i);
			ContactItem item = new ContactItem(currentRow.get(Phone.DISPLAY_NAME), 
					currentRow.get(Phone.NUMBER),
					preselected);
			contactItems.add(item);
		}
		
		NameComparator nameComparator = new NameComparator();
		// In after-call mode this name sort reorders the shared list, but rowList already holds an
		// independent copy of the ranked rows.
		Collections.sort(contactListAll, nameComparator);
		for(int i = 0; i < contactListAll.size(); i++) {
			currentRow = contactListAll.get(i);
			ContactItem item = new ContactItem(currentRow.get(Phone.DISPLAY_NAME), 
					currentRow.get(Phone.NUMBER),
					preselected);
			contactItems.add(item);
		}
		
		// Snapshot taken before any filtering; initLayout restores from it.
		originalContactItems = (ArrayList<ContactItem>) contactItems.clone();
		// After this, rowList has one entry per ContactItem in the same order.
		rowList.addAll(contactListAll);
		//section
		if (rowList.size() ==0){
			friendInviteLayout.setVisibility(View.GONE);
			underlineView.setVisibility(View.GONE);
		} else {
			if(afterCall == true){
				searchEditText.setHint(R.string.first_invite_after_call_search);
				textLayout.setVisibility(View.GONE);
				recentLayout.setVisibility(View.GONE);
				callInviteLayout.setVisibility(View.GONE);
				searchLayout.setVisibility(View.VISIBLE);
				// Selections start over on every load, whichever layout is chosen.
				selectedCount = preselected ? rowList.size() : 0;
				Log.d(tag, "created by after call invitation");
			} else {
				underlineView.setVisibility(View.GONE);
				friendInviteLayout.setVisibility(View.VISIBLE);
				selectedCount = preselected ? rowList.size() : 0;
			}
		}
		
		rubyTotalView.setText(String.valueOf(selectedCount * 50));
		recentChecked = false;
		recentCheckBox.setImageResource(R.drawable.btn_chkbox_off);
		adapter = new ContactAdapter(this, R.layout.row_first_invite_friend, contactItems);
		totalContacts = contactItems.size();
		// The recent box covers at most 30 leading items.
		visibleCount = totalContacts >=  30 ? 30 : totalContacts; 
		listView.setSoundEffectsEnabled(false);
		
		// A tap anywhere on a row forwards to that row's checkbox; header rows in after-call mode
		// use a different checkbox id.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				Log.d(tag, "pos : " + pos);
				ImageView checkBox;
				if((pos==0 || pos==headerPosition) && afterCall == true)
					checkBox = (ImageView) view.findViewById(R.id.img_first_invite_header_checkbox);
				else
					checkBox = (ImageView) view.findViewById(R.id.checkbox_invite);
				checkBox.performClick();
			}
		});

		// A new adapter is set on every load, discarding the previous one.
		listView.setAdapter(adapter);
	}
	
	/**
	 * Serves two view types by hand. The header layout is used at positions 0 and headerPosition
	 * in after-call mode, and the row layout everywhere else. Only row views get a ViewHolder tag,
	 * so a recycled view's tag tells which layout it came from.
	 */
	private class ContactAdapter extends ArrayAdapter<ContactItem> {
		private ArrayList<ContactItem> items;
		/**
		 * Set by initLayout while a query is active; it changes which section headers are shown
		 * and what they say.
		 */
		public boolean searching = false;

		public ContactAdapter(Context context, int textViewResourceId, ArrayList<ContactItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public class ViewHolder{
			TextView nameView;
			ImageView checkBox;
			ImageView rubyIcon;
			TextView rubiesView;
			RelativeLayout itemLayout;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A fresh header view is left untagged, which is how later recycling recognises it as
			// a header.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
					if((position==0 || position==headerPosition) && afterCall == true){
						convertView = inflater.inflate(R.layout.header_ruby_invite_friend, null);
						
						holder.nameView = (TextView) convertView.findViewById(R.id.txt_first_invite_header_name);
						holder.rubyIcon = (ImageView) convertView.findViewById(R.id.fifty_rubies_img_header);
						holder.rubiesView = (TextView) convertView.findViewById(R.id.fifty_rubies_header);
						holder.checkBox = (ImageView) convertView.findViewById(R.id.img_first_invite_header_checkbox);
						holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_item_header);
					}
					else {
						convertView = inflater.inflate(R.layout.row_ruby_invite_friend, null);
						
						holder.nameView = (TextView) convertView.findViewById(R.id.tv_friend_name);
						holder.rubyIcon = (ImageView) convertView.findViewById(R.id.fifty_rubies_img);
						holder.rubiesView = (TextView) convertView.findViewById(R.id.fifty_rubies);
						holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox_invite);
						holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_item);
						
						convertView.setTag(holder);
					}
				
			} else { // Use 'convertView' if available.
				// A recycled row view (tagged) cannot become a header, so a new header is
				// inflated; an untagged view is already a header and is reused.
				if((position==0 || position==headerPosition) && afterCall == true){
					holder = new ViewHolder();
					if(convertView.getTag()!=null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
						convertView = inflater.inflate(R.layout.header_ruby_invite_friend, null);
						
						holder.nameView = (TextView) convertView.findViewById(R.id.txt_first_invite_header_name);
						holder.rubyIcon = (ImageView) convertView.findViewById(R.id.fifty_rubies_img_header);
						holder.rubiesView = (TextView) convertView.findViewById(R.id.fifty_rubies_header);
						holder.checkBox = (ImageView) convertView.findViewById(R.id.img_first_invite_header_checkbox);
						holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_item_header);
					}
					else{
						holder.nameView = (TextView) convertView.findViewById(R.id.txt_first_invite_header_name);
						holder.rubyIcon = (ImageView) convertView.findViewById(R.id.fifty_rubies_img_header);
						holder.rubiesView = (TextView) convertView.findViewById(R.id.fifty_rubies_header);
						holder.checkBox = (ImageView) convertView.findViewById(R.id.img_first_invite_header_checkbox);
						holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_item_header);
					}
					RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_header);
					relativeLayout.setVisibility(View.VISIBLE);
				}else if( convertView.getTag()!=null){
					holder = (ViewHolder) convertView.getTag();
				} else {
					RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_header);
					relativeLayout.setVisibility(View.GONE);

					holder = new ViewHolder();
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.row_ruby_invite_friend, null);
					holder.nameView = (TextView) convertView.findViewById(R.id.tv_friend_name);
					holder.rubyIcon = (ImageView) convertView.findViewById(R.id.fifty_rubies_img);
					holder.rubiesView = (TextView) convertView.findViewById(R.id.fifty_rubies);
					holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox_invite);
					holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_item);
					convertView.setTag(holder);
				}
			}

			// While searching, the header at headerPosition is hidden and position 0 is labelled
			// as results. Otherwise positions 0 and headerPosition carry the frequent and all
			// labels.
			if(searching) {
				RelativeLayout header = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_header);
				if((position==headerPosition) && afterCall == true){
					header.setVisibility(View.GONE);
				}else if (position==0 && afterCall == true){
					TextView section = (TextView) convertView.findViewById(R.id.txt_first_invite_header_section);
					section.setText(R.string.first_invite_result_section);
					header.setVisibility(View.VISIBLE);
				}
			} else {
				TextView section = (TextView) convertView.findViewById(R.id.txt_first_invite_header_section);
				if((position==headerPosition) && afterCall == true){
					RelativeLayout header = (RelativeLayout) convertView.findViewById(R.id.layout_first_invite_header);
					header.setVisibility(View.VISIBLE);
					section.setText(R.string.first_invite_all_section);		
				}else if (position==0 && afterCall == true){
					section.setText(R.string.first_invite_frequent_section);
				}
			}

			final ContactItem item = getItem(position);
			final ViewHolder viewHolder = holder;
			

			holder.nameView.setText(item.name);
			
			holder.checkBox.setFocusable(false);
			holder.checkBox.setImageResource(item.selected ? R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);
			holder.rubyIcon.setImageResource(item.selected ? R.drawable.ic_status_ruby : R.drawable.ic_status_ruby_gray);
			holder.rubiesView.setTextColor(item.selected ? getResources().getColor(R.color.bridge_green) : getResources().getColor(R.color.black45));
			convertView.setBackgroundColor(item.selected ? getResources().getColor(R.color.list_row_selected) : getResources().getColor(R.color.white));
			currentRow = rowList.get(position);

			// Toggles the item and repaints the row through the captured holder without a full
			// refresh, then updates selectedCount and the shown total.
			holder.checkBox.setOnClickListener(new OnClickListener() {
				public void onClick(View checkBox) {
					if(true == item.selected){
						Log.d(tag, "click false name : " + item.name);
						viewHolder.checkBox.setImageResource(R.drawable.btn_chkbox_off);
						viewHolder.rubyIcon.setImageResource(R.drawable.ic_status_ruby_gray);
						viewHolder.rubiesView.setTextColor(getResources().getColor(R.color.black45));
						viewHolder.itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
						item.selected = false;
						selectedCount = selectedCount - 1;
						
						// Unchecking any of the first visibleCount items clears the recent box.
						if(recentChecked == true && position < visibleCount){
							recentCheckBox.setImageResource(R.drawable.btn_chkbox_off);
							recentChecked = false;
						}
						
					} else {
						Log.d(tag, "click true name : " + item.name);
						viewHolder.checkBox.setImageResource(R.drawable.btn_chkbox_on);
						viewHolder.rubyIcon.setImageResource(R.drawable.ic_status_ruby);
						viewHolder.rubiesView.setTextColor(getResources().getColor(R.color.bridge_green));
						viewHolder.itemLayout.setBackgroundColor(getResources().getColor(R.color.list_row_selected));
						item.selected = true;
						selectedCount = selectedCount + 1;
						
						// The recent box turns on only if every one of the first visibleCount
						// items is checked. With visibleCount 30 and one of the 30 checked items
						// lying below position 30, the count matches but the scan stops at the
						// unchecked leading item.
						if(selectedCount == visibleCount){
							for(int index = 0; index < visibleCount; index++){
								if(contactItems.get(index).selected != true) break;
								if(index == visibleCount - 1 && contactItems.get(index).selected == true){	
									recentCheckBox.setImageResource(R.drawable.btn_chkbox_on);
									recentChecked = true;
								}
							}
						}
					}
					rubyTotalView.setText(String.valueOf(selectedCount*50));
					Log.d(tag, "Current count: " + selectedCount);
				}
			});

			return convertView;
		}
	}

	/**
	 * Compares display names character by character after uppercasing. At the first difference, if
	 * exactly one character is at or above 0xAC00, the start of the Hangul syllable block, that
	 * name sorts first; otherwise ordinary char order applies. So "김" sorts before "Kim", because
	 * 'K' is below 0xAC00 and '김' is not.
	 */
	class NameComparator implements Comparator<Map<String, String>> {
		public final int hangulStart = 0xAC00;

		public int compare(Map<String, String> first, Map<String, String> second) {
			return compareByDisplayName(first,second);
		}

		public int compareByDisplayName(Map<String, String> first, Map<String, String> second) {
			return compareHangulAware(first.get(Phone.DISPLAY_NAME), second.get(Phone.DISPLAY_NAME));
		}

		public int compareHangulAware(String first, String second) {
			for (int i = 0; i < Math.min(first.length(), second.length()); i++) {
				char l = first.toUpperCase().charAt(i);
				char r = second.toUpperCase().charAt(i);
				if (l < r) {
					return (l >= hangulStart || r < hangulStart) ? -1 : 1;
				} else if (l > r) {
					return (r >= hangulStart || l < hangulStart) ? 1 : -1;
				}
			}

			// When one name is a prefix of the other, the shorter name sorts first.
			if (first.length() < second.length()) return -1;
			if (first.length() > second.length()) return 1;
			return 0;
		}
	}
	
	/**
	 * Holds one row's name, number and selection flag; the adapter and the recent toggle change
	 * selected directly on these shared objects.
	 */
	class ContactItem implements Comparable{
		private String name;
		private String number;
		private boolean selected;
		public ContactItem(final String name,final String number, boolean selected){
			this.name = name;
			this.number = number;
			this.selected = selected;
		}
		@Override
	      public int compareTo(Object another) {
	        return compareItem((ContactItem) another);
	      }
	      @Override
	      public String toString() {
	        return name + "," + number + "," + selected;
	      }
	      /**
	       * Returns 0 for every pair, so compareTo treats all items as equal.
	       */
	      public int compareItem(ContactItem other) {
	        return 0;
	      }
	}
}
