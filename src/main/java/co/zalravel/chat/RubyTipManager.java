/*
 * Runs ruby gifting during random-chat and pcall calls. sendTip shows a gift dialog and sends the
 * typed amount through ChatApi. On success it deducts the amount from the locally stored balance
 * and refreshes the screen for that call type. receiveTip turns a new score into a notice showing
 * the credit gained, which can be followed by a "saved" dialog the user can turn off. One
 * tipDialog field holds whichever dialog was shown last, and a static appContext is switched
 * between the pcall activity and the main activity by call type.
 */
package co.zalravel.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ReadyState;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.data.model.CommonBase;
import co.zalravel.pcall.InPcallFragment;
import co.zalravel.pcall.PcallActivity;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.NewMainActivity;

public class RubyTipManager {

    private static RubyTipManager instance;
    /**
     * Read once when the class initializes. receiveTip returns early while it is null and
     * reassigns it for each call type.
     */
    private static Context appContext = NewMainActivity.getContext();
    private static final String TAG = RubyTipManager.class.getSimpleName();

    public static RubyTipManager getInstance() {
        if (instance == null) {
            synchronized (RubyTipManager.class) {
                if (instance == null) {
                    instance = new RubyTipManager();
                }
            }
        }
        return instance;
    }


    /**
     * Main-looper handler, so the dialog work queued by receiveTip runs on the UI thread whatever
     * thread delivers the tip.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Dialog tipDialog;
    /**
     * Blocks a second submit while a request is pending. It is reset at the start of each sendTip
     * and when the server answers.
     */
    private boolean canSend = true;
    private ReadyState tipEvent = new ReadyState();

