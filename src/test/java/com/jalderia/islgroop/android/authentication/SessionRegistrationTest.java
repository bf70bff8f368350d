/*
 * Opens the registration screen straight from an intent that carries a session code and the
 * classroom type, with a nickname saved in the default preferences first. It then checks that the
 * name field holds that nickname, that the additional field is empty, and that Register starts
 * disabled.
 */
package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jalderia.islgroop.android.AppScreensTestBase;
import com.jalderia.islgroop.android.R;

import org.junit.Test;

public class SessionRegistrationTest extends AppScreensTestBase {

    /**
     * Job: registering to a classroom prefills the name with the saved nickname; the student
     * number starts empty and Register waits for it.
     */
    @Test
    public void classroomFormLeavesTheStudentNumberEmpty() {
        // commit() writes synchronously, so the nickname is stored before the activity reads it
        // while being created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_nickname), "Ann").commit();
        Intent intent = new Intent(app, SessionRegistrationActivity.class)
                .putExtra(SessionRegistrationActivity.EXTRA_SESSION_CODE, "123456789")
                .putExtra(SessionRegistrationActivity.EXTRA_SESSION_TYPE, "classroom");
        SessionRegistrationActivity registration = open(SessionRegistrationActivity.class, intent);
        assertEquals("Ann", field(registration, R.id.registration_user_name).getText().toString());
        assertEquals("", field(registration, R.id.registration_user_additional).getText().toString());
        // With the additional field empty, Register must not be enabled, even though the name is
        // already filled in.
        assertFalse(registration.findViewById(R.id.register).isEnabled());
    }

    /**
     * Each form entry is a wrapper view, and its inner edit_text view is the one that holds the
     * typed text.
     */
    private static EditText field(SessionRegistrationActivity registration, int id) {
        return registration.findViewById(id).findViewById(R.id.edit_text);
    }
}
