package com.jalderia.islgroop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderia.islgroop.android.authentication.AuthenticatorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's own screens as a user opens them: Main first, then each screen the app starts is
 * built from its intent on top of the one that started it. A phone-sized screen, so that the
 * settings list shows all its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public abstract class AppScreensTestBase {

    /** How long a test waits for something that should come; generous for a slow, busy machine. */
    public static final long TIMEOUT_MS = 10_000;

    protected Application app;
    /** The open screens, oldest first; only the last one is resumed. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Destroys the screens left open, newest first, so their language listeners leave the app. */
    @After
    public void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (i == screens.size() - 1)
                screen.pause().stop();
            screen.destroy();
        }
        screens.clear();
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

    /** Goes back from the top screen: it finishes and is destroyed, the one below is resumed. */
    protected void back() {
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        top.get().onBackPressed();
        assertTrue(top.get().isFinishing());
        top.pause().stop().destroy();
        screens.get(screens.size() - 1).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches Main without an account and follows it to the sign-in screen. */
    protected AuthenticatorActivity signInScreen() {
        return follow(open(Main.class, null), AuthenticatorActivity.class);
    }

    /** The options menu as the window builds it (the activity's and its fragments' items). */
    public static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps an options menu item as a user does; the item must be offered. */
    public static void tapMenu(Activity activity, int itemId) {
        MenuItem item = menu(activity).findItem(itemId);
        assertNotNull("The menu offers " + activity.getResources().getResourceEntryName(itemId), item);
        assertTrue(item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a preference in the list that shows it. */
    public static void tapPreference(ListView list, Preference preference) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row for " + preference.getTitle());
    }

    /** The settings list of a PrefsActivity. */
    public static PreferenceFragment settings(Activity prefs) {
        return (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a setting of a PrefsActivity by its key. */
    public static Preference tapSetting(Activity prefs, String key) {
        PreferenceFragment settings = settings(prefs);
        Preference preference = settings.findPreference(key);
        tapPreference(settings.getView().findViewById(android.R.id.list), preference);
        return preference;
    }

    /** Taps a text setting, types the text into its dialog and taps OK. */
    public static void enterSetting(Activity prefs, int keyId, String text) {
        EditTextPreference preference = (EditTextPreference) tapSetting(prefs, prefs.getString(keyId));
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list setting and the entry of its dialog that reads `entry`. */
    public static void chooseSetting(Activity prefs, int keyId, String entry) {
        ListPreference preference = (ListPreference) tapSetting(prefs, prefs.getString(keyId));
        ListView choices = ((AlertDialog) preference.getDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if (entry.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.performItemClick(choices.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    /** Runs the main looper (advancing the clock) until the condition holds; fails after a while. */
    public static void waitFor(String what, BooleanSupplier condition) {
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

    /** The texts of the shown text views of the activity's window, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Whether a shown text view of the activity reads the text. */
    public static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    /** The views of the type in the tree under root (root included), in tree order; none for null. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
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

    /** Waits until the activity shows all the texts. */
    public static void waitForTexts(Activity activity, String... expected) {
        try {
            waitFor(String.join(", ", expected), () -> texts(activity).containsAll(List.of(expected)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + texts(activity));
        }
    }
}
