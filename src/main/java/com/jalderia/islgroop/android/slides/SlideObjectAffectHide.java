/*
 * Affect that marks its target hidden; applying it again changes nothing, and nothing in this
 * class clears the flag.
 */
package com.jalderia.islgroop.android.slides;

public class SlideObjectAffectHide extends SlideObjectAffect {

    public SlideObjectAffectHide() {
    }

    public SlideObjectAffectHide(String slideObjectId) {
        super(slideObjectId);
    }

    @Override
    void apply(SlideObject toSlideObject) {
        toSlideObject.hidden = true;
    }
}
