/*
 * Reload modes: manual, onFocus or auto, as plain constants.
 */
package de.syreren.enums;

public enum AFReloadMode {
    manual, onFocus, auto;
}
