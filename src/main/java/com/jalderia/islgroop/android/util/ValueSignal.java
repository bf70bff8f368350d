package com.jalderia.islgroop.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A signal without a value: listeners are told that something changed. The same listener may be
 * added more than once and is then called once per registration. With onMainThread set, listeners
 * run on the main thread: at once when fired there, otherwise posted to the main looper.
 */
public class ValueSignal {

    /**
     * Listener of a ValueSignal.
     */
    public interface SignalListener {
        void onValueChanged();
    }

    private final boolean mOnMainThread;
    private final CopyOnWriteArrayList<SignalListener> mListeners = new CopyOnWriteArrayList<>();

    public ValueSignal(boolean onMainThread) {
        mOnMainThread = onMainThread;
    }

    public void addListener(SignalListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes one registration of the listener; an unknown or null listener is ignored.
     */
    public void removeListener(SignalListener listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public void valueChanged() {
        deliver(mOnMainThread, () -> {
            // Iterating the copy-on-write list walks a snapshot, so listeners may add or remove
            // listeners while being called.
            for (SignalListener listener : mListeners) {
                listener.onValueChanged();
            }
        });
    }

    /**
     * Runs the dispatch directly, or on the main thread when onMainThread is set and the caller is
     * on another thread. The listener snapshot is taken when the dispatch runs, so a listener
     * removed before a posted dispatch runs is not called.
     */
    static void deliver(boolean onMainThread, Runnable dispatch) {
        Looper mainLooper = Looper.getMainLooper();
        if (!onMainThread || Looper.myLooper() == mainLooper) {
            dispatch.run();
        } else {
            new Handler(mainLooper).post(dispatch);
        }
    }
}
