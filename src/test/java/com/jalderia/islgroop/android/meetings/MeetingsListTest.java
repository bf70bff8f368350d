/*
 * Checks the signed-in Main screen's list of meetings against the test server: meetings made on
 * the server for the account appear on opening and after a refresh, and the create dialog,
 * details, join and invite work. A failed create falls back to the list. Each test signs in first,
 * then opens Main. meetingsList waits until the list holds the given number of meetings and
 * returns the ListView.
 */
package com.jalderia.islgroop.android.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.authentication.SignInTestBase;
import com.jalderia.islgroop.android.meeting.MeetingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MeetingsListTest extends SignInTestBase {

    /**
     * Job: Main lists the account's meetings; refresh picks up a meeting made elsewhere; create
     * (enabled only with a non-blank name) adds one; details show the code, join opens the meeting
     * and invite offers the invitation with the join link.
     */
    @Test
    public void listRefreshCreateAndDetails() throws Exception {
        signedIn();
        // The code is kept because the details, the join intent and the invitation text must all
        // show it.
        String code = server.createSession(EMAIL, "Weekly review", "meeting", false);
        Main main = open(Main.class, null);
        meetingsList(main, 1);
        assertTrue(shows(main, "Weekly review"));

        // A meeting made on the server directly is not listed until the refresh menu item is
        // tapped.
        server.createSession(EMAIL, "Planning", "meeting", false);
        tapMenu(main, R.id.menu_refresh_meetings);
        meetingsList(main, 2);

        tapMenu(main, R.id.menu_create_meeting);
        View dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("create_meeting")).getView();
        EditText name = dialog.findViewById(R.id.meeting_name);
        View create = dialog.findViewById(R.id.create);
        // A name of blanks only counts as blank and keeps create disabled.
        name.setText("   ");
        assertFalse(create.isEnabled());
        name.setText("Standup");
        assertTrue(create.isEnabled());
        create.performClick();
        ListView list = meetingsList(main, 3);
        assertTrue(shows(main, "Standup"));

        // Row 0 is "Weekly review", as the title check below shows.
        list.getChildAt(0).findViewById(R.id.details).performClick();
        waitFor("the details", () -> main.findViewById(R.id.invite) != null);
        assertEquals("Weekly review", main.getTitle().toString());
        assertEquals(code, ((TextView) main.findViewById(R.id.session_code)).getText().toString());

        main.findViewById(R.id.join).performClick();
        ShadowActivity.IntentForResult join = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MeetingActivity.class.getName(), join.intent.getComponent().getClassName());
        // Join starts MeetingActivity for a result and passes the code in the "session_code"
        // extra.
        assertEquals(code, join.intent.getStringExtra("session_code"));

        main.findViewById(R.id.invite).performClick();
        // Invite wraps an ACTION_SEND in a chooser. Its text must hold the meeting name, the code
        // and a join link built with the test server's port.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Weekly review") && text.contains(code)
                && text.contains("https://www.vendor.example:" + server.port() + "/join/" + code));
    }

    /** Job: a meeting that cannot be created (the server is gone) leaves the list shown, not the progress. */
    @Test
    public void failedCreateShowsTheListAgain() throws Exception {
        signedIn();
        Main main = open(Main.class, null);
        meetingsList(main, 0);
        tapMenu(main, R.id.menu_create_meeting);
        View dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("create_meeting")).getView();
        ((EditText) dialog.findViewById(R.id.meeting_name)).setText("Standup");
        // With the server stopped before the tap, creating fails and a toast reports it.
        server.stop();
        dialog.findViewById(R.id.create).performClick();
        waitFor("the failure", () -> "Failed to create a meeting.".equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        meetingsList(main, 0);
        // After the failure the empty list shows again and the progress layout is hidden.
        assertFalse(main.findViewById(R.id.progress_layout).isShown());
    }
}
