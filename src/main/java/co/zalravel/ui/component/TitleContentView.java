package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.R;

/**
 * A title with its content text below it, as used for the contact, address and opening hours of a
 * shop.
 */
public class TitleContentView extends LinearLayout {

    private TextView titleView;
    private TextView contentView;

    public TitleContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TitleContentView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.row_title_content, this, true);
        titleView = (TextView) findViewById(R.id.title_content_title);
        contentView = (TextView) findViewById(R.id.title_content_text);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
