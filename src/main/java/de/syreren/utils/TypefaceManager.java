/*
 * Loads each font file under the assets "fonts" folder into a static map, keyed by its lower-cased
 * file name without extension. setTypeface and getTypeface then hand those typefaces out by name.
 * registerFonts must run first, or lookups find nothing. Lookups lower-case the requested name, so
 * matching ignores case.
 */
package de.syreren.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    private static Map<String, Typeface> map = new HashMap<>();


    public static void registerFonts(final Context ctx) {

        String[] fontFiles = null;
        try {
            fontFiles = ctx.getAssets().list("fonts");
        } catch (IOException e) {
            Logger.e(e, "Failed to list typefaces from assets.");
        }

        if (fontFiles != null) {

            Typeface myTypeface;
            String id;
            for (String fontFile : fontFiles) {
                try {
                    myTypeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontFile);
                    // file name without extension is the lookup key
                    id = fontFile.substring(0, fontFile.indexOf("."));
                    id = id.toLowerCase();
                    map.put(id, myTypeface);
                } catch (Exception e) {
                    Logger.e(e, "Failed to load typeface: " + fontFile);
                }
            }
        }
    }

    public static void setTypeface(final TextView textView, final String font) {
        if (textView != null && font != null) {
            try {
                String id = font.toLowerCase();
                // An unknown name leaves the view's current typeface in place.
                if (map.containsKey(id)) {
                    Typeface tf = map.get(id);
                    textView.setTypeface(tf);
                }
            } catch (Exception ex) {
                Logger.e(ex, "Failed to set typeface.");
            }
        }
    }

    public static Typeface getTypeface(final String font) {
        if (font != null) {
            String id = font.toLowerCase();
            if (map.containsKey(id)) {
                return map.get(id);
            }
        }
        return null;
    }
}
