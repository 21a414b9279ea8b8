package de.syreren.enums;

/**
 * Scroll directions of a container or grid layer, named as the JSON words.
 */
public enum LayerScroll {
    both, horizontal, none, vertical
}
