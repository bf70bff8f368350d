/*
 * Plays a host peer against the app joined as a guest and checks how the meeting screen reacts to
 * host operations. An av_request asks the guest through a dialog and sends an av_reply back. A
 * direct stream switch-off, a right change or a role change each shows a toast, and a kick closes
 * the screen. Every step waits on host events or app state within TIMEOUT_MS, because these
 * exchanges are asynchronous. The flag that the last test turns off lives in static state, so the
 * @After method turns it back on.
 */
package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import standin.server.Peer;

public class AbstractMeetingActivityTest extends MeetingTestBase {

    /**
     * The last test switches this flag off and still expects exactly one new dialog for one
     * request.
     */
    private static final String TWICE_FIX = "2022-03-28 ISLGROOP-1241 media control dialog displayed twice fix android";

    @After
    public void restoreFlag() {
        CommonBridge.updateFlagStatus(TWICE_FIX, true);
    }

    /**
     * Job 17: the host's request to switch the microphone or camera on asks the guest and the
     * answer reaches the host; a direct switch-off acts at once and says who did it.
     */
    @Test
    public void hostControlsTheGuestsMicrophoneAndCamera() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String me = host.participantId(NICKNAME, TIMEOUT_MS);

        host.op("av_request", "participant", me, "request", "av_control", "param", "audio_on");
        // The latest dialog from before the request is passed in; later the first question is
        // passed instead, so each call looks for a dialog other than the one given.
        AlertDialog ask = awaitNewDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Would you like to allow Olga to enable your microphone and camera?",
                shadowOf(ask).getMessage().toString());
        answerDialog(true);
        Map<String, Object> reply = host.await("av_reply", TIMEOUT_MS);
        assertEquals("av_control", reply.get("request"));
        assertEquals(true, reply.get("accepted"));
        assertTrue(SessionManager.sm.isLocalAudioCaptureEnabled());
        // The event is filtered to this guest's id and the given status, so the switch-on must
        // reach the host, not only the local capture state.
        host.await("audio_status", e -> me.equals(e.get("id")) && ((Number) e.get("status")).intValue() == 2, TIMEOUT_MS);

        host.op("av_request", "participant", me, "request", "av_control", "param", "video_on");
        awaitNewDialog(ask);
        answerDialog(false);
        assertEquals(false, host.await("av_reply", TIMEOUT_MS).get("accepted"));
        assertFalse(SessionManager.sm.isVideoCaptureEnabled());

        // stream_audio with param 0 is a direct switch-off: no dialog is shown, the microphone
        // turns off, and a toast names who did it.
        host.op("av_request", "participant", me, "request", "stream_audio", "param", "0");
        waitFor("the microphone to go off", () -> !SessionManager.sm.isLocalAudioCaptureEnabled());
        assertEquals("Olga has deactivated your microphone", latestToast());
    }

    /** Job 17: right and role changes are told in toasts; being kicked out ends the meeting. */
    @Test
    public void rightsRoleAndKickReachTheGuest() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String me = host.participantId(NICKNAME, TIMEOUT_MS);

        host.op("set_right", "participant", me, "right", "audio_stream", "value", false);
        // The expected texts are read from resources, so a change in the string table does not
        // break the comparison.
        String muted = app.getString(R.string.x__meeting_video_microphone_disabled__your_microphone_is_now_muted);
        waitFor("the muted toast", () -> muted.equals(latestToast()));
        host.op("set_role", "participant", me, "role", "presenter");
        String promoted = app.getString(R.string.x__you_have_been_promoted_to_presenter);
        waitFor("the promoted toast", () -> promoted.equals(latestToast()));

        host.op("kick", "participant", me);
        waitFor("the meeting screen to close", meeting::isFinishing);
        assertEquals(app.getString(R.string.x__you_have_been_kicked_out), latestToast());
    }

    /** After the meeting screen paused and resumed, a host's request asks the guest once. */
    @Test
    public void aRequestAfterAResumeAsksOnce() {
        Peer host = host();
        // The activity is built here rather than through joinAsGuest, so the test holds the
        // controller and can drive pause and resume.
        ActivityController<MeetingActivity> controller = Robolectric.buildActivity(MeetingActivity.class, codeIntent(code)).setup();
        MeetingActivity meeting = controller.get();
        try {
            waitUntilInMeeting(meeting);
            String me = host.participantId(NICKNAME, TIMEOUT_MS);
            CommonBridge.updateFlagStatus(TWICE_FIX, false);
            controller.pause().resume();
            // The dialogs shown so far form the baseline; one request must add exactly one. With 3
            // shown before, 4 are expected.
            int shown = ShadowAlertDialog.getShownDialogs().size();

            host.op("av_request", "participant", me, "request", "av_control", "param", "audio_on");
            awaitNewDialog(ShadowAlertDialog.getLatestAlertDialog());
            // Idling the main looper runs any posted work, so a second dialog queued behind the
            // first would also be counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
        } finally {
            meeting.finish();
            controller.pause().stop().destroy();
        }
    }
}
