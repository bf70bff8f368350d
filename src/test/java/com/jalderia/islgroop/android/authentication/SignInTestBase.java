package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderia.islgroop.android.AppScreensTestBase;
import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.server.StandInServer;

/**
 * Runs the account jobs as a user meets them: Main first, then every screen the app starts is
 * built from its intent on top of the one that started it. The in-process stand-in server holds
 * the account ann@example.com (password "secret"); the app keeps its default server address and
 * gets the server's port.
 */
public abstract class SignInTestBase extends AppScreensTestBase {

    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret";
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start(0);
        server.createAccount(EMAIL, PASSWORD, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_port), String.valueOf(server.port()))
                .putBoolean(app.getString(R.string.pref_key_server_https), false)
                .commit();
    }

    /** Stops the server once the screens are closed (the base class closes them after this). */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the log-in link of the sign-in screen and waits for the dialog's form. */
    protected void openLoginDialog(AuthenticatorActivity signIn) {
        signIn.findViewById(R.id.login).performClick();
        waitFor("the login form", () -> inputs(signIn).size() == 2);
    }

    /**
     * Puts a signed-in account on the device as logging in leaves it: the account, its password
     * and a sid from the server as its cached token.
     */
    protected Account signedIn() throws IOException, JSONException {
        Account account = new Account(EMAIL, app.getString(R.string.jalderia_account_type));
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AuthenticationHelper.setPassword(app, account, PASSWORD);
        JSONObject login = post("utils/login/1", null, new JSONObject().put("user", EMAIL).put("pwd", PASSWORD));
        AccountManager.get(app).setAuthToken(account, app.getString(R.string.jalderia_auth_token_type),
                login.getJSONObject("data").getString("sid"));
        return account;
    }

    /** Waits until Main lists meetings and returns the list. */
    protected static ListView meetingsList(Main main, int count) {
        ListView list = main.findViewById(android.R.id.list);
        waitFor(count + " listed meetings", () -> main.findViewById(R.id.list_layout).isShown()
                && list.getAdapter() != null && list.getCount() == count);
        return list;
    }

    /** The sid the device holds for the account (its cached auth token). */
    protected String sid() {
        return AccountManager.get(app).peekAuthToken(account(), app.getString(R.string.jalderia_auth_token_type));
    }

    /** Whether the server still takes the sid for a call that needs a login. */
    protected boolean sidAccepted(String sid) throws IOException, JSONException {
        JSONObject reply = post("islgroop/sessions/get/list/1", sid, new JSONObject());
        return reply.getJSONObject("result").getString("code").equals("OK");
    }

    /** Calls the server's web API directly and returns its envelope. */
    private JSONObject post(String method, String sid, JSONObject params) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/webapi/" + method).openConnection();
        connection.setRequestMethod("POST");
        if (sid != null)
            connection.setRequestProperty("X-Sid", sid);
        connection.setDoOutput(true);
        connection.getOutputStream().write(params.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The account this app keeps on the device, or null. */
    protected Account account() {
        return AuthenticationHelper.getAccount(app);
    }

    /** The text fields of the login dialog's current step, top to bottom. */
    protected static List<EditText> inputs(Activity signIn) {
        return views(signIn.findViewById(R.id.linear_layout_placeholder), EditText.class);
    }

    /** Fills the dialog's fields in order and taps the button with the text. */
    protected static void submit(Activity signIn, String button, String... values) {
        List<EditText> fields = inputs(signIn);
        assertEquals(values.length, fields.size());
        for (int i = 0; i < values.length; i++)
            fields.get(i).setText(values[i]);
        button(signIn, button).performClick();
    }

    /** The dialog's button or link with the text. */
    protected static TextView button(Activity signIn, String text) {
        for (TextView view : views(signIn.findViewById(R.id.linear_layout_placeholder), TextView.class))
            if (view.hasOnClickListeners() && view.getText().toString().equals(text))
                return view;
        throw new AssertionError("No button " + text);
    }
}
