/*
 * Wraps an AlertDialog built from the dialog_bridge layout, showing a message, an optional
 * sub-message and up to two buttons. The setters only store texts and flags, and show() binds the
 * buttons from them, so button setup must happen before show(). Each click passes its flag value
 * to the listener, 1 for positive and 16 for negative, and then dismisses the dialog.
 */
package co.zalravel.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import co.zalravel.R;

public class MessageDialog {

    public interface ButtonListener {
        void onButtonClick(int flag);
    }

    private AlertDialog dialog;
    private ButtonListener listener;
    private View view;
    private String positiveText;
    private String negativeText;
    // Bit 0x1 enables the positive button, bit 0x10 the negative one
    private int buttonFlags = 1;

    public MessageDialog(Context context, String message) {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_bridge, null);
        dialog = new AlertDialog.Builder(context).setView(view).create();

        setMessage(message);
    }

    public void show() {
        bindButtons();

        dialog.show();
    }

    /**
     * Null or empty text is ignored, leaving whatever the layout's message view already shows.
     */
    public void setMessage(String message) {
        if (message != null && message.length() > 0) {
            ((TextView) view.findViewById(R.id.message)).setText(message);
        }
    }

    /**
     * The sub-message view is made visible only when non-empty text arrives; otherwise it keeps
     * its layout visibility.
     */
    public void setSubMessage(String message) {
        if (message != null && message.length() > 0) {
            TextView subMessageView = (TextView) view.findViewById(R.id.sub_message);
            subMessageView.setText(message);
            subMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 17 is 0x11, setting both the positive and negative bits, so this enables the negative button
     * even when negativeText is null or empty. Such texts keep the layout's default label.
     */
    public void setButtonTexts(String positiveText, String negativeText) {
        buttonFlags = 17;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on every show() and replaces the click listeners. The listener field is read at click
     * time, so calling setButtonListener after show() still takes effect.
     */
    private void bindButtons() {
        if ((buttonFlags & 1) != 0) {
            TextView button = (TextView) view.findViewById(R.id.btn_positive);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is called before dismissal; with no listener the click just
                    // dismisses.
                    if (listener != null) {
                        listener.onButtonClick(1);
                    }
                    dialog.dismiss();
                }
            });

            if (positiveText != null && positiveText.length() > 0) {
                button.setText(positiveText);
            }
        }
        if ((buttonFlags & 0x10) != 0) {
            TextView button = (TextView) view.findViewById(R.id.btn_negative);
            // The negative button is made visible here, while the positive one keeps its layout
            // visibility.
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onButtonClick(16);
                    }
                    dialog.dismiss();
                }
            });

            if (negativeText != null && negativeText.length() > 0) {
                button.setText(negativeText);
            }
        }
    }
}
