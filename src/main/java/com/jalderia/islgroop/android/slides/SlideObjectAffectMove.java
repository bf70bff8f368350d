/*
 * Affect that sets the target's position to a fixed x,y. It replaces the current position rather
 * than adding to it, so repeating it gives the same result.
 */
package com.jalderia.islgroop.android.slides;

public class SlideObjectAffectMove extends SlideObjectAffect {
    private int x,y;

    private SlideObjectAffectMove() {
    }

    public SlideObjectAffectMove(String slideObjectId, int x, int y) {
        super(slideObjectId);
        this.x = x;
        this.y = y;
    }

    @Override
    void apply(SlideObject toSlideObject) {
        toSlideObject.position.set(x, y);
    }
}
