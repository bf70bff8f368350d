/*
 * Affect that multiplies the target's current scale by its own factors.
 */
package com.jalderia.islgroop.android.slides;

public class SlideObjectAffectScale extends SlideObjectAffect {
    private float scaleX, scaleY;

    private SlideObjectAffectScale() {
    }

    public SlideObjectAffectScale(String slideObjectId, float scaleX, float scaleY) {
        super(slideObjectId);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    void apply(SlideObject toSlideObject) {
        // Factors multiply rather than replace: applying (2, 0.5) twice to a 1x1 scale gives 4 x
        // 0.25.
        toSlideObject.scale.set(toSlideObject.scale.x * scaleX, toSlideObject.scale.y * scaleY);
    }
}
