// Stand-in server: what the meeting server (MeetingServer) keeps of one meeting's desktop shares:
// who shares a screen, its size and its latest frame. MeetingServer's top comment lists the
// operations and events; this class runs them under MeetingServer's lock.
package standin.server;

import static standin.server.MeetingServer.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The running desktop shares of one meeting, by sharer id. A share's events go to everyone in the
 * meeting but its sharer; frames are PNG images, carried as base64 text.
 */
final class MeetingDesktop {

    /** One running share: the desktop_started event and the latest desktop_frame event (or null). */
    private static final class Share {
        final Map<String, Object> started;
        Map<String, Object> frame;

        Share(Map<String, Object> started) {
            this.started = started;
        }
    }

    private final Map<String, Share> shares = new LinkedHashMap<>();

    /**
     * Runs a desktop operation of participant me; returns an error reply, or null when done.
     * present holds the ids of the participants in the meeting.
     */
    Map<String, Object> op(String me, Set<String> present, String op, Map<String, Object> params,
                           MeetingMedia.Outbox out) {
        switch (op) {
            case "desktop_start": {
                Object width = params.get("width");
                Object height = params.get("height");
                if (!(width instanceof Number) || !(height instanceof Number)
                        || ((Number) width).intValue() <= 0 || ((Number) height).intValue() <= 0)
                    return error("bad_request", "width and height must be positive numbers.");
                Share share = new Share(Json.object("type", "desktop_started", "id", me,
                        "width", ((Number) width).intValue(), "height", ((Number) height).intValue()));
                shares.put(me, share);
                toOthers(me, present, share.started, out);
                return null;
            }
            case "desktop_frame": {
                Share share = shares.get(me);
                if (share == null)
                    return error("bad_request", "Start sharing the desktop first.");
                share.frame = Json.object("type", "desktop_frame", "id", me, "png", Json.string(params, "png"));
                toOthers(me, present, share.frame, out);
                return null;
            }
            default: // desktop_stop
                left(me, present, out);
                return null;
        }
    }

    /** The events that show a joiner the running shares: each one's start and latest frame. */
    List<Map<String, Object>> snapshot() {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Share share : shares.values()) {
            events.add(share.started);
            if (share.frame != null)
                events.add(share.frame);
        }
        return events;
    }

    /** Ends the participant's share, if it has one (it stopped sharing or left the meeting). */
    void left(String id, Set<String> present, MeetingMedia.Outbox out) {
        if (shares.remove(id) != null)
            toOthers(id, present, Json.object("type", "desktop_stopped", "id", id), out);
    }

    private static void toOthers(String sharer, Set<String> present, Map<String, Object> event,
                                 MeetingMedia.Outbox out) {
        for (String id : present)
            if (!id.equals(sharer))
                out.send(id, event);
    }
}
