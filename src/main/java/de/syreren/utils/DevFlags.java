/*
 * Holds compile-time development switches, all set to false.
 */
package de.syreren.utils;

public interface DevFlags {
    boolean DISABLE_BEACON = false;

    boolean DISABLE_INHERITANCE = false;

    boolean DISABLE_CACHE = false;
}
