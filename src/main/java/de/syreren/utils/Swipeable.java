package de.syreren.utils;

/**
 * A view that can be swiped past its left or right edge. canSwipeLeft/Right tell whether it is at
 * that edge, so a swipe there does not conflict with scrolling.
 */
public interface Swipeable {

    boolean canSwipeLeft();

    boolean canSwipeRight();

    void swipeLeft();

    void swipeRight();
}
