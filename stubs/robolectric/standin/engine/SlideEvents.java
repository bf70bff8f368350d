/*
 * Stand-in for the native engine's slide library of one meeting: the meeting server's slide,
 * presentation and pointer events (standin.server.MeetingServer) become the callbacks of Slide,
 * its objects and SlideManager (notes/native.md §4-6, §16 C). Runs under Robolectric, on the main
 * looper.
 */
package standin.engine;

import android.text.TextUtils;
import android.util.Base64;

import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.slides.Slide;
import com.jalderia.islgroop.android.slides.SlideManager;
import com.jalderia.islgroop.android.slides.SlideObjectImage;
import com.jalderia.islgroop.android.slides.SlideObjectText;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The slides of one meeting: one Java Slide per slide id, reused by every callback. A slide is
 * built whole (creator, size, objects) before slideAdded, and presented only once it is in the
 * list. The desktop share uses the same way in: {@link #create} and {@link #add}, then
 * {@link #remove}. Every method runs on the main thread.
 */
final class SlideEvents {

    /** Where the text of a text slide goes, and how it looks (the slide is 800 x 600). */
    private static final int TEXT_MARGIN = 40;
    private static final int TEXT_SIZE = 40;
    private static final int TEXT_COLOR = 0xff202020;

    private static final String SLIDE_OBJECT = "com.jalderia.islgroop.android.slides.SlideObject";
    private static final String SLIDE_OBJECT_AFFECT = "com.jalderia.islgroop.android.slides.SlideObjectAffect";

    private final MeetingLink link;
    /** Slide id to its slide, in the order added. */
    private final Map<String, Slide> slides = new LinkedHashMap<>();

    SlideEvents(MeetingLink link) {
        this.link = link;
    }

    /** One slide_added, slide_removed, presentation or pointer event. */
    void dispatch(JSONObject event) {
        switch (event.optString("type")) {
            case "slide_added":
                added(event.optJSONObject("slide"));
                break;
            case "slide_removed":
                remove(event.optString("id"));
                break;
            case "presentation":
                callManager("presentationSlideChanged", ClassParameter.from(Slide.class, slides.get(event.optString("slide"))));
                break;
            default: // pointer
                callManager("interactivePointerPositionChanged",
                        ClassParameter.from(Slide.class, slides.get(event.optString("slide"))),
                        ClassParameter.from(int.class, event.optInt("x", -1)),
                        ClassParameter.from(int.class, event.optInt("y", -1)),
                        ClassParameter.from(boolean.class, event.optBoolean("animated")));
                break;
        }
    }

    /**
     * A new slide made whole: its creator, size and objects (instances of the app's SlideObject
     * kinds, none null). The key makes the slide's id, so it must be unique within the app run.
     */
    Slide create(String key, SessionParticipant creator, int width, int height, Object... objects) {
        Slide slide = new Slide(Engine.get().newHandle(), key);
        ReflectionHelpers.callInstanceMethod(slide, "setCreator", ClassParameter.from(SessionParticipant.class, creator));
        ReflectionHelpers.callInstanceMethod(slide, "sizeChanged",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
        Object array = Array.newInstance(appClass(SLIDE_OBJECT), objects.length);
        for (int i = 0; i < objects.length; i++)
            Array.set(array, i, objects[i]);
        ReflectionHelpers.callInstanceMethod(slide, "setObjects",
                new ClassParameter<>(array.getClass(), array),
                new ClassParameter<>(appClass(SLIDE_OBJECT_AFFECT).arrayType(), null));
        return slide;
    }

    /** Puts a slide made by create into the library under the id. */
    void add(String id, Slide slide) {
        slides.put(id, slide);
        callManager("slideAdded", ClassParameter.from(Slide.class, slide));
    }

    /** Takes the slide with the id out of the library; an unknown id does nothing. */
    void remove(String id) {
        Slide slide = slides.remove(id);
        if (slide != null)
            callManager("slideRemoved", ClassParameter.from(Slide.class, slide));
    }

    /** The id of a slide in the library, or null. */
    String idOf(Slide slide) {
        for (Map.Entry<String, Slide> entry : slides.entrySet())
            if (entry.getValue() == slide)
                return entry.getKey();
        return null;
    }

    /** A slide of the server: a picture in the background, or a text. */
    private void added(JSONObject info) {
        if (info == null || slides.containsKey(info.optString("id")))
            return;
        String id = info.optString("id");
        int width = info.optInt("width");
        int height = info.optInt("height");
        SessionParticipant creator = link.participant(info.optString("creator"));
        String key = "slide/" + link.sessionCode + "/" + id;
        if (info.optString("kind").equals("picture")) {
            SlideObjectImage picture = new SlideObjectImage(id + "/picture", true, 0, 0, width, height, 1, 0, 0, 1, 0, 0);
            Slide slide = create(key, creator, width, height, picture);
            ReflectionHelpers.callInstanceMethod(picture, "setImage",
                    ClassParameter.from(byte[].class, Base64.decode(info.optString("png"), Base64.DEFAULT)));
            add(id, slide);
        } else {
            String html = "<p>" + TextUtils.htmlEncode(info.optString("text")).replace("\n", "</p><p>") + "</p>";
            SlideObjectText text = new SlideObjectText(id + "/text", TEXT_MARGIN, TEXT_MARGIN, html, TEXT_COLOR, "sans",
                    TEXT_SIZE, 1, 0, 0, 1, 0, 0, width - 2 * TEXT_MARGIN, height - 2 * TEXT_MARGIN);
            add(id, create(key, creator, width, height, text));
        }
    }

    private static void callManager(String method, ClassParameter<?>... parameters) {
        SlideManager manager = Engine.get().getSlideManager();
        if (manager != null)
            ReflectionHelpers.callInstanceMethod(manager, method, parameters);
    }

    /** A package-private class of the app's slides package. */
    private static Class<?> appClass(String name) {
        try {
            return Class.forName(name, false, Slide.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
