/*
 * Text alignments: center, left, right, justified or natural.
 */
package de.syreren.enums;

public enum AFTextAlign {
    center, left, right, justified, natural
}
