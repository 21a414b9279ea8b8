package de.syreren.layers.enums;

/**
 * Where a grid layer scrolls to whenever it appears: none keeps the position, start scrolls to the
 * first cell and end to the last one.
 */
public enum ScrollOnAppear {
    none, start, end;

    /**
     * Gives the ordinal for a JSON word, or -1 for an unknown word.
     */
    public static int parseValue(String value) {
        if (value != null) {
            try {
                return valueOf(value).ordinal();
            } catch (IllegalArgumentException e) {
                // unknown value
            }
        }
        return -1;
    }
}
