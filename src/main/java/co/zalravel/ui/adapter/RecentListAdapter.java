/*
 * Binds CallRecord2 records into the recent-calls list and wires each row's actions. getView fills
 * in the name and formatted number, the time, the duration or a repeat count, a call button that
 * depends on the kind, the profile image, a state icon taken from the first status code, and a
 * date header based on the item before it. The call button places a free or premium call or opens
 * a message channel, unless the static callBlocked flag is set. A row tap opens
 * RecentDetailActivity. A long press offers to delete this record or all records, after which
 * RecentFragment reloads its list.
 */
package co.zalravel.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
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
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.data.CallRecord2;
import co.zalravel.message.MessageHelper;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.BaseFragmentActivity;
import co.zalravel.ui.activity.RecentDetailActivity;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;

public class RecentListAdapter extends ArrayAdapter<CallRecord2> {

    private Context context;
    private LayoutInflater inflater;
    private final static String TAG = RecentListAdapter.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and can be set from anywhere. It is read at click
     * time, not bind time, so while it is true a tap on the call button only logs, with no redraw
     * needed.
     */
    public static boolean callBlocked = false;

    public RecentListAdapter(Context context, int textViewResourceId,
            List<CallRecord2> rows) {
        super(context, textViewResourceId, rows);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final RecentRowHolder holder;

        // Declared final because the listeners created below capture this record and use its
        // fields when they fire.
        final CallRecord2 txtName = (CallRecord2) getItem(position);
        // A new row is inflated and its views are looked up once; a recycled row gets the cached
        // holder back from its tag.
        if (convertView == null) {
            holder = new RecentRowHolder();
            convertView = inflater.inflate(R.layout.row_recent_item, parent,
                    false);

            holder.callLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_recent_call);

            holder.name = (TextView) convertView
                    .findViewById(R.id.txt_recent_call_name);
            holder.phoneNumber = (TextView) convertView
                    .findViewById(R.id.txt_recent_call_phonenumb);
            holder.duration = (TextView) convertView
                    .findViewById(R.id.txt_recent_call_duration);
            holder.chain = (TextView) convertView
                    .findViewById(R.id.txt_recent_call_chain);
            holder.icon = (BridgeNetworkImageView) convertView
                    .findViewById(R.id.img_recent_row_icon);
            holder.bridgeIcon = (ImageView) convertView
                    .findViewById(R.id.img_recent_row_is_bridge);
            holder.headerLayout = (RelativeLayout) convertView
                    .findViewById(R.id.layout_recent_header);
            holder.label = (TextView) convertView
                    .findViewById(R.id.txt_recent_item_label);
            holder.backgroundLayout = (LinearLayout) convertView
                    .findViewById(R.id.background);
            holder.callStateIcon = (ImageView) convertView
                    .findViewById(R.id.layout_recent_callstate_icon);
            holder.callImage = (ImageView) convertView.findViewById(R.id.img_recent_call);
            holder.topLine = convertView.findViewById(R.id.view_line_top);

            convertView.setTag(holder);
        } else {
            holder = (RecentRowHolder) convertView.getTag();
        }

        // if hide number or no number
        if (txtName.isPhoneCall()) {
            // Name
            if (txtName.number.equals("-2") || txtName.number.equals("1") || txtName.number.equals("")) {
                // The number values -2, 1 and the empty string all get the hidden-name and
                // no-number texts instead of a formatted number; the log line still formats the
                // raw value.
                holder.name.setText(context.getString(R.string.recentlist_adapter_hide_number));
                holder.phoneNumber.setText(context.getString(R.string.recentlist_adapter_no_number));
                Log.d(TAG, "contact : " + txtName.number + ", formatted : "
                        + PhoneNumberTools.formatDisplayNumber(txtName.number));

            } else {
                holder.name.setText(txtName.name);

                /* Choose the foreamtting method according to startWith("+") */
                String callPhone =
                        txtName.number;
                String formattedCall;

                // A leading + selects INTERNATIONAL output and anything else NATIONAL. Both parse
                // with the stored user_country as the region, and the last argument is only a
                // caller label.
                if (txtName.number.startsWith("+")) {
                    // use international format
                    formattedCall = PhoneNumberTools
                            .formatWithLibrary(callPhone,
                            SpUtils.getString2("user_country"),
                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL,
                            "RecentListAdapter 113");
                } else {
                    // use national format
                    formattedCall = PhoneNumberTools
                            .formatWithLibrary(callPhone,
                            SpUtils.getString2("user_country"),
                            PhoneNumberUtil.PhoneNumberFormat.NATIONAL,
                            "RecentListAdapter 116");
                }

                holder.phoneNumber.setText(formattedCall);
            }
        } else {
            // Records that are not phone calls show the name only; the number text is cleared so a
            // recycled row does not keep an old number.
            holder.name.setText(txtName.name);
            holder.phoneNumber.setText("");
        }

