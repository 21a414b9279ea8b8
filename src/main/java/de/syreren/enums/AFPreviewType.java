/*
 * Content kinds a preview shows, such as labels, images, maps, HTML and RSS.
 */
package de.syreren.enums;

public enum AFPreviewType {
    barcodeLabel, fontAwesomeLabel, htmlFromSource, htmlFromUrl, image, imageList, label, localImage, map, product, rss;
}
