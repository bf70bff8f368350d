/*
 * Exercises the presentation screen against the test server and a host peer that adds, presents
 * and points at slides. One test reaches the screen through the meeting's slide tile and follows
 * the host's slide changes, pointer and end of presentation. Two tests check that a left swipe
 * presents the next slide once the local participant holds the share_navigate right, one checks
 * fragment ownership on removal, and one checks a slide tile attached while disabled. Progress is
 * observed through the shared SessionManager's SlideManager, reflection into the pointer, and
 * events the host peer awaits.
 */
package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideInteractivePointer;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.widget.LockableViewPager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import standin.server.Peer;

public class PresentationFragmentTest extends MeetingTestBase {

    /**
     * Job 14: the meeting's slide tile opens the presentation, which follows the presenter's
     * slide and pointer and closes when the presentation ends.
     */
    @Test
    public void presentationFollowsThePresenterAndItsPointer() {
        Peer host = host();
        String first = host.addPictureSlide(png(320, 240, 0xff2040c0));
        String second = host.addTextSlide("Second slide");
        host.present(first);
        MeetingActivity meeting = joinAsGuest();

        ListView tiles = fragmentOf(meeting, MeetingVideoTilesFragment.class).getView().findViewById(R.id.tiles);
        // The slide tile is the first child of the first row, so the wait only needs the list to
        // have one row.
        waitFor("the slide tile", () -> tiles.getChildCount() > 0);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        // Starts the screen from the intent the tile's click launched, as a real tap would.
        PresentationActivity screen = start(PresentationActivity.class, shadowOf(meeting).getNextStartedActivity());
        LockableViewPager pager = screen.findViewById(R.id.pager);
        SlideManager slides = SessionManager.sm.getSlideManager();
        // Two slides were added, so the pager is ready once its adapter holds both; the first one
        // is presented, so the pager opens at page 0.
        waitFor("the first slide", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals(0, pager.getCurrentItem());

        host.present(second);
        waitFor("the second slide", () -> pager.getCurrentItem() == 1);
        assertEquals(app.getString(R.string.meeting_focus_screen_presentation_slide_change__presentation_slide_changed),
                latestToast());

        // Slide and pointer are read once here; the pointer waits below check that same pointer
        // object against that slide.
        Slide shown = slides.getPresentationSlide();
        SlideInteractivePointer pointer = slides.getInteractivePointer();
        host.pointer(second, 120, 90, false);
        waitFor("the pointer", () -> pointerOn(pointer, shown) && pointer.getX() == 120 && pointer.getY() == 90);
        // Coordinates of -1 are expected to hide the pointer, so shouldShowOn should turn false
        // for the shown slide.
        host.pointer(second, -1, -1, false);
        waitFor("the pointer to hide", () -> !pointerOn(pointer, shown));

        // An empty slide id ends the presentation, after which the screen is expected to finish.
        host.present("");
        waitFor("the presentation to close", screen::isFinishing);
    }

    /**
     * The presentation lock: without the navigate right the pager does not swipe; with it a swipe
     * presents the next slide to everyone.
     */
    @Test
    public void swipingPresentsOnlyWithTheNavigateRight() {
        Peer host = host();
        host.present(host.addTextSlide("One"));
        String two = host.addTextSlide("Two");
        joinAsGuest();

        PresentationActivity screen = start(PresentationActivity.class, null);
        LockableViewPager pager = screen.findViewById(R.id.pager);
        // A positive width is awaited because swipeLeft places every touch as a fraction of the
        // width; at width 0 every event would land on x = 0 and nothing would be dragged.
        waitFor("the slides", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getWidth() > 0);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());

        // Grants share_navigate to the participant the host finds by NICKNAME; the wait then
        // confirms the client has applied it before swiping again.
        host.op("set_right", "participant", host.participantId(NICKNAME, TIMEOUT_MS), "right", "share_navigate", "value", true);
        waitFor("the navigate right", () -> SessionManager.sm.getLocalParticipant().isAllowedToNavigateSlides());
        swipeLeft(pager);
        // The swipe must reach the server: the host awaits a presentation event naming the second
        // slide.
        assertEquals(two, host.await("presentation", e -> two.equals(e.get("slide")), TIMEOUT_MS).get("slide"));
        waitFor("the second slide presented", () -> pager.getCurrentItem() == 1
                && SessionManager.sm.getSlideManager().getPresentationSlidePosition() == 1);
    }

