/*
 * Connects a native session object to the Java side: native code calls the private callbacks
 * (stateChanged, stateError, participantJoined, participantGone and the others), and these update
 * Java-side state and notify listeners, mostly by posting to the main or UI thread. Java callers
 * read that state and drive the session through the native methods at the end. The pointer
 * constructor publishes the instance through the static sm, which the callbacks and trigger
 * methods use. The participants list and the stateListeners set are each guarded by their own
 * monitor and shared between the callback thread and the UI thread. connect(MeetingParameters) and
 * sessionDisconnect form a pair that registers and then clears breakout-room listeners when their
 * flag is enabled.
 */
package com.jalderia.islgroop.android.session;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.jni.JNISharedObject;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoom;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.meeting.MeetingParameters;
import com.jalderia.islgroop.android.session.types.SessionPermissions;
import com.jalderia.islgroop.android.session.types.SessionTypeEnum;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Class to handle manage all Groop session functionality and participants
 */
public class SessionManager extends JNISharedObject {
    private static final String LOG_TAG = "ISLGroop/SessionManager";

    /**
     * Assigned by the pointer constructor, so it holds the most recently constructed native-backed
     * instance; participantJoined and the trigger methods reach the session through it.
     */
    public static SessionManager sm;

    /**
     * Feature flags; each method that checks one takes one branch when the flag is enabled and the
     * other branch when it is disabled.
     */
    private Flag flag_2022_03_02_ISLGROOP_1213_android_implement_support_for_teacher_controls_in_classroom = new Flag("2022-03-02 ISLGROOP-1213 android implement support for teacher controls in classroom");
    private Flag flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions = new Flag("2022-03-03 ISLGROOP-1214 classroom implement support for server side student permissions");
    private Flag flag_2022_04_12_ISLGROOP_1252_fix_camera_frozen_after_leaving_presentation_android = new Flag("2022-04-12 ISLGROOP-1252 fix camera frozen after leaving presentation android");
    private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
    private Flag flag_2022_07_12_ISLGROOP_1300_fix_podium_incorrectly_shown_as_empty_android = new Flag("2022-07-12 ISLGROOP-1300 fix podium incorrectly shown as empty android");

    /* ERROR CODES */
    public static final int ERROR_NO_ERROR = 0;
    /**
     * Error codes passed by native code to stateError, which maps each to a string resource and
     * decides whether it is reported as fatal.
     */
    public static final int ERROR_GENERIC_FATAL = 1;
    public static final int ERROR_NO_SERVER_ADDRESS = 2;
    public static final int ERROR_CONNECTION_FAILED = 3;
    public static final int ERROR_REQUEST_TIMEOUT = 4;
    public static final int ERROR_RESPONSE_EMPTY = 5;
    public static final int ERROR_INVALID_LICENCE = 6;
    public static final int ERROR_INVALID_WEBTOKEN = 7;
    public static final int ERROR_INVALID_CREDENTIALS = 8;
    public static final int ERROR_INVALID_SESSION_CODE = 9;
    public static final int ERROR_SESSION_NO_INVITE = 10;
    public static final int ERROR_SESSION_NOT_STARTED = 11;
    public static final int ERROR_SESSION_LICENCE_FULL = 12;
    /**
     * Substituted by stateError when ERROR_CONNECTION_FAILED arrives while the state is already
     * STATE_CONNECTED.
     */
    public static final int ERROR_DISCONNECTED = 101;
    public static final int ERROR_UNKNOWN = -1;

    /* STATES */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * State values passed to stateChanged, which stores them in state and forwards the raw number
     * to listeners.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_UNKNOWN = -1;


    private boolean initialized = false;
    public boolean requiresRegistration = false;

    /**
     * Published from the callbacks below; participantsListChanged hands out the live participants
     * list itself, not a copy.
     */
    public ValueSignalSingle<SessionParticipant> podiumParticipantChanged = new ValueSignalSingle<>(true);
    public ValueSignalSingle<List<SessionParticipant>> participantsListChanged = new ValueSignalSingle<>(true);
    public ValueSignalSingle<SessionParticipant> participantJoint = new ValueSignalSingle<>(true);
    public ValueSignalSingle<SessionParticipant> participantGone = new ValueSignalSingle<>(true);
    public ValueSignalSingle<Boolean> videoCaptureActiveChanged = new ValueSignalSingle<>(true);

