/*
 * A row that inflates its own layout and offers setters for the title, the subtitle, the divider
 * and the click listener of the inner row view.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;

public class ChildButtonRow extends RelativeLayout {

    private TextView titleView;
    private TextView subTitleView;
    private RelativeLayout rowView;
    private RelativeLayout divLayout;

    public ChildButtonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildButtonRow(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_child_button, this, true);
        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView) findViewById(R.id.sub_title);
        rowView = (RelativeLayout) findViewById(R.id.row);
        divLayout = (RelativeLayout)findViewById(R.id.div_layout);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }
    public void setRow(View.OnClickListener l) {
        rowView.setOnClickListener(l);
    }
    /**
     * The tag goes on the inner row view, which is also the view the listener receives. One shared
     * listener can therefore tell rows apart by view.getTag().
     */
    public void setRowWithTag(String tag, View.OnClickListener l) {
        rowView.setTag(tag);
        rowView.setOnClickListener(l);
    }
    /**
     * Returns the id of the inner row, not of this view, to match the view a click listener
     * receives.
     */
    public int getRowId() {
        return rowView.getId();
    }
    /**
     * A hidden divider uses GONE and takes no space.
     */
    public void setDivVisibility(boolean isVisible){
        if(isVisible)
            this.divLayout.setVisibility(View.VISIBLE);
        else
            this.divLayout.setVisibility(View.GONE);

    }
}
