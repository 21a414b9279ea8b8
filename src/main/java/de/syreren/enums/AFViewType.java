/*
 * View kinds, including forms, maps, page, tab, table and tile views, and web views.
 */
package de.syreren.enums;

public enum AFViewType {
    deepload, form, formElement, layered, mapView, noView, pageView, preload, sync, tabView, tableView, tileView, webViewFromSource, webViewFromUrl
}
