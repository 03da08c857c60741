/*
 * A settings row with a title, a subtitle, a clickable row and a checkbox image. It is built by
 * inflating the auto-transfer details layout into itself.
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

public class ChildSettingsDetail extends RelativeLayout {

    private TextView titleView;
    private TextView subTitleView;
    private RelativeLayout rowView;
    private ImageView checkbox;

    public ChildSettingsDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildSettingsDetail(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_auto_transfer_details, this, true);
        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView) findViewById(R.id.sub_title);
        rowView = (RelativeLayout) findViewById(R.id.row);
        checkbox = (ImageView)findViewById(R.id.checkbox);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }
    /**
     * The listener goes on the inner row view, whose id getRowId returns, so a shared listener can
     * compare view.getId() with it.
     */
    public void setRow(View.OnClickListener l) {
        rowView.setOnClickListener(l);
    }
    public int getRowId() {
        return rowView.getId();
    }

    /**
     * The checked state exists only as the drawable on screen; nothing here stores it. Callers
     * keep their own flag and call this to update the image.
     */
    public void setChecked(boolean isChecked){
        if (isChecked) {
            this.checkbox.setImageResource(R.drawable.btn_chkbox_on);
        } else {
            this.checkbox.setImageResource(R.drawable.btn_chkbox_off);
        }
    }


}
