/*
 * Kinds of session, plus an Invalid value.
 */
package com.jalderia.islgroop.android.session.types;

public enum SessionTypeEnum {
    Meeting,
    Webinar,
    Classroom,
    Invalid
}
