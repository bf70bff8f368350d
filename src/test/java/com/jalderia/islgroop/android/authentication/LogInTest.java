package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LogInTest extends SignInTestBase {

    private static final String TWO_FA = "2022-04-21 ISLGROOP-1255 add support for 2fa android";

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlag() {
        CommonBridge.updateFlagStatus(TWO_FA, true);
    }

    /**
     * Job: log in through the login dialog. A wrong password gets the form again with the server's
     * error; the second factor's code is made by the server per attempt; success keeps the account
     * and opens Main with the account's meetings.
     */
    @Test
    public void logInWithSecondFactorOpensTheMeetingsList() {
        String email = "bob@example.com";
        server.createAccount(email, PASSWORD, true);
        server.createSession(email, "Weekly review", "meeting", false);

        AuthenticatorActivity signIn = signInScreen();
        openLoginDialog(signIn);
        submit(signIn, "Log in", email, "wrong");
        waitForTexts(signIn, "Wrong email or password.");
        submit(signIn, "Log in", email, PASSWORD);
        waitForTexts(signIn, "Two-step verification");
        submit(signIn, "Verify", server.secondFactorCode(email));

        Main main = follow(signIn, Main.class);
        assertTrue(signIn.isFinishing());
        assertEquals(email, account().name);
        meetingsList(main, 1);
        assertTrue(shows(main, "Weekly review"));
    }

    /** With the two-factor flag off, an email of spaces is not sent from the keyboard's action. */
    @Test
    public void blankEmailIsNotSentFromTheKeyboard() {
        App.app.initialize(app);
        CommonBridge.updateFlagStatus(TWO_FA, false);
        AuthenticatorActivity signIn = signInScreen();
        View form = logInForm(signIn);
        field(form, R.id.email).setText("   ");
        field(form, R.id.password).setText(PASSWORD);
        field(form, R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.auth_container).getVisibility());
    }

    /** With the two-factor flag off, Enter on a hardware keyboard sends one login. */
    @Test
    public void hardwareEnterSendsOneLogin() {
        App.app.initialize(app);
        CommonBridge.updateFlagStatus(TWO_FA, false);
        AuthenticatorActivity signIn = signInScreen();
        View form = logInForm(signIn);
        field(form, R.id.email).setText(EMAIL);
        field(form, R.id.password).setText("wrong");
        field(form, R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field(form, R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Calls run one at a time, so this one answers after every login sent before it.
        boolean[] done = new boolean[1];
        HefaWebApi2.get().call("islgroop/sessions/get/nothing/1", data -> done[0] = true, error -> done[0] = true, app);
        waitFor("the calls", () -> done[0]);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the log-in link of the sign-in screen and returns the log-in form. */
    private static View logInForm(AuthenticatorActivity signIn) {
        signIn.findViewById(R.id.login).performClick();
        waitFor("the log-in form", () -> signIn.getFragmentManager().findFragmentByTag("log_in") != null
                && signIn.getFragmentManager().findFragmentByTag("log_in").getView() != null);
        return signIn.getFragmentManager().findFragmentByTag("log_in").getView();
    }

    private static EditText field(View form, int id) {
        return form.findViewById(id).findViewById(R.id.edit_text);
    }
}
