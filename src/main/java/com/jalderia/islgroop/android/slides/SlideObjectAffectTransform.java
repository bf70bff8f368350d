/*
 * Affect that folds a matrix, built from six values, into the target's transform.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Matrix;

public class SlideObjectAffectTransform extends SlideObjectAffect {
    private Matrix transform;

    public SlideObjectAffectTransform() {
    }

    public SlideObjectAffectTransform(String slideObjectId, float matrixValue0, float matrixValue1, float matrixValue2, float matrixValue3,
            float matrixValue4, float matrixValue5) {
        super(slideObjectId);
        this.transform = Helpers.valuesToMatrix(matrixValue0, matrixValue1, matrixValue2, matrixValue3, matrixValue4, matrixValue5);
    }

    @Override
    public void apply(SlideObject toSlideObject) {
        // preConcat sets transform = transform x M, so M acts on drawn points before the existing
        // transform does; of several such affects, the most recently applied acts first.
        toSlideObject.transform.preConcat(transform);
    }
}
