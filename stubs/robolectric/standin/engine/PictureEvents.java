/*
 * Stand-in for the native engine's delivery of participants' pictures and video frames: the
 * meeting server's picture and video events (PNG images, standin.server.MeetingServer) become
 * SessionParticipant.personalImageChanged(path) and videoImageChanged(argb, width, height)
 * (notes/native.md §3.2, §16 E). Runs under Robolectric, on the main looper.
 */
package standin.engine;

import android.util.Base64;
import android.util.Log;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.session.SessionParticipant;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * A picture is written to a file in the app's cache folder, whose path the participant gets; a
 * video frame is decoded into ARGB pixels. An empty image clears the picture or ends the video.
 */
final class PictureEvents {

    private static final String LOG_TAG = "StandIn/PictureEvents";

    private final MeetingLink link;

    PictureEvents(MeetingLink link) {
        this.link = link;
    }

    /** One picture or video event of the participant p (null: not in the meeting). */
    void dispatch(JSONObject event, SessionParticipant p) {
        if (p == null)
            return;
        byte[] png = Base64.decode(event.optString("png"), Base64.DEFAULT);
        if (event.optString("type").equals("picture"))
            ReflectionHelpers.callInstanceMethod(p, "personalImageChanged", ClassParameter.from(String.class, save(p, png)));
        else
            frame(p, png);
    }

    /** The picture's file path, "" for no picture (or one that cannot be written). */
    private String save(SessionParticipant p, byte[] png) {
        if (png.length == 0)
            return "";
        File file = new File(App.app.getCacheDir(), "picture-" + link.sessionCode + "-" + p.getUserstring() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png);
        } catch (IOException e) {
            Log.w(LOG_TAG, "Cannot write " + file, e);
            return "";
        }
        return file.getPath();
    }

    /** A frame as ARGB pixels, a fresh array each time; no pixels end the video. */
    private static void frame(SessionParticipant p, byte[] png) {
        BufferedImage image = null;
        if (png.length > 0) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(png));
            } catch (IOException e) {
                Log.w(LOG_TAG, "A video frame is not an image", e);
            }
            if (image == null)
                return;
        }
        int width = image == null ? 0 : image.getWidth();
        int height = image == null ? 0 : image.getHeight();
        int[] argb = image == null ? null : image.getRGB(0, 0, width, height, null, 0, width);
        ReflectionHelpers.callInstanceMethod(p, "videoImageChanged", ClassParameter.from(int[].class, argb),
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
    }
}
