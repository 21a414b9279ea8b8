/*
 * Form title placements: none, titleLeft or titleTop, as plain constants.
 */
package de.syreren.enums;

public enum AFFormLayout {
    none, titleLeft, titleTop
}
