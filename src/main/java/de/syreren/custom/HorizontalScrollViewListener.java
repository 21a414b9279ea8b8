/*
 * Receives the new and old scroll positions from ObservableHorizontalScrollView.
 */
package de.syreren.custom;

public interface HorizontalScrollViewListener {

    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
