/*
 * Declares the single callback through which a view receives a slide to show.
 */
package com.jalderia.islgroop.android.slides;

public interface ISlideView {
    void setSlide(Slide s);
}
