package de.syreren;

/**
 * How a node is shown: on top of the current screen, in place of it, or in place of all screens.
 */
public enum ShowNodeType {
    show, replace, replaceAll
}
