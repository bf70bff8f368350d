package com.jalderia.islgroop.android.translations;

/**
 * A view or preference that shows translated text. When the UI language changes it translates its
 * stored source text again.
 */
public interface TranslatedView {
    void onLanguageChanged();
}
