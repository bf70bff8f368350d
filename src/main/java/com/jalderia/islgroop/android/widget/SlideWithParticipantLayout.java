/*
 * Arranges its first two children, a slide and a participant. The slide is measured at its natural
 * size. The participant is capped at a third of the available width in portrait, or a third of the
 * height in landscape. The children stack vertically in portrait and sit side by side in
 * landscape, and their combined size plus padding is the desired size. Layout centres the slide
 * along the stacking axis and pins the participant to the bottom-right, after the slide when there
 * is room, otherwise overlapping it.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlideWithParticipantLayout extends ViewGroup {

	/**
	 * Divisor applied to the available width in portrait, or the available height in landscape, to
	 * cap the participant's size.
	 */
	private static final int PARTICIPANT_SIZE_RATIO = 3;

	public SlideWithParticipantLayout(Context context) {
		super(context);
	}

	public SlideWithParticipantLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideWithParticipantLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child1 = getChildAt(0); // slide
		View child2 = getChildAt(1); // participant
		
		measureChild(child1, widthMeasureSpec, heightMeasureSpec);	
		if (isPortrait()) {
			// Example: a width of 900 in portrait gives the participant an AT_MOST width of 300,
			// with the height spec passed unchanged.
			int participantWidth = MeasureSpec.getSize(widthMeasureSpec) / PARTICIPANT_SIZE_RATIO;
			measureChild(child2, MeasureSpec.makeMeasureSpec(participantWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
		} else {
			int participantHeight = MeasureSpec.getSize(heightMeasureSpec) / PARTICIPANT_SIZE_RATIO;
			measureChild(child2, widthMeasureSpec, MeasureSpec.makeMeasureSpec(participantHeight, MeasureSpec.AT_MOST));
		}
	    
	    final int desiredWidth;
	    final int desiredHeight;
	    
	    // Portrait sums the heights and takes the slide's width; landscape sums the widths and
	    // takes the slide's height.
	    if (isPortrait()) {
	    	desiredWidth = child1.getMeasuredWidth();
	    	desiredHeight = child1.getMeasuredHeight() + child2.getMeasuredHeight();
	    } else {
	    	desiredWidth = child1.getMeasuredWidth() + child2.getMeasuredWidth();
	    	desiredHeight = child1.getMeasuredHeight();
	    }

	    // getDefaultSize returns the desired size only for an UNSPECIFIED spec; for AT_MOST and
	    // EXACTLY it returns the spec size, so the group fills the size it is offered.
	    setMeasuredDimension(
        		getDefaultSize(
        				Math.max(desiredWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()),
        				widthMeasureSpec),
        		getDefaultSize(
        				Math.max(desiredHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), 
        				heightMeasureSpec)
        );
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child1 = getChildAt(0); // slide
		View child2 = getChildAt(1); // participant

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();
		final int paddingTop = getPaddingTop();
		final int paddingBottom = getPaddingBottom();

		final int childLeft = paddingLeft;
		final int childRight = r - l - paddingRight;
		final int childTop = paddingTop;
		final int childBottom = b - t - paddingBottom;

		if (isPortrait()) {
			int height  = childBottom - childTop;
			// Centres the slide vertically in the content height. Example: with content height
			// 1000, zero top padding and a slide height of 600, the slide spans 200 to 800.
			final int child1Top = childTop + (height - child1.getMeasuredHeight()) / 2;
			final int child1Right = childLeft + child1.getMeasuredWidth();
			final int child1Bottom = child1Top + child1.getMeasuredHeight();
			child1.layout(childLeft, child1Top, child1Right, child1Bottom);
			
			//TODO choice desired aligment: now participant is in right bottom corner
			final int child2Top = Math.min(child1Bottom, childTop + height - child2.getMeasuredHeight());
			child2.layout(childRight - child2.getMeasuredWidth(), child2Top, childRight, child2Top + child2.getMeasuredHeight());
		} else {
			int width = childRight - childLeft;
			// Centres the slide horizontally and aligns it to the top padding.
			final int child1Left = childLeft + (width - child1.getMeasuredWidth()) / 2;
			final int child1Right = child1Left + child1.getMeasuredWidth();
			final int child1Bottom = childTop + child1.getMeasuredHeight();
			child1.layout(child1Left, childTop, child1Right, child1Bottom);
			
			//TODO choice desired aligment: now participant is in right bottom corner
			final int child2Left = Math.min(child1Right, childLeft + width - child2.getMeasuredWidth());
			child2.layout(child2Left, childBottom - child2.getMeasuredHeight(), child2Left + child2.getMeasuredWidth(), childBottom);
		}
	}

	private boolean isPortrait() {
		// Uses the device configuration's orientation, not the view's own width and height.
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

}
