/*
 * Four-digit keypad lock that registers, checks, removes or changes the password stored under the
 * "password" preference. The mode comes from the type extra and defaults to unlock. Each key press
 * updates enteredDigits and the check boxes, and submitWhenComplete hands the digits to
 * processInput once all four slots are filled. processInput then shows a message, clears the entry
 * after a short delay, or saves a value, sets RESULT_OK and finishes. Registration takes two
 * rounds, holding the first entry in savedPassword until the second matches; change mode first
 * verifies the old password and then switches to registration.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * PasswordActivity
 * 암호액티비티, 클릭리스너들을 모두 넣어놓았다.  */

public class PasswordActivity extends BaseActionBarActivity implements View.OnClickListener{

    public static final String TAG = PasswordActivity.class.getSimpleName();

    /**
     * Mode codes passed as the type extra; an unknown code takes processInput's default branch,
     * which behaves like unlock.
     */
    public static final int PASSWORD_REGISTER = 100;
    public static final int PASSWORD_UNLOCK = 101;
    public static final int PASSWORD_REMOVE = 102;
    public static final int PASSWORD_CHANGE = 103;

    private int inputMode = 0;

    /**
     * Starts as the stored password; during registration it holds the first entry until
     * confirmation and is reset to empty on a mismatch.
     */
    private String savedPassword = "";

    private final int passwordLength = 4;
    /**
     * Digits by position, with 0 marking an empty slot that submitWhenComplete skips.
     */
    private char[] enteredDigits = null;
    /**
     * Number of filled slots, from 0 to passwordLength; it is also the index of the next slot to
     * fill.
     */
    private int enteredCount = 0;
    private TextView messageView  = null;
    private CheckBox[] passwordBoxes = null;

    /**
     *  정적메소드, type을 담은 intent 생성 및 리턴 */

    public static Intent createIntent(Context context, int inputMode) {
        Intent intent = new Intent(context, PasswordActivity.class);
        intent.putExtra("type", inputMode);
        return intent;
    }

    /**
     * 1. 트래커를 초기화한다.
     *
     *  2. 인텐트에서 type을 읽고 레이아웃을 만든다. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication bridgeApp = BridgeApplication.getInstance();
        // Tracker
        bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        Intent intent = getIntent();
        if (intent != null) {
            // Read before initLayout, because initLayout hides the action bar in unlock mode and
            // its first processInput call depends on the mode.
            inputMode = intent.getIntExtra("type", PASSWORD_UNLOCK);
        }

        initLayout();
    }

    /**
     *  저장된 암호를 읽고 키패드 뷰와 클릭리스너를 설정한다. */

    private void initLayout() {
        setContentView(R.layout.activity_password);
        setActionBarTitle("\uc554\ud638 \uc7a0\uae08");
        if (inputMode == PASSWORD_UNLOCK) setActionBarShown(false);

        // A missing password reads as empty; only whether one exists is logged.
        savedPassword = SpUtils.getStringOrDefault("password", "");
        Log.d(TAG, "before password set: " + (savedPassword.length() > 0));

        // Both arrays are sized by passwordLength, but exactly four boxes are looked up below, so
        // the constant and the layout must change together.
        enteredDigits = new char[passwordLength];
        passwordBoxes = new CheckBox[passwordLength];
        messageView = (TextView) findViewById(R.id.message);
        passwordBoxes[0] = (CheckBox) findViewById(R.id.passwd_1);
        passwordBoxes[1] = (CheckBox) findViewById(R.id.passwd_2);
        passwordBoxes[2] = (CheckBox) findViewById(R.id.passwd_3);
        passwordBoxes[3] = (CheckBox) findViewById(R.id.passwd_4);

        TextView keypad0 = (TextView) findViewById(R.id.keypad_0);
        TextView keypad1 = (TextView) findViewById(R.id.keypad_1);
        TextView keypad2 = (TextView) findViewById(R.id.keypad_2);
        TextView keypad3 = (TextView) findViewById(R.id.keypad_3);
        TextView keypad4 = (TextView) findViewById(R.id.keypad_4);
        TextView keypad5 = (TextView) findViewById(R.id.keypad_5);
        TextView keypad6 = (TextView) findViewById(R.id.keypad_6);
        TextView keypad7 = (TextView) findViewById(R.id.keypad_7);
        TextView keypad8 = (TextView) findViewById(R.id.keypad_8);
        TextView keypad9 = (TextView) findViewById(R.id.keypad_9);
        TextView keypadCancel = (TextView) findViewById(R.id.keypad_cancel);
        ImageView keypadDelete =(ImageView) findViewById(R.id.keypad_delete);

        keypad0.setOnClickListener(this);
        keypad1.setOnClickListener(this);
        keypad2.setOnClickListener(this);
        keypad3.setOnClickListener(this);
        keypad4.setOnClickListener(this);
        keypad5.setOnClickListener(this);
        keypad6.setOnClickListener(this);
        keypad7.setOnClickListener(this);
        keypad8.setOnClickListener(this);
        keypad9.setOnClickListener(this);
        keypadCancel.setOnClickListener(this);
        keypadDelete.setOnClickListener(this);

        // Empty input only shows the prompt for the current mode and checks nothing.
        processInput("");
    }


    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * 암호조종기능
     *  PASSWORD_REGISTER = 100
     *  PASSWORD_UNLOCK = 101
     *  PASSWORD_REMOVE = 102
     *  PASSWORD_CHANGE = 103을 이용한다. */

