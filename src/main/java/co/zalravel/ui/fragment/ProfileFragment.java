package co.zalravel.ui.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.MyProfileChangeEvent;
import co.zalravel.chat.ChatUtils;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.RegisterProfileActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The user's own profile in settings (SettingsProfileActivity): name, English name, gender,
 * birthday, school, job and about-me. Saving sends them to profile_update_info and, once the
 * server accepts them, stores them under the keys registration uses.
 */
public class ProfileFragment extends Fragment {
    public static final String TAG = ProfileFragment.class.getSimpleName();

    private EditText nameInput;
    private EditText englishNameInput;
    private EditText schoolInput;
    private EditText jobInput;
    private EditText aboutMeInput;
    private TextView maleButton;
    private TextView femaleButton;
    private TextView birthdayText;

    /**
     * Stored as "yyyy-MM-dd", or empty while none is set.
     */
    private String birthday = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        nameInput = (EditText) view.findViewById(R.id.user_profile_name);
        englishNameInput = (EditText) view.findViewById(R.id.user_profile_english_name);
        schoolInput = (EditText) view.findViewById(R.id.user_profile_school);
        jobInput = (EditText) view.findViewById(R.id.user_profile_job);
        aboutMeInput = (EditText) view.findViewById(R.id.user_profile_aboutme);
        maleButton = (TextView) view.findViewById(R.id.user_profile_male);
        femaleButton = (TextView) view.findViewById(R.id.user_profile_female);
        birthdayText = (TextView) view.findViewById(R.id.user_profile_birthday);
        Button saveButton = (Button) view.findViewById(R.id.user_profile_save);

        RegisterProfileActivity.showStoredProfile(nameInput, schoolInput, jobInput, aboutMeInput, maleButton, femaleButton);
        englishNameInput.setText(StringUtils.nullToEmpty(SpUtils.getString2("user_name_english")));
        birthday = StringUtils.nullToEmpty(SpUtils.getString2("user_birthday"));
        showBirthday();

        birthdayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    private void showBirthday() {
        birthdayText.setText(birthday.length() > 0 ? birthday : getString(R.string.register_profile_birthday));
    }

    private void showBirthdayPicker() {
        RegisterProfileActivity.showBirthdayPicker(getActivity(), RegisterProfileActivity.readBirthday(birthday),
                new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthday = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                showBirthday();
            }
        });
    }

    /**
     * The name is required. An English name, when given, must pass the same English-only check as
     * the random chat's name dialog.
     */
    private void saveProfile() {
        final String name = nameInput.getText().toString().trim();
        final String englishName = englishNameInput.getText().toString().trim();
        final String school = schoolInput.getText().toString().trim();
        final String job = jobInput.getText().toString().trim();
        final String aboutMe = aboutMeInput.getText().toString().trim();
        final String gender = RegisterProfileActivity.genderOf(maleButton, femaleButton);

        if (name.length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.register_profile_insert_name), Toast.LENGTH_SHORT).show();
            return;
        }
        if (englishName.length() > 0 && !StringUtils.validateInput(englishName, "EN", englishNameInput)) {
            Toast.makeText(getActivity(), getString(R.string.settings_profile_eng_only), Toast.LENGTH_SHORT).show();
            return;
        }
        AppUtils.hideKeyboard(nameInput);

        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("en_name", englishName);
        params.put("gender", gender);
        params.put("birth", birthday);
        params.put("school", school);
        params.put("job", job);
        params.put("aboutme", aboutMe);

        final ProgressDialog progressDialog = DialogHelper.showProgress(getActivity(), getString(R.string.please_wait));
        ApiClient.postParamsWithError(getString(R.string.profile_update_info), params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                int result = 0;
                try {
                    result = new JSONObject(response).getInt("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (getActivity() == null) {
                    return;
                }
                if (result == 1000) {
                    SpUtils.putString2("user_name", name);
                    SpUtils.putString2("user_name_english", englishName);
                    SpUtils.putString2("user_gender", gender);
                    SpUtils.putString2("user_birthday", birthday);
                    SpUtils.putString2("user_school", school);
                    SpUtils.putString2("user_chat_school", school);
                    SpUtils.putString2("user_job", job);
                    SpUtils.putString2("user_chat_job", job);
                    SpUtils.putString2("user_aboutme", aboutMe);
                    // A tutor applies with the English name the chat shows and a gender and birthday.
                    SpUtils.putBoolean2("tutor_info_complete", englishName.length() > 0 && ChatUtils.hasProfileInfo());
                    Toast.makeText(getActivity(), getString(R.string.settings_profile_success_update), Toast.LENGTH_SHORT).show();
                    BusHelper.postOnMainThread(new MyProfileChangeEvent());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