        holder.duration.setText(txtName.time);
        // A single call shows its duration text, and repeated calls show the count instead.
        // Example: count 3 displays "(3)".
        if (txtName.count == 1) {
            holder.chain.setText(txtName.getDurationText());
        } else {
            holder.chain.setText("(" + String.valueOf(txtName.count) + ")");
        }

        // New LayoutParams are built on every bind, so the left margin set only for terminated
        // records never carries over to a recycled row of another kind.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Kinds are tested in the order friend, private, terminated, the same order the
        // call-button listener uses, so a record matching more than one kind is shown and handled
        // as the first match.
        if (txtName.isFriendCall()) {
            holder.callLayout.setVisibility(View.VISIBLE);
            holder.callImage.setImageResource(R.drawable.btn_defaultcall_n);
            holder.duration.setTextColor(context.getResources().getColor(R.color.bridge_green));

        } else if (txtName.isPrivateCall()) {
            holder.callLayout.setVisibility(View.VISIBLE);
            holder.callImage.setImageResource(R.drawable.btn_prmcall_n);
            holder.duration.setTextColor(context.getResources().getColor(
                    R.color.premium_call));
        } else if (txtName.isTerminated()) {
            holder.callLayout.setVisibility(View.VISIBLE);
            holder.callImage.setImageResource(R.drawable.btn_chatting_n);
            params.leftMargin = context.getResources().getDimensionPixelSize(
                    R.dimen.call_image_left_margin);
            holder.duration.setTextColor(context.getResources().getColor(R.color.bridge_green));
        } else {
            // INVISIBLE keeps the button's space in the layout so rows stay aligned, while hiding
            // it for records with no call action.
            holder.callLayout.setVisibility(View.INVISIBLE);
            holder.duration.setTextColor(context.getResources().getColor(R.color.bridge_green));
        }
        holder.callImage.setLayoutParams(params);

        // Profile image
        holder.bridgeIcon.setVisibility(View.GONE);
        if ("".equals(txtName.extra) || txtName.isPrivateCall()) {
        }
        // The profile image is loaded from the record's image URL into the network image view,
        // with ic_profile_list_n passed for both drawable arguments.
        ApiClient.loadUrlImage(txtName.image,holder.icon,4,R.drawable.ic_profile_list_n,R.drawable.ic_profile_list_n);

