/*
 * Shows the session's slides in a swipeable pager kept in step with the shared presentation slide,
 * and shows who is presenting beside each slide. After the activity is created, setupSlides
 * installs the adapter and the listeners on the local participant and the slide manager. A user
 * swipe sends the new position to the slide manager only when the local participant may navigate.
 * A remote slide change moves the pager back, with settingPresentationSlide marking that move so
 * it is not sent back again. onDestroy removes the listeners that setupSlides added.
 */
package com.jalderia.islgroop.android.meeting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.LockableViewPager;
import com.jalderia.islgroop.android.widget.ParticipantImageView;
import com.jalderia.islgroop.android.widget.ParticipantNicknameView;
import com.jalderia.islgroop.android.widget.TToast;

import java.lang.ref.WeakReference;

public class PresentationFragment extends ISLTrackedFragment implements ValueSignalSingle.SignalListener<Boolean> {
	private static final String LOG_TAG = "ISLGroop/PresentationFragment";

	/**
	 * Feature flag that, while the host's desktop slide is on screen, makes a later switch to any
	 * other slide close the activity.
	 */
	private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android = new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");

	private LockableViewPager viewPager;
	/**
	 * Set just before a programmatic page change so that onPageSelected does not push that
	 * position back to the slide manager.
	 */
	private boolean settingPresentationSlide;

