/*
 * Stand-in for the native engine's local media devices: the microphone (the app's AudioCapture,
 * recording from Robolectric's AudioRecord, which hears Microphone), the speaker (the app's
 * AudioPlayback, playing silence) and a device that stands in for the camera (two cameras, capture
 * on or off, no pictures). Runs under Robolectric. The microphone switch and the speaking
 * indicator tell the meeting the local audio status.
 */
package standin.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.xisl.chapsa.device.AudioCapture;
import com.jalderia.xisl.chapsa.device.AudioPlayback;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The switches behind SessionManager's audio and video natives. Camera changes reach the app as
 * captureAciveChanged on the main looper, as a real camera reports them once it has started; until
 * then the camera is enabled but not yet active.
 */
public final class Devices {

    private static final String LOG_TAG = "StandIn/Devices";

    /** How many cameras the device has (front and back). */
    static final int CAMERAS = 2;

    /** The sound the engine records and plays: 16 kHz, mono, 16-bit. */
    static final int SAMPLE_RATE = 16_000;
    static final int CHANNELS = 1;
    static final int BYTES_PER_SAMPLE = 2;

    private final Engine engine;

    volatile boolean audioPlayback;
    volatile boolean audioCapture;
    /** The camera as the app asked for it. */
    volatile boolean videoCapture;
    /** The camera as it runs: it follows videoCapture once the camera has started or stopped. */
    volatile boolean videoActive;
    /** Index of the camera in use. */
    volatile int camera;

    /** The open microphone capture and speaker playback, null while off. Guarded by this. */
    private AudioCapture capture;
    private AudioPlayback playback;

    /** The devices of a starting app; its microphone hears silence until a test says otherwise. */
    Devices(Engine engine) {
        this.engine = engine;
        Microphone.install();
    }

    /** The camera in use: 0 for the first of the device's two cameras, 1 for the other. */
    public static int cameraInUse() {
        return Engine.get().devices.camera;
    }

    /**
     * Switches the microphone: on, it opens the app's AudioCapture and the meeting shows the local
     * participant's microphone as on and silent; off, it closes it and the meeting shows it off.
     */
    void setAudioCapture(boolean enable) {
        synchronized (this) {
            boolean changed = audioCapture != enable;
            audioCapture = enable;
            if (enable && capture == null) {
                try {
                    capture = ShadowAudioCapture.open(engine.newHandle(), BYTES_PER_SAMPLE, SAMPLE_RATE);
                } catch (RuntimeException e) {
                    Log.w(LOG_TAG, "The microphone cannot record", e);
                }
            } else if (!enable && capture != null) {
                ShadowAudioCapture.close(capture);
                capture = null;
            }
            if (changed)
                sendAudioStatus(enable ? SessionParticipant.AUDIO_ON_NOT_SPEAKING : SessionParticipant.AUDIO_OFF);
        }
    }

    /**
     * The open capture heard speech begin or end; the meeting shows the local participant as
     * speaking or silent. Any thread; a capture that has been closed no longer counts.
     */
    synchronized void speakingChanged(AudioCapture from, boolean speaking) {
        if (from == capture)
            sendAudioStatus(speaking ? SessionParticipant.AUDIO_ON_SPEAKING : SessionParticipant.AUDIO_ON_NOT_SPEAKING);
    }

    /** Switches the speaker: on, it opens the app's AudioPlayback; off, it closes it. */
    void setAudioPlayback(boolean enable) {
        synchronized (this) {
            audioPlayback = enable;
            if (enable && playback == null)
                playback = ShadowAudioPlayback.open(engine.newHandle(), SAMPLE_RATE, CHANNELS, BYTES_PER_SAMPLE);
            else if (!enable && playback != null) {
                ShadowAudioPlayback.close(playback);
                playback = null;
            }
        }
    }

    /**
     * Switches the camera. The app hears captureAciveChanged on a change and again on every enable,
     * so that a listener added while capture runs learns of it (notes/native.md §2.1). A report
     * that a later switch has overtaken is dropped.
     */
    void setVideoCapture(SessionManager sm, boolean enable) {
        boolean changed = videoCapture != enable;
        videoCapture = enable;
        if (changed || enable)
            new Handler(Looper.getMainLooper()).post(() -> {
                if (videoCapture != enable)
                    return;
                videoActive = enable;
                captureActiveChanged(sm, enable);
            });
    }

    void switchCamera() {
        camera = (camera + 1) % CAMERAS;
    }

    /**
     * Everything off when a meeting ends: the capture and playback close and a running camera
     * reports that it stopped. Main thread.
     */
    void stop(SessionManager sm) {
        synchronized (this) {
            audioCapture = false;
            audioPlayback = false;
            release();
        }
        videoCapture = false;
        if (videoActive) {
            videoActive = false;
            captureActiveChanged(sm, false);
        }
    }

    /**
     * Closes the capture and playback of an app run that a new one replaces, so that their threads
     * end; the app hears nothing of it. Any thread.
     */
    synchronized void release() {
        if (capture != null)
            ShadowAudioCapture.close(capture);
        if (playback != null)
            ShadowAudioPlayback.close(playback);
        capture = null;
        playback = null;
    }

    /** Queues the status for the server (the send itself happens on the meeting's sender thread). */
    private void sendAudioStatus(int status) {
        MeetingLink link = engine.link();
        if (link != null)
            link.send("audio_status", "status", status);
    }

    private static void captureActiveChanged(SessionManager sm, boolean active) {
        ReflectionHelpers.callInstanceMethod(sm, "captureAciveChanged", ClassParameter.from(boolean.class, active));
    }
}