    /**
     * Holds the last value given to stateChanged; stateError reads it to tell a dropped connection
     * apart from a failed first connect.
     */
    private int state = STATE_DISCONNECTED;
    /**
     * Guarded by its own monitor everywhere it is touched; each notification loop holds that lock
     * while iterating, so addListener and removeListener on other threads wait until the loop
     * ends.
     */
    private HashSet<StateChangeListener> stateListeners;
    /**
     * Changed only by participantJoined and participantGone, on the UI thread and under its own
     * monitor. In classroom mode a remote host may be inserted at index 1 instead of appended.
     */
    private ArrayList<SessionParticipant> participants;
    /**
     * Holds the last value from onPodiumParticipantChanged and is guarded by
     * podiumParticipantChanged's monitor; getPodiumParticipant returns it only when both
     * podium-related flags are disabled.
     */
    private SessionParticipant podiumParticipant;
    private BreakoutRoomManager breakoutRoomManager;
    private ChatManager chatManager;
    private SlideManager slideManager;
    private boolean localFeedActive;
    private boolean localAudioActive;
    /**
     * Created in the constructor only when the flag checked there is enabled; otherwise it stays
     * null.
     */
    private ValueSignalSingle<SessionParticipant> onLocalParticipantSetSignal;

    /**
     * Leaves stateListeners, participants and breakoutRoomManager null, so the listener,
     * participant and breakout methods depend on the pointer constructor.
     */
    public SessionManager() {
    }

    public SessionManager(long nativePointer) {
        // The collections are created before this instance is published through sm, so callbacks
        // that reach sm find them initialized.
        super(nativePointer);
        stateListeners = new HashSet<StateChangeListener>();
        participants = new ArrayList<>(10);

        breakoutRoomManager = BreakoutRoomManager.getInstance();

        if (flag_2022_03_02_ISLGROOP_1213_android_implement_support_for_teacher_controls_in_classroom.enabled()) {
            onLocalParticipantSetSignal = new ValueSignalSingle<>(true);
        }

        sm = this;
    }

    public void addListener(StateChangeListener listener) {
        synchronized (stateListeners) {
            stateListeners.add(listener);
        }
    }

