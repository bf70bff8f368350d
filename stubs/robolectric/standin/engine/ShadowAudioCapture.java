/*
 * Stand-in for the native side of AudioCapture (notes/native.md §8): the engine makes and opens the
 * app's AudioCapture when the microphone goes on and closes it when it goes off; the samples its
 * capture thread hands over (addAudioData) give the local speaking indicator. A Robolectric shadow.
 */
package standin.engine;

import com.jalderia.xisl.chapsa.device.AudioCapture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One open microphone capture. Each block of samples counts as speech when its level (the root
 * mean square on the 16-bit scale) reaches SPEAKING_LEVEL; speaking ends after HOLD_MS of samples
 * below it, so the short pauses of speech keep the indicator on. Each change goes to Devices.
 */
@Implements(AudioCapture.class)
public class ShadowAudioCapture {

    /** Level from which a block counts as speech: about -30 dB below full scale. */
    static final double SPEAKING_LEVEL = 1000;

    /** How long the sound must stay below SPEAKING_LEVEL before speaking ends. */
    static final int HOLD_MS = 300;

    @RealObject
    private AudioCapture real;

    private volatile int bytesPerSample = 2;
    private volatile int sampleRate = 16_000;
    private boolean speaking;
    /** Samples below the level since the last block of speech. */
    private long quietSamples;

    /**
     * Makes the app's AudioCapture and opens it (8-bit PCM for one byte per sample, else 16-bit),
     * which starts its capture thread. Returns it.
     */
    static AudioCapture open(long handle, int bytesPerSample, int sampleRate) {
        AudioCapture capture = new AudioCapture(handle);
        ShadowAudioCapture shadow = Shadow.extract(capture);
        shadow.bytesPerSample = bytesPerSample == 1 ? 1 : 2;
        int rateUsed = ReflectionHelpers.callInstanceMethod(capture, "open",
                ClassParameter.from(int.class, bytesPerSample), ClassParameter.from(int.class, sampleRate));
        shadow.sampleRate = rateUsed;
        return capture;
    }

    /** Tells the capture thread to stop; it releases the recorder itself. */
    static void close(AudioCapture capture) {
        ReflectionHelpers.callInstanceMethod(capture, "close");
    }

    /**
     * One read of the capture thread: count bytes of mono PCM, or a negative error code, which
     * is ignored. The data is used before returning, as the app reuses the array.
     */
    @Implementation
    protected void addAudioData(byte[] buffer, int count) {
        int width = bytesPerSample;
        int samples = Math.min(count, buffer.length) / width;
        if (samples <= 0)
            return;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int sample = width == 1 ? ((buffer[i] & 0xff) - 128) << 8
                    : (buffer[2 * i] & 0xff) | buffer[2 * i + 1] << 8;
            sum += (double) sample * sample;
        }
        boolean loud = Math.sqrt(sum / samples) >= SPEAKING_LEVEL;
        boolean changed = false;
        synchronized (this) {
            if (loud) {
                quietSamples = 0;
                changed = !speaking;
                speaking = true;
            } else {
                quietSamples += samples;
                if (speaking && quietSamples >= (long) sampleRate * HOLD_MS / 1000) {
                    speaking = false;
                    changed = true;
                }
            }
        }
        Engine engine = Engine.get();
        if (changed && engine != null)
            engine.devices.speakingChanged(real, loud);
    }
}
