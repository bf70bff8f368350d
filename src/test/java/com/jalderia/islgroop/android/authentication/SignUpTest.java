package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignUpTest extends SignInTestBase {

    /**
     * Job: sign up from the login dialog's link. A taken address shows the server's message and
     * stays; a new address gets an account on the server and is signed in to an empty list.
     */
    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        AuthenticatorActivity signIn = signInScreen();
        openLoginDialog(signIn);
        signIn.findViewById(R.id.signup_link).performClick();
        waitFor("the sign-up form", () -> signIn.getFragmentManager().findFragmentByTag("sign_up") != null);
        View form = signIn.getFragmentManager().findFragmentByTag("sign_up").getView();
        View signUp = form.findViewWithTag("authenticate");

        fill(form, EMAIL, "pw2");
        assertTrue(signUp.isEnabled());
        signUp.performClick();
        waitFor("the server's message", () -> "An account with this email address already exists."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(account());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.auth_container).getVisibility());

        fill(form, "new@example.com", "pw2");
        signUp.performClick();
        Main main = follow(signIn, Main.class);
        assertEquals("new@example.com", account().name);
        meetingsList(main, 0);
        // The server has the account: it may own meetings.
        server.createSession("new@example.com", "First", "meeting", false);
    }

    /** Types the email and the password twice. */
    private static void fill(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email).findViewById(R.id.edit_text)).setText(email);
        ((EditText) form.findViewById(R.id.password).findViewById(R.id.edit_text)).setText(password);
        ((EditText) form.findViewById(R.id.repeat_password).findViewById(R.id.edit_text)).setText(password);
    }
}
