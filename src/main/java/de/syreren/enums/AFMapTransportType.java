/*
 * Map transport modes: Automobile, Walking or None, as plain constants.
 */
package de.syreren.enums;

public enum AFMapTransportType {
    Automobile, None, Walking
}
