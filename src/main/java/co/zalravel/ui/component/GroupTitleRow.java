package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;

/**
 * Header row above a group of menu rows. It inflates row_group_title and shows one title.
 */
public class GroupTitleRow extends RelativeLayout {

    private TextView titleView;

    public GroupTitleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GroupTitleRow(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_group_title, this, true);
        titleView = (TextView) findViewById(R.id.group_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Takes a color value, not a resource id.
     */
    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }
}
