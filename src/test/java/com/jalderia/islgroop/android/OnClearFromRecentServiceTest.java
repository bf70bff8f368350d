/*
 * Checks that removing the app's task from recents makes a guest leave the meeting. Calling the
 * service's onTaskRemoved must finish the meeting screen, and the host peer must then see a
 * participant_left event for the guest's id.
 */
package com.jalderia.islgroop.android;

import android.content.Intent;

import com.jalderia.islgroop.android.meeting.MeetingActivity;
import com.jalderia.islgroop.android.meeting.MeetingTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.server.Peer;

public class OnClearFromRecentServiceTest extends MeetingTestBase {

    /** Job 21: removing the app from the recent tasks leaves the meeting. */
    @Test
    public void removingTheTaskLeavesTheMeeting() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        // The guest's id is read while the guest is still present, because the participant_left
        // event is matched against it afterwards.
        String me = host.participantId(NICKNAME, TIMEOUT_MS);

        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(new Intent());
        waitFor("the meeting screen to close", meeting::isFinishing);
        host.await("participant_left", e -> me.equals(e.get("id")), TIMEOUT_MS);
    }
}
