package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.tool.ApiClient;
import co.zalravel.voice.effect.Effect;

/**
 * Grid of voice effects under the recorder. One item is selected at a time: a tap selects the
 * tapped item before the listener set through setOnItemClickListener hears of it.
 */
public class VoiceChangeListView extends GridView {

    private static final int COLUMNS = 4;

    private VoiceChangeAdapter adapter;
    private OnItemClickListener itemClickListener;

    /**
     * One effect entry. The icon is either a drawable resource or an image URL.
     */
    public static class VoiceItem {
        public int iconResId;
        public String iconUrl;
        public String title;
        public boolean selected;
        public Effect effect;
    }

    public VoiceChangeListView(Context context) {
        super(context);
        initView();
    }

    public VoiceChangeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setNumColumns(COLUMNS);
        adapter = new VoiceChangeAdapter();
        setAdapter(adapter);
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void addItem(VoiceItem item) {
        adapter.add(item);
    }

    public VoiceItem getVoiceItem(int position) {
        return adapter.getItem(position);
    }

    private void selectItem(int position) {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getItem(i).selected = (i == position);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured at full height so that every row shows inside the screen's layout.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    private class VoiceChangeAdapter extends ArrayAdapter<VoiceItem> {

        VoiceChangeAdapter() {
            super(VoiceChangeListView.this.getContext(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_voice_change, parent, false);
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.voice_change_icon);
            TextView titleView = (TextView) convertView.findViewById(R.id.voice_change_title);

            VoiceItem item = getItem(position);
            if (item.iconUrl != null) {
                ApiClient.loadImageView(item.iconUrl, iconView, 4, R.drawable.ic_deflt_vcm_n, R.drawable.ic_deflt_vcm_n);
            } else {
                iconView.setImageResource(item.iconResId);
            }
            titleView.setText(item.title);
            // The selected effect is drawn fully opaque, the others dimmed.
            convertView.setAlpha(item.selected ? 1f : 0.5f);
            return convertView;
        }
    }
}
