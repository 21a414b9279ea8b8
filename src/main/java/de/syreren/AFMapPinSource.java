/*
 * Enumerates the five constant choices for a map pin source.
 */
package de.syreren;

public enum AFMapPinSource {

    Address,
    ChildNodes,
    DataStore,
    Location,
    ShownNode;
}
