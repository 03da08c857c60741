/*
 * Shows the background music entries held by VoiceBgmManager in a list, starts a download when an
 * eligible entry is tapped, and updates each row's icon from its download state. The activity is
 * registered on the event bus while it exists, and download events arriving as LabelSize refresh
 * the list. Every refresh goes through the adapter's notifyDataSetChanged, which reloads the
 * entries from the manager and saves them before redrawing.
 */
package co.zalravel.dev.voice;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.LabelSize;

import com.android.volley.toolbox.NetworkImageView;
import com.squareup.otto.Subscribe;

import java.util.List;

public class VoiceBGMDownloadActivity extends FragmentActivity {
    public static final String TAG = VoiceBGMDownloadActivity.class.getSimpleName();
    private ListView listView;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_bgm_download);
        initList();
        // Registered after initList so the adapter already exists when the first event arrives.
        BusHelper.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHelper.unregister(this);
    }

    private void initList() {
        this.listView = (ListView) findViewById(R.id.voice_bgm_list);
        adapter = new BgmListAdapter();
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VoiceBgm item = (VoiceBgm) adapter.getItem(position);
                // Starts a download only for an entry that is enabled, not yet downloaded and not
                // already downloading; a tap on any other entry just refreshes the list.
                if (!item.isDownLoad && !item.isDownLoading && item.isEnable) {
                    VoiceBgmManager.getInstance().startDownload(item.id);
                }
                // Runs for every tap, so the list is reloaded and saved even when no download
                // started.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Subscribe
    public void downloadEvent(LabelSize event) {
        // The height field carries the event kind, width the progress and label the id: codes 0, 2
        // and 4 refresh the list, 1 only logs progress, and 3 or any other value is ignored.
        switch (event.height) {
            case 0:
                adapter.notifyDataSetChanged();
                break;
            case 1:
                Log.d(TAG, "id : " + event.label + ", progress : " + event.width);
                break;
            case 2:
                adapter.notifyDataSetChanged();
                break;
            case 4:
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    private class BgmListAdapter extends BaseAdapter {
        /**
         * Replaced by a fresh list from the manager on each notifyDataSetChanged.
         */
        private List<VoiceBgm> items;

        public BgmListAdapter() {
            items = VoiceBgmManager.getInstance().getAll();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public VoiceBgm getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listener relies on position rather than id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row view is reused, and only a missing one is inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_voice_bgm, null);
            }
            TextView name = (TextView) view.findViewById(R.id.item_name);
            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.item_image);
            ImageView imageView1 = (ImageView) view.findViewById(R.id.down_icon);
            VoiceBgm bgm = getItemAt(position);
            name.setText(bgm.name);
            imageView.setImageUrl(bgm.iconPath, BridgeApplication.getInstance().getVolleyImageLoader());
            // The icon checks run in priority order: downloaded, downloading, disabled, then
            // available; for example an entry that is both downloaded and disabled shows the add
            // icon.
            if (bgm.isDownLoad) {
                imageView1.setImageResource(android.R.drawable.ic_menu_add);
            } else if (bgm.isDownLoading) {
                imageView1.setImageResource(android.R.drawable.ic_menu_rotate);
            } else if (!bgm.isEnable) {
                imageView1.setImageResource(android.R.drawable.ic_menu_delete);
            } else {
                imageView1.setImageResource(android.R.drawable.ic_menu_save);
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            // The list is reloaded before calling super, so getCount and getView see the new
            // entries; saveList runs on every refresh, including tap-triggered ones.
            this.items = VoiceBgmManager.getInstance().getAll();
            VoiceBgmManager.getInstance().saveList();
            super.notifyDataSetChanged();
        }
    }
}
