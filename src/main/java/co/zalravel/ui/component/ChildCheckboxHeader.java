/*
 * A header row with a title, a divider and a checkbox image whose drawable the caller supplies. It
 * inflates its layout into itself and only sets views; it keeps no checked state.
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

public class ChildCheckboxHeader extends RelativeLayout {

    private TextView titleView;
    private RelativeLayout rowView;
    private View divView;
    private ImageView btnView;

    public ChildCheckboxHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildCheckboxHeader(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.header_child_checkbox, this, true);
        titleView = (TextView) findViewById(R.id.title);
        rowView = (RelativeLayout) findViewById(R.id.row);
        divView = (View)findViewById(R.id.div);
        btnView = (ImageView)findViewById(R.id.btn);
    }

    public void setTitle(String titleString) {
        titleView.setText(titleString);
    }

    public void setDivVisibility(boolean isVisible) {
        if (isVisible)
            this.divView.setVisibility(View.VISIBLE);
        else
            this.divView.setVisibility(View.GONE);
    }
    /**
     * The caller picks the drawable for the checked or unchecked look; the header does not track
     * which one is shown.
     */
    public void setBtnResId(int resId) {
        this.btnView.setImageResource(resId);
    }
    /**
     * INVISIBLE keeps the checkbox's space, whereas setDivVisibility removes the divider with
     * GONE.
     */
    public void setCheckboxVisibility(boolean visibility) {
        if (visibility) {
            this.btnView.setVisibility(View.VISIBLE);
        } else {
            this.btnView.setVisibility(View.INVISIBLE);
        }
    }
}
