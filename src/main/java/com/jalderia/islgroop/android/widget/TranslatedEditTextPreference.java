/*
 * Edit-text preference that shows its title, dialog title and both dialog button texts translated
 * through Translations.t, keeping each untranslated value so onLanguageChanged can translate them
 * again. Each constructor calls init after the superclass has loaded its values from XML. init
 * first reads an optional maximum input length from the styled attributes and applies it as a
 * length filter on the preference's EditText. It then passes the loaded texts back through the
 * overriding setters, which store them as originals and show them translated.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatedEditTextPreference extends EditTextPreference implements TranslatedView {
    private CharSequence mOriginalTitle;
    private CharSequence mOriginalDialogTitle;
    private CharSequence mOriginalPositiveButtonText;
    private CharSequence mOriginalNegativeButtonText;

    public TranslatedEditTextPreference(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TranslatedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TranslatedEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The styleable read here is the one named TranslatedCheckBoxPreference. maxInputLength
     * defaults to 0 when absent, and 0 or a negative value leaves input length unlimited.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TranslatedCheckBoxPreference, defStyleAttr, 0);
        int maxLength = a.getInteger(R.styleable.TranslatedCheckBoxPreference_maxInputLength, 0);
        // The integer has already been copied out, so the TypedArray can be returned to the pool
        // at once.
        a.recycle();

        if(maxLength > 0) {
            EditText editText = getEditText();
            // setFilters replaces any filters already on the EditText; for example, maxInputLength
            // 20 truncates input to at most 20 characters.
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }

        // Re-setting each loaded value through the overrides below stores it as an original and
        // displays its translation.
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

    @Override
    public void onLanguageChanged() {
        // Uses the stored originals so each text is translated from its source and never twice.
        setTitle(mOriginalTitle);
        setDialogTitle(mOriginalDialogTitle);
        setPositiveButtonText(mOriginalPositiveButtonText);
        setNegativeButtonText(mOriginalNegativeButtonText);
    }
}
