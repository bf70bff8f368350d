/*
 * Stand-in for the native side of SlideManager (its natives, notes/native.md §4.1): the local
 * user's choice of the presentation slide goes to the meeting server, which tells everyone,
 * this app included, through the presentation event (SlideEvents). The desktop sharing natives
 * hand the local screen share to DesktopShare. A Robolectric shadow.
 */
package standin.engine;

import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * The slide manager's natives.
 */
@Implements(SlideManager.class)
public class ShadowSlideManager {

    /**
     * Asks the server to show the slide to everyone; presentationSlideChanged follows from the
     * server's answer. A null slide or one the server does not know asks nothing.
     */
    @Implementation
    protected void setPresentationSlide(Slide s) {
        MeetingLink link = Engine.currentLink();
        String id = link == null || s == null ? null : link.slides.idOf(s);
        if (id != null)
            link.send("present", "slide", id);
    }

    /** The local screen share begins at this size (MediaProjectionCaptureService.start). */
    @Implementation
    protected void startDesktopSharing(int width, int height) {
        DesktopShare desktop = desktop();
        if (desktop != null)
            desktop.start(width, height);
    }

    /**
     * One captured frame; the app passes the pixel stride and the row stride as the last two
     * arguments. False (no share running) makes the app stop capturing.
     */
    @Implementation
    protected boolean desktopSharingBufferUpdated(ByteBuffer screenData, int width, int height, int pixelStride,
                                                  int rowStride) {
        DesktopShare desktop = desktop();
        return desktop != null && desktop.frame(screenData, width, height, pixelStride, rowStride);
    }

    /** Ends the local screen share; the app calls it more than once, and only the first counts. */
    @Implementation
    protected void stopDesktopSharing() {
        DesktopShare desktop = desktop();
        if (desktop != null)
            desktop.stop();
    }

    private static DesktopShare desktop() {
        MeetingLink link = Engine.currentLink();
        return link == null ? null : link.desktop;
    }
}
