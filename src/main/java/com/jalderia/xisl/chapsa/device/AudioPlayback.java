/*
 * Plays PCM audio pulled from native code, using two threads that share a bounded queue.
 * SamplesFetchThread calls getNewAudioSamples into pooled arrays and queues chunks, dropping the
 * oldest ones when the queue is full. PlaybackThread waits until enough chunks are queued, writes
 * them to an AudioTrack, and starts playback once a full track buffer has been written. open sizes
 * the buffers and the track and starts both threads, first closing any pair already running. close
 * sets each thread's stop flag, and each thread then cleans up its own resources.
 */
package com.jalderia.xisl.chapsa.device;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.jalderia.android.common.jni.JNISharedObject;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Plays audio samples fetched from the native code.
 */
public class AudioPlayback extends JNISharedObject {
    private static final String LOG_TAG = "ISLGroop/AudioPlayback";

    private SamplesFetchThread fetchThread;
    private PlaybackThread playbackThread;
    /**
     * Frames per 20 ms chunk. open sets it before creating the threads because
     * SamplesFetchThread's constructor uses it, with mBytesPerFrame, to size its pool.
     */
    private int mChunkSize;
    private int mBytesPerFrame;
    private int bufferSize;
    private int bufferByteSize;

    /**
     * One queued block. count is in bytes, and a null samples array marks the end of the stream.
     */
    private static class SamplesChunk {
        byte[] samples;
        int count;

        public SamplesChunk(final byte[] samples, final int count) {
            this.samples = samples;
            this.count = count;
        }
    }

    public AudioPlayback() {
        super();
    }

    public AudioPlayback(long nativeHandle) {
        super(nativeHandle);
    }

