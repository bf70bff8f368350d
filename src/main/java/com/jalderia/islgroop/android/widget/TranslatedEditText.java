/*
 * Edit text whose hint is shown translated through Translations.t, with the untranslated hint kept
 * so it can be translated again when the language changes. Listeners added through
 * addOnLanguageChanged are notified by a ValueSignal after the hint has been updated.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;

public class TranslatedEditText extends EditText implements TranslatedView {
    private CharSequence mOriginalHint;
    private ValueSignal languageChanged;

    public TranslatedEditText(Context context) {
        super(context);
        init();
    }

    public TranslatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TranslatedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only the hint present at construction is stored; setHint is not overridden, so a later hint
     * is replaced by this stored one on the next language change. Typed text is never translated.
     */
    private void init() {
        CharSequence hint = getHint();
        mOriginalHint = hint;
        hint = Translations.t(hint);
        setHint(hint);
        languageChanged = new ValueSignal(true);
    }

    /**
     * Is fired when language translations have been changed and content is updated to new language.
     */
    public void addOnLanguageChanged(ValueSignal.SignalListener listener) {
        languageChanged.addListener(listener);
    }

    @Override
    public void onLanguageChanged() {
        CharSequence hint = mOriginalHint;
        hint = Translations.t(hint);
        setHint(hint);
        // Listeners run only after the new hint is set, so they see the updated content.
        languageChanged.valueChanged();
    }
}
