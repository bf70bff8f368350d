/*
 * Models one session participant tied to a native handle: it keeps the participant's identity
 * (userstring, nickname, local flag) and mirrors role, rights, audio status and images into
 * ValueSignal objects that UI code subscribes to. Each update method stores the new value and then
 * fires the matching signal; nickname, role and audio status are written and read under the lock
 * of their own signal object. Image listeners drive native video: adding a video listener enables
 * video at once, while removing the last one schedules a delayed disable that is skipped if video
 * was wanted again meanwhile. Equality and hashing use only the userstring, so two instances with
 * the same userstring count as one participant, for example in isActive's contains check.
 */
package com.jalderia.islgroop.android.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jalderia.android.common.jni.JNISharedObject;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.meeting.data.AVControlRequestParams;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.ParticipantImageView;

public class SessionParticipant extends JNISharedObject
{
    /**
     * Identity key for equals and hashCode, which dereference it, so it must be non-null before
     * either runs; the no-argument constructor leaves it null.
     */
    private String userstring;
    private String mNickname;
    private boolean isLocal;

    public SessionParticipant() {}

    public SessionParticipant(long handle, String userstring, String nickname, boolean islocal)
    {
        // Hands the native handle to JNISharedObject; the native methods below act on the
        // participant behind it.
        super(handle);
        this.userstring = userstring;
        this.mNickname = nickname;
        this.isLocal = islocal;
    }

    public String getUserstring()
    {
        return this.userstring;
    }

    public String getNickname()
    {
        return this.mNickname;
    }

    public boolean isLocal()
    {
        return this.isLocal;
    }

    /**
     * Recomputed on every call by looking this participant up in SessionManager.sm's current
     * participant list.
     */
    public boolean isActive()
    {
        return SessionManager.sm.getParticipants().contains(this);
    }

    /**
     * The view is used only by setupLocalCameraFeed and hideLocalCameraFeed, and only when this is
     * the local participant.
     */
    public void setUi(ParticipantImageView ui)
    {
        _ui = ui;
    }

    /**
     * Role codes held in mRole, which starts at 0 (ROLE_INVALID) until changedRole runs.
     */
    public static final int ROLE_INVALID = 0;
    public static final int ROLE_GUEST = 1;
    public static final int ROLE_PRESENTER = 2;
    public static final int ROLE_HOST = 3;

    /**
     * Right codes that onRightChanged maps one-to-one onto the isAllowedTo...Changed signals; any
     * other code is ignored.
     */
    public static final int RIGHT_SHARE_BROWSE = 0;
    public static final int RIGHT_SHARE_NAVIGATE = 1;
    public static final int RIGHT_AUDIO_STREAM = 2;
    public static final int RIGHT_AUDIO_REMOTE_MUTE = 3;
    public static final int RIGHT_VIDEO_STREAM = 4;
    public static final int RIGHT_VIDEO_RECEIVE_PODIUM = 5;
    public static final int RIGHT_VIDEO_RECEIVE_ALL = 6;
    public static final int RIGHT_CHAT_PRIVATE = 7;

    public ValueSignalSingle<String> nicknameChanged = new ValueSignalSingle<String>(true);

    /**
     * Fires (old role, new role); the object also serves as the lock guarding mRole.
     */
    public ValueSignalDual<Integer, Integer> roleChanged = new ValueSignalDual<Integer, Integer>(true);

    /**
     * Carries the newest video frame, or the personal image when there is no frame.
     */
    private ValueSignalSingle<Bitmap> imageChanged = new ValueSignalSingle<Bitmap>(true);
    private ValueSignalSingle<Bitmap> personalImageChanged = new ValueSignalSingle<Bitmap>(true);

    public ValueSignalSingle<Boolean> isAllowedToBrowseSlidesChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToNavigateSlidesChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToSendAudioChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToMuteAudioChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToSendVideoChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToViewPodiumChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToViewVideosChanged = new ValueSignalSingle<Boolean>(true);
    public ValueSignalSingle<Boolean> isAllowedToChatPrivatelyChanged = new ValueSignalSingle<Boolean>(true);

