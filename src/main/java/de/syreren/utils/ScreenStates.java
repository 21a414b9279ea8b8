/*
 * Answers a named screen query ("dpi", "height", "width" or "orientation") with a string, and
 * returns null for any other name. Numbers use Locale.ENGLISH "%f", so a dpi of 2 reads
 * "2.000000".
 */
package de.syreren.utils;

import de.syreren.Application;
import de.syreren.BaseActivity;

import java.util.Locale;

public class ScreenStates {


    public static String getState(final BaseActivity ctx, final String field) {
        SystemHelper systemHelper = ctx.getSystemHelper();
        if ("dpi".equals(field)) {
            return String.format(Locale.ENGLISH, "%f", Double.valueOf(systemHelper.getDpi()));
        } else if ("height".equals(field)) {
            // Width and height are taken from the helper swapped whenever Application.isLandscape
            // is true.
            return String.format(Locale.ENGLISH, "%f", Double.valueOf(Application.isLandscape(ctx) ? systemHelper.getWidth() : systemHelper.getHeight()));
        } else if ("orientation".equals(field)) {
            return Application.isLandscape(ctx) ? "landscape" : "portrait";
        } else if ("width".equals(field)) {
            return String.format(Locale.ENGLISH, "%f", Double.valueOf(Application.isLandscape(ctx) ? systemHelper.getHeight() : systemHelper.getWidth()));
        }
        return null;
    }

}
