/*
 * Tile that switches between an empty layout and a slide layout depending on whether the session's
 * slide manager has a presentation slide. While attached and enabled it listens on
 * presentationSlideChanged. Stopping unsubscribes and forces the empty state. Child views are
 * looked up by id on first use, so the inflated content must contain empty_layout, slide_layout
 * and slide. Each visibility change is posted to a Handler rather than applied inside the
 * callback.
 */
package com.jalderia.islgroop.android.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

public class PresentationSlideTile extends FrameLayout implements ValueSignalSingle.SignalListener<Slide> {

	/**
	 * Created on the first onValueChanged for the calling thread's Looper; every later update runs
	 * on that same thread.
	 */
	private Handler mHandler;
	private boolean attached;

	private View mEmptyView;
	private View mSlideLayoutView;
	private View mSlideView;

	public PresentationSlideTile(Context context) {
		super(context);
	}

    public PresentationSlideTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public PresentationSlideTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    private void init() {
    	// The lookup runs once, and a non-null mEmptyView marks it as done.
    	if (mEmptyView == null) {
    		mEmptyView = findViewById(R.id.empty_layout);
    		mSlideLayoutView = findViewById(R.id.slide_layout);
    		mSlideView = findViewById(R.id.slide);
    	}
    }
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (isEnabled()) {
			init();
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		if (isEnabled()) {
			stop();
		}
	}

	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
	}
	
	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		attached = true;
		if (isEnabled()) {
			start();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (!attached) {
			super.setEnabled(enabled);
			return;
		}

		if (attached) {
			// While attached, toggling subscribes or unsubscribes right away. A tile attached while
			// disabled has not looked up its child views yet.
			init();
			if (enabled) {
				start();
			} else {
				stop();
			}
		}
		super.setEnabled(enabled);
	}

	private void start() {
		SlideManager slideManager = SessionManager.sm.getSlideManager();
		// Without a slide manager nothing is subscribed or drawn, and the tile keeps its current
		// state.
		if (slideManager != null) {
			slideManager.presentationSlideChanged.addListener(this);
			onValueChanged(slideManager.getPresentationSlide());
		}
	}

	private void stop() {
		SlideManager slideManager = SessionManager.sm.getSlideManager();
		if (slideManager != null) {
			slideManager.presentationSlideChanged.removeListener(this);
		}
		// Runs even without a slide manager, so stopping always posts the empty state.
		onValueChanged(null);
	}
	
	@Override
	public void onValueChanged(Slide slide) {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Only whether a slide exists matters; it is captured as a boolean so the posted runnable
		// holds no reference to the Slide.
		final boolean hasSlide = slide != null;
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				updateViews(hasSlide);
			}
		});
	}

	private void updateViews(boolean hasSlide) {
		if (hasSlide) {
			mEmptyView.setVisibility(GONE);
			mSlideLayoutView.setVisibility(VISIBLE);
			// Because updates are posted, isEnabled is read after setEnabled has stored its new
			// value, so the slide child gets the new state.
			mSlideView.setEnabled(isEnabled());
		} else {
			mEmptyView.setVisibility(VISIBLE);
			mSlideLayoutView.setVisibility(GONE);
			mSlideView.setEnabled(false);
		}
	}

}
