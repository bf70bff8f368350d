/*
 * Stand-in for the native engine's process-wide state: the one session core the engine builds when
 * the app starts it, the handles it gives to the Java objects it creates, and its HTTP requests to
 * the stand-in server. Runs under Robolectric; the shadows of the classes with native methods
 * share it.
 */
package standin.engine;

import com.jalderia.islgroop.android.session.ChatManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.SlideManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine of the running app. A new one is made each time an app starts its session core, so a
 * later app start in the same test JVM never sees the previous app's objects.
 */
public final class Engine {

    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private static volatile Engine current;

    private final AtomicLong lastHandle = new AtomicLong();

    private SessionManager sessionManager;

    /** The chat and slide managers; made at the first join and kept for every later meeting. */
    private ChatManager chatManager;
    private SlideManager slideManager;

    /** The connection to the latest meeting (it stays after the meeting ends), or null before any. */
    private volatile MeetingLink link;

    /** The join uid given by setJoinUid; the next joins send it along. */
    private volatile String joinUid;

    /** The local microphone, speaker and camera switches. */
    final Devices devices = new Devices(this);

    private Engine() {
    }

    /**
     * The engine of the running app, or null before the app has started its session core.
     */
    public static Engine get() {
        return current;
    }

    /**
     * Starts the engine for a starting app: builds the one SessionManager, whose constructor makes
     * it SessionManager.sm (notes/native.md §16 A, step 4). The web-API client of the new run has
     * no sid yet.
     */
    static synchronized Engine start() {
        if (current != null)
            current.shutdown();
        ShadowHefaWebApi2.forgetSid();
        Engine engine = new Engine();
        engine.sessionManager = new SessionManager(engine.newHandle());
        current = engine;
        return engine;
    }

    /**
     * A fresh non-zero handle for a Java object that stands for an engine object.
     */
    public long newHandle() {
        return lastHandle.incrementAndGet();
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public SlideManager getSlideManager() {
        return slideManager;
    }

    /**
     * Makes the chat and slide managers if they do not exist yet and hands them to the session
     * manager; a join does this before it reports the connected state (notes/native.md §16 B).
     * Runs on the main thread.
     */
    void attachManagers() {
        if (chatManager == null) {
            chatManager = new ChatManager(newHandle());
            slideManager = new SlideManager(newHandle());
        }
        ReflectionHelpers.callInstanceMethod(sessionManager, "setChatManager",
                ClassParameter.from(ChatManager.class, chatManager));
        ReflectionHelpers.callInstanceMethod(sessionManager, "setSlideManager",
                ClassParameter.from(SlideManager.class, slideManager));
    }

    MeetingLink link() {
        return link;
    }

    /** The running app's latest meeting connection, or null before the engine starts or a first join. */
    static MeetingLink currentLink() {
        Engine engine = current;
        return engine == null ? null : engine.link;
    }

    void setLink(MeetingLink link) {
        this.link = link;
    }

    String joinUid() {
        return joinUid;
    }

    void setJoinUid(String joinUid) {
        this.joinUid = joinUid;
    }

    /**
     * One request to the stand-in server: a GET (body null) or a POST of JSON, with the sid in the
     * X-Sid header when there is one. Returns the reply object; a status other than 200 is an
     * IOException. Blocks the calling thread, never the main one.
     */
    static JSONObject request(String url, String body, String sid, int readTimeoutMs)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            if (sid != null)
                connection.setRequestProperty("X-Sid", sid);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP status " + status + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops the meeting connection's and the audio devices' threads when a new app run replaces
     * this engine.
     */
    void shutdown() {
        MeetingLink current = link;
        if (current != null)
            current.shutdown();
        devices.release();
    }
}
