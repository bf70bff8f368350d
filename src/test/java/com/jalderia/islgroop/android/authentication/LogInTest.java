package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalderia.islgroop.android.Main;

import org.junit.Test;

public class LogInTest extends SignInTestBase {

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
}
