/*
 * Map marker kinds: fontAwesome, image, pin and realPin, as plain constants.
 */
package de.syreren.enums;

public enum AFMapMarkerType {
    fontAwesome, image, pin, realPin
}