    /**
     * With no slide presented the presentation opens on the first page; a swipe by a participant
     * who may navigate presents the next slide.
     */
    @Test
    public void aSwipeWithNoSlidePresentedPresentsTheNextSlide() {
        Peer host = host();
        // Neither slide is presented here, so the swipe starts from the first page.
        host.addTextSlide("One");
        String two = host.addTextSlide("Two");
        joinAsGuest();
        host.op("set_right", "participant", host.participantId(NICKNAME, TIMEOUT_MS), "right", "share_navigate", "value", true);
        waitFor("the navigate right", () -> SessionManager.sm.getLocalParticipant().isAllowedToNavigateSlides());

        PresentationActivity screen = start(PresentationActivity.class, null);
        LockableViewPager pager = screen.findViewById(R.id.pager);
        waitFor("the slides", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getWidth() > 0);
        swipeLeft(pager);
        assertEquals(two, host.await("presentation", e -> two.equals(e.get("slide")), TIMEOUT_MS).get("slide"));
    }

    /** The presentation's slide pages belong to it: removing it removes them too. */
    @Test
    public void theSlidePagesGoWithThePresentation() {
        Peer host = host();
        host.present(host.addTextSlide("One"));
        joinAsGuest();

        PresentationActivity screen = start(PresentationActivity.class, null);
        LockableViewPager pager = screen.findViewById(R.id.pager);
        waitFor("the slide", () -> pager.getAdapter() != null && pager.getChildCount() == 1);
        FragmentManager fm = screen.getFragmentManager();
        // commitNow() removes the container fragment synchronously, so the next line sees the
        // result without running the looper; an empty list shows that the slide pages left with
        // it.
        fm.beginTransaction().remove(fm.findFragmentById(R.id.container)).commitNow();
        assertEquals(List.of(), fm.getFragments());
    }

    /**
     * Calls the pointer's private shouldShowOn through reflection to learn whether it would draw
     * on the slide.
     */
    private static boolean pointerOn(SlideInteractivePointer pointer, Slide slide) {
        return ReflectionHelpers.callInstanceMethod(pointer, "shouldShowOn", ClassParameter.from(Slide.class, slide));
    }

    /** A finger dragged from the right to the left across most of the view. */
    private static void swipeLeft(View view) {
        // For a width of 1000: down at x 900, then ten moves 20 ms apart stepping 70 px left to x
        // 200 at 200 ms, and up at x 200 at 220 ms, a drag across 70% of the width.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    view.getWidth() * (0.9f - 0.07f * i), y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, 0));
    }

    /** A slide tile attached while disabled shows the presentation slide once it is enabled. */
    @Test
    public void slideTileAttachedWhileDisabledShowsTheSlideOnceEnabled() {
        Peer host = host();
        host.present(host.addTextSlide("One"));
        MeetingActivity meeting = joinAsGuest();
        waitFor("the presentation slide", () -> SessionManager.sm.getSlideManager().getPresentationSlide() != null);
        View tile = android.view.LayoutInflater.from(meeting).inflate(R.layout.meeting_tile_presentation_slide, null);
        // Disabling before addView makes the attach happen while disabled, which is the case under
        // test; only the enabling after it may bring the slide in.
        tile.setEnabled(false);
        ViewGroup content = meeting.findViewById(android.R.id.content);
        content.addView(tile);
        tile.setEnabled(true);
        waitFor("the slide layout", () -> tile.findViewById(R.id.slide_layout).getVisibility() == View.VISIBLE);
        content.removeView(tile);
    }
}
