/*
 * Holds the single current meeting and turns the state reported by SessionManager.sm into meeting
 * states that screens follow through stateChanged. getOrCreate builds or reuses the instance, and
 * start registers the session, participant and nickname listeners before resumeAtCurrentState
 * either connects or maps the session's present state; stopAndClear removes those registrations
 * and drops the instance. connect runs a chain of checks and may first fetch the Groop server
 * address or a web token, each of which resets the state and re-enters resumeAtCurrentState. Exit
 * requests and session errors are kept in mSecState so the next disconnect ends in the matching
 * final state. Audio playback follows the connected state, the app's foreground state and audio
 * focus, and changes to the local participant's permissions and role are passed on as signals and
 * toasts.
 */
package com.jalderia.islgroop.android.meeting;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.Helpers;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.AppState;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.widget.TToast;

import org.json.JSONException;
import org.json.JSONObject;

public class Meeting {
    /**
     * Public meeting states sent through stateChanged; pop-up activities built on
     * AbstractSecondaryMeetingActivity close as soon as the state is anything other than
     * STATE_CONNECTED.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_EXITING = 5;
    public static final int STATE_EXITED = 6;
    public static final int STATE_ERROR = 7;
    public static final int STATE_FATAL_ERROR = 8;

    private static final String LOG_TAG = "ISLGroop/Meeting";

    /**
     * Records why a disconnect is happening: exit() and the session error callbacks set it, and
     * onSessionManagerStateChanged reads it when the session reports disconnected to choose
     * exited, fatal error or plain error.
     */
    private static final int SEC_STATE_NONE = 0;
    private static final int SEC_STATE_EXITING = 1;
    private static final int SEC_STATE_ERROR = 2;
    private static final int SEC_STATE_FATAL_ERROR = 3;

    /**
     * Only one meeting is held at a time; get() returns it, or null once stopAndClear has run.
     */
    private static Meeting currentMeeting = null;
    private Context mContext;
    private MeetingParameters mMeetingParameters;
    private boolean mAllowAnonymous;
    private boolean mStarted;
    private int mState = STATE_INITIAL;
    private int mSecState;
    /**
     * mErrorType holds a SessionManager error code and mErrorMessage a string resource id, where 0
     * means no message.
     */
    private int mErrorType;
    private int mErrorMessage;

    /**
     * stateChanged carries the new meeting state; the four permission signals carry no value and
     * tell listeners to query the matching isLocalUserAllowedTo method again.
     */
    public ValueSignalSingle<Integer> stateChanged = new ValueSignalSingle<Integer>(true);
    public ValueSignal localParticipantIsAllowedToSendAudioChanged = new ValueSignal(true);
    public ValueSignal localParticipantIsAllowedToSendVideoChanged = new ValueSignal(true);
    public ValueSignal localParticipantIsAllowedToViewPodiumChanged = new ValueSignal(true);
    public ValueSignal localParticipantIsAllowedToChatPrivatelyChanged = new ValueSignal(true);

    /**
     * The first flag decides whether the saved nickname is skipped when the session requires
     * registration; the second decides whether a join link's server and port are saved before the
     * server lookup.
     */
    private Flag flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration = new Flag( "2022-03-02 ISLGROOP-1203 add support for meeting registration" );
    private Flag flag_2022_03_23_ISLGROOP_1199_intent_link_fix_android_groop = new Flag( "2022-03-23 ISLGROOP-1199 intent link fix android groop" );

    /**
     * Private, so instances come only from getOrCreate; the context is the application object, not
     * an activity.
     */
    private Meeting(MeetingParameters params, boolean allowAnonymous) {
        mMeetingParameters = params;
        mAllowAnonymous = allowAnonymous;
        mContext = App.app;
    }

    /**
     * Later calls return at once, so listeners are added only once per instance; they are added
     * before resumeAtCurrentState reads the session state, so a change after that read still
     * reaches onSessionManagerStateChanged.
     */
    public synchronized void start() {
        if (mStarted)
            return;

        mStarted = true;
        SessionManager.sm.addListener(sessionStateListener);
        SessionManager.sm.participantJoint.addListener(participantJointListener);
        SessionManager.sm.participantGone.addListener(participantGoneListener);
        // The nickname listener is registered both on the default shared preferences and on
        // App.app; stopAndClear unregisters it from both.
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(userChangedNicknameListener);
        App.app.registerOnSharedPreferenceChangeListener(userChangedNicknameListener);
        resumeAtCurrentState();
    }

