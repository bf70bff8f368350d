/*
 * Stand-in for the native side of SessionParticipant (its natives, notes/native.md §3.1): the
 * participant's rights and breakout room as the meeting server last told them, and the local
 * participant's requests to the server. A Robolectric shadow.
 */
package standin.engine;

import com.jalderia.islgroop.android.session.SessionParticipant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The engine's state of one participant. MeetingLink fills it before the participant joins and
 * keeps it current; a participant that has left keeps its last values and sends nothing.
 */
@Implements(SessionParticipant.class)
public class ShadowSessionParticipant {

    @RealObject
    private SessionParticipant real;

    /** The meeting this participant is in; null for a participant the engine did not make. */
    volatile MeetingLink link;
    /** The breakout room id, "" for the main meeting. */
    volatile String room = "";
    /** Whether the app watches this participant's video. */
    volatile boolean videoEnabled;
    /** Bit n set = right n (SessionParticipant.RIGHT_*) granted. */
    private volatile int rights;

    void setRight(int right, boolean value) {
        synchronized (this) {
            rights = value ? rights | 1 << right : rights & ~(1 << right);
        }
    }

    private boolean hasRight(int right) {
        return (rights & 1 << right) != 0;
    }

    @Implementation
    protected boolean isAllowedToBrowseSlides() {
        return hasRight(SessionParticipant.RIGHT_SHARE_BROWSE);
    }

    @Implementation
    protected boolean isAllowedToNavigateSlides() {
        return hasRight(SessionParticipant.RIGHT_SHARE_NAVIGATE);
    }

    @Implementation
    protected boolean isAllowedToSendAudio() {
        return hasRight(SessionParticipant.RIGHT_AUDIO_STREAM);
    }

    @Implementation
    protected boolean isAllowedToMuteAudio() {
        return hasRight(SessionParticipant.RIGHT_AUDIO_REMOTE_MUTE);
    }

    @Implementation
    protected boolean isAllowedToSendVideo() {
        return hasRight(SessionParticipant.RIGHT_VIDEO_STREAM);
    }

    @Implementation
    protected boolean isAllowedToViewPodium() {
        return hasRight(SessionParticipant.RIGHT_VIDEO_RECEIVE_PODIUM);
    }

    @Implementation
    protected boolean isAllowedToViewVideos() {
        return hasRight(SessionParticipant.RIGHT_VIDEO_RECEIVE_ALL);
    }

    @Implementation
    protected boolean isAllowedToChatPrivately() {
        return hasRight(SessionParticipant.RIGHT_CHAT_PRIVATE);
    }

    /** Renames the local participant; the new name comes back from the server as changedNickname. */
    @Implementation
    protected void setNickname(String nickname) {
        MeetingLink meeting = link;
        if (meeting != null && real.isLocal())
            meeting.send("nickname", "nickname", nickname);
    }

    /** Asks the server to grant or revoke this participant's audio right; onRightChanged follows. */
    @Implementation
    protected void setAllowedToSendAudio(boolean needToAllow) {
        MeetingLink meeting = link;
        if (meeting != null)
            meeting.send("set_right", "participant", real.getUserstring(), "right",
                    MeetingLink.RIGHTS.get(SessionParticipant.RIGHT_AUDIO_STREAM), "value", needToAllow);
    }

    /** The local user's answer to a control request, sent back to the requester. */
    @Implementation
    protected void replyToAudioVideoControlRequest(String reqid, String reqtype, boolean accepted) {
        MeetingLink meeting = link;
        if (meeting != null)
            meeting.send("av_reply", "to", reqid, "request", reqtype, "accepted", accepted);
    }

    @Implementation
    protected String getBreakoutRoomId() {
        return room;
    }

    /**
     * Starts or stops watching this participant's video; the frames come as videoImageChanged.
     * Called from the main thread and, to stop, from a background thread.
     */
    @Implementation
    protected synchronized void setVideoEnabled(boolean enable) {
        MeetingLink meeting = link;
        if (meeting != null && enable != videoEnabled)
            meeting.send("video_subscribe", "participant", real.getUserstring(), "on", enable);
        videoEnabled = enable;
    }
}