    public ValueSignalSingle<AVControlRequestParams> audioVideoControlRequested = new ValueSignalSingle<AVControlRequestParams>(true);

    public ValueSignalDual<String, Boolean> desktopStreamRequested = new ValueSignalDual<String, Boolean>(true);

    /**
     * Read the current right from the native side; the signals above only report changes.
     */
    public native boolean isAllowedToBrowseSlides();
    public native boolean isAllowedToNavigateSlides();
    public native boolean isAllowedToSendAudio();
    public native boolean isAllowedToMuteAudio();
    public native boolean isAllowedToSendVideo();
    public native boolean isAllowedToViewPodium();
    public native boolean isAllowedToViewVideos();
    public native boolean isAllowedToChatPrivately();

    public native void setNickname(String nickname);

    public native void setAllowedToSendAudio(boolean needToAllow);

    public native void replyToAudioVideoControlRequest(String reqid, String reqtype, boolean accepted);

    public native String getBreakoutRoomId();

    /**
     * Cached so getImage can answer at any time; lastVideoImage is also reused as the frame buffer
     * while the frame size stays the same.
     */
    private Bitmap lastPersonalImage, lastVideoImage;

    /**
     * Storing and firing inside one lock keeps another thread's update from slipping in between.
     */
    private void changedNickname(String name)
    {
        synchronized (nicknameChanged)
        {
            this.mNickname = name;
            nicknameChanged.valueChanged(name);
        }
    }
    /**
     * The old role is captured before being overwritten so listeners get both, e.g. guest to
     * presenter fires (1, 2); listeners run while the lock is held.
     */
    private void changedRole(int value)
    {
        synchronized (roleChanged)
        {
            int oldRole = mRole;
            mRole = value;

            roleChanged.valueChanged(oldRole, mRole);
        }
    }
    public int getRole()
    {
        synchronized (roleChanged)
        {
            return mRole;
        }
    }

    /**
     * Any code other than the three named roles, including ROLE_INVALID, gives an empty string.
     */
    public static String roleToString(int role)
    {
        switch (role)
        {
            case SessionParticipant.ROLE_HOST:
                return Translations.t(R.string.participants_list_screen__role_host);
            case SessionParticipant.ROLE_PRESENTER:
                return Translations.t(R.string.participants_list_screen__role_presenter);
            case SessionParticipant.ROLE_GUEST:
                return Translations.t(R.string.participants_list_screen__role_guest);
            default:
                return "";
        }
    }

    /**
     * Reads under the same lock that changedRole writes under, like isPresenter and isGuest.
     */
    public boolean isHost()
    {
        synchronized (roleChanged)
        {
            return mRole == ROLE_HOST;
        }
    }

    public boolean isPresenter()
    {
        synchronized (roleChanged)
        {
            return mRole == ROLE_PRESENTER;
        }
    }

    public boolean isGuest()
    {
        synchronized (roleChanged)
        {
            return mRole == ROLE_GUEST;
        }
    }

    private int mRole;
    /**
     * Routes one right change to its signal, e.g. right 4 (RIGHT_VIDEO_STREAM) with true fires
     * isAllowedToSendVideoChanged(true).
     */
    private void onRightChanged(int right, boolean value)
    {
        switch (right)
        {
            case RIGHT_SHARE_BROWSE             : isAllowedToBrowseSlidesChanged.valueChanged(value); break;
            case RIGHT_SHARE_NAVIGATE           : isAllowedToNavigateSlidesChanged.valueChanged(value); break;
            case RIGHT_AUDIO_STREAM             : isAllowedToSendAudioChanged.valueChanged(value); break;
            case RIGHT_AUDIO_REMOTE_MUTE        : isAllowedToMuteAudioChanged.valueChanged(value); break;
            case RIGHT_VIDEO_STREAM             : isAllowedToSendVideoChanged.valueChanged(value); break;
            case RIGHT_VIDEO_RECEIVE_PODIUM     : isAllowedToViewPodiumChanged.valueChanged(value); break;
            case RIGHT_VIDEO_RECEIVE_ALL        : isAllowedToViewVideosChanged.valueChanged(value); break;
            case RIGHT_CHAT_PRIVATE             : isAllowedToChatPrivatelyChanged.valueChanged(value); break;
            default: break;
        }
    }

