/*
 * Keeps the ordered slide list and the presentation slide, updating them from private handlers.
 * Changes are published through slidesChanged, presentationSlideChanged and
 * localDesktopSlideRemoved. The slides list is the lock for both the list and the presentation
 * slide. slidesChanged carries the result of getVisibleSlides. Inside a breakout room, that result
 * replaces the list with one entry per room participant: their desktop slide, or an empty
 * placeholder. The manager also owns the interactive pointer and declares native calls for
 * presenting a slide and for desktop sharing.
 */
package com.jalderia.islgroop.android.slides;

import android.util.Log;

import com.jalderia.android.common.Flag;
import com.jalderia.android.common.jni.JNISharedObject;
import com.jalderia.islgroop.android.breakoutrooms.BreakoutRoomManager;
import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.session.SessionParticipant;
import com.jalderia.islgroop.android.util.ValueSignal;
import com.jalderia.islgroop.android.util.ValueSignalDual;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SlideManager extends JNISharedObject {

    private static final String LOG_TAG = "ISLGroop/SlideManager";
    private Flag flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android = new Flag("2022-05-23 ISLGROOP-1261 breakout room ui android");
    private Flag flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green = new Flag("2022-06-27 ISLGROOP-1280 fix screen sharing stopping but icon remaining green");
    private Flag flag_2024_10_14_ISLGROOP_1405_media_projection_crashing_on_android_14 = new Flag(
            "2024-10-14 ISLGROOP-1405 media projection crashing on android 14"
    );

    public SlideManager() {
        super();
    }

    /**
     * With the breakout-room flag on, a change in room membership recomputes the visible slides
     * when the first participant in the new list is a host.
     */
    public SlideManager(long objectId) {
        super(objectId);
        slides = new ArrayList<>();

        if (flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) {
            BreakoutRoomManager.getInstance().participantsInRoomChanged.addListener(list -> {
                if (!list.isEmpty() && list.get(0).isHost()) {
                    slidesChanged();
                }
            });
        }
    }

    /**
     * Appends at the end; slideOrderChanged can later replace the whole order.
     */
    private void slideAdded(Slide slide) {
        Log.d(LOG_TAG, "slideAdded");
        synchronized (slides) {
            slides.add(slide);
        }
        slidesChanged();
    }

    /**
     * Listeners first see the list without the slide, then the local-desktop signal fires. Last,
     * the presentation slide is cleared, but only if it was the removed slide and no slides
     * remain.
     */
    private void slideRemoved(Slide slide) {
        Log.d(LOG_TAG, "slideRemoved");
        synchronized (slides) {
            slides.remove(slide);
        }
        slidesChanged();

        // Fires only for a desktop slide whose creator is the local participant, compared by
        // identity.
        if (flag_2024_10_14_ISLGROOP_1405_media_projection_crashing_on_android_14.enabled() && slide.isDesktop() && slide.getCreator() == SessionManager.sm.getLocalParticipant()) {
            Log.i(LOG_TAG, "Local desktop slide removed");
            localDesktopSlideRemoved.valueChanged();
        }

        synchronized (slides) {
            if (slide == presentationSlide && slides.isEmpty()) {
                presentationSlideChanged(null);
            }
        }
    }

    /**
     * A slide becoming a desktop slide can change what getVisibleSlides returns, so listeners get
     * a fresh list.
     */
    void slideBecameDesktopSlide() {
        slidesChanged();
    }

    public void cleanAllSubscriptionsOfInstance(ValueSignalDual.SignalListener<Slide, SessionParticipant> listener) {
        synchronized (slides) {
            for (Slide slide : slides) {
                slide.creatorChanged.removeListener(listener);
            }
        }
    }

    /**
     * The given array becomes the complete new list, in its order.
     */
    private void slideOrderChanged(Slide[] slides) {
        Log.d(LOG_TAG, "slideOrderChanged");
        synchronized (this.slides) {
            this.slides.clear();
            for (Slide slide : slides) {
                this.slides.add(slide);
            }
        }
        slidesChanged();
    }

    /**
     * Each notification carries a freshly computed visible list, which may be the shared slides
     * list itself rather than a copy.
     */
    private void slidesChanged() {
        slidesChanged.valueChanged(getVisibleSlides());
    }

    /**
     * The field is always updated, but listeners are notified only for null or for a slide already
     * in the list.
     */
    private void presentationSlideChanged(Slide slide) {
        Log.d(LOG_TAG, "presentationSlideChanged");
        synchronized (slides) {

            presentationSlide = slide;
            if (slide == null || slides.contains(slide))
                presentationSlideChanged.valueChanged(this.presentationSlide);
        }
    }

    private void presentationLockChanged(boolean locked) {
        Log.d(LOG_TAG, "presentationLockChanged");

    }

    /**
     * Also the lock for presentationSlide; getSlides returns this same list, so code iterating it
     * has to hold the same lock to match the other methods.
     */
    private ArrayList<Slide> slides;

    public ValueSignalSingle<ArrayList<Slide>> slidesChanged = new ValueSignalSingle<>(true);

    public ValueSignalSingle<Slide> presentationSlideChanged = new ValueSignalSingle<>(true);
    public ValueSignal localDesktopSlideRemoved = new ValueSignal(true);

    private Slide presentationSlide;

    public ArrayList<Slide> getSlides() {

        return slides;
    }

    private native void setPresentationSlide(Slide s);

    /**
     * Used only with the screen-sharing flag off: a blank slide whose first content triggers a
     * fresh slidesChanged.
     */
    private Slide observedBlankSlide;

    /**
     * Without the breakout-room flag, or outside a breakout room, returns the full list itself.
     * Inside a room it returns a new list in the room's participant order. A host whose desktop
     * share is limited to breakout rooms, and who is not in this room, gets a blank placeholder.
     * Example: with participants P and Q and slides [S1, a desktop slide by P], the result is [S1,
     * new Slide(Q)].
     */
    public ArrayList<Slide> getVisibleSlides() {
        if (!flag_2022_05_23_ISLGROOP_1261_breakout_room_ui_android.enabled()) return getSlides();

        // The previous blank-slide listener is detached before each recomputation, so at most one
        // blank slide is watched at a time.
        if (!flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
            synchronized (observedBlankSlideUpdated) {
                if (observedBlankSlide != null) {
                    observedBlankSlide.slideChanged.removeListener(observedBlankSlideUpdated);
                    observedBlankSlide = null;
                }
            }
        }

        BreakoutRoomManager brm = BreakoutRoomManager.getInstance();
        if (!brm.isParticipantInBreakoutRoom()) return slides;

        ArrayList<Slide> result = new ArrayList<>();
        Slide blankSlide = null;

        // One entry per participant: their first desktop slide, or an empty placeholder slide
        for (SessionParticipant p : brm.getParticipantsInMyRoom()) {
            boolean foundDesktopSlide = false;
            synchronized (slides) {
                for (Slide s : slides) {
                    if (!flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
                        // Keeps the last blank slide in the list; the scan is repeated for each
                        // participant.
                        if (s.isBlank()) blankSlide = s;
                    }
                    // Creators are compared by identity, and a participant's first desktop slide
                    // in list order wins.
                    if (p != s.getCreator() || !s.isDesktop()) continue;
                    if (p.isHost() && s.isDesktopShareToBreakoutRoomOnly() && !brm.isParticipantInMyRoom(p))
                        result.add(new Slide(p));
                    else
                        result.add(s);
                    foundDesktopSlide = true;
                    break;
                }
                if (!foundDesktopSlide) result.add(new Slide(p));
            }
        }

        // The watched blank slide causes one more recomputation as soon as it gains content,
        // through observedBlankSlideUpdated.
        if (!flag_2022_06_27_ISLGROOP_1280_fix_screen_sharing_stopping_but_icon_remaining_green.enabled()) {
            if (blankSlide != null) {
                synchronized (observedBlankSlideUpdated) {
                    observedBlankSlide = blankSlide;
                    blankSlide.slideChanged.addListener(observedBlankSlideUpdated);
                }
            }
        }

        return result;
    }


    /**
     * Reads the field once and fires only when the watched slide is no longer blank.
     */
    private final ValueSignal.SignalListener observedBlankSlideUpdated = () -> {
        Slide blankSlide = observedBlankSlide;
        if (blankSlide != null && !blankSlide.isBlank()) slidesChanged();
    };

    /**
     * Returns the first slide whose getId matches, or null.
     */
    public Slide getSlideById(int id) {
        synchronized (slides) {
            if (slides != null) {
                for (Slide slide : slides) {
                    if (slide.getId() == id) {
                        return slide;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Positions past the end select the last slide: with 3 slides, position 5 returns index 2. A
     * negative position makes ArrayList.get throw.
     */
    public Slide getSlideAt(int position) {
        synchronized (slides) {
            if (slides == null || slides.isEmpty()) {
                return null;
            }

            if (position < slides.size()) {
                return slides.get(position);
            } else {
                return slides.get(slides.size() - 1);
            }
        }
    }


    /**
     * Returns -1 when nothing is presented or the presentation slide is not in the list.
     */
    public int getPresentationSlidePosition() {
        synchronized (slides) {
            return slides.indexOf(presentationSlide);
        }
    }

    public Slide getPresentationSlide() {

        synchronized (slides) {
            return presentationSlide;
        }
    }

    public void setPresentationSlideById(int slideId) {
        setPresentationSlide(getSlideById(slideId));
    }

    /**
     * presentationSlide is assigned directly here, without firing presentationSlideChanged; a
     * negative index makes ArrayList.get throw.
     */
    public void setPresentationSlide(int slideIndex) {
        synchronized (slides) {
            Slide toSet = null;
            // An index past the end selects the last slide; the field is set before the native
            // call. Without slides there is nothing to present.
            if (slides.isEmpty()) {
                return;
            }
            if (slideIndex < slides.size()) {
                toSet = slides.get(slideIndex);
            } else {
                toSet = slides.get(slides.size() - 1);
            }
            presentationSlide = toSet;
            setPresentationSlide(toSet);
        }
    }


    /**
     * Listeners then receive a freshly computed visible list.
     */
    private void clearSlides() {
        Log.d(LOG_TAG, "clearSlides");
        synchronized (slides) {
            this.slides.clear();
        }
        slidesChanged();
    }

    /**
     * One pointer per manager; Slide.dispatchDraw reaches it through getInteractivePointer.
     */
    private SlideInteractivePointer mInteractivePointer = new SlideInteractivePointer();

    public SlideInteractivePointer getInteractivePointer() {
        return mInteractivePointer;
    }

    /**
     * A null slide or a negative coordinate hides the pointer, as handled in
     * SlideInteractivePointer.update.
     */
    private void interactivePointerPositionChanged(Slide slide, int interactiveX, int interactiveY, boolean animated) {
        mInteractivePointer.update(slide, interactiveX, interactiveY, animated);
    }

    public native boolean desktopSharingBufferUpdated(ByteBuffer screenData, int width, int height, int pixelStride, int rowStride);

    public native void startDesktopSharing(int width, int height);

    public native void stopDesktopSharing();
}
