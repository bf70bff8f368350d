/*
 * Records mono PCM audio from the microphone on its own thread and passes each block to native
 * code through addAudioData. open picks a sample rate the device accepts, builds an AudioRecord,
 * starts a CaptureThread and returns the chosen rate. close only asks that thread to stop. The
 * thread owns the recorder: it starts recording, reads until it is stopped, and stops and releases
 * the recorder on the way out.
 */
package com.jalderia.xisl.chapsa.device;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.jalderia.android.common.jni.JNISharedObject;

/**
 * Captures microphone audio and passes it to the native code.
 */
public class AudioCapture extends JNISharedObject {
    private static final String LOG_TAG = "XISL/Chapsa/AudioCapture";

    /**
     * Running capture thread, or null once close has run.
     */
    CaptureThread captureThread;

    public AudioCapture() {
        super();
    }

    public AudioCapture(long nativeHandle) {
        super(nativeHandle);
    }

    private int open(int bytesPerSample, int sampleRate) {
        // bytesPerSample 1 selects 8-bit PCM; any other value selects 16-bit.
        int audioFormat = (bytesPerSample == 1) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = 0;
        int sampleRateUsed = 0;
        // requested rate first, then common fallbacks
        int[] sampleRates = new int[] {sampleRate, 16000, 11025, 22050, 44100, 8000};
        // getMinBufferSize returns a negative error code for an unsupported setup, so the first
        // rate with a positive size wins. For example, a device that rejects the requested rate
        // but accepts 16000 records at 16000. If no rate is accepted, the rate and buffer size
        // both stay 0.
        for (int rate : sampleRates) {
            bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, audioFormat);
            if (bufferSize > 0) {
                sampleRateUsed = rate;
                break;
            }
        }
        // The record buffer is ten times the minimum, which gives the reading thread slack before
        // the hardware buffer overruns.
        AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRateUsed,
                AudioFormat.CHANNEL_IN_MONO,
                audioFormat,
                bufferSize * 10
        );

        captureThread = new CaptureThread(audioRecord);
        captureThread.start();
        return sampleRateUsed;
    }

    /**
     * Returns without waiting; the thread notices the flag at its next check and releases the
     * recorder itself.
     */
    private synchronized void close() {
        if (captureThread != null) {
            captureThread.close();
            captureThread = null;
        }
    }

    private native void addAudioData(byte[] buffer, int count);

    private class CaptureThread extends Thread {
        private volatile boolean stopped;
        private AudioRecord recorder;

        private CaptureThread(AudioRecord recorder) {
            stopped = false;
            this.recorder = recorder;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int portionsPerSecond = 50;
            AudioRecord recorder = this.recorder;
            // Block size in bytes is the rate divided by 50; for example, 16000 / 50 = 320 bytes,
            // which is 160 samples or 10 ms at 16-bit.
            int bufferSize = recorder.getSampleRate() / portionsPerSecond;
            // 32 buffers are used in rotation, so a buffer is refilled only after 31 other reads.
            byte[][] bufferArray = new byte[32][bufferSize];
            int bufferArrayNext = 0;

            try {
                // Checking the flag under the lock means a close that arrives before the thread
                // runs keeps recording from starting.
                synchronized (this) {
                    if (!stopped) {
                        recorder.startRecording();
                    }
                }
                while (!stopped) {
                    if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                        sleep(10);
                    }
                    byte[] buffer = bufferArray[bufferArrayNext++ % bufferArray.length];
                    // read can return fewer bytes than asked, or a negative error code; the count
                    // is passed on unchanged.
                    int read = recorder.read(buffer, 0, buffer.length);
                    synchronized (this) {
                        // Checking again after the blocking read drops a block that finished after
                        // close, so native code gets no data once the thread is stopped.
                        if (stopped) return;
                    }
                    addAudioData(buffer, read);
                    synchronized (this) {
                        if (stopped) return;
                    }
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Error getting new audio samples", t);
            } finally {
                // Any exit, normal or by error, stops and releases the recorder under the lock. A
                // recorder that never started recording is only released.
                synchronized (this) {
                    stopped = true;
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop();
                    }
                    recorder.release();
                }
            }
        }

        /**
         * Only sets the flag; run sees it at its next check, so the thread ends after at most one
         * more read.
         */
        private synchronized void close() {
            if (!stopped) {
                stopped = true;
            }
        }
    }
}
