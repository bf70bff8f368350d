/*
 * Pager adapter that turns the visible slides into fragments of a given AbstractSlideFragment
 * subclass. Each fragment is created by reflection and given its slide id in its arguments. The
 * adapter listens to slidesChanged and rebuilds its list on each signal; when the activity's
 * intent asks for a single slide and the flag is on, the list holds only that slide.
 * getItemPosition maps an existing fragment back to its slide's current index, so pages follow
 * their slide as the list changes and are dropped when it disappears.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.ISlideView;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.FixedFragmentStatePagerAdapter;

import java.util.ArrayList;

class SlidesPagerAdapter<FragmentType extends SlidesPagerAdapter.AbstractSlideFragment>
		extends FixedFragmentStatePagerAdapter implements ValueSignalSingle.SignalListener<ArrayList<Slide>> {
	
	private static final String LOG_TAG = "ISLGroop/SlidesPagerAdapter";	
	private Class<FragmentType> mFragmentClass;
	
	private Activity activity;
	public static final String INTENT_PARAMETER_SHOW_SINGLE_SLIDE = "show_single_slide";
	public static final String INTENT_PARAMETER_SLIDE_ID = "slide_id";
	private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");
	

	public SlidesPagerAdapter(Activity activity, FragmentManager fm, Class<FragmentType> fragmentClass) {
		super(fm);
		this.mFragmentClass = fragmentClass;
		this.activity = activity;
		
		SlideManager slideManager = SessionManager.sm.getSlideManager();
		if (slideManager != null) {
			slideManager.slidesChanged.addListener(this);
			// Loads the current slides at once; with no SlideManager, slides stays null and
			// getCount returns 0.
			onValueChanged(slideManager.getVisibleSlides());
		}
		
	}

	ArrayList<Slide> slides;
	
	@Override
	public int getCount() {
		return slides != null ? slides.size() : 0;
	}
	
	@Override
	public Fragment getItem(int position) {
		FragmentType fragment;
		try {
			// Class.newInstance needs an accessible no-argument constructor; if creation fails,
			// the error is logged and null is returned.
			fragment = mFragmentClass.newInstance();
		} catch (java.lang.InstantiationException e) {
			Log.wtf(LOG_TAG, "Could not create a new fragment", e);
			return null;
		} catch (IllegalAccessException e) {
			Log.wtf(LOG_TAG, "Could not create a new fragment", e);
			return null;
		}
		
		Bundle args = new Bundle();
		// Only the id is stored; the fragment looks up the slide itself through getSlideById when
		// its view is created.
		args.putInt(INTENT_PARAMETER_SLIDE_ID, (int) getItemId(position));
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public long getItemId(int position) {
		// Returns -1 for a position past the end of the list.
		return position < slides.size() ? slides.get(position).getId() : -1;
	}
	
	@Override
	public int getItemPosition(Object object) {
		if (slides != null) {
			int slideId = ((AbstractSlideFragment)object).getSlideId();
			for (int i = 0; i < slides.size(); i++)
				if (slides.get(i).getId() == slideId)
					return i;
		}
		
		// POSITION_NONE tells the pager to remove that page, as when its slide is gone.
		return POSITION_NONE;
	}
	
	/**
	 * Same search as getItemPosition, but returns -1 instead of POSITION_NONE when the id isn't
	 * found.
	 */
	public int getItemPositionById(int slideId) {
		if (slides != null) {
			for (int i = 0; i < slides.size(); i++)
				if (slides.get(i).getId() == slideId)
					return i;
		}
		
		return -1;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (slides == null || slides.isEmpty())
			return "";
		return slides.get(position).getCreator().getNickname();
	}
	
	public static abstract class AbstractSlideFragment extends Fragment {

		protected abstract int getLayoutResId();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View layout = inflater.inflate(getLayoutResId(), container, false);
			Slide slide = getSlide();

			// When the slide no longer exists or there is no SlideManager, an empty placeholder
			// view is returned instead of the inflated layout.
			if (slide == null)
				return new View(container.getContext());
			((ISlideView) layout.findViewById(R.id.slide)).setSlide(slide);

			return layout;
		}
		
		protected int getSlideId() {
			return getArguments().getInt(INTENT_PARAMETER_SLIDE_ID);
		}
		
		protected Slide getSlide() {
			SlideManager slideManager = SessionManager.sm.getSlideManager();
			return slideManager != null ? slideManager.getSlideById(getSlideId()) : null;
		}

	}

	@Override
	public void onValueChanged(ArrayList<Slide> newSlides) {
		Intent slidesIntent = activity.getIntent();
		boolean showSingleSlide = slidesIntent.getBooleanExtra(SlidesPagerAdapter.INTENT_PARAMETER_SHOW_SINGLE_SLIDE, false);
		int visibleSlideId = activity.getIntent().getIntExtra(SlidesPagerAdapter.INTENT_PARAMETER_SLIDE_ID, -1);
		
		// Single-slide mode needs the flag, a true extra and an id other than -1. For example, id
		// 7 among slides 3, 7 and 9 gives the list [7]; once 7 is removed, the list is empty and
		// the activity finishes.
		if (this.flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()
			&& showSingleSlide && (visibleSlideId != -1)){
			slides = new ArrayList<Slide>(1);
			for(int i = 0; i < newSlides.size(); i++){
				if (newSlides.get(i).getId() == visibleSlideId) {
					slides.add(newSlides.get(i));
					break;
				}
			}
			if (slides.size() == 0)
				activity.finish();
		}
		else {
			// A shallow copy, so the pager's list changes only on the next signal.
			slides = (ArrayList<Slide>) newSlides.clone();
		}
		
		notifyDataSetChanged();
	}
}
