package de.syreren.layers.enums;

/**
 * Condition types of a layer, named as the JSON "type" words. layerStatus, appState and formData
 * decide a layer's state, screenSize decides whether a constraint applies.
 */
public enum LayerConditionType {
    appState, formData, layerStatus, screenSize
}
