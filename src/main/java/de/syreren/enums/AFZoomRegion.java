/*
 * Zoom regions: all, none, pins or user, as plain constants.
 */
package de.syreren.enums;

public enum AFZoomRegion {
    all, none, pins, user
}
