package de.syreren.layers.enums;

/**
 * Rotation of a ruler layer in quarter turns: the ordinal is the number of turns the view draws
 * (1 turns the canvas by 90 degrees, 3 by -90 degrees).
 */
public enum RulerRotation {
    none, clockwise, upsideDown, counterClockwise;

    /**
     * Gives the quarter turns for a JSON word, or -1 for a missing or unknown word.
     */
    public static int parseValue(String value) {
        if (value != null) {
            try {
                return valueOf(value).ordinal();
            } catch (IllegalArgumentException e) {
                // unknown rotation
            }
        }
        return -1;
    }
}
