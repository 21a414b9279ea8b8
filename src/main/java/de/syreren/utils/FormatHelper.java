package de.syreren.utils;

import com.orhanobut.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting for file names and parsing of the dates the server sends with a node.
 */
public class FormatHelper {

    /**
     * Format of the dates in node JSON, e.g. "2016-03-01 14:05:00".
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Formats date with a SimpleDateFormat pattern in the device's default locale and time zone.
     */
    public static String dateToString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Parses a server date. A malformed date is logged and gives the epoch, the default a node
     * keeps for dates it doesn't get.
     */
    public static Date stringToDate(String date) {
        try {
            return new SimpleDateFormat(SERVER_DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            Logger.e(e, "Could not parse date: " + date);
            return new Date(0);
        }
    }
}