    /**
     * A meeting is reused only when its parameters are equal to params; allowAnonymous is applied
     * only when a new instance is made, so a reused meeting keeps its earlier setting.
     */
    public static Meeting getOrCreate(MeetingParameters params, boolean allowAnonymous) {
        if (currentMeeting == null || !currentMeeting.mMeetingParameters.equals(params)) {
            currentMeeting = new Meeting(params, allowAnonymous);
        }
        return currentMeeting;
    }

    public static Meeting get() {
        return currentMeeting;
    }

    /**
     * The exit reason is set before asking for the disconnect, so the disconnecting and
     * disconnected callbacks map to STATE_EXITING and STATE_EXITED rather than STATE_DISCONNECTING
     * and STATE_ERROR.
     */
    public void exit() {
        mSecState = SEC_STATE_EXITING;
        SessionManager.sm.sessionDisconnect();
    }

    /**
     * Removes what start registered plus all stateChanged listeners, then clears the static
     * instance; mStarted stays true, so start on this same object does nothing afterwards.
     */
    public void stopAndClear() {
        SessionManager.sm.removeListener(sessionStateListener);
        SessionManager.sm.participantJoint.removeListener(participantJointListener);
        SessionManager.sm.participantGone.removeListener(participantGoneListener);
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .unregisterOnSharedPreferenceChangeListener(userChangedNicknameListener);
        App.app.unregisterOnSharedPreferenceChangeListener(userChangedNicknameListener);
        stateChanged.clearListeners();
        Meeting.currentMeeting = null;
    }

    /**
     * Forcing STATE_INITIAL lets resumeAtCurrentState call connect when the session is
     * disconnected; without that reset a meeting in STATE_ERROR would only map the disconnect to
     * an error again.
     */
    public void reconnect() {
        setState(STATE_INITIAL);
        resumeAtCurrentState();
    }

    public int getState() {
        return mState;
    }

    public int getErrorType() {
        return mErrorType;
    }

    /**
     * Returns null when no message is set; a disconnect error shows its message alone, any other
     * error is shown as the connection-failed text followed by ": '" and the message in quotes.
     */
    public String getTranslatedErrorMessage() {
        if (mErrorMessage == 0)
            return null;

        if (mErrorType == SessionManager.ERROR_DISCONNECTED)
            return Translations.t(mErrorMessage);

        return String.format("%s: '%s'", Translations.t(R.string.client_error__meeting_connection_failed_with_error),
                Translations.t(mErrorMessage));
    }

    /**
     * Each permission check returns false while there is no local participant.
     */
    public boolean isLocalUserAllowedToSendAudio() {
        SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
        return localParticipant != null ? localParticipant.isAllowedToSendAudio() : false;
    }

    public boolean isLocalUserAllowedToSendVideo() {
        SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
        return localParticipant != null ? localParticipant.isAllowedToSendVideo() : false;
    }

    public boolean isLocalUserAllowedToViewPodium() {
        SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
        return localParticipant != null ? localParticipant.isAllowedToViewPodium() : false;
    }

    public boolean isLocalUserAllowedToChatPrivately() {
        SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
        return localParticipant != null ? localParticipant.isAllowedToChatPrivately() : false;
    }

    /**
     * Repeated values are ignored, so stateChanged fires once per real change; it locks the
     * meeting, as resumeAtCurrentState and the session state listener do.
     */
    private synchronized void setState(int state) {
        if (state == mState)
            return;

        mState = state;
        stateChanged.valueChanged(state);
    }

    /**
     * Only a meeting still in STATE_INITIAL with a disconnected session connects; for example a
     * meeting in STATE_ERROR with a disconnected session stays in an error state.
     */
    private synchronized void resumeAtCurrentState() {
        int state = SessionManager.sm.getState();
        if (mState == STATE_INITIAL && state == SessionManager.STATE_DISCONNECTED) {
            connect();
        } else {
            onSessionManagerStateChanged(state);
        }
    }

