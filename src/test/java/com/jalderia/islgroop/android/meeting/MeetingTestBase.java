package com.jalderia.islgroop.android.meeting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.AppScreensTestBase;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.server.Peer;
import standin.server.StandInServer;

/**
 * Runs the app's meeting screens against an in-process stand-in server that holds the meeting
 * "Weekly review" of its owner, and plays other participants through Peer. The app keeps its
 * default server address (www.vendor.example, resolved to 127.0.0.1 by the tests' hosts file) and
 * gets the server's port as its port setting; the local nickname is "Ann".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeetingTestBase {

    protected static final String OWNER = "olga@example.com";
    protected static final String PASSWORD = "secret";
    protected static final String NICKNAME = "Ann";
    protected static final long TIMEOUT_MS = AppScreensTestBase.TIMEOUT_MS;

    protected Application app;
    protected StandInServer server;
    protected String code;
    private Peer host;
    private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start(0);
        server.createAccount(OWNER, PASSWORD, false);
        code = server.createSession(OWNER, "Weekly review", "meeting", false);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_port), String.valueOf(server.port()))
                .putString(app.getString(R.string.pref_key_nickname), NICKNAME)
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    /**
     * Closes the screens a test left open, newest first, so that their listeners leave the app's
     * singletons before the next test; then stops the server.
     */
    @After
    public void closeScreensAndStopServer() {
        List<Activity> open = new ArrayList<>(controllers.keySet());
        Collections.reverse(open);
        for (Activity activity : open) {
            activity.finish();
            close(activity);
        }
        server.stop();
    }

    /** Runs the main looper (advancing the clock) until the condition holds; fails after TIMEOUT_MS. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        AppScreensTestBase.waitFor(what, condition);
    }

    /** The meeting's owner, in the meeting as host "Olga" (joined on first use). */
    protected Peer host() {
        if (host == null)
            host = Peer.joinAs(server.port(), code, "Olga", OWNER, PASSWORD);
        return host;
    }

    /** The intent the join screen starts for a code. */
    protected Intent codeIntent(String sessionCode) {
        return new Intent(app, MeetingActivity.class)
                .putExtra(MeetingActivity.INTENT_PARAMETER_SESSION_CODE, sessionCode)
                .putExtra(MeetingActivity.INTENT_PARAMETER_ALLOW_ANONYMOUS, true);
    }

    /** Builds the activity from the intent and takes it to the resumed state. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    protected MeetingActivity open(Intent intent) {
        return start(MeetingActivity.class, intent);
    }

    /** Destroys a finished activity, as the system does. */
    protected void close(Activity activity) {
        controllers.remove(activity).pause().stop().destroy();
    }

    /** Opens the meeting screen and waits until the meeting's tabs show. */
    protected MeetingActivity join(Intent intent) {
        MeetingActivity activity = open(intent);
        waitUntilInMeeting(activity);
        return activity;
    }

    /** Joins the test's meeting as the guest "Ann". */
    protected MeetingActivity joinAsGuest() {
        return join(codeIntent(code));
    }

    protected static void waitUntilInMeeting(Activity activity) {
        waitFor("the meeting's tabs", () -> SessionManager.sm.isMeetingReady()
                && activity.getActionBar().getTabCount() > 0
                && activity.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
    }

    /** Signs the owner in on this device: the account with its password in the keychain. */
    protected Account signInOwner() {
        Account account = new Account(OWNER, app.getString(R.string.jalderia_account_type));
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        App.getKeychain().put("user_password", PASSWORD);
        return account;
    }

    /** Leaves through the exit dialog and waits for the screen to close. */
    protected void leave(MeetingActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        answerDialog(true);
        waitFor("the meeting screen to close", activity::isFinishing);
        close(activity);
    }

    /** Clicks the latest alert dialog's positive or negative button (its handler runs on the main looper). */
    protected static void answerDialog(boolean positive) {
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an alert dialog other than `previous` to show and returns it. */
    protected static AlertDialog awaitNewDialog(AlertDialog previous) {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The server's record of the participant with this nickname, or null. */
    protected Map<String, Object> onServer(String nickname) {
        List<Map<String, Object>> participants = server.meetingParticipants(code);
        for (Map<String, Object> p : participants)
            if (nickname.equals(p.get("nickname")))
                return p;
        return null;
    }

    /** The meeting screen's chat tab fragment (the pager keeps all tabs alive). */
    protected static ChatFragment chatOf(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof ChatFragment && fragment.getView() != null)
                return (ChatFragment) fragment;
        throw new AssertionError("No chat tab");
    }

    /** The activity's fragment of the type that has a view, searching child fragments too. */
    protected static <T extends Fragment> T fragmentOf(Activity activity, Class<T> type) {
        T found = fragmentIn(activity.getFragmentManager().getFragments(), type);
        if (found == null)
            throw new AssertionError("No " + type.getSimpleName());
        return found;
    }

    private static <T extends Fragment> T fragmentIn(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment) && fragment.getView() != null)
                return type.cast(fragment);
            T child = fragment.isAdded() ? fragmentIn(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /** Types the text into the chat and taps send. */
    protected static void sendChat(ChatFragment chat, String text) {
        find(chat.getView(), EditText.class).setText(text);
        chat.getView().findViewById(R.id.send).performClick();
    }

    /** A PNG image of the size filled with the colour (0xAARRGGBB). */
    protected static byte[] png(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The first view of the type in the tree, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        List<T> found = AppScreensTestBase.views(root, type);
        return found.isEmpty() ? null : found.get(0);
    }
}
