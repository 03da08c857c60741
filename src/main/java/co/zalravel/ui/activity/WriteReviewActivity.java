/*
 * Screen where the user rates a phone number from one to five stars, adds a comment, and then
 * submits, edits or deletes that review through ApiClient. Views and rating state live in static
 * fields, so the static showRating, updateEditMode and handler can reach them. savedRate and
 * reviewContent are public statics that updateEditMode reads to decide whether the screen opens on
 * an existing review. Submit, edit, delete and back each leave the screen, returning to the
 * floating view when it is running and the screen was not opened from the review list. After a
 * delete succeeds, the number's info is fetched again and pushed to the floating view.
 */
package co.zalravel.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.widget.FloatingViewNew;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class WriteReviewActivity extends BaseFragmentActivity {
    /**
     * Comment text restored into commentInput when savedRate is set.
     */
    public static String reviewContent;
    private static ImageView firstStar;
    private static ImageView secondStar;
    private static ImageView thirdStar;
    private static ImageView fourthStar;
    private static ImageView fifthStar;
    private static Drawable starOnDrawable;
    private static Drawable starOffDrawable;
    private static RelativeLayout enterLayout;
    private static LinearLayout editLayout;
    /**
     * Existing rating; only its first character is read, as a digit, so "4.5" restores four stars.
     * Null means there is no earlier review, and the enter buttons are shown.
     */
    public static String savedRate;
    /**
     * Chosen star count, where 0 means none; submit and edit refuse to upload while it is 0, and
     * setupViews resets it to 0.
     */
    private static int rating;
    private static AutoCompleteTextView commentInput;
    private final BridgeApplication application = BridgeApplication.getInstance();
    private ImageButton submitButton;
    private ImageButton submitButtonDown;
    private ImageButton editButton;
    private ImageButton removeButton;
    private ImageButton editButtonDown;
    private ImageButton removeButtonDown;
    private RelativeLayout backLayout;
    private ImageView profileImage;
    private String localNumber;
    private String userPhoneNumber;
    private String userName;
    private TextView nameView;
    /**
     * Taken from the go2ReviewList extra; when true, the screen never hands back to the floating
     * view.
     */
    private boolean openedFromReviewList;
    /**
     * A single toast instance is kept so ACTION_UP can cancel the same toast that ACTION_DOWN
     * showed.
     */
    private Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_review);
        Intent intent = getIntent();
        if (intent != null) {
            localNumber = intent.getStringExtra("localNumber");
            // Hyphens are stripped so the number is sent as digits only, e.g. "02-345-6789"
            // becomes "023456789".
            localNumber = localNumber.replaceAll("-", "");
            openedFromReviewList = intent.getBooleanExtra("go2ReviewList", false);
        }
        setupViews();
    }

    @SuppressLint("ShowToast")
    private void setupViews() {
        starOnDrawable = getResources().getDrawable(R.drawable.icon_star_on);
        starOffDrawable = getResources().getDrawable(R.drawable.icon_star_off);
        rating = 0;
        toast = Toast.makeText(application.getApplicationContext(), "별점을 선택해주세요", Toast.LENGTH_LONG);
        commentInput = findViewById(R.id.comment);
        // Plus signs are removed when a line number is available; when the lookup gives null,
        // uploadReview sends nothing.
        userPhoneNumber = TelephonyAudioHelper.telephonyManager.getLine1Number();
        if (userPhoneNumber != null) {
            userPhoneNumber = userPhoneNumber.replace("+", "");
        }

        enterLayout = findViewById(R.id.btn_enter_layout);
        editLayout = findViewById(R.id.btn_edit_layout);
        // The edit buttons start hidden; updateEditMode below sets the final state from savedRate.
        editLayout.setVisibility(View.INVISIBLE);
        submitButton = findViewById(R.id.btn_submit);
        submitButtonDown = findViewById(R.id.btn_submit_down);
        submitButtonDown.setVisibility(View.INVISIBLE);
        // The pressed look comes from swapping two ImageButtons. On ACTION_DOWN the screen is left
        // only when a rating has been chosen. finish() only schedules the close, so the
        // rest of the handler still runs. Returning false lets the button keep its own touch
        // handling.
        submitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // With a rating chosen, returns to the floating view when it is running and this
                    // screen was not opened from the review list, else goes through normal back handling.
                    if(rating != 0 && FloatingViewNew.isRunning()  &&! openedFromReviewList){
                        FloatingViewNew.getInstance().showView();
                        finish();
                    } else if (rating != 0) {
                        onBackPressed();
                    }
                    submitButton.setVisibility(View.INVISIBLE);
                    submitButtonDown.setVisibility(View.VISIBLE);
                    if (rating == 0) {
                        toast.show();
                    }
                    else {
                        uploadReview();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (rating != 0) {
                        toast.cancel();
                    }
                    submitButton.setVisibility(View.VISIBLE);
                    submitButtonDown.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });


        editButton = findViewById(R.id.edit_btn);
        editButtonDown = findViewById(R.id.edit_btn_down);
        editButtonDown.setVisibility(View.INVISIBLE);
        // Same flow as submit: with a rating, the screen is left and the review uploaded; without
        // one, the screen stays and the toast is shown. Edit posts to the same upload endpoint as
        // submit.
        editButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(rating != 0 && FloatingViewNew.isRunning()  &&! openedFromReviewList){
                        FloatingViewNew.getInstance().showView();
                        finish();
                    } else if (rating != 0) {
                        onBackPressed();
                    }
                    editButton.setVisibility(View.INVISIBLE);
                    editButtonDown.setVisibility(View.VISIBLE);
                    if (rating == 0) {
                        toast.show();
                    }
                    else {
                        uploadReview();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (rating != 0) {
                        toast.cancel();
                    }
                    editButton.setVisibility(View.VISIBLE);
                    editButtonDown.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        removeButton = findViewById(R.id.remove_btn);
        removeButtonDown = findViewById(R.id.remove_btn_down);
        removeButtonDown.setVisibility(View.INVISIBLE);
        // Delete needs no rating: ACTION_DOWN always leaves the screen and calls deleteReview,
        // which sends neither rating nor comment.
        removeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(FloatingViewNew.isRunning()  &&! openedFromReviewList){
                        FloatingViewNew.getInstance().showView();
                        finish();
                    } else {
                        onBackPressed();
                    }
                    removeButton.setVisibility(View.INVISIBLE);
                    removeButtonDown.setVisibility(View.VISIBLE);
                    deleteReview();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    removeButton.setVisibility(View.VISIBLE);
                    removeButtonDown.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        backLayout = findViewById(R.id.btn_back_layout);
        // The back area only navigates; nothing is sent to the server.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FloatingViewNew.isRunning()  &&! openedFromReviewList){
                    FloatingViewNew.getInstance().showView();
                    finish();
                } else {
                    onBackPressed();
                }
            }
        });

        firstStar = findViewById(R.id.star1);
        secondStar = findViewById(R.id.star2);
        thirdStar = findViewById(R.id.star3);
        fourthStar = findViewById(R.id.star4);
        fifthStar = findViewById(R.id.star5);

        // Runs after the star views are found, because a saved rating is drawn onto them; with
        // savedRate set, the edit buttons appear at once, without fading.
        updateEditMode(false);

        // Each star consumes the whole gesture by returning true and acts only on ACTION_DOWN, so
        // a tap on star n sets rating n.
        firstStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showRating(1);
                }
                return true;
            }
        });

        secondStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showRating(2);
                }
                return true;
            }
        });

        thirdStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showRating(3);
                }
                return true;
            }
        });

        fourthStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showRating(4);
                }
                return true;
            }
        });

        fifthStar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showRating(5);
                }
                return true;
            }
        });

        nameView = findViewById(R.id.name);
        // The stored user name is shown here and also sent as the review's name field.
        userName = SpUtils.getString2("user_name");
        nameView.setText(userName);

        profileImage = findViewById(R.id.img_profile);
        // The profile image is loaded only when has_image is set, from the image_url resource
        // prefix joined with the stored path.
        if (SpUtils.getBoolean2("has_image")) {
            ApiClient.loadProfileImage(getString(R.string.image_url) + SpUtils.getString2("image_url"), profileImage, 2);
        }
    }

    /**
     * Stores rate first, then lights stars 1 through rate and dims the rest; e.g. 3 turns on the
     * first three and turns off the last two. Values outside 1 to 5 are still stored in rating but
     * leave the stars as they were.
     */
    private static void showRating(int rate) {
        rating = rate;
        switch (rating) {
            case 1:
                firstStar.setImageDrawable(starOnDrawable);
                secondStar.setImageDrawable(starOffDrawable);
                thirdStar.setImageDrawable(starOffDrawable);
                fourthStar.setImageDrawable(starOffDrawable);
                fifthStar.setImageDrawable(starOffDrawable);
                break;
            case 2:
                firstStar.setImageDrawable(starOnDrawable);
                secondStar.setImageDrawable(starOnDrawable);
                thirdStar.setImageDrawable(starOffDrawable);
                fourthStar.setImageDrawable(starOffDrawable);
                fifthStar.setImageDrawable(starOffDrawable);
                break;
            case 3:
                firstStar.setImageDrawable(starOnDrawable);
                secondStar.setImageDrawable(starOnDrawable);
                thirdStar.setImageDrawable(starOnDrawable);
                fourthStar.setImageDrawable(starOffDrawable);
                fifthStar.setImageDrawable(starOffDrawable);
                break;
            case 4:
                firstStar.setImageDrawable(starOnDrawable);
                secondStar.setImageDrawable(starOnDrawable);
                thirdStar.setImageDrawable(starOnDrawable);
                fourthStar.setImageDrawable(starOnDrawable);
                fifthStar.setImageDrawable(starOffDrawable);
                break;
            case 5:
                firstStar.setImageDrawable(starOnDrawable);
                secondStar.setImageDrawable(starOnDrawable);
                thirdStar.setImageDrawable(starOnDrawable);
                fourthStar.setImageDrawable(starOnDrawable);
                fifthStar.setImageDrawable(starOnDrawable);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and closes the screen as usual; afterwards the floating
        // view is shown when it is running and the screen was not opened from the review list.
        super.onBackPressed();
        if(FloatingViewNew.isRunning() &&! openedFromReviewList){
            FloatingViewNew.getInstance().showView();
            finish();
        }
    }

    private void uploadReview() {
        // The toast is shown before the null check, so it appears even when no request is sent.
        Toast.makeText(application.getApplicationContext(), application.getApplicationContext().getResources().getString(R.string.write_review_activity_review_write), Toast.LENGTH_LONG).show();
        // All three values are needed to build the body; a null user number from the telephony
        // lookup skips the request entirely.
        if (userPhoneNumber != null && localNumber != null && commentInput != null) {
            Map<String, String> body = new HashMap<>();
            body.put("phone_user", userPhoneNumber);
            body.put("phone_local", localNumber);
            body.put("name", userName);
            // The rating is sent as its decimal string, e.g. 4 becomes "4"; content is the comment
            // text and may be empty.
            body.put("rate", String.valueOf(rating));
            body.put("content", commentInput.getText().toString());

            // The number-info request is made only from the success listener, so it runs only
            // after the upload succeeds.
            ApiClient.postParamsRetry(application.getApplicationContext().getString(R.string.upload_review), body, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", localNumber);
                    ApiClient.postParamsRetry("apis/search/number_info", params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String infoResponse) {
                            try {
                                JSONObject obj = new JSONObject(infoResponse);
                                if (obj.getInt("result") == 1000) {
                                    if (! obj.isNull("row")) {
                                        JSONObject rows = obj.getJSONObject("row");
                                        String type = rows.getString("type");
                                        if ("local".equals(type)) {
                                            int totalCall = (rows.isNull("call_count")) ? 0 : rows.getInt("call_count");
                                            double averageRate = (rows.isNull("avg_rate")) ? 0 : rows.getDouble("avg_rate");
                                            int totalReviews = (rows.isNull("rvw_cnt")) ? 0 : rows.getInt("rvw_cnt");
                                            String localNumberLatitude = (rows.isNull("x")) ? "37.5651" : rows.getString("x");
                                            String localNumberLongitude = (rows.isNull("y")) ? "126.98955" : rows.getString("y");
                                        } else if ("sponsor".equals(type)) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    private static void updateEditMode(boolean isEdit) {
        // savedRate decides the mode: when it is set there is an existing review, so the edit
        // buttons replace the enter buttons and the stars and comment are restored.
        if (savedRate != null) {
            // isEdit true cross-fades the two layouts over one second; false switches them at
            // once.
            if (isEdit) {
                WriteReviewActivity.fadeView(enterLayout, false);
                WriteReviewActivity.fadeView(editLayout, true);
            } else {
                enterLayout.setVisibility(View.INVISIBLE);
                editLayout.setVisibility(View.VISIBLE);
            }
            // Only the first character is parsed, e.g. "3.7" gives 3; a non-digit first character
            // makes parseInt throw NumberFormatException.
            int rate = Integer.parseInt(savedRate.substring(0, 1));
            showRating(rate);
            commentInput.setText(reviewContent);
        } else {
            enterLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static handler that other code can signal with what == 1 to switch this screen into edit
     * mode with a fade; any other message code is ignored.
     */
    public static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // enterLayout is set only by setupViews, so messages that arrive before the
                    // screen has been built are dropped.
                    if (enterLayout != null)
                        updateEditMode(true);
                    break;
            }
        }
    };

    private void deleteReview() {
        // Unlike uploadReview, there is no null check here; the body carries only the two numbers.
        Toast.makeText(application.getApplicationContext(), application.getApplicationContext().getResources().getString(R.string.write_review_activity_review_erase), Toast.LENGTH_LONG).show();
        Map<String, String> body = new HashMap<>();
        body.put("phone_user", userPhoneNumber);
        body.put("phone_local", localNumber);

        // The number's info is requested again only after the delete succeeds, so the floating
        // view receives counts that already reflect the removal.
        ApiClient.postParamsRetry(application.getApplicationContext().getString(R.string.remove_review), body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Map<String, String> params = new HashMap<>();
                params.put("phone", localNumber);
                ApiClient.postParamsRetry("apis/search/number_info", params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String infoResponse) {
                        try {
                            JSONObject obj = new JSONObject(infoResponse);
                            // Only result 1000 with a non-null row of type local updates the
                            // floating view; other types and result codes leave it unchanged.
                            if (obj.getInt("result") == 1000) {
                                if (! obj.isNull("row")) {
                                    final JSONObject rows = obj.getJSONObject("row");
                                    String type = rows.getString("type");
                                    if ("local".equals(type)) {
                                        // Missing counts and a missing rate default to 0 and
                                        // missing coordinates to fixed strings, so
                                        // updateReviewInfo always receives values.
                                        int totalCall = (rows.isNull("call_count")) ? 0 : rows.getInt("call_count");
                                        double averageRate = (rows.isNull("avg_rate")) ? 0 : rows.getDouble("avg_rate");
                                        int totalReviews = (rows.isNull("rvw_cnt")) ? 0 : rows.getInt("rvw_cnt");
                                        String localNumberLatitude = (rows.isNull("x")) ? "37.5651" : rows.getString("x");
                                        String localNumberLongitude = (rows.isNull("y")) ? "126.98955" : rows.getString("y");

                                        FloatingViewNew.getInstance().updateReviewInfo(type, totalCall, averageRate, totalReviews, localNumberLatitude, localNumberLongitude);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Parse errors are printed and swallowed; the floating view keeps its
                            // earlier numbers.
                            e.printStackTrace();
                        }
                    }
                });
            }

        });
    }

    private static void fadeView(View v, boolean fadeIn) {
        // Both animations run for 1000 ms.
        AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(1000);
        AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(1000);
        if (fadeIn) {
            v.setVisibility(View.VISIBLE);
            v.startAnimation(in);
        } else {
            // Visibility is set to INVISIBLE right after the animation starts, so the view stays
            // hidden once the fade-out ends.
            v.startAnimation(out);
            v.setVisibility(View.INVISIBLE);
        }
    }
}