    /**
     * callType "pcall" or null selects which screen supplies the nickname and gets the new
     * balance. Any other value leaves the nickname empty and skips the screen update.
     */
    public void sendTip(final Context context, final String otherId, final String callType) {
        Log.d(TAG, "sendTip");

        // Any previous dialog is closed first, because the field is about to be replaced.
        if (tipDialog != null) {
            tipDialog.dismiss();
        }

        String titleText = context.getString(R.string.tutor_activity_ruby_gift);

        // pcall인 경우 통화상대에서 닉네임을 받아옴
        String nickName = "";
        if ("pcall".equals(callType)) {
            nickName = PcallState.getInstance().getCallTitle();
        } else if (callType == null) {
            nickName = RandomChatManager.getInstance().getOtherName();
        }
        String textToSend = String.format(context.getString(R.string.chat_send_ruby), nickName);
        String maxToSend = context.getString(R.string.chat_send_ruby_sub);

        canSend = true;

        tipDialog = DialogHelper.showGiftDialog(context, titleText, textToSend, maxToSend, new DialogHelper.DialogActionListener() {
            @Override
            public void onAction(Dialog dialog, View v) {

                final int sendCount;
                try {
                    // v is the amount field. Empty or non-numeric text returns without sending and
                    // leaves the dialog open.
                    sendCount = Integer.parseInt(((EditText) v).getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }

                if (canSend) {
                    canSend = false;
                    ChatApi.getInstance().sendTip(otherId, sendCount, callType, new BaseApi2.ErrorListener<CommonBase>() {
                        @Override
                        public void onResponse(CommonBase response) {
                            Toast.makeText(context, context.getString(R.string.chat_ruby_sent), Toast.LENGTH_LONG).show();

                            // The balance is updated only on the device. A stored 20 minus a sent
                            // 5 writes 15 and shows "15".
                            int currentRuby = SpUtils.getInt2("user_ruby");
                            SpUtils.putInt2("user_ruby", currentRuby - sendCount);
                            if (callType == null) {
                                ChatCallScreen.getInstance().setRubyText(String.valueOf(SpUtils.getInt2("user_ruby")));
                            }
                            else if ("pcall".equals(callType)) {
                                InPcallFragment.getInstance().setRubyCount(String.valueOf(SpUtils.getInt2("user_ruby")));
                            }

                            tipDialog.dismiss();
                            canSend = true;
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            canSend = true;
                            // Only error 4053 gets its own toast. Every error re-enables sending.
                            if (errorCode == 4053) {
                                Toast.makeText(context, context.getString(R.string.fragment_chats_need_rubies_find), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

            }
        }, true);
    }

    /**
     * scoreString is parsed on the calling thread, before anything is posted, so non-numeric text
     * throws there. The credit is the new score minus the stored tutor_credit: 12.50 − 10.00 gives
     * 2.50.
     */
    public void receiveTip(final String fromName, final String scoreString, final String callType) {
        Log.d(TAG, "receiveTip()");

        if (appContext == null) {
            return;
        }

        final float updatedScore = Float.parseFloat(scoreString);
        final float credit = updatedScore - SpUtils.getFloat2("tutor_credit");

        handler.post(new Runnable() {
            @Override
            public void run() {
                String nickName = "";
                if ("pcall".equals(callType)) {
                    nickName = PcallState.getInstance().getCallTitle();
                    // Later dialogs, including showSavedDialog, use the context chosen here. For
                    // another callType, appContext keeps its previous value.
                    appContext = PcallActivity.getInstance();
                    InPcallFragment.getInstance().setCreditCount(String.format("%.2f", updatedScore));
                } else if (callType == null) {
                    nickName = RandomChatManager.getInstance().getOtherName();
                    appContext = NewMainActivity.getContext();
                    ChatCallScreen.getInstance().setScoreText(String.format("%.2f", updatedScore));
                }

                String textToDisplay = String.format(appContext.getString(R.string.chat_ruby_receive), nickName, fromName,
                        String.format("%.2f", credit));

                BusHelper.postOnMainThread(new TitleSpec(updatedScore));
                // Storing the new score means the next tip's credit is measured from it.
                SpUtils.putFloat2("tutor_credit", updatedScore);
                tipDialog = DialogHelper.showSpannableDialog(appContext, appContext.getString(R.string.setting_detail_noti),
                        buildHighlightText(textToDisplay), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean showSavedDialog = !SpUtils.getBooleanOrDefault("gift_dialog_disabled", false);

                                if (showSavedDialog) {
                                    // The "saved" dialog appears only while the user has not opted
                                    // out through gift_dialog_disabled.
                                    showSavedDialog();
                                }
                            }
                        }, null, true, true);
            }
        });
    }

    private void showSavedDialog() {
        if (appContext != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tipDialog = DialogHelper.showCheckboxDialog(appContext,
                            appContext.getString(R.string.setting_detail_noti),
                            appContext.getString(R.string.chat_ruby_saved),
                            appContext.getString(R.string.no_more_alarm),
                            appContext.getString(R.string.dialog_option_yes), new DialogHelper.DialogActionListener() {
                                @Override
                                public void onAction(Dialog dialog, View v) {
                                    // The checkbox is written both ways, so unchecking it turns
                                    // the follow-up dialog back on.
                                    if (((CheckBox) v).isChecked()) {
                                        SpUtils.putBoolean2("gift_dialog_disabled", true);
                                    } else {
                                        SpUtils.putBoolean2("gift_dialog_disabled", false);
                                    }

                                    tipDialog.dismiss();
                                }
                            }, null, null, true);
                }
            });
        }
    }

    /**
     * Replaces tipEvent with one marked ready and done. dismiss instead posts a fresh default
     * ReadyState after closing the dialog.
     */
    public void show() {
        Log.d(TAG, "show()");

        tipEvent = new ReadyState();
        tipEvent.ready = true;
        tipEvent.done = true;

        BusHelper.postOnMainThread(tipEvent);
    }

    public void dismiss() {
        Log.d(TAG, "dismiss()");

        if (tipDialog != null) {
            tipDialog.dismiss();
        }

        tipEvent = new ReadyState();
        BusHelper.postOnMainThread(tipEvent);
    }

    /**
     * The text must contain "[start]" before "[end]". Both markers (7 and 5 characters) are
     * removed, and the text between them is greyed and shrunk to 80%. endPos is found after
     * "[start]" is removed, so both positions index the final string. For example,
     * "ab[start]cd[end]e" gives startPos 2 and then "abcd[end]e" with endPos 4. The result is
     * "abcde", with the span 2..4 covering "cd".
     */
    private SpannableString buildHighlightText(String raw) {
        int startPos = raw.indexOf("[start]");
        String noStart = raw.substring(0, startPos) + raw.substring(startPos + 7, raw.length());
        int endPos = noStart.indexOf("[end]");
        String noEnds = noStart.substring(0, endPos) + noStart.substring(endPos + 5, noStart.length());
        SpannableString spanNoEnds = new SpannableString(noEnds);
        spanNoEnds.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(R.color.text_hint)), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanNoEnds.setSpan(new RelativeSizeSpan(0.8f), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanNoEnds;
    }
}
