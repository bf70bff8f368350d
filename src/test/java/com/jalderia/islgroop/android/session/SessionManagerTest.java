package com.jalderia.islgroop.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.meeting.MeetingParameters;
import com.jalderia.islgroop.android.meeting.MeetingTestBase;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import standin.server.Peer;

/** The engine's reports to the session manager, as its listeners hear them, without the meeting screens. */
public class SessionManagerTest extends MeetingTestBase {

    private final List<String> heard = new ArrayList<>();

    private final SessionManager.StateChangeListener recorder = new SessionManager.StateChangeListener() {
        @Override
        public void onStateChanged(int state) {
            heard.add("state " + state);
        }

        @Override
        public void onError(int error, int strId) {
            heard.add("error " + error);
        }

        @Override
        public void onFatalError(int error, int strId) {
            heard.add("fatal " + error);
        }

        @Override
        public void onKickedOut() {
            heard.add("kicked");
        }

        @Override
        public void meetingReady() {
            heard.add("ready");
        }
    };

    private final ValueSignalSingle.SignalListener<Boolean> roomsHeard = active ->
            heard.add("rooms " + active + " in '" + BreakoutRoomManager.getInstance().getLocalRoomId() + "'");
    private final ValueSignalSingle.SignalListener<Boolean> announcementHeard = active -> heard.add("announcement " + active);

    private static final String ROOM_CHAT_FLAG = "2022-05-30 ISLGROOP-1268 fix chat missing feature to write to public chat android";

    /** BreakoutRoomManager is one for the whole JVM: the next test must not feed this one's record. */
    @After
    public void stopListeningToRooms() {
        BreakoutRoomManager.getInstance().breakoutRoomsActiveChanged.removeListener(roomsHeard);
        BreakoutRoomManager.getInstance().announcementActiveChanged.removeListener(announcementHeard);
    }

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlag() {
        CommonBridge.updateFlagStatus(ROOM_CHAT_FLAG, true);
    }

    private SessionManager engine() {
        App.app.initialize(app);
        SessionManager sm = SessionManager.sm;
        sm.addListener(recorder);
        sm.participantJoint.addListener(p -> heard.add("joined " + p.getNickname() + " role " + p.getRole()
                + (p.isAllowedToSendAudio() ? " with audio" : "")));
        sm.participantGone.addListener(p -> heard.add("gone " + p.getNickname()));
        return sm;
    }

    /** Joining parameters as the meeting screen has them once it knows the session server. */
    private MeetingParameters params(String sessionCode) {
        MeetingParameters params = MeetingParameters.forSessionCode(app, sessionCode);
        params.groopServer = "www.vendor.example";
        return params;
    }

    private String joinAndWait(SessionManager sm, Peer host) {
        sm.connect(params(code));
        waitFor("the meeting to be ready", () -> heard.contains("ready"));
        return host.participantId(NICKNAME, TIMEOUT_MS);
    }

    private void assertRefused(SessionManager sm, MeetingParameters params, String error) {
        heard.clear();
        sm.connect(params);
        waitFor("the disconnected state", () -> heard.contains("state 0"));
        assertEquals(List.of("state 1", error, "state 0"), heard);
    }

    /** A refused join reports its mapped error before the disconnected state. */
    @Test
    public void refusedJoinsReportTheirErrorBeforeDisconnecting() throws IOException {
        SessionManager sm = engine();
        MeetingParameters wrongPassword = params(code);
        wrongPassword.username = OWNER;
        wrongPassword.password = "wrong";
        MeetingParameters forgedToken = params(code);
        forgedToken.webtoken = "forged";
        MeetingParameters nobodyThere = params(code);
        try (ServerSocket socket = new ServerSocket(0)) {
            nobodyThere.paramPort = socket.getLocalPort();
        }

        assertRefused(sm, params("111-222-333"), "fatal " + SessionManager.ERROR_INVALID_SESSION_CODE);
        assertRefused(sm, params(server.createSession(OWNER, "Webinar", "webinar", true)),
                "fatal " + SessionManager.ERROR_SESSION_NO_INVITE);
        assertRefused(sm, wrongPassword, "fatal " + SessionManager.ERROR_INVALID_CREDENTIALS);
        assertRefused(sm, forgedToken, "fatal " + SessionManager.ERROR_INVALID_WEBTOKEN);
        assertRefused(sm, nobodyThere, "error " + SessionManager.ERROR_CONNECTION_FAILED);
    }

