/*
 * Stand-in for the native side of Slide (its one native, notes/native.md §5): whether a desktop
 * share is limited to its sharer's breakout room. A Robolectric shadow.
 */
package standin.engine;

import com.jalderia.islgroop.android.slides.Slide;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's state of one slide.
 */
@Implements(Slide.class)
public class ShadowSlide {

    /** Set by the engine for a desktop share that only the sharer's breakout room sees. */
    volatile boolean desktopShareToBreakoutRoomOnly;

    @Implementation
    protected boolean isDesktopShareToBreakoutRoomOnly() {
        return desktopShareToBreakoutRoomOnly;
    }
}