    public void onAVControlRequest(String requestor, String requestorNickname, String requestType, String param)
    {
        // Bundles the requester and request details into one object so a single-value signal can
        // carry them.
        AVControlRequestParams request = new AVControlRequestParams(requestor, requestorNickname, requestType, param);
        audioVideoControlRequested.valueChanged(request);
    }

    public void onDesktopStreamRequest(String reqId, boolean start)
    {
        // start is true for a request to begin the desktop stream and false for one to stop it.
        desktopStreamRequested.valueChanged(reqId, start);
    }

    public void replyToDesktopStreamRequest(String reqId, boolean start, boolean response)
    {
        // Turns the start flag into a request type string and answers through the general
        // audio/video reply, so desktop replies share that path.
        replyToAudioVideoControlRequest(reqId, start ? "req-start-desk-stream" : "req-stop-desk-stream", response);
    }

    /**
     * fileToUse must be non-null; an empty path clears the image, and BitmapFactory.decodeFile
     * gives null when the file cannot be decoded.
     */
    private void personalImageChanged(String fileToUse)
    {
        Bitmap bitmap;
        if (!fileToUse.isEmpty())
            bitmap = BitmapFactory.decodeFile(fileToUse);
        else
            bitmap = null;

        // Cached before firing so a listener that calls getImage sees the new image.
        this.lastPersonalImage = bitmap;
        personalImageChanged.valueChanged(bitmap);
    }

    private static final String LOG_TAG = "ISLGroop/SessionParticipant";

