/*
 * Collects registration details for a session and returns them to the caller as a JSON string in
 * the registration extra. The session type from the intent selects the hints, title and field
 * layout: classroom asks for a student name and number, other types for a name and email. A shared
 * TextWatcher keeps Register enabled only while both fields are non-empty. Register returns the
 * JSON, while back or a menu item returns an empty string, both with RESULT_OK.
 */
package com.jalderia.islgroop.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.activity.ISLAbstractActivity;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.widget.ISLTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRegistrationActivity extends ISLAbstractActivity {
    /**
     * Intent extra keys: the caller passes code and type in, and the result comes back under
     * registration.
     */
    public static final String
        EXTRA_SESSION_CODE = "session_code",
        EXTRA_SESSION_TYPE = "session_type",
        REGISTRATION_EXTRA = "registration";

    public static final int REGISTRATION_REQUEST_CODE = 1;

    private static final String
        LOG_TAG = "SessionRegistration",
        TR_CONTEXT = "Session registration screen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.session_registration_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // sessionCode is kept in a field because finishWithRegistrationData copies it into the
        // result.
        sessionCode = getIntent().getStringExtra(EXTRA_SESSION_CODE);
        String sessionType = getIntent().getStringExtra(EXTRA_SESSION_TYPE);

        registerBtn = (Button)findViewById(R.id.register);
        registerBtn.setText(Translations.t(TR_CONTEXT, "Register"));
        // A click goes straight to finishWithRegistrationData. The only input check is the enabled
        // state driven by the TextWatcher.
        registerBtn.setOnClickListener(view -> finishWithRegistrationData());
        ISLTextView registrationNameTextView = (ISLTextView)findViewById(R.id.registration_user_name);
        nameEditText = (EditText)registrationNameTextView.findViewById(R.id.edit_text);
        ISLTextView registrationAdditionalTextView = (ISLTextView)findViewById(R.id.registration_user_additional);
        additionalEditText = (EditText)registrationAdditionalTextView.findViewById(R.id.edit_text);

        // For classroom sessions, the second field holds a student number, and the name field is
        // prefilled with the saved nickname.
        if (sessionType.equals("classroom")) {
            // isClassroom later decides whether the second field is stored as
            // user_extra.student_number or as user_email.
            isClassroom = true;
            registrationNameTextView.setHint(Translations.t(TR_CONTEXT, "Student Name"));
            registrationAdditionalTextView.setHint(Translations.t(TR_CONTEXT, "Student Number"));
            setTitle(Translations.t(TR_CONTEXT, "Register to Classroom"));
            String nickname = PreferenceManager.getDefaultSharedPreferences(this).getString(
                getString(R.string.pref_key_nickname),
                getString(R.string.default_nickname));

                // The student number starts empty, so Register stays disabled until it is typed.
                nameEditText.setText(nickname);
        } else {
            // With the crash-fix flag on, the two ISLTextView wrappers are moved to the first two
            // positions of registration_parent, name first. The other path moves the inner
            // EditTexts instead, and only when the field-order flag is on.
            if (flag_2023_09_20_ISLGROOP_1361_fix_crash_when_joining_webinar_with_registration.enabled()) {
                ViewGroup layout = (ViewGroup)findViewById(R.id.registration_parent);
                // Each view is removed before being re-added at an index, because a View can have
                // only one parent and addView rejects a child that already has one.
                layout.removeView(registrationNameTextView);
                layout.removeView(registrationAdditionalTextView);
                layout.addView(registrationNameTextView, 0);
                layout.addView(registrationAdditionalTextView, 1);
                registrationNameTextView.setHint(Translations.t(TR_CONTEXT, "Name"));
                registrationAdditionalTextView.setHint(Translations.t(TR_CONTEXT, "Email"));
            } else {
                if (flag_2022_03_25_ISLGROOP_1232_change_registration_field_order_android.enabled()) {
                    ViewGroup layout = (ViewGroup)findViewById(R.id.registration_parent);
                    layout.removeView(nameEditText);
                    layout.removeView(additionalEditText);
                    layout.addView(nameEditText, 0);
                    layout.addView(additionalEditText, 1);
                }
                nameEditText.setHint(Translations.t(TR_CONTEXT, "Name"));
                additionalEditText.setHint(Translations.t(TR_CONTEXT, "Email"));
            }

            // Any non-classroom type other than webinar gets the meeting title, including
            // unrecognised values.
            setTitle(sessionType.equals("webinar") ?
                Translations.t(TR_CONTEXT, "Register to Webinar") :
                Translations.t(TR_CONTEXT, "Register to Meeting"));
        }

        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Both fields are re-checked on every change to either one, so emptying either field
            // disables Register again.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                registerBtn.setEnabled(
                    nameEditText.getText().length() > 0 &&
                    additionalEditText.getText().length() > 0);
            }
        };
        nameEditText.addTextChangedListener(textWatcher);
        additionalEditText.addTextChangedListener(textWatcher);
    }

    @Override
    public void onBackPressed() {
        // Back does not cancel: the caller receives RESULT_OK with an empty registration string.
        finishWithEmptyResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home-as-up, ends the screen this way and is reported as
        // handled.
        finishWithEmptyResult();
        return true;
    }

    private void finishWithEmptyResult() {
        Intent intent = getIntent();
        // The result Intent is the launching Intent itself, so the caller also gets back the
        // extras it sent, such as session_code and session_type.
        intent.putExtra(REGISTRATION_EXTRA, "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    void finishWithRegistrationData() {
        // The registration date is in whole seconds; for example, 12345 ms becomes 12.
        long timestamp = System.currentTimeMillis() / 1000;

        JSONObject registrationData = new JSONObject();
        try {
            registrationData.put("session_code", sessionCode);
            registrationData.put("user_name", nameEditText.getText().toString());
            registrationData.put("email_notify", 0);
            JSONObject registrationDetails = new JSONObject();
            registrationDetails.put("date", timestamp);
            JSONObject userExtra = new JSONObject();
            // Resulting shape: session_code, user_name, email_notify, user_email (non-classroom
            // only), and user_extra holding registration.date plus student_number (classroom
            // only).
            userExtra.put("registration", registrationDetails);
            if (isClassroom) {
                userExtra.put("student_number", additionalEditText.getText().toString());
            } else {
                registrationData.put("user_email", additionalEditText.getText().toString());
            }
            registrationData.put("user_extra", userExtra);
        } catch (JSONException e) {
            Log.w(LOG_TAG, "registration data preparation failed: " + e.getMessage());
        }
        Helpers.hideSoftKeyboard(nameEditText);
        Helpers.hideSoftKeyboard(additionalEditText);
        Intent intent = getIntent();
        intent.putExtra(REGISTRATION_EXTRA, registrationData.toString());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private String sessionCode;
    private boolean isClassroom = false;

    private EditText nameEditText;
    private EditText additionalEditText;
    private Button registerBtn;

    Flag flag_2022_03_25_ISLGROOP_1232_change_registration_field_order_android = new Flag("2022-03-25 ISLGROOP-1232 change registration field order android");
    private Flag flag_2023_09_20_ISLGROOP_1361_fix_crash_when_joining_webinar_with_registration = new Flag("2023-09-20 ISLGROOP-1361 fix crash when joining webinar with registration");
}
