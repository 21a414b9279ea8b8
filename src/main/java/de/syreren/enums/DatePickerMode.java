/*
 * Picker modes: date only, date and time, or time only.
 */
package de.syreren.enums;

public enum DatePickerMode {
    date, dateAndTime, time
}
