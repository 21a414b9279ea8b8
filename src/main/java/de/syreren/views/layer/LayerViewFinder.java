/*
 * Looks up a LayerView by name, with another finder as argument.
 */
package de.syreren.views.layer;

public interface LayerViewFinder {
    LayerView getViewByName(String name, LayerViewFinder finder);
}
