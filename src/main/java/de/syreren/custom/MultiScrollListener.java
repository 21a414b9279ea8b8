/*
 * Receives scroll state and direction, and reports whether scrolling reached each edge.
 */
package de.syreren.custom;

public interface MultiScrollListener {

    boolean onScrolled(int scrollState, int scrollDirection);

    boolean isMostLeft();
    boolean isMostRight();
    boolean isMostTop();
    boolean isMostBottom();
}
