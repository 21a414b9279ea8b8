/*
 * Expands placeholder markers in a string through a series of numbered regex passes.
 * replaceInString looks for ##0##…##0##, then ##1##…##1## and so on, and stops at the first number
 * that has no match. In offline mode it then runs a second series with ##L0##, ##L1##…. Each pass
 * goes through replaceWithPattern, which rebuilds the string and sets a flag in the shared
 * one-element array. replacePart turns a marker's inner text into a form value or a stored
 * preference.
 */
package de.syreren.utils;

import android.content.Context;

import de.syreren.views.FormView;
import de.syreren.views.LayeredView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceHelper {


    public static String replaceInString(final Context context, final String data, final boolean offlineMode, final Object view) {

        String newvalue = data;
        int i = 0;
        // One-element array that lets replaceWithPattern report a hit back to the loop. A gap such
        // as ##0## and ##2## with no ##1## ends the loop, so ##2## is left as it is.
        boolean[] match = new boolean[1];
        Pattern p;

        do {
            match[0] = false;
            //find first part occurences
            p = Pattern.compile(Pattern.quote("##" + i + "##") + "(.*?)" + Pattern.quote("##" + i + "##"));
            newvalue = replaceWithPattern(context, newvalue, view, p, match);
            i++;
        } while (match[0]);

        if (offlineMode) {
            i = 0;

            do {
                match[0] = false;
                //find first part occurences
                p = Pattern.compile(Pattern.quote("##L" + i + "##") + "(.*?)" + Pattern.quote("##L" + i + "##"));
                newvalue = replaceWithPattern(context, newvalue, view, p, match);
                i++;
            } while (match[0]);


        }
        return newvalue;
    }


    private static String replaceWithPattern(final Context context, final String data, final Object view, final Pattern p, final boolean[] match) {
        // A null input becomes "" with no match flagged, so replaceInString returns "" for null
        // data.
        if (data == null) {
            return "";
        }
        Matcher m = p.matcher(data);
        StringBuilder sb = new StringBuilder();
        int position = 0;
        while (m.find()) {
            match[0] = true;
            sb.append(data.substring(position, m.start()));
            String replacement = replacePart(context, m.group(1), view);
            sb.append(replacement != null ? replacement : "");
            position = m.end();
        }
        sb.append(data.substring(position));
        return sb.toString();
    }

    private static String replacePart(final Context context, final String parts, final Object view) {
        // Splits at the first colon only, so "userSetting:a:b" looks up key "a:b". Text with no
        // colon, an unknown prefix, or a view of another type gives null, which is inserted as an
        // empty string.
        String[] split = parts.split(":", 2);
        if (split.length < 2) {
            return null;
        }
        if ("dataValue".equals(split[0])) {
            //format is "dataValue:<form field>"
            if (view instanceof FormView) {
                FormView form = (FormView) view;
                return form.getFormValue(split[1]).replace("\"", "\\\"");
            } else if (view instanceof LayeredView) {
                LayeredView form = (LayeredView) view;
                return form.getFormValue(split[1]).replace("\"", "\\\"");
            }
        } else if ("userSetting".equals(split[0])) {
            //format is "userSetting:<preference key>"
            return SystemHelper.GetSharedPrefString(context, split[1], "");
        }
        return null;
    }
}
