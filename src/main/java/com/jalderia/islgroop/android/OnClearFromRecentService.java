package com.jalderia.islgroop.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.meeting.Meeting;
import com.jalderia.islgroop.android.session.SessionManager;

/**
 * Started by the meeting screen so that removing the app from the recent tasks leaves the running
 * meeting, the way the leave dialog does, instead of keeping it connected without a screen.
 */
public class OnClearFromRecentService extends Service {
    private static final String TAG = "OnClearFromRecentService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        IslLog.d(TAG, "onTaskRemoved");

        Meeting meeting = Meeting.get();
        if (meeting != null && (meeting.getState() == Meeting.STATE_CONNECTING
                || meeting.getState() == Meeting.STATE_CONNECTED)) {
            SessionManager.sm.setLocalAudioActive(false);
            SessionManager.sm.setLocalFeedActive(false);
            meeting.exit();
        }

        // The floating camera window would otherwise stay on screen without the app.
        if (App.app.floatingCameraSurfaceHolder != null) {
            try {
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(App.app.floatingCameraSurfaceHolder);
            } catch (Exception e) {
                // removeView throws when the overlay is not shown.
                IslLog.d(TAG, "Camera overlay not removed: " + e.getMessage());
            }
        }

        stopSelf();
    }
}
