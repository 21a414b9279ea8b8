package de.syreren.net;

import java.io.File;
import java.util.Map;

/**
 * Is used as collection class for all options needed for {@link NetworkManager#getData}.
 */
public class NetworkOptions {
    /**
     * Spaces and "|" are rewritten before sending; null makes the request report an
     * IllegalArgumentException.
     */
    public String url;
    /**
     * Set only through the five-argument constructor.
     */
    boolean isPost = false;
    public Map<String, String> postParameter;
    public Map<String, File> postBinaries;
    public boolean highPriority = false;

    public boolean ignoreCache = false;
    /**
     * Defines, if a invalid entry from cache may be used.
     */
    public boolean useInvalid = true;
    /**
     * Follows a single 301 or 302 hop only.
     */
    public boolean followRedirects = false;
    /**
     * Defines if the update headers of the list manager are added to the request.
     */
    public boolean addUpdateHeaders = false;
    /**
     * Defines the HTTP method used for the connection. If it is <code>null</code>, GET is used unless a POST request is requested.
     */
    public String method = null;
    /**
     * Defines if the MOS-HTTP-Headers are sent or not.
     */
    public boolean addMosHeaders = true;

    /**
     * Set as request properties after the list manager's update headers.
     */
    public Map<String, String> headers;

    /**
     * Creates options without any values set.
     */
    public NetworkOptions() {
        super();
    }

    /**
     * Constructor for the simplest possible request - just the URL.
     *
     * @param url The URL to get the data from.
     */
    public NetworkOptions(String url) {
        // All other fields keep their defaults: GET, no body, and MOS headers sent.
        this.url = url;
    }

    /**
     * @param url            The URL to get the data from.
     * @param isPost         Pass <code>true</code> if the data should be retrieved using a POST request.
     * @param postParameter  The parameters to do the post with. (May be empty/null.)
     * @param postBinaries   The binaries to do the post with. (May be empty/null.)
     * @param highPriority   Marks the request as high priority.
     */
    public NetworkOptions(String url, boolean isPost,
                          Map<String, String> postParameter,
                          Map<String, File> postBinaries, boolean highPriority) {
        this.url = url;
        this.isPost = isPost;
        this.postParameter = postParameter;
        this.postBinaries = postBinaries;
        this.highPriority = highPriority;
    }
}
