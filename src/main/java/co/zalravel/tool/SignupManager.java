/*
 * Holds the data gathered during sign-up in a process-wide singleton and turns it into a
 * registered account. FacebookLoginHelper fills in the FacebookData and the image URL list.
 * completeSignup then writes the profile into shared preferences and posts it to the sign-up
 * endpoint. On a success code it uploads the stored image URLs, applies server-sent settings and
 * calls finishSignup. finishSignup marks the user registered, adjusts audio codecs and opens the
 * main screen; once SyncManager runs its callback, it handles tracking, push registration and
 * closing the calling activity. The progress dialog field and the pendingGcm flag are shared
 * across these steps.
 */
package co.zalravel.tool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MyProfileChangeEvent;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.data.CallRecord;
import co.zalravel.data.SyncManager;
import co.zalravel.data.model.FacebookData;
import co.zalravel.network.ApplicationClient;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.fragment.ChatPageFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.core.PayloadType;

public class SignupManager {
    public static final String TAG = SignupManager.class.getSimpleName();
    /**
     * Created lazily by getInstance. All sign-up state below lives as long as the process.
     */
    private static SignupManager instance = null;
    /**
     * Set from the Graph profile response. completeSignup does nothing while it is null, and the
     * field is cleared after a successful server reply.
     */
    private FacebookData facebookData = null;
    /**
     * Photo URLs to upload. The list is cleared when a new photo list arrives and after a
     * successful upload, so a failed upload keeps them.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();
    /**
     * One field serves two dialogs: the one shown while the server call runs, and the one kept up
     * until the sync callback in finishSignup dismisses it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Remembers that push registration has to be repeated with true after sign-up finishes. It is
     * reset once that is done.
     */
    private boolean pendingGcm = false;
    private SignupListener listener;

    /**
     * Checks twice so the lock is taken only while no instance exists, and two threads racing past
     * the first check still create just one.
     */
    public static SignupManager getInstance() {
        if (instance == null) {
            synchronized (SignupManager.class) {
                if (instance == null) {
                    instance = new SignupManager();
                }
            }
        }
        return instance;
    }

    public FacebookData getFacebookData() {
        return facebookData;
    }

    public void setFacebookData(FacebookData facebookData) {
        this.facebookData = facebookData;
    }

    /**
     * Returns the live list, not a copy; FacebookLoginHelper clears it directly through this
     * getter.
     */
    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public void addImageUrl(String url) {
        imageUrls.add(url);
    }

