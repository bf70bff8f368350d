package com.jalderia.islgroop.android.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A signal carrying two values. Registration and delivery work as in {@link ValueSignal}.
 */
public class ValueSignalDual<A, B> {

    /**
     * Listener of a ValueSignalDual; unrelated to the listeners of the other signals.
     */
    public interface SignalListener<A, B> {
        void onValueChanged(A first, B second);
    }

    private final boolean mOnMainThread;
    private final CopyOnWriteArrayList<SignalListener<? super A, ? super B>> mListeners = new CopyOnWriteArrayList<>();

    public ValueSignalDual(boolean onMainThread) {
        mOnMainThread = onMainThread;
    }

    public void addListener(SignalListener<? super A, ? super B> listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes one registration of the listener; an unknown or null listener is ignored.
     */
    public void removeListener(SignalListener<? super A, ? super B> listener) {
        mListeners.remove(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    public void valueChanged(final A first, final B second) {
        ValueSignal.deliver(mOnMainThread, () -> {
            for (SignalListener<? super A, ? super B> listener : mListeners) {
                listener.onValueChanged(first, second);
            }
        });
    }
}
