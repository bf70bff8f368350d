/*
 * Shows library slides in a full-screen pager, one child page per slide, and keeps the activity
 * title in step with the selected page. onCreateView builds the pager. It also hooks up
 * breakout-room listeners when a runtime flag is on and the participant is in a breakout room.
 * onActivityCreated posts the adapter setup and the first jump to a slide. onDestroy unregisters
 * the adapter and listeners registered earlier. Each LibrarySlideFragment page shows or hides a
 * "use in meeting" button, depending on the local participant's permission to navigate slides.
 */
package com.jalderia.islgroop.android.meeting;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalderia.android.common.Flag;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.app.ISLTrackedFragment;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.translations.Translations;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.HackyViewPager;

public class SlidesPagerFragment extends ISLTrackedFragment {

    /**
     * Runtime flag that gates breakout-room behaviour, both here and in each LibrarySlideFragment
     * page.
     */
    private static Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android =
            new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");

    /**
     * The position goes into the arguments so it survives fragment recreation; onActivityCreated
     * reads it only when there is no saved state.
     */
    public static SlidesPagerFragment newInstance(final int initialPosition) {
        final SlidesPagerFragment instance = new SlidesPagerFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("initial_position", initialPosition);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The pager is built in code, so it is given a fixed id here; a view needs an id for its
        // state to be saved and restored.
        viewPager = new HackyViewPager(container.getContext());
        viewPager.setId(R.id.pager);

        // Breakout-room state is checked once, at view creation; joining a room later does not add
        // the listeners.
        if(flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            final BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();
            if (breakoutRoomManager.isParticipantInBreakoutRoom()) {
                addBreakoutRoomListeners();
            }
        }

        return viewPager;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state wins over the arguments, so after recreation the pager returns to the page
        // stored by onSaveInstanceState.
        final int initialPosition =
                savedInstanceState != null ? savedInstanceState.getInt("initial_position") : getArguments().getInt("initial_position");

        // Is -1 when the launching intent carries no slide id.
        final int slideId = getActivity().getIntent().getIntExtra("slide_id", -1);

        // Adapter setup is deferred to a later pass of the UI thread's queue, after this callback
        // has returned.
        viewPager.post(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                // The child fragment manager keeps the page fragments nested inside this fragment.
                viewPager.setAdapter(new SlidesPagerAdapter<LibrarySlideFragment>(getActivity(), getChildFragmentManager(), LibrarySlideFragment.class));
                // The listener is attached before setCurrentItem, so the jump below fires
                // onPageSelected and sets the title.
                viewPager.setOnPageChangeListener(pageChangeListener);

                final int currentItem = viewPager.getCurrentItem();
                
                // With the second flag on, the position comes from the slide id and the saved or
                // argument position is ignored; a lookup result of -1 is treated as not found
                // below.
                int pagerSlideIndex = initialPosition;
                if(flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled())
                    pagerSlideIndex = ((SlidesPagerAdapter) viewPager.getAdapter()).getItemPositionById(slideId);

                // Jump to the requested slide; if already there (or not found), just refresh the title
                if(pagerSlideIndex != currentItem && pagerSlideIndex != -1)
                    viewPager.setCurrentItem(pagerSlideIndex, false);
                else pageChangeListener.onPageSelected(currentItem);
            }
        });
    }

    /**
     * Second runtime flag, checked in onActivityCreated, addBreakoutRoomListeners and onDestroy.
     */
    private Flag flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android =
            new Flag("2022-07-06 ISLGROOP-1295 fix fullscreen mode opening twice when teacher starts streaming android");

    /**
     * Both listeners are kept in fields so that onDestroy can remove the same instances that were
     * added.
     */
    private void addBreakoutRoomListeners() {
        final BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();

        // Closes the hosting activity once breakout rooms become inactive.
        breakoutRoomsActiveChanged = isActive -> {
            if (!isActive) {
                getActivity().finish();
            }
        };
        // Tints the action bar with the announcement colour while an announcement runs, and
        // restores the theme colour afterwards.
        announcementActiveChanged = isActive -> {
            final ActionBar actionBar = getActivity().getActionBar();
            if (isActive) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.announcement_bg_color)));
            } else {
                // With resolveRefs true, resourceId receives the theme's colorPrimary colour
                // resource, which is then loaded and applied.
                final TypedValue v = new TypedValue();
                getActivity().getTheme().resolveAttribute(android.R.attr.colorPrimary, v, true);
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(v.resourceId)));
            }
        };

        // The breakout-end listener is built regardless, but it is only registered while the
        // second flag is off.
        if(!flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled())
            breakoutRoomManager.breakoutRoomsActiveChanged.addListener(breakoutRoomsActiveChanged);

        breakoutRoomManager.announcementActiveChanged.addListener(announcementActiveChanged);
        // Applies the current announcement state right away, so an announcement already running
        // tints the bar before any change arrives.
        if (breakoutRoomManager.isAnnouncementActive()) {
            announcementActiveChanged.onValueChanged(true);
        }
    }

    /**
     * Both stay null until addBreakoutRoomListeners runs.
     */
    private ValueSignalSingle.SignalListener<Boolean> breakoutRoomsActiveChanged;
    private ValueSignalSingle.SignalListener<Boolean> announcementActiveChanged;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final SlideManager slideManager = SessionManager.sm.getSlideManager();

        if (slideManager != null) {
            // remove old ViewPager adapter from the list of slide manager listeners
            slideManager.slidesChanged.removeListener((SlidesPagerAdapter) viewPager.getAdapter());
        }

        // Removal mirrors the registration conditions in addBreakoutRoomListeners.
        if(flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            final BreakoutRoomManager breakoutRoomManager = BreakoutRoomManager.getInstance();
            if(!flag_2022_07_06_ISLGROOP_1295_fix_fullscreen_mode_opening_twice_when_teacher_starts_streaming_android.enabled())
                breakoutRoomManager.breakoutRoomsActiveChanged.removeListener(breakoutRoomsActiveChanged);
            breakoutRoomManager.announcementActiveChanged.removeListener(announcementActiveChanged);
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        // Outside a breakout room the title is numbered, e.g. position 0 of 5 pages gives "1 <of>
        // 5" with the translated word; inside one, the adapter's page title is used; with no pages
        // the title is cleared.
        @Override
        public void onPageSelected(final int position) {
            final int count = viewPager.getAdapter().getCount();
            if (count > 0) {
                // The manager stays null while the flag is off, which forces the numbered title.
                BreakoutRoomManager breakoutRoomManager = null;
                if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                    breakoutRoomManager = BreakoutRoomManager.getInstance();
                }
                if (breakoutRoomManager != null && breakoutRoomManager.isParticipantInBreakoutRoom()) {
                    getActivity().setTitle(viewPager.getAdapter().getPageTitle(position));
                } else {
                    getActivity().setTitle(String.format("%d %s %d", position + 1, Translations.t(R.string.meeting_focus_screen_library__of), count));
                }
            }
            else {
                getActivity().setTitle(null);
            }
        }
    };

    /**
     * Assigned in onCreateView and used by every later callback, including the posted adapter
     * setup.
     */
    ViewPager viewPager;
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key that onActivityCreated reads, so the current page is restored after
        // recreation.
        outState.putInt("initial_position", viewPager.getCurrentItem());
    }

    /**
     * One page of the pager; it listens for changes to the local participant's slide-navigation
     * permission and toggles its "use in meeting" button accordingly.
     */
    public static class LibrarySlideFragment extends SlidesPagerAdapter.AbstractSlideFragment implements ValueSignalSingle.SignalListener<Boolean> {

        /**
         * Stays false unless the breakout-room flag is on; it is computed once in
         * onActivityCreated and never refreshed.
         */
        boolean isInBreakoutRoom;

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            if (SessionManager.sm != null) {
                final SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
                if(flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
                    isInBreakoutRoom = BreakoutRoomManager.getInstance().isParticipantInBreakoutRoom();
                }

                // "use in meeting" button is removed from the view if the participant is in breakout room. Do not waste time with listeners
                if(localParticipant != null && !isInBreakoutRoom) {
                    localParticipant.isAllowedToNavigateSlidesChanged.addListener(this);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reapplies the button state, because updates arriving while the page was not resumed
            // were skipped.
            updateUseInMeetingButton();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            final SessionParticipant localParticipant;
            // The listener is removed whenever a local participant exists, whether or not it was
            // added.
            if ((SessionManager.sm != null) && ((localParticipant = SessionManager.sm.getLocalParticipant()) != null)) {
                localParticipant.isAllowedToNavigateSlidesChanged.removeListener(this);
            }
        }

        @Override
        public void onValueChanged(final Boolean newValue) {
            updateUseInMeetingButton();
        }

        private void updateUseInMeetingButton() {
            // Returns early when the page is not resumed; onResume runs this again.
            if (!isResumed()) return;

            final boolean showUseInMeeting;

            if (SessionManager.sm == null 
                    || isInBreakoutRoom ) {
                showUseInMeeting = false;
            }
            else {
                final SessionParticipant localParticipant = SessionManager.sm.getLocalParticipant();
                showUseInMeeting = (localParticipant != null) && localParticipant.isAllowedToNavigateSlides();
            }

            // The button is looked up on each call, and both branches skip it when the layout
            // lacks it.
            final View useInMeeting = getView().findViewById(R.id.use_in_meeting);
            if (showUseInMeeting && useInMeeting != null) {
                useInMeeting.setVisibility(View.VISIBLE);
                useInMeeting.setEnabled(true);

                useInMeeting.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (SessionManager.sm == null) return;

                        final SlideManager slideManager = SessionManager.sm.getSlideManager();
                        if (slideManager == null) return;

                        // Makes this page's slide the meeting's presentation slide, then reports
                        // RESULT_CODE_OPEN_PRESENTATION to the caller and closes the activity.
                        slideManager.setPresentationSlideById(getSlideId());
                        final Activity activity = getActivity();
                        activity.setResult(SlidesPagerActivity.RESULT_CODE_OPEN_PRESENTATION);
                        activity.finish();
                    }
                });
            } else if (useInMeeting != null) {
                // Hides and disables the button and drops its click handler, so a stale handler
                // cannot fire.
                useInMeeting.setVisibility(View.GONE);
                useInMeeting.setEnabled(false);
                useInMeeting.setOnClickListener(null);
            }
        }

        @Override
        protected int getLayoutResId() {
            // Layout used for each slide page; it may contain the use_in_meeting button.
            return R.layout.library_slide_big;
        }
    }
}
