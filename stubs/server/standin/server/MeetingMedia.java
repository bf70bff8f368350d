// Stand-in server: what the meeting server (MeetingServer) keeps of one meeting's slides, shown
// (presentation) slide, pointer, participants' pictures and video. MeetingServer's top comment
// lists the operations and events; this class runs them under MeetingServer's lock.
package standin.server;

import static standin.server.MeetingServer.error;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The slides of one meeting in the order they were added, the presentation slide, the pointer,
 * and per participant its picture, its latest video frame and who watches that video. Pictures and
 * frames are PNG images, carried as base64 text.
 */
final class MeetingMedia {

    /** Sends an event to one participant, or to everyone in the meeting when the id is null. */
    interface Outbox {
        void send(String to, Map<String, Object> event);
    }

    /** Slide ids are unique within the server's run, so a meeting held again never reuses one. */
    private static final AtomicLong LAST_SLIDE = new AtomicLong();

    /** The size of a text slide. */
    static final int TEXT_SLIDE_WIDTH = 800;
    static final int TEXT_SLIDE_HEIGHT = 600;

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** Slide id to its description, as slide_added carries it. */
    private final Map<String, Map<String, Object>> slides = new LinkedHashMap<>();
    private String presentation = "";
    /** The pointer event that showed the pointer, or null while it is hidden. */
    private Map<String, Object> pointer;
    /** Participant id to its picture. */
    private final Map<String, String> pictures = new LinkedHashMap<>();
    /** Participant id to its latest video frame. */
    private final Map<String, String> frames = new HashMap<>();
    /** Participant id to the ids of those who watch its video. */
    private final Map<String, Set<String>> viewers = new HashMap<>();

    /**
     * Runs a media operation of participant me; returns an error reply, or null when done (the
     * reply may gain fields). present holds the ids of the participants in the meeting.
     */
    Map<String, Object> op(String me, boolean host, boolean navigate, Set<String> present, String op,
                           Map<String, Object> params, Map<String, Object> reply, Outbox out) {
        switch (op) {
            case "slide_add":
                return addSlide(me, params, reply, out);
            case "slide_remove": {
                Map<String, Object> slide = slides.get(Json.string(params, "slide"));
                if (slide == null)
                    return unknownSlide();
                if (!host && !me.equals(slide.get("creator")))
                    return error("not_allowed", "Only a host or the slide's creator may remove it.");
                removeSlide(Json.string(slide, "id"), out);
                return null;
            }
            case "present": {
                if (!navigate)
                    return error("not_allowed", "Only a host or a participant with share_navigate may present.");
                String id = Json.string(params, "slide");
                if (!id.isEmpty() && !slides.containsKey(id))
                    return unknownSlide();
                presentation = id;
                out.send(null, Json.object("type", "presentation", "slide", id));
                return null;
            }
            case "pointer": {
                if (!navigate)
                    return error("not_allowed", "Only a host or a participant with share_navigate may point.");
                String id = Json.string(params, "slide");
                if (!id.isEmpty() && !slides.containsKey(id))
                    return unknownSlide();
                long x = number(params, "x");
                long y = number(params, "y");
                Map<String, Object> event = Json.object("type", "pointer", "slide", id, "x", x, "y", y,
                        "animated", Json.bool(params, "animated"));
                pointer = id.isEmpty() || x < 0 || y < 0 ? null : event;
                out.send(null, event);
                return null;
            }
            case "picture": {
                String png = Json.string(params, "png");
                if (!png.isEmpty() && pngSize(png) == null)
                    return notPng();
                if (png.isEmpty())
                    pictures.remove(me);
                else
                    pictures.put(me, png);
                out.send(null, Json.object("type", "picture", "id", me, "png", png));
                return null;
            }
            case "video": {
                String png = Json.string(params, "png");
                if (!png.isEmpty() && pngSize(png) == null)
                    return notPng();
                if (png.isEmpty())
                    frames.remove(me);
                else
                    frames.put(me, png);
                for (String viewer : viewers.getOrDefault(me, Set.of()))
                    out.send(viewer, Json.object("type", "video", "id", me, "png", png));
                return null;
            }
            default: { // video_subscribe
                String publisher = Json.string(params, "participant");
                if (!present.contains(publisher))
                    return error("unknown_participant", "There is no such participant in this meeting.");
                if (Json.bool(params, "on")) {
                    viewers.computeIfAbsent(publisher, id -> new LinkedHashSet<>()).add(me);
                    if (frames.containsKey(publisher))
                        out.send(me, Json.object("type", "video", "id", publisher, "png", frames.get(publisher)));
                } else if (viewers.containsKey(publisher)) {
                    viewers.get(publisher).remove(me);
                }
                return null;
            }
        }
    }

