package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;

import org.junit.Test;

/** The start job: Main with no account opens sign-in with the join-session form at its root. */
public class StartTest extends AppScreensTestBase {

    @Test
    public void startWithoutAccountOpensJoinFormWithLogInLink() {
        // The account service starts sign-in from a background thread; signInScreen waits for it.
        AuthenticatorActivity auth = signInScreen();
        EditText code = auth.findViewById(R.id.session_code);
        View join = auth.findViewById(R.id.join);
        assertFalse(join.isEnabled());
        code.setText("123456789");
        assertEquals("123-456-789", code.getText().toString());
        assertTrue(join.isEnabled());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.login).getVisibility());
    }
}
