package de.syreren.enums;

/**
 * Shapes a color layer can name in its "shape" key.
 */
public enum Shape {
    oval, rectangle
}
