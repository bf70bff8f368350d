package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderia.android.common.CommonBridge;
import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.PresentationSlideView;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.slides.ZoomableSlideView;
import com.jalderia.islgroop.android.util.ValueSignalSingle;
import com.jalderia.islgroop.android.widget.ParticipantImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import standin.server.Peer;

public class MeetingVideoTilesFragmentTest extends MeetingTestBase {

    private static final int GREEN = 0xff20a040;
    private static final int RED = 0xffd02020;
    static final String PODIUM_ONLY = "2022-03-01 ISLGROOP-1216 android groop classroom show podium video only";
    static final String SURFACE_FIX = "2022-03-30 ISLGROOP-1246 fix camera surface creation android";

    /** Flag statuses live in static state that outlasts a test. */
    @After
    public void restoreFlags() {
        CommonBridge.updateFlagStatus(PODIUM_ONLY, true);
        CommonBridge.updateFlagStatus(SURFACE_FIX, true);
    }

    /** Switches a flag off for the app about to be used (its start would reload stored statuses). */
    static void switchOff(String flag) {
        App.app.initialize(App.app);
        CommonBridge.updateFlagStatus(flag, false);
    }

    /**
     * Job 15: the meeting's tiles show each participant's picture, a participant's video while it
     * runs, and an invite tile that shares the join link.
     */
    @Test
    public void tilesShowPicturesVideoAndTheInviteTile() {
        Peer host = host();
        host.publishPicture(png(64, 48, GREEN));
        MeetingActivity meeting = joinAsGuest();
        Peer gus = Peer.join(server.port(), code, "Gus");
        ListView tiles = fragmentOf(meeting, MeetingVideoTilesFragment.class).getView().findViewById(R.id.tiles);
        Supplier<Bitmap> olga = () -> shownBitmap(tiles, "Olga");
        Supplier<Bitmap> gusTile = () -> shownBitmap(tiles, "Gus");

        waitFor("Olga's picture", () -> olga.get() != null && olga.get().getWidth() == 64);
        assertEquals(GREEN, olga.get().getPixel(10, 10));
        waitFor("Gus's tile", () -> tileOf(tiles, "Gus") != null);
        gus.publishVideo(png(80, 60, RED));
        waitFor("Gus's video", () -> gusTile.get() != null && gusTile.get().getWidth() == 80);
        assertEquals(RED, gusTile.get().getPixel(40, 30));
        gus.publishVideo(null);
        waitFor("Gus's video to end", () -> gusTile.get() == null);

        tiles.findViewById(SessionManager.sm.getParticipants().size() + 1).performClick();
        Intent chooser = shadowOf(meeting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).contains("/join/" + code));
    }

    /**
     * Job 15: a classroom shows the presentation slide and the podium with the teacher's video; a
     * tap on the slide opens it full screen.
     */
    @Test
    public void classroomShowsTheSlideAndThePodiumAndOpensTheSlideFullScreen() {
        code = server.createSession(OWNER, "Physics", "classroom", false);
        Peer host = host();
        host.publishVideo(png(80, 60, GREEN));
        host.present(host.addTextSlide("Lesson one"));
        host.op("podium", "participant", host.id());
        MeetingActivity meeting = joinAsGuest();

        View classroom = fragmentOf(meeting, MeetingClassroomFragment.class).getView();
        View slideTile = classroom.findViewById(R.id.presentation_slide);
        View podium = classroom.findViewById(R.id.podium);
        waitFor("the slide and the podium", () -> ((PresentationSlideView) slideTile.findViewById(R.id.slide)).getSlide()
                == SessionManager.sm.getSlideManager().getPresentationSlide()
                && ((TextView) podium.findViewById(R.id.nickname)).getText().toString().equals("Podium (Olga)"));
        waitFor("the teacher's video", () -> bitmapOf(podium.findViewById(R.id.participant_image)) != null);
        assertEquals(GREEN, bitmapOf(podium.findViewById(R.id.participant_image)).getPixel(5, 5));

        slideTile.performClick();
        Intent fullScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(PresentationActivity.class.getName(), fullScreen.getComponent().getClassName());
        PresentationActivity screen = start(PresentationActivity.class, fullScreen);
        waitFor("the slide full screen", () -> find(screen.findViewById(R.id.pager), ZoomableSlideView.class) != null
                && find(screen.findViewById(R.id.pager), ZoomableSlideView.class).getSlide()
                == SessionManager.sm.getSlideManager().getPresentationSlide());
    }

    /** A tap on an empty tile does nothing; a participant row reused for the slide row stops its tiles. */
    @Test
    public void emptyTilesDoNothingAndAReusedRowStopsItsTiles() {
        host();
        MeetingActivity meeting = joinAsGuest();
        Peer.join(server.port(), code, "Gus");
        ListView tiles = fragmentOf(meeting, MeetingVideoTilesFragment.class).getView().findViewById(R.id.tiles);
        waitFor("two empty tiles after the invite tile", () -> SessionManager.sm.getParticipants().size() == 3
                && tiles.findViewById(6) != null);

        while (shadowOf(meeting).getNextStartedActivity() != null) ;
        tiles.findViewById(5).performClick();
        assertNull(shadowOf(meeting).getNextStartedActivity());

        ViewGroup row = (ViewGroup) tiles.getAdapter().getView(1, null, tiles);
        View first = row.getChildAt(0).findViewById(R.id.participant_image);
        tiles.getAdapter().getView(0, row, tiles);
        assertFalse(first.isEnabled());
    }

    /**
     * A classroom guest with the camera on keeps one camera overlay while breakout rooms open and
     * close and the meeting tab is built anew each time; the room's tiles stop following the room
     * once they are gone.
     */
    @Test
    public void oneCameraOverlayStaysThroughBreakoutRooms() {
        code = server.createSession(OWNER, "Physics", "classroom", false);
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(meeting).clickMenuItem(R.id.menu_item_toggle_camera);
        waitFor("the camera overlay", () -> overlays().size() == 1);

        host.op("breakout_open", "rooms", List.of("Blue"), "assign", Map.of(host.participantId(NICKNAME, TIMEOUT_MS), 1));
        waitFor("the room's tiles", () -> meeting.getTitle().toString().equals("Blue")
                && fragmentOf(meeting, MeetingVideoTilesFragment.class).isResumed());
        MeetingVideoTilesFragment room = fragmentOf(meeting, MeetingVideoTilesFragment.class);
        Object roomTiles = ((ListView) room.getView().findViewById(R.id.tiles)).getAdapter();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(App.app.floatingCameraSurfaceHolder), overlays());

        host.op("breakout_close");
        waitFor("the classroom", () -> fragmentOf(meeting, MeetingClassroomFragment.class).isResumed()
                && room.getActivity() == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(App.app.floatingCameraSurfaceHolder), overlays());
        assertFalse(listens(BreakoutRoomManager.getInstance().participantsInRoomChanged, roomTiles));
    }

    /** Tiles left with the podium-only flag off no longer hear the camera. */
    @Test
    public void leftTilesHearNoCameraWithoutThePodiumOnlyFlag() {
        switchOff(PODIUM_ONLY);
        host();
        MeetingActivity meeting = joinAsGuest();
        MeetingVideoTilesFragment tiles = fragmentOf(meeting, MeetingVideoTilesFragment.class);
        leave(meeting);
        assertFalse(listens(SessionManager.sm.videoCaptureActiveChanged, tiles.videoListener));
    }

    /**
     * A classroom left with the surface creation flag off no longer hears the camera: the camera
     * going on later neither asks for the overlay setting nor fails on the gone screen.
     */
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

    /** A classroom left with the podium-only flag off no longer follows the presentation slide. */
    @Test
    public void leftClassroomFollowsNoSlideWithoutThePodiumOnlyFlag() {
        switchOff(PODIUM_ONLY);
        code = server.createSession(OWNER, "Physics", "classroom", false);
        host();
        MeetingActivity meeting = joinAsGuest();
        MeetingClassroomFragment classroom = fragmentOf(meeting, MeetingClassroomFragment.class);
        SlideManager slides = SessionManager.sm.getSlideManager();
        leave(meeting);
        assertFalse(listens(slides.presentationSlideChanged, classroom.slideChangedCallback));
    }

    /** Whether the listener is registered on the signal. */
    static boolean listens(ValueSignalSingle<?> signal, Object listener) {
        return ((List<?>) ReflectionHelpers.getField(signal, "mListeners")).contains(listener);
    }

    /** The camera overlays shown in the window manager. */
    static List<View> overlays() {
        List<View> found = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(App.app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews())
            if (view.getClass() == FrameLayout.class)
                found.add(view);
        return found;
    }

    /** The participant tile whose nickname reads the text, or null. */
    private static View tileOf(ListView tiles, String nickname) {
        for (int r = 0; r < tiles.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) tiles.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView name = row.getChildAt(i).findViewById(R.id.nickname);
                if (name != null && name.getText().toString().equals(nickname))
                    return row.getChildAt(i);
            }
        }
        return null;
    }

    /** The picture or video frame the participant's tile shows, null for the default image. */
    private static Bitmap shownBitmap(ListView tiles, String nickname) {
        View tile = tileOf(tiles, nickname);
        return tile == null ? null : bitmapOf(tile.findViewById(R.id.participant_image));
    }

    private static Bitmap bitmapOf(View image) {
        Drawable drawable = ((ParticipantImageView) image).getDrawable();
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() != R.drawable.default_participant
                ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
