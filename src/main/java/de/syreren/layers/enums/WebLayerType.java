package de.syreren.layers.enums;

/**
 * What the value of a web layer holds: url is loaded as an address (0), html is rendered as
 * content against the layer's base url (1).
 */
public enum WebLayerType {
    url, html;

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
