package de.syreren.layers.enums;

/**
 * Constraint types of a layer, named as the JSON "type" words.
 */
public enum LayerConstraintType {
    aspectRatio, pos, size
}
