/*
 * EditText that sends an app-wide "OnEnterPressed" broadcast for users whose stored user_country
 * is KR. It sends it when the keyboard's Done action fires, and 100 ms after the back key goes
 * down before the input method handles it. Every constructor registers the view as its own
 * editor-action listener, so setting another listener elsewhere turns off the Done path. Neither
 * handler consumes the event, so the default behaviour still runs.
 */
package co.zalravel.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;

public class ExtendedEditText extends EditText implements TextView.OnEditorActionListener {

    /**
     * Fetched once when the class loads, so BridgeApplication must already exist by the time the
     * first ExtendedEditText is created.
     */
    private final static BridgeApplication application = BridgeApplication.getInstance();
    private static final String TAG = ExtendedEditText.class.getSimpleName();

    public ExtendedEditText(Context context) {
        super(context);
        setOnEditorActionListener(this);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnEditorActionListener(this);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(this);
    }

    /*
     * Override onKeyPreIme to get the back key event.
     * ime means input method editor
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The delay lets the back key reach the input method before the broadcast goes
                // out; the country is read when the delayed task runs, not at the key press.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String userCountry = SpUtils.getStringOrDefault("user_country", "");
                        if (userCountry.equalsIgnoreCase("KR")) {
                            Intent broadcastIntent = new Intent("OnEnterPressed");
                            application.sendBroadcast(broadcastIntent);
                        }
                    }
                }, 100);

                // Returning false leaves the down event unconsumed so the input method still
                // receives it; the matching up event goes through super.
                return false;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Log.d(TAG,"keyboard action done!");

            String userCountry = SpUtils.getStringOrDefault("user_country", "");
            if(userCountry.equalsIgnoreCase("KR")) {
                Intent intent = new Intent("OnEnterPressed");
                application.sendBroadcast(intent);
            }
            // Returning false lets the default Done handling continue after the broadcast.
            return false;
        }
        else{
            Log.d(TAG, "action : "+String.valueOf(actionId));

        }
        return false;
    }

}
