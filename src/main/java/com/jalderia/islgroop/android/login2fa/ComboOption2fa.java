package com.jalderia.islgroop.android.login2fa;

import android.text.Spanned;

/**
 * One option of a combo box in the server-driven login dialog: the value sent back to the server
 * and the text shown for it.
 */
public class ComboOption2fa {
    private final String value;
    private final Spanned text;

    public ComboOption2fa(String value, Spanned text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public Spanned getText() {
        return text;
    }
}
