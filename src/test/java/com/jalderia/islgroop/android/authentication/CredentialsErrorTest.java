package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ListView;

import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.session.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class CredentialsErrorTest extends SignInTestBase {

    /**
     * Job: the stored password is out of date (changed elsewhere) and the device holds no token
     * (dropped, as in SidTest), so joining a listed meeting sends username and password instead of
     * a web token and gets the credentials error. It opens the log-in screen through the account
     * service; after logging in with the current password, the new meetings list joins the meeting
     * as the account.
     */
    @Test
    public void credentialsErrorAsksToLogInAgainAndThenTheMeetingJoins() throws Exception {
        Account account = signedIn();
        String code = server.createSession(EMAIL, "Weekly review", "meeting", false);
        Main main = open(Main.class, null);
        ListView list = meetingsList(main, 1);
        AuthenticationHelper.setPassword(app, account, "old-secret");
        AccountManager.get(app).invalidateAuthToken(app.getString(R.string.jalderia_account_type), sid());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        MeetingActivity meeting = follow(main, MeetingActivity.class);
        AuthenticatorActivity logIn = follow(meeting, AuthenticatorActivity.class);
        assertEquals("Connection to the meeting failed with error: 'The credentials are not valid.'",
                ShadowToast.getTextOfLatestToast());
        assertEquals(AuthenticatorActivity.REQUEST_TYPE_UPDATE_CREDENTIALS,
                logIn.getIntent().getIntExtra(AuthenticatorActivity.PARAM_REQUEST_TYPE, -1));
        waitFor("the login form", () -> inputs(logIn).size() == 2);
        assertTrue(inputs(logIn).get(0).isShown());
        submit(logIn, "Log in", EMAIL, PASSWORD);

        Main restarted = follow(logIn, Main.class);
        assertEquals(PASSWORD, AuthenticationHelper.getPassword(app));
        assertTrue(sidAccepted(sid()));
        list = meetingsList(restarted, 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        MeetingActivity joined = follow(restarted, MeetingActivity.class);
        waitFor("the meeting's tabs", () -> SessionManager.sm.isMeetingReady()
                && joined.getActionBar().getTabCount() > 0);
        List<Map<String, Object>> participants = server.meetingParticipants(code);
        assertEquals(1, participants.size());
        assertEquals(EMAIL, participants.get(0).get("account"));
        assertEquals("web_token", participants.get(0).get("auth"));
    }
}
