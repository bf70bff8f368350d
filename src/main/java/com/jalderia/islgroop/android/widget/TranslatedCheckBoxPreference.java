/*
 * Check-box preference that shows its title and its on and off summaries translated through
 * Translations.t, keeping each untranslated value in its own field. Each constructor calls init
 * after the superclass has loaded its values; init passes those values back through the overriding
 * setters so they are stored as originals and shown translated. onLanguageChanged calls the same
 * setters with the stored originals.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatedCheckBoxPreference extends CheckBoxPreference implements TranslatedView {
    private CharSequence mOriginalTitle;
    private CharSequence mOriginalSummaryOnText;
    private CharSequence mOriginalSummaryOffText;

    public TranslatedCheckBoxPreference(Context context) {
        super(context);
        init();
    }

    public TranslatedCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TranslatedCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Reading each loaded value and setting it again is the step that turns attribute text into a
     * stored original plus a translated display.
     */
    private void init() {
        setTitle(getTitle());
        setSummaryOn(getSummaryOn());
        setSummaryOff(getSummaryOff());
    }

    @Override
    public void setTitle(CharSequence title) {
        mOriginalTitle = title;
        super.setTitle(Translations.t(title));
    }

    @Override
    public void setSummaryOn(CharSequence summary) {
        mOriginalSummaryOnText = summary;
        super.setSummaryOn(Translations.t(summary));
    }

    @Override
    public void setSummaryOff(CharSequence summary) {
        mOriginalSummaryOffText = summary;
        super.setSummaryOff(Translations.t(summary));
    }

    /**
     * Passing the originals, not the displayed translations, means each text is translated once
     * from its source.
     */
    @Override
    public void onLanguageChanged() {
        setTitle(mOriginalTitle);
        setSummaryOn(mOriginalSummaryOnText);
        setSummaryOff(mOriginalSummaryOffText);
    }
}
