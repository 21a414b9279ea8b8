package de.syreren.layers.enums;

/**
 * How a web layer follows links: none blocks further navigation (0), internal opens allowed links
 * in the layer (1, the default), external opens them in the browser (2).
 */
public enum WebNavigationType {
    none, internal, external;

    /**
     * Gives the ordinal for a JSON word, or -1 for a missing or unknown word (unset).
     */
    public static int parseValue(String value) {
        if (value != null) {
            try {
                return valueOf(value).ordinal();
            } catch (IllegalArgumentException e) {
                // unknown type
            }
        }
        return -1;
    }
}
