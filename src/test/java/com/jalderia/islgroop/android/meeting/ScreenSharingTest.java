package com.jalderia.islgroop.android.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.widget.GridView;

import com.jalderia.islgroop.android.R;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.engine.ScreenCapture;
import standin.server.Peer;

/**
 * Screen sharing. Robolectric runs the app's capture service for real (bindRealServices) but has
 * no screen capture: the consent screen's answer comes from ScreenCapture, and no frames come, so
 * a test hands over a frame as the capture service does.
 */
public class ScreenSharingTest extends MeetingTestBase {

    @Before
    public void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The user allows the capture on the system's consent screen that the app opened. */
    private static void allowCapture(MeetingActivity meeting) {
        waitFor("the consent screen", () -> shadowOf(meeting).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(meeting).getNextStartedActivityForResult();
        shadowOf(meeting).receiveResult(consent.intent, Activity.RESULT_OK, ScreenCapture.allowed());
    }

    /** The local user's desktop slide, or null. */
    private static Slide localDesktopSlide() {
        for (Slide slide : SessionManager.sm.getSlideManager().getSlides())
            if (slide.isDesktop() && slide.getCreator() == SessionManager.sm.getLocalParticipant())
                return slide;
        return null;
    }

    /**
     * Job 19: in a classroom the menu shares the screen once the user allows the capture; each
     * captured frame shows on the local desktop slide and reaches the others; the menu stops it.
     */
    @Test
    public void theMenuSharesTheScreenUntilItStops() throws IOException {
        code = server.createSession(OWNER, "Physics", "classroom", false);
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String me = host.participantId(NICKNAME, TIMEOUT_MS);

        shadowOf(meeting).clickMenuItem(R.id.menu_share_screen);
        allowCapture(meeting);
        waitFor("the local desktop slide", () -> localDesktopSlide() != null);
        Slide slide = localDesktopSlide();
        assertEquals(me, host.await("desktop_started", TIMEOUT_MS).get("id"));
        // Only this app may tell the meeting screen that the capture service stopped.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0
                && r.broadcastReceiver instanceof AbstractMeetingActivity.MediaProjectionServiceReceiver));

        // A red and a green pixel in RGBA, in a row of 12 bytes.
        ByteBuffer frame = ByteBuffer.allocateDirect(12)
                .put(new byte[] {(byte) 0xff, 0, 0, (byte) 0xff, 0, (byte) 0x80, 0, (byte) 0xff, 9, 9, 9, 9}).rewind();
        AtomicInteger drawn = new AtomicInteger();
        slide.slideChanged.addListener(drawn::incrementAndGet);
        assertTrue(SessionManager.sm.getSlideManager().desktopSharingBufferUpdated(frame, 2, 1, 4, 12));
        waitFor("the frame on the slide", () -> drawn.get() > 0 && slide.getWidth() == 2 && slide.getHeight() == 1);
        String png = (String) host.await("desktop_frame", TIMEOUT_MS).get("png");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
        assertEquals(0xffff0000, sent.getRGB(0, 0));
        assertEquals(0xff008000, sent.getRGB(1, 0));

        shadowOf(meeting).clickMenuItem(R.id.menu_share_screen);
        assertEquals(me, host.await("desktop_stopped", TIMEOUT_MS).get("id"));
        waitFor("the local desktop slide to go", () -> localDesktopSlide() == null);
        assertFalse(SessionManager.sm.getSlideManager().desktopSharingBufferUpdated(frame, 2, 1, 4, 12));
    }

    /**
     * Job 19: a host asks the guest to share the screen. Denied, the host hears no; allowed, the
     * capture starts once the user consents and the host hears yes; asked to stop, it stops.
     */
    @Test
    public void aHostsRequestToShareIsAskedAndAnswered() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        String me = host.participantId(NICKNAME, TIMEOUT_MS);

        host.op("desktop_request", "participant", me, "start", true);
        AlertDialog ask = awaitNewDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Would you like to allow Olga to share your screen?", shadowOf(ask).getMessage().toString());
        answerDialog(false);
        Map<String, Object> reply = host.await("av_reply", TIMEOUT_MS);
        assertEquals("req-start-desk-stream", reply.get("request"));
        assertEquals(false, reply.get("accepted"));

        host.op("desktop_request", "participant", me, "start", true);
        ask = awaitNewDialog(ask);
        answerDialog(true);
        allowCapture(meeting);
        assertEquals(true, host.await("av_reply", TIMEOUT_MS).get("accepted"));
        waitFor("the local desktop slide", () -> localDesktopSlide() != null);
        assertEquals(me, host.await("desktop_started", TIMEOUT_MS).get("id"));

        host.op("desktop_request", "participant", me, "start", false);
        awaitNewDialog(ask);
        answerDialog(true);
        reply = host.await("av_reply", TIMEOUT_MS);
        assertEquals("req-stop-desk-stream", reply.get("request"));
        assertEquals(true, reply.get("accepted"));
        assertEquals(me, host.await("desktop_stopped", TIMEOUT_MS).get("id"));
    }

    /** A peer's screen share shows in the library as its desktop slide, frame by frame, until it ends. */
    @Test
    public void aPeersScreenShareIsItsDesktopSlide() {
        Peer host = host();
        MeetingActivity meeting = joinAsGuest();
        host.op("desktop_start", "width", 8, "height", 6);

        GridView grid = fragmentOf(meeting, SlidesFragment.class).getView().findViewById(R.id.grid);
        waitFor("the host's screen", () -> grid.getChildCount() == 1);
        Slide slide = ((SlideView) grid.getChildAt(0).findViewById(R.id.slide)).getSlide();
        assertTrue(slide.isDesktop());
        assertEquals("Olga", slide.getCreator().getNickname());
        host.op("desktop_frame", "png", Base64.getEncoder().encodeToString(png(4, 3, 0xff2040c0)));
        waitFor("the frame", () -> slide.getWidth() == 4 && slide.getHeight() == 3);

        host.op("desktop_stop");
        waitFor("the host's screen to go", () -> grid.getAdapter().getCount() == 0);
    }

    /** A projection that cannot be had after the user consented leaves the menu able to share again. */
    @Test
    public void aFailedProjectionLetsTheMenuShareAgain() {
        code = server.createSession(OWNER, "Physics", "classroom", false);
        MeetingActivity meeting = joinAsGuest();
        Binder token = new Binder();
        IMediaProjection gone = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return token;
                    throw new DeadObjectException();
                });
        token.attachInterface(gone, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);

        shadowOf(meeting).clickMenuItem(R.id.menu_share_screen);
        waitFor("the consent screen", () -> shadowOf(meeting).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(meeting).getNextStartedActivityForResult();
        shadowOf(meeting).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(meeting).clickMenuItem(R.id.menu_share_screen);
        allowCapture(meeting);
        waitFor("the local desktop slide", () -> localDesktopSlide() != null);
    }
}
