/*
 * List preference that shows its title, dialog title and dialog button texts translated through
 * Translations.t, keeping each untranslated value in a field. Both constructors call init, which
 * passes the values the superclass loaded back through the overriding setters. onLanguageChanged
 * calls the same setters with the stored originals. The list entries and the summary are not
 * passed through the translation here.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatedListPreference extends ListPreference implements TranslatedView {
    private CharSequence mOriginalTitle;
    private CharSequence mOriginalDialogTitle;
    private CharSequence mOriginalPositiveButtonText;
    private CharSequence mOriginalNegativeButtonText;

    public TranslatedListPreference(Context context) {
        super(context);
        init();
    }

    public TranslatedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Routing the loaded values through the setters stores them as originals and shows them
     * translated.
     */
    private void init() {
        setTitle(getTitle());
        setDialogTitle(getDialogTitle());
        setPositiveButtonText(getPositiveButtonText());
        setNegativeButtonText(getNegativeButtonText());
    }

    @Override
    public void setTitle(CharSequence title) {
        mOriginalTitle = title;
        super.setTitle(Translations.t(title));
    }

    @Override
    public void setDialogTitle(CharSequence dialogTitle) {
        mOriginalDialogTitle = dialogTitle;
        super.setDialogTitle(Translations.t(dialogTitle));
    }

    @Override
    public void setPositiveButtonText(CharSequence positiveButtonText) {
        mOriginalPositiveButtonText = positiveButtonText;
        super.setPositiveButtonText(Translations.t(positiveButtonText));
    }

    @Override
    public void setNegativeButtonText(CharSequence negativeButtonText) {
        mOriginalNegativeButtonText = negativeButtonText;
        super.setNegativeButtonText(Translations.t(negativeButtonText));
    }

    /**
     * Each setter stores the same original again, so repeated language changes give the same
     * result as one.
     */
    @Override
    public void onLanguageChanged() {
        setTitle(mOriginalTitle);
        setDialogTitle(mOriginalDialogTitle);
        setPositiveButtonText(mOriginalPositiveButtonText);
        setNegativeButtonText(mOriginalNegativeButtonText);
    }
}
