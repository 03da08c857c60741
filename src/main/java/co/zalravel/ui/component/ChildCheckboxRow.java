/*
 * A row with a title, a divider and a checkbox image supplied by the caller, inflated into itself.
 * It keeps no checked state and offers no click setter.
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

public class ChildCheckboxRow extends RelativeLayout {

    private TextView titleView;
    private RelativeLayout rowView;
    private View divView;
    private ImageView btnView;

    public ChildCheckboxRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildCheckboxRow(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_child_checkbox, this, true);
        titleView = (TextView) findViewById(R.id.title);
        rowView = (RelativeLayout) findViewById(R.id.row);
        divView = (View)findViewById(R.id.div);
        btnView = (ImageView)findViewById(R.id.btn);
    }

    public void setTitle(String titleString) {
        titleView.setText(titleString);
    }
    /**
     * A hidden divider uses GONE and takes no space.
     */
    public void setDivVisibility(boolean isVisible){
        if(isVisible)
            this.divView.setVisibility(View.VISIBLE);
        else
            this.divView.setVisibility(View.GONE);
    }
    /**
     * Only swaps the drawable; the caller decides which resource means checked.
     */
    public void setBtnResId(int resId){
        this.btnView.setImageResource(resId);
    }
}
