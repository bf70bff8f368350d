/*
 * Text view whose text goes through Translations.t on every setText, with the untranslated text
 * kept so onLanguageChanged can translate it again.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalderia.islgroop.android.translations.TranslatedView;
import com.jalderia.islgroop.android.translations.Translations;

public class TranslatedTextView extends TextView implements TranslatedView {
    private CharSequence mOriginalText;

    public TranslatedTextView(Context context) {
        super(context);
    }

    public TranslatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Keeping the source text rather than the displayed one means a language change never
        // translates an earlier translation.
        mOriginalText = text;
        text = Translations.t(mOriginalText);
        super.setText(text, type);
    }

    @Override
    public void onLanguageChanged() {
        setText(mOriginalText);
    }
}
