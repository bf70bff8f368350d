/*
 * Switches the app language through the settings list and checks that open screens re-translate
 * without being reopened. Each test reaches PrefsActivity from the sign-in screen, chooses a
 * language entry and reads the shown texts back with waitForTexts. strings and titles turn entry
 * arrays and menus into values assertEquals can compare. One test changes the JVM default locale
 * to act as the device language, so the locale is saved when the test is built and put back after
 * each test.
 */
package com.jalderia.islgroop.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.view.Menu;

import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageTest extends AppScreensTestBase {

    /**
     * Captured when the test instance is built, before any test changes it.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreDeviceLanguage() {
        Locale.setDefault(deviceLocale);
    }

    /**
     * Job 10: the language list offers "system" and the catalog's languages by their own names;
     * choosing German re-translates the open screens: titles, settings, views and menus.
     */
    @Test
    public void choosingGermanRetranslatesTheOpenScreens() {
        AuthenticatorActivity signIn = signInScreen();
        tapMenu(signIn, R.id.menu_settings);
        PrefsActivity prefs = follow(signIn, PrefsActivity.class);
        ListPreference language = (ListPreference) settings(prefs).findPreference(app.getString(R.string.pref_key_language));
        // getEntries returns CharSequence values, so they are turned into strings before
        // comparing.
        assertArrayEquals(new String[] {"System default", "English", "Deutsch"}, strings(language.getEntries()));

        chooseSetting(prefs, R.string.pref_key_language, "Deutsch");
        waitForTexts(prefs, "Einstellungen", "Profil", "Spitzname", "Verbindung", "Serveradresse", "Sprache",
                "Feature-Flags");
        back();
        // The sign-in screen stayed open below the settings and was re-translated as well, which
        // shows once back resumes it.
        waitForTexts(signIn, "Beitreten", "Anmelden");
        // titles skips hidden items, so only the items a user sees are compared.
        assertEquals(List.of("Einstellungen", "Über", "Protokoll"), titles(menu(signIn)));
    }

    /** "System default" follows the device's language when the catalog has it, else English. */
    @Test
    public void systemLanguageFollowsTheDeviceElseEnglish() {
        // Set before the first screen opens, so the system language is German from the start.
        Locale.setDefault(Locale.GERMANY);
        AuthenticatorActivity signIn = signInScreen();
        waitForTexts(signIn, "Beitreten", "Anmelden");
        tapMenu(signIn, R.id.menu_settings);
        PrefsActivity prefs = follow(signIn, PrefsActivity.class);
        waitForTexts(prefs, "Einstellungen", "Sprache");

        // French is not in the catalog. Choosing German and then System default makes the app
        // choose again under the French locale, and it falls back to English.
        Locale.setDefault(Locale.FRANCE);
        chooseSetting(prefs, R.string.pref_key_language, "Deutsch");
        chooseSetting(prefs, R.string.pref_key_language, "System default");
        waitForTexts(prefs, "Settings", "Language");
        back();
        waitForTexts(signIn, "Join", "Log in");
    }

    private static String[] strings(CharSequence[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++)
            strings[i] = values[i].toString();
        return strings;
    }

    /**
     * Visible items only, in menu order.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** A translatable setting without a title goes through a language change with the others. */
    @Test
    public void settingWithoutATitleTakesALanguageChange() {
        AuthenticatorActivity signIn = signInScreen();
        tapMenu(signIn, R.id.menu_settings);
        PrefsActivity prefs = follow(signIn, PrefsActivity.class);
        // The added preference has no title; the language change must still pass through it and
        // finish translating the screen.
        settings(prefs).getPreferenceScreen().addPreference(
                new com.jalderia.islgroop.android.widget.TranslatablePreference(prefs));
        chooseSetting(prefs, R.string.pref_key_language, "Deutsch");
        waitForTexts(prefs, "Einstellungen", "Sprache");
    }
}
