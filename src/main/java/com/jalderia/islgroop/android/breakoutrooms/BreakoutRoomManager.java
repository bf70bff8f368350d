/*
 * Tracks breakout-room state for the local user in one shared instance and publishes changes
 * through public signals. After initListeners, participant join and leave events from
 * SessionManager feed setParticipantJoinedRoom; clearListeners detaches them again. The active and
 * announcement states are set from outside, and the setters emit only when the local participant
 * is actually placed in a room, or when rooms are being turned off. Room membership is read from
 * SessionManager's participants on each call rather than cached here.
 */
package com.jalderia.islgroop.android.breakoutrooms;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BreakoutRoomManager {
    /**
     * Created lazily by getInstance; the constructor is private, so every caller of getInstance
     * gets this same object.
     */
    private static BreakoutRoomManager instance = null;

    private Flag flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android = new Flag("2022-05-30 ISLGROOP-1268 fix chat missing feature to write to public chat android");
    private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
    private Flag flag_2022_08_02_ISLGROOP_1328_reset_breakout_room_state_when_user_leaves_meeting_android = new Flag("2022-08-02 ISLGROOP-1328 reset breakout room state when user leaves meeting android");

    private boolean breakoutRoomsActive = false;
    private boolean announcementActive = false;


    /**
     * Joins with an empty breakout room id are ignored, while every departure is forwarded with
     * joined set to false.
     */
    private final ValueSignalSingle.SignalListener<SessionParticipant> participantJoinedListener = participant -> {
        if (!participant.getBreakoutRoomId().isEmpty())
            BreakoutRoomManager.this.setParticipantJoinedRoom(participant, true);
    };

    private final ValueSignalSingle.SignalListener<SessionParticipant> participantGoneListener = participant -> BreakoutRoomManager.this.setParticipantJoinedRoom(participant, false);


    public  ValueSignalSingle<Boolean> teacherInRoomChanged = new ValueSignalSingle<>(true);
    public  ValueSignalSingle<List<SessionParticipant>> participantsInRoomChanged = new ValueSignalSingle<>(true);
    public  ValueSignal breakoutRoomsChanged = new ValueSignal(true);
    public  ValueSignalSingle<Boolean> breakoutRoomsActiveChanged = new ValueSignalSingle<>(true);
    public  ValueSignalSingle<Boolean> announcementActiveChanged = new ValueSignalSingle<>(true);


    private BreakoutRoomManager(){

    }

    public static BreakoutRoomManager getInstance() {
        if(instance == null)
            instance = new BreakoutRoomManager();

        return instance;
    }

    public void initListeners()
    {
        SessionManager.sm.participantJoint.addListener(this.participantJoinedListener);
        SessionManager.sm.participantGone.addListener(this.participantGoneListener);
    }

    public void clearListeners() {
        SessionManager.sm.participantJoint.removeListener(this.participantJoinedListener);
        SessionManager.sm.participantGone.removeListener(this.participantGoneListener);

        // With this flag enabled, leaving resets both stored states without emitting anything, so
        // the next meeting starts with rooms and announcement off.
        if(flag_2022_08_02_ISLGROOP_1328_reset_breakout_room_state_when_user_leaves_meeting_android.enabled()) {
            breakoutRoomsActive = false;
            announcementActive = false;
        }
    }

    public synchronized void setBreakoutRoomsActiveChanged(boolean active)
    {
        breakoutRoomsActive = active;
        // The value is stored every time but emitted only when the local participant has a room
        // id, or, with this flag enabled, when rooms are switched off; that clause is needed
        // because getLocalRoomId then returns empty. For example, activating while the local user
        // has no room id emits nothing, and the later local join in setParticipantJoinedRoom emits
        // true.
        if((flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() && !breakoutRoomsActive)
                || !getLocalRoomId().isEmpty())
            breakoutRoomsActiveChanged.valueChanged(breakoutRoomsActive);
    }

    public synchronized void setBreakoutRoomsChanged()
    {
        // Room-list changes are dropped while rooms are inactive.
        if(breakoutRoomsActive)
            breakoutRoomsChanged.valueChanged();
    }

    public synchronized void setAnnouncementActiveChanged(boolean active)
    {
        // Repeated values are ignored; a new value is stored even while rooms are inactive, so a
        // later local join can still emit it.
        if(announcementActive != active) {
            announcementActive = active;
            if(breakoutRoomsActive)
                announcementActiveChanged.valueChanged(announcementActive);
        }
    }

    /**
     * A local join emits active then announcement; a local leave emits them in reverse. Remote
     * changes publish the recomputed member list.
     */
    public synchronized void setParticipantJoinedRoom(SessionParticipant participant, boolean joined)
    {
        // Every join and leave event is ignored while rooms are inactive.
        if(breakoutRoomsActive) {
            if (participant.isLocal()) {
                if(joined) {
                    breakoutRoomsActiveChanged.valueChanged(true);
                    if(this.announcementActive)
                        announcementActiveChanged.valueChanged(true);
                }
                else {
                    if(this.announcementActive)
                        announcementActiveChanged.valueChanged(false);
                    breakoutRoomsActiveChanged.valueChanged(false);
                }
            }
            else {
                participantsInRoomChanged.valueChanged(getParticipantsInMyRoom());
            }

            // With this flag enabled, a host join or leave also reports the teacher's presence,
            // for local and remote hosts alike.
            if(flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled() && participant.isHost()) {
                teacherInRoomChanged.valueChanged(joined);
            }
        }
    }

    public synchronized boolean isAnnouncementActive() {
        return (breakoutRoomsActive && !getLocalRoomId().isEmpty() && announcementActive);
    }

    public synchronized boolean isParticipantInBreakoutRoom() {
        return (breakoutRoomsActive && !getLocalRoomId().isEmpty());
    }

    public String getLocalRoomId() {
        // With this flag enabled, an inactive state hides any room id still stored on the local
        // participant; without a local participant the result is empty as well.
        if(flag_2022_05_30_ISLGROOP_1268_fix_chat_missing_feature_to_write_to_public_chat_android.enabled() && !breakoutRoomsActive)
            return "";

        SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
        if(localParticipant != null)
            return localParticipant.getBreakoutRoomId();
        else
            return "";
    }

    public BreakoutRoom getLocalRoom() {
        String localRoomId = getLocalRoomId();
        if (!localRoomId.isEmpty())
            return SessionManager.sm.getBreakoutRoom(localRoomId);
        else
            return null;
    }

    public synchronized List<SessionParticipant> getParticipantsInMyRoom() {
        String localRoomId = getLocalRoomId();

        // A new empty list is returned, so callers may modify it.
        if (localRoomId.isEmpty())
            return new LinkedList<>();

        List<SessionParticipant> participantsInMyRoom = new LinkedList<>();
        SessionParticipant host = null;
        // The host is taken whatever its room id; other participants are kept only on an exact
        // room id match. Nicknames are sorted with String.compareTo, which orders by character
        // code, so uppercase names come before lowercase ones.
        for (SessionParticipant p : SessionManager.sm.getParticipants()) {
            if (p.isHost())
                host = p;
            else if (localRoomId.equals(p.getBreakoutRoomId()))
                participantsInMyRoom.add(p);
        }
        // the host goes first, everyone else is sorted by nickname
        Collections.sort(participantsInMyRoom, (a, b) -> a.getNickname().compareTo(b.getNickname()));
        if (host != null)
            participantsInMyRoom.add(0, host);

        return participantsInMyRoom;
    }

    public boolean isParticipantInMyRoom(SessionParticipant participant) {
        // Compares the participant's room id with the local one by equality, and is false whenever
        // rooms are inactive.
        return (breakoutRoomsActive && getLocalRoomId().equals(participant.getBreakoutRoomId()));
    }

}
