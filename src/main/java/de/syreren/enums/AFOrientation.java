/*
 * Screen orientations: all, fixed portrait or landscape, and their sensor variants.
 */
package de.syreren.enums;

public enum AFOrientation {
    all, portrait, landscape, portraitSensor, landscapeSensor
}
