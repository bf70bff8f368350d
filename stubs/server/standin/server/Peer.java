// Stand-in server: Peer, a participant played through the meeting protocol (see MeetingServer),
// for tests and for a person who wants a second participant next to the app.
//
// By hand, with the server running (java standin.server.StandInServer 8080):
//   java -cp <test classes> standin.server.Peer 8080 <session code> <nickname> [<email> <password>]
// prints each event as a JSON line and reads commands, one a line:
//   chat <text>            a public chat message
//   <JSON object>          any operation, e.g. {"op":"set_right","participant":"p1","right":"audio_stream","value":false}
//   leave                  (or end of input) leaves and exits
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One participant of a meeting on the stand-in server at 127.0.0.1. It keeps the events it has
 * read: {@link #await} takes the first unclaimed one that matches, reading more while it waits, and
 * {@link #participantId} follows who is in the meeting.
 */
public final class Peer {

    private final String base;
    private final String token;
    private final String id;
    private final Map<String, Object> session;
    private final List<Map<String, Object>> unclaimed = new ArrayList<>();
    /** participant id to nickname, as the events tell */
    private final Map<String, String> present = new LinkedHashMap<>();
    private long lastSeq;
    private boolean closed;

    private Peer(String base, Map<String, Object> joined) {
        this.base = base;
        this.token = Json.string(joined, "token");
        this.id = Json.string(joined, "participant_id");
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) joined.get("session");
        this.session = info;
    }

    /** Joins as a guest. */
    public static Peer join(int port, String code, String nickname) {
        return join(port, Json.object("code", code, "nickname", nickname));
    }

    /** Joins as the account (the session's owner joins as host). */
    public static Peer joinAs(int port, String code, String nickname, String email, String password) {
        return join(port, Json.object("code", code, "nickname", nickname, "username", email, "password", password));
    }

    private static Peer join(int port, Map<String, Object> params) {
        String base = "http://127.0.0.1:" + port + MeetingServer.PREFIX;
        Map<String, Object> reply = request(base + "join", Json.write(params));
        if (reply.containsKey("error"))
            throw new IllegalStateException("Join refused: " + Json.string(reply, "error") + ": " + Json.string(reply, "message"));
        return new Peer(base, reply);
    }

    /** This participant's id. */
    public String id() {
        return id;
    }

    /** The session as the join reply described it: code, name, type, permissions. */
    public Map<String, Object> session() {
        return session;
    }

    /**
     * Sends an operation with the given members (name, value, name, value, ...) and returns the
     * reply. A refusal throws IllegalStateException with the server's error.
     */
    public Map<String, Object> op(String op, Object... membersAndValues) {
        Map<String, Object> body = Json.object(membersAndValues);
        body.put("op", op);
        return send(body);
    }

    /** Sends a public chat message. */
    public void chat(String text) {
        op("chat", "text", text);
    }

    /** Leaves the meeting. */
    public void leave() {
        op("leave");
    }

    /** Adds a slide showing the PNG image; returns the slide's id. */
    public String addPictureSlide(byte[] png) {
        return Json.string(op("slide_add", "kind", "picture", "png", Base64.getEncoder().encodeToString(png)), "slide");
    }

    /** Adds a slide showing the text; returns the slide's id. */
    public String addTextSlide(String text) {
        return Json.string(op("slide_add", "kind", "text", "text", text), "slide");
    }

    /** Shows the slide to everyone as the presentation slide; "" ends the presentation. */
    public void present(String slideId) {
        op("present", "slide", slideId);
    }

    /** Moves the pointer on the slide; negative coordinates hide it. */
    public void pointer(String slideId, int x, int y, boolean animated) {
        op("pointer", "slide", slideId, "x", x, "y", y, "animated", animated);
    }

    /** Publishes the PNG image as this participant's picture; null removes it. */
    public void publishPicture(byte[] png) {
        op("picture", "png", png == null ? "" : Base64.getEncoder().encodeToString(png));
    }

    /** Publishes the PNG image as the next frame of this participant's video; null stops it. */
    public void publishVideo(byte[] png) {
        op("video", "png", png == null ? "" : Base64.getEncoder().encodeToString(png));
    }

    /**
     * The first unclaimed event of the type that passes the test, waiting up to timeoutMs for it;
     * the event is claimed. Throws IllegalStateException when none comes.
     */
    public synchronized Map<String, Object> await(String type, Predicate<Map<String, Object>> test, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator<Map<String, Object>> it = unclaimed.iterator(); it.hasNext(); ) {
                Map<String, Object> event = it.next();
                if (type.equals(event.get("type")) && test.test(event)) {
                    it.remove();
                    return event;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || closed)
                throw new IllegalStateException("No " + type + " event came to " + id + "; unclaimed: " + unclaimed);
            read(Math.min(left, 1000));
        }
    }

    /** The first unclaimed event of the type, waiting up to timeoutMs. */
    public Map<String, Object> await(String type, long timeoutMs) {
        return await(type, event -> true, timeoutMs);
    }

    /** The id of the participant with this nickname, waiting up to timeoutMs for them to be there. */
    public synchronized String participantId(String nickname, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Map.Entry<String, String> entry : present.entrySet())
                if (entry.getValue().equals(nickname))
                    return entry.getKey();
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || closed)
                throw new IllegalStateException("Nobody called " + nickname + " is in the meeting; present: " + present);
            read(Math.min(left, 1000));
        }
    }

    /**
     * Reads the events that came since the last read, waiting up to waitMs for the first; they are
     * kept unclaimed and returned.
     */
    public synchronized List<Map<String, Object>> read(long waitMs) {
        if (closed)
            return new ArrayList<>();
        Map<String, Object> reply = request(base + "events?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)
                + "&after=" + lastSeq + "&wait=" + waitMs, null);
        if (reply.containsKey("error"))
            throw new IllegalStateException("Reading events failed: " + Json.string(reply, "error"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> events = (List<Map<String, Object>>) reply.get("events");
        for (Map<String, Object> event : events) {
            lastSeq = ((Number) event.get("seq")).longValue();
            follow(event);
        }
        unclaimed.addAll(events);
        closed = Json.bool(reply, "closed");
        return events;
    }

    @SuppressWarnings("unchecked")
    private void follow(Map<String, Object> event) {
        switch (Json.string(event, "type")) {
            case "participant_joined": {
                Map<String, Object> p = (Map<String, Object>) event.get("participant");
                present.put(Json.string(p, "id"), Json.string(p, "nickname"));
                break;
            }
            case "nickname":
                present.put(Json.string(event, "id"), Json.string(event, "nickname"));
                break;
            case "participant_left":
                present.remove(Json.string(event, "id"));
                break;
            default:
                break;
        }
    }

    private Map<String, Object> send(Map<String, Object> body) {
        body.put("token", token);
        Map<String, Object> reply = request(base + "op", Json.write(body));
        if (reply.containsKey("error"))
            throw new IllegalStateException(body.get("op") + " refused: " + Json.string(reply, "error") + ": "
                    + Json.string(reply, "message"));
        return reply;
    }

    /** A GET (body null) or POST of JSON; returns the reply object. */
    private static Map<String, Object> request(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(45_000);
                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP status " + connection.getResponseCode() + " from " + url);
                try (InputStream in = connection.getInputStream()) {
                    return Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("The meeting server at " + url + " cannot be reached", e);
        } catch (Json.ParseException e) {
            throw new IllegalStateException("The meeting server sent a reply that is not JSON: " + e.getMessage(), e);
        }
    }

    /** Plays a participant by hand; see the top of this file. */
    public static void main(String[] args) throws IOException {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: Peer <port> <session code> <nickname> [<email> <password>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Peer peer = args.length == 5 ? joinAs(port, args[1], args[2], args[3], args[4]) : join(port, args[1], args[2]);
        System.out.println("joined as " + peer.id() + ": " + Json.write(peer.session()));
        Thread printer = new Thread(() -> {
            while (!peer.closed) {
                List<Map<String, Object>> events;
                synchronized (peer) {
                    events = peer.read(20_000);
                    peer.unclaimed.clear();
                }
                for (Map<String, Object> event : events)
                    System.out.println(Json.write(event));
            }
            System.out.println("left the meeting");
            System.exit(0);
        }, "peer-events");
        printer.setDaemon(true);
        printer.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            try {
                if (line.equals("leave"))
                    break;
                if (line.startsWith("chat "))
                    peer.chat(line.substring(5));
                else if (line.startsWith("{"))
                    System.out.println(Json.write(peer.send(Json.parseObject(line))));
                else if (!line.isEmpty())
                    System.out.println("commands: chat <text> | <JSON operation> | leave");
            } catch (RuntimeException | Json.ParseException e) {
                System.out.println(e.getMessage());
            }
        }
        peer.leave();
    }
}
