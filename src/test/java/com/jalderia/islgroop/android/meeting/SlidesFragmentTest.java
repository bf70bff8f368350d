/*
 * Drives the meeting screen's slide library, the grid in SlidesFragment, while a host peer on the
 * test server changes the meeting, and checks what the guest sees: tiles, the big-slide pager, the
 * "use in meeting" button that follows the share_navigate right, member tiles in a breakout room,
 * and the sharing label when tiles are reused. Each test joins as a guest, has the host act
 * through op calls, then polls with waitFor, because the host's changes reach the app
 * asynchronously. The pager screen is started by hand from the intent the meeting screen recorded,
 * and its result is fed back through receiveResult.
 */
package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalderia.islgroop.android.AppScreensTestBase;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideView;
import com.jalderia.islgroop.android.slides.ZoomableSlideView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import standin.engine.ScreenCapture;
import standin.server.Peer;

public class SlidesFragmentTest extends MeetingTestBase {

    /**
     * Job 14: a slide the host adds shows as a library tile; a tap opens it big, where a double tap
     * zooms and "use in meeting" presents it and opens the presentation.
     */
    @Test
    public void aPeersSlideOpensBigZoomsAndIsUsedInTheMeeting() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        // participantId(NICKNAME) is the guest's id, so the host gives the local guest the
        // navigate right before adding the slide.
        host.op("set_right", "participant", host.participantId(NICKNAME, TIMEOUT_MS), "right", "share_navigate", "value", true);
        String slideId = host.addPictureSlide(png(400, 300, 0xffcc2020));

        GridView grid = fragmentOf(meeting, SlidesFragment.class).getView().findViewById(R.id.grid);
        // The right can arrive after the tile, so the wait also covers isAllowedToNavigateSlides;
        // otherwise "use in meeting" could still be disabled later.
        waitFor("the slide's tile", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1
                && SessionManager.sm.getLocalParticipant().isAllowedToNavigateSlides());
        View tile = grid.getChildAt(0);
        Slide slide = ((SlideView) tile.findViewById(R.id.slide)).getSlide();
        // 400 is the width of the PNG made at 400 by 300 pixels.
        assertEquals(400, slide.getWidth());
        assertEquals("Olga", ((TextView) tile.findViewById(R.id.nickname)).getText().toString());

        grid.performItemClick(tile, 0, 0);
        // The tap only records a startActivityForResult intent, so the next line starts the pager
        // screen itself with that intent.
        ShadowActivity.IntentForResult big = shadowOf(meeting).getNextStartedActivityForResult();
        SlidesPagerActivity pagerScreen = start(SlidesPagerActivity.class, big.intent);
        ViewPager pager = pagerScreen.findViewById(R.id.pager);
        // The wait needs a laid-out width greater than 0 because the fitted scale read next
        // depends on the view's size.
        waitFor("the big slide", () -> pager.getAdapter() != null && find(pager, ZoomableSlideView.class) != null
                && find(pager, ZoomableSlideView.class).getWidth() > 0);
        assertEquals("1 of 1", pagerScreen.getTitle().toString());
        ZoomableSlideView bigSlide = find(pager, ZoomableSlideView.class);
        assertEquals(slide, bigSlide.getSlide());
        float fitted = scaleOf(bigSlide);
        doubleTap(bigSlide);
        // A double tap doubles the fitted scale: for example, a fitted 0.5 becomes 1.0, within
        // 0.01.
        assertEquals(2 * fitted, scaleOf(bigSlide), 0.01f);

