package co.zalravel.ui.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.model.FacebookData;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.BoundedDatePickerDialog;
import co.zalravel.tool.SignupManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Profile step of registration, shown after the SMS check while register_step is "profile". The
 * entered profile is handed to SignupManager in the same form as a Facebook profile, and
 * SignupManager.completeSignup stores it, sends it to the server and opens the main screen.
 */
public class RegisterProfileActivity extends BaseActionBarActivity {
    public static final String TAG = RegisterProfileActivity.class.getSimpleName();
    static final BridgeApplication app = BridgeApplication.getInstance();

    private static final String GENDER_MALE = "male";
    private static final String GENDER_FEMALE = "female";

    private EditText nameInput;
    private EditText schoolInput;
    private EditText jobInput;
    private EditText aboutMeInput;
    private TextView maleButton;
    private TextView femaleButton;
    private TextView birthdayText;

    /**
     * Year, month and day, the month zero-based as DatePicker reports it; null until a birthday is
     * chosen or read from storage.
     */
    private int[] birthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_register_profile);
        setActionBarTitle(getString(R.string.register_profile_title));
        setBackButtonEnabled(false);

        nameInput = (EditText) findViewById(R.id.register_profile_name);
        schoolInput = (EditText) findViewById(R.id.register_profile_school);
        jobInput = (EditText) findViewById(R.id.register_profile_job);
        aboutMeInput = (EditText) findViewById(R.id.register_profile_aboutme);
        maleButton = (TextView) findViewById(R.id.register_profile_male);
        femaleButton = (TextView) findViewById(R.id.register_profile_female);
        birthdayText = (TextView) findViewById(R.id.register_profile_birthday);
        Button doneButton = (Button) findViewById(R.id.register_profile_done);
        setInputField(nameInput);

        // A number registered before comes back from the SMS check with its stored profile, which
        // is shown here to be confirmed or changed.
        showStoredProfile(nameInput, schoolInput, jobInput, aboutMeInput, maleButton, femaleButton);
        birthday = readBirthday(SpUtils.getString2("user_birthday"));
        showBirthday();

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayPicker();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isClickLocked()) {
                    submitProfile();
                }
            }
        });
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
     * Registration cannot go back to the SMS step, so back only leaves the app.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Shows the stored profile on a profile form (here and in the settings) and makes its two gender
     * buttons choose one gender; a stored gender other than male or female selects neither.
     * genderOf reads the choice.
     */
    public static void showStoredProfile(EditText nameInput, EditText schoolInput, EditText jobInput, EditText aboutMeInput,
                                         final View maleButton, final View femaleButton) {
        nameInput.setText(StringUtils.nullToEmpty(SpUtils.getString2("user_name")));
        schoolInput.setText(StringUtils.nullToEmpty(SpUtils.getString2("user_school")));
        jobInput.setText(StringUtils.nullToEmpty(SpUtils.getString2("user_job")));
        aboutMeInput.setText(StringUtils.nullToEmpty(SpUtils.getString2("user_aboutme")));
        String gender = SpUtils.getString2("user_gender");
        maleButton.setSelected(GENDER_MALE.equals(gender));
        femaleButton.setSelected(GENDER_FEMALE.equals(gender));
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleButton.setSelected(true);
                femaleButton.setSelected(false);
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maleButton.setSelected(false);
                femaleButton.setSelected(true);
            }
        });
    }

    /**
     * The gender chosen on the two buttons, or an empty string while none is.
     */
    public static String genderOf(View maleButton, View femaleButton) {
        if (maleButton.isSelected()) {
            return GENDER_MALE;
        }
        return femaleButton.isSelected() ? GENDER_FEMALE : "";
    }

    /**
     * Year, zero-based month and day of a stored "yyyy-MM-dd" birthday; null for anything else.
     */
    public static int[] readBirthday(String stored) {
        if (StringUtils.isEmptyOrNull(stored)) {
            return null;
        }
        String[] parts = stored.split("-");
        if (parts.length == 3) {
            try {
                return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Opens the birthday picker of a profile form on the birthday given (as readBirthday gives it).
     * The picker cannot go past today. Without a birthday it opens on 1 January, twenty years back.
     */
    public static void showBirthdayPicker(Context context, int[] birthday, DatePickerDialog.OnDateSetListener listener) {
        Calendar today = Calendar.getInstance();
        int year = birthday == null ? today.get(Calendar.YEAR) - 20 : birthday[0];
        int month = birthday == null ? 0 : birthday[1];
        int day = birthday == null ? 1 : birthday[2];
        BoundedDatePickerDialog dialog = new BoundedDatePickerDialog(context, listener, year, month, day,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitleText(context.getString(R.string.register_profile_birthday));
        dialog.show();
    }

    private void showBirthday() {
        if (birthday == null) {
            birthdayText.setText(getString(R.string.register_profile_birthday));
        } else {
            birthdayText.setText(String.format(Locale.US, "%04d-%02d-%02d", birthday[0], birthday[1] + 1, birthday[2]));
        }
    }

    private void showBirthdayPicker() {
        showBirthdayPicker(this, birthday, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthday = new int[] {year, monthOfYear, dayOfMonth};
                showBirthday();
            }
        });
    }

    /**
     * Name, gender and birthday are required. The profile is passed on as Facebook data, the form
     * completeSignup reads, with the birthday as month/day/year and the school and job as the
     * only education and work entries.
     */
    private void submitProfile() {
        String name = nameInput.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(this, getString(R.string.register_profile_insert_name), Toast.LENGTH_SHORT).show();
            return;
        }
        String gender = genderOf(maleButton, femaleButton);
        if (gender.length() == 0) {
            Toast.makeText(this, getString(R.string.register_profile_select_gender), Toast.LENGTH_SHORT).show();
            return;
        }
        if (birthday == null) {
            Toast.makeText(this, getString(R.string.register_profile_select_birthday), Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.hideKeyboard(nameInput);

        FacebookData profile = new FacebookData();
        profile.first_name = name;
        profile.gender = gender;
        profile.birthday = String.format(Locale.US, "%02d/%02d/%04d", birthday[1] + 1, birthday[2], birthday[0]);
        profile.bio = aboutMeInput.getText().toString().trim();

        String school = schoolInput.getText().toString().trim();
        if (school.length() > 0) {
            FacebookData.Education education = profile.new Education();
            education.school = profile.new IdName();
            education.school.name = school;
            profile.education = new ArrayList<FacebookData.Education>();
            profile.education.add(education);
        }
        String job = jobInput.getText().toString().trim();
        if (job.length() > 0) {
            FacebookData.Work work = profile.new Work();
            work.employer = profile.new IdName();
            work.employer.name = job;
            profile.work = new ArrayList<FacebookData.Work>();
            profile.work.add(work);
        }

        SignupManager signupManager = SignupManager.getInstance();
        signupManager.setFacebookData(profile);
        signupManager.completeSignup(this, true);
    }
}
