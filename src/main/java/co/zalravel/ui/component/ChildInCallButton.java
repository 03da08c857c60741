/*
 * A round button made of a background image, an icon, a label and a touch layout. Clicks go to the
 * inner views, and the background switches between a normal and a pressed drawable.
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

public class ChildInCallButton extends RelativeLayout {

    private TextView textView;
    private ImageView backgroundView;
    private ImageView iconView;
    private RelativeLayout touchLayout;
    private int normalResId, pressedResId;

    public ChildInCallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChildInCallButton(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.child_in_call_button, this, true);
        textView = (TextView) findViewById(R.id.text);
        backgroundView = (ImageView)findViewById(R.id.background);
        iconView = (ImageView)findViewById(R.id.icon);
        touchLayout = (RelativeLayout)findViewById(R.id.touch_layout);
        // These defaults are stored but not applied. The background keeps the layout's own image
        // until setBackgroundResources or setBackgroundPressed is called.
        normalResId = R.drawable.frm_rnd_cllsn_s;
        pressedResId = R.drawable.frm_rnd_frcll_p;
    }

    public void setTitle(String text) {
        textView.setText(text);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        touchLayout.setOnClickListener(l);
        backgroundView.setOnClickListener(l);
    }

    @Override
    public void setClickable(boolean clickable) {
        backgroundView.setClickable(clickable);
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setBackgroundResources(int normalResId, int pressedResId) {
        this.normalResId = normalResId;
        this.pressedResId = pressedResId;
        backgroundView.setImageResource(normalResId);
    }

    public void setBackgroundPressed(boolean needPressed) {
        if (needPressed) {
            backgroundView.setImageResource(pressedResId);
        } else {
            backgroundView.setImageResource(normalResId);
        }
    }
}