    /**
     * Participants arrive with role and rights set, the local one first, each as one object used
     * by podium and chat too; leaving sends everyone away, local included, between states 3 and 0,
     * and leaves no chat and no podium.
     */
    @Test
    public void participantsArriveCompleteAndAllGoWhenLeaving() {
        SessionManager sm = engine();
        Peer host = host();
        String me = joinAndWait(sm, host);
        assertEquals(List.of("state 1", "state 2", "joined Ann role 1 with audio", "joined Olga role 3 with audio", "ready"),
                heard);

        host.op("podium", "participant", host.id());
        host.chat("Hello");
        waitFor("the message", () -> sm.getChatManager().getMessages().size() == 1);
        SessionParticipant olga = sm.getParticipant(host.id());
        assertSame(olga, sm.getPodiumParticipant());
        assertSame(olga, sm.getChatManager().getMessages().get(0).from);

        heard.clear();
        sm.sessionDisconnect();
        waitFor("the disconnected state", () -> heard.contains("state 0"));
        assertEquals(List.of("state 3", "gone Ann", "gone Olga", "state 0"), heard);
        assertTrue(sm.getParticipants().isEmpty());
        assertTrue(sm.getChatManager().getMessages().isEmpty());
        assertNull(sm.getPodiumParticipant());
        host.await("participant_left", e -> me.equals(e.get("id")), TIMEOUT_MS);
    }

    /**
     * The local room resolves with its label while rooms are open; the room and announcement
     * signals come in order; closing empties the local room. Messages of others count as unseen,
     * the user's own do not, and a room's messages stop counting once the room is closed.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void breakoutRoomsGateTheLocalRoomAndUnseenMessages() {
        SessionManager sm = engine();
        Peer host = host();
        String me = joinAndWait(sm, host);
        ChatManager chat = sm.getChatManager();
        BreakoutRoomManager rooms = BreakoutRoomManager.getInstance();
        rooms.breakoutRoomsActiveChanged.addListener(roomsHeard);
        rooms.announcementActiveChanged.addListener(announcementHeard);

        host.chat("Public");
        chat.sendMessage("Mine", null);
        waitFor("both messages", () -> chat.getMessages().size() == 2);
        assertEquals(1, chat.getUnseenMessagesCount());

        heard.clear();
        List<String> ids = (List<String>) host.op("breakout_open", "rooms", List.of("", "Green"),
                "assign", Map.of(me, 1)).get("rooms");
        waitFor("the local room", () -> !rooms.getLocalRoomId().isEmpty());
        assertEquals(ids.get(0), rooms.getLocalRoomId());
        assertEquals("Room 1", rooms.getLocalRoom().getLabel());
        assertEquals("Green", sm.getBreakoutRoom(ids.get(1)).getLabel());
        host.op("chat", "text", "In room one", "room", ids.get(0));
        waitFor("the room message", () -> chat.getMessages().size() == 3);
        assertEquals(2, chat.getUnseenMessagesCount());

        host.op("breakout_announcement", "active", true);
        host.op("breakout_close");
        waitFor("the rooms to close", () -> heard.stream().filter(h -> h.startsWith("rooms false")).count() == 2);
        assertEquals(List.of("rooms true in '" + ids.get(0) + "'", "announcement true", "announcement false",
                "rooms false in ''", "rooms false in ''"),
                heard.stream().filter(h -> h.startsWith("rooms") || h.startsWith("announcement")).collect(Collectors.toList()));
        assertEquals(1, chat.getUnseenMessagesCount());
    }

    /**
     * Without the room filter every unseen message counts, so marking the chat seen publishes the
     * unseen messages of other rooms it leaves unseen, as a recount does, not 0.
     */
    @Test
    public void markingAllSeenPublishesWhatStillCounts() {
        engine();
        CommonBridge.updateFlagStatus(ROOM_CHAT_FLAG, false);
        ChatManager chat = new ChatManager(1);
        chat.messagesUpdated(new ChatMessage[]{new ChatMessage(null, null, "Blue", 1, "In Blue", false),
                new ChatMessage(null, null, "", 2, "Public", false)});
        AtomicReference<Integer> published = new AtomicReference<>();
        chat.unseenCountChanged.addListener(published::set);

        chat.setAllMessageToSeen();
        waitFor("the unseen count", () -> published.get() != null);
        assertEquals(1, (int) published.get());
        assertEquals(1, chat.getUnseenMessagesCount());
    }

    /**
     * A video listener that comes and goes again while video is about to be turned off does not
     * keep it on: once the last one is gone, video goes off after the delay.
     */
    @Test
    public void videoGoesOffOnceTheLastWatcherLeft() {
        SessionManager sm = engine();
        Peer host = host();
        joinAndWait(sm, host);
        SessionParticipant olga = sm.getParticipant(host.id());
        ValueSignalSingle.SignalListener<Bitmap> first = b -> { };
        ValueSignalSingle.SignalListener<Bitmap> second = b -> { };

        olga.addImageChangedListener(first, true);
        assertTrue(videoEnabled(olga));
        olga.removeImageChangedListener(first);
        olga.addImageChangedListener(second, true);
        olga.removeImageChangedListener(second);
        waitFor("video off", () -> !videoEnabled(olga));
    }

    private static boolean videoEnabled(SessionParticipant participant) {
        return ReflectionHelpers.getField(Shadow.extract(participant), "videoEnabled");
    }
}