    /** What a joiner gets after the participants: pictures, slides, presentation and pointer. */
    List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map.Entry<String, String> picture : pictures.entrySet())
            events.add(Json.object("type", "picture", "id", picture.getKey(), "png", picture.getValue()));
        for (Map<String, Object> slide : slides.values())
            events.add(Json.object("type", "slide_added", "slide", slide));
        if (!presentation.isEmpty())
            events.add(Json.object("type", "presentation", "slide", presentation));
        if (pointer != null)
            events.add(pointer);
        return events;
    }

    /** A participant has left: its slides go, and so do its picture, video and watching. */
    void left(String id, Outbox out) {
        List<String> own = new ArrayList<>();
        for (Map<String, Object> slide : slides.values())
            if (id.equals(slide.get("creator")))
                own.add(Json.string(slide, "id"));
        for (String slide : own)
            removeSlide(slide, out);
        pictures.remove(id);
        frames.remove(id);
        viewers.remove(id);
        for (Set<String> set : viewers.values())
            set.remove(id);
    }

    private Map<String, Object> addSlide(String me, Map<String, Object> params, Map<String, Object> reply, Outbox out) {
        String kind = Json.string(params, "kind");
        String id = "s" + LAST_SLIDE.incrementAndGet();
        Map<String, Object> slide;
        if (kind.equals("picture")) {
            String png = Json.string(params, "png");
            int[] size = pngSize(png);
            if (size == null)
                return notPng();
            slide = Json.object("id", id, "creator", me, "kind", kind, "width", size[0], "height", size[1], "png", png);
        } else if (kind.equals("text")) {
            String text = Json.string(params, "text");
            if (text.trim().isEmpty())
                return error("bad_request", "The text is empty.");
            slide = Json.object("id", id, "creator", me, "kind", kind, "width", TEXT_SLIDE_WIDTH,
                    "height", TEXT_SLIDE_HEIGHT, "text", text);
        } else {
            return error("bad_request", "kind must be picture or text.");
        }
        slides.put(id, slide);
        out.send(null, Json.object("type", "slide_added", "slide", slide));
        reply.put("slide", id);
        return null;
    }

    /** Removes a slide; the presentation and the pointer leave it first. */
    private void removeSlide(String id, Outbox out) {
        if (pointer != null && id.equals(pointer.get("slide"))) {
            pointer = null;
            out.send(null, Json.object("type", "pointer", "slide", "", "x", -1, "y", -1, "animated", false));
        }
        if (presentation.equals(id)) {
            presentation = "";
            out.send(null, Json.object("type", "presentation", "slide", ""));
        }
        slides.remove(id);
        out.send(null, Json.object("type", "slide_removed", "id", id));
    }

    /** Width and height of a base64 PNG image, read from its header; null when it is not one. */
    static int[] pngSize(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length < 24)
            return null;
        for (int i = 0; i < PNG_SIGNATURE.length; i++)
            if (bytes[i] != PNG_SIGNATURE[i])
                return null;
        if (!new String(bytes, 12, 4, StandardCharsets.US_ASCII).equals("IHDR"))
            return null;
        int width = readInt(bytes, 16);
        int height = readInt(bytes, 20);
        return width > 0 && height > 0 ? new int[]{width, height} : null;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
    }

    private static long number(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }

    private static Map<String, Object> unknownSlide() {
        return error("unknown_slide", "There is no such slide in this meeting.");
    }

    private static Map<String, Object> notPng() {
        return error("bad_request", "png must be a PNG image in base64.");
    }
}
