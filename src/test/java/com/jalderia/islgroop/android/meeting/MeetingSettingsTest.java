/*
 * Opens settings from inside a meeting and checks two things: the connection settings are left
 * out, and a nickname changed there renames the guest on the server. The settings tap only records
 * the PrefsActivity start, so the test starts that screen itself from the recorded intent.
 */
package com.jalderia.islgroop.android.meeting;

import static com.jalderia.islgroop.android.AppScreensTestBase.enterSetting;
import static com.jalderia.islgroop.android.AppScreensTestBase.tapMenu;
import static com.jalderia.islgroop.android.AppScreensTestBase.texts;
import static com.jalderia.islgroop.android.AppScreensTestBase.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalderia.islgroop.android.PrefsActivity;
import com.jalderia.islgroop.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Runs at a 360 by 800 dp screen size.
 */
@Config(qualifiers = "w360dp-h800dp")
public class MeetingSettingsTest extends MeetingTestBase {

    /**
     * Job 10 in a meeting: the meeting menu's settings leave out the connection settings, and a
     * nickname entered there is the guest's new name in the meeting.
     */
    @Test
    public void settingsFromMeetingHideServerAndRenameTheGuest() {
        MeetingActivity meeting = joinAsGuest();
        tapMenu(meeting, R.id.menu_item_settings);
        Intent next = shadowOf(meeting).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), next.getComponent().getClassName());
        // Started through the base's start so its @After destroys this screen along with the
        // meeting.
        PrefsActivity prefs = start(PrefsActivity.class, next);
        waitForTexts(prefs, "Settings", "Profile", "Nickname", "Additional", "Language", "Feature flags");
        assertFalse(texts(prefs).contains("Connection"));
        assertFalse(texts(prefs).contains("Server address"));

        enterSetting(prefs, R.string.pref_key_nickname, "Annie");
        // The new name must appear and "Ann" must be gone, so the guest was renamed rather than
        // added a second time.
        waitFor("the new name on the server", () -> onServer("Annie") != null && onServer(NICKNAME) == null);
    }
}
