/*
 * Shows the user's ruby balance and two ways to earn more: inviting a friend and writing a store
 * review. onCreate registers on the event bus, builds both rows from values cached in SpUtils, and
 * reads the optional recipient passed as the "to" extra. The review listener stores a start time
 * and opens the store page. When the user comes back, onResume asks the server for the reward only
 * if at least 10 seconds have passed, and it removes the stored time either way. The balance label
 * is rewritten both by a successful reward reply and by any Ruby event arriving on the bus.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.chat.ChatApi;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.component.ChildButtonRowRuby;

import com.squareup.otto.Subscribe;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * FreeRubyActivity
 *  무료ruby 액션바액티비티 */

public class FreeRubyActivity extends BaseActionBarActivity {

    public static final String TAG = FreeRubyActivity.class.getSimpleName();
    private Context context;

    /**
     * Application singleton read once when the class loads; it supplies the tracker and is the
     * context for the non-KR invite screen.
     */
    static final BridgeApplication bridgeApp = BridgeApplication.getInstance();

    private TextView numRubiesText;

    private ChildButtonRowRuby inviteRow;
    private ChildButtonRowRuby reviewRow;

    private TextView inviteText;
    private TextView reviewText;

    /**
     * Optional recipient from the "to" extra; it may be null and is passed to the invite dialog
     * and to both analytics events.
     */
    private String recipient;

    /**
     *  정적메소드, 수신자(to)를 담은 intent 생성 및 리턴 */

    public static Intent createIntent(Context context, String recipient) {
        // Passing null as the varargs array adds no flags, because createIntentWithFlags checks
        // for null before looping.
        return createIntentWithFlags(context, recipient, null);
    }

    /**
     *  정적메소드, 수신자(to)와 flag들을 담은 intent 생성 및 리턴 */

    public static Intent createIntentWithFlags(Context context, String recipient,
                                               int... flags) {
        Intent intent = new Intent(context, FreeRubyActivity.class);
        intent.putExtra("to", recipient);

        // Guards against the null array that createIntent passes; addFlags ORs each value into the
        // intent, so the order of flags does not matter.
        if (flags != null && flags.length > 0) {
            for (int flag : flags) {
                intent.addFlags(flag);
            }
        }
        return intent;
    }

    /**
     *  1. bus 에 수신자함수 등록
     *
     *  2. context 및 전역변수들을 초기화,
     *
     *     인텐트로부터 to를 읽어온다. */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with the unregister in onDestroy; onRubyEvent receives events only while this
        // registration is in place.
        BusHelper.register(this);

        context = this;

        // Tracker
        bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        // The layout is built before the extra is read, so the rows never depend on recipient; the
        // click listeners read it later, at click time.
        initLayout();

