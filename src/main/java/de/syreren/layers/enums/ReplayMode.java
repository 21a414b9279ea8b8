package de.syreren.layers.enums;

/**
 * What a video layer does at the end: none stops, auto starts again at once, button shows the
 * replay button and waits for a tap.
 */
public enum ReplayMode {
    auto, button, none
}
