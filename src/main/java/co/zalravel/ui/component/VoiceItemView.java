/*
 * A list-row view that inflates the item_voice layout into itself and gives callers setters that
 * push a name, count, duration, date, status, playback progress and button images into its child
 * views. setState matches the status text, ignoring case, against four localized strings to choose
 * the text color and whether the record button is enabled. Whole-row clicks and record-button
 * clicks go to separate listeners, and setTag copies the row tag onto the record button so a
 * handler on either view reads the same tag.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.ui.widget.BridgeNetworkImageView;

public class VoiceItemView extends RelativeLayout {

    private BridgeNetworkImageView profileImageView;
    private ProgressBar progressBar;
    private ImageButton recdButton;
    private ImageView playIcon;
    private TextView nameText;
    private TextView countText;
    private TextView timeText;
    private TextView stateText;
    private TextView dateText;
    private View timeDivider;

    public VoiceItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // With attachToRoot set to true, the layout's views become children of this
        // RelativeLayout. The findViewById calls below depend on that, and they run in the
        // constructor so the fields are set before any setter uses them.
        LayoutInflater.from(getContext()).inflate(R.layout.item_voice, this, true);
        profileImageView = findViewById(R.id.profile_img);
        progressBar = findViewById(R.id.progress_bar);
        recdButton = findViewById(R.id.recd_btn);
        playIcon = findViewById(R.id.play_icon);
        nameText = findViewById(R.id.name);
        countText = findViewById(R.id.count);
        timeText = findViewById(R.id.time);
        stateText = findViewById(R.id.state);
        dateText = findViewById(R.id.date);
        timeDivider = findViewById(R.id.time_divider);
    }

    public BridgeNetworkImageView getProfileImageView() {
        return profileImageView;
    }

    public void setName(String name) {
        nameText.setText(name);
    }

    /**
     * time is in milliseconds and is shown as whole seconds plus a localized suffix. For 2500 the
     * text is 2, and for 400 it is 1 after the rounding-up step. The divider shows only when time
     * is positive and count is non-empty. Zero or negative time hides the divider and clears the
     * time text.
     */
    public void setCountAndTime(String count, int time) {
        countText.setText(count);
        if (time > 0) {
            if (count == null || count.length() == 0) {
                timeDivider.setVisibility(View.GONE);
            } else {
                timeDivider.setVisibility(View.VISIBLE);
            }
            int sec = (time / 1000);
            if (sec == 0 && time > 0) {
                sec = 1;
            }
            timeText.setText(sec + getResources().getString(R.string.fragment_recent_second));
        } else {
            timeDivider.setVisibility(View.GONE);
            timeText.setText("");
        }
    }

    /**
     * The same seconds formatting as setCountAndTime, but the divider is left as it is and a zero
     * time is not cleared: 0 shows as 0 plus the suffix.
     */
    public void setTime(int time) {
        int sec = (time / 1000);
        if (sec == 0 && time > 0) {
            sec = 1;
        }
        timeText.setText(sec + getResources().getString(R.string.fragment_recent_second));
    }

    public void setState(String state) {
        stateText.setText(state);
        //set color
        boolean enable = true;
        // Each branch reloads the localized string and compares it ignoring case. A null state
        // matches none of them and falls to the last branch.
        if (getContext().getResources().getString(R.string.bridge_voice_no_reply).equalsIgnoreCase(state)) {
            stateText.setTextColor(getContext().getResources().getColor(R.color.color_f200bcd4));
        } else if (getContext().getResources().getString(R.string.bridge_voice_read).equalsIgnoreCase(state)) {
            stateText.setTextColor(getContext().getResources().getColor(R.color.color_f200bcd4));
        } else if (getContext().getResources().getString(R.string.bridge_voice_transfer_fail).equalsIgnoreCase(state)) {
            stateText.setTextColor(Color.parseColor("#f44336"));
        } else if (getContext().getResources().getString(R.string.bridge_voice_transfer_impossible).equalsIgnoreCase(state)) {
            stateText.setTextColor(Color.parseColor("#b5b5b5"));
            // Only the transfer-impossible state disables the record button. Every other state
            // re-enables it, so a call to setState overrides an earlier setRecdBtnEnabled(false).
            enable = false;
        } else {
            stateText.setTextColor(Color.parseColor("#b5b5b5"));
        }
        recdButton.setEnabled(enable);
    }

    public void setDate(String date) {
        dateText.setText(date);
    }

    public void setPlayEnabled(boolean enabled) {
        // The progress bar and play icon are always shown or hidden together.
        if (enabled) {
            progressBar.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
        }
    }

    public void setProgress(int total, int progress) {
        // The maximum is set first, so the new progress is measured against the new total instead
        // of the previous one.
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }

    public void setPause(boolean pause) {
        // true shows the stop image and false shows the play image.
        playIcon.setImageResource(pause ? R.drawable.ic_voice_stop : R.drawable.ic_voice_play);
    }

    public void setResend(boolean resend) {
        recdButton.setImageResource(resend ? R.drawable.btn_resend_selector : R.drawable.btn_recd_selector);
    }

    public void setRecdBtnEnabled(boolean enabled) {
        recdButton.setEnabled(enabled);
    }

    public void setOnClickListeners(OnClickListener playListener, OnClickListener recdListener) {
        // The super call attaches playListener to the whole row, while recdListener goes only to
        // the record button.
        super.setOnClickListener(playListener);
        recdButton.setOnClickListener(recdListener);
    }

    /**
     * The tag is mirrored onto the record button so a click on that button can read the same row
     * tag that the row carries.
     */
    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        recdButton.setTag(tag);
    }

}