        View useInMeeting = pager.findViewById(R.id.use_in_meeting);
        assertTrue(useInMeeting.isShown() && useInMeeting.isEnabled());
        useInMeeting.performClick();
        assertEquals(slideId, host.await("presentation", TIMEOUT_MS).get("slide"));
        assertTrue(pagerScreen.isFinishing());
        // The pager's result code is handed back to the meeting screen by hand; only then does it
        // start PresentationActivity, which the next assertion checks.
        shadowOf(meeting).receiveResult(big.intent, shadowOf(pagerScreen).getResultCode(), null);
        close(pagerScreen);
        assertEquals(PresentationActivity.class.getName(),
                shadowOf(meeting).getNextStartedActivity().getComponent().getClassName());
        // Compares identity: the presented slide must be the same object as the library's tile
        // slide.
        waitFor("the slide presented", () -> SessionManager.sm.getSlideManager().getPresentationSlide() == slide);
    }

    /**
     * In a breakout room the library ("screens") shows one tile per member of the room, the host
     * first, and none of the meeting's slides; closing the rooms brings the slides back.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aBreakoutRoomShowsOneTilePerRoomMember() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        Peer gus = Peer.join(server.port(), code, "Gus");
        host.addTextSlide("Agenda");
        waitFor("the slide", () -> SessionManager.sm.getSlideManager().getVisibleSlides().size() == 1);

        // Room 1 is "Blue", the one room listed; the guest and the third peer are assigned to it,
        // and its name becomes the meeting's title.
        host.op("breakout_open", "rooms", List.of("Blue"),
                "assign", Map.of(host.participantId(NICKNAME, TIMEOUT_MS), 1, gus.id(), 1));
        waitFor("the room", () -> meeting.getTitle().toString().equals("Blue"));
        // Three tiles are expected: the host, the guest and the third peer. The grid is looked up
        // again on every poll.
        waitFor("a tile for each member", () -> {
            GridView grid = fragmentOf(meeting, SlidesFragment.class).getView().findViewById(R.id.grid);
            return grid.getChildCount() == 3;
        });
        GridView grid = fragmentOf(meeting, SlidesFragment.class).getView().findViewById(R.id.grid);
        List<String> members = List.of("Olga", NICKNAME, "Gus");
        // Each tile's item is a blank slide whose creator is a member, in the order host, guest,
        // third peer. The nickname label is only checked with startsWith.
        for (int i = 0; i < 3; i++) {
            Slide member = (Slide) grid.getAdapter().getItem(i);
            assertTrue(member.isBlank());
            assertEquals(members.get(i), member.getCreator().getNickname());
            assertTrue(((TextView) grid.getChildAt(i).findViewById(R.id.nickname)).getText().toString()
                    .startsWith(members.get(i)));
        }

        host.op("breakout_close");
        // Checking that the slide is not blank tells the meeting's text slide apart from a member
        // tile.
        waitFor("the meeting's slide", () -> SessionManager.sm.getSlideManager().getVisibleSlides().size() == 1
                && !SessionManager.sm.getSlideManager().getVisibleSlides().get(0).isBlank());
    }

    /**
     * A guest without the navigate right sees no "use in meeting" on the big slide; given the
     * right while the slide is open, the button shows and presents the slide.
     */
    @Test
    public void useInMeetingShowsWhenTheNavigateRightIsGiven() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String slideId = host.addTextSlide("Agenda");
        GridView grid = fragmentOf(meeting, SlidesFragment.class).getView().findViewById(R.id.grid);
        waitFor("the slide's tile", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        SlidesPagerActivity pagerScreen = start(SlidesPagerActivity.class,
                shadowOf(meeting).getNextStartedActivityForResult().intent);
        ViewPager pager = pagerScreen.findViewById(R.id.pager);
        waitFor("the big slide", () -> pager.getAdapter() != null && find(pager, ZoomableSlideView.class) != null);
        View useInMeeting = pager.findViewById(R.id.use_in_meeting);
        // No right has been given yet, so the button is hidden.
        assertFalse(useInMeeting.isShown());

        host.op("set_right", "participant", host.participantId(NICKNAME, TIMEOUT_MS), "right", "share_navigate", "value", true);
        // The right arrives while the big slide is open; the button enabling shows the open pager
        // reacted to it.
        waitFor("the navigate right", () -> useInMeeting.isEnabled());
        assertTrue(useInMeeting.isShown());
        useInMeeting.performClick();
        assertEquals(slideId, host.await("presentation", TIMEOUT_MS).get("slide"));
    }

    /**
     * While the guest shares its screen, "You are sharing your screen" covers only its own tile:
     * not a tile the grid reuses for another slide when scrolled.
     */
    @Test
    public void theSharingTextStaysOnTheOwnTileWhenTheGridScrolls() {
        // The system property is JVM-wide, so finally clears it and later tests do not run the
        // real capture service.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            Peer host = host();
            host.addTextSlide("First");
            MeetingActivity meeting = joinAsGuest();
            host.op("desktop_request", "participant", host.participantId(NICKNAME, TIMEOUT_MS), "start", true);
            // null means any new dialog will do, since no earlier dialog exists to tell it apart
            // from.
            awaitNewDialog(null);
            answerDialog(true);
            waitFor("the consent screen", () -> shadowOf(meeting).peekNextStartedActivityForResult() != null);
            shadowOf(meeting).receiveResult(shadowOf(meeting).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, ScreenCapture.allowed());
            GridView grid = fragmentOf(meeting, SlidesFragment.class).getView().findViewById(R.id.grid);
            // Two items: the "First" slide at position 0 and the guest's own desktop slide at
            // position 1.
            waitFor("the own screen", () -> grid.getAdapter().getCount() == 2
                    && ((Slide) grid.getAdapter().getItem(1)).isDesktop());
            for (int i = 0; i < 20; i++)
                host.addTextSlide("Slide " + i);
            // 20 more slides give 22 in all, enough to scroll so the grid reuses tile views.
            waitFor("the slides", () -> grid.getAdapter().getCount() == 22 && grid.getChildCount() > 0);
            waitFor("the last tile", () -> {
                // Scrolls 100 pixels on each poll until position 21, the last, is visible.
                grid.scrollListBy(100);
                return grid.getLastVisiblePosition() == 21;
            });
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                // A tile's adapter position is the first visible position plus its child index.
                // Once scrolled to the end, position 1 may be off screen, and then no visible tile
                // is the own one.
                boolean own = grid.getFirstVisiblePosition() + i == 1;
                // A text passes if it is on the own tile, is hidden, or has other text.
                for (TextView text : AppScreensTestBase.views(tile, TextView.class))
                    assertTrue(own || !text.isShown() || !text.getText().toString().equals("You are sharing your screen"));
            }
        } finally {
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    /**
     * Reads the horizontal scale factor from the view's image matrix.
     */
    private static float scaleOf(ZoomableSlideView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Two down/up pairs at the view's center, 150 ms apart, each lift 50 ms after its press,
        // to land inside Android's double-tap timeout.
        for (long down : new long[]{t, t + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
