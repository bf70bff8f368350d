package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.jalderia.islgroop.android.App;

import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SidTest extends SignInTestBase {

    /**
     * Job: a sid the server no longer knows logs the user out (the server's message as a toast,
     * the account removed) and returns to the login form, above the join screen.
     */
    @Test
    public void expiredSidLogsOutAndReturnsToLogIn() throws Exception {
        signedIn();
        server.expireSids(EMAIL);

        Main main = open(Main.class, null);
        Main restarted = follow(main, Main.class);
        assertEquals("Your login session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertNull(account());
        AuthenticatorActivity signIn = follow(restarted, AuthenticatorActivity.class);
        waitFor("the login form", () -> inputs(signIn).size() == 2);
        assertEquals(1, signIn.getFragmentManager().getBackStackEntryCount());
    }

    /**
     * Job: with the cached token dropped, the meetings list still loads: the account service asks
     * the app's authenticator, which logs in again with the stored password.
     */
    @Test
    public void droppedTokenIsRenewedWithTheStoredPassword() throws Exception {
        signedIn();
        server.createSession(EMAIL, "Weekly review", "meeting", false);
        String dropped = sid();
        AccountManager.get(app).invalidateAuthToken(app.getString(R.string.jalderia_account_type), dropped);

        meetingsList(open(Main.class, null), 1);
        assertNotEquals(dropped, sid());
        assertTrue(sidAccepted(sid()));
    }

    /**
     * Job: updating the credentials with a password signs in through the app's authenticator,
     * which answers with the account and a sid the server takes.
     */
    @Test
    public void updateCredentialsWithAPasswordSignsIn() throws Exception {
        App.app.initialize(app);
        Account account = signedIn();
        Bundle options = new Bundle();
        options.putString("password", PASSWORD);
        AccountManagerFuture<Bundle> future = AccountManager.get(app).updateCredentials(account,
                app.getString(R.string.jalderia_auth_token_type), options, null, null, null);
        waitFor("the answer", future::isDone);
        Bundle result = future.getResult();
        assertEquals(EMAIL, result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(sidAccepted(result.getString(AccountManager.KEY_AUTHTOKEN)));
    }
}
