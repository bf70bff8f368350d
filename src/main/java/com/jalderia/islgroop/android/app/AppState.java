/*
 * Tracks whether the app is in the foreground by counting activities that have started but not yet
 * stopped, and publishes each change through inForegroundChanged. The activity lifecycle hooks
 * must call onActivityStarted and onActivityStopped in pairs. A call that could flip the state
 * does not flip it at once; it schedules numberOfActiveChanged 500 ms later on the main looper. So
 * a stop followed quickly by a start, as when switching activities, nets out to no change.
 */
package com.jalderia.islgroop.android.app;

import android.os.Handler;
import android.os.Looper;

import com.jalderia.islgroop.android.util.ValueSignalSingle;

public class AppState
{
    private boolean inForeground = false;
    public ValueSignalSingle<Boolean> inForegroundChanged = new ValueSignalSingle<Boolean>(true);

    private int numberOfActive;

    private Runnable postNumberOfActiveChanged = new Runnable()
    {
        @Override
        public void run()
        {
            numberOfActiveChanged();
        }
    };

    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static AppState instance()
    {
        if (singleton == null)
        {
            singleton = new AppState();
        }
        return singleton;
    }

    private static AppState singleton = null;

    public void onActivityStarted()
    {
        numberOfActive++;

        if (!inForeground)
        {
            // The check runs after a delay, so a start that is quickly undone by a stop leaves
            // inForeground untouched; a runnable posted twice only re-checks the same state.
            mHandler.postDelayed(postNumberOfActiveChanged, 500);
        }
    }

    public void onActivityStopped()
    {
        numberOfActive--;

        if (inForeground)
        {
            mHandler.postDelayed(postNumberOfActiveChanged, 500);
        }
    }

    public boolean isInForeground()
    {
        return inForeground;
    }

    private void numberOfActiveChanged()
    {
        // The test is <= 0 rather than == 0, so a count pushed below zero by an extra stop still
        // counts as background.
        if (numberOfActive <= 0 && inForeground)
        {
            inForeground = false;
            inForegroundChanged.valueChanged(false);
        }
        else if (numberOfActive > 0 && !inForeground)
        {
            inForeground = true;
            inForegroundChanged.valueChanged(true);
        }
    }
}
