package de.syreren.layers.enums;

/**
 * Layer types, named as the JSON "type" words. Layers travel in parcels by ordinal, so reordering
 * the constants breaks parcels written before.
 */
public enum LayerType {
    agenda, barcode, camera, checkBox, color, container, datePicker, gallery, grid, image, insert, layout, level, map,
    pagination, picker, ruler, segmented, selectBox, slider, text, textBox, touch, unknown, unvisited, video, web
}
