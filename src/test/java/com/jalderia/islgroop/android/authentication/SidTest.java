package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;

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
}
