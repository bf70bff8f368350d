/*
 * Base for a change aimed at the slide object with the given id; apply does nothing here, and
 * subclasses override it.
 */
package com.jalderia.islgroop.android.slides;

class SlideObjectAffect {
    String slideObjectId;

    protected SlideObjectAffect() {
    }

    protected SlideObjectAffect(String slideObjectId) {
        this.slideObjectId = slideObjectId;
    }

    void apply(SlideObject toSlideObject) {
    }
}
