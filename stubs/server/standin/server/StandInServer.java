// Stand-in server: stands in for the product's servers (web API and meeting server), in memory,
// on 127.0.0.1.
//
// Routes (POST with JSON bodies, UTF-8; the meeting server's events are a GET):
//
//   /webapi/<method>   The web API the app's native client calls. Body = the params JSON, header
//                      X-Sid = the login session id (absent when none). Always HTTP 200 with
//                      {"result":{"code":"OK"|<error code>,"description":<text>,"errors":{"_":<path>}},"data":{...}}.
//                      Methods: utils/login/1, utils/logout/1, utils/signup/1, utils/login/dialog/1,
//                      utils/server/query/1, islgroop/sessions/get/list/1,
//                      islgroop/sessions/insert/single/1, islgroop/sessions/get/single/1,
//                      islgroop/sessions/users/registered/insert/single/1,
//                      islgroop/sessions/join/webtoken/get/single/1 (see WebApi and LoginDialog).
//
//   /admin/create-account      {"email","password","second_factor":true|false} -> {"email"}
//   /admin/create-session      {"owner":<email>,"name","type":"meeting"|"webinar"|"classroom",
//                               "registration":true|false} -> {"session_code":<9 digits>}
//   /admin/second-factor-code  {"email"} -> {"code":<6 digits>|null} (the code of the latest login attempt)
//   /admin/expire-sids         {"email"} -> {"expired":<count>} (later calls with those sids get
//                               IMPLEMENTATION_ERROR, errors._ = "/webapi/invalid-session")
//   /admin/meeting            {"session_code"} -> {"active":true|false,"participants":[{"id","nickname","role",
//                               "rights","audio_status","room","auth","account"}, ...]} (who is in the meeting)
//   A refused admin operation answers HTTP 400 {"error":<text>}.
//
//   /meeting/join, /meeting/events, /meeting/op   The meeting server (see MeetingServer); Peer plays
//                               a participant through it.
//
// Example: curl -d '{"email":"a@example.com","password":"pw"}' http://127.0.0.1:8080/admin/create-account
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in server: one in-memory state behind an HTTP server bound to 127.0.0.1. Tests and
 * StartApp start it in-process on a free port; {@link #main} runs it alone. The admin operations
 * are also public methods here for in-process tests.
 */
public final class StandInServer {

    private final HttpServer http;
    private final ExecutorService executor;
    private final ServerState state = new ServerState();
    private final MeetingServer meetings = new MeetingServer(state);

    private StandInServer(HttpServer http) {
        this.http = http;
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext(WebApi.PREFIX, new WebApi(state));
        http.createContext(Admin.PREFIX, new Admin(this));
        http.createContext(MeetingServer.PREFIX, meetings);
    }

    /** Starts a server on 127.0.0.1 at the port (0 picks a free port). */
    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            StandInServer server = new StandInServer(http);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the stand-in server on port " + port, e);
        }
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Creates an account; with secondFactor, logging in through the login dialog asks for a code.
     *
     * @throws IllegalArgumentException when the email is taken or invalid, or the password empty
     */
    public void createAccount(String email, String password, boolean secondFactor) {
        String refusal = state.createAccount(email, password, secondFactor);
        if (refusal != null)
            throw new IllegalArgumentException(refusal);
    }

    /**
     * Creates a meeting owned by the account and returns its nine-digit session code.
     *
     * @param type "meeting", "webinar" or "classroom"
     * @param registrationRequired whether joining needs a registration first
     * @throws IllegalArgumentException for an unknown owner or type
     */
    public String createSession(String ownerEmail, String name, String type, boolean registrationRequired) {
        ServerState.Account owner = state.account(ownerEmail);
        if (owner == null)
            throw new IllegalArgumentException("There is no account " + ownerEmail + ".");
        if (!ServerState.SESSION_TYPES.contains(type))
            throw new IllegalArgumentException("The session type must be one of " + ServerState.SESSION_TYPES + ".");
        return state.createSession(owner, name, type, registrationRequired).code;
    }

    /** The second-factor code of the account's latest login attempt, or null when none is waiting. */
    public String secondFactorCode(String email) {
        return state.secondFactorCode(email);
    }

    /** Expires every sid of the account and returns how many there were. */
    public int expireSids(String email) {
        return state.expireSids(email);
    }

    /**
     * The participants of the running meeting with this code, in join order, each as
     * {id, nickname, role, rights, audio_status, room, auth, account}; empty when it is not running.
     */
    public List<Map<String, Object>> meetingParticipants(String sessionCode) {
        return meetings.roster(sessionCode);
    }

    /** The request's body as a JSON object; an empty body is an empty object. */
    static Map<String, Object> readObject(HttpExchange exchange) throws IOException, Json.ParseException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return Json.parseObject(body.trim().isEmpty() ? "{}" : body);
    }

    /** Sends the JSON object as the reply with this HTTP status. */
    static void reply(HttpExchange exchange, int status, Map<String, Object> reply) throws IOException {
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: the port is args[0] (default 8080); runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = start(port);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }
}
