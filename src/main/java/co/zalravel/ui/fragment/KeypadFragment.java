/*
 * Implements a dialer keypad screen. Key taps and long presses become key events on the number
 * field, and each edit calls runSearch, which starts a SearchTask. The task matches the typed
 * digits against cached contacts on a background thread, then fills the best-match panel, the
 * result count and the free-call button. A country selector puts a dialing code in front of the
 * number; backspace can erase that code one character at a time, and CountrySearchActivity
 * replaces it through onActivityResult. The free and premium call buttons build the number from
 * the field and the code view, or refill the field with the last outgoing number when it is empty.
 */
package co.zalravel.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.KoreanKeypadUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.ui.activity.CountrySearchActivity;
import co.zalravel.ui.adapter.KeypadAdapter;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeypadFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	public static final String TAG = KeypadFragment.class.getSimpleName();

	/**
	 * Application object fetched once when the class loads. It supplies the is_sinch_login flag
	 * and string resources while the views change.
	 */
	public static final BridgeApplication app = BridgeApplication.getInstance();

	/**
	 * Created lazily by getInstance and then kept, so every caller of getInstance gets the same
	 * fragment object.
	 */
	private static KeypadFragment instance = null;

	/**
	 * Mirrors the system setting for DTMF tones while dialing, read in each onResume. stopTone
	 * does nothing while this is false.
	 */
	private boolean toneEnabled;

	/**
	 * Set true when showResults finds a cache entry for the query whose memo is not the empty
	 * string. Reset whenever the bottom call button goes back to its default look.
	 */
	private boolean contactFound;

	/**
	 * Gate for the text watcher. onClick clears it before each key press, and the watcher sets it
	 * again after one search. Text set from code after that point therefore starts no search of
	 * its own, so those paths call runSearch themselves.
	 */
	private boolean suppressSearch;

	/**
	 * Set when backspace trims the country code, and cleared when a country is chosen again.
	 */
	private boolean countryCleared;

	private boolean backPressed;

	private RelativeLayout countrySelectorLayout;

	private RelativeLayout countryCodeLayout;

	private TextView zalraVelText;

	/**
	 * Calling code of the user's stored country, set in initViews. resetKeypad uses it to restore
	 * the code view.
	 */
	private String dialCode;

	/**
	 * Calling code and ISO code of the country currently chosen, readable from other classes.
	 * initViews and the country picker result update them.
	 */
	public static String selectedDialCode;

	public static String selectedIso;

	/**
	 * Static, so these two views belong to whichever instance last ran initViews.
	 */
	private static TextView countryNameView;

	private static TextView countryCodeView;

	/**
	 * Name of the stored country, kept so resetKeypad can restore the label after backspace
	 * replaced it with the select-country prompt.
	 */
	private String countryName;

	/**
	 * Set when backspace at the start of the number trims the country code. onActivityResult then
	 * moves what is left of the code into the number field and clears this flag.
	 */
	private boolean countryDeleted;

	private View marginView;

	/**
	 * Name of the contact shown in the match panel, held as plain text even when the view holds a
	 * highlighted span.
	 */
	private String matchedName;

	/**
	 * Returns the shared fragment, creating it on the first call.
	 */
	public static KeypadFragment getInstance() {

		if (instance == null) {
			instance = new KeypadFragment();

		}
		return instance;
	}

	/**
	 * Creates searchResults up front. SearchTask fills it and the dialog adapter shows the same
	 * list object, so the list is cleared in place rather than replaced.
	 */
	public KeypadFragment() {

		searchResults = new ArrayList<CallRecord>();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// activity must be set before loadContacts runs below, because loadContacts returns at
		// once while activity is null.
		activity = getActivity();

		View view = inflater.inflate(R.layout.fragment_keypad, container, false);

		initViews(view);

		// Calls PremiumCallManager.startSinch only while the stored is_sinch_login flag is false.
		if (!app.getBooleanValue("is_sinch_login")) {
			PremiumCallManager.startSinch(getActivity());
		}

		// Fills contacts from the cache and zeroes their search bit masks before the first search.
		loadContacts(activity);

		return view;

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onResume() {

		super.onResume();

		long currentTime = System.currentTimeMillis();

		// Reloaded on every resume, because onPause empties it.
		loadLastDialedNumber();

		// The default of 1 turns tones on when the setting cannot be read.
		toneEnabled = Settings.System.getInt(activity.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING,
				1) == 1;

		// The generator exists only between onResume and onPause. If the constructor throws a
		// RuntimeException, the field stays null, and both stopTone and onPause accept a null
		// generator.
		synchronized (toneLock) {
			if (toneGenerator == null) {
				try {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
				} catch (RuntimeException e) {
					Log.w(TAG, "Exception caught while creating local tone generator: " + e);
					toneGenerator = null;
				}
			}
		}

		// Fetched once and reused on later resumes.
		if (vibrator == null) {
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		}

		long t = System.currentTimeMillis() - currentTime;
		Log.d(TAG, "resume time : " + String.valueOf(t));
	}

	@Override
	public void onPause() {

		super.onPause();

		// The tone is stopped before the generator is released under the same lock. stopTone
		// checks for null under that lock, so it cannot reach a released generator.
		stopTone();

		synchronized (toneLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}

		// Emptied here; onResume queries the call log again.
		lastDialedNumber = "";

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Dropped with the views. loadContacts does nothing until onCreateView sets it again.
		activity = null;

	}

	private long[] vibratePattern = { 0, 10, 20, 30 };

	private Vibrator vibrator = null;

	/**
	 * Guards toneGenerator, which onResume creates, onPause releases and stopTone uses.
	 */
	private Object toneLock = new Object();

	private ToneGenerator toneGenerator;

	private void initViews(View view) {

		setHasOptionsMenu(false);

		countryCodeView = (TextView) view.findViewById(R.id.country_code);

		countryNameView = (TextView) view.findViewById(R.id.country_name);

		marginView = view.findViewById(R.id.margin);

		countrySelectorLayout = (RelativeLayout) view.findViewById(R.id.country_selector_layout);

		countryCodeLayout = (RelativeLayout) view.findViewById(R.id.country_code_layout);

		// Both the country name area and the code area open the country picker. Request code 1000
		// is matched in onActivityResult.
		View.OnClickListener countryListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), CountrySearchActivity.class);

				intent.putExtra("is_sinch", true);

				startActivityForResult(intent, 1000);

			}

		};

		countrySelectorLayout.setOnClickListener(countryListener);

		countryCodeLayout.setOnClickListener(countryListener);

		// Falls back to KR when no country is stored. The lookups below require
		// PhoneNumberTools.countries to hold an entry for the code.
		String countryIso = SpUtils.getStringOrDefault("user_country", "KR");
		selectedIso = countryIso;
		LinkedHashMap<String, PhoneNumberTools.CountryInfo> countries = PhoneNumberTools.countries;
		countryName = countries.get(countryIso).getName();
		countryNameView.setText(countryName);
		dialCode = countries.get(countryIso).getCountryCode();
		// Shown in the form (+82). The premium call handler later removes the parentheses.
		countryCodeView.setText("(+" + dialCode + ")");
		selectedDialCode = dialCode;

		zalraVelText = (TextView) view.findViewById(R.id.bridge_call_txt);

		// keypadLayoutIds and keypadTextIds are parallel arrays: index i names the same key in
		// both. The loop therefore pairs each button with its label view.
		for (int i = 0; i < keypadLayoutIds.length; i++) {
			keypadLayouts.put(keypadLayoutIds[i], (RelativeLayout) view.findViewById(keypadLayoutIds[i]));
			keypadLayouts.get(keypadLayoutIds[i]).setOnTouchListener(this);
			keypadLayouts.get(keypadLayoutIds[i]).setOnClickListener(this);
			keypadLayouts.get(keypadLayoutIds[i]).setOnLongClickListener(this);

			keypadTexts.put(keypadTextIds[i], (TextView) view.findViewById(keypadTextIds[i]));
		}

		view.findViewById(R.id.layout_keypad0).setOnLongClickListener(this);

		// Key labels follow the stored Korean keypad type, which defaults to chunjiin.
		updateKeyLabels(SpUtils.getStringOrDefault("keypad_korean", "chunjiin"));

		RelativeLayout oneFriend = (RelativeLayout) view.findViewById(R.id.layout_one_friend);
		oneFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Uses the number shown in the match panel. If that number begins with the typed
				// digits, the typed length is passed as skipCount, so bits saved by the last
				// search can drop records early. Otherwise a full search runs.
				String number = friendNumberText.getText().toString();

				String toSerach = PhoneNumberUtils.stripSeparators(numberInput.getText().toString());

				Log.d(TAG, "one_friend.setOnClickListener search");

				if(number.startsWith(toSerach)) {
					runSearch(number, true, toSerach.length());
				} else {
					runSearch(number, true, 0);
				}

				// Setting the text goes through the text watcher, which starts a search only while
				// suppressSearch is false.
				numberInput.setText(number);

				numberInput.setSelection(numberInput.getText().length());

			}

		});

		RelativeLayout searchBtn = (RelativeLayout) view.findViewById(R.id.layout_search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showSearchDialog();

				Log.d(TAG, "size : " + searchResults.size());

			}
		});

		friendInfoLayout = (LinearLayout) view.findViewById(R.id.layout_friend_info);

		friendAddLayout = (LinearLayout) view.findViewById(R.id.layout_friend_add);

		friendNameText = (TextView) view.findViewById(R.id.txt_info_name);

		friendNumberText = (TextView) view.findViewById(R.id.txt_info_number);

		friendIcon = (ImageView) view.findViewById(R.id.img_info_icon);

		searchCountText = (TextView) view.findViewById(R.id.txt_searched_num);

		friendAddButton = (RelativeLayout) view.findViewById(R.id.txt_friend_add);
		friendAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Separators such as hyphens are removed before the number goes to the system
				// screen for inserting a contact.
				String number = PhoneNumberUtils.stripSeparators(numberInput.getText().toString());

				startActivity(
						new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI).putExtra(ContactsContract.Intents.Insert.PHONE, number));

			}
		});

		bottomCallIcon = (ImageView) view.findViewById(R.id.img_bottom_call);

		bottomCallLayout = (RelativeLayout) view.findViewById(R.id.layout_bottom_call);
		bottomCallLayout.setOnTouchListener(this);

		bottomCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Free call. The contact cache supplies the name and ringtone; the no_name string
				// and "default" are used when the number is not cached.
				String originNumber = PhoneNumberUtils.stripSeparators(numberInput.getText().toString());

				if (originNumber.length() > 0) {

					String name = activity.getString(R.string.no_name);

					String ringtone = "default";

					CallRecord contact = ContactCache.getInstance().findContact(originNumber);

					if (contact != null) {

						name = contact.personName;

						ringtone = contact.ringtone;

					}

					CallUtils.placeFreeCall(activity, originNumber, name, ringtone);

					// Emptying the field and searching for the empty string hides the match panel,
					// because SearchTask.onPreExecute treats an empty query that way.
					numberInput.setText("");

					searchNumber("", false);

					contactFound = false;

					// Puts the bottom call button back to its default icon, label and hidden state
					// after 500 ms.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {

							bottomCallIcon.setImageResource(R.drawable.ic_defaultcall_n);
							zalraVelText.setText(getString(R.string.profile_detail_call));
							bottomCallLayout.setVisibility(View.GONE);

						}

					}, 500);

				} else { // 키패드 번호가 없을 경우

					// With nothing typed, the button refills the field with the last outgoing
					// number and searches it in full. When there is no such number, it does
					// nothing.
					if (lastDialedNumber == null || lastDialedNumber.equals("")) return;

					numberInput.setText(lastDialedNumber);

					numberInput.setSelection(numberInput.getText().length());

					runSearch(PhoneNumberUtils.stripSeparators(lastDialedNumber), true, 0);

				}
			}
		});

		final ImageView premiumCallImage = (ImageView) view.findViewById(R.id.premium_call_img);

		final TextView premiumCallTxt = (TextView) view.findViewById(R.id.premium_call_txt);

		premiumCallLayout = (RelativeLayout) view.findViewById(R.id.premium_call_layout);
		premiumCallLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Removes the carrier prefix and separators, then puts the code view text in front
				// and drops its parentheses. For example, (+82) with digits 1012345678 left after
				// stripping gives +821012345678.
				String originNumber = PhoneNumberTools.stripCarrierPrefix(PhoneNumberUtils.stripSeparators(numberInput.getText().toString()));

				String dialCode = countryCodeView.getText().toString();

				String standardNumber = dialCode != null ? dialCode + originNumber : originNumber;
				standardNumber = standardNumber.replace("(", "");
				standardNumber = standardNumber.replace(")", "");
				// numberTxt starts as the same combined string. It ends up as the form used for
				// the contact lookup, and it is passed to placePremiumCall next to standardNumber.
				String numberTxt = standardNumber;

				if (originNumber.length() > 0) {

					// Taken when the combined string starts with +. The other branch covers, for
					// example, a code view that backspace has emptied.
					if (standardNumber.charAt(0) == '+') {

						// Korean numbers, recognised by a +82 prefix on the combined string, are
						// formatted to E.164 with the kr region. numberTxt becomes the display
						// form of the local digits, which is then used for the contact lookup.
						if (dialCode.equalsIgnoreCase("+82") || numberTxt.startsWith("+82")) { // 한국번호일경우

							standardNumber = PhoneNumberTools.formatWithLibrary(numberTxt, "kr", PhoneNumberUtil.PhoneNumberFormat.E164,
									"KeypadFragment 411");

							String rawNumber = PhoneNumberTools.formatDisplayNumber(originNumber);

							numberTxt = rawNumber;

						}

					} else { // 국가번호 없을경우

						// The user's stored calling code is put in front only when
						// toInternationalNumber returns null. In that case numberTxt becomes the
						// local display form for KR users and the full + form for others.
						// Otherwise both strings stay as they were.
						if (PhoneNumberTools.toInternationalNumber(numberTxt) == null) {
							String userCountry = SpUtils.getStringOrDefault("user_country", "");

							String countryCode = PhoneNumberTools.getCountryInfo(userCountry).getCountryCode();

							standardNumber = "+" + countryCode + originNumber;

							if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {

								String rawNumber = PhoneNumberTools.formatDisplayNumber(originNumber);

								numberTxt = rawNumber;

							} else {

								numberTxt = standardNumber;

							}

						}

					}

					Log.d(TAG, "standardNumber: " + standardNumber);
					Log.d(TAG, "numberTxt: " + numberTxt);

					// The name comes from the contact cache, looked up by numberTxt. Without a
					// hit, the number formatted in international style for the user's country is
					// used as the name.
					String name = null;

					ChatMessage contact = ContactCache.getInstance().findContact(numberTxt);

					if (contact != null) {
						name = contact.personName;
					}

					if (name == null)
						name = PhoneNumberTools.formatWithLibrary(standardNumber,
								SpUtils.getString2("user_country"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL,
								"KeypadFragment 446");

					// Plus signs are normalised only after the name lookup, just before the call
					// is placed.
					standardNumber = PhoneNumberTools.normalizePlusSign(standardNumber);

					numberTxt = PhoneNumberTools.normalizePlusSign(numberTxt);

					Log.d(TAG, "standardNumber: " + standardNumber);
					Log.d(TAG, "numberTxt: " + numberTxt);
					Log.d(TAG, "name: " + name);
					PremiumCallManager.placePremiumCall(standardNumber, name, numberTxt, getActivity());

				} else { // 키패드 번호가 없을 경우

					// Same fallback as the free-call button: refill with the last outgoing number,
					// or do nothing.
					if (StringUtils.isEmptyOrNull(lastDialedNumber) || lastDialedNumber.equals("")) return;

					numberInput.setText(lastDialedNumber);

					numberInput.setSelection(numberInput.getText().length());

					runSearch(PhoneNumberUtils.stripSeparators(lastDialedNumber), true, 0);

				}

			}

		});

		// Brought to the front so it stays above overlapping views and receives touches.
		backButtonLayout = (RelativeLayout) view.findViewById(R.id.back_btn_layout);
		backButtonLayout.setOnTouchListener(this);
		backButtonLayout.setOnClickListener(this);
		backButtonLayout.setOnLongClickListener(this);
		backButtonLayout.bringToFront();

		numberInput = (EditText) view.findViewById(R.id.et_number);
		// The cursor stays hidden until the user touches the field or presses a key.
		numberInput.setCursorVisible(false);
		numberInput.setOnLongClickListener(this);
		numberInput.setHorizontalScrollBarEnabled(true);

		numberInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Running the field's own handler first moves the cursor to the touch point before
				// the keyboard is hidden.
				v.onTouchEvent(event);         // Call native handler

				// keep the soft keyboard hidden while the cursor is shown
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

				if (imm != null) {

					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				}

				numberInput.setCursorVisible(true);

				return true; // Consume touch event
			}
		});

		numberInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// At most one search runs per key press; see suppressSearch.
				if (!suppressSearch) {

					String number = PhoneNumberUtils.stripSeparators(s.toString());

					// The cursor index counts the hyphens added by formatting, but the query has
					// its separators removed. The hyphens before the cursor are therefore taken
					// off.
					int start = numberInput.getSelectionStart();

					// With a limit of -1 split keeps trailing empty strings, so this is the
					// count of hyphens before the cursor plus one. Example: "010-12" gives 2.
					int cntHyphen = s.toString().substring(0, Math.max(start, 0)).split("-", -1).length;

					// For "010-12" with the cursor at 6, this gives 6 - 2 + 1 = 5, which is the
					// number of digits before the cursor.
					int cursorStart = start - cntHyphen + 1;

					Log.d(TAG, "et_number.addTextChangedListener search " + number + ", start " + cursorStart);

					// A query no longer than the last one, as after a delete, searches with
					// reverse false and skipCount at the cursor. A longer query, as after typing,
					// uses reverse true and one less.
					if (lastQuery != null && number.length() <= lastQuery.length()) {

						runSearch(number, false, cursorStart);

					} else {

						runSearch(number, true, cursorStart - 1);

					}

					suppressSearch = true;

				}

			}

		});

	}

	/**
	 * Returns without effect when tones are off or no generator exists. The lock keeps it from
	 * running while onPause releases the generator.
	 */
	private void stopTone() {

		if (!toneEnabled) return;

		synchronized (toneLock) {

			if (toneGenerator == null) {
				return;
			}

			toneGenerator.stopTone();

		}

	}

	/**
	 * Shared touch handler for the keys, the back button and the bottom call button. It records
	 * when and where the first finger went down, and clears that on up or cancel. A move after at
	 * least touchHoldMillis that stays within 10 pixels of the start only logs and resets.
	 * Returning false lets the view still deliver its click and long-click callbacks.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the first pointer is recorded; -1 means no touch is in progress.
				if (touchStartTime == -1) {
					touchStartTime = System.currentTimeMillis();
					touchStartX = event.getX();
					touchStartY = event.getY();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touchStartTime = -1;
				touchMoved = false;

				break;
			case MotionEvent.ACTION_MOVE:
				touchMoved = true;

				if ((touchStartTime != -1) && (System.currentTimeMillis() - touchStartTime >= touchHoldMillis)) {

					float dX = Math.abs(touchStartX - event.getX());
					float dY = Math.abs(touchStartY - event.getY());

					if ((dX < 10) && (dY < 10)) {

						Log.d(TAG, "this is dial touch");
						touchStartTime = -1;
						touchMoved = false;
					}
				}

				break;
			default:
				break;
		}

		return false;
	}

	private boolean touchMoved = false;

	private long touchStartTime = -1;

	private float touchStartX = -1;

	private float touchStartY = -1;

	/**
	 * Minimum hold, in milliseconds, before a move that stays near the start is logged as a dial
	 * touch in onTouch.
	 */
	private long touchHoldMillis = 50;

	/**
	 * Order is 1 to 9, star, 0, sharp. The same index is used in keypadTextIds and in the label
	 * arrays of KoreanKeypadUtils.
	 */
	private int[] keypadLayoutIds = new int[] {

	R.id.layout_keypad1,

	R.id.layout_keypad2,

	R.id.layout_keypad3,

	R.id.layout_keypad4,

	R.id.layout_keypad5,

	R.id.layout_keypad6,

	R.id.layout_keypad7,

	R.id.layout_keypad8,

	R.id.layout_keypad9,

	R.id.layout_keypad_star,

	R.id.layout_keypad0,

	R.id.layout_keypad_sharp

	};

	private int[] keypadTextIds = new int[] {

	R.id.txt_1_ko,

	R.id.txt_2_ko,

	R.id.txt_3_ko,

	R.id.txt_4_ko,

	R.id.txt_5_ko,

	R.id.txt_6_ko,

	R.id.txt_7_ko,

	R.id.txt_8_ko,

	R.id.txt_9_ko,

	R.id.txt_star_ko,

	R.id.txt_0_ko,

	R.id.txt_sharp_ko

	};

	/**
	 * Both maps are keyed by view id and filled in initViews.
	 */
	private SparseArray<RelativeLayout> keypadLayouts = new SparseArray<RelativeLayout>();

	private SparseArray<TextView> keypadTexts = new SparseArray<TextView>();

	/**
	 * Sends the key code to the number field as a down event, so the field's own key handling
	 * inserts or deletes at the cursor. The exception is delete on an empty field: the last
	 * character of the country code text is dropped instead. For example, (+82) loses its closing
	 * parenthesis. The name then switches to the select-country prompt and countryCleared is set.
	 */
	private void pressKey(int key) {

		if (numberInput.length() == 0 && key == KeyEvent.KEYCODE_DEL) {
			String iso = countryCodeView.getText().toString();
			int length = iso.length();
			if (length > 0) {
				countryCodeView.setText(iso.substring(0, length - 1));
				countryNameView.setText(app.getApplicationContext().getResources().getString(R.string.fragment_keypad_select_country));
				marginView.setVisibility(View.GONE);
				countryCodeView.setTextColor(getResources().getColor(android.R.color.black));
				countryCleared = true;
			}
		} else {

			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, key);

			numberInput.onKeyDown(key, event);

			numberInput.setCursorVisible(true);
		}

	}

	@Override
	public void onClick(View view) {

		// Cleared on every tap so that the text change caused by this key press runs one search.
		suppressSearch = false;

		int id = view.getId();

		if (id == R.id.layout_keypad1) {

			pressKey(KeyEvent.KEYCODE_1);

		} else if (id == R.id.layout_keypad2) {

			pressKey(KeyEvent.KEYCODE_2);

		} else if (id == R.id.layout_keypad3) {

			pressKey(KeyEvent.KEYCODE_3);

		} else if (id == R.id.layout_keypad4) {

			pressKey(KeyEvent.KEYCODE_4);

		} else if (id == R.id.layout_keypad5) {

			pressKey(KeyEvent.KEYCODE_5);

		} else if (id == R.id.layout_keypad6) {

			pressKey(KeyEvent.KEYCODE_6);

		} else if (id == R.id.layout_keypad7) {

			pressKey(KeyEvent.KEYCODE_7);

		} else if (id == R.id.layout_keypad8) {

			pressKey(KeyEvent.KEYCODE_8);

		} else if (id == R.id.layout_keypad9) {

			pressKey(KeyEvent.KEYCODE_9);

		} else if (id == R.id.layout_keypad_star) {

			pressKey(KeyEvent.KEYCODE_STAR);

		} else if (id == R.id.layout_keypad0) {

			pressKey(KeyEvent.KEYCODE_0);

		} else if (id == R.id.layout_keypad_sharp) {

			pressKey(KeyEvent.KEYCODE_POUND);

		} else if (id == R.id.back_btn_layout) {
			// With the cursor at position 0, backspace edits the country code instead of the
			// number. Surrounding parentheses are removed first and then the last character is
			// dropped, so (+82) becomes +8. countryDeleted is set so that a later country choice
			// moves the remainder into the number. The code view is hidden once it is empty.
			backPressed = true;
			numberInput.setCursorVisible(true);
			if (numberInput.getSelectionStart() == 0) { // 커서가 number input의 맨 앞에 있을 때
				String iso = countryCodeView.getText().toString();
				if (iso == null || iso.equalsIgnoreCase("")) {
					return;
				} else {
					int cursorStart = iso.length();
					if (iso.endsWith(")")) {
						iso = iso.substring(1, cursorStart - 1);
						cursorStart = iso.length();
					}

					if (cursorStart > 0) {
						countryDeleted = true;
						countryCodeView.setText(iso.substring(0, cursorStart - 1));
						countryNameView.setText(app.getApplicationContext().getResources().getString(R.string.fragment_keypad_select_country));
						marginView.setVisibility(View.GONE);
						countryCodeView.setTextColor(getResources().getColor(android.R.color.black));
						countryCleared = true;
						if (countryCodeView.getText().toString().length() == 0) {
							countryCodeView.setVisibility(View.GONE);
						}
					}
				}
			} else { // 그 외
				pressKey(KeyEvent.KEYCODE_DEL);
			}
		}

	}

	/**
	 * Query of the most recently started search, set in SearchTask.onPreExecute. runSearch skips a
	 * request for the same query, and the text watcher compares lengths with it to tell typing
	 * from deleting.
	 */
	String lastQuery = null;

	/**
	 * Searches contacts for query on a background thread; runSearch sets query, reverse and
	 * skipCount before execute. Each record's dialCount works as a bit mask. A match sets every
	 * bit and a miss every bit but bit 0. A later search with a non-zero skipCount tests one bit
	 * to drop records without running the pattern.
	 */
	class SearchTask extends AsyncTask<Void, Void, Void> {

		String query;

		boolean reverse;

		int skipCount;

		long startTime;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			lastQuery = query;

			// An empty query hides both panels and cancels the task. AsyncTask then calls
			// onCancelled instead of onPostExecute, so showResults does not run.
			if (query.equals("")) {

				friendInfoLayout.setVisibility(View.GONE);

				friendAddLayout.setVisibility(View.INVISIBLE);

				cancel(true);
			}

			startTime = System.currentTimeMillis();

		}

		@Override
		protected Void doInBackground(Void... params) {

			Log.d(TAG, "search : " + query + "," + reverse + "," + skipCount);

			// A negative skipCount, such as cursorStart - 1 at position 0, becomes 0, which turns
			// the bit filter off.
			if (skipCount < 0) {

				skipCount = 0;

			}

			// The stored keypad type decides how digits map to Korean letters. Only naratgul first
			// rewrites the query with resolveJamoKeys, and unknown types fall back to type 0.
			String keypad_korean = SpUtils.getStringOrDefault("keypad_korean", "chunjiin");

			Log.d(TAG, "current keypad type : " + keypad_korean);

			int keypadType = 0;

			if ("chunjiin".equals(keypad_korean)) {

				keypadType = 0;

			} else if ("naratgul".equals(keypad_korean)) {

				keypadType = 1;

				query = KoreanKeypadUtils.resolveJamoKeys(query);

			} else if ("vega".equals(keypad_korean)) {

				keypadType = 2;

			}

			// toSearchPattern turns the digit query into a regular expression for the chosen type,
			// which is then matched against each record's hashedId.
			String regex = KoreanKeypadUtils.toSearchPattern(query, keypadType);

			Log.d(TAG, "regex : " + regex);

			// searchResults is cleared and refilled on this background thread, and the same list
			// backs the dialog adapter.
			searchResults.clear();

			Pattern pattern = Pattern.compile(regex);

			int cnt = 0;

			int length = query.length();

			for (int i = 0; i < contacts.size(); i++) {

				CallRecord record = contacts.get(i);

				// Records for which neither isMissed nor isIncoming holds are skipped before any
				// matching.
				if (!record.isMissed() && !record.isIncoming()) continue;

				boolean isMatched = false;

				// filter from saved array...
				if (skipCount != 0) {

					// Shift binds more loosely than + and -, so the bit tested is length -
					// skipCount + 1, or - 1 when reverse. For example, length 4 with skipCount 3
					// and reverse true tests bit 0. A miss in the previous search left that bit
					// clear, so the record is dropped. A dropped record's mask is shifted right by
					// the tested position and back left by length - skipCount.
					if (((record.dialCount >> length - skipCount + (reverse ? -1 : 1)) & 0x1) == 0) {

						record.dialCount = (record.dialCount >> length - skipCount + (reverse ? -1 : 1)) << (length - skipCount);

						continue;
					}
				}

				Matcher matcher = pattern.matcher(record.hashedId); // search by hashed ID

				if (matcher.find()) {

					isMatched = true;

					// set matched
					String foundKeypad = matcher.group();

					// retryCount holds where the match starts in hashedId and failCount where it
					// ends. A match of length 2 found at index 3 gives 3 and 5, and showResults
					// uses them as the highlight range.
					record.retryCount = record.hashedId.indexOf(foundKeypad);

					record.failCount = record.retryCount + foundKeypad.length();

				} else {

					// reset from previous matched...
					record.failCount = -1;

					record.retryCount = -1;

				}

				// A record also counts as a match when its number contains the query as plain
				// digits.
				if (isMatched || record.number.contains(query)) {

					isMatched = true;

					// In Java, -1 shifted right stays -1, so a match sets every bit of the mask
					// and the bit test above never drops it.
					record.dialCount = -1 >> -length;

					searchResults.add(record);

					// add matched query...
					record.extraInfo = query;

				} else {

					// -1 >> (1 - length) is still -1, and the left shift by one clears only bit 0,
					// giving -2. That clear bit is what the test above finds for a record that
					// missed.
					record.dialCount = ((-1) >> (1 - length)) << 1; // indicate not a matched

				}

				// Counts only the records actually tested, not those dropped above; the count is
				// only logged.
				cnt++;

			}

			Log.d(TAG, "searched cnt : " + cnt);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			showResults(result);

		}

		/**
		 * Runs on the main thread. The first result fills the match panel with its name and
		 * number, with the matched part in bold orange; with no results, the add-contact panel
		 * shows instead. The free-call button is then set from the cache entry for the query, and
		 * the list is sorted and counted. Sorting comes after the panel is filled, so the panel
		 * shows the first match in contacts order while the dialog lists sorted entries.
		 */
		protected void showResults(Void result) {

			if (searchResults.size() > 0) {

				int start = searchResults.get(0).retryCount;

				int end = searchResults.get(0).failCount;

				friendInfoLayout.setVisibility(View.VISIBLE);

				friendAddLayout.setVisibility(View.GONE);

				matchedName = searchResults.get(0).personName;

				friendNameText.setText(matchedName);

				friendNumberText.setText(searchResults.get(0).number);

				// A retryCount of -1 means the pattern did not match, so the match came from the
				// number and the name gets no highlight.
				if (start > -1) {

					SpannableStringBuilder builder = new SpannableStringBuilder(searchResults.get(0).personName);

					builder.setSpan(new ForegroundColorSpan(Color.parseColor(getString(R.color.orange))), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// matchedName keeps the plain text; only the view gets the span.
					matchedName = builder.toString();

					friendNameText.setText(builder);

				}

				// 전화번호 부분 색깔 변경하기
				int nstart = searchResults.get(0).number.indexOf(query);
				Log.d(TAG, nstart + "");

				// Highlights the query inside the number. For example, query 1234 in 01012345678
				// spans 3 to 7.
				if (nstart > -1) {

					SpannableStringBuilder builder = new SpannableStringBuilder(searchResults.get(0).number);

					builder.setSpan(new ForegroundColorSpan(Color.parseColor(getString(R.color.orange))), nstart, nstart + query.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), nstart, nstart + query.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					friendNumberText.setText(builder);

				}

				// ApiClient loads the picture for this number into friendIcon.
				ApiClient.loadUserImageView(searchResults.get(0).number, friendIcon, 4);

			} else {

				friendAddLayout.setVisibility(View.VISIBLE);

				friendInfoLayout.setVisibility(View.GONE);

			}

			// The free-call button needs an exact cache hit for the query with a memo other than
			// the empty string. When bit value 2 of stateFlags is set, only the icon changes.
			// Otherwise the label switches to the free-call text and the button is shown.
			CallRecord callRecord = ContactCache.getInstance().findContact(query);

			if (callRecord != null && !"".equals(callRecord.memo)) {

				if ((callRecord.stateFlags & 2) != 0) {
					bottomCallIcon.setImageResource(R.drawable.ic_freecall_n);
				} else {
					bottomCallIcon.setImageResource(R.drawable.ic_freecall_n);
					zalraVelText.setText(getString(R.string.fragment_setting_free_call));
					bottomCallLayout.setVisibility(View.VISIBLE);
				}

				contactFound = true;

			} else {

				bottomCallIcon.setImageResource(R.drawable.ic_defaultcall_n);

				contactFound = false;

				zalraVelText.setText(getString(R.string.profile_detail_call));
				bottomCallLayout.setVisibility(View.GONE);

			}

			Comparator<CallRecord> comparator = new NameComparator();

			Collections.sort(searchResults, comparator);

			searchCountText.setText(searchResults.size() + "");

			long t = System.currentTimeMillis() - startTime;
			Log.d(TAG, "search time : " + String.valueOf(t) + "ms");

			// Cleared so runSearch sees no pending task; a cancelled task never gets here.
			searchTask = null;

		}

	}

	/**
	 * Counts the digits after a long press; four or fewer only logs a message.
	 */
	private void checkShortNumber() {

		int length = PhoneNumberUtils.stripSeparators(numberInput.getText().toString()).length();

		if (length <= 4) {

			Log.d(TAG, "단축 번호로 연결");

		}

	}

	/**
	 * A long press on a digit enters that digit, because Android skips the click after a long
	 * click that returns true. Star on an empty field switches the ringer between vibrate and
	 * normal, with a toast. 0 enters + only while the country code text is empty. Back deletes
	 * everything before the cursor and clears the country code. On the number field it returns
	 * false so the default long-press handling runs.
	 */
	@Override
	public boolean onLongClick(View v) {

		int id = v.getId();

		if (id == R.id.layout_keypad1) {

			pressKey(KeyEvent.KEYCODE_1);

			checkShortNumber();

		} else if (id == R.id.layout_keypad2) {

			pressKey(KeyEvent.KEYCODE_2);

			checkShortNumber();

		} else if (id == R.id.layout_keypad3) {

			pressKey(KeyEvent.KEYCODE_3);

			checkShortNumber();

		} else if (id == R.id.layout_keypad4) {

			pressKey(KeyEvent.KEYCODE_4);

			checkShortNumber();

		} else if (id == R.id.layout_keypad5) {

			pressKey(KeyEvent.KEYCODE_5);

			checkShortNumber();

		} else if (id == R.id.layout_keypad6) {

			pressKey(KeyEvent.KEYCODE_6);

			checkShortNumber();

		} else if (id == R.id.layout_keypad7) {

			pressKey(KeyEvent.KEYCODE_7);

			checkShortNumber();

		} else if (id == R.id.layout_keypad8) {

			pressKey(KeyEvent.KEYCODE_8);

			checkShortNumber();

		} else if (id == R.id.layout_keypad9) {

			pressKey(KeyEvent.KEYCODE_9);

			checkShortNumber();

		} else if (id == R.id.layout_keypad_star) {

			if (numberInput.length() == 0) {

				AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

				if (AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode()) {

					Toast.makeText(activity, R.string.fragment_keypad_unset_manner_mode, Toast.LENGTH_SHORT).show();

					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

				} else {

					Toast.makeText(activity, R.string.fragment_keypad_set_manner_mode, Toast.LENGTH_SHORT).show();

					audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

				}

			} else {

				pressKey(KeyEvent.KEYCODE_STAR);

			}

			return true;

		} else if (id == R.id.layout_keypad0) {

			String iso = countryCodeView.getText().toString();
			if (iso == null || iso.equalsIgnoreCase("")) {
				pressKey(KeyEvent.KEYCODE_PLUS);

				checkShortNumber();

				stopTone();

			}

			return true;

		} else if (id == R.id.layout_keypad_sharp) {

			pressKey(KeyEvent.KEYCODE_POUND);

		} else if (id == R.id.back_btn_layout) {

			marginView.setVisibility(View.GONE);
			countrySelectorLayout.setVisibility(View.VISIBLE);

			int start = numberInput.getSelectionStart();

			int end = numberInput.getSelectionEnd();

			// With no selection the range becomes 0 to the cursor, so everything before the cursor
			// is removed. For example, 010-1234 with the cursor at 4 leaves 1234.
			if (start == end) start = 0;

			Editable mEditable = numberInput.getText();

			mEditable.delete(start, end);

			String number = mEditable.toString();

			number = PhoneNumberTools.formatDisplayNumber(number);

			numberInput.setText(number);

			bottomCallIcon.setImageResource(R.drawable.ic_defaultcall_n);

			contactFound = false;

			zalraVelText.setText(getString(R.string.profile_detail_call));
			bottomCallLayout.setVisibility(View.GONE);

			// The country code text is emptied too, which lets a later long press on 0 type a plus
			// sign.
			countryCodeView.setText("");
			countryNameView.setText(app.getApplicationContext().getResources().getString(R.string.fragment_keypad_select_country));

		} else if (id == R.id.et_number) {

			numberInput.setCursorVisible(true);

			return false;

		}

		return true;

	}

	/**
	 * skipCount is the query length, or one less when reverse. For example, 0101 gives 4, or 3
	 * when reverse.
	 */
	public void searchNumber(String numberTxt, boolean reverse) {

		runSearch(numberTxt, reverse, numberTxt.length() - ((reverse) ? 1 : 0));

	}

	private SearchTask searchTask;

	/**
	 * Starts a SearchTask unless the query equals lastQuery. A task still running is cancelled
	 * first, so only the newest search reaches showResults.
	 */
	public void runSearch(String query, boolean reverse, int skipCount) {

		if (query != null && query.equals(lastQuery)) return; // search ran already...

		if (searchTask != null) searchTask.cancel(true);

		searchTask = new SearchTask();

		searchTask.query = query;

		searchTask.reverse = reverse;

		searchTask.skipCount = skipCount;

		searchTask.execute();

	}

	/**
	 * Orders contacts by getDisplayTitle, comparing upper-cased characters one at a time. At the
	 * first differing character, one at or above HANGUL_BASE sorts before one below it, and two on
	 * the same side keep code order. So 가 comes before A, because 'A' is below 44032 and 가 is not.
	 * When one name is a prefix of the other, the shorter one comes first.
	 */
	class NameComparator implements Comparator {

		/**
		 * 44032 is U+AC00, the first code point of the Unicode Hangul Syllables block.
		 */
		public final int HANGUL_BASE = 44032;

		// this comparator lists Korean entries before other characters
		@Override
		public int compare(Object obj1, Object obj2) {

			return compareContacts((CallRecord) obj1, (CallRecord) obj2);

		}

		public int compareContacts(CallRecord con1, CallRecord con2) {

			return compareNames(con1.getDisplayTitle(), con2.getDisplayTitle());

		}

		public int compareNames(String name1, String name2) {

			// Upper-casing makes a and A compare equal.
			for (int i = 0; i < Math.min(name1.length(), name2.length()); i++) {

				char ch1 = name1.toUpperCase().charAt(i);

				char ch2 = name2.toUpperCase().charAt(i);

				if (ch1 == ch2) {

					continue;
				}

				if (ch1 < ch2) {

					// Here ch1 < ch2: ch1 goes first unless only ch2 is Hangul, in which case ch2
					// goes first.
					return (ch1 < HANGUL_BASE && ch2 >= HANGUL_BASE) ? 1 : -1;

				}

				// Here ch1 > ch2: ch2 goes first unless only ch1 is Hangul.
				return (ch2 < HANGUL_BASE && ch1 >= HANGUL_BASE) ? -1 : 1;

			}

			return name1.length() < name2.length() ? -1 : name1.length() > name2.length() ? 1 : 0;

		}

	}

	/**
	 * The keypad type dialog lists naratgul, chunjiin and vega in that order, so keys[which] is
	 * the value to store. An unknown stored type preselects chunjiin. Choosing an item saves it. A
	 * changed type also relabels the keys and asks for a search with skipCount 0, which tests no
	 * saved bits.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.menu_keypad_type:
			String type = SpUtils.getStringOrDefault("keypad_korean", "chunjiin");

			final String current = type;

			final CharSequence[] items = { "나랏글", "천지인", "스카이한글" };

			final String[] keys = { "naratgul", "chunjiin", "vega" };

			int index = 0;

			if ("naratgul".equals(type)) {

				index = 0;

			} else if ("chunjiin".equals(type)) {

				index = 1;

			} else if ("vega".equals(type)) {

				index = 2;

			} else {

				index = 1;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setTitle(getString(R.string.fragment_keypad_setting));

			builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Toast.makeText(activity,
							String.format(KeypadFragment.this.getString(R.string.fragment_keypad_setting_toast), items[which]),
							Toast.LENGTH_SHORT).show();

					SpUtils.putString2("keypad_korean", keys[which]);

					String now = keys[which];

					if (!now.equals(current)) {

						updateKeyLabels(now);

						String number = PhoneNumberUtils.stripSeparators(numberInput.getText().toString());

						Log.d(TAG, "onOptionsItemSelected search");

						runSearch(number, true, 0);

					}
					dialog.dismiss();

				}

			});

			AlertDialog alert = builder.create();

			alert.show();

			break;

		// Pause and wait insert the dialer pause (,) and wait (;) characters at the cursor.
		case R.id.menu_keypad_pause:

			insertPauseOrWait(PhoneNumberUtils.PAUSE);

			break;
		case R.id.menu_keypad_wait:

			insertPauseOrWait(PhoneNumberUtils.WAIT);

			break;

		default:

			return super.onOptionsItemSelected(item);
		}
		return true;

	}

	/**
	 * The keypad type item is removed for non-Korean locales, where the keys show no Korean
	 * labels.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.fragment_keypad, menu);

		if (!getResources().getConfiguration().locale.getLanguage().equals("ko")) {

			menu.removeItem(R.id.menu_keypad_type);

		}

		super.onCreateOptionsMenu(menu, inflater);

	}

	/**
	 * For a Korean locale, each label gets the entry at the same index from the array for the
	 * given type; an unknown type leaves the labels unchanged. Other locales hide every label.
	 */
	private void updateKeyLabels(String type) {

		String lang = getResources().getConfiguration().locale.getLanguage();

		Log.d(TAG, "Language = " + lang);

		for (int i = 0; i < keypadTextIds.length; i++) {

			if ("ko".equals(lang)) {

				if ("chunjiin".equals(type)) {

					keypadTexts.get(keypadTextIds[i]).setText(KoreanKeypadUtils.KEYPAD_JAMO_PRIMARY[i]);

				} else if ("naratgul".equals(type)) {

					keypadTexts.get(keypadTextIds[i]).setText(KoreanKeypadUtils.KEYPAD_JAMO_TERTIARY[i]);

				} else if ("vega".equals(type)) {

					keypadTexts.get(keypadTextIds[i]).setText(KoreanKeypadUtils.KEYPAD_JAMO_QUATERNARY[i]);

				}

			} else {

				keypadTexts.get(keypadTextIds[i]).setVisibility(View.INVISIBLE);

			}

		}

	}

	/**
	 * Replaces the selection with c, or inserts c at the cursor. With no selection (start -1), c
	 * goes at the end of the text. canInsertSymbol decides first and can refuse the insert. After
	 * replacing a range, the cursor is placed just after c; for a plain insert the selection is
	 * left to the editor.
	 */
	private void insertPauseOrWait(char c) {

		if (!(c == PhoneNumberUtils.WAIT || c == PhoneNumberUtils.PAUSE)) return;

		int selectionStart;

		int selectionEnd;

		selectionStart = numberInput.getSelectionStart();

		selectionEnd = numberInput.getSelectionEnd();

		int min = Math.min(selectionStart, selectionEnd);

		int max = Math.max(selectionStart, selectionEnd);

		if (min == -1) {

			min = max = numberInput.length();

		}

		Editable number = numberInput.getText();

		if (!canInsertSymbol(number, min, max, c)) return;

		number.replace(min, max, Character.toString(c));

		if (min != max) {

			numberInput.setSelection(min + 1);

		}

	}

	/**
	 * Returns true only for ',' or ';' with a range inside the text that does not start at 0. For
	 * ';', the character before start and the character at end must not be ';'. For example, in
	 * 123; with the cursor at 4, a wait is refused and a pause is accepted.
	 */
	static boolean canInsertSymbol(CharSequence number, int start, int end, char symbol) {

		// a wait character is not inserted next to another wait character
		return (symbol == ';' || symbol == ',') &&
				// bound check...
		start != -1 && end >= start && start <= number.length() && end <= number.length() &&

		start != 0 &&

		// not a duplicate of the former...
		(symbol != ';' || (number.charAt(start - 1) != ';' &&

		// ...nor of the latter
		(!(number.length() > end) || !(number.charAt(end) == ';'))));

	}

	/**
	 * Built with the looper of the thread that constructs the fragment; used to show the search
	 * dialog after a delay.
	 */
	Handler handler3 = new Handler();

	RelativeLayout backButtonLayout;

	LinearLayout friendInfoLayout;

	LinearLayout friendAddLayout;

	TextView searchCountText;

	RelativeLayout friendAddButton;

	ImageView bottomCallIcon;

	RelativeLayout bottomCallLayout;

	RelativeLayout premiumCallLayout;

	/**
	 * Shows searchResults in a dialog sized from the visible display frame. The width is 80
	 * percent; the height is 60 percent when the frame is at least 1280 pixels tall and 70 percent
	 * otherwise. A 1080 by 1920 frame gives 864 by 1152. Tapping an entry copies it into the panel
	 * and the field, closes the dialog and searches the number in full. The dialog appears 200 ms
	 * after setup.
	 */
	public void showSearchDialog() {

		final Rect rect = new Rect();

		final Dialog dialog = new Dialog(activity);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = dialog.getWindow();

		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

		layoutParams.copyFrom(window.getAttributes());

		if (rect.height() >= 1280) {

			layoutParams.width = (int) ((float) rect.width() * 0.8f);

			layoutParams.height = (int) ((float) rect.height() * 0.6f);

		} else if (rect.height() < 1280) {

			layoutParams.width = (int) ((float) rect.width() * 0.8f);

			layoutParams.height = (int) ((float) rect.height() * 0.7f);

		}

		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) layoutParams);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_keypad, null);

		ListView searchedListView = (ListView) view.findViewById(R.id.searched_friend_list);

		RelativeLayout layoutCancel = (RelativeLayout) view.findViewById(R.id.layout_cancel);

		TextView searchedCount = (TextView) view.findViewById(R.id.txt_setting_title_personal);

		searchedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CallRecord call = (CallRecord) parent.getAdapter().getItem(position);

				friendNameText.setText(call.personName);

				matchedName = call.personName;

				friendNumberText.setText(call.number);

				numberInput.setText(call.number);

				ApiClient.loadUserImageView(call.number, friendIcon, 4);

				dialog.dismiss();

				Log.d(TAG, "searched_friend_list.setOnItemClickListener search");

				runSearch(call.number, true, 0);

				int mlength = numberInput.length();

				numberInput.setCursorVisible(true);

				Selection.setSelection(numberInput.getText(), mlength); // see cursor

			}
		});

		layoutCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}

		});

		// The adapter gets the searchResults list itself, so later searches change what it holds.
		friendAdapter = new KeypadAdapter(activity, R.layout.row_keypad_item, searchResults);

		searchedListView.setAdapter(friendAdapter);

		friendAdapter.notifyDataSetChanged();

		searchedCount.setText(String.format(getString(R.string.fragment_keypad_searched_friend), searchResults.size()));

		dialog.setCancelable(true);

		dialog.setContentView(view);

		handler3.postDelayed(new Runnable() {

			@Override
			public void run() {

				dialog.show();

			}

		}, 200);

	}

	KeypadAdapter friendAdapter;

	FragmentActivity activity;

	EditText numberInput;

	TextView friendNameText;

	TextView friendNumberText;

	ImageView friendIcon;

	/**
	 * Working list of cached contacts that SearchTask scans.
	 */
	ArrayList<CallRecord> contacts = new ArrayList<CallRecord>();

	ArrayList<CallRecord> searchResults = null;

	/**
	 * Rebuilds contacts from ContactCache and zeroes each dialCount so that no bits remain from
	 * earlier searches. Returns at once when activity is null, that is, before onCreateView or
	 * after onDestroyView.
	 */
	public void loadContacts(Context context) {

		if (activity == null) return;

		List<ChatMessage> saved = ContactCache.getInstance().getContacts();

		if (contacts == null) {

			contacts = new ArrayList<CallRecord>();

		} else {

			contacts.clear();

		}

		for (ChatMessage item : saved) {

			contacts.add(item);

			item.dialCount = 0;

		}

	}

	private String lastDialedNumber = "";

	/**
	 * Reads the newest outgoing call (type 2 is CallLog.Calls.OUTGOING_TYPE) by adding limit 1 to
	 * the sort order. The number is then normalised and formatted in national style for the user's
	 * country. Any exception leaves the value empty, and the cursor is closed in every case.
	 */
	private void loadLastDialedNumber() {

		Cursor c = null;

		lastDialedNumber = "";

		try {

			c = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "type = ?", new String[] { "2" }, CallLog.Calls.DATE + " DESC limit 1" );

			if (c != null && c.moveToNext()) {

				lastDialedNumber = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
				lastDialedNumber = PhoneNumberTools.normalizeForUser(lastDialedNumber);
				lastDialedNumber = PhoneNumberTools.formatWithLibrary(lastDialedNumber,
						SpUtils.getString2("user_country"), PhoneNumberUtil.PhoneNumberFormat.NATIONAL,
						"KeypadFragment 1163");

			}

		} catch (Exception e) {

		} finally {

			if (c != null) {

				c.close();
				c = null;

			}

		}

	}



	/**
	 * Handles the country picker result for request 1000, reading the country, plus_code and code
	 * extras. If backspace trimmed the code, the digits left in it, without the leading +, go in
	 * front of the number; a code cut down to +8 adds 8. The new code is then shown in
	 * parentheses, the static selection is updated, and the code view, name and margin reappear.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case 1000:

				if (resultCode == Activity.RESULT_OK && data != null) {

					String country = data.getStringExtra("country");

					String dialCode = data.getStringExtra("plus_code");

					String iso = data.getStringExtra("code");

					countryNameView.setText(country);

					String number = countryCodeView.getText().toString();

					if (number != null && !number.equals("")) {

						if (number.charAt(0) == '+') {

							number = number.substring(1, number.length());

						}

					} else {

						number = "";

					}

					if (countryDeleted) {

						numberInput.setText(number + numberInput.getText().toString());

						countryDeleted = false;

					}

					numberInput.setSelection(numberInput.getText().length());

					countryCodeView.setText("(" + dialCode + ")");

					selectedDialCode = dialCode;

					selectedIso = iso;

					countrySelectorLayout.setVisibility(View.VISIBLE);
					countryCodeView.setVisibility(View.VISIBLE);
					marginView.setVisibility(View.VISIBLE);

					// This colour marks a chosen code; backspace on the code switches it to black.
					countryCodeView.setTextColor(getResources().getColor(R.color.bridge_bar_free));

					countryCleared = false;

				}

				break;

			default:
				break;
		}
	}

	/**
	 * Restores the stored country saved by initViews, empties the number and hides both panels.
	 * Does nothing unless the fragment is added.
	 */
	public void resetKeypad() {
		if (isAdded()) {
			countryDeleted = false;
			countryNameView.setText(countryName);
			countryCodeView.setText("(+" + dialCode + ")");

			countryCodeView.setVisibility(View.VISIBLE);
			marginView.setVisibility(View.VISIBLE);
			countryCodeView.setTextColor(getResources().getColor(R.color.bridge_bar_free));
			numberInput.setText("");


			friendInfoLayout.setVisibility(View.INVISIBLE);
			friendAddLayout.setVisibility(View.GONE);
		}
	}

}
