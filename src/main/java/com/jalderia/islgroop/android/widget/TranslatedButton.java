/*
 * Button that shows its text run through Translations.t while keeping the untranslated text in
 * mOriginalText, so onLanguageChanged can translate that text again for the current language.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatedButton extends AppCompatButton implements TranslatedView {
    private CharSequence mOriginalText;

    public TranslatedButton(Context context) {
        super(context);
    }

    public TranslatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslatedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The untranslated value is stored before translating, so later calls always translate
        // from the source text and never from an earlier translation.
        mOriginalText = text;
        text = Translations.t(mOriginalText);
        super.setText(text, type);
    }

    @Override
    public void onLanguageChanged() {
        // The one-argument setText forwards to the override above, which stores the original again
        // and translates it.
        setText(mOriginalText);
    }
}
