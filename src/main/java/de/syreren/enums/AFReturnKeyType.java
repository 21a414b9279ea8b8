/*
 * Return key types such as Done, Go, Next, Search and Send.
 */
package de.syreren.enums;

public enum AFReturnKeyType {
    CloseKeyboard, Default, Done, EmergencyCall, Go, Google, Join, Next, Route, Search, Send, Yahoo
}
