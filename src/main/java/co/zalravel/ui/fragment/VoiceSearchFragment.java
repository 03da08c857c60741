/*
 * Lets the user search contact groups from ContactCache and pick one to open the voice screen.
 * Each text change clears the adapter and schedules a SearchRunnable 200 ms later, cancelling the
 * previous one, so only the last query of a typing burst fills the results. An empty query
 * restores all groups for country 0. Any other query filters those groups, and is skipped while
 * the cache is still loading. Picking a contact opens VoiceActivity for a result, and a RESULT_OK
 * reply finishes the host activity.
 */
package co.zalravel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.ContactCache;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.VoiceActivity;
import co.zalravel.ui.activity.VoiceSearchActivity;
import co.zalravel.ui.adapter.VoiceSearchAdapter;

import java.util.List;

public class VoiceSearchFragment extends Fragment {

    /**
     * Delayed search job. Its cancelled flag is checked before the search starts and again before
     * matches are published, so a job that scheduleSearch has cancelled leaves the adapter alone
     * from then on.
     */
    private class SearchRunnable implements Runnable {
        private boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (adapter != null && !cancelled) {
                String query = getQuery();
                if (StringUtils.isEmptyOrNull(query)) {
                    adapter.clear();
                    List<ChatThread> list = ContactCache.getInstance().getGroupsForCountry(0);
                    updateResults(list);
                    refreshAdapter();
                } else {
                    // While the cache is loading, nothing is published, and the adapter stays as
                    // onQueryChanged cleared it.
                    if (!ContactCache.getInstance().isLoading()) {
                        List<ChatThread> groups = ContactCache.getInstance().getGroupsForCountry(0);
                        List<ChatThread> matches = ContactCache.getInstance().filterGroups(groups, query);
                        if (!cancelled) {
                            updateResults(matches);
                        }
                    }
                }
            }
        }
    }

    public static final String TAG = VoiceSearchFragment.class.getSimpleName();
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Set to the fragment whose view was most recently created.
     */
    private static VoiceSearchFragment instance = null;

    private ListView resultList;
    private EditText searchInput;
    private VoiceSearchAdapter adapter;
    private Handler handler;
    private SearchRunnable searchRunnable;

    public static VoiceSearchFragment newInstance(Bundle args) {
        return new VoiceSearchFragment(args);
    }

    /**
     * Creates the main-looper Handler here. The no-argument constructor leaves it null, and
     * scheduleSearch creates it on first use in that case.
     */
    public VoiceSearchFragment(Bundle args) {
        setArguments(args);
        handler = new Handler(Looper.getMainLooper());
    }

    public VoiceSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View view = inflater.inflate(R.layout.fragment_voice_search, null);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Debounces searches by removing the pending job and also flagging it cancelled. For example,
     * typing "a" then "ab" within 200 ms drops the "a" job, and only "ab" is searched. A failure
     * to post is logged with the handler and runnable and otherwise ignored.
     */
    private void scheduleSearch() {
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
            searchRunnable.cancel();
        }

        searchRunnable = new SearchRunnable();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        try {
            handler.postDelayed(searchRunnable, 200);
        } catch (Exception err) {
            com.a.a.a_2.a("searchHandler: ", "" + handler);
            com.a.a.a_2.a("this.searchRunnable: ", "" + searchRunnable);
            com.a.a.a_2.a(err);
        }
    }

    /**
     * Results are cleared at once, so stale matches vanish while the delayed search waits.
     */
    private void onQueryChanged() {
        if (adapter != null) {
            adapter.clear();
            refreshAdapter();
        }

        scheduleSearch();
    }

    /**
     * Returns null until initSearchBox has assigned the input field.
     */
    private String getQuery() {
        if (searchInput != null) {
            return searchInput.getText().toString();
        }
        return null;
    }

    private void initList(View root) {
        resultList = (ListView) root.findViewById(R.id.search_list);
        // The list starts with the same data an empty query produces.
        List<ChatThread> initList = ContactCache.getInstance().getGroupsForCountry(0);
        adapter = new VoiceSearchAdapter(getActivity(), getActivity().getLayoutInflater(), initList);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ChatThread thread = (ChatThread) adapterView.getItemAtPosition(i);
                openContact(thread);
            }
        });

        View emptyView = null;
        // Picks the hint layout by group count. With none, the invite layout shows its image. With
        // one to three, the "need friend" layout gets a background colour and hides its image.
        // With more than three, emptyView stays null and no invite listener is attached. For
        // example, 2 groups take the second branch.
        if (initList == null || initList.isEmpty()) {
            emptyView = root.findViewById(R.id.search_empty_layout);
            ImageView imageView = (ImageView) emptyView.findViewById(R.id.empty_image);
            emptyView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.ic_bridge_invited);
            imageView.setVisibility(View.VISIBLE);
        } else if (initList.size() <= 3) {
            emptyView = root.findViewById(R.id.search_need_friend_layout);
            emptyView.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) emptyView.findViewById(R.id.empty_image);
            emptyView.setBackgroundColor(getResources().getColor(R.color.empty_backgound));
            imageView.setImageResource(R.drawable.ic_bridge_invited_small);
            imageView.setVisibility(View.GONE);
        }

        if (emptyView != null) {
            emptyView.findViewById(R.id.empty_invite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares a plain-text invite message through a chooser, with an empty subject.
                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setType("text/plain");

                    String content = StringUtils.getLocalizedString(R.string.fragment_setting_invite_send_content);
                    sendIntent.putExtra("android.intent.extra.SUBJECT", "");
                    sendIntent.putExtra("android.intent.extra.TEXT", content);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.fragment_setting_invite_title)));
                }
            });
        }
    }

    private void initSearchBox(View root) {
        final ImageView imageView = (ImageView) root.findViewById(R.id.search_delete);
        searchInput = (EditText) root.findViewById(R.id.search_input);
        // onTextChanged drives the search. afterTextChanged shows the clear button only while the
        // box has text, and hides it when empty or null.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                onQueryChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null && editable.length() > 0) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        });

        // initLayout may return null. Only when it returns an activity is the input box passed to
        // it through searchWith.
        VoiceSearchActivity activity = VoiceSearchActivity.initLayout();
        if (activity != null) {
            activity.searchWith(searchInput);
        }

        ImageView searchIcon = (ImageView) root.findViewById(R.id.search_back);
        searchIcon.setImageResource(R.drawable.ic_search_gry);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchInput != null) {
                    // Setting empty text fires the watcher, which clears the results and schedules
                    // a search that reloads the full group list.
                    searchInput.setText("");
                    imageView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initViews(View root) {
        initSearchBox(root);
        initList(root);
    }

    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the new threads to the adapter, then notifies it. With a null adapter, nothing
     * changes.
     */
    private void updateResults(List<ChatThread> threads) {
        if (adapter != null) {
            adapter.setFriends(threads);
        }
        refreshAdapter();
    }

    /**
     * Opens the voice screen only if AppUtils.isFeatureSupported, given 0 and the primary
     * message's local and remote tags, returns true. Otherwise a failure alert is shown. The phone
     * extra is taken from the thread's summary field, and request code 1011 ties the reply to
     * onActivityResult.
     */
    private void openContact(ChatThread thread) {
        if (AppUtils.isFeatureSupported(0, thread.findPrimaryMessage().localTag, thread.findPrimaryMessage().remoteTag)) {
            Intent intent = new Intent(getActivity(), VoiceActivity.class);
            intent.putExtra("phone_num", thread.summary);
            startActivityForResult(intent, 1011);
        } else {
            DialogHelper.showVoiceReceiverFailAlert(getActivity());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1011 with RESULT_OK closes the host activity. getActivity() is checked
        // because it is null once the fragment is detached.
        switch (requestCode) {
            default:
                break;
            case 1011:
                if (resultCode == Activity.RESULT_OK) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                break;
        }
    }
}
