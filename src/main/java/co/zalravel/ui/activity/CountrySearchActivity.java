/*
 * Lets the user pick a country from PhoneNumberTools.countries, filtered by name or dial code
 * while typing, and returns the choice as result extras. initLayout builds allCountries once as
 * the master list and fills the adapter in the same order; each search clears the adapter and
 * refills it from allCountries. When the SIM is ready, the SIM's country is pinned first. With the
 * "is_sinch" extra true, only enabled countries follow it. The keyboard is shown after each edit
 * and hidden on fling, selection, back and destroy.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.PhoneNumberTools.CountryInfo;
import co.zalravel.tool.TelephonyAudioHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CountrySearchActivity extends BaseFragmentActivity {
    /**
     * The application instance is held statically; the back button uses it to reach the input
     * method service.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();

    private EditText searchBar;
    private ImageView clearButton;
    private ImageView backImage;
    private ListView listView;
    private CountryAdapter adapter;

    /**
     * The master list in display order; the adapter holds only the currently filtered subset.
     */
    private ArrayList<CountryInfo> allCountries;
    private boolean isSinch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        isSinch = getIntent().getBooleanExtra("is_sinch", false);
        initLayout();
    }


    private void initLayout() {
        setContentView(R.layout.activity_country_search);

        allCountries = new ArrayList<CountryInfo>();
        adapter = new CountryAdapter(this, R.layout.item_country_search, new ArrayList<CountryInfo>());

        LinkedHashMap<String, CountryInfo> oc = PhoneNumberTools.countries;
        // There are two independent iterators over the same key set. itr1 is spent searching for
        // the pinned country, so itr still starts from the first key for the full pass.
        Iterator<String> itr = oc.keySet().iterator();
        Iterator<String> itr1 = oc.keySet().iterator();
        String match = null;

        //add current Country
        adapter.clear();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // currentCountry[0] holds the pinned country; it stays null when the SIM is not ready.
        CountryInfo currentCountry[] = {null};
        // If the SIM is not ready, nothing is pinned. Since equals(null) is false, the later loop
        // then adds every country, or every enabled one, in map order.
        if (TelephonyAudioHelper.isSimReady()) {
            // The lookup falls back from the SIM ISO upper-cased with Locale.US, to the default
            // locale's country, to "US".
            CountryInfo current = PhoneNumberTools.countries.get(manager.getSimCountryIso().toUpperCase(Locale.US));
            if (current == null) {
                current = PhoneNumberTools.countries.get(Locale.getDefault().getCountry());
                if (current == null) {
                    current = PhoneNumberTools.countries.get("US");
                }
            }
            while (itr1.hasNext()) {
                match = itr1.next();
                // Matches by ISO code rather than object identity. The first match is added to
                // both lists and recorded, so the later loop can skip it with equals. In sinch
                // mode it is added even if not enabled.
                if (oc.get(match).getIso().equals(current.getIso())) {
                    currentCountry[0] = oc.get(match);
                    allCountries.add(oc.get(match));
                    adapter.add(oc.get(match));
                    break;
                }
            }
        }
        //add other countries
        while (itr.hasNext()) {
            String key = itr.next();

            CountryInfo ci = oc.get(key);
            if (isSinch) {
                if (!ci.isEnabled()) {
                    continue;
                }
                if (ci.isEnabled() && !oc.get(key).equals(currentCountry[0])) {
                    allCountries.add(oc.get(key));
                    adapter.add(oc.get(key));
                }
            } else {
                if (!oc.get(key).equals(currentCountry[0])) {
                    allCountries.add(oc.get(key));
                    adapter.add(oc.get(key));
                }
            }
        }

        searchBar = (EditText) findViewById(R.id.search_bar);
        clearButton = (ImageView) findViewById(R.id.clear_btn);
        listView = (ListView) findViewById(R.id.list_view);
        backImage = (ImageView) findViewById(R.id.back_img);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                onBackPressed();
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty bar restores the full list in its original order, pinned country first.
                if (searchBar.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                    adapter.clear();
                    for (int j = 0; j < allCountries.size(); j++)
                        adapter.add(allCountries.get(j));
                    adapter.notifyDataSetChanged();
                } else {

                    clearButton.setVisibility(View.VISIBLE);

                    // Surrounding whitespace and all inner spaces are removed, so " +8 2 " becomes
                    // "+82".
                    String type = searchBar.getText().toString().trim().replaceAll(" ", "");
                    //whether name search or code search

                    boolean isCodeSearch = false;
                    // Input starting with "+" or made only of digits is a code search, and every
                    // "+" is removed. "+82" becomes "82" and matches any country code that starts
                    // with 82. A lone "+" becomes empty and matches every country. Other input is
                    // a case-insensitive substring match on the name.
                    if (type.startsWith("+") || type.matches("^[0-9]+$")) {
                        isCodeSearch = true;
                        type = type.replaceAll("\\+", "");
                    }

                    adapter.clear();
                    for (int j = 0; j < allCountries.size(); j++) {
                        CountryInfo ci = allCountries.get(j);
                        if (isCodeSearch) {
                            if (ci.getCountryCode().startsWith(type))
                                adapter.add(ci);
                        } else {
                            if (ci.getName().toLowerCase().contains(type.toLowerCase()))
                                adapter.add(ci);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including the one made by the clear button, so the
                // keyboard is requested again each time.
                showKeyboard();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard();
                // Setting empty text fires the watcher above, which restores the full list.
                searchBar.setText("");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // The item is taken from the adapter, so position refers to the filtered list on
                // screen rather than to allCountries.
                CountryInfo ci = (CountryInfo) parent.getAdapter().getItem(position);
                // The caller reads the name, dial code, country code, trunk prefixes and ISO code
                // from these extras.
                Intent i = new Intent();
                i.putExtra("country", ci.getName());
                i.putExtra("plus_code", ci.getDialCode());
                i.putExtra("num_code", ci.getCountryCode());
                i.putExtra("local_num", ci.getTrunkPrefixes());
                i.putExtra("code", ci.getIso());
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a fling hides the keyboard; slow scrolling leaves it open.
                if (scrollState == SCROLL_STATE_FLING) {
                    hideKeyboard();
                }
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden before super.onDestroy, while searchBar's window token is still
        // available.
        hideKeyboard();
        super.onDestroy();
    }


    private void showKeyboard() {
        searchBar.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // A new Timer is created on each call. After 200 ms it asks the input method to show the
        // keyboard for searchBar; the task runs on the timer's thread, not the main thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        new Timer().schedule(timerTask, 200);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        // Also sets the window's soft-input state to hidden, undoing the visible state set in
        // showKeyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Adapter rows show each country as "Name(dialCode)". Views are recycled through a ViewHolder
     * stored in the row tag, so findViewById runs only when a row is first inflated.
     */
    private class CountryAdapter extends ArrayAdapter<CountryInfo> {
        private Context context;

        public CountryAdapter(Context context, int textViewResourceId, ArrayList<CountryInfo> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_country_search, null);
                convertView.setTag(holder);

                holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CountryInfo ci = getItem(position);
            holder.countryName.setText(ci.getName() + "(" + ci.getDialCode() + ")");

            return convertView;
        }

        public class ViewHolder {
            TextView countryName;
        }
    }
}
