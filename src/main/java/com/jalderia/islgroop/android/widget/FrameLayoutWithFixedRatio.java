package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose height follows its width in a fixed ratio once setRatio was called; until then
 * it measures like a plain FrameLayout.
 */
public class FrameLayoutWithFixedRatio extends FrameLayout {
    private int mRatioWidth;
    private int mRatioHeight;

    public FrameLayoutWithFixedRatio(Context context) {
        super(context);
    }

    public FrameLayoutWithFixedRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The height becomes width * height / width of the given parts, for example (3, 4) makes the
     * view a third taller than wide.
     */
    public void setRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRatioWidth > 0 && mRatioHeight > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) ((long) width * mRatioHeight / mRatioWidth);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
