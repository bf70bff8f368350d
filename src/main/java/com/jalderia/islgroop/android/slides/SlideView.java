/*
 * Image view that shows a slide by wrapping it in a SlideDrawable, reusing the current drawable
 * when there is one, and fits it centered. Detaching from the window clears the slide, and every
 * drawable invalidation also clears the view's selected state.
 */
package com.jalderia.islgroop.android.slides;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SlideView extends AppCompatImageView implements ISlideView {

    public SlideView(Context context) {
        super(context);
        init();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Enable onDraw call
        setWillNotDraw(false);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing on detach lets the drawable drop its slide as well.
        setSlide(null);
    }

    @Override
    public void setSlide(Slide slide) {
        // Precondition: any drawable on this view is a SlideDrawable, otherwise this cast throws
        // ClassCastException.
        SlideDrawable slideDrawable = (SlideDrawable) getDrawable();
        if (slide != null) {
            if (slideDrawable == null)
                slideDrawable = new SlideDrawable();
            slideDrawable.setSlide(slide);
            setImageDrawable(slideDrawable);
        } else {
            if (slideDrawable != null) {
                // The old drawable is detached from its slide before the view lets go of it.
                slideDrawable.setSlide(null);
            }
            setImageDrawable(null);
        }
    }

    public Slide getSlide() {
        SlideDrawable drawable = (SlideDrawable) getDrawable();
        return drawable != null ? drawable.getSlide() : null;
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
        // The method is used to invalidate content to force redraw of slide. Thus we should reset selection
        setSelected(false);
    }
}
