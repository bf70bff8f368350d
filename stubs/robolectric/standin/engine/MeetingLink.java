/*
 * Stand-in for the native engine's connection to one meeting: it joins over HTTP at the session
 * server the app names (the stand-in server's meeting server, standin.server.MeetingServer, whose
 * top comment describes the protocol), long-polls the participant's event queue on a background
 * thread and turns each event into the engine's callbacks into the Java objects. Runs under
 * Robolectric.
 */
package standin.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoom;
import com.jalderia.islgroop.android.session.ChatManager;
import com.jalderia.islgroop.android.session.ChatMessage;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

/**
 * One meeting connection. Every callback reaches the app on the main looper, in the order the
 * server sent the events (notes/native.md §15-16): the state goes 1, then 2 after a join (the chat
 * and slide managers attached first) or stateError then 0 after a refusal; a participant's role,
 * rights and audio status are set before participantJoined; one SessionParticipant per participant
 * id serves every callback. Leaving, being removed or losing the server ends with state 3, the
 * teardown (everyone gone, chat closed, slides cleared, podium empty, breakout rooms closed) and
 * state 0 once the leave has gone out; a lost server while connected is stateError(3) first, which
 * makes the app disconnect.
 */
final class MeetingLink {

    private static final String LOG_TAG = "StandIn/MeetingLink";

    private static final int POLL_WAIT_MS = 20_000;
    private static final int READ_TIMEOUT_MS = POLL_WAIT_MS + 15_000;

    /** The server's right names in the order of SessionParticipant's RIGHT_ numbers. */
    static final List<String> RIGHTS = List.of("share_browse", "share_navigate", "audio_stream",
            "audio_remote_mute", "video_stream", "video_receive_podium", "video_receive_all", "chat_private");

    /** The server's role names at the index of SessionParticipant's ROLE_ numbers. */
    private static final List<String> ROLES = List.of("", "guest", "presenter", "host");

    /** The server's session types at the index of the engine's type numbers. */
    private static final List<String> TYPES = List.of("meeting", "webinar", "classroom");

    /** A breakout room as the server announced it. */
    private static final class Room {
        final int number;
        final String label;

        Room(int number, String label) {
            this.number = number;
            this.label = label;
        }
    }

