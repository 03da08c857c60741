package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;

/**
 * Tutor row of the navigation drawer. The view type picks what it shows: 1 the ruby gift entry,
 * 2 a pending tutor application, 3 a confirmed tutor with the tutor credit, 4 the ruby gift entry
 * with the tip credit. Clicks are set on this view by the drawer.
 */
public class TutorMenu extends RelativeLayout {

    private TextView titleView;
    private TextView creditView;
    private String credit = "";
    private String tipCredit = "";
    private int viewType = 1;

    public TutorMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TutorMenu(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_tutor_menu, this, true);
        titleView = (TextView) findViewById(R.id.tutor_menu_title);
        creditView = (TextView) findViewById(R.id.tutor_menu_credit);
        setViewType(viewType);
    }

    /**
     * Shown with view type 3.
     */
    public void setCredit(String credit) {
        this.credit = credit;
        setViewType(viewType);
    }

    /**
     * Shown with view type 4.
     */
    public void setTipCredit(String tipCredit) {
        this.tipCredit = tipCredit;
        setViewType(viewType);
    }

    /**
     * Any value other than 2, 3 or 4 shows type 1.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        switch (viewType) {
            case 2:
                titleView.setText(getResources().getString(R.string.tutor_activity_status_pending));
                creditView.setVisibility(View.GONE);
                break;
            case 3:
                titleView.setText(getResources().getString(R.string.tutor_activity_status_confirm));
                creditView.setText(credit);
                creditView.setVisibility(View.VISIBLE);
                break;
            case 4:
                titleView.setText(getResources().getString(R.string.tutor_activity_ruby_gift));
                creditView.setText(tipCredit);
                creditView.setVisibility(View.VISIBLE);
                break;
            default:
                titleView.setText(getResources().getString(R.string.tutor_activity_ruby_gift));
                creditView.setVisibility(View.GONE);
                break;
        }
    }
}
