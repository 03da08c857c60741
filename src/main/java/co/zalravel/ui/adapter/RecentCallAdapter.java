/*
 * Shows recent call records as selectable rows on a delete screen and removes the chosen ones from
 * RecentCallDatabase. checkStates holds one boolean per record, filled with false in the
 * constructor and indexed by list position. A row click toggles its flag, keeps allSelected in
 * step and reports the selected count to RecentDeleteActivity when that activity is active;
 * toggleSelectAll flips every flag at once. deleteSelected either deletes every database row, when
 * allSelected is set, or only the ids stored on the checked records. It then shows a toast and
 * finishes RecentDeleteActivity if anything was deleted. Rows are grouped under a date header
 * wherever the date changes from the row above.
 */
package co.zalravel.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallRecord2;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.ui.activity.RecentDeleteActivity;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class RecentCallAdapter extends ArrayAdapter<CallRecord2> {

    private static final String TAG = RecentListAdapter.class.getSimpleName();
    /**
     * Application instance fetched once when the class loads; it supplies the progress dialog
     * text.
     */
    private static final BridgeApplication app = BridgeApplication.getInstance();

    private LayoutInflater inflater;
    private Context context;
    /**
     * Set to the size of checkStates on every getView.
     */
    public int itemCount;
    /**
     * Sized once in the constructor from the initial record count; every later lookup uses the
     * list position as the index.
     */
    private ArrayList<Boolean> checkStates = new ArrayList<Boolean>();
    /**
     * True when every flag in checkStates is set; it decides which branch deleteSelected takes.
     */
    private boolean allSelected = false;

    private ProgressDialog progressDialog = null;


    public RecentCallAdapter(Context context, int resource, List<CallRecord2> objects) {
        super(context, resource, objects);

        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getCount() > 0) {
            for (int i = 0; i < getCount(); i++) {
                // init check status
                checkStates.add(i, false);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CallRecord2 call = getItem(position);

        RecentCallViewHolder holder = null;
        if (convertView == null) {
            holder = new RecentCallViewHolder();
            convertView = inflater.inflate(R.layout.row_recent_item, parent, false);

            RelativeLayout layoutCheckbox = (RelativeLayout) convertView.findViewById(R.id.layout_checkbox);
            RelativeLayout layoutRecent = (RelativeLayout) convertView.findViewById(R.id.layout_recent_call);
            View viewMargin = (View) convertView.findViewById(R.id.margin_image);

            // Rows are built for delete mode: the checkbox area shows, and the plain recent-call
            // area and the margin image are hidden. This runs only when inflating, so recycled
            // rows keep these settings.
            viewMargin.setVisibility(View.GONE);
            layoutCheckbox.setVisibility(View.VISIBLE);
            layoutRecent.setVisibility(View.GONE);

            holder.nameView = (TextView) convertView.findViewById(R.id.txt_recent_call_name);
            holder.phoneView = (TextView) convertView.findViewById(R.id.txt_recent_call_phonenumb);
            holder.durationView = (TextView) convertView.findViewById(R.id.txt_recent_call_duration);
            holder.chainView = (TextView) convertView.findViewById(R.id.txt_recent_call_chain);
            holder.profileImage = (BridgeNetworkImageView) convertView.findViewById(R.id.img_recent_row_icon);
            holder.bridgeBadge = (ImageView) convertView.findViewById(R.id.img_recent_row_is_bridge);
            holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.layout_recent_header);
            holder.labelView = (TextView) convertView.findViewById(R.id.txt_recent_item_label);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox_delete);
            holder.divider = (View) convertView.findViewById(R.id.view_line_top);
            holder.callStateIcon = (ImageView) convertView.findViewById(R.id.layout_recent_callstate_icon);
            holder.rowBackground = (LinearLayout) convertView.findViewById(R.id.background);

            convertView.setTag(holder);

        } else {
            holder = (RecentCallViewHolder) convertView.getTag();
        }


        // The checkbox image takes no clicks or focus, so taps reach the row background handler
        // that toggles the flag.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);

        // The handler toggles this position's flag, then rescans all flags. allSelected becomes
        // true only if no flag is false, and selectedCount counts the true ones. Example: flags
        // [true, false, true] after a tap give allSelected false and a count of 2.
        holder.rowBackground.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int selectedCount = 0;

                checkStates.set(position, !checkStates.get(position));

                boolean all = true;
                for (int i = 0; i < checkStates.size(); i++) {

                    if (!checkStates.get(i)) {
                        all = false;
                        break;
                    }
                }

                if (all) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }


                int checkStatesCount = checkStates.size();
                for (int i = 0; i < checkStatesCount; i++) {

                    if (checkStates.get(i)) {
                        selectedCount++;
                    }
                }

                // The count is passed as a string, and only while RecentDeleteActivity reports
                // itself active.
                if (RecentDeleteActivity.isActive()) {
                    RecentDeleteActivity.getInstance().updateSelection("" + selectedCount);
                }

                // Redraws the rows so each checkbox image follows its new flag.
                notifyDataSetChanged();
            }
        });

        // Consumes every touch on the date header so that taps on it do not reach the row.
        holder.headerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // clickable === false
                return true;
            }
        });

        holder.checkBox.setImageResource(checkStates.get(position) ? R.drawable.btn_chkbox_on : R.drawable.btn_chkbox_off);



        // The numbers "-2" and "1" and an empty string get the hidden-number name and no-number
        // text instead of a formatted number.
        if (call.number.equals("-2") || call.number.equals("1") || call.number.equals("")) {
            holder.nameView.setText(context.getString(R.string.recentlist_adapter_hide_number));
            holder.phoneView.setText(context.getString(R.string.recentlist_adapter_no_number));
            Log.d(TAG, "contact : " + call.number + ", formatted : " + PhoneNumberTools.formatDisplayNumber(call.number));
        } else {
            holder.nameView.setText(call.name);
            holder.phoneView.setText(PhoneNumberTools.formatDisplayNumber(call.number));
        }

        holder.durationView.setText(call.time);
        // A single call shows its duration; a grouped record shows its count, so a count of 3
        // shows "(3)".
        if (call.count == 1) {
            holder.chainView.setText(call.getDurationText());
        } else {
            holder.chainView.setText("(" + String.valueOf(call.count) + ")");
        }

        // The badge shows for any non-empty recordId.
        if ("".equals(call.recordId)) {
            holder.bridgeBadge.setVisibility(View.GONE);
        } else {
            holder.bridgeBadge.setVisibility(View.VISIBLE);
        }


        // The profile image is requested on every bind, so a recycled view shows this call's image.
        ApiClient.loadUserImage(call.number, holder.profileImage, 4);

        // callTypes is a comma list, and each recognised code sets the icon, so the last
        // recognised one wins: "1,2" shows ic_outgo_n. With no recognised code the icon is empty.
        holder.callStateIcon.setImageDrawable(null);
        String[] types = call.status.split(",");
        for (int i = 0; i < types.length; i++) {
            // 수신
            if (types[i].equals("1") || types[i].equals("5")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_inco_n);
            // 발신
            } else if (types[i].equals("2") || types[i].equals("6")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_outgo_n);
            } else if (types[i].equals("3") || types[i].equals("7")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_outc_n);
            // 차단
            } else if (types[i].equals("4") || types[i].equals("8")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_block_n);
            } else if (types[i].equals("R")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_recent_channel);
            } else if (types[i].equals("EI") || types[i].equals("EA")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_recent_channel);
            } else if (types[i].equals("PC")) {
                holder.callStateIcon.setImageResource(R.drawable.ic_recent_channel);
            }
        }

        // The string "null" marks the first row, which has no row above; any other row takes the
        // date of the row above. A header appears when that label is "null" or differs from this
        // row's date. Example: dates [Today, Today, Yesterday] give headers at positions 0 and 2
        // only. A previous date that is itself the string "null" also forces a header.
        String nextLabel = "null";
        if (0 == position) {
            nextLabel = "null";
            // The top divider is hidden only on the first row.
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            final CallRecord2 prevCall = (CallRecord2) getItem(position - 1);
            nextLabel = prevCall.date;
        }

        if (nextLabel.equals("null")) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.labelView.setVisibility(View.VISIBLE);
            holder.labelView.setText(call.date);

        } else if (!call.date.equals(nextLabel)) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.labelView.setVisibility(View.VISIBLE);
            holder.labelView.setText(call.date);

        } else {
            holder.labelView.setVisibility(View.GONE);
            holder.headerLayout.setVisibility(View.GONE);
        }

        itemCount = checkStates.size();

        return convertView;
    }

    /**
     * Deletes from RecentCallDatabase. With everything selected, it deletes every row the list
     * query returns. Otherwise it deletes each id in the rowIds of the checked records.
     */
    public void deleteSelected() {
        int deletedCount = 0;


        if (allSelected) {

            // A progress dialog stays up while the cursor loop runs and is dismissed when it ends.
            progressDialog = DialogHelper.showProgress(context, app.getString(R.string.please_wait));

            // all selected
            Cursor cur = RecentCallDatabase.getInstance(context).getAll();

            // The cursor from getAll is read to its end and closed afterwards.
            while (cur.moveToNext()) {

                String callLogID = cur.getString(cur.getColumnIndex(CallLog.Calls._ID));
                // Each row is deleted by its own _ID.
                RecentCallDatabase.getInstance(context).deleteByIds(callLogID);

            }
            cur.close();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // After the delete-all loop the count is set to 1 whatever the number of rows, so the
            // success branch follows.
            deletedCount = 1;

        } else {

            // some items selected
            for (int i = 0; i < checkStates.size(); i++) {

                // Only checked positions are counted and deleted; the count decides which toast
                // shows.
                if (checkStates.get(i)) {

                    deletedCount++;

                    CallRecord2 call = getItem(i);

                    // The record's note field is split on commas and each piece goes to
                    // deleteByIds. Example: note "12,15" deletes ids "12" and "15".
                    String[] ids = call.note.split(",");

                    for (int j = 0; j < ids.length; j++) {
                        RecentCallDatabase.getInstance(context).deleteByIds(ids[j]);
                    }
                }
            }
        }

        // With nothing deleted the screen stays open and asks for a selection. Otherwise it
        // reports success and finishes RecentDeleteActivity through its static instance.
        if (deletedCount == 0) {
            Toast.makeText(context, context.getString(R.string.recentlist_delete_adapter_select), Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context, context.getString(R.string.recentlist_delete_adapter_success), Toast.LENGTH_LONG).show();

            RecentDeleteActivity.instance.finish();
        }
    }

    /**
     * Sets every flag to the opposite of the current allSelected and redraws. The selected count
     * in RecentDeleteActivity is updated only by the row click handler.
     */
    public void toggleSelectAll() {

        if (allSelected) {
            allSelected = false;

            for (int i = 0; i < checkStates.size(); i++) {
                checkStates.set(i, false);
            }

        } else {
            allSelected = true;

            for (int i = 0; i < checkStates.size(); i++) {
                checkStates.set(i, true);
            }

        }

        notifyDataSetChanged();
    }


    /**
     * Views are looked up once per inflated row and kept as the row's tag for recycling.
     */
    private class RecentCallViewHolder {
        private TextView nameView;
        private TextView phoneView;
        private TextView durationView;
        private TextView chainView;
        private TextView labelView;
        private ImageView bridgeBadge;
        private BridgeNetworkImageView profileImage;
        private RelativeLayout headerLayout;
        private ImageView checkBox;
        private View divider;
        private ImageView callStateIcon;
        private LinearLayout rowBackground;
    }


}
