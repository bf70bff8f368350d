/*
 * Builds an Android Matrix from six affine coefficients, leaving the perspective row as identity.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Matrix;

public class Helpers {
    /**
     * Example: arguments (2, 0, 0, 2, 10, 20) map the point (1, 1) to (2·1 + 0·1 + 10, 0·1 + 2·1 +
     * 20) = (12, 22).
     */
    static Matrix valuesToMatrix(float scaleX, float skewY, float skewX, float scaleY, float translateX, float translateY) {
        Matrix m = new Matrix();
        float[] values = new float[9];
        values[Matrix.MSCALE_X] = scaleX;
        values[Matrix.MSKEW_X] = skewX;
        values[Matrix.MSKEW_Y] = skewY;
        values[Matrix.MSCALE_Y] = scaleY;
        values[Matrix.MTRANS_X] = translateX;
        values[Matrix.MTRANS_Y] = translateY;
        // The other perspective entries stay 0 from array initialisation, so the matrix stays
        // affine.
        values[Matrix.MPERSP_2] = 1;
        m.setValues(values);
        return m;
    }
}
