/*
 * Stand-in for the native engine's desktop sharing (notes/native.md §4.1, §16 C4): the local
 * screen that MediaProjectionCaptureService hands to SlideManager's desktop natives becomes the
 * local desktop slide and goes to the meeting server (standin.server.MeetingServer) frame by frame
 * as PNG images; another participant's share comes from the server as that participant's desktop
 * slide. Runs under Robolectric.
 */
package standin.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideObjectSDesktop;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The desktop shares of one meeting. A desktop slide (made and added through SlideEvents) holds
 * one SlideObjectSDesktop, and each frame reaches it as imageChanged with a fresh ARGB array. The
 * natives may come from any thread; the slides change on the main thread, in order. Only the
 * newest local frame waits for the server: one sent while another is on its way replaces it.
 */
final class DesktopShare {

    private static final String LOG_TAG = "StandIn/DesktopShare";

    /** Makes each desktop slide's key unique within the app run. */
    private static final AtomicLong LAST_KEY = new AtomicLong();

    /** A desktop slide and its screen object. */
    private static final class Screen {
        final String slideId;
        final Slide slide;
        final SlideObjectSDesktop object;

        Screen(String slideId, Slide slide, SlideObjectSDesktop object) {
            this.slideId = slideId;
            this.slide = slide;
            this.object = object;
        }
    }

    /** One frame as ARGB pixels, width times height, row by row. */
    private static final class Frame {
        final int[] argb;
        final int width;
        final int height;

        Frame(int[] argb, int width, int height) {
            this.argb = argb;
            this.width = width;
            this.height = height;
        }
    }

    private final MeetingLink link;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** From startDesktopSharing until stopDesktopSharing or the meeting's end. Guarded by this. */
    private boolean sharing;
    /** The meeting has ended: nothing is shared any more. Guarded by this. */
    private boolean over;
    /** The newest local frame that has not gone to the server yet. */
    private final AtomicReference<Frame> unsent = new AtomicReference<>();

    /** Main thread: the local desktop slide while it is in the library. */
    private Screen local;
    /** Main thread: the other participants' desktop slides, by participant id. */
    private final Map<String, Screen> others = new HashMap<>();

    DesktopShare(MeetingLink link) {
        this.link = link;
    }

    /**
     * SlideManager.startDesktopSharing: the local share begins at this size; the server tells the
     * others and the local desktop slide joins the library. A share already running stays as it is.
     */
    void start(int width, int height) {
        synchronized (this) {
            if (sharing || over)
                return;
            sharing = true;
        }
        link.send("desktop_start", "width", width, "height", height);
        main.post(() -> {
            SessionParticipant me = Engine.get().getSessionManager().getLocalParticipant();
            if (isSharing() && local == null && me != null)
                local = show(me, width, height);
        });
    }

    /**
     * SlideManager.desktopSharingBufferUpdated: one captured frame of RGBA_8888 pixels, read
     * during the call (the buffer is the capture's own). Its rows are rowStride bytes apart and
     * its pixels pixelStride bytes (the app passes these two where the native declares stride and
     * pixel format). The frame goes to the local desktop slide and to the server. Returns false
     * when no share is running, which makes the app stop capturing.
     */
    boolean frame(ByteBuffer pixels, int width, int height, int pixelStride, int rowStride) {
        if (!isSharing())
            return false;
        int[] argb = new int[width * height];
        int base = pixels.position();
        for (int y = 0; y < height; y++) {
            int at = base + y * rowStride;
            for (int x = 0; x < width; x++, at += pixelStride)
                argb[y * width + x] = 0xff000000 | (pixels.get(at) & 0xff) << 16 | (pixels.get(at + 1) & 0xff) << 8
                        | pixels.get(at + 2) & 0xff;
        }
        main.post(() -> {
            if (local != null)
                draw(local, argb, width, height);
        });
        if (unsent.getAndSet(new Frame(argb, width, height)) == null)
            link.sendLatest("desktop_frame", () -> {
                Frame frame = unsent.getAndSet(null);
                String png = frame == null ? null : png(frame);
                return png == null ? null : new Object[] {"png", png};
            });
        return true;
    }

    /**
     * SlideManager.stopDesktopSharing: ends the local share; the server tells the others and the
     * local desktop slide leaves the library a moment later (posted, as the app stops capturing
     * again when it sees that slide go). Stopping what is not running does nothing.
     */
    void stop() {
        synchronized (this) {
            if (!sharing)
                return;
            sharing = false;
        }
        unsent.set(null);
        link.send("desktop_stop");
        main.post(() -> {
            if (local != null) {
                link.slides.remove(local.slideId);
                local = null;
            }
        });
    }

    /**
     * Main thread: another participant's share began (desktop_started), showed a frame
     * (desktop_frame) or ended (desktop_stopped); p is that participant (null: not in the meeting).
     */
    void dispatch(JSONObject event, SessionParticipant p) {
        if (p == null)
            return;
        String id = p.getUserstring();
        switch (event.optString("type")) {
            case "desktop_started":
                if (!others.containsKey(id))
                    others.put(id, show(p, event.optInt("width"), event.optInt("height")));
                break;
            case "desktop_frame": {
                Screen screen = others.get(id);
                Frame frame = screen == null ? null : decode(event.optString("png"));
                if (frame != null)
                    draw(screen, frame.argb, frame.width, frame.height);
                break;
            }
            default: {
                Screen screen = others.remove(id);
                if (screen != null)
                    link.slides.remove(screen.slideId);
                break;
            }
        }
    }

    /** Main thread: the meeting has ended (its slides are cleared with it); sharing stops. */
    void ended() {
        synchronized (this) {
            over = true;
            sharing = false;
        }
        unsent.set(null);
        local = null;
        others.clear();
    }

    private synchronized boolean isSharing() {
        return sharing;
    }

    /** Main thread: a new desktop slide of the participant in the library, still without a frame. */
    private Screen show(SessionParticipant creator, int width, int height) {
        String slideId = "desktop/" + creator.getUserstring();
        SlideObjectSDesktop object = new SlideObjectSDesktop("screen");
        Slide slide = link.slides.create(slideId + "/" + link.sessionCode + "/" + LAST_KEY.incrementAndGet(), creator,
                width, height, object);
        link.slides.add(slideId, slide);
        return new Screen(slideId, slide, object);
    }

    /** Main thread: a frame on a desktop slide, which takes the frame's size. */
    private static void draw(Screen screen, int[] argb, int width, int height) {
        if (screen.slide.getWidth() != width || screen.slide.getHeight() != height)
            ReflectionHelpers.callInstanceMethod(screen.slide, "sizeChanged",
                    ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
        ReflectionHelpers.callInstanceMethod(screen.object, "imageChanged", ClassParameter.from(int[].class, argb),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }

    /** The frame as a PNG image in base64, or null if it cannot be made. */
    private static String png(Frame frame) {
        BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, frame.width, frame.height, frame.argb, 0, frame.width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot make a PNG image of a frame", e);
            return null;
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A PNG image in base64 as a frame, or null when it is not one. */
    private static Frame decode(String png) {
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
        } catch (IOException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "A desktop frame is not an image", e);
        }
        if (image == null)
            return null;
        int width = image.getWidth();
        int height = image.getHeight();
        return new Frame(image.getRGB(0, 0, width, height, null, 0, width), width, height);
    }
}