    // Allows you to run something after Meeting is ready
    private Runnable meetingReadyCb;

    /**
     * The body runs on the main thread: it stores cb and, if the session already reports ready,
     * clears it and runs it at once; otherwise meetingReady runs it later through
     * callMeetingReadyCb. A newer call replaces a stored callback that has not yet run.
     */
    public void waitUntilMeetingReady(Runnable cb) {
        new Handler(Looper.getMainLooper()).post(
            () -> {
                meetingReadyCb = cb;
                if (meetingReadyCb != null && SessionManager.sm.isMeetingReady()) {
                    meetingReadyCb = null;
                    cb.run();
                }
            }
        );
    }

    /**
     * The field is cleared before running, so one registered callback runs at most once.
     */
    private void callMeetingReadyCb() {
        Runnable cb = meetingReadyCb;
        meetingReadyCb = null;
        if (cb != null)
            cb.run();
    }

    /**
     * Example: after exit(), session disconnecting gives STATE_EXITING and disconnected gives
     * STATE_EXITED; after onFatalError a disconnect gives STATE_FATAL_ERROR, and after onError or
     * with no reason it gives STATE_ERROR.
     */
    private void onSessionManagerStateChanged(int state) {
        switch (state) {
            case SessionManager.STATE_DISCONNECTED:
                stopAudioPlayback();
                switch (mSecState) {
                    case SEC_STATE_EXITING:
                        setState(STATE_EXITED);
                        break;
                    case SEC_STATE_FATAL_ERROR:
                        setState(STATE_FATAL_ERROR);
                        break;
                    default:
                        setState(STATE_ERROR);
                }
                break;
            case SessionManager.STATE_CONNECTING:
                setState(STATE_CONNECTING);
                break;
            case SessionManager.STATE_CONNECTED:
                // The state is set before playback starts because startAudio enables playback only
                // when mState is STATE_CONNECTED.
                setState(STATE_CONNECTED);
                startAudioPlayback();
                break;
            case SessionManager.STATE_DISCONNECTING:
                setState(mSecState == SEC_STATE_EXITING ? STATE_EXITING : STATE_DISCONNECTING);
                stopAudioPlayback();
                break;
        }
    }

