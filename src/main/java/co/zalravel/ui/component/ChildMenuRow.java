/*
 * A menu row with a title, a subtitle, a "new" badge and a divider, inflated into itself.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;

public class ChildMenuRow extends RelativeLayout {

    private TextView titleView;
    private TextView subTitleView;
    private ImageView newIcon;
    private View divView;

    public ChildMenuRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildMenuRow(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_child_menu, this, true);
        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView)findViewById(R.id.sub_title);
        newIcon = (ImageView)findViewById(R.id.new_icon);
        divView = (View)findViewById(R.id.div);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }
    public void setNewIcon(boolean isNew){
        // GONE takes the badge out of the layout when the item is not new.
        newIcon.setVisibility(isNew ? VISIBLE : GONE);
    }

    /**
     * Unlike the badge, a hidden divider is INVISIBLE, so its space stays reserved.
     */
    public void setDivVisibility(boolean isVisible){
        if(isVisible)
            this.divView.setVisibility(View.VISIBLE);
        else
            this.divView.setVisibility(View.INVISIBLE);
    }
}
