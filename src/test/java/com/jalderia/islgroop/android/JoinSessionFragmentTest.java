/*
 * Joins meetings by session code using MeetingTestBase's helpers and its server-side view of
 * participants. The first test types the code on the sign-in screen and opens the MeetingActivity
 * intent that screen starts for a result. The second opens code intents directly, first to get the
 * server's rejection and then an offline failure followed by a retry. onServer(NICKNAME) gives the
 * participant's record, which is null once the participant has left.
 */
package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;
import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.meeting.MeetingTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;

public class JoinSessionFragmentTest extends MeetingTestBase {

    /** Job 2: a code typed on the join screen opens the meeting as a guest; the exit dialog leaves it. */
    @Test
    public void guestJoinsByCodeAndLeavesThroughTheExitDialog() {
        // Built directly, without the base class's path that starts at Main.
        AuthenticatorActivity joinScreen = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ((EditText) joinScreen.findViewById(R.id.session_code)).setText(code);
        joinScreen.findViewById(R.id.join).performClick();
        // Join starts the meeting for a result, so its intent comes from the for-result queue.
        Intent started = shadowOf(joinScreen).getNextStartedActivityForResult().intent;

        MeetingActivity meeting = open(started);
        // The progress layout is visible while connecting, before the meeting is joined.
        assertEquals(View.VISIBLE, meeting.findViewById(R.id.progress_layout).getVisibility());
        waitUntilInMeeting(meeting);
        assertEquals("Weekly review", meeting.getTitle().toString());
        assertEquals("guest", onServer(NICKNAME).get("role"));

        leave(meeting);
        assertNull(onServer(NICKNAME));
    }

    /** Job 2: a wrong code ends with the server's error; a failed attempt offers retry, which connects. */
    @Test
    public void wrongCodeShowsTheErrorAndRetryReconnects() {
        // The server rejects an unknown code: the screen finishes and reports the error in a
        // toast, not in the error layout.
        MeetingActivity wrong = open(codeIntent("999-999-999"));
        waitFor("the meeting screen to close", wrong::isFinishing);
        assertEquals(app.getString(R.string.client_error__meeting_connection_failed_with_error) + ": '"
                + app.getString(R.string.client_error__meeting_error_invalid_session_code) + "'", latestToast());
        close(wrong);

        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network the attempt fails before reaching the server, and the screen
        // stays open with the error layout and its retry button.
        connectivity.setActiveNetworkInfo(null);
        MeetingActivity offline = open(codeIntent(code));
        waitFor("the error", () -> offline.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.client_error__meeting_connection_failed_with_error) + ": '"
                        + app.getString(R.string.client_error__meeting_error_connection_failed) + "'",
                ((TextView) offline.findViewById(R.id.error_message)).getText().toString());

        // The saved network is put back before retry, so the second attempt can connect.
        connectivity.setActiveNetworkInfo(network);
        offline.findViewById(R.id.retry_button).performClick();
        waitUntilInMeeting(offline);
        assertNotNull(onServer(NICKNAME));
    }
}
