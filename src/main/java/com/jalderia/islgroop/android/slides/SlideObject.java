/*
 * Base class for drawable slide elements. Each one holds an id, a position, a scale that starts at
 * 1x1, a hidden flag and a transform matrix. draw sets up the canvas and then hands off to the
 * subclass's onDraw. addAffect records an affect and applies it at once, and objectChanged
 * notifies the single registered observer.
 */
package com.jalderia.islgroop.android.slides;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;

class SlideObject {
    private String id;
    protected Point position;
    protected PointF scale;
    protected boolean hidden;

    protected Matrix transform;
    /**
     * Every affect stored here has already been applied to this object by addAffect.
     */
    protected ArrayList<SlideObjectAffect> affects = new ArrayList<SlideObjectAffect>();

    private SlideObjectObserver observer;

    protected SlideObject() {
    }

    protected SlideObject(String id, Point position) {
        this.id = id;
        this.position = position;
        this.scale = new PointF(1, 1);
        this.transform = new Matrix();
    }

    final String getId() {
        return id;
    }

    public final boolean isHidden() {
        return hidden;
    }

    final void setObserver(SlideObjectObserver observer) {
        this.observer = observer;
    }

    final void addAffect(SlideObjectAffect affect) {
        affects.add(affect);
        affect.apply(this);
    }

    final void draw(Canvas canvas) {
        // Canvas operations compose, so a point p drawn in onDraw lands at transform(position +
        // scale * p); position is therefore expressed in the transform's space.
        canvas.concat(transform);
        canvas.translate(position.x, position.y);
        canvas.scale(scale.x, scale.y);
        onDraw(canvas);
    }

    protected void onDraw(Canvas canvas) {
    }

    protected final void objectChanged() {
        // The local copy keeps the check and the call on the same observer even if setObserver
        // runs in between.
        SlideObjectObserver observer = this.observer;
        if (observer != null)
            observer.onObjectChanged();
    }

    boolean isBackground() {
        return false;
    }

    boolean canChange() {
        return false;
    }

    interface SlideObjectObserver {
        void onObjectChanged();
    }
}
