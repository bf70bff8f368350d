/*
 * Hosts the meeting screen and picks its child fragment once the activity exists. With the
 * breakout-room flag on, a classroom session outside any breakout room gets
 * MeetingClassroomFragment and every other case gets MeetingVideoTilesFragment, each replacing
 * whatever already sits in meeting_container.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;

public class MeetingFragment extends ISLTrackedFragment {

    private Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meeting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SessionManager sm = SessionManager.sm;

        FragmentManager fm = getChildFragmentManager();
        // Replace swaps out any child left from an earlier call, so only one child fragment stays
        // in the container.
        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            if ((sm.isClassroom()) && (!BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom())) {
                fm.beginTransaction().replace(R.id.meeting_container, new MeetingClassroomFragment(), "meeting_classroom").commit();
            } else {
                fm.beginTransaction().replace(R.id.meeting_container, new MeetingVideoTilesFragment(), "meeting_tiles").commit();
            }
        } else {
            // With the flag off, the tag check stops a child restored after recreation from being
            // added a second time.
            if (fm.findFragmentByTag("meeting_tiles") == null) {
                fm.beginTransaction().add(R.id.meeting_container, new MeetingTilesFragment(), "meeting_tiles").commit();
            }
        }
    }
}
