/*
 * Drives the about, log and developer-tools screens through their menus, starting from Main as the
 * base class opens it. The about test needs a signed-in user, so it starts a StandInServer,
 * registers the account both there and in AccountManager, and writes the server's port into the
 * preferences before Main is built. The log and dev-tools tests start on the sign-in screen of a
 * run with no account. Helpers statics and the server touched by a test are put back in reset
 * after each test.
 */
package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.authentication.AuthenticationHelper;
import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

public class AboutLogDevToolsTest extends AppScreensTestBase {

    /**
     * Set only by the about test; the other tests leave it null, which reset checks before
     * stopping it.
     */
    private StandInServer server;

    /** The debuggable check and the forced test server are kept in statics that outlast a test. */
    @After
    public void reset() {
        // Clears the debuggable value held in a Helpers static, which the dev-tools test changes.
        ReflectionHelpers.setStaticField(Helpers.class, "isDebuggable", null);
        Helpers.setForceEnilnolsiServer(false);
        if (server != null)
            server.stop();
    }

    /** Job 11: About, from the main screen's menu of a signed-in user, shows the about text and the version. */
    @Test
    public void aboutFromMainMenuShowsTextAndVersion() {
        server = StandInServer.start(0);
        server.createAccount("ann@example.com", "secret", false);
        // Written before Main is opened, so the app uses this server's port from the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_port), String.valueOf(server.port())).commit();
        // Adds the same credentials on the device, so Main finds a signed-in user and shows the
        // meetings list instead of moving on to the sign-in screen.
        Account account = new Account("ann@example.com", app.getString(R.string.jalderia_account_type));
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AuthenticationHelper.setPassword(app, account, "secret");

        Main main = open(Main.class, null);
        // The empty meetings list confirms Main has loaded before the menu is used.
        waitForTexts(main, "You have no meetings.");
        tapMenu(main, R.id.menu_about);
        AboutActivity about = follow(main, AboutActivity.class);
        waitForTexts(about, "About",
                "Meetings lets you join and hold online meetings with audio, video, chat and shared slides.",
                "Version 1.0");
    }

    /**
     * Job 11: the log screen shows what IslLog wrote, sends it through the share chooser and
     * deletes it, after which it says there is no log and offers neither.
     */
    @Test
    public void logScreenShowsSendsAndDeletesTheLog() {
        // No account exists, so Main hands over to the sign-in screen, whose menu offers the log.
        AuthenticatorActivity signIn = signInScreen();
        // Written before the log screen opens, so the line is already in the file it reads; the
        // assertion expects it as level, tag and message.
        IslLog.i("LogTest", "written by the test");
        tapMenu(signIn, R.id.menu_log);
        LogActivity log = follow(signIn, LogActivity.class);
        waitFor("the log", () -> texts(log).stream().anyMatch(text -> text.contains("I/LogTest: written by the test")));

        tapMenu(log, R.id.menu_log_send);
        // Sending starts a chooser that wraps an ACTION_SEND intent, and the log text travels in
        // that intent's EXTRA_TEXT.
        Intent chooser = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send by email", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("I/LogTest: written by the test"));

        tapMenu(log, R.id.menu_log_delete);
        // Deleting removes the file itself; the screen then says so and hides both actions.
        assertFalse(IslLog.getLogFile(app).exists());
        waitForTexts(log, "Log", "The log file does not exist.");
        // menu builds the menu afresh, so these checks see its state after the deletion.
        assertFalse(menu(log).findItem(R.id.menu_log_send).isVisible());
        assertFalse(menu(log).findItem(R.id.menu_log_delete).isVisible());
    }

    /**
     * Job 11: dev tools are offered in debuggable builds only; they force the test website server
     * and open the flags.
     */
    @Test
    public void devToolsOfDebuggableBuildsForceTestServerAndOpenFlags() {
        AuthenticatorActivity signIn = signInScreen();
        // Without FLAG_DEBUGGABLE the item is absent from the menu, not merely hidden.
        assertNull(menu(signIn).findItem(R.id.menu_dev_tools));

        // Marks the installed package debuggable in Robolectric's package manager, then clears the
        // Helpers static so the next check reads the new flag.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ReflectionHelpers.setStaticField(Helpers.class, "isDebuggable", null);
        tapMenu(signIn, R.id.menu_dev_tools);
        DevToolsActivity devTools = follow(signIn, DevToolsActivity.class);
        waitForTexts(devTools, "Developer tools", "Force test website server", "Feature flags");
        // The first row sets the forced-server flag, which is read back through Helpers.
        devTools.findViewById(R.id.dev_tools_force_test_server).performClick();
        assertTrue(Helpers.isEnilnolsiServerForced(devTools));
        devTools.findViewById(R.id.dev_tools_flags).performClick();
        // The flags row must start FlagsActivity; follow fails on any other screen.
        follow(devTools, FlagsActivity.class);
    }
}
