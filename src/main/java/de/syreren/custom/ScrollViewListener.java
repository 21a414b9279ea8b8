/*
 * Callback for ObservableScrollView, given the view and its new and old scroll offsets.
 */
package de.syreren.custom;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
