/*
 * Lists a contact's phone numbers with their type labels. Tapping a row's call area places a
 * premium call with that item's country code, caller number and number, stores a flag in the
 * application and closes the hosting screen. It declares SectionIndexer but reports no sections.
 */
package co.zalravel.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.ContactItem;
import co.zalravel.premium.PremiumCallManager;

import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<ContactItem> implements SectionIndexer {

    public static final String TAG = PhoneNumberAdapter.class.getSimpleName();
    /**
     * The application singleton is captured once when the class loads and is shared by every
     * adapter instance.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Must be an Activity, because the click handler casts it in order to finish it.
     */
    final Context context;
    LayoutInflater inflater;

    public PhoneNumberAdapter(Context context, int resourceId, List<ContactItem> items) {
        super(context, resourceId, items);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class ViewHolder {
        TextView numberView;
        TextView typeView;
        ImageView profileIcon;
        ViewGroup callLayout;
    }

    /**
     * One holder shared across the adapter, reassigned on every getView call.
     */
    private ViewHolder holder = null;

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with the parent but without attaching gives the row the parent's layout
            // parameters.
            v = inflater.inflate(R.layout.row_phone_item, parent, false);
            holder.numberView = (TextView) v.findViewById(R.id.phone_number_txt);
            holder.typeView = (TextView) v.findViewById(R.id.phone_type_txt);
            holder.profileIcon = (ImageView) v.findViewById(R.id.premium_call_profile);
            holder.callLayout = (ViewGroup) v.findViewById(R.id.call_layout);


            // The click listener captures this item, so a tap always acts on the item bound when
            // the view was created.
            final ContactItem item = getItem(pos);
            holder.numberView.setText(item.number);
            holder.typeView.setText(item.type);

            holder.callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumCallManager.placePremiumCall(item.countryCode, item.callerNumber, item.number, context);
                    // The flag is stored before the activity is finished, so it is set by the time
                    // that screen closes.
                    app.putValue("do_not_start_premim_resume", true);
                    ((Activity) context).finish();
                }
            });

        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        return v;
    }

    @Override
    public Object[] getSections() {
        // With no sections, fast scrolling has no index labels to show.
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
