/*
 * Stand-in for the native engine's local media devices: the speaker and microphone switches and a
 * device that stands in for the camera (two cameras, capture on or off). Runs under Robolectric.
 * The microphone switch tells the meeting the local audio status; sound and pictures are not made.
 */
package standin.engine;

import android.os.Handler;
import android.os.Looper;

import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The switches behind SessionManager's audio and video natives. Camera changes reach the app as
 * captureAciveChanged on the main looper, as a real camera reports them once it has started.
 */
final class Devices {

    /** How many cameras the device has (front and back). */
    static final int CAMERAS = 2;

    private final Engine engine;

    volatile boolean audioPlayback;
    volatile boolean audioCapture;
    volatile boolean videoCapture;
    /** Index of the camera in use. */
    volatile int camera;

    Devices(Engine engine) {
        this.engine = engine;
    }

    /** Switches the microphone; the meeting shows the local participant's microphone as on or off. */
    void setAudioCapture(boolean enable) {
        audioCapture = enable;
        MeetingLink link = engine.link();
        if (link != null)
            link.send("audio_status", "status",
                    enable ? SessionParticipant.AUDIO_ON_NOT_SPEAKING : SessionParticipant.AUDIO_OFF);
    }

    /**
     * Switches the camera. The app hears captureAciveChanged on a change and again on every enable,
     * so that a listener added while capture runs learns of it (notes/native.md §2.1).
     */
    void setVideoCapture(SessionManager sm, boolean enable) {
        boolean changed = videoCapture != enable;
        videoCapture = enable;
        if (changed || enable)
            new Handler(Looper.getMainLooper()).post(() -> captureActiveChanged(sm, enable));
    }

    void switchCamera() {
        camera = (camera + 1) % CAMERAS;
    }

    /** Everything off when a meeting ends; a running camera reports that it stopped. Main thread. */
    void stop(SessionManager sm) {
        audioPlayback = false;
        audioCapture = false;
        if (videoCapture) {
            videoCapture = false;
            captureActiveChanged(sm, false);
        }
    }

    private static void captureActiveChanged(SessionManager sm, boolean active) {
        ReflectionHelpers.callInstanceMethod(sm, "captureAciveChanged", ClassParameter.from(boolean.class, active));
    }
}
