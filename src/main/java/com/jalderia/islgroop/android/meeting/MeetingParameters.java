/*
 * Collects what is needed to join a meeting session: target server and port, session code, stored
 * account credentials, nickname and an optional web token. forSessionCode targets the configured
 * server, while fromJoinLink parses a URL; the account and groop server are loaded from
 * preferences only when the target matches the configured server and port. initWebtoken fetches
 * the token asynchronously and runs its callback on every path it handles, and equality rests on
 * username, session code, server and port.
 */
package com.jalderia.islgroop.android.meeting;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.authentication.AuthenticationHelper;
import com.jalderia.islgroop.android.webapi.HefaWebApi2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MeetingParameters {

    private static final String LOG_TAG = "MeetingParameters";

    /** can be empty. no call to webtoken/get will be performed if there is no username  */
    public String username;
    public String password;

    /** can be empty */
    public String nickname;


    public String webtoken;
    /** do not access webtoken directly. use {@link #needsWebtoken} to check if webtoken is not fetched, or
     * {@link #initWebtoken} to fetch it
     */
    public boolean webtokenFetched;

    /** Server hostname */
    public String groopServer;
    /** An address of a server, where session with sessionCode is going to be joined */
    public String paramServer;
    /** A port of a server, where session with sessionCode is going to be joined */
    public int paramPort;

    public String sessionCode;
    public boolean fromJoinLink;

    /**
     * Compiled on the first fromJoinLink call and reused after that.
     */
    private static Pattern joinLinkPatern;

    public static MeetingParameters forSessionCode(Context context, String sessionCode) {
        return new MeetingParameters(context, false, App.getServerAddress(), getPortFromPrefs(), sessionCode);
    }

    public static MeetingParameters fromJoinLink(Context context, String joinLink) throws IllegalArgumentException {
        if(joinLinkPatern == null) {
            // Groups are scheme, host (shortest match before an optional port or /join/), port
            // digits and a session code of digits and dashes; matches() needs the whole link to
            // fit, so any text after the code is rejected.
            joinLinkPatern = Pattern.compile("(https?)://(.+?)(?::([0-9]*))?/join/([0-9-]*)");
        }

        Matcher matcher = joinLinkPatern.matcher(joinLink);
        if(!matcher.matches()) {
            throw new IllegalArgumentException("Invalid join link: invalid format");
        }

        boolean https = matcher.group(1).equals("https");
        String server = matcher.group(2);
        String portStr = matcher.group(3);
        // A missing or empty port falls back to the scheme default: a link with http and no port
        // gives 80, and one with https gives 443.
        int port = !TextUtils.isEmpty(portStr) && TextUtils.isDigitsOnly(portStr) ? Integer.valueOf(portStr) : (https ? 443 : 80);
        String sessionCode = matcher.group(4);

        // The regex allows an empty session code, so a link ending right after /join/ is rejected
        // here.
        if(TextUtils.isEmpty(server) || TextUtils.isEmpty(sessionCode)) {
            throw new IllegalArgumentException("Invalid join link");
        }

        String serverAddress = App.getServerAddress();
        int portFromPrefs = getPortFromPrefs();
        // A link to the configured server and port counts as not from a join link, so the
        // constructor loads the stored account and groop server; a link to any other host or port
        // skips both.
        boolean sameServer = server.equals(serverAddress) && (port == portFromPrefs);
        return new MeetingParameters(context, !sameServer, server, port, sessionCode);
    }

    private MeetingParameters(Context context, boolean fromJoinLink, String paramServer, int paramPort, String sessionCode) {

        this.fromJoinLink = fromJoinLink;
        this.paramServer = paramServer;
        this.paramPort = paramPort;
        this.sessionCode = sessionCode;

        // An account without a stored password leaves username null, so hasUser is false and no
        // web token is fetched for it.
        if(!fromJoinLink) {
            initGroopServerFromPreferences(context);

            Account account = AuthenticationHelper.getAccount(context);
            if (account != null) {
                username = account.name;
                password = AuthenticationHelper.getPassword(context, account);
                if(password == null) {
                    username = null;
                }
            }
        }

        // The nickname comes from preferences on every path, with a default when none is stored.
        nickname = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_key_nickname), context.getString(R.string.default_nickname));
    }

    /**
     * Returns 0 when the stored port string does not parse as an integer.
     */
    private static int getPortFromPrefs() {
        try {
            return Integer.parseInt(App.getServerPort());
        } catch (NumberFormatException e){
            Log.wtf(LOG_TAG, "Server port is not a number!", e);
            return 0;
        }
    }

    public void initGroopServerFromPreferences(Context context) {
        // A groop server that is already set is kept, and the preference is not read again.
        if(groopServer != null) {
            Log.w(LOG_TAG, "Server already set. skipping init");
            return;
        }
        groopServer = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.data_key_groop_server_address), null);
    }

    public boolean needsWebtoken() {
        return hasUser() && !webtokenFetched;
    }

    /**
     * The callback runs at once if the token is already fetched, also at once (with the fetch
     * marked done) when the account has no cached token, and otherwise after the web call answers.
     */
    public void initWebtoken(Context context, Runnable callback) {
        if(webtokenFetched) {
            callback.run();
            return;
        }

        Account account = AuthenticationHelper.getAccount(context, username);
        boolean hasCachedToken = AuthenticationHelper.hasCachedToken(context, account);

        if(!hasCachedToken) {
            // the account has no cached tokens, skip fetching
            this.webtokenFetched = true;
            callback.run();
            return;
        }

        HefaWebApi2.get().call("islgroop/sessions/join/webtoken/get/single/1", response -> {
                    this.webtoken = response.optString("web_token");
                    // optString yields an empty string for a missing field, and only a non-empty
                    // token marks the fetch done; otherwise needsWebtoken keeps reporting true for
                    // a user.
                    this.webtokenFetched = !this.webtoken.isEmpty();
                    callback.run();
                },
                error -> {
                    Log.e(LOG_TAG, "failed to fetch webtoken");
                    this.webtoken = "";
                    // On error the fetch stays not done, so a later call tries again.
                    this.webtokenFetched = false;
                    callback.run();
                }, context);
    }

    public boolean hasGroopServer() {
        return groopServer != null;
    }

    public boolean hasUser() {
        return username != null;
    }

    /**
     * Compares username null-safely plus session code, server and port; password, nickname,
     * webtoken and the join-link flag are ignored, and sessionCode and paramServer must be
     * non-null or this throws.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MeetingParameters)) {
            return false;
        }
        MeetingParameters right = (MeetingParameters)obj;
        return TextUtils.equals(username, right.username) &&
                sessionCode.equals(right.sessionCode) &&
                paramServer.equals(right.paramServer) &&
                paramPort == right.paramPort;
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields as equals with a multiplier of 37, so equal parameters always
        // hash alike.
        int hash = 0;
        hash = hash * 37 + (username != null ? username.hashCode() : 0);
        hash = hash * 37 + sessionCode.hashCode();
        hash = hash * 37 + paramServer.hashCode();
        hash = hash * 37 + paramPort;
        return hash;
    }

    public static class ServerAddressMissingException extends Exception {
        private static final long serialVersionUID = 6499720856427475146L;
    }

}