	// true, if current mode is teacher screen zoom
	private boolean isWatchingTeachersScreen;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.meeting_presentation, container, false);
		viewPager = (LockableViewPager)view.findViewById(R.id.pager);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		// Setup runs later from the pager's message queue. The check skips it if the fragment has
		// been removed or detached by then.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				if (!(isAdded() && !isDetached()))
					return;
				setupSlides();
			}
		});
	}

	/**
	 * Reads SessionManager.sm without a null check, so a session must exist when this runs. It
	 * ends by moving the pager to the current presentation slide.
	 */
	private void setupSlides() {
		SessionParticipant participant = SessionManager.sm.getLocalParticipant();
		participant.isAllowedToNavigateSlidesChanged.addListener(this);
		viewPager.setLocked(!participant.isAllowedToNavigateSlides());

		viewPager.setOnPageChangeListener(onPageChangeListener);
		viewPager.setAdapter(new SlidesPagerAdapter<>(
				getActivity(),
				getChildFragmentManager(),
				MeetingSlideFragment.class
		));

		SlideManager slideManager = SessionManager.sm.getSlideManager();
		slideManager.presentationSlideChanged.addListener(presentationSlideListener);
		setCurrentSlide(slideManager.getPresentationSlidePosition());
	}

	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		@Override public void onPageScrollStateChanged(int state) { }

		@Override
		public void onPageSelected(int position) {
			// Only user swipes reach this branch. Even then, the shared slide changes only if the
			// local participant is currently allowed to navigate.
			if (!settingPresentationSlide) {
				if (SessionManager.sm.getLocalParticipant().isAllowedToNavigateSlides())
					SessionManager.sm.getSlideManager().setPresentationSlide(position);
			}

			// Cleared on every selection, so one programmatic move suppresses exactly one
			// callback.
			settingPresentationSlide = false;
		}
	};

	ValueSignalSingle.SignalListener<Slide> presentationSlideListener = new ValueSignalSingle.SignalListener<Slide>() {
		@Override
		public void onValueChanged(Slide slide) {
			// A null presentation slide ends the presentation screen.
			if (slide == null) {
				getActivity().finish();
				return;
			}
			else if(flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()
					&& isWatchingTeachersScreen
					&& !(slide.isDesktop() && slide.isCreatorHost()))
			{
				// With the flag on, leaving the host's desktop slide closes the screen instead of
				// showing the toast and moving the pager.
				getActivity().finish();
				return;
			}

			// The previous toast is cancelled so that rapid slide changes do not stack up
			// messages.
			if (slideChangedToast != null)
				slideChangedToast.cancel();
			slideChangedToast = TToast.makeText(getActivity(), R.string.meeting_focus_screen_presentation_slide_change__presentation_slide_changed, Toast.LENGTH_SHORT);
			slideChangedToast.show();
			setCurrentSlide(SessionManager.sm.getSlideManager().getPresentationSlidePosition());
		}

		private Toast slideChangedToast;
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each lookup is null-checked so that teardown still works after the session or its parts
		// are gone.
		if (SessionManager.sm != null) {
			SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
			if (localParticipant != null)
				localParticipant.isAllowedToNavigateSlidesChanged.removeListener(this);

			SlideManager slideManager = SessionManager.sm.getSlideManager();
			if (slideManager != null) {
				// The adapter is cast to detach it from slidesChanged. This assumes the pager's
				// adapter is still the SlidesPagerAdapter set in setupSlides.
				slideManager.slidesChanged.removeListener((SlidesPagerAdapter)viewPager.getAdapter());
				slideManager.presentationSlideChanged.removeListener(presentationSlideListener);
			}
		}
	}


	@Override
	public void onValueChanged(Boolean allowed) {
		// Changes in navigation permission lock or unlock swiping.
		viewPager.setLocked(!allowed);
	}

	private void setCurrentSlide(int position) {
		// Negative positions are clamped to 0, so -1 selects the first page. The flag is set only
		// when the page will really change, because selecting the current page fires no
		// onPageSelected and the flag would then swallow the next user swipe.
		if(viewPager.getCurrentItem() != (position < 0 ? 0 : position)) {
			settingPresentationSlide = true;
		}

		if(flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled()) {
			Slide slide = SessionManager.sm.getSlideManager().getPresentationSlide();

			// Records whether the slide now shown is the host's desktop, which the presentation
			// listener checks on the next change.
			isWatchingTeachersScreen = slide != null && slide.isDesktop() && slide.isCreatorHost();
		}
		viewPager.setCurrentItem(position < 0 ? 0 : position);
	}

	/**
	 * One pager page per slide, showing an avatar and nickname. It listens for changes to the
	 * slide's creator, the podium participant and the podium-viewing permission.
	 */
	public static class MeetingSlideFragment extends SlidesPagerAdapter.AbstractSlideFragment
			implements ValueSignalDual.SignalListener<Slide, SessionParticipant>,
			ValueSignalSingle.SignalListener<SessionParticipant>, ValueSignal.SignalListener
	{
		Flag flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen
				= new Flag("2022-03-04 ISLGROOP-1218 android groop show teacher slide in full screen");
		/**
		 * Weak, and empty until onStart reports the slide's creator.
		 */
		WeakReference<SessionParticipant> slideCreator = new WeakReference<SessionParticipant>(null);

		@Override
		protected int getLayoutResId() {
			return R.layout.meeting_slide_big;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Registrations here are mirrored in onStop. The direct onValueChanged call fills the
			// view straight away.
			if (SessionManager.sm != null)	SessionManager.sm.podiumParticipantChanged.addListener(this);
			Meeting.get().localParticipantIsAllowedToViewPodiumChanged.addListener(this);
			Slide slide = getSlide();
			if (slide != null) {
				slide.creatorChanged.addListener(this);
				onValueChanged(slide, slide.getCreator());
			}
		}

		@Override
		public void onStop() {
			super.onStop();
			Slide slide = getSlide();
			if (slide != null)
				slide.creatorChanged.removeListener(this);
			if (SessionManager.sm != null)	SessionManager.sm.podiumParticipantChanged.removeListener(this);
			Meeting.get().localParticipantIsAllowedToViewPodiumChanged.removeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The avatar is enabled only while the page is resumed and a creator is known.
			if (slideCreator.get() != null)
				((ParticipantImageView)getView().findViewById(R.id.participant_image)).setEnabled(true);
		}

		@Override
		public void onPause() {
			super.onPause();
			if (slideCreator.get() != null)
				((ParticipantImageView)getView().findViewById(R.id.participant_image)).setEnabled(false);
		}

		@Override
		public void onValueChanged(Slide slide, SessionParticipant newCreator) {
			slideCreator = new WeakReference<SessionParticipant>(newCreator);
			updateParticipantView();
		}
	
		private void updateParticipantView() {
	
			// The podium participant counts only if the local user may view the podium. Otherwise
			// the slide creator is shown.
			SessionParticipant podiumParticipant =
					Meeting.get().isLocalUserAllowedToViewPodium() && SessionManager.sm != null ? SessionManager.sm.getPodiumParticipant() : null;
	
			SessionParticipant	creator		= slideCreator.get();
			SessionParticipant	participant	= podiumParticipant != null ? podiumParticipant : creator;
	
			// In a classroom with the flag on, the creator fallback is dropped, so only the podium
			// participant is shown and the result may be null.
			if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()
					&& SessionManager.sm.isClassroom())
				participant = podiumParticipant;
	
			View view = getView();
			final ParticipantImageView participantImageView =
					(ParticipantImageView)view.findViewById(R.id.participant_image);
			final ParticipantNicknameView participantNicknameView =
					(ParticipantNicknameView)view.findViewById(R.id.nickname);
	
			if (participant != null) {
				participantImageView.setParticipant(participant);
				participantNicknameView.setParticipant(participant);
			} else {
				participantImageView.setParticipant(null);
				participantImageView.setEnabled(false);
				participantNicknameView.setParticipant(null);
			}
	
			if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()
					&& SessionManager.sm.isClassroom()
					) {
				// Posted to the main looper so it runs after the updates above. It shows the
				// empty-podium label and re-enables the avatar even when it was just disabled.
				new Handler(Looper.getMainLooper()).post(() -> {
					if (SessionManager.sm.getPodiumParticipant() == null)
						participantNicknameView
								.setText(Translations.t("Meeting video", "Podium (empty)"));
	
					participantImageView.setEnabled(true);
				});
			}
		}
	
		@Override
		public void onValueChanged() {
			updateParticipantView();
		}
	
		@Override
		public void onValueChanged(SessionParticipant presenter) {
			// In a classroom with the flag on, the argument is ignored and the current podium
			// participant is announced instead. Otherwise a null presenter falls back to the slide
			// creator.
			if (flag_2022_03_04_ISLGROOP_1218_android_groop_show_teacher_slide_in_full_screen.enabled()
					&& SessionManager.sm.isClassroom()) {
				presenter = SessionManager.sm.getPodiumParticipant();
	
				if (null != presenter) {
					Toast.makeText(getActivity(), presenter.getNickname() + " "             + Translations.t(R.string.meeting_focus_screen_podium_user_change__is_now_presenting), Toast.LENGTH_SHORT).show();
				}
			} else {
	
				if (presenter == null)
					presenter = this.slideCreator.get();
				if (presenter != null)
					Toast.makeText(getActivity(), presenter.getNickname() + " "
							+ Translations.t(R.string.meeting_focus_screen_podium_user_change__is_now_presenting), Toast.LENGTH_SHORT).show();
			}
	
			updateParticipantView();
		}
	}
}
