/*
 * Shows call records as rows with a name, a number and an image loaded by number. Part of the name
 * and the part of the number that matches extraInfo are drawn bold in orange. Rows are recycled
 * through a tag-stored ViewHolder.
 */
package co.zalravel.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.data.CallRecord;
import co.zalravel.tool.ApiClient;

import java.util.List;

public class KeypadAdapter extends ArrayAdapter<CallRecord> {
    private static String TAG = KeypadAdapter.class.getSimpleName();
    private Context context;


    public KeypadAdapter(Context context, int resourceId, List<CallRecord> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_keypad_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.txt_keypad_row_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.txt_keypad_row_number);
            holder.iconView = (ImageView) convertView.findViewById(R.id.img_keypad_row_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CallRecord item = getItem(pos);
        Log.d(TAG, "item : " + item);

        // The placeholder text is written into the record itself, so it stays on later binds and
        // other readers of the item.
        if ("".equals(item.personName)) item.personName = "알 수 없음";
        holder.nameView.setText(item.personName);
        holder.numberView.setText(item.number);

        // retryCount and failCount serve as the start and end of the highlighted range in the
        // name, and any value above -1 turns it on. Example: 0 and 2 highlight the first two
        // characters.
        int r = item.retryCount;
        int f = item.failCount;
        if (r > -1) {
            SpannableStringBuilder str = new SpannableStringBuilder(item.personName);
            // The orange colour resource is read as a string and parsed, which needs that value to
            // be in a format Color.parseColor accepts.
            str.setSpan(new ForegroundColorSpan(Color.parseColor(context.getString(R.color.orange))), r, f, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new StyleSpan(Typeface.BOLD), r, f, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.nameView.setText(str);
        }

        // Only the first occurrence is highlighted. Example: number "01012345678" with extraInfo
        // "1234" gives index 3 and a span from 3 to 7.
        int index = item.number.indexOf(item.extraInfo);
        if (index > -1) {
            SpannableStringBuilder str = new SpannableStringBuilder(item.number);
            str.setSpan(new ForegroundColorSpan(Color.parseColor(context.getString(R.color.orange))), index, index + item.extraInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new StyleSpan(Typeface.BOLD), index, index + item.extraInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.numberView.setText(str);
        }

        // The profile image is looked up by phone number, not by name.
        ApiClient.loadUserImageView(item.number, holder.iconView, 4);
        return convertView;
    }

    public class ViewHolder {
        TextView nameView;
        TextView numberView;
        ImageView iconView;
    }
}
