/*
 * Lists form element kinds, from buttons and pickers to containers, labels and voice recorders.
 */
package de.syreren.enums;

public enum AFFormElementType {
    button, checkBox, collapsible, collapsibleOpen, container, custom, datePicker, dateTimePicker, htmlFromSource, htmlFromUrl, image,
    imagePicker, imageState, label, multiImagePicker, selectBox, textBox, timePicker, voiceRecorder;
}