    private final Engine engine;
    private final SessionManager sm;
    private final String base;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Sends the join, the operations and the leave to the server, one after another. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "meeting-ops");
        thread.setDaemon(true);
        return thread;
    });

    volatile String sessionCode;
    volatile String sessionName = "";
    volatile int sessionType = -1;
    volatile int permissions;
    volatile boolean ready;
    volatile String podiumId = "";

    private volatile String token;
    private volatile String localId = "";
    private volatile Thread poller;
    /** Set once no more traffic with the server is wanted or possible. */
    private volatile boolean ending;
    /** Set by shutdown: nothing more reaches the app. */
    private volatile boolean stopped;
    /** Main thread: the end of the meeting has been queued; later events are dropped. */
    private boolean closing;
    /** Main thread: the participants by id, in join order. */
    private final Map<String, SessionParticipant> participants = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** Main thread: whether breakout rooms are open. */
    private boolean breakoutOpen;
    /** Main thread: the meeting's slides, presentation and pointer. */
    final SlideEvents slides = new SlideEvents(this);
    /** Main thread: the participants' pictures and video frames. */
    private final PictureEvents pictures = new PictureEvents(this);
    /** The local desktop share and the others' (their frames come on the main thread). */
    final DesktopShare desktop = new DesktopShare(this);

    private MeetingLink(Engine engine, SessionManager sm, String server, int port, String sessionCode) {
        this.engine = engine;
        this.sm = sm;
        this.sessionCode = sessionCode == null ? "" : sessionCode;
        String host = server == null ? "" : server.trim();
        this.base = (port == 443 ? "https" : "http") + "://" + host + (port > 0 ? ":" + port : "") + "/meeting/";
    }

    /**
     * Starts joining a meeting (SessionManager.connect); the outcome arrives as callbacks. The
     * link becomes the engine's current one, so callbacks of an earlier link stop.
     */
    static void connect(Engine engine, SessionManager sm, String server, int port, String sessionCode,
                        String nickname, String webToken, String username, String password) {
        MeetingLink link = new MeetingLink(engine, sm, server, port, sessionCode);
        engine.setLink(link);
        link.callSessionManager("stateChanged", ClassParameter.from(int.class, SessionManager.STATE_CONNECTING));
        if (server == null || server.trim().isEmpty()) {
            link.fail(SessionManager.ERROR_NO_SERVER_ADDRESS);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("code", sessionCode);
            params.put("nickname", nickname);
            params.put("username", username);
            params.put("password", password);
            params.put("web_token", webToken);
            params.put("join_uid", engine.joinUid());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        link.sender.execute(() -> link.join(params));
    }

    /** Leaves the meeting (SessionManager.disconnect; also re-entered from stateError). Main thread. */
    void disconnect() {
        if (closing)
            return;
        boolean leave = !ending;
        ending = true;
        if (leave)
            submit(() -> {
                if (token != null)
                    request("op", new JSONObject().put("token", token).put("op", "leave").toString());
            });
        end();
    }

    /**
     * Sends an operation of the local participant (members given as name, value, ...); nothing is
     * sent once the meeting is ending or before the join has succeeded. A refusal is only logged.
     */
    void send(String op, Object... membersAndValues) {
        sendLatest(op, () -> membersAndValues);
    }

    /**
     * Like send, but the members are taken only when the sender thread comes to the operation, so
     * a caller can hand over its newest data then; a null from the supplier sends nothing.
     */
    void sendLatest(String op, Supplier<Object[]> members) {
        if (ending || token == null)
            return;
        submit(() -> {
            Object[] membersAndValues = members.get();
            if (membersAndValues == null)
                return;
            JSONObject body = new JSONObject().put("token", token).put("op", op);
            for (int i = 0; i + 1 < membersAndValues.length; i += 2)
                body.put((String) membersAndValues[i], membersAndValues[i + 1]);
            JSONObject reply = request("op", body.toString());
            if (reply.has("error"))
                Log.w(LOG_TAG, op + " refused: " + reply.optString("error") + ": " + reply.optString("message"));
        });
    }

    /** The breakout room with this id, or null for an id the server never announced. */
    BreakoutRoom breakoutRoom(String id) {
        Room room = id == null ? null : rooms.get(id);
        return room == null ? null : new BreakoutRoom(id, room.number);
    }

    /** The room's own label, "" when it has none (the app then shows its default label). */
    String breakoutRoomLabel(String id) {
        Room room = id == null ? null : rooms.get(id);
        return room == null ? "" : room.label;
    }

    /**
     * Stops the threads (the engine is replaced): the sender at once, the event thread when its
     * current poll returns (a blocked read does not see the interrupt); nothing more is delivered.
     */
    void shutdown() {
        stopped = true;
        ending = true;
        sender.shutdownNow();
        Thread thread = poller;
        if (thread != null)
            thread.interrupt();
    }

    /** Sender thread: the join request, then state 2 and the event thread, or the refusal. */
    private void join(JSONObject params) {
        JSONObject reply;
        try {
            reply = request("join", params.toString());
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot reach the meeting server at " + base, e);
            fail(SessionManager.ERROR_CONNECTION_FAILED);
            return;
        } catch (JSONException e) {
            fail(SessionManager.ERROR_RESPONSE_EMPTY);
            return;
        }
        String error = reply.optString("error");
        if (!error.isEmpty()) {
            Log.w(LOG_TAG, "Join refused: " + error + ": " + reply.optString("message"));
            fail(errorCode(error));
            return;
        }
        JSONObject session = reply.optJSONObject("session");
        if (session == null)
            session = new JSONObject();
        sessionCode = session.optString("code", sessionCode);
        sessionName = session.optString("name");
        sessionType = TYPES.indexOf(session.optString("type"));
        permissions = session.optInt("permissions");
        localId = reply.optString("participant_id");
        token = reply.optString("token");
        if (ending)
            return;
        deliverLive(() -> {
            engine.attachManagers();
            callSessionManager("stateChanged", ClassParameter.from(int.class, SessionManager.STATE_CONNECTED));
            // Started only now, so the events come after the app has heard of state 2.
            Thread thread = new Thread(this::poll, "meeting-events");
            thread.setDaemon(true);
            poller = thread;
            thread.start();
        });
    }

    /** Event thread: long-polls the queue until the meeting ends; a lost server ends it too. */
    private void poll() {
        long after = 0;
        while (!ending) {
            JSONObject reply;
            try {
                reply = request("events?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                        + "&after=" + after + "&wait=" + POLL_WAIT_MS, null);
            } catch (IOException | JSONException e) {
                if (!ending) {
                    Log.w(LOG_TAG, "Lost the meeting server at " + base, e);
                    dropped();
                }
                return;
            }
            if (reply.has("error")) {
                if (!ending) {
                    Log.w(LOG_TAG, "The meeting server ended this participant: " + reply.optString("error"));
                    dropped();
                }
                return;
            }
            JSONArray events = reply.optJSONArray("events");
            if (events != null && events.length() > 0) {
                after = events.optJSONObject(events.length() - 1).optLong("seq");
                deliverLive(() -> handle(events));
            }
            if (reply.optBoolean("closed"))
                ending = true;
        }
    }

    /** The join failed: the error, then the disconnected state. */
    private void fail(int errorCode) {
        ending = true;
        sender.shutdown();
        deliverLive(() -> {
            closing = true;
            callSessionManager("stateError", ClassParameter.from(int.class, errorCode));
            callSessionManager("stateChanged", ClassParameter.from(int.class, SessionManager.STATE_DISCONNECTED));
        });
    }

    /**
     * The server is gone: stateError(3). While connected the app answers that by disconnecting,
     * which ends the meeting; otherwise it is ended here.
     */
    private void dropped() {
        ending = true;
        deliverLive(() -> {
            callSessionManager("stateError", ClassParameter.from(int.class, SessionManager.ERROR_CONNECTION_FAILED));
            if (!closing)
                end();
        });
    }

    /**
     * Ends the meeting: state 3 now (the app hears it before the rest, as from the engine's own
     * thread); the requests already queued (the leave) still go out, and once they have, the
     * teardown and state 0 come on the main looper. Main thread.
     */
    private void end() {
        closing = true;
        callSessionManager("stateChanged", ClassParameter.from(int.class, SessionManager.STATE_DISCONNECTING));
        Runnable finish = () -> {
            deliver(this::teardown);
            deliver(() -> callSessionManager("stateChanged",
                    ClassParameter.from(int.class, SessionManager.STATE_DISCONNECTED)));
        };
        try {
            sender.execute(finish);
        } catch (RejectedExecutionException e) {
            finish.run();
        }
        sender.shutdown();
    }

    private void teardown() {
        engine.devices.stop(sm);
        desktop.ended();
        ready = false;
        for (SessionParticipant p : new ArrayList<>(participants.values()))
            callSessionManager("participantGone", ClassParameter.from(SessionParticipant.class, p));
        participants.clear();
        ChatManager chat = sm.getChatManager();
        if (chat != null)
            ReflectionHelpers.callInstanceMethod(chat, "chatClosed");
        SlideManager slides = sm.getSlideManager();
        if (slides != null) {
            ReflectionHelpers.callInstanceMethod(slides, "clearSlides");
            ReflectionHelpers.callInstanceMethod(slides, "presentationSlideChanged", ClassParameter.from(Slide.class, null));
        }
        podiumId = "";
        callSessionManager("onPodiumParticipantChanged", ClassParameter.from(SessionParticipant.class, null));
        breakoutOpen = false;
        sm.breakoutRoomsStarted(false);
    }

    /** Main thread: one batch of events, in order. */
    private void handle(JSONArray events) {
        for (int i = 0; i < events.length() && !closing; i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null)
                dispatch(event);
        }
    }

    private void dispatch(JSONObject event) {
        String type = event.optString("type");
        SessionParticipant p = participants.get(event.optString("id"));
        switch (type) {
            case "participant_joined":
                joined(event.optJSONObject("participant"));
                break;
            case "participant_left":
                if (p != null) {
                    participants.remove(p.getUserstring());
                    callSessionManager("participantGone", ClassParameter.from(SessionParticipant.class, p));
                }
                break;
            case "nickname":
                if (p != null)
                    ReflectionHelpers.callInstanceMethod(p, "changedNickname",
                            ClassParameter.from(String.class, event.optString("nickname")));
                break;
            case "role":
                if (p != null)
                    ReflectionHelpers.callInstanceMethod(p, "changedRole",
                            ClassParameter.from(int.class, Math.max(0, ROLES.indexOf(event.optString("role")))));
                break;
            case "right": {
                int right = RIGHTS.indexOf(event.optString("right"));
                if (p != null && right >= 0)
                    setRight(p, right, event.optBoolean("value"));
                break;
            }
            case "audio_status":
                if (p != null)
                    ReflectionHelpers.callInstanceMethod(p, "audioStatusChanged",
                            ClassParameter.from(int.class, event.optInt("status")));
                break;
            case "podium":
                podiumId = event.optString("id");
                callSessionManager("onPodiumParticipantChanged",
                        ClassParameter.from(SessionParticipant.class, participants.get(podiumId)));
                break;
            case "chat":
                if (sm.getChatManager() != null)
                    ReflectionHelpers.callInstanceMethod(sm.getChatManager(), "messageAdded",
                            ClassParameter.from(ChatMessage.class, message(event, false)));
                break;
            case "chat_history": {
                JSONArray list = event.optJSONArray("messages");
                ChatMessage[] messages = new ChatMessage[list == null ? 0 : list.length()];
                for (int i = 0; i < messages.length; i++)
                    messages[i] = message(list.optJSONObject(i), true);
                if (sm.getChatManager() != null)
                    ReflectionHelpers.callInstanceMethod(sm.getChatManager(), "messagesUpdated",
                            ClassParameter.from(ChatMessage[].class, messages));
                break;
            }
            case "av_request":
                if (local() != null)
                    local().onAVControlRequest(event.optString("from"), event.optString("from_nickname"),
                            event.optString("request"), event.optString("param"));
                break;
            case "desktop_request":
                if (local() != null)
                    local().onDesktopStreamRequest(event.optString("from"), event.optBoolean("start"));
                break;
            case "kicked":
                ending = true;
                callSessionManager("kickedOut");
                break;
            case "breakout_rooms":
                breakoutRooms(event);
                break;
            case "breakout_room":
                if (p != null) {
                    String room = event.optString("room");
                    ((ShadowSessionParticipant) Shadow.extract(p)).room = room;
                    p.assignedBreakoutRoom(room);
                }
                break;
            case "breakout_announcement":
                sm.breakoutRoomsAnnouncementStarted(event.optBoolean("active"));
                break;
            case "ready":
                ready = true;
                callSessionManager("meetingReady");
                break;
            case "slide_added":
            case "slide_removed":
            case "presentation":
            case "pointer":
                slides.dispatch(event);
                break;
            case "picture":
            case "video":
                pictures.dispatch(event, p);
                break;
            case "desktop_started":
            case "desktop_frame":
            case "desktop_stopped":
                desktop.dispatch(event, p);
                break;
            default:
                // av_reply answers a request this app never sends; other types are not known yet.
                Log.d(LOG_TAG, "Event not handled: " + type);
                break;
        }
    }

    /**
     * A participant arrives: the one Java object for its id, with role, rights, audio status and
     * breakout room set before participantJoined.
     */
    private void joined(JSONObject info) {
        if (info == null)
            return;
        String id = info.optString("id");
        SessionParticipant p = participants.get(id);
        if (p == null)
            p = new SessionParticipant(engine.newHandle(), id, info.optString("nickname"), id.equals(localId));
        ShadowSessionParticipant shadow = Shadow.extract(p);
        shadow.link = this;
        shadow.room = info.optString("room");
        participants.put(id, p);
        ReflectionHelpers.callInstanceMethod(p, "changedRole",
                ClassParameter.from(int.class, Math.max(0, ROLES.indexOf(info.optString("role")))));
        JSONObject rights = info.optJSONObject("rights");
        for (int right = 0; right < RIGHTS.size(); right++)
            setRight(p, right, rights != null && rights.optBoolean(RIGHTS.get(right)));
        ReflectionHelpers.callInstanceMethod(p, "audioStatusChanged",
                ClassParameter.from(int.class, info.optInt("audio_status")));
        callSessionManager("participantJoined", ClassParameter.from(SessionParticipant.class, p));
    }

    private static void setRight(SessionParticipant p, int right, boolean value) {
        ((ShadowSessionParticipant) Shadow.extract(p)).setRight(right, value);
        ReflectionHelpers.callInstanceMethod(p, "onRightChanged",
                ClassParameter.from(int.class, right), ClassParameter.from(boolean.class, value));
    }

    /**
     * Rooms opened (their list comes first, so every assigned id resolves), relabelled or closed.
     * The assignments follow as breakout_room events.
     */
    private void breakoutRooms(JSONObject event) {
        JSONArray list = event.optJSONArray("rooms");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject room = list.optJSONObject(i);
            rooms.put(room.optString("id"), new Room(room.optInt("number"), room.optString("label")));
        }
        if (event.optBoolean("active")) {
            if (!breakoutOpen) {
                breakoutOpen = true;
                sm.breakoutRoomsStarted(true);
            }
            sm.breakoutRoomsChanged();
        } else if (breakoutOpen) {
            breakoutOpen = false;
            sm.breakoutRoomsStarted(false);
        }
    }

    /** A chat event as the app's message; the local user's own messages count as seen. */
    private ChatMessage message(JSONObject event, boolean seen) {
        SessionParticipant from = participants.get(event.optString("from"));
        SessionParticipant to = participants.get(event.optString("to"));
        return new ChatMessage(from, to, event.optString("room"), event.optLong("time"), event.optString("text"),
                seen || from != null && from.isLocal());
    }

    private SessionParticipant local() {
        return participants.get(localId);
    }

    /** Main thread: the participant with this id, or null when it is not in the meeting. */
    SessionParticipant participant(String id) {
        return participants.get(id);
    }

    /** Maps the server's refusal of a join to the engine's error code (SessionManager.ERROR_*). */
    private static int errorCode(String error) {
        switch (error) {
            case "invalid_credentials":
                return SessionManager.ERROR_INVALID_CREDENTIALS;
            case "invalid_webtoken":
                return SessionManager.ERROR_INVALID_WEBTOKEN;
            case "invalid_session_code":
                return SessionManager.ERROR_INVALID_SESSION_CODE;
            case "registration_required":
                return SessionManager.ERROR_SESSION_NO_INVITE;
            default:
                return SessionManager.ERROR_UNKNOWN;
        }
    }

    private void callSessionManager(String method, ClassParameter<?>... parameters) {
        ReflectionHelpers.callInstanceMethod(sm, method, parameters);
    }

    /** Runs on the main looper while this is the engine's current link. */
    private void deliver(Runnable callback) {
        main.post(() -> {
            if (!stopped && Engine.get() == engine && engine.link() == this)
                callback.run();
        });
    }

    /** Like deliver, but dropped once the meeting is ending. */
    private void deliverLive(Runnable callback) {
        deliver(() -> {
            if (!closing)
                callback.run();
        });
    }

    /** A piece of server traffic for the sender thread; failures are logged. */
    private interface Traffic {
        void run() throws IOException, JSONException;
    }

    private void submit(Traffic traffic) {
        try {
            sender.execute(() -> {
                try {
                    traffic.run();
                } catch (IOException | JSONException e) {
                    Log.w(LOG_TAG, "Request to the meeting server at " + base + " failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.d(LOG_TAG, "The meeting has ended; request dropped");
        }
    }

    /** A GET (body null) or a POST of JSON to base + path; returns the reply object. */
    private JSONObject request(String path, String body) throws IOException, JSONException {
        return Engine.request(base + path, body, null, READ_TIMEOUT_MS);
    }
}
