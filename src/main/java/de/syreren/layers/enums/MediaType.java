package de.syreren.layers.enums;

/**
 * Media a picker layer picks, named as the JSON "mediaType" words.
 */
public enum MediaType {
    audio, image
}
