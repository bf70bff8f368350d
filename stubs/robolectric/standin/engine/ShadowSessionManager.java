/*
 * Stand-in for the native side of SessionManager (its natives, notes/native.md §2.1): joining and
 * leaving a meeting on the stand-in server through MeetingLink, what the engine knows of the
 * session, and the local audio and camera switches (Devices). A Robolectric shadow.
 */
package standin.engine;

import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoom;
import com.jalderia.islgroop.android.session.SessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The session natives. Before any join, and after a meeting has ended, the session answers are
 * those of the latest meeting (the type is invalid, -1, until a join succeeds).
 */
@Implements(SessionManager.class)
public class ShadowSessionManager {

    @RealObject
    private SessionManager real;

    /** Starts joining; the outcome comes as stateChanged and stateError. */
    @Implementation
    protected boolean connect(String server, int port, String sessionCode, String nickName, String webtoken,
                              String username, String pass) {
        Engine engine = Engine.get();
        MeetingLink.connect(engine, real, server, port, sessionCode, nickName, webtoken, username, pass);
        return true;
    }

    /** Leaves the meeting; nothing happens when there is none. */
    @Implementation
    protected boolean disconnect() {
        MeetingLink link = Engine.currentLink();
        if (link != null)
            link.disconnect();
        return true;
    }

    @Implementation
    protected int getSessionPermissions() {
        MeetingLink link = Engine.currentLink();
        return link == null ? 0 : link.permissions;
    }

    @Implementation
    protected int getSessionTypeNumber() {
        MeetingLink link = Engine.currentLink();
        return link == null ? -1 : link.sessionType;
    }

    /** Keeps the join uid of a registration; the next joins use it. */
    @Implementation
    protected void setJoinUid(String joinUid) {
        Engine.get().setJoinUid(joinUid);
    }

    @Implementation
    protected String getSessionCode() {
        MeetingLink link = Engine.currentLink();
        return link == null ? "" : link.sessionCode;
    }

    @Implementation
    protected String getSessionName() {
        MeetingLink link = Engine.currentLink();
        return link == null ? "" : link.sessionName;
    }

    @Implementation
    protected boolean isMeetingReady() {
        MeetingLink link = Engine.currentLink();
        return link != null && link.ready;
    }

    @Implementation
    protected boolean isAudioPlaybackEnabled() {
        return Engine.get().devices.audioPlayback;
    }

    @Implementation
    protected void setAudioPlaybackEnabled(boolean enable) {
        Engine.get().devices.setAudioPlayback(enable);
    }

    @Implementation
    protected boolean isLocalAudioCaptureEnabled() {
        return Engine.get().devices.audioCapture;
    }

    @Implementation
    protected void setLocalAudioCaptureEnabled(boolean enable) {
        Engine.get().devices.setAudioCapture(enable);
    }

    @Implementation
    protected boolean isVideoCaptureEnabled() {
        return Engine.get().devices.videoCapture;
    }

    @Implementation
    protected void setVideoCaptureEnabled(boolean enable) {
        Engine.get().devices.setVideoCapture(real, enable);
    }

    @Implementation
    protected void switchVideoCaptureDevice() {
        Engine.get().devices.switchCamera();
    }

    @Implementation
    protected boolean isVideoCaptureActive() {
        return Engine.get().devices.videoActive;
    }

    /** The podium participant's id, "" when the podium is empty. */
    @Implementation
    protected String getPodiumParticipantId() {
        MeetingLink link = Engine.currentLink();
        return link == null ? "" : link.podiumId;
    }

    @Implementation
    protected BreakoutRoom getBreakoutRoom(String breakoutRoomId) {
        MeetingLink link = Engine.currentLink();
        return link == null ? null : link.breakoutRoom(breakoutRoomId);
    }

    /** Never null: "" when the room has no label of its own. */
    @Implementation
    protected String getBreakoutRoomCustomLabel(String breakoutRoomId) {
        MeetingLink link = Engine.currentLink();
        return link == null ? "" : link.breakoutRoomLabel(breakoutRoomId);
    }

    @Implementation
    protected int getVideoCaptureDevicesCount() {
        return Devices.CAMERAS;
    }
}
