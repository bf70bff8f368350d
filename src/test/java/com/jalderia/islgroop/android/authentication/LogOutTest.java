package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;

import org.junit.Test;

public class LogOutTest extends SignInTestBase {

    /** Job: log out from Main's menu ends the server session, removes the account and returns to sign-in. */
    @Test
    public void logOutFromMainEndsTheSessionAndReturnsToSignIn() throws Exception {
        signedIn();
        Main main = open(Main.class, null);
        meetingsList(main, 0);
        String sid = sid();
        assertTrue(sidAccepted(sid));

        tapMenu(main, R.id.menu_log_out);
        Main restarted = follow(main, Main.class);
        assertTrue(main.isFinishing());
        assertNull(account());
        assertFalse(sidAccepted(sid));
        follow(restarted, AuthenticatorActivity.class);
    }

    /**
     * Job: the sign-in screen opened for an account (here to update its credentials, as the
     * meetings list does after an authentication error) offers log out, which ends the session,
     * removes the account and closes the screen.
     */
    @Test
    public void logOutFromTheSignInMenuEndsTheSession() throws Exception {
        Account account = signedIn();
        Main main = open(Main.class, null);
        meetingsList(main, 0);
        String sid = sid();

        AccountManager.get(main).updateCredentials(account, app.getString(R.string.jalderia_auth_token_type),
                null, main, null, null);
        AuthenticatorActivity signIn = follow(main, AuthenticatorActivity.class);
        tapMenu(signIn, R.id.menu_log_out);
        waitFor("the sign-in screen to close", signIn::isFinishing);
        assertNull(account());
        assertFalse(sidAccepted(sid));
    }
}
