/*
 * Shows each feature flag reported by CommonBridge.getFlags as a checkbox on a preference screen
 * built in code, with one category per map key, and writes each toggle straight back through
 * CommonBridge.updateFlagStatus. onCreate builds the screen with loadList, which ends by handing
 * the screen's categories to Translations. The action bar's up button is turned on only when the
 * styling flag is enabled. Both the up button and the back key close the activity.
 */
package com.jalderia.islgroop.android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.android.common.Flag;
import com.jalderia.android.common.IslLog;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.widget.TranslatedCheckBoxPreference;

import java.util.HashMap;
import java.util.Map;

public class FlagsActivity extends PreferenceActivity {
    private static final String TAG = "FlagsActivity";
    private CharSequence _originalTitle;
    /**
     * Read once in onCreate to decide whether the action bar shows an up button.
     */
    private Flag flag_2022_03_14_ISLGROOP_1193_fix_application_styling = new Flag("2022-03-14 ISLGROOP-1193 fix application styling");

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        return super.onPreferenceStartFragment(caller, pref);
    }

    @Override
    public void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);

        loadList();

        if (flag_2022_03_14_ISLGROOP_1193_fix_application_styling.enabled()) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void loadList() {
        // Each key becomes a category title, and its value is an array of flag maps expected to
        // hold the desc, status and default_value strings.
        HashMap<String, HashMap<String, String>[]> flags = CommonBridge.getFlags();
        PreferenceScreen screen = this.getPreferenceManager().createPreferenceScreen(this);
        screen.setTitle("Flags");


        // Build prefs list
        for (Map.Entry<String, HashMap<String, String>[]> entry : flags.entrySet()) {
            String creationFlagIdentifierString = entry.getKey();
            PreferenceCategory category = new PreferenceCategory(FlagsActivity.this, null);
            category.setTitle(creationFlagIdentifierString);
            screen.addPreference(category);

            HashMap<String, String>[] flagsArray = entry.getValue();
            for (int i = 0; i < flagsArray.length; i++) {
                HashMap<String, String> flag = flagsArray[i];
                // An entry missing any one of the three keys is skipped with a warning, so one bad
                // flag does not stop the rest of the list from loading.
                if ((!flag.containsKey("desc") || !flag.containsKey("status") || !flag.containsKey("default_value"))) {
                    IslLog.w(TAG, "flag contains invalid description or status");
                    continue;
                }

                // Load flag description and status
                String description = flag.get("desc");
                // equals is case-sensitive, so only the exact string "true" counts as on; "True",
                // "1" or any other value reads as off.
                boolean enabled = flag.get("status").equals("true");
                boolean defaultEnabled = flag.get("default_value").equals("true");

                // Create flag preference and add it to the flags category
                final TranslatedCheckBoxPreference flagPreference = new TranslatedCheckBoxPreference(this);
                // CheckBoxPreference shows the off summary when unchecked and the plain summary
                // when checked. So the label reads "Default" whenever the checked state matches
                // default_value: with a default of true, checked shows Default and unchecked shows
                // Set by: Current User.
                flagPreference.setSummaryOff(defaultEnabled ? "Set by: Current User" : "Default");
                flagPreference.setSummary(defaultEnabled ? "Default" : "Set by: Current User");
                // Preferences are keyed and titled by the description, so the description is what
                // tells flags apart on this screen.
                flagPreference.setKey("flag_" + description);
                flagPreference.setTitle(description);
                flagPreference.setChecked(enabled);
                flagPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    boolean value = (boolean) newValue;
                    // The title, which holds the desc string, is what names the flag to
                    // CommonBridge; returning true lets the checkbox keep the new state.
                    CommonBridge.updateFlagStatus(preference.getTitle().toString(), value);
                    return true;
                });

                category.addPreference(flagPreference);

            }
        }

        this.setPreferenceScreen(screen);
        // translate reads getPreferenceScreen, so it has to run after setPreferenceScreen above.
        translate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the action bar's up button, which onCreate shows only when the styling
        // flag is on.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                return true;
            }

            default:
                break;
        }

        // Keys other than back return false without calling super, so they get no default activity
        // handling here.
        return false;
    }

    private void translate() {
        PreferenceScreen prefs = this.getPreferenceScreen();
        // The loop covers only the screen's direct children, which are the categories; each
        // checkbox inside them is reached only if Translations.t descends into the group.
        for (int i = 0; i < prefs.getPreferenceCount(); i++) {
            IslLog.d(TAG, "Translating preference " + i);
            Translations.t(prefs.getPreference(i));
        }
    }

}
