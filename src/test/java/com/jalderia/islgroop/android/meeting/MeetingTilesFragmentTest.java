package com.jalderia.islgroop.android.meeting;

import static com.jalderia.islgroop.android.meeting.MeetingVideoTilesFragmentTest.PODIUM_ONLY;
import static com.jalderia.islgroop.android.meeting.MeetingVideoTilesFragmentTest.SURFACE_FIX;
import static com.jalderia.islgroop.android.meeting.MeetingVideoTilesFragmentTest.listens;
import static com.jalderia.islgroop.android.meeting.MeetingVideoTilesFragmentTest.overlays;
import static com.jalderia.islgroop.android.meeting.MeetingVideoTilesFragmentTest.switchOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.SlideManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.server.Peer;

/** The meeting's tiles as shown with the breakout room screens off. */
public class MeetingTilesFragmentTest extends MeetingTestBase {

    private static final String BREAKOUT_UI = "2022-05-23 ISLGROOP-1261 breakout room ui android";

    @Before
    public void showTheseTiles() {
        switchOff(BREAKOUT_UI);
    }

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlags() {
        CommonBridge.updateFlagStatus(BREAKOUT_UI, true);
        CommonBridge.updateFlagStatus(PODIUM_ONLY, true);
        CommonBridge.updateFlagStatus(SURFACE_FIX, true);
    }

    /**
     * Three participants fill the slide row and two tile rows; a tap on an empty tile does nothing;
     * a participant row reused for the slide row stops its tiles; left tiles hear no more changes.
     */
    @Test
    public void tilesTakeOneRowPerThreeTiles() {
        host();
        MeetingActivity meeting = joinAsGuest();
        Peer.join(server.port(), code, "Gus");
        ListView tiles = fragmentOf(meeting, MeetingTilesFragment.class).getView().findViewById(R.id.tiles);
        waitFor("the invite tile after three tiles", () -> SessionManager.sm.getParticipants().size() == 3
                && tiles.findViewById(4) != null);
        ListAdapter adapter = tiles.getAdapter();
        assertEquals(3, adapter.getCount());

        while (shadowOf(meeting).getNextStartedActivity() != null) ;
        tiles.findViewById(5).performClick();
        assertNull(shadowOf(meeting).getNextStartedActivity());

        ViewGroup row = (ViewGroup) adapter.getView(1, null, tiles);
        View first = row.getChildAt(0).findViewById(R.id.participant_image);
        adapter.getView(0, row, tiles);
        assertFalse(first.isEnabled());

        leave(meeting);
        assertFalse(listens(SessionManager.sm.participantsListChanged, adapter));
    }

    /** A classroom keeps one camera overlay when its screen is left and shown again. */
    @Test
    public void oneCameraOverlayStaysAcrossAResume() {
        code = server.createSession(OWNER, "Physics", "classroom", false);
        host();
        MeetingActivity meeting = joinAsGuest();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_camera);
        waitFor("the camera overlay", () -> overlays().size() == 1);

        controllerOf(meeting).pause().resume();
        waitFor("the camera overlay back", () -> App.app.floatingCameraSurfaceHolder.getParent() != null);
        assertEquals(List.of(App.app.floatingCameraSurfaceHolder), overlays());
    }

    /** A classroom left with the surface creation flag off no longer hears the camera. */
    @Test
    public void leftClassroomHearsNoCameraWithTheSurfaceFixOff() {
        switchOff(SURFACE_FIX);
        code = server.createSession(OWNER, "Physics", "classroom", false);
        host();
        MeetingActivity meeting = joinAsGuest();
        leave(meeting);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        SessionManager.sm.videoCaptureActiveChanged.valueChanged(true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A classroom left with the podium-only flag off follows neither the camera nor the slide. */
    @Test
    public void leftClassroomTilesHearNothingWithoutThePodiumOnlyFlag() {
        switchOff(PODIUM_ONLY);
        code = server.createSession(OWNER, "Physics", "classroom", false);
        host();
        MeetingActivity meeting = joinAsGuest();
        MeetingTilesFragment tiles = fragmentOf(meeting, MeetingTilesFragment.class);
        SlideManager slides = SessionManager.sm.getSlideManager();
        leave(meeting);
        assertFalse(listens(SessionManager.sm.videoCaptureActiveChanged, tiles.videoListener));
        assertFalse(listens(slides.presentationSlideChanged, tiles.slideChangedCallback));
    }

    /** The controller the base opened the screen with. */
    @SuppressWarnings("unchecked")
    private ActivityController<?> controllerOf(Activity activity) {
        return ((Map<Activity, ActivityController<?>>) ReflectionHelpers.getField(this, "controllers")).get(activity);
    }
}
