/*
 * Shows what ten minutes of intermediate and advanced chat cost, and lets the user leave to the
 * ruby purchase screen or the main screen. The prices come from RandomChatManager's status values
 * when getStatusSub is not null; otherwise they are fetched from the items endpoint and computed
 * locally. When an "other_id" extra is present, the ruby button, the close area and back all open
 * a rating dialog instead of leaving. Navigation then waits for the rating call to succeed, or for
 * a network error while the call state machine is not idle.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.ApiClient;
import co.zalravel.api.BaseApi2;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.ChatRating;
import co.zalravel.data.model.CreditItems;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.Locale;

public class ChattingPurchaseActivity extends BaseFragmentActivity {
    private RelativeLayout closeLayout;
    private TextView intermediateText;
    private TextView advancedText;
    private Button rubyButton;

    private TextView rubyPurchaseText;

    private String otherId;

    private Activity activity;
    private Dialog ratingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting_purchase);
        activity = this;

        Intent intent = getIntent();
        if (intent != null) {
            // otherId stays null when the extra is absent, and null is what makes every exit skip
            // the rating dialog and navigate at once.
            otherId = intent.getStringExtra("other_id");
        }

        intermediateText = (TextView) findViewById(R.id.tutor_intermediate);
        advancedText = (TextView) findViewById(R.id.tutor_advanced);
        rubyPurchaseText = (TextView) findViewById(R.id.tutor_ruby_purchase_txt);

        // With cached status values, the intermediate line shows getStatusSub and the advanced
        // line shows getStatusText as they are, and no request is made.
        if(RandomChatManager.getInstance().getStatusSub() == null)
            loadCreditItems();
        else{
            intermediateText.setText(getText(R.string.chat_english_mid)+
                    "  "+RandomChatManager.getInstance().getStatusSub()+" / 10"+ getText(R.string.fragment_recent_minute));
            advancedText.setText(getText(R.string.chat_english_high)+
                    "  "+RandomChatManager.getInstance().getStatusText()+" / 10"+ getText(R.string.fragment_recent_minute));
        }

        rubyButton = (Button) findViewById(R.id.ok_btn_ruby);
        rubyButton.setText(R.string.fragment_setting_buy_ruby);
        rubyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a chat partner, the ruby screen opens only after rating, because the target
                // "ruby" is carried into the rating callbacks.
                if (otherId != null) {
                    showRatingDialog("ruby");
                } else {
                    startActivity(new Intent(ChattingPurchaseActivity.this, RubyPurchaseActivity.class));
                    finish();
                }
            }
        });
        closeLayout = (RelativeLayout) findViewById(R.id.close_layout);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (otherId != null) {
                    showRatingDialog("main");
                } else {
                    startActivity(new Intent(ChattingPurchaseActivity.this, NewMainActivity.class));
                    finish();
                }
            }
        });

        // Clears the stored "chat_start_resume" flag each time this screen is created.
        SpUtils.putBoolean2("chat_start_resume", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume only the visited key is written and the layout text is kept. On
        // later resumes the text becomes everything after the first newline of the resource, so
        // "A\nB" shows "B". With no newline, indexOf gives -1 and substring(0) keeps the whole
        // string.
        if (SpUtils.contains2("chatting_purchase_activity_visited")) {
            String fullText = getString(R.string.tutor_activity_buy_ruby_txt);
            int splitIdx = fullText.indexOf("\n");
            rubyPurchaseText.setText(fullText.substring(splitIdx + 1));
        } else {
            SpUtils.putBoolean2("chatting_purchase_activity_visited", true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back with a chat partner goes through rating with a null target, so a successful rating
        // only finishes this activity.
        if (otherId != null) {
            askForRating();
        } else {
            finish();
        }
    }

    /**
     * Derives a price per ruby from the first server item only, then prices ten minutes of each
     * tier with it.
     */
    private void loadCreditItems() {
        ApiClient.getInstance().requestItems("/rcall/items/iab/", new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                CreditItems items = new Gson().fromJson(json, CreditItems.class);
                // A locale with an empty language and the stored country code, defaulting to "KR",
                // selects the currency symbol and format used below.
                Locale currencyLocale = new Locale("", SpUtils.getStringOrDefault("user_country", "KR"));

                CreditItems.Item x=	items.row.items.get(0);
                // The characters of product_id from index 5 onward must parse as a float, giving
                // the unit count of the item. For example, a price of 1100 with a tail of "10"
                // gives temp = 110 per ruby.
                float temp = x.price /Float.parseFloat(x.product_id.substring(5));
                // Rubies per ten minutes are rubyIntermediate * 600000 ms / delay. For example, 1
                // ruby per 60000 ms gives 10, and times temp 110 gives 1100. The expression runs
                // left to right, so the division happens before the multiply; if the manager
                // returns integers, that quotient is truncated.
                String c = NumberFormat.getCurrencyInstance(currencyLocale).format(RandomChatManager.getInstance().getRubyIntermediate()*60*10*1000/RandomChatManager.getInstance().getIntermediateDelayMs()*temp);
                // This is the same formula for the advanced tier, with the parenthesised ruby
                // count multiplied by temp.
                String d = NumberFormat.getCurrencyInstance(currencyLocale).format(temp*(RandomChatManager.getInstance().getRubyAdvanced()*60*10*1000/RandomChatManager.getInstance().getAdvancedDelayMs()));
                intermediateText.setText(getText(R.string.chat_english_mid)+"  "+c+ " / 10"+ getText(R.string.fragment_recent_minute));
                advancedText.setText(getText(R.string.chat_english_high)+"  "+d+" / 10"+ getText(R.string.fragment_recent_minute));
            }
        });
    }

    private void askForRating() {
        showRatingDialog(null);
    }

    /**
     * target selects the destination after rating: "main" opens the main screen, "ruby" opens the
     * ruby screen, and anything else, including null, just finishes.
     */
    private void showRatingDialog(final String target) {
        final DialogHelper.ValueClickListener ratingButtonListener = new DialogHelper.ValueClickListener() {
            @Override
            public void onValueClick(View view, float score) {
                // A score of zero or less shows a toast and sends nothing, so the user must pick
                // at least one star.
                if (score <= 0) {
                    DialogHelper.showToastResource(view.getContext(), R.string.write_review_activity_toast, Toast.LENGTH_SHORT);
                    return;
                }

                ChatApi.getInstance().rateChat(otherId, String.valueOf(score), new BaseApi2.ErrorListener<ChatRating>() {
                    @Override
                    public void onResponse(ChatRating response) {
                        ChatUtils.logRCallMessage("apiRating result: " + response.result);
                        // Only result code 1000 leaves the screen; any other result is logged and
                        // the activity stays open.
                        if (response.result == 1000) {
                            ChatUtils.logRCallMessage("apiRating Sucessful");
                            if ("main".equals(target)) {
                                startActivity(new Intent(ChattingPurchaseActivity.this, NewMainActivity.class));
                                finish();
                            } else if ("ruby".equals(target)) {
                                startActivity(new Intent(ChattingPurchaseActivity.this, RubyPurchaseActivity.class));
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMessage) {
                        ChatUtils.logRCallMessage("!!! apiRating ERROR !!!: " + errCode + ".Error: " + errMessage);
                        // Only BaseApi2.errorCode while a call is still active ends the chat with
                        // false and then navigates as on success. Every other error is only
                        // logged.
                        if (errCode == BaseApi2.errorCode && !CallStateMachine.getInstance().isIdle()) {
                            //network error
                            RandomChatManager.getInstance().endChat(false, "apiRating. VOLLEY_ERROR");
                            if ("main".equals(target)) {
                                startActivity(new Intent(ChattingPurchaseActivity.this, NewMainActivity.class));
                                finish();
                            } else if ("ruby".equals(target)) {
                                startActivity(new Intent(ChattingPurchaseActivity.this, RubyPurchaseActivity.class));
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }
                });
            }
        };
        // Each star change is passed to the confirm listener through setAmount, so that listener
        // holds the latest rating.
        final RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingButtonListener.setAmount(rating);
            }
        };

        ratingDialog = DialogHelper.showRatingDialog(activity, getString(R.string.chat_english_rating), getString(R.string.confirm), ratingButtonListener, null, null, ratingBarChangeListener, 5, 1);
    }
}
