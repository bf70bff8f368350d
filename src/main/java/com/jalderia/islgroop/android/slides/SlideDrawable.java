/*
 * Adapts a Slide into a Drawable so that any view can show it. The intrinsic size is the slide's
 * size, and drawing is delegated to Slide.dispatchDraw. Both slide signals invalidate the
 * drawable. setSlide moves the listener from the old slide to the new one, so only the current
 * slide triggers redraws. With no slide it reports 0×0 and draws nothing.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.util.ValueSignal;

public class SlideDrawable extends Drawable {

    private Flag flag_2022_02_23_ISLGROOP_1202_groop_android_replace_photo_view = new Flag("2022-02-23 ISLGROOP-1202 groop android replace photo view");

    /**
     * One listener serves both signals, since a size change needs the same redraw as a content
     * change.
     */
    private ValueSignal.SignalListener onSlideChangedListener = new ValueSignal.SignalListener() {
        @Override
        public void onValueChanged() {
            invalidateSelf();
        }
    };

    private Slide mSlide = null;

    @Override
    public int getIntrinsicWidth() {
        return mSlide != null ? mSlide.getWidth() : 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSlide != null ? mSlide.getHeight() : 0;
    }

    /**
     * The listener comes off the old slide before the swap, so a replaced slide stops invalidating
     * this drawable; invalidateSelf runs even for null so the old content is cleared.
     */
    public void setSlide(Slide slide) {
        if (mSlide != null) {
            mSlide.slideChanged.removeListener(onSlideChangedListener);
            mSlide.slideSizeChanged.removeListener(onSlideChangedListener);
        }
        mSlide = slide;
        if (slide != null) {
            slide.slideChanged.addListener(onSlideChangedListener);
            slide.slideSizeChanged.addListener(onSlideChangedListener);
        }
        invalidateSelf();
    }

    public Slide getSlide() {
        return mSlide;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mSlide != null) {
            // With the feature flag on, an exception thrown while drawing ends this frame's
            // drawing without reaching the caller.
            if (flag_2022_02_23_ISLGROOP_1202_groop_android_replace_photo_view.enabled()) {
                try {
                    mSlide.dispatchDraw(canvas);
                } catch (Exception e) {
                }
            } else {
                mSlide.dispatchDraw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Do nothing
    }

    @Override
    public int getOpacity() {
        // Reported as opaque because dispatchDraw starts by filling the slide area with opaque
        // white; alpha and colour filters have no effect.
        return PixelFormat.OPAQUE;
    }
}
