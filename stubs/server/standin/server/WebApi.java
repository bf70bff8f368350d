// Stand-in server: the web API that the app's native web-API client calls (POST /webapi/<method>).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers {@code POST /webapi/<method>}: the body is the params JSON the app passes, the sid comes
 * in the {@code X-Sid} header (absent when the app has none). Every reply is HTTP 200 with the
 * envelope {@code {"result":{"code","description","errors":{"_"}},"data":{...}}}; code "OK" means
 * success. Methods that need a login answer a missing sid with IMPLEMENTATION_ERROR
 * "/webapi/not-logged-in" and an unknown, ended or expired one with "/webapi/invalid-session".
 * The other methods ignore the sid, so an old sid never blocks logging in again.
 */
final class WebApi implements HttpHandler {

    static final String PREFIX = "/webapi/";

    private static final String SESSIONS = "islgroop/sessions/";

    private final ServerState state;
    private final LoginDialog loginDialog;

    WebApi(ServerState state) {
        this.state = state;
        this.loginDialog = new LoginDialog(state);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String method = exchange.getRequestURI().getPath().substring(PREFIX.length());
            Map<String, Object> reply;
            try {
                reply = call(method, StandInServer.readObject(exchange), exchange.getRequestHeaders().getFirst("X-Sid"),
                        exchange.getRequestHeaders().getFirst("Host"));
            } catch (Json.ParseException e) {
                reply = error("IMPLEMENTATION_ERROR", "The request parameters are not valid JSON: " + e.getMessage(),
                        "/webapi/invalid-parameters");
            }
            StandInServer.reply(exchange, 200, reply);
        } finally {
            exchange.close();
        }
    }

    /** Runs one web-API method; host is the request's Host header. */
    private Map<String, Object> call(String method, Map<String, Object> params, String sid, String host) {
        switch (method) {
            case "utils/login/1":
                return login(params);
            case "utils/logout/1":
                state.endSid(sid);
                return ok(Json.object());
            case "utils/signup/1":
                return signUp(params);
            case "utils/login/dialog/1":
                return ok(loginDialog.step(params));
            case "utils/server/query/1":
                return ok(Json.object("service", hostName(host)));
            case SESSIONS + "get/single/1":
                return getSession(params);
            case SESSIONS + "users/registered/insert/single/1":
                return register(params);
            case SESSIONS + "get/list/1":
            case SESSIONS + "insert/single/1":
            case SESSIONS + "join/webtoken/get/single/1":
                break;
            default:
                return error("IMPLEMENTATION_ERROR", "Unknown web API method: " + method, "/webapi/unknown-method");
        }

        // The methods below act for the logged-in account.
        if (sid == null || sid.isEmpty())
            return error("IMPLEMENTATION_ERROR", "You are not logged in.", "/webapi/not-logged-in");
        ServerState.Account account = state.accountForSid(sid);
        if (account == null)
            return error("IMPLEMENTATION_ERROR", "Your login session has expired. Please log in again.",
                    "/webapi/invalid-session");

        switch (method) {
            case SESSIONS + "get/list/1": {
                List<Object> list = new ArrayList<>();
                for (ServerState.Session session : state.sessionsOf(account))
                    list.add(Json.object("session_code", session.code, "session_name", session.name,
                            "active", session.active ? 1 : 0));
                return ok(Json.object("sessions", list));
            }
            case SESSIONS + "insert/single/1": {
                ServerState.Session session = state.createSession(account, Json.string(params, "session_name"),
                        "meeting", false);
                return ok(Json.object("session_code", session.code));
            }
            default:
                return ok(Json.object("web_token", state.newWebToken(account)));
        }
    }

    /** utils/login/1: user and pwd give a sid. An account with a second factor must use the dialog. */
    private Map<String, Object> login(Map<String, Object> params) {
        ServerState.Account account = state.checkPassword(Json.string(params, "user").trim(), Json.string(params, "pwd"));
        if (account == null)
            return error("USER_ERROR", "Wrong email or password.", "/utils/login/wrong-credentials");
        if (account.secondFactor)
            return error("USER_ERROR", "This account uses two-step verification. Please log in again.",
                    "/utils/login/second-factor-required");
        return ok(Json.object("sid", state.newSid(account)));
    }

    /** utils/signup/1: email_address and password make a new account (without a second factor). */
    private Map<String, Object> signUp(Map<String, Object> params) {
        String email = Json.string(params, "email_address");
        String refusal = state.createAccount(email, Json.string(params, "password"), false);
        if (refusal != null)
            return error("USER_ERROR", refusal, "/utils/signup/refused");
        return ok(Json.object("email_address", email.trim()));
    }

    /** get/single: the meeting's name, type and registration form ("" = the standard form). */
    private Map<String, Object> getSession(Map<String, Object> params) {
        ServerState.Session session = state.session(Json.string(params, "session_code"));
        if (session == null)
            return error("USER_ERROR", "There is no meeting with this code.", "/islgroop/sessions/not-found");
        return ok(Json.object("session_code", session.code, "session_name", session.name,
                "registration", "", "session_type", session.type));
    }

    /** users/registered/insert/single: registers a user for a meeting; the join uid lets them in. */
    private Map<String, Object> register(Map<String, Object> params) {
        ServerState.Session session = state.session(Json.string(params, "session_code"));
        if (session == null)
            return error("USER_ERROR", "There is no meeting with this code.", "/islgroop/sessions/not-found");
        String userName = Json.string(params, "user_name").trim();
        if (userName.isEmpty())
            return error("USER_ERROR", "Please enter your name.", "/islgroop/sessions/users/name-missing");
        ServerState.Registration registration = state.register(session, userName);
        return ok(Json.object("join_uid", registration.joinUid));
    }

    /** The host part of a Host header ("127.0.0.1" when there is none). */
    private static String hostName(String host) {
        if (host == null || host.isEmpty())
            return "127.0.0.1";
        if (host.startsWith("["))
            return host.substring(0, host.indexOf(']') + 1);
        int colon = host.lastIndexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    static Map<String, Object> ok(Map<String, Object> data) {
        return Json.object("result", Json.object("code", "OK", "description", "", "errors", Json.object()),
                "data", data);
    }

    static Map<String, Object> error(String code, String description, String path) {
        return Json.object("result", Json.object("code", code, "description", description,
                "errors", Json.object("_", path)), "data", Json.object());
    }
}
