/*
 * Runs one meeting hosted by the signed-in owner against the test server, with a second client
 * joining as Gus. The participants pager and list screens are opened before the guest arrives, so
 * each later wait checks that both screens follow the shared SessionManager as the guest joins and
 * leaves. The guest's awaited server events confirm that a tap in the list and a nickname saved in
 * preferences both reach the server.
 */
package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;

import org.junit.Test;

import java.util.Map;

import standin.server.Peer;

public class ParticipantsListFragmentTest extends MeetingTestBase {

    /**
     * Job 12: the signed-in owner hosts; the participants list and pager follow a guest who comes
     * and goes, a tap mutes the guest, and a nickname set in the settings reaches the meeting.
     */
    @Test
    public void hostSeesGuestsMutesOneAndRenamesItself() {
        signInOwner();
        MeetingActivity meeting = join(new Intent(app, MeetingActivity.class).putExtra("session_code", code));
        assertEquals("host", onServer(NICKNAME).get("role"));
        // Both screens are started while only the host is present, so the counts checked below
        // must change through live updates rather than at creation.
        ParticipantsPagerActivity pagerScreen = start(ParticipantsPagerActivity.class, null);
        ViewPager pager = pagerScreen.findViewById(R.id.pager);
        ParticipantsListActivity screen = start(ParticipantsListActivity.class, null);
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());

        Peer guest = Peer.join(server.port(), code, "Gus");
        waitFor("the guest in the list and the pager", () -> list.getCount() == 2 && pager.getAdapter().getCount() == 2);
        // The test does not rely on list order: if row 0 is the local participant, the guest is
        // row 1; otherwise the guest is row 0.
        int row = ((SessionParticipant) list.getItemAtPosition(0)).isLocal() ? 1 : 0;
        list.performItemClick(null, row, row);
        Map<String, Object> right = guest.await("right", e -> guest.id().equals(e.get("id")), TIMEOUT_MS);
        assertEquals("audio_stream", right.get("right"));
        assertEquals(false, right.get("value"));
        waitFor("the guest muted", () -> !SessionManager.sm.getParticipant(guest.id()).isAllowedToSendAudio());

        // commit() writes synchronously, and nothing else is called here, so the rename is
        // expected to reach the server from the stored preference alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_nickname), "Annie").commit();
        guest.await("nickname", e -> "Annie".equals(e.get("nickname")), TIMEOUT_MS);
        waitFor("the new nickname", () -> SessionManager.sm.getLocalParticipant().getNickname().equals("Annie"));

        guest.leave();
        waitFor("the guest gone from the list and the pager", () -> list.getCount() == 1 && pager.getAdapter().getCount() == 1);
        assertFalse(((SessionParticipant) list.getItemAtPosition(0)).getNickname().equals("Gus"));
    }
}