    public void open(int sampleRate, int channels, int bytesPerSample) {
        Log.d(LOG_TAG, "open");

        int audio_format;
        if (bytesPerSample == 1) {
            audio_format = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            audio_format = AudioFormat.ENCODING_PCM_16BIT;
        }

        // Stops a running pair first, so two pairs never pull from the native source at the same
        // time.
        if (fetchThread != null || playbackThread != null) {
            close();
        }

        int channelConfig;
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // For example, 48000 Hz gives 48000 * 20 / 1000 = 960 frames per chunk.
        mChunkSize = sampleRate * 20 / 1000;
        // Bytes per frame. For example, 16-bit stereo is 2 * 2 = 4.
        mBytesPerFrame = bytesPerSample * channels;
        // Eight chunks of audio, for example 4 * 8 * 960 = 30720 bytes for 16-bit stereo at 48000
        // Hz. The larger of this and the platform minimum is used.
        int private_buffer_size = mBytesPerFrame * 8 * mChunkSize;
        int minAudioBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audio_format);
        bufferSize = Math.max(private_buffer_size, minAudioBufferSize);
        // bufferSize is already in bytes. bufferByteSize sizes the track and is also the amount
        // PlaybackThread writes before calling play.
        bufferByteSize = bufferSize;
        AudioTrack audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audio_format,
                bufferByteSize,
                AudioTrack.MODE_STREAM
        );
        // The fetch thread sizes its buffer pool from this capacity, plus the array being played
        // and the one being filled.
        final int QUEUE_SIZE = 8;
        BlockingQueue<SamplesChunk> queue = new ArrayBlockingQueue<SamplesChunk>(QUEUE_SIZE);
        fetchThread = new SamplesFetchThread(queue);
        playbackThread = new PlaybackThread(queue, audioTrack);
        fetchThread.start();
        playbackThread.start();
    }

    /**
     * Only flags both threads. The fetch thread clears the queue and the playback thread releases
     * the track as each one exits, so close returns without waiting.
     */
    private synchronized void close() {
        Log.d(LOG_TAG, "close");
        if (fetchThread != null) {
            fetchThread.close();
            fetchThread = null;
        }
        if (playbackThread != null) {
            playbackThread.close();
            playbackThread = null;
        }
    }

    /**
     * Fills the buffer and returns the number of frames written; the caller treats 0 as no data
     * available yet.
     */
    private native int getNewAudioSamples(byte[] buffer);

    private class SamplesFetchThread extends Thread {
        private volatile boolean stopped;
        BlockingQueue<SamplesChunk> mQueue;
        private byte[][] arrayPool;
        private int arrayPoolNext = 0;

        public SamplesFetchThread(BlockingQueue<SamplesChunk> queue) {
            stopped = false;
            mQueue = queue;

            // On a fresh queue this is the full capacity, 8. Two more arrays cover the one the
            // playback thread is writing and the one being filled while the queue is full, so no
            // array in use is reused. Each pooled array holds 4 chunks, for example 4 * 4 * 960 =
            // 15360 bytes.
            int max_items = queue.remainingCapacity();
            arrayPool = new byte[max_items + 2][4 * mBytesPerFrame * mChunkSize];
        }

        @Override
        public void run() {
            long time;
            try {
                while (true) {
                    synchronized (this) {
                        if (stopped) {
                            // Clearing first leaves room in the queue, so putting the end marker
                            // cannot block on a full queue.
                            mQueue.clear();
                            // a chunk without samples tells the playback thread to finish
                            mQueue.put(new SamplesChunk(null, 0));
                            break;
                        }
                    }

                    time = SystemClock.elapsedRealtime();

                    // The pool index wraps around; with 8 queue slots the pool holds 10 arrays.
                    byte[] buffer = arrayPool[arrayPoolNext];
                    arrayPoolNext = (arrayPoolNext + 1) % arrayPool.length;

                    int frames = getNewAudioSamples(buffer);
                    // With no data, the loop retries after 5 ms without queuing anything, although
                    // the pool slot has already moved on.
                    if (frames == 0) {
                        sleep(5);
                        continue;
                    }

                    // When the queue is full, the four oldest chunks are dropped so the newest
                    // audio is kept and delay stays bounded; for example, 8 queued chunks drop to
                    // 4 before this one is added.
                    if (mQueue.remainingCapacity() < 1) {
                        for (int i = 0; i < 4; i++)
                            mQueue.poll();
                    }

                    // Converts frames to bytes, for example 960 frames * 4 = 3840 bytes.
                    mQueue.put(new SamplesChunk(buffer, frames * mBytesPerFrame));
                    time = SystemClock.elapsedRealtime() - time;
                    // Paces fetching to about one call per 80 ms by subtracting the time spent in
                    // the native call.
                    sleep(Math.max(0, 80 - time));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error getting new audio samples", e);
            } finally {
                // Clearing on every exit, including after an error, leaves no stale chunks in the
                // queue.
                synchronized (this) {
                    stopped = true;
                    mQueue.clear();
                }
            }
        }

        private synchronized void close() {
            if (!stopped) {
                stopped = true;
            }
        }
    }

    private class PlaybackThread extends Thread {
        private volatile boolean stopped;
        BlockingQueue<SamplesChunk> mQueue;
        AudioTrack audioTrack;

        private PlaybackThread(BlockingQueue<SamplesChunk> queue, AudioTrack audioTrack) {
            stopped = false;
            mQueue = queue;
            this.audioTrack = audioTrack;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            long time;
            AudioTrack audioTrack = this.audioTrack;

            // State 1 waits for the queue to refill; state 0 plays while chunks remain.
            int state = 1;//STOPPED
            int size = 0;
            while (true) {
                time = SystemClock.elapsedRealtime();
                synchronized (this) {
                    if (stopped) {
                        break;
                    }
                }

                try {
                    if (state == 1) { //STOPPED
                        // Queued size plus remaining capacity is 8, so this holds once size >= 2 *
                        // (8 - size), that is, when 6 or more chunks are queued.
                        if (mQueue.size() >= mQueue.remainingCapacity() * 2) {
                            state = 0;//FILL;
                        } else {
                            sleep(5);
                            continue;
                        }

                    } else if (state == 0) {//FILL
                        // On underrun the track is paused and playback waits again for 6 chunks,
                        // instead of playing from a nearly empty queue.
                        if (mQueue.size() == 0) {
                            audioTrack.pause();
                            state = 1;//STOPPED
                            continue;
                        }
                    }
                    // poll does not block, so the stop flag is checked on every pass.
                    SamplesChunk samples = mQueue.poll();
                    if (samples == null)
                        sleep(5);
                    else if (samples.samples == null)
                        break;
                    else {
                        // In stream mode, write blocks until the track's buffer has accepted the
                        // data.
                        audioTrack.write(samples.samples, 0, samples.count);
                        int playState = audioTrack.getPlayState();
                        if (playState == AudioTrack.PLAYSTATE_PAUSED
                                || playState == AudioTrack.PLAYSTATE_STOPPED) {
                            Log.d(LOG_TAG, "filling buffer....");
                            // Bytes written while the track is paused or stopped are added up, and
                            // play starts only once bufferByteSize bytes are in, so playback
                            // begins with a full buffer.
                            size += samples.count;
                            if (size >= bufferByteSize) {
                                Log.d(LOG_TAG, "buffer filled");
                                audioTrack.play();
                                size = 0;
                            }
                        }
                        time = SystemClock.elapsedRealtime() - time;
                        // Paces writes to about one chunk per 75 ms, slightly shorter than the
                        // fetch thread's 80 ms pace.
                        sleep(Math.max(0, 75 - time));
                    }
                } catch (InterruptedException ie) {
                    // an interrupted sleep just continues the loop
                }
            }
            // Reached through the stop flag or the end marker. pause and flush discard any audio
            // still buffered before the track is released.
            synchronized (this) {
                stopped = true;
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.release();
            }
        }

        private synchronized void close() {
            if (!stopped) {
                stopped = true;
            }
        }
    }
}
