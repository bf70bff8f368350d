package com.jalderia.islgroop.android.util;

/**
 * Escapes text so it can be placed between the quotes of a JSON string using ASCII only.
 */
public class UnicodeEscape {

    private UnicodeEscape() {
    }

    /**
     * Escapes quote, backslash and control characters and writes every non-ASCII character as
     * \\uXXXX. No surrounding quotes are added. Null gives null.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        // Characters outside the BMP are already two UTF-16 units here, and each
                        // unit gets its own escape, as JSON expects.
                        out.append(String.format("\\u%04X", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
