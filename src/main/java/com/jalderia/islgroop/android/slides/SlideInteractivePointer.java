/*
 * Tracks the interactive pointer: the slide it is on, its position and a short cursor animation.
 * update moves the pointer between slides and asks each affected slide to redraw through
 * intaractivePointerChanged. Slide.dispatchDraw then reads shouldShowOn, getX, getY and
 * getCursorBitmap. The slide is held through a weak reference, so the pointer does not keep it
 * reachable. An animated update steps through the four cursor frames once on background tasks
 * spaced by POINTER_FRAME_DURATION, and ends back on frame 0.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;

import java.lang.ref.WeakReference;

public class SlideInteractivePointer implements Runnable {

    private static final int POINTER_FRAME_DURATION = 150;
    private static int[] POINTER_BITMAP_IDS = {
            R.drawable.mouse_cursor_1,
            R.drawable.mouse_cursor_2,
            R.drawable.mouse_cursor_3,
            R.drawable.mouse_cursor_4,
    };
    private static final int POINTER_FRAME_COUNT = POINTER_BITMAP_IDS.length;

    private WeakReference<Slide> mSlide = new WeakReference<>(null);

    private int mX, mY;

    /**
     * Leaving a slide redraws it so the old cursor disappears, and a null slide or a negative
     * coordinate hides the pointer. Example: with the pointer on A, update(B, 10, 20, false)
     * redraws A and then B with the cursor at (10, 20). A later update(B, -1, 0, false) clears the
     * pointer and redraws B.
     */
    void update(Slide slide, int interactiveX, int interactiveY, boolean animated) {
        Slide currentSlide = mSlide.get();
        if (currentSlide != null && currentSlide != slide) {
            mSlide.clear();
            currentSlide.intaractivePointerChanged();
        }
        if (slide == null || interactiveX < 0 || interactiveY < 0) {
            mSlide.clear();
            if (currentSlide != null) currentSlide.intaractivePointerChanged();
        } else {
            mSlide = new WeakReference<>(slide);
            mX = interactiveX;
            mY = interactiveY;
            if (animated) startAnimation();
            slide.intaractivePointerChanged();
        }
    }

    private int mCurrentFrame;

    /**
     * Resets to the first frame and schedules the first step.
     */
    private void startAnimation() {
        mCurrentFrame = 0;
        App.app.runInBackground(this, POINTER_FRAME_DURATION);
    }

    /**
     * Each step advances one frame and schedules the next until the index wraps back to 0, so the
     * frames run 0→1→2→3→0 and then stop. If the slide is cleared or collected, the animation
     * stops at frame 0.
     */
    @Override
    public void run() {
        Slide slide = mSlide.get();
        if (slide != null) {
            mCurrentFrame = (mCurrentFrame + 1) % POINTER_FRAME_COUNT;
            if (mCurrentFrame > 0) App.app.runInBackground(this, POINTER_FRAME_DURATION);
            slide.intaractivePointerChanged();
        } else {
            mCurrentFrame = 0;
        }
    }

    /**
     * Compares by identity; when no slide is held, only a null argument matches.
     */
    boolean shouldShowOn(Slide slide) {
        return mSlide.get() == slide;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    /**
     * Shared by all instances: one bitmap per frame, loaded the first time that frame is drawn.
     */
    private static Bitmap[] pointerBitmaps = new Bitmap[POINTER_FRAME_COUNT];

    Bitmap getCursorBitmap() {
        // The frame is read once, so the cache slot and the resource id use the same index.
        int frame = mCurrentFrame;
        Bitmap bitmap = pointerBitmaps[frame];
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) App.app.getResources().getDrawable(POINTER_BITMAP_IDS[frame])).getBitmap();
            pointerBitmaps[frame] = bitmap;
        }
        return bitmap;
    }
}
