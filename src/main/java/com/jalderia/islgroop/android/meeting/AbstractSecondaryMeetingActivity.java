package com.jalderia.islgroop.android.meeting;

import android.util.Log;

/**
 * Abstract activity for any type of meeting 'pop-ups'. I.e. activities that live on the top of the meeting and
 * can only be spawned from other pages of the meeting.
 */

public abstract class AbstractSecondaryMeetingActivity extends AbstractMeetingActivity {
    private static final String LOG_TAG = "ISLGroop/AbstractSecondaryMeetingActivity";
    public static final int RESULT_CODE_EXIT = 42;

    @Override
    protected Meeting initMeeting() {
        Meeting meeting = Meeting.get();

        if (meeting == null) {
            Log.wtf(LOG_TAG, "Meeting not created in MeetingActivity! How in hell did we get here?");
            finish();
        }

        return meeting;
    }

    @Override
    protected void onExit() {
        setResult(RESULT_CODE_EXIT);
        finish();
    }

    @Override
    public void onValueChanged(Integer newState) {
        if (newState != Meeting.STATE_CONNECTED) {
            finish();
        }
    }
}
