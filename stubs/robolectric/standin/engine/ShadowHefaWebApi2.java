// Stands in for the native web-API client behind HefaWebApi2's three native methods: it posts each
// call over HTTP to the stand-in server (standin.server.StandInServer) and hands back its reply.
package standin.engine;

import com.jalderia.islgroop.android.webapi.HefaWebApi2;
import com.jalderia.islgroop.android.webapi.HefaWebApi2Exception;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The web-API client: keeps the server settings and the sid, and sends each call as
 * {@code POST <scheme>://<address>:<port>/webapi/<method>} with the params as the body and the sid
 * in the {@code X-Sid} header. The scheme is https when https is enabled and the port is 443, else
 * http. Calls block the calling thread, which is always a background thread in the app.
 */
@Implements(HefaWebApi2.class)
public class ShadowHefaWebApi2 {

    private static final int READ_TIMEOUT_MS = 60_000;

    private static volatile String address;
    private static volatile String port;
    private static volatile boolean https = true;
    private static volatile String sid;

    /** Keeps the server settings; address and port may be null before the preferences are read. */
    @Implementation
    protected static void initWebapi2Client(String address, String port, boolean http, boolean https) {
        ShadowHefaWebApi2.address = address;
        ShadowHefaWebApi2.port = port;
        ShadowHefaWebApi2.https = https;
    }

    /** Keeps the sid; the argument is JSON such as {"hs": "abc"}. */
    @Implementation
    protected static void updateWebapi2Client(String sidHash) {
        try {
            String hs = new JSONObject(sidHash).optString("hs");
            sid = hs.isEmpty() ? null : hs;
        } catch (JSONException e) {
            throw new IllegalArgumentException("The sid must be given as {\"hs\": \"<sid>\"}: " + sidHash, e);
        }
    }

    /**
     * Posts one web-API call and returns the server's envelope. A server that cannot be reached or
     * a reply that is not a JSON object throws HefaWebApi2Exception; the message is shown to the
     * user. A successful logout ends the client's session, so the sid is dropped.
     */
    @Implementation
    protected static JSONObject callWebApi2(String method, String params) throws HefaWebApi2Exception {
        String host = address;
        String portText = port;
        if (host == null || host.trim().isEmpty())
            throw new HefaWebApi2Exception("No server address is set.");
        host = host.trim();
        boolean hasPort = portText != null && !portText.trim().isEmpty();
        String scheme = https && hasPort && portText.trim().equals("443") ? "https" : "http";
        String where = hasPort ? host + ":" + portText.trim() : host;
        String currentSid = sid;

        JSONObject reply;
        try {
            reply = Engine.request(scheme + "://" + where + "/webapi/" + method, params == null ? "{}" : params,
                    currentSid, READ_TIMEOUT_MS);
        } catch (IOException e) {
            throw new HefaWebApi2Exception("Cannot reach the server at " + where + ": " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new HefaWebApi2Exception("The server at " + where + " sent a reply that is not valid JSON.", e);
        }

        JSONObject result = reply.optJSONObject("result");
        if (method.equals("utils/logout/1") && result != null && result.optString("code").equals("OK"))
            sid = null;
        return reply;
    }

    /** Forgets the sid; a new app run starts without one. */
    static void forgetSid() {
        sid = null;
    }
}