        Intent intent = getIntent();
        if (intent != null) {
            recipient = intent.getStringExtra("to");
            // The invite event is tracked only when a non-empty recipient was supplied.
            if (!StringUtils.isEmptyOrNull(recipient)) {
                AnalyticsTracker.getInstance().trackEvent("invite for ruby", recipient, "free ruby");
            }
        }
    }

    /**
     * 레이아웃과 친구 초대 / 리뷰 작성 행을 초기화한다. */

    public void initLayout() {
        setContentView(R.layout.activity_free_ruby);
        setActionBarTitle(getString(R.string.free_ruby));
        setBackButtonEnabled(true);
        numRubiesText = (TextView)findViewById(R.id.num_rubies);
        // The starting balance comes from the locally cached value, not the server; onResume or
        // onRubyEvent refresh it later.
        numRubiesText.setText(String.valueOf(SpUtils.getInt2("user_ruby")));
        
        inviteRow = (ChildButtonRowRuby) findViewById(R.id.invite_friend_layout);
        reviewRow = (ChildButtonRowRuby) findViewById(R.id.write_review_layout);

        inviteText = (TextView)findViewById(R.id.invite_friend_txt);
        reviewText = (TextView)findViewById(R.id.review_txt);

        // The invite reward comes from num_ruby_invite, which LaunchActivity caches from the
        // server's init values; the same number fills the explanation's format placeholder below.
        inviteRow.setRubyInfo(SpUtils.getInt2("num_ruby_invite") + " " + getResources().getString(R.string.ruby), (String) null);
        inviteRow.setPrice(getResources().getString(R.string.invite_friend_ruby));
        inviteRow.setRubyImg(R.drawable.ic_purchase_ruby_02);
        
        inviteRow.setButton(inviteClickListener);

        String explanation = String.format(getResources().getString(R.string.invite_friend_explanation), SpUtils.getInt2("num_ruby_invite"));
        
        inviteText.setText(AppUtils.highlightRedText(explanation));
        
        // Unlike the invite reward, the review reward label uses the fixed number 30 rather than a
        // cached server value.
        reviewRow.setRubyInfo(30 + " " + getResources().getString(R.string.ruby), (String) null);
        reviewRow.setPrice(getResources().getString(R.string.write_review_ruby));
        reviewRow.setRubyImg(R.drawable.ic_purchase_ruby_02);
        
        reviewRow.setButton(reviewClickListener);

        explanation = getResources().getString(R.string.write_review_explanation);
        reviewText.setText(AppUtils.highlightRedText(explanation));

    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /** 액티비티가 정지되었을 때 추적기능을 중지*/

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     *  리뷰 시작 시각이 저장되어 있으면, 10초 이상 지났을 때 서버에 루비 지급을 요청하고
     *  저장된 시각을 지운다. */

    @Override
    public void onResume() {
        super.onResume();
        // The key is written when the review dialog is confirmed, so its presence marks a return
        // from the store page.
        if (SpUtils.contains2("start_time_review")) {
            // Example: a confirmation at 1,000,000 ms and a resume at 1,012,000 ms give 12,000 ms,
            // which passes the 10,000 ms threshold; a resume after 8,000 ms only logs.
            if (System.currentTimeMillis()
                    - SpUtils.getLong2("start_time_review") >= 10000) {

                ChatApi.getInstance().getPlayReview(new BaseApi2.ErrorListener<Ruby>() {
                    @Override
                    public void onResponse(Ruby response) {
                        // Only result code 1000 updates the cached balance and the label; any
                        // other code is ignored.
                        if (response.result == 1000) {
                            Log.d(TAG, "Ruby received");
                            SpUtils.putInt2("user_ruby", (int) response.row.remain_ruby);
                            numRubiesText.setText(String.valueOf( (int) response.row.remain_ruby));
                        }
                    }

                    @Override
                    public void onError(int requestType, String errorMessage) {
                        Log.e(TAG, "Error, ruby not received");
                    }
                });
            } else {
                Log.e(TAG, "time not long enough");
            }
            // The key is removed whether or not the request was sent, so each store visit gives at
            // most one attempt, and resuming again cannot retry a visit that was too short.
            SpUtils.remove2("start_time_review");
        }
    }

    /**
     *  bus 를 등록해지한다. */

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BusHelper.unregister(this);
    }

    /**
     *  루비 이벤트를 받으면 남은 루비 개수를 표시한다. */

    @Subscribe
    public void onRubyEvent(Ruby ruby) {
        // Any Ruby posted on the bus replaces the label; the cached user_ruby value is not touched
        // here.
        numRubiesText.setText("" + (int) ruby.row.remain_ruby);
    }

    /**
     *  친구 초대 버튼 리스너: 한국 사용자는 초대 다이얼로그를, 그 외에는 초대 화면을 연다. */

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The country defaults to empty, so a missing value takes the non-KR branch; the
            // comparison ignores case.
            if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
                DialogHelper.showFriendInviteRubyDialog(context, SpUtils.getString2("user_name"), recipient);
            } else {
                // The intent is built from the application object rather than this activity.
                startActivity(new Intent(bridgeApp, FriendRubyInviteActivity.class));
            }
        }
    };

    /**
     *  리뷰 작성 버튼 리스너: 확인 시 시작 시각을 저장하고 마켓 페이지를 연다. */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelper.showConfigurableCustomAlert(context, null,
                    getResources().getString(R.string.review_dialog),
                    getResources().getString(R.string.write_review_ruby),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // The time is stored before leaving so that onResume can measure how
                            // long the user stayed on the store page.
                            SpUtils.putLong2("start_time_review", System.currentTimeMillis());
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse("market://details?id=co.zalravel")));

                            AnalyticsTracker.getInstance().trackEvent("invite for ruby", recipient, "review");
                        }
                    }, true, true, true, null);
        }
    };

}
