package de.syreren.utils;

/**
 * One entry of AFExtendedWebView's own back stack: the page shown before the next one was opened.
 */
public class ExtendedWebViewHistory {

    private final String url;
    private final String html;
    private final int scrollY;
    private final String mime;
    private final String encoding;

    public ExtendedWebViewHistory(String url, String html, int scrollY, String mime, String encoding) {
        this.url = url;
        this.html = html;
        this.scrollY = scrollY;
        this.mime = mime;
        this.encoding = encoding;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    public String getMime() {
        return mime;
    }
}
