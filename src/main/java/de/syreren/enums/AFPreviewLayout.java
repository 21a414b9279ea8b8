/*
 * Layouts a preview can use, from banners and chat bubbles to tiles, tabs and products.
 */
package de.syreren.enums;

public enum AFPreviewLayout {
    banner, bubbleIncoming, bubbleOutgoing, event, extendedImageLeft, formElement, gallery, imageLeft, itemsOnMenu, itemsOnNavbar,
    location, match, product, recentItemTile, standardItem, tab, tile;
}
