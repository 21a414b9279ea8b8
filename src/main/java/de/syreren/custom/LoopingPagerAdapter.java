/*
 * Maps looping pager positions and counts to the real pages.
 */
package de.syreren.custom;

public interface LoopingPagerAdapter {

    int getRealCount();

    int getRealPosition(int position);
}