    // Connect, fetching the Groop server address or the web token first if needed
    private void connect() {
        // Clears any exit or error reason left by an earlier attempt, so the next disconnect is
        // judged afresh.
        mSecState = SEC_STATE_NONE;

        // With anonymous joining not allowed and no user in the parameters, it fails at once as a
        // fatal credentials error without any network call.
        if (!mAllowAnonymous && !mMeetingParameters.hasUser()) {
            mErrorType = SessionManager.ERROR_INVALID_CREDENTIALS;
            setState(STATE_FATAL_ERROR);
            return;
        }

        if (!Helpers.isNetworkAvailable(mContext)) {
            mErrorType = SessionManager.ERROR_CONNECTION_FAILED;
            mErrorMessage = R.string.client_error__meeting_error_connection_failed;
            setState(STATE_ERROR);
            return;
        }

        // Three paths: fetch the server address, fetch a web token, or connect. The first two
        // finish by resetting mState to STATE_INITIAL and calling resumeAtCurrentState, which runs
        // connect again with the fetched value in place.
        if (!mMeetingParameters.hasGroopServer()) {
            Log.w(LOG_TAG, "Missing Groop server address. fetching...");
            setState(STATE_CONNECTING);

            // For a join link, with the flag on, the link's server and port are saved to
            // preferences and set on HefaWebApi2 before the address lookup below is made.
            if ((mMeetingParameters.fromJoinLink) && (flag_2022_03_23_ISLGROOP_1199_intent_link_fix_android_groop.enabled())){
                String server = mMeetingParameters.paramServer;
                int port = mMeetingParameters.paramPort;

                // get app prefs
                Context context = App.app.getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefs.edit().putString(App.app.getString(R.string.pref_key_server_address), server).commit();
                // The int port is stored as its decimal text, e.g. 443 is saved as "443".
                prefs.edit().putString(App.app.getString(R.string.pref_key_server_port), new Integer(port).toString()).commit();

                HefaWebApi2.get().setServer(server);
                HefaWebApi2.get().setPort(new Integer(port).toString());
            }

            JSONObject reqArgs = new JSONObject();
            try {
                reqArgs.put("service", "ISL Groop");
                reqArgs.put("method:", "islgroop/sessions/get/list/1");
            } catch (JSONException ignored) { }

            // On success the address comes from the "service" field with every "-*" removed, e.g.
            // "host-*" becomes "host".
            HefaWebApi2.get().call("utils/server/query/1", reqArgs.toString(), response -> {
                String remoteAddress = response.optString("service");
                remoteAddress = remoteAddress.replace("-*", ""); // drop the "-*" from the returned address

                Log.d(LOG_TAG, "Got Groop server address: " + remoteAddress);
                // Only meetings not opened from a join link cache the fetched address in the
                // default preferences.
                if (!mMeetingParameters.fromJoinLink) {
                    String key = mContext.getString(R.string.data_key_groop_server_address);
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, remoteAddress).commit();
                }
                mState = STATE_INITIAL; // reset so that resumeAtCurrentState() connects again
                mMeetingParameters.groopServer = remoteAddress;
                resumeAtCurrentState();
            }, error -> {
                Log.e(LOG_TAG, "Failed to get the groop server url");
                mErrorMessage = R.string.web_api_response__connection_problem;
                setState(STATE_ERROR);
            }, mContext);

        } else if (mMeetingParameters.needsWebtoken()) {
            // The callback runs whether or not the token was fetched; either way connect runs
            // again, and the log states the failure case falls back to username and password.
            mMeetingParameters.initWebtoken(mContext, () -> {
                if (mMeetingParameters.webtokenFetched)
                    Log.d(LOG_TAG, "Got web token");
                else
                    Log.e(LOG_TAG, "Failed to get the web token, will connect to meeting with username/password");
                mState = STATE_INITIAL; // reset so that resumeAtCurrentState() connects again
                resumeAtCurrentState();
            });
        } else {
            // The state goes to CONNECTING before the session connect call; from then on the
            // session state listener drives the meeting state.
            setState(STATE_CONNECTING);
            SessionManager.sm.connect(mMeetingParameters);
        }
    }

    public String getCode() {
        return mMeetingParameters.sessionCode;
    }

    /**
     * The foreground listener lets playback resume when the app returns; while the app is in the
     * background nothing starts here.
     */
    private void startAudioPlayback() {
        AppState.instance().inForegroundChanged.addListener(mAppInForegroundChangedListener);
        if (AppState.instance().isInForeground()) {
            resumeAudioPlayback();
        }
    }

    /**
     * With focus already held it only re-enables playback if the session has it off; otherwise it
     * requests lasting focus on the music stream and turns playback on or off according to the
     * answer.
     */
    private void resumeAudioPlayback() {
        if (mHasAudioFocus) {
            if (!SessionManager.sm.isAudioPlaybackEnabled())
                startAudio();
        } else {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mHasAudioFocus = true;
                Log.d(LOG_TAG, "audio focused gained after request");
                startAudio();
            } else {
                mHasAudioFocus = false;
                Log.d(LOG_TAG, "audio focuse request failed");
                stopAudio();
            }
        }
    }

    /**
     * Removes the foreground listener and gives up focus; mHasAudioFocus is cleared only when the
     * abandon request is granted, and session playback itself is not switched off here.
     */
    private void stopAudioPlayback() {
        AppState.instance().inForegroundChanged.removeListener(mAppInForegroundChangedListener);
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.abandonAudioFocus(mAudioFocusChangeListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mHasAudioFocus = false;
            Log.d(LOG_TAG, "audio focused abandoned");
        }
    }

    /**
     * Keeps focus and foreground events from turning playback on while the meeting is not
     * connected.
     */
    private void startAudio() {
        if (mState != STATE_CONNECTED)
            return;

        SessionManager.sm.setAudioPlaybackEnabled(true);
    }

    private void stopAudio() {
        SessionManager.sm.setAudioPlaybackEnabled(false);
    }

    private boolean mHasAudioFocus = false;

    /**
     * Every gain code turns playback on, still subject to the connected check in startAudio, and
     * every loss code turns it off; other codes are ignored.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    Log.d(LOG_TAG, "audio focus gained");
                    mHasAudioFocus = true;
                    startAudio();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(LOG_TAG, "audio focus lost");
                    mHasAudioFocus = false;
                    stopAudio();
                    break;
            }
        }
    };

    /**
     * Only a return to the foreground acts; going to the background leaves playback as it is.
     */
    ValueSignalSingle.SignalListener<Boolean> mAppInForegroundChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {
        @Override
        public void onValueChanged(Boolean inForeground) {

            if (inForeground) {
                resumeAudioPlayback();
            }
        }
    };

    /**
     * State changes are handled under the meeting's lock, the same lock setState and
     * resumeAtCurrentState use.
     */
    private final SessionManager.StateChangeListener sessionStateListener = new SessionManager.StateChangeListener() {
        @Override
        public void onStateChanged(int state) {
            synchronized (Meeting.this) {
                Meeting.this.onSessionManagerStateChanged(state);
            }
        }

        @Override
        public void onError(int type, int message) {
            Log.w(LOG_TAG, "Meeting error: " + mContext.getString(message));
            mErrorType = type;
            mErrorMessage = message;
            mSecState = SEC_STATE_ERROR;
        }

        @Override
        public void onFatalError(int type, int message) {
            Log.w(LOG_TAG, "Fatal meeting error: " + mContext.getString(message));
            mErrorType = type;
            mErrorMessage = message;
            mSecState = SEC_STATE_FATAL_ERROR;
        }

        // Being kicked out is handled like a user exit, so the meeting ends in STATE_EXITED rather
        // than an error state.
        @Override
        public void onKickedOut() {
            Log.d(LOG_TAG, "Kicked out");
            TToast.makeText(mContext, R.string.x__you_have_been_kicked_out, Toast.LENGTH_LONG).show();
            exit();
        }

        @Override
        public void meetingReady() {
            Log.d(LOG_TAG, "Session ready, params successfully retrieved");
            Meeting.this.callMeetingReadyCb();
        }
    };

    /**
     * For the local participant only: subscribes to its four permission signals and its role
     * changes, fires each meeting permission signal once so listeners read the current values,
     * then applies the saved nickname unless the flag is on and the session requires registration.
     */
    private ValueSignalSingle.SignalListener<SessionParticipant> participantJointListener = new ValueSignalSingle.SignalListener<SessionParticipant>() {
        @Override
        public void onValueChanged(SessionParticipant value) {
            if (value.isLocal()) {
                value.isAllowedToSendAudioChanged.addListener(isAllowedToSendAudioChangedListener);
                value.isAllowedToSendVideoChanged.addListener(isAllowedToSendVideoChangedListener);
                value.isAllowedToViewPodiumChanged.addListener(isAllowedToViewPodiumChangedListener);
                value.isAllowedToChatPrivatelyChanged.addListener(isAllowedToChatPrivatelyChangedListener);
                localParticipantIsAllowedToSendAudioChanged.valueChanged();
                localParticipantIsAllowedToSendVideoChanged.valueChanged();
                localParticipantIsAllowedToViewPodiumChanged.valueChanged();
                localParticipantIsAllowedToChatPrivatelyChanged.valueChanged();
                value.roleChanged.addListener(localParticipantRoleChangedListener);

                // Opens the app's default preferences file by name in multi-process mode; the
                // default nickname resource is used when no nickname is stored.
                SharedPreferences sharedPref = App.app.getSharedPreferences(App.app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                if (!flag_2022_03_02_ISLGROOP_1203_add_support_for_meeting_registration.enabled() || !SessionManager.sm.requiresRegistration)
                    setLocalParticipantsNickname(sharedPref.getString(mContext.getString(R.string.pref_key_nickname), mContext.getString(R.string.default_nickname)));
            }
        }
    };

    /**
     * Removes exactly the subscriptions participantJointListener added, so a leaving local
     * participant no longer reaches this meeting.
     */
    private ValueSignalSingle.SignalListener<SessionParticipant> participantGoneListener = new ValueSignalSingle.SignalListener<SessionParticipant>() {
        @Override
        public void onValueChanged(SessionParticipant value) {
            if (value.isLocal()) {
                value.isAllowedToSendAudioChanged.removeListener(isAllowedToSendAudioChangedListener);
                value.isAllowedToSendVideoChanged.removeListener(isAllowedToSendVideoChangedListener);
                value.isAllowedToViewPodiumChanged.removeListener(isAllowedToViewPodiumChangedListener);
                value.isAllowedToChatPrivatelyChanged.removeListener(isAllowedToChatPrivatelyChangedListener);
                value.roleChanged.removeListener(localParticipantRoleChangedListener);
            }
        }
    };

    private ValueSignalSingle.SignalListener<Boolean> isAllowedToSendAudioChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {
        @Override
        public void onValueChanged(Boolean isAllowed) {
            // Locks on the signal it raises; only the audio permission also shows a toast saying
            // the microphone is now enabled or muted.
            synchronized (localParticipantIsAllowedToSendAudioChanged) {
                Log.d(LOG_TAG, "allowed to send audio = " + isAllowed);
                String text = Translations.t(isAllowed ? R.string.x__meeting_video_microphone_enabled__your_microphone_is_now_enabled : R.string.x__meeting_video_microphone_disabled__your_microphone_is_now_muted);
                Toast.makeText(mContext,
                        text,
                        Toast.LENGTH_SHORT
                ).show();

                localParticipantIsAllowedToSendAudioChanged.valueChanged();
            }
        }
    };

    private ValueSignalSingle.SignalListener<Boolean> isAllowedToSendVideoChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {
        @Override
        public void onValueChanged(Boolean isAllowed) {
            synchronized (localParticipantIsAllowedToSendVideoChanged) {
                Log.d(LOG_TAG, "allowed to send video = " + isAllowed);
                localParticipantIsAllowedToSendVideoChanged.valueChanged();
            }
        }
    };

    private ValueSignalSingle.SignalListener<Boolean> isAllowedToViewPodiumChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {
        @Override
        public void onValueChanged(Boolean isAllowed) {
            synchronized (localParticipantIsAllowedToViewPodiumChanged) {
                Log.d(LOG_TAG, "allowed to view podium = " + isAllowed);
                localParticipantIsAllowedToViewPodiumChanged.valueChanged();
            }
        }
    };

    private ValueSignalSingle.SignalListener<Boolean> isAllowedToChatPrivatelyChangedListener = new ValueSignalSingle.SignalListener<Boolean>() {
        @Override
        public void onValueChanged(Boolean isAllowed) {
            synchronized (localParticipantIsAllowedToChatPrivatelyChanged) {
                Log.d(LOG_TAG, "allowed to chat privately = " + isAllowed);
                localParticipantIsAllowedToChatPrivatelyChanged.valueChanged();
            }
        }
    };

    /**
     * Roles are compared as numbers: a larger new role counts as a promotion to host or presenter,
     * any other change as a demotion to presenter or guest.
     */
    private ValueSignalDual.SignalListener<Integer, Integer> localParticipantRoleChangedListener = new ValueSignalDual.SignalListener<Integer, Integer>() {
        @Override
        public void onValueChanged(Integer oldRole, Integer newRole) {
            int resId;

            if (newRole > oldRole) {
                if (newRole == SessionParticipant.ROLE_HOST) {
                    resId = R.string.x__you_have_been_promoted_to_host;
                } else {
                    resId = R.string.x__you_have_been_promoted_to_presenter;
                }
            } else {
                if (newRole == SessionParticipant.ROLE_PRESENTER) {
                    resId = R.string.x__you_have_been_demoted_to_presenter;
                } else {
                    resId = R.string.x__you_have_been_demoted_to_guest;
                }
            }

            Toast.makeText(mContext, Translations.t(resId), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Does nothing while there is no local participant; the saved nickname is applied when it
     * joins through participantJointListener.
     */
    private void setLocalParticipantsNickname(String nickname) {
        SessionParticipant lp = SessionManager.sm.getLocalParticipant();
        if (lp != null)
            lp.setNickname(nickname);
    }

    /**
     * Only the nickname key is handled; the new value is applied to the local participant at once,
     * with the default nickname used when the key no longer holds a value.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userChangedNicknameListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(mContext.getString(R.string.pref_key_nickname)))
                setLocalParticipantsNickname(sharedPreferences.getString(key, mContext.getString(R.string.default_nickname)));
        }
    };
};
