/*
 * Holds the parsed settings for feeding a table from an outside source: fetch request, refresh
 * schedule, key mapping and ordering and range filters. Text options become integer codes through
 * the static getType, getDataType and getMethod helpers. These helpers match case-insensitively
 * and return null for missing or unknown text. Getters mostly return the raw nullable values,
 * while SourceRequest and SourceUpdate supply fallbacks for method, header flag and update type.
 * currentDuration starts as standardDuration and is changed through its setter.
 */
package de.syreren.database;

import de.syreren.JSON;
import de.syreren.utils.SystemHelper;

import java.util.Map;

public class TableSource {

    /**
     * Package-visible unlike the other codes, and 3 keeps it distinct from the private codes 0 to
     * 2.
     */
    static final int TYPE_FIREBASE = 3;

    private static final int TYPE_INSERT = 0;
    private static final int TYPE_INSERT_OR_UPDATE = 1;
    private static final int TYPE_REPLACE = 2;

    /**
     * Lowercasing makes "InsertOrUpdate" and "insertorupdate" both give 1. Any other text, or
     * null, gives null, which leaves the type unspecified.
     */
    private static Integer getType(String type) {
        if (type != null) {
            switch (type.toLowerCase()) {
                case "insert":
                    return TableSource.TYPE_INSERT;
                case "insertorupdate":
                    return TableSource.TYPE_INSERT_OR_UPDATE;
                case "replace":
                    return TableSource.TYPE_REPLACE;
                case "firebase":
                    return TableSource.TYPE_FIREBASE;
            }
        }
        return null;
    }

    private static final int DATA_TYPE_JSON = 0;

    /**
     * "json" in any letter case is the only recognised value; anything else yields null.
     */
    private static Integer getDataType(String dataType) {
        if (dataType != null) {
            switch (dataType.toLowerCase()) {
                case "json":
                    return TableSource.DATA_TYPE_JSON;
            }
        }
        return null;
    }

    /**
     * Kept as given; nothing in this class interprets it.
     */
    private String dataQuery;

    // Type: [<UNSPECIFIED>, "json"]
    private Integer dataType;

    // Type: [<UNSPECIFIED>, "insert", "insertOrUpdate", "replace", "firebase"]
    private Integer type;

    private SourceRequest request;
    private SourceUpdate update;
    private Map<String, String> mapping;

    // firebase options
    private Boolean oderByKey;
    /**
     * Read from JSON keys spelled exactly as these fields, such as "oderByKey", so the
     * configuration must use that spelling.
     */
    private Boolean oderByValue;
    private Boolean oderByPriority;
    private String orderByChild;
    private String equalTo;
    private Integer limitToFirst;
    private Integer limitToLast;
    private String startAt;
    private String endAt;

    /**
     * request and update stay null when their JSON sub-objects are absent, so callers must check
     * the getters for null.
     */
    public TableSource(JSON json) {
        dataQuery = json.getString("dataQuery");
        dataType = getDataType(json.getString("dataType"));
        type = getType(json.getString("type"));
        JSON j = json.getJSON("request");
        if (j != null) {
            request = new SourceRequest(j);
        }
        j = json.getJSON(("update"));
        if (j != null) {
            update = new SourceUpdate(j);
        }
        mapping = json.getMapStringString("mapping");

        this.oderByKey = json.getBoolean("oderByKey");
        this.oderByValue = json.getBoolean("oderByValue");
        this.oderByPriority = json.getBoolean("oderByPriority");
        this.orderByChild = json.getString("orderByChild");
        this.equalTo = json.getString("equalTo");
        this.limitToFirst = json.getInteger("limitToFirst");
        this.limitToLast = json.getInteger("limitToLast");
        this.startAt = json.getString("startAt");
        this.endAt = json.getString("endAt");
    }


    public String getDataQuery() {
        return dataQuery;
    }

    public Integer getDataType() {
        return dataType;
    }

    public Integer getType() {
        return type;
    }

    public SourceRequest getRequest() {
        return request;
    }

