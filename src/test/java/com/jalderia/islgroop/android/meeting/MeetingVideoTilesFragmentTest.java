package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.PresentationSlideView;
import com.jalderia.islgroop.android.slides.ZoomableSlideView;
import com.jalderia.islgroop.android.widget.ParticipantImageView;

import org.junit.Test;

import java.util.function.Supplier;

import standin.server.Peer;

public class MeetingVideoTilesFragmentTest extends MeetingTestBase {

    private static final int GREEN = 0xff20a040;
    private static final int RED = 0xffd02020;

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