    public void removeListener(StateChangeListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Connect to Groop server
     */
    public void connect(MeetingParameters parameters) {
        // The boolean result of the native connect is discarded; the outcome is reported through
        // the stateChanged and stateError callbacks.
        connect(parameters.groopServer, parameters.paramPort, parameters.sessionCode, parameters.nickname, parameters.webtoken, parameters.username, parameters.password);

        // Listeners are registered after the connect call and removed in sessionDisconnect before
        // disconnect, so the two calls stay paired as long as the flag does not change between
        // them.
        if (flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()) {
            breakoutRoomManager.initListeners();
        }
    }

    /**
     * Disconnect session
     */
    public void sessionDisconnect() {
        requiresRegistration = false;

        if (flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()) {
            breakoutRoomManager.clearListeners();
        }

        // Also reached from stateError when a connection drops while connected.
        disconnect();
    }

    /**
     * Check if session type is classroom
     */
    public boolean isClassroom() {
        // Asks native code for the type on each call instead of caching it, so the result follows
        // the current session.
        return getSessionType() == SessionTypeEnum.Classroom;
    }

    public boolean localUserIsGuest() {
        // Calls getLocalParticipant twice, and each call is a linear scan under the participants
        // lock; when there is no local participant the result is false.
        return getLocalParticipant() != null && getLocalParticipant().isGuest();
    }

    /**
     * Check if permission exists
     *
     * @param permission Permissions to check
     * @return true if permission found, otherwise false
     */
    public boolean hasPermission(SessionPermissions.Permission permission) {
        // Builds a new SessionPermissions from the native permissions number on every call.
        return getPermissions().hasPermission(permission);
    }

    /**
     * Checks all session permissions
     *
     * @return Set with all session permission existing
     */
    public SessionPermissions getPermissions() {
        return new SessionPermissions(getSessionPermissions());
    }

    /**
     * Map native session type number to session type
     *
     * @return Session type, Invalid for unknown numbers
     */
    public SessionTypeEnum getSessionType() {
        // Example: native 2 maps to Classroom, while any number outside 0 to 2, such as -1 or 3,
        // maps to Invalid.
        switch (getSessionTypeNumber()) {
            case 0:
                return SessionTypeEnum.Meeting;
            case 1:
                return SessionTypeEnum.Webinar;
            case 2:
                return SessionTypeEnum.Classroom;
            default:
                return SessionTypeEnum.Invalid;
        }
    }

    /**
     * Return meeting participants collection
     *
     * @return ArrayList with participants
     */
    public ArrayList<SessionParticipant> getParticipants() {
        // Returns the live list; the lock covers only the return, so a caller that iterates must
        // synchronize on the returned list to avoid racing participantJoined and participantGone.
        synchronized (participants) {
            return participants;
        }
    }

    /**
     * Return participant with given user string
     *
     * @return Participant object if founded otherwise null
     */
    public SessionParticipant getParticipant(String userId) {
        // With the flag enabled, a null or empty id returns null without scanning. With it
        // disabled, an empty id is compared against each user string, so a participant whose user
        // string is empty can match it.
        if (flag_2022_07_12_ISLGROOP_1300_fix_podium_incorrectly_shown_as_empty_android.enabled() && (userId == null || userId.isEmpty())) {
            return null;
        }

        synchronized (participants) {
            SessionParticipant sessionParticipant = null;
            for (SessionParticipant participant : participants) {
                // The first match wins, so duplicate user strings resolve to the earlier position
                // in the list.
                if (participant.getUserstring().equals(userId)) {
                    sessionParticipant = participant;
                    break;
                }
            }
            return sessionParticipant;
        }
    }

    /**
     * Clears only the state listeners; participants, signals and managers are left as they are.
     */
    public void clean() {
        synchronized (stateListeners) {
            stateListeners.clear();
        }
    }

    /*===== CALLBACKS FROM NATIVE CODE =====*/

    private void stateChanged(int newState) {
        // The state is stored on the calling thread before the post, so getState sees the new
        // value at once while listeners receive it later on the main thread.
        Log.d(LOG_TAG, "State changed: " + newState);
        state = newState;

        App.app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    for (StateChangeListener listener : stateListeners) {
                        listener.onStateChanged(newState);
                    }
                }
            }
        });
    }

    private void stateError(int err) {
        Log.w(LOG_TAG, "State error: " + err);

        // Fatal errors go to onFatalError and the others to onError; ERROR_NO_ERROR returns before
        // anything is logged further or posted.
        boolean fatal = false;
        int strId;

        switch (err) {
            case ERROR_NO_ERROR:
                return;
            // Reported through onError, because fatal stays false for this code.
            case ERROR_GENERIC_FATAL:
                fatal = false;
                strId = R.string.client_error__meeting_error_generic_fatal;
                break;
            case ERROR_NO_SERVER_ADDRESS:
                fatal = true;
                strId = R.string.client_error__meeting_error_no_server_address;
                break;
            case ERROR_CONNECTION_FAILED:
                fatal = false;
                // Example: this code while STATE_CONNECTED becomes err 101, is fatal and
                // disconnects. During connecting it stays non-fatal and removes the stored server
                // address instead.
                if (getState() == STATE_CONNECTED) {
                    err = ERROR_DISCONNECTED;
                    fatal = true;
                    // Runs on the callback thread before listeners are notified, clearing breakout
                    // listeners and requiresRegistration first.
                    sessionDisconnect();
                    strId = R.string.client_error__meeting_error_disconnected;
                } else {
                    // commit writes synchronously, so the stored server address is already removed
                    // when listeners hear of the failure.
                    PreferenceManager.getDefaultSharedPreferences(App.app)
                            .edit()
                            .remove(App.app.getString(R.string.data_key_groop_server_address))
                            .commit();
                    strId = R.string.client_error__meeting_error_connection_failed;
                }
                break;
            case ERROR_REQUEST_TIMEOUT:
                fatal = false;
                strId = R.string.client_error__meeting_error_request_timed_out;
                break;
            case ERROR_RESPONSE_EMPTY:
                fatal = true;
                strId = R.string.client_error__meeting_error_response_empty;
                break;
            case ERROR_INVALID_LICENCE:
                fatal = true;
                strId = R.string.client_error__meeting_error_invalid_licence;
                break;
            case ERROR_INVALID_WEBTOKEN:
                fatal = true;
                strId = R.string.client_error__meeting_error_invalid_webtoken;
                break;
            case ERROR_INVALID_CREDENTIALS:
                fatal = true;
                strId = R.string.client_error__meeting_error_invalid_credentials;
                break;
            case ERROR_INVALID_SESSION_CODE:
                fatal = true;
                strId = R.string.client_error__meeting_error_invalid_session_code;
                break;
            case ERROR_SESSION_NO_INVITE:
                fatal = true;
                strId = R.string.client_error__meeting_error_no_invite;
                break;
            case ERROR_SESSION_NOT_STARTED:
                fatal = true;
                strId = R.string.client_error__meeting_error_session_not_started;
                break;
            case ERROR_SESSION_LICENCE_FULL:
                fatal = true;
                strId = R.string.client_error__meeting_error_session_full;
                break;
            // ERROR_UNKNOWN and any unlisted value, for example 13, become a fatal unknown error.
            case ERROR_UNKNOWN:
            default:
                fatal = true;
                strId = R.string.x__meeting_error_unknown;
                break;
        }

        // The anonymous Runnable can capture only effectively final locals, and err and fatal may
        // have been reassigned above.
        final boolean finalFatal = fatal;
        final int finalErr = err;
        final int finalStr = strId;

        App.app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    if (finalFatal) {
                        for (StateChangeListener listener : stateListeners) {
                            listener.onFatalError(finalErr, finalStr);
                        }
                    } else {
                        for (StateChangeListener listener : stateListeners) {
                            listener.onError(finalErr, finalStr);
                        }
                    }
                }
            }
        });
    }

    private void meetingReady() {
        // Dispatches through App onto the UI thread; each listener's meetingReady runs while the
        // listener set is locked.
        App.app.runOnUIThread(() -> {
            synchronized (stateListeners) {
                for (StateChangeListener listener : stateListeners) {
                    listener.meetingReady();
                }
            }
        });
    }

    private void kickedOut() {
        App.app.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (stateListeners) {
                    for (StateChangeListener listener : stateListeners) {
                        listener.onKickedOut();
                    }
                }
            }
        });
    }

    private void participantJoined(final SessionParticipant participant) {
        App.app.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // When the local participant arrives, listeners queued by
                // doWhenLocalParticipantIsSet fire once and are then removed, so later joins do
                // not call them again.
                if (flag_2022_03_02_ISLGROOP_1213_android_implement_support_for_teacher_controls_in_classroom.enabled() && participant.isLocal()) {
                    onLocalParticipantSetSignal.valueChanged(participant);
                    onLocalParticipantSetSignal.clearListeners();
                }

                synchronized (participants) {
                    // Example: in a classroom with two listed participants, a joining remote host
                    // goes to index 1 and the later entries shift down. With fewer than two
                    // entries, or for a local or non-host participant, the participant is
                    // appended.
                    if (flag_2022_03_03_ISLGROOP_1214_classroom_implement_support_for_server_side_student_permissions.enabled() && SessionManager.sm.isClassroom() && participants.size() > 1 && participant.isHost() && !participant.isLocal()) {
                        participants.add(1, participant);
                    } else {
                        participants.add(participant);
                    }
                    synchronized (participantsListChanged) {
                        // Both signals fire while the participants lock is still held, so
                        // receivers see the list exactly as this join changed it.
                        participantsListChanged.valueChanged(participants);
                    }
                    synchronized (participantJoint) {
                        participantJoint.valueChanged(participant);
                    }
                }
            }
        });
    }

    private void participantGone(final SessionParticipant participant) {
        App.app.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                synchronized (participants) {
                    // Removal matches by SessionParticipant.equals; listeners are notified before
                    // invalidate runs, so they can still read the participant in their callbacks.
                    participants.remove(participant);
                    synchronized (participantsListChanged) {
                        participantsListChanged.valueChanged(participants);
                    }
                    synchronized (participantGone) {
                        participantGone.valueChanged(participant);
                    }
                    participant.invalidate();
                }
            }
        });
    }

    private void onPodiumParticipantChanged(SessionParticipant participant) {
        // Runs on the calling thread without posting, so podium listeners are invoked there rather
        // than on the UI thread.
        synchronized (podiumParticipantChanged) {
            podiumParticipant = participant;
            podiumParticipantChanged.valueChanged(participant);
        }
    }

    private void setSlideManager(SlideManager slideManager) {
        // Until this setter runs, getSlideManager returns null.
        this.slideManager = slideManager;
    }

    public SlideManager getSlideManager() {
        return slideManager;
    }

    private void setChatManager(ChatManager chatManager) {
        // Until this setter runs, getChatManager returns null.
        this.chatManager = chatManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    /**
     * Get local participant
     *
     * @return Local participant object
     */
    public SessionParticipant getLocalParticipant() {
        synchronized (participants) {
            SessionParticipant localParticipant = null;
            // Linear scan in which the first participant reporting isLocal wins; the result is
            // null until the local participant has joined.
            for (SessionParticipant participant : participants) {
                if (participant.isLocal()) {
                    localParticipant = participant;
                    break;
                }
            }
            return localParticipant;
        }
    }

    /**
     * do something when local user is set
     */
    public synchronized void doWhenLocalParticipantIsSet(ValueSignalSingle.SignalListener<SessionParticipant> listener) {
        // If the local participant is already listed, the listener runs at once on the calling
        // thread; otherwise it is queued on onLocalParticipantSetSignal until participantJoined
        // fires it.
        SessionParticipant localParticipant = getLocalParticipant();
        if (localParticipant != null) {
            listener.onValueChanged(localParticipant);
        } else {
            onLocalParticipantSetSignal.addListener(listener);
        }
    }

    public SessionParticipant getPodiumParticipant() {
        // Resolution order: with the first flag, look up the id reported by native code;
        // otherwise, with the second flag, take the first participant marked as presenter;
        // otherwise return the value last pushed through onPodiumParticipantChanged.
        if (flag_2022_07_12_ISLGROOP_1300_fix_podium_incorrectly_shown_as_empty_android.enabled()) {
            return getParticipant(getPodiumParticipantId());
        } else if (flag_2022_04_12_ISLGROOP_1252_fix_camera_frozen_after_leaving_presentation_android.enabled()) {
            synchronized (participants) {
                SessionParticipant presenter = null;
                for (SessionParticipant participant : participants) {
                    if (participant.isPresenter()) {
                        presenter = participant;
                        break;
                    }
                }
                return presenter;
            }
        }
        synchronized (podiumParticipantChanged) {
            return podiumParticipant;
        }

    }

    /**
     * Get index position of given participant
     *
     * @param participant Participant object to get index position for
     * @return Participant index position in the array or -1 if not found
     */
    public int getParticipantsPosition(SessionParticipant participant) {
        synchronized (participants) {
            // indexOf matches by equals and returns -1 when the participant is absent, for example
            // after participantGone removed it.
            return participants.indexOf(participant);
        }
    }

    private void captureAciveChanged(boolean active) {
        // Forwards the capture state without locking or switching threads, so listeners run on the
        // calling thread.
        videoCaptureActiveChanged.valueChanged(active);
    }

    public boolean isLocalFeedActive() {
        return localFeedActive;
    }

    public void setLocalFeedActive(boolean localFeedActive) {
        this.localFeedActive = localFeedActive;
    }

    public boolean isLocalAudioActive() {
        return localAudioActive;
    }

    public void setLocalAudioActive(boolean isLocalAudioActive) {
        localAudioActive = isLocalAudioActive;

        // The system microphone mute is set to the inverse of the flag, so false mutes it; this
        // mute is a device-wide AudioManager setting, not limited to this session.
        final AudioManager audio = (AudioManager) App.app.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(!isLocalAudioActive);
    }

    public void triggerLocalAudioCaptureEnabled(boolean enableAudioCapture) {
        // The Java flag and the system mute are updated through sm before native capture is
        // changed.
        sm.setLocalAudioActive(enableAudioCapture);
        setLocalAudioCaptureEnabled(enableAudioCapture);
    }

    public void triggerVideoCaptureEnabled(boolean enableVideoCapture) {
        // Native capture changes first, then the Java flag, then the local participant's camera
        // view is set up or hidden; only participants reporting isLocal are touched.
        setVideoCaptureEnabled(enableVideoCapture);
        sm.setLocalFeedActive(enableVideoCapture);
        for (SessionParticipant participant : participants) {
            if (participant.isLocal()) {
                if (enableVideoCapture) {
                    participant.setupLocalCameraFeed();
                } else {
                    participant.hideLocalCameraFeed();
                }
            }
        }
    }

    public void breakoutRoomsChanged() {
        // Each breakout notification is forwarded to BreakoutRoomManager on the calling thread.
        breakoutRoomManager.setBreakoutRoomsChanged();
    }

    public void breakoutRoomsStarted(boolean isStarted) {
        breakoutRoomManager.setBreakoutRoomsActiveChanged(isStarted);
    }


    public void breakoutRoomsAnnouncementStarted(boolean isStarted) {
        breakoutRoomManager.setAnnouncementActiveChanged(isStarted);
    }

    /*===== NATIVE METHODS =====*/

    /**
     * Connect session meeting to the Groop server
     */
    private native boolean connect(String groopServer, int port, String sessionCode, String nickName, String webtoken, String username, String pass);

    /**
     * Its result is ignored by sessionDisconnect.
     */
    private native boolean disconnect();

    /**
     * Raw number wrapped by getPermissions.
     */
    private native int getSessionPermissions();

    /**
     * Raw number mapped to an enum by getSessionType.
     */
    private native int getSessionTypeNumber();

    public native void setJoinUid(String joinUid);

    public native String getSessionCode();

    public native String getSessionName();

    public native boolean isMeetingReady();

    public native boolean isAudioPlaybackEnabled();

    public native void setAudioPlaybackEnabled(boolean enable);

    public native boolean isLocalAudioCaptureEnabled();

    public native void setLocalAudioCaptureEnabled(boolean enable);

    public native boolean isVideoCaptureEnabled();

    public native void setVideoCaptureEnabled(boolean enable);

    public native void switchVideoCaptureDevice();

    public native boolean isVideoCaptureActive();

    /**
     * Id used by getPodiumParticipant when its first flag is enabled; there, a null or empty id
     * resolves to null.
     */
    public native String getPodiumParticipantId();

    public native BreakoutRoom getBreakoutRoom(String breakoutRoomId);

    public native String getBreakoutRoomCustomLabel(String breakoutRoomId);

    public native int getVideoCaptureDevicesCount();

    /* ===== INTERFACES ===== */

    public interface StateChangeListener {
        /**
         * Called on the main thread with one of the STATE_ values.
         */
        void onStateChanged(int state);

        /**
         * strId is the string resource chosen by stateError, and error may be 101 for a dropped
         * connection.
         */
        void onError(int error, int strId);

        /**
         * Used for the codes stateError marks fatal, including a dropped connection after
         * sessionDisconnect has already run.
         */
        void onFatalError(int error, int strId);

        /**
         * Delivered on the UI thread through App while the listener set is locked.
         */
        void onKickedOut();

        void meetingReady();
    }
}
