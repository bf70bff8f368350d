package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;

import org.junit.After;
import org.junit.Test;

import java.net.ServerSocket;

/** The rounds of the server-driven login dialog as Login2faFragment runs them. */
public class LoginDialogTest extends SignInTestBase {

    private static final String EDIT_TEXT_HINTS = "2022-06-29 ISLGROOP-1286 edit text hints fixed android";

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlag() {
        CommonBridge.updateFlagStatus(EDIT_TEXT_HINTS, true);
    }

    /**
     * A wrong code keeps the code step with the error; Cancel starts over with the form, and the
     * new attempt's code step signs in.
     */
    @Test
    public void wrongCodeKeepsTheStepAndCancelStartsOver() {
        String email = "bob@example.com";
        server.createAccount(email, PASSWORD, true);
        AuthenticatorActivity signIn = signInScreen();
        openLoginDialog(signIn);
        submit(signIn, "Log in", email, PASSWORD);
        waitForTexts(signIn, "Two-step verification");
        String right = server.secondFactorCode(email);
        submit(signIn, "Verify", "000000".equals(right) ? "111111" : "000000");
        waitForTexts(signIn, "Wrong code. Please try again.");
        assertEquals(1, inputs(signIn).size());

        button(signIn, "Cancel").performClick();
        waitFor("the login form", () -> inputs(signIn).size() == 2);
        submit(signIn, "Log in", email, PASSWORD);
        waitFor("the new attempt's code step", () -> inputs(signIn).size() == 1);
        submit(signIn, "Verify", server.secondFactorCode(email));
        follow(signIn, Main.class);
        assertEquals(email, account().name);
    }

    /**
     * A server that cannot be reached shows the client's message and Retry; once the port setting
     * points at the server again, Retry starts the dialog over with the form.
     */
    @Test
    public void unreachableServerShowsTheErrorWithRetry() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setPort(closedPort);
        AuthenticatorActivity signIn = signInScreen();
        signIn.findViewById(R.id.login).performClick();
        waitForTexts(signIn, "Retry");
        assertTrue(shows(signIn, "Cannot reach the server at www.vendor.example:" + closedPort
                + ": Connection refused"));

        setPort(server.port());
        button(signIn, "Retry").performClick();
        waitFor("the login form", () -> inputs(signIn).size() == 2);
    }

    /** With the edit text hints flag off, the form's inputs are plain fields and still shown. */
    @Test
    public void formWithoutHintWrappersShowsItsFields() {
        App.app.initialize(app);
        CommonBridge.updateFlagStatus(EDIT_TEXT_HINTS, false);
        AuthenticatorActivity signIn = signInScreen();
        openLoginDialog(signIn);
        assertTrue(inputs(signIn).get(0).isShown());
    }

    private void setPort(int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_port), String.valueOf(port)).commit();
    }
}
