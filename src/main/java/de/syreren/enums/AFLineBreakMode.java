/*
 * Line break modes: wrapping by character or word, clipping, marquee, or truncation.
 */
package de.syreren.enums;

public enum AFLineBreakMode {
    characterWrap, clip, marquee, truncateEnd, truncateMiddle, truncateStart, wordWrap
}