    private void processInput(String password) {
        switch (inputMode) {
            case PASSWORD_REGISTER:
                if (password.length() == 0) {
                    messageView.setText("\uc554\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");

                } else if (savedPassword.length() == 0 && password.length() == 4) {
                    // First round: nothing is held and four digits were entered, so the entry is
                    // kept and the boxes are cleared for the confirmation.
                    messageView.setText("\ud655\uc778\uc744 \uc704\ud574 \ud55c\ubc88 \ub354 \uc785\ub825\ud574\uc8fc\uc138\uc694.");
                    savedPassword = password;
                    clearInputAfterDelay();

                } else if (savedPassword.length() == 4 && !savedPassword.equals(password)) {
                    // Second-round mismatch: the held entry is dropped, so the next four digits
                    // start a new first round; for example, 1234 followed by 1243 goes back to the
                    // start.
                    messageView.setText("\uc554\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.\n\ucc98\uc74c\ubd80\ud130 \ub2e4\uc2dc \uc2dc\ub3c4\ud574\uc8fc\uc138\uc694.");
                    savedPassword = "";
                    clearInputAfterDelay();

                } else if (savedPassword.length() == 4 && savedPassword.equals(password)) {
                    // The second entry equals the first, so it is stored and the screen closes
                    // with RESULT_OK.
                    savePasswordAndFinish(password);

                }
                break;
            case PASSWORD_UNLOCK:
                if (password.length() == 0) {
                    messageView.setText("\uc554\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");

                } else if (!savedPassword.equals(password)) {
                    messageView.setText("\uc554\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
                    // Wrong digits only clear the entry so the user can try again; the stored
                    // password is unchanged.
                    clearInputAfterDelay();

                } else if (savedPassword.equals(password)) {
                    savePasswordAndFinish(password);
                }
                break;
            case PASSWORD_REMOVE:
                if (password.length() == 0) {
                    messageView.setText("\uc554\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");

                } else if (!savedPassword.equals(password)) {
                    messageView.setText("\uc554\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
                    clearInputAfterDelay();

                } else if (savedPassword.equals(password)) {
                    // Removal stores an empty string rather than deleting the key, and an empty
                    // value reads back as no password.
                    savePasswordAndFinish("");
                }
                break;
            case PASSWORD_CHANGE:
                if (password.length() == 0) {
                    messageView.setText("\uc554\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");

                } else if (!savedPassword.equals(password)) {
                    messageView.setText("\uc554\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
                    clearInputAfterDelay();

                } else if (savedPassword.equals(password)) {
                    // Once the old password is verified, savedPassword is emptied and the mode
                    // becomes register, so the next four digits begin the first round of the new
                    // password; the call with empty input only refreshes the prompt.
                    savedPassword = "";
                    inputMode = PASSWORD_REGISTER;
                    clearInputAfterDelay();
                    processInput("");
                }
                break;
            default:
                if (password.length() == 0) {
                    messageView.setText("\uc554\ud638\ub97c \uc785\ub825\ud574\uc8fc\uc138\uc694.");

                } else if (!savedPassword.equals(password)) {
                    messageView.setText("\uc554\ud638\uac00 \uc77c\uce58\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
                    clearInputAfterDelay();

                } else if (savedPassword.equals(password)) {
                    savePasswordAndFinish(password);
                }
                break;
        }
    }

    /**
     *  SpUtils를 이용하여 암호를 saving을 진행한다.
     *
     *  결과를 RESULT_OK로 설정하고 finish()를 호출*/

    private void savePasswordAndFinish(String password) {
        SpUtils.putString2("password", password);
        Log.d(TAG, "password saved");
        // RESULT_OK is set before finish so the caller receives it.
        setResult(RESULT_OK);
        finish();
    }

    /**
     *  OnClickListener로부터 받은 이벤트를
     *  0~9의 key event처리, DEL 처리, C처리를 이행한다.
     *
     *  이때 각각 appendDigit() 함수와 deleteDigit() 함수를 호출한다.*/

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.keypad_0) {
            appendDigit('0');
        } else if (view.getId() == R.id.keypad_1) {
            appendDigit('1');
        } else if (view.getId() == R.id.keypad_2) {
            appendDigit('2');
        } else if (view.getId() == R.id.keypad_3) {
            appendDigit('3');
        } else if (view.getId() == R.id.keypad_4) {
            appendDigit('4');
        } else if (view.getId() == R.id.keypad_5) {
            appendDigit('5');
        } else if (view.getId() == R.id.keypad_6) {
            appendDigit('6');
        } else if (view.getId() == R.id.keypad_7) {
            appendDigit('7');
        } else if (view.getId() == R.id.keypad_8) {
            appendDigit('8');
        } else if (view.getId() == R.id.keypad_9) {
            appendDigit('9');
        } else if (view.getId() == R.id.keypad_delete) {
            deleteDigit();
        } else if (view.getId() == R.id.keypad_cancel) {
            finish();
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * 뒤로 가기 시 결과를 취소로 설정한다. */

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the activity, so the caller sees
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * 입력 칸이 남아 있으면 숫자를 추가하고 submitWhenComplete()를 호출한다. */

    private void appendDigit(char appendingChar) {
        // Presses after the fourth digit are ignored until the entry is cleared.
        if (enteredCount != passwordLength) {
            passwordBoxes[enteredCount].setChecked(true);
            enteredDigits[enteredCount] = appendingChar;
            enteredCount++;
            // Called after every digit, but only the fourth one completes an entry.
            submitWhenComplete();
        }
    }

    /**
     * 마지막으로 입력한 숫자를 지운다. */

    private void deleteDigit() {
        if (enteredCount != 0) {
            // Decrementing first makes the index point at the last filled slot; with three digits,
            // the count drops to 2 and slot 2 is emptied.
            enteredCount--;
            passwordBoxes[enteredCount].setChecked(false);
            enteredDigits[enteredCount] = 0;
            // At most three digits remain after a delete, so this call never submits.
            submitWhenComplete();
        }
    }

    /**
     *  일정시간을 두고 입력된것들을 해제시킨다.  */

    private void clearInputAfterDelay() {
        // Clearing runs 10 ms later on the main looper, after the current processInput call has
        // returned and its message is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i=0; i<enteredDigits.length; i++) {
                    enteredDigits[i] = 0;
                    passwordBoxes[i].setChecked(false);
                }
                enteredCount = 0;
                // With every slot emptied, this call submits nothing.
                submitWhenComplete();
            }
        }, 10);
    }

    /**
     *  입력된 숫자가 4자리가 되면 processInput()으로 넘긴다.  */

    private void submitWhenComplete() {
        // Builds the string from non-zero slots; because slots fill in order, four non-zero slots
        // mean a full entry, so digits 1, 2, 3 give length 3 and nothing is submitted, while a
        // fourth digit triggers processInput.
        StringBuffer b = new StringBuffer();
        for (int i=0; i<enteredDigits.length; i++) {
            if (enteredDigits[i] != 0) {
                b.append(enteredDigits[i]);
            }
        }
        if (b.length() == passwordLength) {
            processInput(b.toString());
        }

    }
}
