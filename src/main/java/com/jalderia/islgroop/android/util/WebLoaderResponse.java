package com.jalderia.islgroop.android.util;

/**
 * Result of a web loader. On failure, errorType says what went wrong (0 exception or connection
 * problem, 1 authentication, 3 API error code, 4 user error), message is the technical text and
 * niceMessage the translated text for the user (null means a generic text is shown).
 */
public class WebLoaderResponse {
    public boolean success;
    public int errorType;
    public String message;
    public String niceMessage;

    public WebLoaderResponse() {
    }
}
