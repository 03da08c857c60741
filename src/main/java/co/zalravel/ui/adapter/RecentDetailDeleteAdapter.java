/*
 * Lists CallHistoryEntry rows, each with its own check image, and deletes the checked ones from
 * RecentCallDatabase. Selection is held in checkedStates, one Boolean per position, together with
 * allChecked for the select-all image. The click listeners flip these flags and call
 * notifyDataSetChanged, and getView then redraws every check image from the flags. The OK handler
 * deletes each checked entry and finishes RecentDetailDeleteActivity through its static instance
 * field, and Cancel finishes it as well.
 */
package co.zalravel.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.data.CallHistoryEntry;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.ui.activity.RecentDetailDeleteActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select list for deleting entries from RecentCallDatabase. The view showing row 0 also
 * carries the OK, Cancel and select-all controls.
 */
public class RecentDetailDeleteAdapter extends ArrayAdapter<CallHistoryEntry> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * One flag per position, filled in the constructor from getCount() at that moment. getView and
     * the handlers index it by position, so it must stay the same length as the adapter's list.
     */
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
    /**
     * Decides which image the select-all check shows. It is set true when a row toggle leaves
     * every flag checked, and it is flipped by the select-all handler.
     */
    private boolean allChecked = false;
    private ProgressDialog progressDialog = null;

    public RecentDetailDeleteAdapter(Context context, int textViewResourceId,
            List<CallHistoryEntry> rows) {
        super(context, textViewResourceId, rows);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Every row starts unchecked, so the first OK with nothing selected deletes nothing.
        for (int index = 0; index < getCount(); ++index) {
            this.checkedStates.add(index, false);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeleteRowHolder holder;

        final CallHistoryEntry txtName = (CallHistoryEntry) getItem(position);

        if (convertView == null) {
            holder = new DeleteRowHolder();
            convertView = inflater.inflate(R.layout.row_recent_detail_item,
                    parent, false);

            // The shared row layout holds both a checkbox section and a recent-call section; this
            // adapter shows only the checkbox section.
            RelativeLayout checkboxLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_checkbox);
            RelativeLayout recentCallLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_recent_call);
            checkboxLayout.setVisibility(View.VISIBLE);
            recentCallLayout.setVisibility(View.GONE);

            holder.topLayout = (LinearLayout) convertView
                    .findViewById(R.id.layout_detail_top);
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.dateLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_detail_date);

            holder.date = (TextView) convertView
                    .findViewById(R.id.txt_detail_date);
            holder.time = (TextView) convertView
                    .findViewById(R.id.txt_recent_call_time);
            holder.duration = (TextView) convertView
                    .findViewById(R.id.txt_detail_duration);
            holder.typeIcon = (ImageView) convertView
                    .findViewById(R.id.img_detail_type);
            holder.deleteCheckbox = (ImageView) convertView
                    .findViewById(R.id.checkbox_delete);
            holder.deleteAllCheckbox = (ImageView) convertView
                    .findViewById(R.id.checkbox_delete_all);
            holder.okLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_top_ok);
            holder.cancelLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_top_cancel);

            convertView.setTag(holder);
        } else {
            holder = (DeleteRowHolder) convertView.getTag();
        }

        // Icon for the call state code
        if ((txtName.status.equals("1")) || (txtName.status.equals("5"))) {
            // Status codes map in pairs (1/5, 2/6, 3/7, 4/8) to one drawable each, and R, EI, EA
            // and PC share the channel drawable; other codes leave the current image.
            holder.typeIcon.setImageResource(R.drawable.ic_inco_n);
        } else if ((txtName.status.equals("2")) || (txtName.status.equals("6"))) {

            holder.typeIcon.setImageResource(R.drawable.ic_outgo_n);

        } else if ((txtName.status.equals("3")) || (txtName.status.equals("7"))) {

            holder.typeIcon.setImageResource(R.drawable.ic_outc_n);

        } else if ((txtName.status.equals("4")) || (txtName.status.equals("8"))) {
            holder.typeIcon.setImageResource(R.drawable.ic_block_n);
        } else if ((txtName.status.equals("R"))) {
            holder.typeIcon.setImageResource(R.drawable.ic_recent_channel);
        } else if (((txtName.status.equals("EI"))) || ((txtName.status.equals("EA")))) {
            holder.typeIcon.setImageResource(R.drawable.ic_recent_channel);
        } else if ((txtName.status.equals("PC"))) {
            holder.typeIcon.setImageResource(R.drawable.ic_recent_channel);
        }

        // Only the view bound at row 0 shows the date block, so the screen carries a single date
        // rather than one header per group.
        if (position == 0) {
            holder.date.setText(txtName.date);
            holder.dateLayout.setVisibility(View.VISIBLE);
        } else {
            holder.dateLayout.setVisibility(View.GONE);
        }
        // Both checks are reset to non-clickable on every bind. Attaching an OnClickListener
        // afterwards makes a view clickable again, so the row check, and on row 0 the select-all
        // check, still receive taps.
        holder.deleteAllCheckbox.setClickable(false);
        holder.deleteAllCheckbox.setFocusable(false);
        holder.deleteCheckbox.setClickable(false);
        holder.deleteCheckbox.setFocusable(false);
        holder.deleteCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured per bind, and a new listener is attached each time, so
                // a recycled view always toggles the row it currently shows.
                checkedStates.set(position, !checkedStates.get(position));

                // Checks whether any row is unchecked. Example: flags [true, true, false] give
                // containAll false; checking the third row makes it true, so select-all shows as
                // on at the next redraw.
                boolean containAll = true;
                for (int i = 0; i < checkedStates.size(); i++) {
                    if (checkedStates.get(i) != true) {
                        containAll = false;
                        break;
                    }
                }

                // The redraw this requests runs after the handler returns, so it already sees the
                // allChecked value set just below.
                notifyDataSetChanged();
                
                if (containAll) {
                    allChecked = true;
                } else {
                    allChecked = false;
                }
            }
        });
        // Both images are derived from the flags on every bind, so a recycled view never shows
        // another row's selection.
        holder.deleteAllCheckbox.setImageResource(allChecked ? R.drawable.check_focused_btn
                : R.drawable.check_disabled_btn);
        holder.deleteCheckbox
                .setImageResource(checkedStates.get(position) ? R.drawable.check_focused_btn
                        : R.drawable.check_disabled_btn);
        holder.date.setText(txtName.date);
        holder.time.setText(txtName.time);

        holder.duration.setText(txtName.getDurationText());

        // The OK, Cancel and select-all listeners are attached only while binding row 0, and every
        // other row hides the top bar.
        if (position == 0) {
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.okLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Each checked row is deleted from RecentCallDatabase by its _id, one delete
                    // per row.
                    int cnt = 0;

                    // With no checked rows nothing is deleted, cnt stays 0, only the select prompt
                    // is shown and the screen stays open. Example: flags [true, false, true] cause
                    // two deletes, cnt becomes 2, the success toast is shown and the activity
                    // finishes.
                    for (int i = 0; i < checkedStates.size(); i++) {
                        if (checkedStates.get(i)) {
                            cnt++;
                            CallHistoryEntry entry = getItem(i);
                            String delRow = entry.note;
                            // Deletes are issued one at a time inside the loop, before any toast.
                            // The adapter's own list is left unchanged because the screen is
                            // closed afterwards.
                            RecentCallDatabase.getInstance(context).deleteByIds(delRow);

                        }
                    }
                    // cnt counts checked rows.
                    if (cnt == 0) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.recentlist_detail_delete_adapter_select),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                context,
                                context.getString(R.string.recentlist_detail_delete_adapter_success),
                                Toast.LENGTH_LONG).show();
                        RecentDetailDeleteActivity.instance.finish();
                    }
                }
            });
            holder.cancelLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the activity finishes, so it is not left
                    // attached to a finishing window.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    RecentDetailDeleteActivity.instance.finish();

                }
            });

            holder.deleteAllCheckbox
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The toggle is based on allChecked, not on the current flags. If
                            // every row was checked one by one, allChecked is already true, so a
                            // tap here clears all rows.
                            if (allChecked) {
                                allChecked = false;
                                for (int i = 0; i < checkedStates.size(); i++) {
                                    checkedStates.set(i, false);
                                }
                                // The select-all image is updated at once, while the per-row
                                // images follow from the notifyDataSetChanged call below.
                                holder.deleteAllCheckbox
                                        .setImageResource(R.drawable.check_disabled_btn);

                            } else {
                                allChecked = true;
                                for (int i = 0; i < checkedStates.size(); i++) {
                                    checkedStates.set(i, true);
                                }
                                holder.deleteAllCheckbox
                                        .setImageResource(R.drawable.check_focused_btn);

                            }
                            
                            notifyDataSetChanged();
                        }

                    });
        } else {
            holder.topLayout.setVisibility(View.GONE);
        }

        return convertView;

    }

    /**
     * Child views of one row, cached in the view's tag by getView.
     */
    private class DeleteRowHolder {
        private TextView date;
        private TextView time;
        private TextView duration;
        private ImageView typeIcon;
        private ImageView deleteCheckbox;
        private ImageView deleteAllCheckbox;
        private LinearLayout topLayout;
        private RelativeLayout dateLayout;
        private RelativeLayout okLayout;
        private RelativeLayout cancelLayout;
    }
}
