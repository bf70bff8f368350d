/*
 * Preference category whose title is shown translated through Translations.t, with the
 * untranslated title kept so onLanguageChanged can translate it again.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatedPreferenceCategory extends PreferenceCategory implements TranslatedView {
    private CharSequence mOriginalTitle;

    public TranslatedPreferenceCategory(Context context) {
        super(context);
        init();
    }

    public TranslatedPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TranslatedPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Passes the title loaded by the superclass back through setTitle, storing it as the original
     * and showing its translation.
     */
    private void init() {
        setTitle(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        mOriginalTitle = title;
        super.setTitle(Translations.t(title));
    }

    @Override
    public void onLanguageChanged() {
        // Translates from the stored original rather than from the displayed title.
        setTitle(mOriginalTitle);
    }
}
