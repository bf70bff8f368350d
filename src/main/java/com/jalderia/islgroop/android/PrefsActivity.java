package com.jalderia.islgroop.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.MenuItem;

import com.jalderia.islgroop.android.activity.ISLAbstractActivity;
import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

/**
 * The settings screen: profile, connection, language and the way to the feature flags. The
 * preferences are written to the default shared preferences, where App and the meeting pick up
 * the changes.
 */
public class PrefsActivity extends ISLAbstractActivity {

    /**
     * Intent extra: true hides the connection settings (used while in a meeting).
     */
    public static final String EXTRA_HIDE_SERVER_PREFS = "hide_server_prefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings__settings);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the settings fragment itself.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows res/xml/preferences.xml and keeps its translated preferences in the current language.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements Translations.LanguageChangedListener {
        private static final String KEY_CATEGORY_CONNECTION = "category_connection";
        private static final String KEY_FLAGS = "flags";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            if (getActivity().getIntent().getBooleanExtra(EXTRA_HIDE_SERVER_PREFS, false)) {
                getPreferenceScreen().removePreference(findPreference(KEY_CATEGORY_CONNECTION));
            }

            setupLanguages((ListPreference) findPreference(getString(R.string.pref_key_language)));

            findPreference(KEY_FLAGS).setOnPreferenceClickListener(preference -> {
                showFlagsConsent();
                return true;
            });

            // TranslatablePreference does not translate the title it was inflated with, so every
            // translated preference is sent through its language change once here.
            translate(getPreferenceScreen());
            Translations.addLanguageChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Translations.removeLanguageChangeListener(this);
        }

        @Override
        public void onLanuguageChanged() {
            translate(getPreferenceScreen());
        }

        /**
         * The "system" choice comes first, then every language of the catalog under its own
         * (native) name.
         */
        private void setupLanguages(ListPreference languagePreference) {
            Translations.Language[] languages = Translations.getLanguages();
            CharSequence[] entries = new CharSequence[languages.length + 1];
            CharSequence[] values = new CharSequence[languages.length + 1];

            entries[0] = getString(R.string.settings_language_system);
            values[0] = getString(R.string.pref_value_language_system);
            for (int i = 0; i < languages.length; i++) {
                entries[i + 1] = Translations.getLanguageNativeStr(languages[i].code);
                values[i + 1] = languages[i].code;
            }

            languagePreference.setEntries(entries);
            languagePreference.setEntryValues(values);
        }

        /**
         * Flags change how the app behaves, so the user confirms before the flags screen opens.
         */
        private void showFlagsConsent() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(Translations.t(R.string.settings__flags_consent_aware))
                    .setMessage(Translations.t(R.string.settings__flags_consent_aware_msg))
                    .setPositiveButton(Translations.t(R.string.x__ok),
                            (dialog, which) -> startActivity(new Intent(getActivity(), FlagsActivity.class)))
                    .setNegativeButton(Translations.t(R.string.x__cancel), null)
                    .show();
        }

        private static void translate(PreferenceGroup group) {
            int count = group.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference preference = group.getPreference(i);
                if (preference instanceof TranslatedView) {
                    ((TranslatedView) preference).onLanguageChanged();
                }
                if (preference instanceof PreferenceGroup) {
                    translate((PreferenceGroup) preference);
                }
            }
        }
    }
}
