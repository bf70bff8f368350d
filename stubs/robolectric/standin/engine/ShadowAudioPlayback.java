/*
 * Stand-in for the native side of AudioPlayback (notes/native.md §9): the engine makes and opens
 * the app's AudioPlayback when playback is switched on and closes it when it goes off or the
 * meeting ends; the app's fetch thread gets the meeting's sound from getNewAudioSamples. Nobody
 * in a stand-in meeting sends sound, so it is silence, handed out at the pace it would play.
 * A Robolectric shadow.
 */
package standin.engine;

import com.jalderia.xisl.chapsa.device.AudioPlayback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * One open playback. A fetch gets a full buffer of silence once a buffer's worth of time has
 * passed since the sound handed out so far, else nothing (0 frames, never a negative count).
 */
@Implements(AudioPlayback.class)
public class ShadowAudioPlayback {

    private int sampleRate = 16_000;
    private int bytesPerFrame = 2;
    private byte silence;
    /** System.nanoTime of the first fetch, valid once started is set. */
    private long start;
    private boolean started;
    /** Frames handed out so far. */
    private long frames;

    /**
     * Makes the app's AudioPlayback and opens it (the order of open's arguments is the app's:
     * rate, channels, bytes per sample), which starts its fetch and playback threads. Returns it.
     */
    static AudioPlayback open(long handle, int sampleRate, int channels, int bytesPerSample) {
        AudioPlayback playback = new AudioPlayback(handle);
        ShadowAudioPlayback shadow = Shadow.extract(playback);
        synchronized (shadow) {
            shadow.sampleRate = sampleRate;
            shadow.bytesPerFrame = (bytesPerSample == 1 ? 1 : 2) * (channels == 1 ? 1 : 2);
            shadow.silence = bytesPerSample == 1 ? (byte) 128 : 0;
        }
        playback.open(sampleRate, channels, bytesPerSample);
        return playback;
    }

    /** Tells the fetch and playback threads to stop; they release the track themselves. */
    static void close(AudioPlayback playback) {
        ReflectionHelpers.callInstanceMethod(playback, "close");
    }

    /** Fills the buffer with silence when it is due; returns the frames written. */
    @Implementation
    protected synchronized int getNewAudioSamples(byte[] buffer) {
        int capacity = buffer.length / bytesPerFrame;
        long now = System.nanoTime();
        if (!started) {
            started = true;
            start = now;
        }
        long due = (now - start) / 1000 * sampleRate / 1_000_000;
        if (capacity == 0 || due - frames < capacity)
            return 0;
        // A fetch thread that was held up gets no burst of old sound.
        if (due - frames > 4L * capacity)
            frames = due - capacity;
        Arrays.fill(buffer, 0, capacity * bytesPerFrame, silence);
        frames += capacity;
        return capacity;
    }
}