    public SourceUpdate getUpdate() {
        return update;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }

    public Boolean getOderByKey() {
        return oderByKey;
    }

    public Boolean getOderByValue() {
        return oderByValue;
    }

    public Boolean getOderByPriority() {
        return oderByPriority;
    }

    public String getOrderByChild() {
        return orderByChild;
    }

    public String getEqualTo() {
        return equalTo;
    }

    public Integer getLimitToFirst() {
        return limitToFirst;
    }

    public Integer getLimitToLast() {
        return limitToLast;
    }

    public String getStartAt() {
        return startAt;
    }

    public String getEndAt() {
        return endAt;
    }

    /**
     * HTTP settings for fetching the source. method and the header flag fall back to defaults in
     * their getters, while url, timeOut and header are returned as parsed.
     */
    static class SourceRequest {
        static final int METHOD_GET = 0;
        static final int METHOD_POST = 1;
        static final int METHOD_PUT = 2;

        /**
         * Case-insensitive like the outer helpers; unknown verbs give null, which getMethod later
         * replaces.
         */
        static Integer getMethod(String method) {
            if (method != null) {
                switch (method.toLowerCase()) {
                    case "get":
                        return SourceRequest.METHOD_GET;
                    case "post":
                        return SourceRequest.METHOD_POST;
                    case "put":
                        return SourceRequest.METHOD_PUT;
                }
            }
            return null;
        }

        String url;
        // Type: ["get", "post", "put"] default: 0
        Integer method;
        Integer timeOut;
        Boolean appendMosHeader;
        Map<String, String> header;

        SourceRequest(JSON json) {
            url = json.getString("url");
            method = getMethod(json.getString("method"));
            timeOut = json.getInteger("timeOut");
            appendMosHeader = json.getBoolean("appendMosHeader");
            header = json.getMapStringString("header");
        }

        public String getUrl() {
            return url;
        }

        /**
         * Passes METHOD_GET to SystemHelper.getNullable as the fallback for a null or unrecognised
         * method.
         */
        public Integer getMethod() {
            return SystemHelper.getNullable(method, SourceRequest.METHOD_GET);
        }

        public Integer getTimeOut() {
            return timeOut;
        }

        /**
         * Uses true as the fallback passed to SystemHelper.getNullable when the flag was not
         * given.
         */
        public Boolean getAppendMosHeader() {
            return SystemHelper.getNullable(appendMosHeader, true);
        }

        Map<String, String> getHeader() {
            return header;
        }
    }

    /**
     * Refresh settings: a named map of integer durations, a standard duration name, and a current
     * one that starts equal to the standard.
     */
    static class SourceUpdate {
        static final int TYPE_POLLING = 0;

        static Integer getType(String type) {
            if (type != null) {
                switch (type.toLowerCase()) {
                    case "polling":
                        return SourceUpdate.TYPE_POLLING;
                }
            }
            return null;
        }

        // Type: [<UNSPECIFIED>, "polling"] default: 0
        final Integer type;
        final Map<String, Integer> durations;
        final String standardDuration;
        /**
         * The one field of this class that is not final, so it can change after parsing through
         * setCurrentDuration.
         */
        String currentDuration;

        SourceUpdate(JSON json) {
            type = getType(json.getString("type"));
            durations = json.getMapStringInteger("durations");
            standardDuration = json.getString("standardDuration");
            currentDuration = standardDuration;
        }

        public Integer getType() {
            // Passes TYPE_POLLING to SystemHelper.getNullable as the fallback, so an unspecified
            // or unknown type is handed over with polling as the default.
            return SystemHelper.getNullable(type, SourceUpdate.TYPE_POLLING);
        }

        Map<String, Integer> getDurations() {
            return durations;
        }

        public String getStandardDuration() {
            return standardDuration;
        }

        String getCurrentDuration() {
            return currentDuration;
        }

        void setCurrentDuration(String currentDuration) {
            this.currentDuration = currentDuration;
        }
    }

}