        // Icon for the first call state code
        String callStates[] = txtName.status.split(",");
        // Only the first comma-separated code chooses the icon, so status "2,1" uses 2. The pairs
        // match the other adapters, and an unmatched code clears the image so a recycled row shows
        // no stale icon.
        if (callStates != null && callStates[0] != null) {
            if ((callStates[0].equals("1")) || (callStates[0].equals("5"))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_inco_n);
            } else if ((callStates[0].equals("2")) || (callStates[0].equals("6"))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_outgo_n);
            } else if ((callStates[0].equals("3")) || (callStates[0].equals("7"))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_outc_n);
            } else if ((callStates[0].equals("4")) || (callStates[0].equals("8"))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_block_n);
            } else if ((callStates[0].equals("R"))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_recent_channel);
            } else if (((callStates[0].equals("EI"))) || ((callStates[0].equals("EA")))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_recent_channel);
            } else if ((callStates[0].equals("PC"))) {
                holder.callStateIcon.setImageResource(R.drawable.ic_recent_channel);

            } else {
                holder.callStateIcon.setImageDrawable(null);
            }
        }

        // prevDate stays null for row 0, which forces the header on. The top divider line is
        // hidden on row 0 only. Example: dates A, A, B give headers on rows 0 and 2.
        String prevDate = null;
        holder.topLine.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.topLine.setVisibility(View.GONE);
        } else if (getCount() > 0) {
            prevDate = ((CallRecord2) getItem(position - 1)).date;
        }
        // if it is first date or previous item and current item have the
        // different date
        if (StringUtils.isEmptyOrNull(prevDate)) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setText(txtName.date);
        } else if (!txtName.date.equals(prevDate)) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setText(txtName.date);
        } else {
            holder.label.setVisibility(View.GONE);
            holder.headerLayout.setVisibility(View.GONE);
        }
        
        // The listener is rebuilt on each bind so that it captures the record now shown in this
        // recycled view.
        holder.callLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                Log.d("preventClick", "recentlistAdaper click " + callBlocked);
                if(!callBlocked) {
                    Log.d("preventClick","recentlistAdaper 전화 시도 false상태");
                    if (txtName.isFriendCall()) {
                        CallUtils.placeFreeCall(context, txtName.number,
                                txtName.name,
                                txtName.image);
                    } else if (txtName.isPrivateCall()) {
                        // The first two entries of the array from buildDialNumbers are passed to
                        // placePremiumCall as its first and third arguments.
                        String privateNumbers[] = PremiumCallManager
                                .buildDialNumbers(txtName.number);
                        PremiumCallManager.placePremiumCall(privateNumbers[0],
                                txtName.name,
                                privateNumbers[1], context);
                    } else if (txtName.isTerminated()) {
                        // Terminated records open a message channel keyed by the record's extra
                        // field, rather than placing a call.
                        MessageHelper.openChannel(context, txtName.extra, txtName.name);
                    }
                }else{
                    Log.d("preventClick","recentlistAdaper 전화 시도 안함 true상태");
                }
                
            }
        });

        // Delete the record on long click
        holder.backgroundLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The array order must match the switch below: index 0 deletes this record and
                // index 1 deletes everything.
                final CharSequence deleteItemList[] = new CharSequence[] {
                        context.getResources().getString(
                                R.string.recentlist_adapter_delete),
                        context.getResources().getString(
                                R.string.delete_all)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setTitle(txtName.name);
                builder.setItems(deleteItemList,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int item) {
                                // While a BaseFragmentActivity reports a click lock, the choice is
                                // ignored; the item list still closes, since picking an item
                                // dismisses it.
                                if (((context instanceof BaseFragmentActivity) && ((BaseFragmentActivity) context)
                                        .isClickLocked())) {
                                    return;
                                }
                                switch (item) {
                                    case 0: {
                                        // The record's note field is the key handed to
                                        // deleteByIds.
                                        RecentCallDatabase.getInstance(context).deleteByIds(txtName.note); // Delete from DB
                                        Toast.makeText(
                                                context,
                                                context.getString(R.string.recentlist_adapter_success),
                                                Toast.LENGTH_LONG).show();
                                        // The list is refreshed through the fragment's shared
                                        // instance, which reloads it; this adapter's list is not
                                        // edited in place.
                                        RecentFragment.getInstance().updateDataList(context);
                                        break;
                                    }
                                    case 1: {
                                        String deleteAllMessage = context
                                                .getString(R.string.delete_all_msg);

                                        // Nothing is deleted until the confirm button of this
                                        // second dialog is pressed, and only then is the list
                                        // refreshed.
                                        DialogHelper.showConfirmDialog(
                                                context, null,
                                                deleteAllMessage,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        RecentCallDatabase
                                                                .getInstance(
                                                                        context)
                                                                .deleteAll();
                                                        Toast.makeText(
                                                                context,
                                                                context.getString(R.string.delete_all_msg_success),
                                                                Toast.LENGTH_LONG)
                                                                .show();
                                                        RecentFragment
                                                                .getInstance()
                                                                .updateDataList(
                                                                        context);
                                                    }

                                                },
                                                null);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        });
                AlertDialog alertDialog = builder.show();
                // A tap outside the dialog dismisses it without deleting anything.
                alertDialog.setCanceledOnTouchOutside(true);

                // Returning true reports the long press as handled, so on release the row's
                // click listener does not run.
                return true;
            }
        });

        // When the row is clicked, open its detail screen
        holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the record's key, extra, name, number, image, its
                // recorded and excluded flags, and its primary status.
                Intent intent = RecentDetailActivity.createIntent(
                        context, txtName.note, txtName.extra, txtName.name,
                        txtName.number, txtName.image,
                        txtName.isRecorded(),
                        txtName.isExcluded(),
                        txtName.getPrimaryStatus());
                context.startActivity(intent);
            }
        });

        return convertView;

    }

    /**
     * Child views of one row, cached in the view's tag so that getView can rebind without looking
     * them up again.
     */
    private class RecentRowHolder {
        TextView name;
        TextView phoneNumber;
        TextView duration;
        TextView chain;
        TextView label;
        BridgeNetworkImageView icon;
        ImageView bridgeIcon;
        RelativeLayout headerLayout;
        RelativeLayout callLayout;
        ImageView callStateIcon;
        LinearLayout backgroundLayout;
        ImageView callImage;
        View topLine;
    }
}
