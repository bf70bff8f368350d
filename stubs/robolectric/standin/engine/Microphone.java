/*
 * Stand-in for the sound at the device's microphone: the source Robolectric's AudioRecord reads
 * from. A recorder gets its samples at the pace of a real one (a read of n bytes returns once n
 * bytes of sound have passed), so the app's own capture thread records in real time; the sound is
 * a tone of the level a test sets, silence by default. Runs under Robolectric.
 */
package standin.engine;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

/**
 * The samples of one recorder. Reads are 16-bit little-endian or 8-bit unsigned PCM as the
 * recorder was made; the tone is 440 Hz.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private static final double TONE_HZ = 440;

    /** The tone's peak amplitude on the 16-bit scale (0 to 32767); 0 is silence. */
    private static volatile int level;

    private final int sampleRate;
    private final int bytesPerSample;
    private final int channels;
    /** System.nanoTime of the first read. */
    private long start;
    /** Sample frames handed out so far. */
    private long frames;

    private Microphone(AudioRecord record) {
        sampleRate = Math.max(1, record.getSampleRate());
        bytesPerSample = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        channels = Math.max(1, record.getChannelCount());
    }

    /** Makes every recorder of the app read from a Microphone, which hears silence. */
    static void install() {
        level = 0;
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    /**
     * Sets what the microphone hears from now on: a tone of this peak amplitude on the 16-bit scale
     * (0 to 32767), or silence for 0.
     */
    public static void setLevel(int amplitude) {
        level = Math.max(0, Math.min(32767, amplitude));
    }

    /** Waits until the bytes asked for have been spoken, then fills them with the sound. */
    @Override
    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int frameBytes = bytesPerSample * channels;
        int count = size / frameBytes;
        if (frames == 0)
            start = System.nanoTime();
        long due = start + (frames + count) * 1_000_000_000L / sampleRate;
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        int amplitude = level;
        for (int i = 0; i < count; i++) {
            long frame = frames + i;
            int sample = (int) Math.round(amplitude * Math.sin(2 * Math.PI * TONE_HZ * frame / sampleRate));
            for (int c = 0; c < channels; c++) {
                int at = offset + (i * channels + c) * bytesPerSample;
                if (bytesPerSample == 1) {
                    data[at] = (byte) ((sample >> 8) + 128);
                } else {
                    data[at] = (byte) sample;
                    data[at + 1] = (byte) (sample >> 8);
                }
            }
        }
        int filled = count * frameBytes;
        Arrays.fill(data, offset + filled, offset + size, bytesPerSample == 1 ? (byte) 128 : 0);
        frames += count;
        return size;
    }
}
