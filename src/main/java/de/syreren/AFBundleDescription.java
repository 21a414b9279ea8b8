package de.syreren;

/**
 * One file of the assets bundle index (assets/bundle/index.json): the url it answers, the asset
 * file that holds the data, and its mime type and encoding.
 */
public class AFBundleDescription {
    public String url;
    public String filename;
    public String mime;
    public String encoding;
}
