/*
 * Names keyboard layouts such as DecimalPad, EmailAddress, PhonePad and URL.
 */
package de.syreren.enums;

public enum AFKeyboardLayout {
    ASCIICapable, DecimalPad, Default, EmailAddress, NamePhonePad, NumberPad, NumbersAndPunctuation, PhonePad, Twitter, URL, WebSearch
}
