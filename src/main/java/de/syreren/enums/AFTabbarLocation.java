/*
 * Tab bar positions: Bottom, Top or Default, as plain constants.
 */
package de.syreren.enums;

public enum AFTabbarLocation {
    Bottom, Default, Top
}