    /**
     * Null pixels mean no frame, which clears the video image; otherwise pixels holds width*height
     * ARGB values row by row, e.g. 320x240 needs 76800 entries.
     */
    private void videoImageChanged(int[] pixels, int width, int height)
    {
        Bitmap bitmap = lastVideoImage;
        if (pixels != null)
        {
            // A new bitmap is allocated only on first use or when the size changes; otherwise the
            // cached bitmap is overwritten, so a bitmap already handed to listeners shows the new
            // pixels.
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
            {
                final Bitmap.Config config = Bitmap.Config.ARGB_8888;
                try
                {
                    bitmap = Bitmap.createBitmap(width, height, config);
                }
                catch (OutOfMemoryError e)
                {
                    Log.w(LOG_TAG, "Failed to create bitmap of participant's image", e);
                    // Returns without touching the cache or firing, so listeners keep the previous
                    // image.
                    return;
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        else
        {
            bitmap = null;
        }

        this.lastVideoImage = bitmap;
        // With no frame, listeners fall back to the personal image, which may itself be null.
        this.imageChanged.valueChanged(bitmap != null ? bitmap : lastPersonalImage);
    }

    /**
     * The flag is set under the same monitor the disabler checks before the native call, so a
     * disabler that runs afterwards sees it and skips.
     */
    private void enabledVideo()
    {
        synchronized (this)
        {
            pendingVideoEnabled = true;
        }
        setVideoEnabled(true);
    }

    /**
     * True while some consumer wants video; the disabler gives up when it is set.
     */
    private volatile boolean pendingVideoEnabled;
    /**
     * True from scheduling a disabler until that disabler runs.
     */
    private volatile boolean sheduledVideoDisabler;
    /**
     * Clears the schedule flag and checks the pending flag under one lock, then makes the native
     * call outside it, and not at all when isValid() is false.
     */
    private Runnable videoDisabler = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (SessionParticipant.this)
            {
                sheduledVideoDisabler = false;
                if (pendingVideoEnabled) return;
            }

            if (!isValid()) return;

            setVideoEnabled(false);
        }
    };

    private synchronized void disabledVideo()
    {
        // At most one disabler is pending at a time, so repeated removals within the delay do not
        // queue more. Each removal clears the flag, so the pending disabler also covers a listener
        // added and removed again meanwhile.
        pendingVideoEnabled = false;
        if (sheduledVideoDisabler) return;

        sheduledVideoDisabler = true;
        // E.g. the last video listener is removed and another is added before the delay ends:
        // enabledVideo sets pendingVideoEnabled, so the disabler returns and video stays on.
        App.app.runInBackground(videoDisabler, 3000);
    }

    /**
     * Every listener gets personal image changes; only video listeners also get frames and turn
     * video on.
     */
    public void addImageChangedListener(ValueSignalSingle.SignalListener<Bitmap> listener, boolean video)
    {
        personalImageChanged.addListener(listener);
        if (video)
        {
            imageChanged.addListener(listener);
            enabledVideo();
        }
    }

    public void removeImageChangedListener(ValueSignalSingle.SignalListener<Bitmap> listener)
    {
        imageChanged.removeListener(listener);
        personalImageChanged.removeListener(listener);
        // Scheduled only once no video listener remains, even if non-video listeners are still
        // registered.
        if (!imageChanged.hasListeners())
        {
            disabledVideo();
        }
    }

    // Call this only on dispose
    public void clearImageChangedListeners()
    {
        // Drops every listener from both signals, then schedules the disable without checking.
        imageChanged.clearListeners();
        personalImageChanged.clearListeners();
        disabledVideo();
    }

    /**
     * For video, gives the newest frame and falls back to the personal image; null when neither
     * exists.
     */
    public Bitmap getImage(boolean forVideo)
    {
        if (forVideo)
        {
            Bitmap bitmap = lastVideoImage;
            if (bitmap != null)
            {
                return bitmap;
            }
        }
        return lastPersonalImage;
    }

    public void setupLocalCameraFeed()
    {
        // Does nothing for remote participants or when no view has been set, as does
        // hideLocalCameraFeed.
        if (!isLocal()) return;
        if ( _ui != null ) _ui.setCameraFeed();
    }

    public void hideLocalCameraFeed()
    {
        if (!isLocal()) return;
        if ( _ui != null ) _ui.hideCameraFeed();
    }

    /**
     * Audio status codes held in mAudioStatus, which starts at AUDIO_NO_AUDIO.
     */
    public final static int AUDIO_NO_AUDIO = 0;
    public final static int AUDIO_OFF = 1;
    public final static int AUDIO_ON_NOT_SPEAKING = 2;
    public final static int AUDIO_ON_SPEAKING = 3;
    public final static int AUDIO_MUTED = 4;

    public int getAudioStatus() {
        // Locks audioStatusChanged, the same object the writer below holds, so it never reads
        // mid-update.
        synchronized (audioStatusChanged) {
            return mAudioStatus;
        }
    }

    private int mAudioStatus = AUDIO_NO_AUDIO;
    public ValueSignalSingle<Integer> audioStatusChanged = new ValueSignalSingle<Integer>(true);

    /**
     * Shares its name with the signal field; stores the value and fires under that signal's lock.
     */
    private void audioStatusChanged(int value) {
        synchronized (audioStatusChanged) {
            this.mAudioStatus = value;
            audioStatusChanged.valueChanged(value);
        }
    }

    private ParticipantImageView _ui;

    private native void replyToDesktopStreamRequest(String reqId, String requestType, boolean response);

    private native void setVideoEnabled(boolean enable);

    public void assignedBreakoutRoom(String roomId)
    {
        // Null or empty room id means no room, e.g. "" reports the participant as not joined.
        final boolean hasJoined = roomId != null && !roomId.isEmpty();
        BreakoutRoomManager.getInstance().setParticipantJoinedRoom(this, hasJoined);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SessionParticipant))
        {
            return false;
        }
        // Only the userstring is compared; nickname, local flag and handle are ignored.
        return userstring.equals(((SessionParticipant) o).userstring);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so equal participants share a hash.
        return userstring.hashCode();
    }
}
