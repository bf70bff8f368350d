package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ActionMenuView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import standin.engine.Devices;
import standin.engine.Microphone;
import standin.server.Peer;

public class MeetingDevicesTest extends MeetingTestBase {

    /** The user answers the system's permission question for the last request with "allow". */
    private void allowRequestedPermission(MeetingActivity meeting, String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(meeting).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        meeting.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the participant's audio status to be announced as the status. */
    private static void awaitAudioStatus(Peer peer, String id, int status) {
        peer.await("audio_status", e -> id.equals(e.get("id")) && ((Number) e.get("status")).intValue() == status,
                TIMEOUT_MS);
    }

    /**
     * Job 16: joining plays the meeting's sound. The microphone and the camera from the menu ask
     * for their permission first; then the microphone records (everyone sees it on), the camera
     * starts, switching between the two cameras is offered and works, and the camera stops.
     * Leaving closes the sound.
     */
    @Test
    public void soundPlaysMicrophoneAndCameraAskPermissionThenRun() {
        AtomicInteger silentWrites = new AtomicInteger();
        AtomicLong lastWrite = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            boolean silent = true;
            for (byte b : data)
                silent &= b == 0;
            if (silent)
                silentWrites.incrementAndGet();
            lastWrite.set(System.nanoTime());
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            Peer host = host();
            MeetingActivity meeting = joinAsGuest();
            String me = host.participantId(NICKNAME, TIMEOUT_MS);
            waitFor("the meeting's sound", () -> silentWrites.get() > 0);
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

            shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_mic);
            assertFalse(SessionManager.sm.isLocalAudioCaptureEnabled());
            allowRequestedPermission(meeting, Manifest.permission.RECORD_AUDIO);
            assertTrue(SessionManager.sm.isLocalAudioCaptureEnabled());
            awaitAudioStatus(host, me, SessionParticipant.AUDIO_ON_NOT_SPEAKING);

            shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_camera);
            assertFalse(SessionManager.sm.isVideoCaptureEnabled());
            allowRequestedPermission(meeting, Manifest.permission.CAMERA);
            waitFor("the camera running", SessionManager.sm::isVideoCaptureActive);
            Menu menu = find(meeting.getWindow().getDecorView(), ActionMenuView.class).getMenu();
            assertTrue(menu.findItem(R.id.menu_item_toggle_camera).isEnabled());
            assertTrue(menu.findItem(R.id.menu_item_switch_camera).isVisible());
            shadowOf(meeting).clickMenuItem(R.id.menu_item_switch_camera);
            assertEquals(1, Devices.cameraInUse());
            shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_camera);
            waitFor("the camera stopped", () -> !SessionManager.sm.isVideoCaptureActive());
            assertNull(menu.findItem(R.id.menu_item_switch_camera));

            leave(meeting);
            // While it plays the sound is written every 80 ms or so; stopped, nothing comes for long.
            waitFor("the sound to stop after leaving", () -> System.nanoTime() - lastWrite.get() > 300_000_000L);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /**
     * Everyone sees the local user speaking while the microphone hears loud sound, and silent again
     * once the sound stops; a microphone switched off shows as off.
     */
    @Test
    public void speakingFollowsTheSoundLevel() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String me = host.participantId(NICKNAME, TIMEOUT_MS);
        shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_mic);
        awaitAudioStatus(host, me, SessionParticipant.AUDIO_ON_NOT_SPEAKING);

        Microphone.setLevel(8000);
        awaitAudioStatus(host, me, SessionParticipant.AUDIO_ON_SPEAKING);
        waitFor("the local user shown speaking",
                () -> SessionManager.sm.getLocalParticipant().getAudioStatus() == SessionParticipant.AUDIO_ON_SPEAKING);
        Microphone.setLevel(0);
        awaitAudioStatus(host, me, SessionParticipant.AUDIO_ON_NOT_SPEAKING);

        shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_mic);
        awaitAudioStatus(host, me, SessionParticipant.AUDIO_OFF);
    }

    /** A host's camera-off request met by a missing permission leaves the camera off once it is granted. */
    @Test
    public void remoteCameraOffStaysOffOncePermissionIsGranted() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String me = host.participantId(NICKNAME, TIMEOUT_MS);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

        host.op("av_request", "participant", me, "request", "stream_video", "param", "0");
        waitFor("the camera permission request", () -> shadowOf(meeting).getLastRequestedPermission() != null);
        allowRequestedPermission(meeting, Manifest.permission.CAMERA);
        assertFalse(SessionManager.sm.isVideoCaptureEnabled());
    }
}
