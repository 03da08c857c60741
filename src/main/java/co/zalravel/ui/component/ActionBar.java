/*
 * Builds a custom top bar by inflating its own layout: a back button inside a surrounding layout,
 * three alternative title views, a developer view and a strip for extra buttons. Title calls take
 * a type key and act on just one of the three title views. Back taps are handled through a touch
 * listener that works together with setBackButton. Callers can append image or text buttons to the
 * strip, which keeps them in the order they were added.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

public class ActionBar extends RelativeLayout {

    private TextView developerView;
    private TextView titleView;
    private TextView centerTitleView;
    private TextView leftTitleView;
    private ViewGroup backLayout;
    private ImageButton backButton;
    private LinearLayout buttonArea;
    /**
     * These three keys are accepted by setTitleFor, setTitleColorFor and setTitleClickListener.
     * They are compared with equals, so any string with the same text picks the same view.
     */
    public static String LEFT_TITLE = "left_title";
    public static String CENTER_TITLE = "center_title";
    public static String STANDARD_TITLE = "standard_title";

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ActionBar(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.bar_action, this, true);
        super.setBackgroundResource(R.color.bridge_bar_free);

        developerView = (TextView)findViewById(R.id.developer);
        titleView = (TextView)findViewById(R.id.title);
        centerTitleView = (TextView)findViewById(R.id.title_center);
        leftTitleView = (TextView)findViewById(R.id.title_left);
        backLayout = (ViewGroup)findViewById(R.id.back_layout);
        backButton = (ImageButton)findViewById(R.id.back_btn);
        buttonArea = (LinearLayout)findViewById(R.id.btn_area);

        // Mirrors the button's press onto backLayout and clicks backLayout on ACTION_UP when the
        // button has no click listener of its own. Returning false leaves the event to the
        // button's own touch handling.
        backButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    backLayout.setPressed(true);
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    backLayout.setPressed(false);
                    // setBackButton puts the same listener on the button and on backLayout. When
                    // the button has that listener, its own click runs it and backLayout is not
                    // clicked as well, so the listener runs once. When the listener is null, the
                    // click goes to backLayout.
                    if (!backButton.hasOnClickListeners())
                        backLayout.performClick();
                }
                return false;
            }
        });
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    public void setTitle(CharSequence title) {
        setTitleFor(title, STANDARD_TITLE);
    }

    /**
     * Only the view for titleType becomes visible; the other two become GONE. For example,
     * LEFT_TITLE hides the standard and centre views and writes the text into the left view. An
     * unknown type changes nothing, and a null type throws from equals.
     */
    public void setTitleFor(CharSequence title, String titleType) {
        if(titleType.equals(STANDARD_TITLE)) {
            titleView.setVisibility(View.VISIBLE);
            leftTitleView.setVisibility(View.GONE);
            centerTitleView.setVisibility(View.GONE);

            titleView.setText(title);
        } else if(titleType.equals(LEFT_TITLE)) {
            titleView.setVisibility(View.GONE);
            leftTitleView.setVisibility(View.VISIBLE);
            centerTitleView.setVisibility(View.GONE);

            leftTitleView.setText(title);
        } else if(titleType.equals(CENTER_TITLE)) {
            titleView.setVisibility(View.GONE);
            leftTitleView.setVisibility(View.GONE);
            centerTitleView.setVisibility(View.VISIBLE);

            centerTitleView.setText(title);
        }
    }

    public void setTitleColor(int color) {
        this.setTitleColorFor(STANDARD_TITLE, color);
    }

    /**
     * Changes only the colour of the chosen view, not its visibility, so it works either before or
     * after setTitleFor. Unknown types are ignored.
     */
    public void setTitleColorFor(String titleType, int color) {
        if(titleType.equals(STANDARD_TITLE)) {
            titleView.setTextColor(color);
        } else if(titleType.equals(LEFT_TITLE)) {
            leftTitleView.setTextColor(color);
        } else if(titleType.equals(CENTER_TITLE)) {
            centerTitleView.setTextColor(color);
        }
    }

    public void setTitleClickListener(View.OnClickListener l, String titleType) {
        if(titleType.equals(STANDARD_TITLE)) {
            titleView.setOnClickListener(l);
        } else if(titleType.equals(LEFT_TITLE)) {
            leftTitleView.setOnClickListener(l);
        } else if(titleType.equals(CENTER_TITLE)) {
            centerTitleView.setOnClickListener(l);
        }
    }

    public void setBackButtonVisibility(boolean needVisible) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        backButton.setVisibility(needVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * A null listener also makes backLayout's background transparent. Nothing here restores that
     * background on a later non-null call.
     */
    public void setBackButton(View.OnClickListener l) {
        backLayout.setOnClickListener(l);
        backButton.setOnClickListener(l);
        if (l == null) {
            backLayout.setBackgroundColor(BridgeApplication.getInstance().getResources().getColor(android.R.color.transparent));
        }
    }
    public void setBackButtonResource(int resId) {
        this.backButton.setImageResource(resId);
    }

    public void setDeveloperAction(boolean setDeveloper, View.OnClickListener l) {
        if (setDeveloper) {
            developerView.setVisibility(View.VISIBLE);
            developerView.setOnClickListener(l);
        } else {
            developerView.setVisibility(View.GONE);
            developerView.setOnClickListener(null);
        }
    }

    /**
     * Inflating with attachToRoot false applies buttonArea's layout params, and addView then
     * appends the button after earlier ones. The tag stores the image resource id so a shared
     * listener can tell the buttons apart.
     */
    public void addImageButton(int resId, View.OnClickListener l) {
        ImageButton button = (ImageButton) LayoutInflater.from(getContext()).inflate(
                R.layout.button_action_bar_image, buttonArea, false);
        button.setOnClickListener(l);
        button.setImageResource(resId);
        button.setTag(resId);
        buttonArea.addView(button);
    }

    /**
     * The index counts buttonArea's children in the order they were added, image and text buttons
     * alike.
     */
    public void removeButtonAt(int index) {
        buttonArea.removeViewAt(index);
    }

    /**
     * A null or empty text keeps whatever text the button layout defines.
     */
    public void addTextButton(CharSequence text, View.OnClickListener l) {
        TextView button = (TextView) LayoutInflater.from(getContext()).inflate(
                R.layout.button_action_bar_text, buttonArea, false);
        button.setOnClickListener(l);
        if (text != null && text.length() > 0)
            button.setText(text);
        buttonArea.addView(button);
    }
}
