/*
 * Holds one slide's content as an ordered map of slide objects, plus its size and creator, and
 * publishes changes through the slideChanged, slideSizeChanged and creatorChanged signals. Private
 * handlers add, remove, replace and update objects and attach affects, and each of them ends by
 * firing slideChanged. The object map is guarded by synchronizing on the map itself. Adding a
 * desktop object marks the slide as a desktop slide and, once a creator is known, makes the slide
 * manager recompute its visible slides. dispatchDraw paints a white background, then each visible
 * object clipped to the slide bounds, then the interactive pointer's cursor if it is on this
 * slide.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.jni.JNISharedObject;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalDual;

import java.util.LinkedHashMap;

public class Slide extends JNISharedObject {

    private static final String LOG_TAG = "ISLGroop/Slide";

    private static final int STATE_PENDING = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_COMPLETE = 2;
    private static final int STATE_DIRTY = 3;
    private static final int STATE_DELETED = 4;

    private Flag flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green = new Flag("2022-06-27 ISLGROOP-1280 fix screen sharing stopping but icon remaining green");

    /**
     * Stays -1 with the no-argument constructor; the other constructors derive it from the
     * hashCode of the class name string or of the creator, and SlideManager.getSlideById matches
     * on this value.
     */
    private int mId = -1;
    private boolean isDesktop;

    public boolean isDesktop() {
        return isDesktop;
    }

    /**
     * Blank means no objects at all, not even a background; the placeholder slides built by
     * SlideManager for participants are blank.
     */
    public boolean isBlank() {
        return objects.isEmpty();
    }

    public interface SlideChangedListener {
        void onSlideChanged();

        void onSizeChanged();
    }

    private Paint backgroundPaint;

    public Slide() {
        init();
    }
    public Slide(long objectId, String cppClassName) {
        super(objectId);
        mId = cppClassName.hashCode();
        init();
    }

    /**
     * Used by SlideManager to build a placeholder for a participant; the creator is assigned
     * directly, so creatorChanged does not fire, and mId is the participant's hashCode.
     */
    public Slide(SessionParticipant creator) {
        init();
        this.creator = creator;
        mId = creator.hashCode();
    }

    private void init() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    public int getId() {
        return mId;
    }

    private void stateChanged(int state) {
        Log.d(LOG_TAG, "stateChanged: " + state);
    }

    private int width, height;

    /**
     * Stores the new bounds before firing slideSizeChanged, so listeners such as SlideDrawable
     * read the new size from getWidth and getHeight.
     */
    private void sizeChanged(int width, int height) {
        Log.d(LOG_TAG, "sizeChanged: w: " + width + ", h: " + height);
        this.width = width;
        this.height = height;
        slideSizeChanged.valueChanged();
    }

    private void propertyChanged(String propName, String stringVal) {
        Log.d(LOG_TAG, "propertyChanged: " + propName + ": " + stringVal);

    }

    /**
     * Iteration order is drawing order, with the first entry drawn at the bottom. Keys are object
     * ids, so putting an existing id replaces the value but keeps its old position.
     */
    private LinkedHashMap<String, SlideObject> objects = new LinkedHashMap<>();

    /**
     * Shared by every changeable object: a change in any one of them becomes a single slideChanged
     * for the whole slide.
     */
    private SlideObject.SlideObjectObserver slideObjectObserver = new SlideObject.SlideObjectObserver() {
        @Override
        public void onObjectChanged() {
            slideChanged();
        }
    };

    /**
     * A null object is ignored and no change is signalled.
     */
    private void objectAdded(SlideObject object) {
        if (object == null) return;
        Log.d(LOG_TAG, "objectAdded: " + object.getClass().getCanonicalName());

        addObject(object);

        slideChanged();
    }

    /**
     * A background object goes to the front so it is drawn beneath the others. For example, with a
     * map of {a, b}, adding background c rebuilds it as {c, a, b}. Into an empty map it is simply
     * put.
     */
    private void addObject(SlideObject object) {
        boolean becameDesktopSlide = false;
        synchronized (objects) {
            if (object instanceof SlideObjectSDesktop) {
                // Only the first desktop object sets becameDesktopSlide, because isDesktop is
                // never reset, so the manager hears of it once per slide.
                if (!isDesktop) becameDesktopSlide = true;
                isDesktop = true;
            }
            if (object.isBackground() && !objects.isEmpty()) {
                LinkedHashMap<String, SlideObject> newObjects = new LinkedHashMap<>();
                newObjects.put(object.getId(), object);
                newObjects.putAll(objects);
                objects.clear();
                objects.putAll(newObjects);
            } else {
                objects.put(object.getId(), object);
            }

            // Only objects that can change get the observer; the others never trigger slideChanged
            // on their own.
            if (object.canChange()) object.setObserver(slideObjectObserver);
        }
        // Notifies only when the slide already has a creator; otherwise setCreator sends the same
        // notification once a creator is set.
        if (flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
            if (becameDesktopSlide && creator != null) {
                SlideManager sm = SessionManager.sm.getSlideManager();
                if (sm != null) {
                    sm.slideBecameDesktopSlide();
                }
            }
        }
    }

    /**
     * Removing an unknown id leaves the map as it is but still fires slideChanged.
     */
    private void objectRemoved(String id) {
        Log.d(LOG_TAG, "objectRemoved: " + id);
        synchronized (objects) {
            objects.remove(id);
        }
        slideChanged();
    }

    /**
     * The lookup holds the lock, but the object's own change handling runs after it is released.
     * Unlike add and remove, this fires no slideChanged itself, and unknown ids are ignored.
     */
    private void objectChanged(String id) {
        Log.d(LOG_TAG, "objectChanged: " + id);
        SlideObject so = null;
        synchronized (objects) {
            so = objects.get(id);
        }
        if (so != null) so.objectChanged();
    }

    /**
     * Replaces every object in the given order, with addObject moving backgrounds to the front.
     * Exactly one slideChanged fires either way, because affectsAdded fires its own.
     */
    private void setObjects(SlideObject[] objects, SlideObjectAffect[] affects) {

        synchronized (this.objects) {
            this.objects.clear();
            for (SlideObject slideObject : objects) {
                addObject(slideObject);
            }
        }
        if (affects != null) {
            affectsAdded(affects);
        } else {
            slideChanged();
        }
    }

    /**
     * Each affect is attached to the object named by its slideObjectId; affects for ids not on the
     * slide are dropped.
     */
    private void affectsAdded(SlideObjectAffect[] affects) {
        synchronized (objects) {
            for (SlideObjectAffect affect : affects) {
                SlideObject object = objects.get(affect.slideObjectId);
                if (object != null) object.addAffect(affect);
            }
        }
        slideChanged();
    }

    public native boolean isDesktopShareToBreakoutRoomOnly();

    /**
     * SlideInteractivePointer calls this whenever the pointer arrives, leaves or changes animation
     * frame, so that views showing this slide redraw.
     */
    void intaractivePointerChanged() {
        slideChanged();
    }

    private void slideChanged() {
        slideChanged.valueChanged();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private SessionParticipant creator;

    public ValueSignalDual<Slide, SessionParticipant> creatorChanged = new ValueSignalDual<>(true);

    /**
     * Listeners hear of the new creator first. After that, a desktop slide that gains a non-null
     * creator makes the manager recompute its visible slides, matching the check in addObject.
     */
    private void setCreator(SessionParticipant creator) {
        this.creator = creator;
        creatorChanged.valueChanged(this, creator);
        if (isDesktop && creator != null) {
            SlideManager sm = SessionManager.sm.getSlideManager();
            if (sm != null) {
                sm.slideBecameDesktopSlide();
            }
        }
    }

    public SessionParticipant getCreator() {
        return creator;
    }

    public boolean isCreatorHost() {
        return creator != null && creator.isHost();
    }

    /**
     * Each visible object is drawn between save and restore, with a clip to the slide bounds, so
     * one object's canvas transform or clip does not carry over into the next.
     */
    public void dispatchDraw(Canvas canvas) {
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        synchronized (objects) {
            for (SlideObject object : objects.values()) {
                if (!object.isHidden()) {
                    canvas.save();
                    canvas.clipRect(0, 0, width, height);
                    object.draw(canvas);
                    canvas.restore();
                }
            }
        }
        SlideManager sm = SessionManager.sm.getSlideManager();
        SlideInteractivePointer ipointer = sm != null ? sm.getInteractivePointer() : null;
        if (ipointer != null && ipointer.shouldShowOn(this)) {
            Bitmap b = ipointer.getCursorBitmap();
            // The cursor is centred horizontally and raised by a quarter of its height: a 32×32
            // bitmap at (100, 100) is drawn from (84, 92).
            canvas.drawBitmap(b, ipointer.getX() - (b.getWidth() >> 1), ipointer.getY() - (b.getHeight() >> 2), null);
        }
    }

    /**
     * slideChanged fires for object, affect and pointer changes; slideSizeChanged fires only from
     * sizeChanged.
     */
    public ValueSignal slideChanged = new ValueSignal(true);
    public ValueSignal slideSizeChanged = new ValueSignal(true);


}
