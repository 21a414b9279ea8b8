/*
 * Keyboard conditions Always, IfTextboxEmpty and Never, as plain constants.
 */
package de.syreren.enums;

public enum AFKeyboardCondition {
    Always, IfTextboxEmpty, Never
}
