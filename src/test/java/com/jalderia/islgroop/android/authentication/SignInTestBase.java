package com.jalderia.islgroop.android.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderia.islgroop.android.Main;
import com.jalderia.islgroop.android.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Runs the account jobs as a user meets them: Main first, then every screen the app starts is
 * built from its intent on top of the one that started it. The in-process stand-in server holds
 * the account ann@example.com (password "secret"); the app keeps its default server address and
 * gets the server's port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignInTestBase {

    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret";
    private static final long TIMEOUT_MS = 10_000;

    protected Application app;
    protected StandInServer server;
    /** The open screens, oldest first; only the last one is resumed. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        server.createAccount(EMAIL, PASSWORD, false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_port), String.valueOf(server.port()))
                .putBoolean(app.getString(R.string.pref_key_server_https), false)
                .commit();
    }

    /** Destroys the screens left open, newest first, so their listeners leave the app; stops the server. */
    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (i == screens.size() - 1)
                screens.get(i).pause().stop();
            screens.get(i).destroy();
        }
        server.stop();
    }

    /** Builds the activity from the intent on top of the current screen, which is paused and stopped. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!screens.isEmpty())
            screens.get(screens.size() - 1).pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Waits for the screen that `from` starts next and opens it; it must be of the given type. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor("a screen started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return open(type, next[0]);
    }

    /** Launches Main without an account and follows it to the sign-in screen. */
    protected AuthenticatorActivity signInScreen() {
        return follow(open(Main.class, null), AuthenticatorActivity.class);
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

    /**
     * Taps an options menu item as a user does: the menu is built as the window builds it (the
     * activity's and its fragments' items), and the item must be offered.
     */
    protected static void tapMenu(Activity activity, int itemId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(itemId);
        assertNotNull("The menu offers " + activity.getResources().getResourceEntryName(itemId), item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Runs the main looper (advancing the clock) until the condition holds; fails after a while. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text fields of the login dialog's current step, top to bottom. */
    protected static List<EditText> inputs(Activity signIn) {
        List<EditText> fields = new ArrayList<>();
        collect(signIn.findViewById(R.id.linear_layout_placeholder), EditText.class, fields);
        return fields;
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
        List<TextView> views = new ArrayList<>();
        collect(signIn.findViewById(R.id.linear_layout_placeholder), TextView.class, views);
        for (TextView view : views)
            if (view.hasOnClickListeners() && view.getText().toString().equals(text))
                return view;
        throw new AssertionError("No button " + text);
    }

    /** Whether a shown text view of the activity reads the text. */
    protected static boolean shows(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views)
            if (view.isShown() && view.getText().toString().equals(text))
                return true;
        return false;
    }

    /** Waits until the activity shows the text. */
    protected static void waitForText(Activity activity, String text) {
        waitFor("\"" + text + "\"", () -> shows(activity, text));
    }

    private static <T extends View> void collect(View root, Class<T> type, List<T> found) {
        if (root == null)
            return;
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                collect(((ViewGroup) root).getChildAt(i), type, found);
    }
}
