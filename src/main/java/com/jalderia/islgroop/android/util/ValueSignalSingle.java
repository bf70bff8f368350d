package com.jalderia.islgroop.android.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A signal carrying one value. Registration and delivery work as in {@link ValueSignal}.
 */
public class ValueSignalSingle<T> {

    /**
     * Listener of a ValueSignalSingle; unrelated to the listeners of the other signals.
     */
    public interface SignalListener<T> {
        void onValueChanged(T value);
    }

    private final boolean mOnMainThread;
    private final CopyOnWriteArrayList<SignalListener<? super T>> mListeners = new CopyOnWriteArrayList<>();

    public ValueSignalSingle(boolean onMainThread) {
        mOnMainThread = onMainThread;
    }

    public void addListener(SignalListener<? super T> listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes one registration of the listener; an unknown or null listener is ignored.
     */
    public void removeListener(SignalListener<? super T> listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public boolean hasListeners() {
        return !mListeners.isEmpty();
    }

    public void valueChanged(final T value) {
        ValueSignal.deliver(mOnMainThread, () -> {
            for (SignalListener<? super T> listener : mListeners) {
                listener.onValueChanged(value);
            }
        });
    }
}
