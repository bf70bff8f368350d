/*
 * Shows whichever slide is currently the presentation slide of the slide manager reached through
 * SessionManager.sm. The view subscribes to presentationSlideChanged only while it is both
 * attached and enabled. Attaching, finishing a temporary detach and enabling call start, while
 * detaching and disabling call stop. start also pushes the current presentation slide at once, so
 * the view does not wait for the next change. Every change is handed to the inherited setSlide.
 */
package com.jalderia.islgroop.android.slides;

import android.content.Context;
import android.util.AttributeSet;

import com.jalderia.islgroop.android.session.SessionManager;
import com.jalderia.islgroop.android.util.ValueSignalSingle;

public class PresentationSlideView extends SlideView implements ValueSignalSingle.SignalListener<Slide> {

    public PresentationSlideView(Context context) {
        super(context);
    }

    public PresentationSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresentationSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Tracks window attachment so that setEnabled only subscribes or unsubscribes while attached;
     * an unattached view just records the enabled state.
     */
    private boolean attached;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (isEnabled()) start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (isEnabled()) stop();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        attached = true;
        if (isEnabled()) start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Runs before super.setEnabled, so the new value alone decides between start and stop,
        // whatever the previous enabled state was.
        if (attached) {
            if (enabled) start();
            else stop();
        }
        super.setEnabled(enabled);
    }

    private void start() {

        // With no session or no slide manager, nothing is subscribed and the slide shown stays as
        // it is.
        if (SessionManager.sm != null) {
            SlideManager sm = SessionManager.sm.getSlideManager();
            if (sm != null) {
                sm.presentationSlideChanged.addListener(this);
                onValueChanged(sm.getPresentationSlide());
            }
        }
    }

    private void stop() {

        if (SessionManager.sm != null) {
            SlideManager sm = SessionManager.sm.getSlideManager();
            if (sm != null) {
                sm.presentationSlideChanged.removeListener(this);
            }
        }
    }

    @Override
    public void onValueChanged(Slide s) {
        setSlide(s);
    }
}