    /**
     * Does nothing without FacebookData. With pendingGcm true, it registers for push and picks the
     * API server now, and registers once more after sign-up. finishSignup finishes context only
     * when it is an Activity.
     */
    public void completeSignup(final Context context, boolean pendingGcm) {
        if (facebookData != null) {
            progressDialog = DialogHelper.showProgress(
                    context,
                    context.getString(R.string.please_wait));
            if (pendingGcm) {
                this.pendingGcm = pendingGcm;
                if (AppUtils.hasGoogleServices()) {
                    try {
                        GCMIntentService.registerGcm(context, true);
                    } catch (Exception e) {
                    }
                }
                // Runs before the sign-up request below is built and sent.
                ServerManager.fixApiServerByMinPing(BridgeApplication.getInstance().getStringValue("api_server"));
            }
            CallRecord callRecord = BridgeApplication.getInstance().getMyProfile();

            // A null first name becomes an empty string, so the replace call below never sees
            // null.
            callRecord.personName = StringUtils.nullToEmpty(facebookData.first_name);
            SpUtils.putString2("user_name", callRecord.personName);

            // Stores an English name only when every non-space character is an ASCII letter. "Ann
            // Lee" becomes "AnnLee", 6 letters for length 6, and is stored. "Anne-Marie" has 9
            // letters for length 10 and is not. An empty name also passes, since 0 equals 0.
            String noSpaceName = callRecord.personName.replace(" ", "");
            Pattern p = Pattern.compile("[a-zA-Z]");
            Matcher m = p.matcher(noSpaceName);
            int count = 0;
            while (m.find()) {
                count++;
            }
            if (noSpaceName.length() == count) {
                SpUtils.putString2("user_name_english", callRecord.personName);
            }

            SpUtils.putString2("user_gender", StringUtils.nullToEmpty(facebookData.gender));
            SpUtils.putString2("user_aboutme", StringUtils.nullToEmpty(facebookData.bio));

            if (!StringUtils.isEmptyOrNull(facebookData.birthday)) {
                // Expects month/day/year: "07/24/1990" splits into 07, 24 and 1990, and is stored
                // as "1990-07-24".
                String[] dates = facebookData.birthday.split("/");
                String birthday = String.format("%s-%s-%s", dates[2], dates[0], dates[1]);
                SpUtils.putString2("user_birthday", birthday);
            }

            // The last list entry is taken as the current school. The list string runs from last
            // to first, each name followed by ",,", then the not-show label. For schools A then B
            // it is "B,,A,," plus that label.
            if (facebookData.education != null && facebookData.education.size() > 0) {
                FacebookData.Education education = facebookData.education.get(facebookData.education.size() - 1);
                if (education.school != null && !StringUtils.isEmptyOrNull(education.school.name)) {
                    SpUtils.putString2("user_school", education.school.name);
                    SpUtils.putString2("user_chat_school", education.school.name);
                }

                String schoolList = "";
                for (int i = facebookData.education.size() - 1; i >= 0; i--) {
                    schoolList += facebookData.education.get(i).school.name + ",,";
                }
                schoolList += BridgeApplication.getInstance().getString(R.string.settings_profile_not_show);
                SpUtils.putString2("user_school_list", schoolList);
            }
            // Same scheme as the schools, using employer names.
            if (facebookData.work != null && facebookData.work.size() > 0) {
                FacebookData.Work work = facebookData.work.get(facebookData.work.size() - 1);
                if (work.employer != null && !StringUtils.isEmptyOrNull(work.employer.name)) {
                    SpUtils.putString2("user_job", work.employer.name);
                    SpUtils.putString2("user_chat_job", work.employer.name);
                }

                String jobList = "";
                for (int i = facebookData.work.size() - 1; i >= 0; i--) {
                    jobList += facebookData.work.get(i).employer.name + ",,";
                }
                jobList += BridgeApplication.getInstance().getString(R.string.settings_profile_not_show);
                SpUtils.putString2("user_job_list", jobList);
            }

            // Joins like names with ",,", then cuts the final two characters: X and Y give
            // "X,,Y,,", which is stored as "X,,Y".
            if (facebookData.likes != null && facebookData.likes.data.size() > 0) {
                String likes = "";
                for (int i = 0; i < facebookData.likes.data.size(); i++) {
                    FacebookData.Likes.Data data = facebookData.likes.data.get(i);
                    Log.d(TAG, "Like " + i + ": " + data.name);
                    likes += data.name + ",,";
                }
                SpUtils.putString2("user_facebook_likes", likes.substring(0, likes.length() - 2));
            }

            // The request reads its values back from preferences, so it also carries the phone and
            // country stored by earlier steps, and en_name from any stored English name.
            Map<String, String> params = CallUtils.collectDeviceInfo();
            params.put("phone", SpUtils.getString2("registered_phone"));
            params.put("name", SpUtils.getString2("user_name"));
            params.put("gender", SpUtils.getString2("user_gender"));
            params.put("birth", SpUtils.getString2("user_birthday"));
            params.put("school", SpUtils.getString2("user_school"));
            params.put("job", SpUtils.getString2("user_job"));
            params.put("aboutme", SpUtils.getString2("user_aboutme"));
            params.put("lang", Locale.getDefault().getLanguage());
            params.put("user_country", SpUtils.getString2("user_country"));
            if (SpUtils.contains2("user_name_english")) {
                params.put("en_name", SpUtils.getString2("user_name_english"));
            }
            ApiClient.postParamsWithError(context.getString(R.string.signup_complete), params, new Response.Listener<String>() {

                @Override
                public void onResponse(final String response) {
                    Log.d(TAG, "signup result : " + response);

                    // Closes the first dialog whatever the outcome. A second dialog is opened
                    // below only on success.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    try {
                        JSONObject resObject = new JSONObject(response);
                        int result = resObject.getInt("result");
                        // 1000 is the success code. Any other code shows the error toast; a parse
                        // error is printed and also shows the error toast.
                        if (result == 1000) {

                            // Starts the image upload alongside the rest of this handler. Its
                            // result does not gate finishSignup.
                            uploadSnsImages();

                            // Every setting is first reset to its default so no earlier value
                            // survives. Server values override these defaults only when the row
                            // names a group.
                            if (resObject.has("row")) {
                                JSONObject rowObject = resObject.getJSONObject("row");
                                SpUtils.putString2("case_group", "");
                                SpUtils.putBoolean2("case_first_invite_show", true);
                                SpUtils.putString2("case_first_invite_title", "");
                                SpUtils.putString2("case_first_invite_text", "");
                                SpUtils.putInt2("case_first_invite_list_cnt", 10);
                                SpUtils.putBoolean2("case_first_invite_call_invite", false);
                                SpUtils.putBoolean2("case_main_wifi_only_default_true", false);
                                SpUtils.putBoolean2("invite_sms", true);
                                SpUtils.putBoolean2("setting_bridge_detail", true);
                                SpUtils.putBoolean2("case_allow_floating_view_review", true);

                                if (rowObject.has("group")) {
                                    SpUtils.putString2("case_group", rowObject.getString("group"));

                                    if (rowObject.has("case_first_invite_show")) {
                                        SpUtils.putBoolean2("case_first_invite_show", rowObject.getBoolean("case_first_invite_show"));
                                    }
                                    if (rowObject.has("case_first_invite_title")) {
                                        SpUtils.putString2("case_first_invite_title", rowObject.getString("case_first_invite_title"));
                                    }
                                    if (rowObject.has("case_first_invite_text")) {
                                        SpUtils.putString2("case_first_invite_text", rowObject.getString("case_first_invite_text"));
                                    }
                                    if (rowObject.has("case_first_invite_list_cnt")) {
                                        SpUtils.putInt2("case_first_invite_list_cnt", rowObject.getInt("case_first_invite_list_cnt"));
                                    }
                                    if (rowObject.has("case_first_invite_call_invite")) {
                                        SpUtils.putBoolean2("case_first_invite_call_invite", rowObject.getBoolean("case_first_invite_call_invite"));
                                    }
                                    if (rowObject.has("case_main_wifi_only_default_true")) {
                                        SpUtils.putBoolean2("case_main_wifi_only_default_true", rowObject.getBoolean("case_main_wifi_only_default_true"));
                                    }
                                    if (rowObject.has("case_allow_floating_view_review")) {
                                        SpUtils.putBoolean2("case_allow_floating_view_review", rowObject.getBoolean("case_allow_floating_view_review"));
                                    }

                                    // Only a false value changes anything: it turns off both
                                    // automatic-switch flags. True leaves them as they were.
                                    if (rowObject.has("case_pstn_to_free_auto_default")) {
                                        boolean defaultValue = rowObject.getBoolean("case_pstn_to_free_auto_default");

                                        if (!defaultValue) {
                                            SpUtils.putBoolean2("first_pstn_to_free_call", false);
                                            SpUtils.putBoolean2("pstn_to_free_auto", false);
                                        }
                                    }

                                    // A zero time is replaced with 7000 ms and also turns off the
                                    // bridge-call-only flag. Other values are stored as sent.
                                    if (rowObject.has("case_floating_view_hide_time")) {
                                        long timeMillis = rowObject.getLong("case_floating_view_hide_time");

                                        if (timeMillis == 0) {
                                            timeMillis = 7 * 1000;
                                            SpUtils.putBoolean2("case_only_bridge_call_show_activity", false);
                                        }
                                        SpUtils.putLong2("test_case_close_time", timeMillis);
                                    }
                                }

                                // Runs whether or not the row named a group.
                                if (SpUtils.getBoolean2("is_passcall_user")) {
                                    SpUtils.putBoolean2("first_pstn_to_free_call", false);
                                }

                                SpUtils.putString2("app_version", BridgeApplication.getInstance().getAppVersion());
                            }

                            // Replaces the dismissed dialog with one that stays up until
                            // finishSignup's sync callback. Clearing facebookData makes a repeated
                            // completeSignup call do nothing until new data is set.
                            progressDialog = DialogHelper.showProgress(
                                    context,
                                    context.getString(R.string.please_wait));
                            facebookData = null;
                            finishSignup(context);
                        } else {
                            // The dialog is already closed and facebookData is kept, so
                            // completeSignup can be called again with the same data.
                            Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {

                // A network failure only closes the dialog, with no toast and no state change.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Reached only after a success code. It marks the account registered before any step that can
     * throw.
     */
    private void finishSignup(final Context context) {
        SpUtils.putBoolean2("is_registered", true);

        SpUtils.putBoolean2("dynamic_sip_domain", true);
        // Enables SILK at 24000 and 16000 Hz, opus, PCMU, PCMA, iLBC and G722, and disables speex.
        // Other codecs keep their setting. Any exception is printed and the steps below still run.
        try {
            PayloadType[] codeArray = LinphoneManager.getLc().getAudioCodecs();
            for (PayloadType codec : codeArray) {
                if (codec.getMime().equals("SILK") && codec.getRate() == 24000) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
                if (codec.getMime().equals("speex")) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, false);
                }
                if (codec.getMime().equals("opus")) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
                if (codec.getMime().equals("PCMU")) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
                if (codec.getMime().equals("PCMA")) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
                if (codec.getMime().equals("iLBC")) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
                if (codec.getMime().equals("G722")) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
                if (codec.getMime().equals("SILK") && codec.getRate() == 16000) {
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(codec, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The main screen opens right away. The calling activity is finished only later, in the
        // sync callback.
        SpUtils.putString2("register_step", "invite");
        context.startActivity(new Intent(context, NewMainActivity.class));

        // SyncManager calls this runnable back, and the remaining sign-up steps wait for it.
        SyncManager.syncWithCallbackMode(new Runnable() {

            @Override
            public void run() {
                // Reports the sign-up stage only when the stored tracking flag is exactly 1. A
                // missing line number is sent as an empty string.
                int tracking = SpUtils.getInt2("bugsense_tracking");
                if (tracking == 1) {
                    String line1Number = TelephonyAudioHelper.telephonyManager.getLine1Number();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("line1number", line1Number == null ? "" : line1Number);
                    params.put("stage", "Profile Done");
                    params.put("country", TelephonyAudioHelper.getSimCountryIso());
                    ApiClient.postMapNoCallback(context.getString(R.string.join_tracking), params);
                }

                if (listener != null) {
                    listener.onSignupComplete();
                }

                // Registers for push with false on every sign-up, then again with true only if
                // completeSignup asked for it. Failures are ignored.
                if (AppUtils.hasGoogleServices()) {
                    try {
                        GCMIntentService.registerGcm(context, false);
                    } catch (Exception e) {
                    }
                }

                if (pendingGcm) {
                    pendingGcm = false;
                    if (AppUtils.hasGoogleServices()) {
                        try {
                            GCMIntentService.registerGcm(context, true);
                        } catch (Exception e) {
                        }
                    }
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A context that is not an Activity is left open.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }

                BusHelper.postOnMainThread(new MyProfileChangeEvent());
                // The avatar is reloaded only when the chat page fragment exists.
                if (ChatPageFragment.getInstance() != null) {
                    ChatCallScreen.getInstance().loadAvatar();
                }
            }
        }, 1);
    }

    /**
     * Sends the stored photo URLs to the server. On result 1000 it stores each returned image and
     * icon URL under indexed keys, and also saves index 0 as the main image and copies it into the
     * profile record. It then clears the list and posts a profile change. A null reply,
     * unparseable JSON or any other result leaves preferences and the list as they were.
     */
    public void uploadSnsImages() {
        Log.d(TAG, "sendSnsUpdateImage: " + imageUrls.size());
        ApplicationClient applicationClient = ApplicationClient.getInstance();
        applicationClient.sendSnsImages(imageUrls, new Response.Listener<String>() {
            @Override
            public void onResponse(String apiResult) {
                Log.d(TAG, "sendSnsUpdateImage res: " + apiResult);

                if (apiResult != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(apiResult);
                    } catch (JSONException e) {
                    }
                    if (json != null && json.optInt("result") == 1000) {
                        JSONObject row = json.optJSONObject("row");
                        JSONArray images = row.optJSONArray("images");
                        JSONArray arrayImagesIcon = row.optJSONArray("images_icon");

                        // images and images_icon are read as parallel arrays: image i pairs with
                        // icon i.
                        for (int i = 0; i < images.length(); i++) {
                            String imageUrl = images.optString(i);
                            String iconUrl = arrayImagesIcon.optString(i);
                            SpUtils.putBoolean2("has_image" + i, true);
                            SpUtils.putString2("image" + i + "_url", imageUrl);
                            SpUtils.putString2("image" + i + "_icon_url", iconUrl);
                            if (i == 0) {
                                SpUtils.putBoolean2("has_image", true);
                                SpUtils.putString2("image_url", imageUrl);
                                SpUtils.putString2("image_icon_url", iconUrl);
                                CallRecord callRecord = BridgeApplication.getInstance().getMyProfile();
                                callRecord.ringtone = imageUrl;
                                callRecord.vibration = iconUrl;
                            }
                        }

                        imageUrls.clear();
                        BusHelper.postOnMainThread(new MyProfileChangeEvent());
                        ChatCallScreen.getInstance().loadAvatar();
                    }
                }
            }
        });
    }

    /**
     * Told once the sync callback in finishSignup has run.
     */
    public interface SignupListener {
        void onSignupComplete();
    }
}
