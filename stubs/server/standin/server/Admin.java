// Stand-in server: the admin side over HTTP (POST /admin/<op>), for tests and for a person trying the app.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Runs the admin operations of {@link StandInServer} from a JSON body. A success is HTTP 200 with
 * a JSON object; a refused operation or a bad body is HTTP 400 with {"error": text}; an unknown
 * operation is HTTP 404.
 */
final class Admin implements HttpHandler {

    static final String PREFIX = "/admin/";

    private final StandInServer server;

    Admin(StandInServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String op = exchange.getRequestURI().getPath().substring(PREFIX.length());
            int status = 200;
            Map<String, Object> reply;
            try {
                reply = run(op, StandInServer.readObject(exchange));
                if (reply == null) {
                    status = 404;
                    reply = Json.object("error", "Unknown admin operation: " + op);
                }
            } catch (Json.ParseException | IllegalArgumentException e) {
                status = 400;
                reply = Json.object("error", e.getMessage());
            }
            StandInServer.reply(exchange, status, reply);
        } finally {
            exchange.close();
        }
    }

    /** Runs one operation; null when there is no such operation. */
    private Map<String, Object> run(String op, Map<String, Object> body) {
        switch (op) {
            case "create-account":
                server.createAccount(Json.string(body, "email"), Json.string(body, "password"),
                        Json.bool(body, "second_factor"));
                return Json.object("email", Json.string(body, "email").trim());
            case "create-session": {
                String type = Json.string(body, "type");
                return Json.object("session_code", server.createSession(Json.string(body, "owner"),
                        Json.string(body, "name"), type.isEmpty() ? "meeting" : type, Json.bool(body, "registration")));
            }
            case "second-factor-code":
                return Json.object("code", server.secondFactorCode(Json.string(body, "email")));
            case "meeting": {
                List<Map<String, Object>> participants = server.meetingParticipants(Json.string(body, "session_code"));
                return Json.object("active", !participants.isEmpty(), "participants", participants);
            }
            case "expire-sids":
                return Json.object("expired", server.expireSids(Json.string(body, "email")));
            default:
                return null;
        }
    }
}
