/*
 * Checks the feature-flag screen reached from the settings, and that a flag change lasts into a
 * later run. The test walks from the sign-in screen through the settings and a consent dialog to
 * FlagsActivity, turns the two-factor flag off, goes back twice to the sign-in screen and taps log
 * in. Calling CommonBridge.init again models a new start of the app, which reads the stored flags
 * back. Because flag status is static, restoreFlag turns the flag on again after the test.
 */
package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;
import com.jalderia.islgroop.android.authentication.LogInFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FlagsActivityTest extends AppScreensTestBase {

    /**
     * Name of the flag; its checkbox preference is keyed as flag_ followed by this text.
     */
    private static final String TWO_FA = "2022-04-21 ISLGROOP-1255 add support for 2fa android";

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlag() {
        CommonBridge.updateFlagStatus(TWO_FA, true);
    }

    /**
     * Job 10: after the consent dialog the settings open the flags, grouped under their dates in
     * date order. Turning the 2FA flag off makes the log-in link open the plain log-in form, on this
     * screen and on the sign-in screen of the next run.
     */
    @Test
    public void turningOffTheTwoFactorFlagChangesLogInAndIsKept() {
        AuthenticatorActivity signIn = signInScreen();
        tapMenu(signIn, R.id.menu_settings);
        PrefsActivity prefs = follow(signIn, PrefsActivity.class);
        tapSetting(prefs, "flags");
        // The flags setting first shows a consent dialog; FlagsActivity starts only after its
        // positive button is tapped.
        ShadowAlertDialog consent = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Feature flags", consent.getTitle().toString());
        assertEquals("Changing feature flags can make the app unstable. Only continue if you know what you are doing.",
                consent.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FlagsActivity flags = follow(prefs, FlagsActivity.class);
        PreferenceScreen screen = flags.getPreferenceScreen();
        // Starts empty so the first category title compares greater; the strict compareTo check
        // makes titles both ascending and distinct.
        String previousDate = "";
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            PreferenceCategory group = (PreferenceCategory) screen.getPreference(i);
            String date = group.getTitle().toString();
            assertTrue(date + " after " + previousDate, date.compareTo(previousDate) > 0);
            previousDate = date;
            // Each flag's title begins with its category's title and a space, which ties it to its
            // group.
            for (int j = 0; j < group.getPreferenceCount(); j++)
                assertTrue(group.getPreference(j).getTitle().toString().startsWith(date + " "));
        }
        CheckBoxPreference twoFa = (CheckBoxPreference) screen.findPreference("flag_" + TWO_FA);
        // The flag starts on, as restoreFlag leaves it after every test.
        assertTrue(twoFa.isChecked());
        // The tap goes through the list row, so the checkbox toggles as a user's tap would toggle
        // it.
        tapPreference(flags.getListView(), twoFa);
        assertFalse(twoFa.isChecked());
        // Two backs close FlagsActivity and PrefsActivity and resume the sign-in screen that
        // stayed open below them.
        back();
        back();

        // With the flag off, log in puts a LogInFragment under the log_in tag.
        signIn.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(signIn.getFragmentManager().findFragmentByTag("log_in") instanceof LogInFragment);
        waitForTexts(signIn, "Log in", "Forgot password?");

        // The next run starts the flags again from what was stored.
        CommonBridge.init(app);
        // This new sign-in screen must read the stored off value, because the flag was not turned
        // back on in between.
        AuthenticatorActivity nextRun = open(AuthenticatorActivity.class, null);
        nextRun.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextRun.getFragmentManager().findFragmentByTag("log_in") instanceof LogInFragment);
    }
}
