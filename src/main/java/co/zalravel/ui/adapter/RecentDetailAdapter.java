/*
 * Binds CallHistoryEntry records into rows that show a date header, the time, a duration text, a
 * state icon and a colored call-type label. getView reuses recycled row views through a RowHolder
 * kept as the view's tag. It also reads the item just before each row to decide whether that row
 * shows the date header, so rows with equal dates are expected to sit next to each other in the
 * list.
 */
package co.zalravel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.data.CallHistoryEntry;

import java.util.List;

/**
 * Display-only adapter with no selection state; the context is kept for the label strings and
 * colors looked up in getView.
 */
public class RecentDetailAdapter extends ArrayAdapter<CallHistoryEntry> {
    private LayoutInflater inflater;
    private Context context;

    public RecentDetailAdapter(Context context, int resourceId,
            List<CallHistoryEntry> rows) {
        super(context, resourceId, rows);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RowHolder holder;

        // The record for this row; its status, date, time, flag and duration drive every view set
        // below.
        final CallHistoryEntry txtName = (CallHistoryEntry) getItem(position);

        // A new row is inflated and its child views are looked up once, then stored in the tag; a
        // recycled row gets the same holder back, so scrolling skips the findViewById calls.
        if (convertView == null) {
            holder = new RowHolder();
            convertView = inflater.inflate(R.layout.row_recent_detail_item2, parent, false);

            holder.date = (TextView) convertView.findViewById(R.id.recent_row_date);
            holder.icon = (ImageView) convertView.findViewById(R.id.recent_row_icon);
            holder.time = (TextView) convertView
                    .findViewById(R.id.recent_row_time);
            holder.subTime = (TextView) convertView.findViewById(R.id.recent_row_sub_time);
            holder.dataHeader = convertView.findViewById(R.id.recent_row_data_header);
            holder.callType = (TextView) convertView.findViewById(R.id.call_type);

            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }

        // Icon for the call state code
        if ((txtName.status.equals("1")) || (txtName.status.equals("5"))) {
            // Status codes are matched in pairs (1 or 5, 2 or 6, 3 or 7, 4 or 8), one drawable per
            // pair, and R, EI, EA and PC all share the channel drawable; any other code leaves the
            // image the view already had.
            holder.icon.setImageResource(R.drawable.ic_inco_n);
        } else if ((txtName.status.equals("2")) || (txtName.status.equals("6"))) {

            holder.icon.setImageResource(R.drawable.ic_outgo_n);

        } else if ((txtName.status.equals("3")) || (txtName.status.equals("7"))) {

            holder.icon.setImageResource(R.drawable.ic_outc_n);

        } else if ((txtName.status.equals("4")) || (txtName.status.equals("8"))) {
            holder.icon.setImageResource(R.drawable.ic_block_n);
        } else if ((txtName.status.equals("R"))) {
            holder.icon.setImageResource(R.drawable.ic_recent_channel);
        } else if (((txtName.status.equals("EI"))) || ((txtName.status.equals("EA")))) {
            holder.icon.setImageResource(R.drawable.ic_recent_channel);
        } else if ((txtName.status.equals("PC"))) {
            holder.icon.setImageResource(R.drawable.ic_recent_channel);
        }

        // Row 0 always shows the header, and later rows show it only when their date differs from
        // the row above. Example: dates A, A, B show headers on rows 0 and 2, and none on row 1.
        if (position == 0) {
            holder.dataHeader.setVisibility(View.VISIBLE);
        } else {
            CallHistoryEntry priorEntry = (CallHistoryEntry) getItem(position - 1);

            if (txtName.date.equals(priorEntry.date)) {

                holder.dataHeader.setVisibility(View.GONE);

            } else {
                holder.dataHeader.setVisibility(View.VISIBLE);
            }
        }

        holder.date.setText(txtName.date);
        holder.time.setText(txtName.time);

        holder.subTime.setText(txtName.getDurationText() + "");

        // The flag picks the label text and color: P or PR share one label, F or FR share another,
        // and R, E and PC each have their own text with the color_bababa color.
        String call_type = txtName.flag;

        if ("P".equals(call_type) || "PR".equals(call_type)) {
            holder.callType.setText(context.getResources().getString(R.string.premium_call));
            holder.callType.setTextColor(context.getResources().getColor(
                    R.color.premium_call));
        } else if ("F".equals(call_type) || "FR".equals(call_type)) {
            holder.callType.setText(context.getResources().getString(
                    R.string.fragment_setting_free_call));
            holder.callType.setTextColor(context.getResources().getColor(
                    R.color.bridge_bar_free));
        } else if ("R".equals(call_type)) {
            holder.callType.setText(context.getResources().getString(
                    R.string.fragment_random_call_title));
            holder.callType
                    .setTextColor(context.getResources().getColor(
                            R.color.color_bababa));
        } else if ("E".equals(call_type)) {
            
            // For flag E the text comes from the status instead, and only EI and EA set it; the
            // color below is applied either way.
            if ((txtName.status.equals("EI"))) {
                holder.callType.setText(context.getResources().getString(
                        R.string.chat_english_intermediate));
            } else if ((txtName.status.equals("EA"))) {
                holder.callType.setText(context.getResources().getString(
                        R.string.chat_english_advanced));
            }
            

            holder.callType
                    .setTextColor(context.getResources().getColor(
                            R.color.color_bababa));
        } else if ("PC".equals(call_type)) {
            holder.callType.setText(context.getResources().getString(
                    R.string.pcall_channel));
            holder.callType
                    .setTextColor(context.getResources().getColor(
                            R.color.color_bababa));
        } else {
            // The equals calls are made on the literals, so a null or unknown flag lands here and
            // clears the label instead of throwing.
            holder.callType.setText("");
            holder.callType.setTextColor(context.getResources().getColor(
                    R.color.text_not_filled));
        }

        return convertView;

    }

    /**
     * Caches one row's child views so that getView can rebind a recycled row without looking them
     * up again.
     */
    public class RowHolder {
        TextView date;
        ImageView icon;
        TextView time;
        TextView subTime;
        View dataHeader;
        TextView callType;

    }
}
