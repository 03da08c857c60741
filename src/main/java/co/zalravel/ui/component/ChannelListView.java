/*
 * Shows a paged list of channel rows and asks its listener for more data when the last row is
 * drawn. Callers attach the adapter with setAdapter(Context), set the total with setMaxCnt, add
 * rows with addItem and then call refreshList. refreshList hides the loading view and notifies the
 * adapter; resetList clears the rows and brings the footer back. The loading view's visibility
 * also serves as the flag that stops repeated onLoadMore calls. Tapping a row either shows an
 * update dialog or records the channel in PcallState and reports its id.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.pcall.PcallHelper;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.ApiClient;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.ArrayList;

public class ChannelListView extends ListView {
    
    private View footerView;
    private View loadingView;
    private View emptyView;
    private ChannelAdapter adapter;
    /**
     * Total number of channels. Until setMaxCnt runs it is -1, which is never above the item
     * count, so no load-more request fires.
     */
    protected int maxCount = -1;
    
    private OnActionListener actionListener;
    
    /**
     * Plain data for one row. available, matching and rubyCount decide the row's background,
     * enabled state, click action and ruby badge.
     */
    public static class ChannelItem {
        public String channelId;
        public String subtitle;
        public String thumbnailUrl;
        public String ownerName;
        public String title;
        public String footnote;
        public boolean tutor;
        public boolean matching;
        public boolean available;
        public int rubyCount;
        public int likeCount;
    }
    
    public interface OnActionListener {
        void onLoadMore();
        void onChannelSelected(String channelId);
    }
    
    public ChannelListView(Context context) {
        super(context);

        initFooter();
    }
    
    public ChannelListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFooter();
    }
    
    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    private void initFooter() {
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_loading, null, false);
        footerView.setBackgroundResource(R.color.color_ededed);
        this.loadingView = footerView.findViewById(R.id.loading);
        this.emptyView = footerView.findViewById(R.id.empty);
        addFooterView(footerView);
    }

    /**
     * Each call creates a new empty adapter and drops rows added to an earlier one. addItem does
     * nothing until this has run.
     */
    public void setAdapter(Context ctx) {
        this.adapter = new ChannelAdapter(ctx);
        this.setAdapter(this.adapter);
    }

    /**
     * Rows added with addItem appear only after this call. Hiding the loading view also lets
     * getView fire onLoadMore again.
     */
    public synchronized void refreshList() {
        hideLoading();
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    public void setMaxCnt(int maxCount) {
        this.maxCount = maxCount;
    }

    public void addItem(ChannelItem item) {
        if (this.adapter != null)
            this.adapter.addItem(item);
    }

    /**
     * Adds the footer back if getView removed it, and setEmpty(false) makes the loading view
     * visible. No onLoadMore fires until refreshList hides it. The adapter is not notified here.
     */
    public void resetList() {
        showFooter();
        if (this.adapter != null) {
            int count = this.adapter.getCount();
            if (count > 0)
                this.adapter.clearItems();
        }
    }

    private void showFooter() {
        if (this.footerView != null) {
            if (this.getFooterViewsCount() == 0) {
                addFooterView(footerView);
            }
            setEmpty(false);
        }
    }

    /**
     * Both helpers act only while the footer is attached, because getView removes it after the
     * last page.
     */
    private void showLoading() {
        if (this.footerView != null && this.getFooterViewsCount() > 0) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (this.footerView != null && this.getFooterViewsCount() > 0) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the empty view instead of the loading view. false does the reverse and makes
     * loading visible, rather than hiding both.
     */
    public void setEmpty(boolean empty) {
        if (empty) {
            this.loadingView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.VISIBLE);
        }
    }

    private class ChannelAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<ChannelItem> items;

        public ChannelAdapter(Context ctx) {
            super();
            this.context = ctx;
            this.inflater = LayoutInflater.from(ctx);
            this.items = new ArrayList<ChannelItem>();
        }
        public void addItem(ChannelItem item) {
            this.items.add(item);
        }
        public void clearItems() {
            this.items.clear();
        }
        @Override
        public Object getItem(int position) {
            return this.getChannel(position);
        }
        @Override
        public int getCount() {
            return this.items.size();
        }

        public ChannelItem getChannel(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // The click listener is created once per inflated row and reads the item from the
            // row's tag. Every bind resets that tag, so a recycled row reports its current
            // channel.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.row_channel_private, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);

                holder.itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChannelItem item = (ChannelItem) view.getTag();
                        // An available row shows the update dialog. Any other clickable row first
                        // copies owner name, subtitle, title and ruby count into the PcallState
                        // singleton, then calls onChannelSelected.
                        if (item.available) {
                            PcallHelper.showUpdateChannelDialog(view.getContext());
                        } else {
                            PcallState.getInstance().setCallTitle(item.ownerName);
                            PcallState.getInstance().setCallSource(item.subtitle);
                            PcallState.getInstance().setCallId(item.title);
                            PcallState.getInstance().setRubies(item.rubyCount);

                            if (actionListener != null) {
                                actionListener.onChannelSelected(item.channelId);
                            }
                        }
                    }
                });
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            ChannelItem item = this.getChannel(position);

            holder.itemLayout.setTag(item);
            // available takes precedence over matching. A row that is matching but not available
            // is disabled, so its click listener never runs. Both branches set every field because
            // recycled rows still hold the previous item's values.
            if (item.available) {
                holder.itemLayout.setEnabled(true);
                holder.itemLayout.setBackgroundResource(R.drawable.btn_main_cn_3);
            } else if (item.matching) {
                holder.itemLayout.setEnabled(false);
                holder.itemLayout.setBackgroundResource(R.drawable.btn_main_cn_2);
            } else {
                holder.itemLayout.setEnabled(true);
                holder.itemLayout.setBackgroundResource(R.drawable.btn_main_cn_1);
            }
            if (item.matching) {
                holder.stateIcon.setBackgroundResource(R.drawable.ic_circle_channel_off);
                holder.stateText.setText(R.string.pcall_match);
                holder.stateText.setTextColor(this.context.getResources().getColor(R.color.color_e7a35a));
            } else {
                holder.stateIcon.setBackgroundResource(R.drawable.ic_circle_channel_on);
                holder.stateText.setText(R.string.pcall_wait);
                holder.stateText.setTextColor(this.context.getResources().getColor(R.color.bridge_bar_free));
            }
            if (item.rubyCount > 0) {
                holder.rubyIcon.setVisibility(View.VISIBLE);
                holder.rubyText.setVisibility(View.VISIBLE);
                // The localized format receives rubyCount. A zero or negative count hides both the
                // icon and the text.
                holder.rubyText.setText(String.format(this.context.getResources().getString(R.string.pcall_paid_ruby), item.rubyCount));
            } else {
                holder.rubyIcon.setVisibility(View.GONE);
                holder.rubyText.setVisibility(View.GONE);
                holder.rubyText.setText("");
            }
            if (item.likeCount > 0) {
                holder.likeIcon.setVisibility(View.VISIBLE);
                // %,d adds grouping separators for the default locale; for example, 12345 becomes
                // 12,345 in English. At zero only the icon is hidden and the text is blanked.
                holder.likeText.setText(String.format("%,d", item.likeCount));
            } else {
                holder.likeIcon.setVisibility(View.GONE);
                holder.likeText.setText("");
            }

            ApiClient.loadUrlImage(item.thumbnailUrl, holder.thumbnail, 4, R.drawable.ic_main_cn_profile, R.drawable.ic_main_cn_profile);
            holder.tutorIcon.setVisibility(item.tutor ? View.VISIBLE : View.GONE);
            holder.nameText.setText(item.ownerName);
            holder.titleText.setText(item.title);
            holder.timeText.setText(item.footnote);

            Log.d("ChannelListView", "maxCount: " + maxCount + ", getCount(): " + getCount());
            // getCount here is the adapter's item count, so the footer is not counted. Example
            // with maxCount 50: binding row 19 of 20 items while loading is GONE calls onLoadMore
            // and shows loading, which blocks further calls until refreshList. When row 49 of 50
            // is bound, the footer is removed.
            if (getCount() > 0 && position == getCount() - 1) {
                if (maxCount > getCount()) {
                    if (footerView == null || loadingView.getVisibility() == View.GONE) {
                        if (actionListener != null)
                            actionListener.onLoadMore();
                        showLoading();
                    }
                } else if (footerView != null && getFooterViewsCount() > 0) {
                    if (maxCount == getCount())
                        removeFooterView(footerView);
                }
            }

            return convertView;
        }

        /**
         * Holds each row's child views so a recycled row can be rebound without new findViewById
         * lookups.
         */
        private class ViewHolder {

            public RelativeLayout itemLayout;
            public BridgeNetworkImageView thumbnail;
            public View stateIcon;
            public TextView stateText;
            public View rubyIcon;
            public TextView rubyText;
            public View likeIcon;
            public TextView likeText;
            public View tutorIcon;
            public TextView nameText;
            public TextView titleText;
            public TextView timeText;

            public ViewHolder(View v) {
                itemLayout = (RelativeLayout) v.findViewById(R.id.item);
                thumbnail = (BridgeNetworkImageView) v.findViewById(R.id.thumbnail);
                stateIcon = v.findViewById(R.id.state);
                stateText = (TextView) v.findViewById(R.id.state_text);
                rubyIcon = v.findViewById(R.id.ruby);
                rubyText = (TextView) v.findViewById(R.id.ruby_text);
                likeIcon = v.findViewById(R.id.like);
                likeText = (TextView) v.findViewById(R.id.like_text);
                tutorIcon = v.findViewById(R.id.tutor);
                nameText = (TextView) v.findViewById(R.id.name);
                titleText = (TextView) v.findViewById(R.id.title);
                timeText = (TextView) v.findViewById(R.id.time);
            }
        }
    }
}
