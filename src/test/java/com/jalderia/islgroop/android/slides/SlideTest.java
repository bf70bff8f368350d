package com.jalderia.islgroop.android.slides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.jalderia.islgroop.android.App;
import com.jalderia.islgroop.android.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;

/** How a slide draws its objects, their affects and the pointer, as the engine builds them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideTest {

    private static final int WHITE = 0xffffffff;
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;
    private static final int GRAY = 0xff808080;
    /** Outside the slide nothing is drawn. */
    private static final int NOTHING = 0;

    private Slide slide;

    @Before
    public void makeSlide() {
        // The app starts its engine; the slide manager, where the pointer lives, comes with a join.
        App.app.initialize(App.app);
        ReflectionHelpers.callInstanceMethod(SessionManager.sm, "setSlideManager",
                ClassParameter.from(SlideManager.class, new SlideManager(1)));
        slide = new Slide(2, "rules");
        ReflectionHelpers.callInstanceMethod(slide, "sizeChanged",
                ClassParameter.from(int.class, 100), ClassParameter.from(int.class, 80));
    }

    /**
     * Objects draw on white, the background one beneath the others, clipped to the slide. Each
     * affect applies once: a move places the object, scales multiply, transforms add up, and
     * a hidden object stays hidden.
     */
    @Test
    public void objectsDrawInOrderAndAffectsChangeThem() {
        SlideObject red = image("red", false, 10, 10, 20, 20, RED);
        SlideObject blue = image("blue", false, 0, 60, 10, 10, BLUE);
        SlideObject back = image("back", true, 0, 0, 60, 40, GRAY);
        ReflectionHelpers.callInstanceMethod(slide, "setObjects",
                ClassParameter.from(SlideObject[].class, new SlideObject[]{red, blue, back}),
                ClassParameter.from(SlideObjectAffect[].class, null));
        Bitmap drawn = draw();
        assertEquals(RED, drawn.getPixel(15, 15));
        assertEquals(GRAY, drawn.getPixel(5, 5));
        assertEquals(WHITE, drawn.getPixel(70, 5));
        assertEquals(BLUE, drawn.getPixel(5, 65));

        affects(new SlideObjectAffectMove("red", 50, 40), new SlideObjectAffectScale("red", 1.5f, 1),
                new SlideObjectAffectScale("red", 2, 1), new SlideObjectAffectTransform("blue", 1, 0, 0, 1, 20, 0),
                new SlideObjectAffectTransform("blue", 1, 0, 0, 1, 20, 0), new SlideObjectAffectHide("back"));
        drawn = draw();
        assertEquals(WHITE, drawn.getPixel(15, 15));
        assertEquals(RED, drawn.getPixel(55, 45));
        assertEquals(RED, drawn.getPixel(95, 55));
        assertEquals(NOTHING, drawn.getPixel(105, 55));
        assertEquals(WHITE, drawn.getPixel(45, 45));
        assertEquals(BLUE, drawn.getPixel(45, 65));
        assertEquals(WHITE, drawn.getPixel(5, 65));
        assertEquals(WHITE, drawn.getPixel(5, 5));

        affects(new SlideObjectAffectMove("red", 0, 0));
        assertEquals(RED, draw().getPixel(55, 5));
    }

    /**
     * The pointer draws on top of the slide it is on, centred on its x and a quarter of its height
     * above its y; moving it to no slide takes it away.
     */
    @Test
    public void thePointerDrawsAtItsPlaceUntilHidden() {
        Bitmap plain = draw();
        pointer(slide, 50, 40);
        Bitmap pointed = draw();
        int changed = 0;
        for (int y = 0; y < plain.getHeight(); y++)
            for (int x = 0; x < plain.getWidth(); x++)
                if (plain.getPixel(x, y) != pointed.getPixel(x, y)) {
                    changed++;
                    assertTrue("changed at " + x + "," + y, x >= 50 - 12 && x < 50 + 12 && y >= 40 - 6 && y < 40 + 18);
                }
        assertTrue(changed > 0);

        pointer(null, 50, 40);
        assertTrue(draw().sameAs(plain));
    }

    /** A picture decoded at another size than its object's fills the object's width and height. */
    @Test
    public void aPictureIsScaledToItsObjectsSize() {
        SlideObjectImage picture = new SlideObjectImage("picture", true, 0, 0, 80, 40, 1, 0, 0, 1, 0, 0);
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ReflectionHelpers.callInstanceMethod(picture, "setImage", ClassParameter.from(byte[].class, png.toByteArray()));
        ReflectionHelpers.callInstanceMethod(slide, "setObjects",
                ClassParameter.from(SlideObject[].class, new SlideObject[]{picture}),
                ClassParameter.from(SlideObjectAffect[].class, null));
        Bitmap drawn = draw();
        assertEquals(RED, drawn.getPixel(75, 35));
        assertEquals(WHITE, drawn.getPixel(85, 45));
    }

    /** A slide still draws when there is no slide manager, only without the pointer. */
    @Test
    public void aSlideDrawsWithoutASlideManager() {
        ReflectionHelpers.callInstanceMethod(SessionManager.sm, "setSlideManager",
                ClassParameter.from(SlideManager.class, null));
        assertEquals(WHITE, draw().getPixel(5, 5));
    }

    /** Choosing a presentation slide by position while there are no slides changes nothing. */
    @Test
    public void choosingAPresentationSlideWithoutSlidesChangesNothing() {
        SlideManager manager = SessionManager.sm.getSlideManager();
        manager.setPresentationSlide(0);
        assertNull(manager.getPresentationSlide());
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        slide.dispatchDraw(new Canvas(bitmap));
        return bitmap;
    }

    private void affects(SlideObjectAffect... affects) {
        ReflectionHelpers.callInstanceMethod(slide, "affectsAdded", ClassParameter.from(SlideObjectAffect[].class, affects));
    }

    private static void pointer(Slide on, int x, int y) {
        ReflectionHelpers.callInstanceMethod(SessionManager.sm.getSlideManager(), "interactivePointerPositionChanged",
                ClassParameter.from(Slide.class, on), ClassParameter.from(int.class, x),
                ClassParameter.from(int.class, y), ClassParameter.from(boolean.class, false));
    }

    /** An image object at (x, y) filled with the colour, its PNG given as the engine gives it. */
    private static SlideObject image(String id, boolean background, int x, int y, int width, int height, int color) {
        SlideObjectImage image = new SlideObjectImage(id, background, x, y, width, height, 1, 0, 0, 1, 0, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ReflectionHelpers.callInstanceMethod(image, "setImage", ClassParameter.from(byte[].class, png.toByteArray()));
        return image;
    }
}
