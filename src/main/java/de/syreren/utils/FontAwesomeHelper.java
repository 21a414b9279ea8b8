/*
 * Builds a fixed lookup table from Font Awesome class names such as fa-gear to one-character
 * strings, and answers lookups against it through getIcon. The static initializer fills the table
 * once, during class initialization, so every call to getIcon sees the complete table, and nothing
 * in this class adds or removes entries afterwards. getIcon passes the HashMap result, which is
 * null for any name not in the table, to SystemHelper.getNullable together with an empty-string
 * fallback. Several names are aliases that store the same character, so the table has more keys
 * than distinct values.
 */
package de.syreren.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers reach the table through FontAwesomeHelper.getIcon without
 * creating an object, and all callers in the class loader share one table. Loading the class runs
 * the static block first, so the table is complete before the first lookup.
 */
public class FontAwesomeHelper {

    /**
     * Keys are full class names including the fa- prefix, and HashMap.get matches them exactly and
     * case-sensitively. Values are strings of length one. The field is written only inside the
     * static block below and read only by getIcon. A repeated put with a key that is already
     * present replaces the old value without any error, so if a name were added twice, the later
     * line would win.
     */
    private static Map<String, String> mapping = new HashMap<String, String>();

    static {
        // Each entry casts an int hex literal to char and wraps it with String.valueOf(char),
        // which gives a String of length 1. Every literal in this block lies between 0xf000 and
        // 0xf2b4, so it fits in 16 bits and the cast keeps the value unchanged. A code above
        // 0xffff would be cut down by the cast and would need Character.toChars instead. These
        // values sit in the Unicode Private Use Area (U+E000 to U+F8FF), which has no standard
        // glyph, so the string only shows an icon when drawn with a font that defines one there.
        mapping.put("fa-500px", String.valueOf((char) 0xf26e));
        // Entries are sorted by key in plain character order, with digits before letters and '-'
        // before letters, which is why fa-500px comes first and fa-arrow-up precedes fa-arrows.
        // Adding new keys in the same order places an accidental duplicate next to its twin, where
        // it is easy to spot.
        mapping.put("fa-adjust", String.valueOf((char) 0xf042));
        mapping.put("fa-adn", String.valueOf((char) 0xf170));
        mapping.put("fa-align-center", String.valueOf((char) 0xf037));
        mapping.put("fa-align-justify", String.valueOf((char) 0xf039));
        mapping.put("fa-align-left", String.valueOf((char) 0xf036));
        mapping.put("fa-align-right", String.valueOf((char) 0xf038));
        mapping.put("fa-amazon", String.valueOf((char) 0xf270));
        mapping.put("fa-ambulance", String.valueOf((char) 0xf0f9));
        // This code appears again under fa-asl-interpreting. An alias is just a separate put call
        // with the same hex literal, so changing one icon's code means updating every alias by
        // hand; here both entries hold 0xf2a3.
        mapping.put("fa-american-sign-language-interpreting", String.valueOf((char) 0xf2a3));
        mapping.put("fa-anchor", String.valueOf((char) 0xf13d));
        mapping.put("fa-android", String.valueOf((char) 0xf17b));
        mapping.put("fa-angellist", String.valueOf((char) 0xf209));
        mapping.put("fa-angle-double-down", String.valueOf((char) 0xf103));
        mapping.put("fa-angle-double-left", String.valueOf((char) 0xf100));
        mapping.put("fa-angle-double-right", String.valueOf((char) 0xf101));
        mapping.put("fa-angle-double-up", String.valueOf((char) 0xf102));
        mapping.put("fa-angle-down", String.valueOf((char) 0xf107));
        mapping.put("fa-angle-left", String.valueOf((char) 0xf104));
        mapping.put("fa-angle-right", String.valueOf((char) 0xf105));
        mapping.put("fa-angle-up", String.valueOf((char) 0xf106));
        mapping.put("fa-apple", String.valueOf((char) 0xf179));
        mapping.put("fa-archive", String.valueOf((char) 0xf187));
        mapping.put("fa-area-chart", String.valueOf((char) 0xf1fe));
        mapping.put("fa-arrow-circle-down", String.valueOf((char) 0xf0ab));
        mapping.put("fa-arrow-circle-left", String.valueOf((char) 0xf0a8));
        mapping.put("fa-arrow-circle-o-down", String.valueOf((char) 0xf01a));
        mapping.put("fa-arrow-circle-o-left", String.valueOf((char) 0xf190));
        mapping.put("fa-arrow-circle-o-right", String.valueOf((char) 0xf18e));
        mapping.put("fa-arrow-circle-o-up", String.valueOf((char) 0xf01b));
        mapping.put("fa-arrow-circle-right", String.valueOf((char) 0xf0a9));
        mapping.put("fa-arrow-circle-up", String.valueOf((char) 0xf0aa));
        mapping.put("fa-arrow-down", String.valueOf((char) 0xf063));
        mapping.put("fa-arrow-left", String.valueOf((char) 0xf060));
        mapping.put("fa-arrow-right", String.valueOf((char) 0xf061));
        mapping.put("fa-arrow-up", String.valueOf((char) 0xf062));
        mapping.put("fa-arrows", String.valueOf((char) 0xf047));
        mapping.put("fa-arrows-alt", String.valueOf((char) 0xf0b2));
        mapping.put("fa-arrows-h", String.valueOf((char) 0xf07e));
        mapping.put("fa-arrows-v", String.valueOf((char) 0xf07d));
        mapping.put("fa-asl-interpreting", String.valueOf((char) 0xf2a3));
        mapping.put("fa-assistive-listening-systems", String.valueOf((char) 0xf2a2));
        mapping.put("fa-asterisk", String.valueOf((char) 0xf069));
        mapping.put("fa-at", String.valueOf((char) 0xf1fa));
        mapping.put("fa-audio-description", String.valueOf((char) 0xf29e));
        // Aliases are not grouped together. Alphabetical order puts fa-automobile here and fa-car
        // among the c entries, and both hold 0xf1b9. Searching for the hex literal is the way to
        // find every name for one icon.
        mapping.put("fa-automobile", String.valueOf((char) 0xf1b9));
        mapping.put("fa-backward", String.valueOf((char) 0xf04a));
        mapping.put("fa-balance-scale", String.valueOf((char) 0xf24e));
        mapping.put("fa-ban", String.valueOf((char) 0xf05e));
        // fa-bank, fa-institution and fa-university all hold 0xf19c, so getIcon returns the same
        // one-char string for each. A caller cannot tell from the result which name was asked for,
        // because the table is many-to-one and cannot be inverted without losing names.
        mapping.put("fa-bank", String.valueOf((char) 0xf19c));
        mapping.put("fa-bar-chart", String.valueOf((char) 0xf080));
        // The -o suffix follows no rule in this table. fa-bar-chart and fa-bar-chart-o both store
        // 0xf080, yet fa-bell (0xf0f3) and fa-bell-o (0xf0a2) differ. Each value is taken
        // literally from its own line and is never derived from the name.
        mapping.put("fa-bar-chart-o", String.valueOf((char) 0xf080));
        mapping.put("fa-barcode", String.valueOf((char) 0xf02a));
        // fa-bars, fa-navicon and fa-reorder share 0xf0c9. A lookup with any of the three gives an
        // equal string.
        mapping.put("fa-bars", String.valueOf((char) 0xf0c9));
        // The numbered battery names run against their codes. fa-battery-0 is 0xf244, and each
        // step up subtracts one, ending at fa-battery-4 with 0xf240. The worded names that follow
        // reuse the same five codes: empty equals 0, quarter equals 1, half equals 2,
        // three-quarters equals 3 and full equals 4.
        mapping.put("fa-battery-0", String.valueOf((char) 0xf244));
        mapping.put("fa-battery-1", String.valueOf((char) 0xf243));
        mapping.put("fa-battery-2", String.valueOf((char) 0xf242));
        mapping.put("fa-battery-3", String.valueOf((char) 0xf241));
        mapping.put("fa-battery-4", String.valueOf((char) 0xf240));
        mapping.put("fa-battery-empty", String.valueOf((char) 0xf244));
        mapping.put("fa-battery-full", String.valueOf((char) 0xf240));
        mapping.put("fa-battery-half", String.valueOf((char) 0xf242));
        mapping.put("fa-battery-quarter", String.valueOf((char) 0xf243));
        mapping.put("fa-battery-three-quarters", String.valueOf((char) 0xf241));
        mapping.put("fa-bed", String.valueOf((char) 0xf236));
        mapping.put("fa-beer", String.valueOf((char) 0xf0fc));
        mapping.put("fa-behance", String.valueOf((char) 0xf1b4));
        mapping.put("fa-behance-square", String.valueOf((char) 0xf1b5));
        mapping.put("fa-bell", String.valueOf((char) 0xf0f3));
        mapping.put("fa-bell-o", String.valueOf((char) 0xf0a2));
        mapping.put("fa-bell-slash", String.valueOf((char) 0xf1f6));
        mapping.put("fa-bell-slash-o", String.valueOf((char) 0xf1f7));
        mapping.put("fa-bicycle", String.valueOf((char) 0xf206));
        mapping.put("fa-binoculars", String.valueOf((char) 0xf1e5));
        mapping.put("fa-birthday-cake", String.valueOf((char) 0xf1fd));
        mapping.put("fa-bitbucket", String.valueOf((char) 0xf171));
        mapping.put("fa-bitbucket-square", String.valueOf((char) 0xf172));
        // fa-bitcoin and fa-btc both give 0xf15a. The table has no notion of a primary name, so
        // getIcon treats the two exactly alike.
        mapping.put("fa-bitcoin", String.valueOf((char) 0xf15a));
        mapping.put("fa-black-tie", String.valueOf((char) 0xf27e));
        mapping.put("fa-blind", String.valueOf((char) 0xf29d));
        mapping.put("fa-bluetooth", String.valueOf((char) 0xf293));
        mapping.put("fa-bluetooth-b", String.valueOf((char) 0xf294));
        mapping.put("fa-bold", String.valueOf((char) 0xf032));
        // fa-bolt shares 0xf0e7 with fa-flash. If one of them is given a different code, the other
        // keeps the old one, because the two lines are independent.
        mapping.put("fa-bolt", String.valueOf((char) 0xf0e7));
        mapping.put("fa-bomb", String.valueOf((char) 0xf1e2));
        mapping.put("fa-book", String.valueOf((char) 0xf02d));
        mapping.put("fa-bookmark", String.valueOf((char) 0xf02e));
        mapping.put("fa-bookmark-o", String.valueOf((char) 0xf097));
        mapping.put("fa-braille", String.valueOf((char) 0xf2a1));
        mapping.put("fa-briefcase", String.valueOf((char) 0xf0b1));
        mapping.put("fa-btc", String.valueOf((char) 0xf15a));
        mapping.put("fa-bug", String.valueOf((char) 0xf188));
        mapping.put("fa-building", String.valueOf((char) 0xf1ad));
        mapping.put("fa-building-o", String.valueOf((char) 0xf0f7));
        mapping.put("fa-bullhorn", String.valueOf((char) 0xf0a1));
        mapping.put("fa-bullseye", String.valueOf((char) 0xf140));
        mapping.put("fa-bus", String.valueOf((char) 0xf207));
        mapping.put("fa-buysellads", String.valueOf((char) 0xf20d));
        // fa-cab and fa-taxi each have their own entry with 0xf1ba. Removing one key leaves the
        // other working, and a lookup of the removed name takes the null path described at
        // getIcon.
        mapping.put("fa-cab", String.valueOf((char) 0xf1ba));
        mapping.put("fa-calculator", String.valueOf((char) 0xf1ec));
        mapping.put("fa-calendar", String.valueOf((char) 0xf073));
        mapping.put("fa-calendar-check-o", String.valueOf((char) 0xf274));
        mapping.put("fa-calendar-minus-o", String.valueOf((char) 0xf272));
        mapping.put("fa-calendar-o", String.valueOf((char) 0xf133));
        mapping.put("fa-calendar-plus-o", String.valueOf((char) 0xf271));
        mapping.put("fa-calendar-times-o", String.valueOf((char) 0xf273));
        mapping.put("fa-camera", String.valueOf((char) 0xf030));
        mapping.put("fa-camera-retro", String.valueOf((char) 0xf083));
        mapping.put("fa-car", String.valueOf((char) 0xf1b9));
        mapping.put("fa-caret-down", String.valueOf((char) 0xf0d7));
        mapping.put("fa-caret-left", String.valueOf((char) 0xf0d9));
        mapping.put("fa-caret-right", String.valueOf((char) 0xf0da));
        // The four caret-square-o names pair with the four toggle names by direction: down with
        // 0xf150, left with 0xf191, right with 0xf152 and up with 0xf151. The codes are not in
        // direction order, so each pair has to be matched by its literal.
        mapping.put("fa-caret-square-o-down", String.valueOf((char) 0xf150));
        mapping.put("fa-caret-square-o-left", String.valueOf((char) 0xf191));
        mapping.put("fa-caret-square-o-right", String.valueOf((char) 0xf152));
        mapping.put("fa-caret-square-o-up", String.valueOf((char) 0xf151));
        mapping.put("fa-caret-up", String.valueOf((char) 0xf0d8));
        mapping.put("fa-cart-arrow-down", String.valueOf((char) 0xf218));
        mapping.put("fa-cart-plus", String.valueOf((char) 0xf217));
        mapping.put("fa-cc", String.valueOf((char) 0xf20a));
        mapping.put("fa-cc-amex", String.valueOf((char) 0xf1f3));
        mapping.put("fa-cc-diners-club", String.valueOf((char) 0xf24c));
        mapping.put("fa-cc-discover", String.valueOf((char) 0xf1f2));
        mapping.put("fa-cc-jcb", String.valueOf((char) 0xf24b));
        mapping.put("fa-cc-mastercard", String.valueOf((char) 0xf1f1));
        mapping.put("fa-cc-paypal", String.valueOf((char) 0xf1f4));
        mapping.put("fa-cc-stripe", String.valueOf((char) 0xf1f5));
        mapping.put("fa-cc-visa", String.valueOf((char) 0xf1f0));
        mapping.put("fa-certificate", String.valueOf((char) 0xf0a3));
        // fa-chain and fa-link share 0xf0c1, and fa-chain-broken shares 0xf127 with fa-unlink. The
        // broken form is not derived from the base code.
        mapping.put("fa-chain", String.valueOf((char) 0xf0c1));
        mapping.put("fa-chain-broken", String.valueOf((char) 0xf127));
        mapping.put("fa-check", String.valueOf((char) 0xf00c));
        mapping.put("fa-check-circle", String.valueOf((char) 0xf058));
        mapping.put("fa-check-circle-o", String.valueOf((char) 0xf05d));
        mapping.put("fa-check-square", String.valueOf((char) 0xf14a));
        mapping.put("fa-check-square-o", String.valueOf((char) 0xf046));
        mapping.put("fa-chevron-circle-down", String.valueOf((char) 0xf13a));
        mapping.put("fa-chevron-circle-left", String.valueOf((char) 0xf137));
        mapping.put("fa-chevron-circle-right", String.valueOf((char) 0xf138));
        mapping.put("fa-chevron-circle-up", String.valueOf((char) 0xf139));
        mapping.put("fa-chevron-down", String.valueOf((char) 0xf078));
        mapping.put("fa-chevron-left", String.valueOf((char) 0xf053));
        mapping.put("fa-chevron-right", String.valueOf((char) 0xf054));
        mapping.put("fa-chevron-up", String.valueOf((char) 0xf077));
        mapping.put("fa-child", String.valueOf((char) 0xf1ae));
        mapping.put("fa-chrome", String.valueOf((char) 0xf268));
        mapping.put("fa-circle", String.valueOf((char) 0xf111));
        mapping.put("fa-circle-o", String.valueOf((char) 0xf10c));
        mapping.put("fa-circle-o-notch", String.valueOf((char) 0xf1ce));
        mapping.put("fa-circle-thin", String.valueOf((char) 0xf1db));
        mapping.put("fa-clipboard", String.valueOf((char) 0xf0ea));
        mapping.put("fa-clock-o", String.valueOf((char) 0xf017));
        mapping.put("fa-clone", String.valueOf((char) 0xf24d));
        // fa-close, fa-remove and fa-times all store 0xf00d, one of the low codes near the start
        // of the 0xf000 range used throughout the block.
        mapping.put("fa-close", String.valueOf((char) 0xf00d));
        mapping.put("fa-cloud", String.valueOf((char) 0xf0c2));
        mapping.put("fa-cloud-download", String.valueOf((char) 0xf0ed));
        mapping.put("fa-cloud-upload", String.valueOf((char) 0xf0ee));
        // Four keys share 0xf157: fa-cny, fa-jpy, fa-rmb and fa-yen. Any of the four gives an
        // equal one-char string from getIcon.
        mapping.put("fa-cny", String.valueOf((char) 0xf157));
        mapping.put("fa-code", String.valueOf((char) 0xf121));
        mapping.put("fa-code-fork", String.valueOf((char) 0xf126));
        mapping.put("fa-codepen", String.valueOf((char) 0xf1cb));
        mapping.put("fa-codiepie", String.valueOf((char) 0xf284));
        mapping.put("fa-coffee", String.valueOf((char) 0xf0f4));
        // getIcon("fa-gear") and getIcon("fa-cog") both return the one-char string for 0xf013, and
        // fa-cogs and fa-gears both map to 0xf085.
        mapping.put("fa-cog", String.valueOf((char) 0xf013));
        mapping.put("fa-cogs", String.valueOf((char) 0xf085));
        mapping.put("fa-columns", String.valueOf((char) 0xf0db));
        mapping.put("fa-comment", String.valueOf((char) 0xf075));
        mapping.put("fa-comment-o", String.valueOf((char) 0xf0e5));
        mapping.put("fa-commenting", String.valueOf((char) 0xf27a));
        mapping.put("fa-commenting-o", String.valueOf((char) 0xf27b));
        mapping.put("fa-comments", String.valueOf((char) 0xf086));
        mapping.put("fa-comments-o", String.valueOf((char) 0xf0e6));
        mapping.put("fa-compass", String.valueOf((char) 0xf14e));
        mapping.put("fa-compress", String.valueOf((char) 0xf066));
        mapping.put("fa-connectdevelop", String.valueOf((char) 0xf20e));
        mapping.put("fa-contao", String.valueOf((char) 0xf26d));
        mapping.put("fa-copy", String.valueOf((char) 0xf0c5));
        mapping.put("fa-copyright", String.valueOf((char) 0xf1f9));
        mapping.put("fa-creative-commons", String.valueOf((char) 0xf25e));
        mapping.put("fa-credit-card", String.valueOf((char) 0xf09d));
        mapping.put("fa-credit-card-alt", String.valueOf((char) 0xf283));
        mapping.put("fa-crop", String.valueOf((char) 0xf125));
        mapping.put("fa-crosshairs", String.valueOf((char) 0xf05b));
        mapping.put("fa-css3", String.valueOf((char) 0xf13c));
        mapping.put("fa-cube", String.valueOf((char) 0xf1b2));
        mapping.put("fa-cubes", String.valueOf((char) 0xf1b3));
        mapping.put("fa-cut", String.valueOf((char) 0xf0c4));
        mapping.put("fa-cutlery", String.valueOf((char) 0xf0f5));
        mapping.put("fa-dashboard", String.valueOf((char) 0xf0e4));
        mapping.put("fa-dashcube", String.valueOf((char) 0xf210));
        mapping.put("fa-database", String.valueOf((char) 0xf1c0));
        // fa-deaf, fa-deafness and fa-hard-of-hearing all hold 0xf2a4. They are spread through the
        // block by the alphabetical order.
        mapping.put("fa-deaf", String.valueOf((char) 0xf2a4));
        mapping.put("fa-deafness", String.valueOf((char) 0xf2a4));
        mapping.put("fa-dedent", String.valueOf((char) 0xf03b));
        mapping.put("fa-delicious", String.valueOf((char) 0xf1a5));
        mapping.put("fa-desktop", String.valueOf((char) 0xf108));
        mapping.put("fa-deviantart", String.valueOf((char) 0xf1bd));
        mapping.put("fa-diamond", String.valueOf((char) 0xf219));
        mapping.put("fa-digg", String.valueOf((char) 0xf1a6));
        // fa-dollar pairs with fa-usd at 0xf155. Both entries are needed for both names to
        // resolve, because lookups never try a second spelling.
        mapping.put("fa-dollar", String.valueOf((char) 0xf155));
        mapping.put("fa-dot-circle-o", String.valueOf((char) 0xf192));
        mapping.put("fa-download", String.valueOf((char) 0xf019));
        mapping.put("fa-dribbble", String.valueOf((char) 0xf17d));
        mapping.put("fa-dropbox", String.valueOf((char) 0xf16b));
        mapping.put("fa-drupal", String.valueOf((char) 0xf1a9));
        mapping.put("fa-edge", String.valueOf((char) 0xf282));
        mapping.put("fa-edit", String.valueOf((char) 0xf044));
        mapping.put("fa-eject", String.valueOf((char) 0xf052));
        mapping.put("fa-ellipsis-h", String.valueOf((char) 0xf141));
        mapping.put("fa-ellipsis-v", String.valueOf((char) 0xf142));
        mapping.put("fa-empire", String.valueOf((char) 0xf1d1));
        mapping.put("fa-envelope", String.valueOf((char) 0xf0e0));
        mapping.put("fa-envelope-o", String.valueOf((char) 0xf003));
        mapping.put("fa-envelope-square", String.valueOf((char) 0xf199));
        mapping.put("fa-envira", String.valueOf((char) 0xf299));
        mapping.put("fa-eraser", String.valueOf((char) 0xf12d));
        // fa-eur and fa-euro are adjacent keys with the same code, 0xf153. The shorter key sorts
        // first because it is a prefix of the longer one.
        mapping.put("fa-eur", String.valueOf((char) 0xf153));
        mapping.put("fa-euro", String.valueOf((char) 0xf153));
        mapping.put("fa-exchange", String.valueOf((char) 0xf0ec));
        mapping.put("fa-exclamation", String.valueOf((char) 0xf12a));
        mapping.put("fa-exclamation-circle", String.valueOf((char) 0xf06a));
        mapping.put("fa-exclamation-triangle", String.valueOf((char) 0xf071));
        mapping.put("fa-expand", String.valueOf((char) 0xf065));
        mapping.put("fa-expeditedssl", String.valueOf((char) 0xf23e));
        mapping.put("fa-external-link", String.valueOf((char) 0xf08e));
        mapping.put("fa-external-link-square", String.valueOf((char) 0xf14c));
        mapping.put("fa-eye", String.valueOf((char) 0xf06e));
        mapping.put("fa-eye-slash", String.valueOf((char) 0xf070));
        mapping.put("fa-eyedropper", String.valueOf((char) 0xf1fb));
        // fa-fa is an ordinary key like any other. Its value, 0xf2b4, is shared with
        // fa-font-awesome and is the highest literal in the table.
        mapping.put("fa-fa", String.valueOf((char) 0xf2b4));
        mapping.put("fa-facebook", String.valueOf((char) 0xf09a));
        mapping.put("fa-facebook-f", String.valueOf((char) 0xf09a));
        mapping.put("fa-facebook-official", String.valueOf((char) 0xf230));
        mapping.put("fa-facebook-square", String.valueOf((char) 0xf082));
        mapping.put("fa-fast-backward", String.valueOf((char) 0xf049));
        mapping.put("fa-fast-forward", String.valueOf((char) 0xf050));
        mapping.put("fa-fax", String.valueOf((char) 0xf1ac));
        mapping.put("fa-feed", String.valueOf((char) 0xf09e));
        mapping.put("fa-female", String.valueOf((char) 0xf182));
        mapping.put("fa-fighter-jet", String.valueOf((char) 0xf0fb));
        mapping.put("fa-file", String.valueOf((char) 0xf15b));
        mapping.put("fa-file-archive-o", String.valueOf((char) 0xf1c6));
        mapping.put("fa-file-audio-o", String.valueOf((char) 0xf1c7));
        mapping.put("fa-file-code-o", String.valueOf((char) 0xf1c9));
        mapping.put("fa-file-excel-o", String.valueOf((char) 0xf1c3));
        // fa-file-image-o, fa-file-photo-o and fa-file-picture-o all map to 0xf1c5. That is not
        // the code behind fa-image, fa-photo and fa-picture-o (0xf03e), so similar words in two
        // names do not imply a shared value.
        mapping.put("fa-file-image-o", String.valueOf((char) 0xf1c5));
        mapping.put("fa-file-movie-o", String.valueOf((char) 0xf1c8));
        mapping.put("fa-file-o", String.valueOf((char) 0xf016));
        mapping.put("fa-file-pdf-o", String.valueOf((char) 0xf1c1));
        mapping.put("fa-file-photo-o", String.valueOf((char) 0xf1c5));
        mapping.put("fa-file-picture-o", String.valueOf((char) 0xf1c5));
        mapping.put("fa-file-powerpoint-o", String.valueOf((char) 0xf1c4));
        mapping.put("fa-file-sound-o", String.valueOf((char) 0xf1c7));
        mapping.put("fa-file-text", String.valueOf((char) 0xf15c));
        mapping.put("fa-file-text-o", String.valueOf((char) 0xf0f6));
        mapping.put("fa-file-video-o", String.valueOf((char) 0xf1c8));
        mapping.put("fa-file-word-o", String.valueOf((char) 0xf1c2));
        mapping.put("fa-file-zip-o", String.valueOf((char) 0xf1c6));
        mapping.put("fa-files-o", String.valueOf((char) 0xf0c5));
        mapping.put("fa-film", String.valueOf((char) 0xf008));
        mapping.put("fa-filter", String.valueOf((char) 0xf0b0));
        mapping.put("fa-fire", String.valueOf((char) 0xf06d));
        mapping.put("fa-fire-extinguisher", String.valueOf((char) 0xf134));
        mapping.put("fa-firefox", String.valueOf((char) 0xf269));
        mapping.put("fa-first-order", String.valueOf((char) 0xf2b0));
        mapping.put("fa-flag", String.valueOf((char) 0xf024));
        mapping.put("fa-flag-checkered", String.valueOf((char) 0xf11e));
        mapping.put("fa-flag-o", String.valueOf((char) 0xf11d));
        mapping.put("fa-flash", String.valueOf((char) 0xf0e7));
        mapping.put("fa-flask", String.valueOf((char) 0xf0c3));
        mapping.put("fa-flickr", String.valueOf((char) 0xf16e));
        // fa-floppy-o and fa-save share 0xf0c7.
        mapping.put("fa-floppy-o", String.valueOf((char) 0xf0c7));
        mapping.put("fa-folder", String.valueOf((char) 0xf07b));
        mapping.put("fa-folder-o", String.valueOf((char) 0xf114));
        mapping.put("fa-folder-open", String.valueOf((char) 0xf07c));
        mapping.put("fa-folder-open-o", String.valueOf((char) 0xf115));
        mapping.put("fa-font", String.valueOf((char) 0xf031));
        mapping.put("fa-font-awesome", String.valueOf((char) 0xf2b4));
        mapping.put("fa-fonticons", String.valueOf((char) 0xf280));
        mapping.put("fa-fort-awesome", String.valueOf((char) 0xf286));
        mapping.put("fa-forumbee", String.valueOf((char) 0xf211));
        mapping.put("fa-forward", String.valueOf((char) 0xf04e));
        mapping.put("fa-foursquare", String.valueOf((char) 0xf180));
        mapping.put("fa-frown-o", String.valueOf((char) 0xf119));
        mapping.put("fa-futbol-o", String.valueOf((char) 0xf1e3));
        mapping.put("fa-gamepad", String.valueOf((char) 0xf11b));
        mapping.put("fa-gavel", String.valueOf((char) 0xf0e3));
        mapping.put("fa-gbp", String.valueOf((char) 0xf154));
        // Keys are matched whole, never as prefixes. getIcon("fa-ge") returns the 0xf1d1 string
        // shared with fa-empire, while getIcon("fa-g") finds nothing, because HashMap.get compares
        // complete strings.
        mapping.put("fa-ge", String.valueOf((char) 0xf1d1));
        mapping.put("fa-gear", String.valueOf((char) 0xf013));
        mapping.put("fa-gears", String.valueOf((char) 0xf085));
        mapping.put("fa-genderless", String.valueOf((char) 0xf22d));
        mapping.put("fa-get-pocket", String.valueOf((char) 0xf265));
        mapping.put("fa-gg", String.valueOf((char) 0xf260));
        mapping.put("fa-gg-circle", String.valueOf((char) 0xf261));
        mapping.put("fa-gift", String.valueOf((char) 0xf06b));
        mapping.put("fa-git", String.valueOf((char) 0xf1d3));
        mapping.put("fa-git-square", String.valueOf((char) 0xf1d2));
        mapping.put("fa-github", String.valueOf((char) 0xf09b));
        mapping.put("fa-github-alt", String.valueOf((char) 0xf113));
        mapping.put("fa-github-square", String.valueOf((char) 0xf092));
        mapping.put("fa-gitlab", String.valueOf((char) 0xf296));
        mapping.put("fa-gittip", String.valueOf((char) 0xf184));
        mapping.put("fa-glass", String.valueOf((char) 0xf000));
        mapping.put("fa-glide", String.valueOf((char) 0xf2a5));
        mapping.put("fa-glide-g", String.valueOf((char) 0xf2a6));
        mapping.put("fa-globe", String.valueOf((char) 0xf0ac));
        mapping.put("fa-google", String.valueOf((char) 0xf1a0));
        mapping.put("fa-google-plus", String.valueOf((char) 0xf0d5));
        mapping.put("fa-google-plus-circle", String.valueOf((char) 0xf2b3));
        mapping.put("fa-google-plus-official", String.valueOf((char) 0xf2b3));
        mapping.put("fa-google-plus-square", String.valueOf((char) 0xf0d4));
        mapping.put("fa-google-wallet", String.valueOf((char) 0xf1ee));
        mapping.put("fa-graduation-cap", String.valueOf((char) 0xf19d));
        mapping.put("fa-gratipay", String.valueOf((char) 0xf184));
        mapping.put("fa-group", String.valueOf((char) 0xf0c0));
        mapping.put("fa-h-square", String.valueOf((char) 0xf0fd));
        // 0xf1d4 is shared by fa-hacker-news, fa-y-combinator-square and fa-yc-square, while
        // fa-y-combinator and fa-yc use a different code, 0xf23b. A -square name is not a variant
        // of its base here.
        mapping.put("fa-hacker-news", String.valueOf((char) 0xf1d4));
        mapping.put("fa-hand-grab-o", String.valueOf((char) 0xf255));
        mapping.put("fa-hand-lizard-o", String.valueOf((char) 0xf258));
        mapping.put("fa-hand-o-down", String.valueOf((char) 0xf0a7));
        mapping.put("fa-hand-o-left", String.valueOf((char) 0xf0a5));
        mapping.put("fa-hand-o-right", String.valueOf((char) 0xf0a4));
        mapping.put("fa-hand-o-up", String.valueOf((char) 0xf0a6));
        mapping.put("fa-hand-paper-o", String.valueOf((char) 0xf256));
        mapping.put("fa-hand-peace-o", String.valueOf((char) 0xf25b));
        mapping.put("fa-hand-pointer-o", String.valueOf((char) 0xf25a));
        mapping.put("fa-hand-rock-o", String.valueOf((char) 0xf255));
        mapping.put("fa-hand-scissors-o", String.valueOf((char) 0xf257));
        mapping.put("fa-hand-spock-o", String.valueOf((char) 0xf259));
        mapping.put("fa-hand-stop-o", String.valueOf((char) 0xf256));
        mapping.put("fa-hard-of-hearing", String.valueOf((char) 0xf2a4));
        mapping.put("fa-hashtag", String.valueOf((char) 0xf292));
        mapping.put("fa-hdd-o", String.valueOf((char) 0xf0a0));
        mapping.put("fa-header", String.valueOf((char) 0xf1dc));
        mapping.put("fa-headphones", String.valueOf((char) 0xf025));
        mapping.put("fa-heart", String.valueOf((char) 0xf004));
        mapping.put("fa-heart-o", String.valueOf((char) 0xf08a));
        mapping.put("fa-heartbeat", String.valueOf((char) 0xf21e));
        mapping.put("fa-history", String.valueOf((char) 0xf1da));
        mapping.put("fa-home", String.valueOf((char) 0xf015));
        mapping.put("fa-hospital-o", String.valueOf((char) 0xf0f8));
        // fa-hotel reuses 0xf236 from fa-bed.
        mapping.put("fa-hotel", String.valueOf((char) 0xf236));
        mapping.put("fa-hourglass", String.valueOf((char) 0xf254));
        // fa-hourglass-1 through -3 run upward from 0xf251 to 0xf253 and pair with start, half and
        // end. The bare fa-hourglass (0xf254) and fa-hourglass-o (0xf250) match none of them.
        mapping.put("fa-hourglass-1", String.valueOf((char) 0xf251));
        mapping.put("fa-hourglass-2", String.valueOf((char) 0xf252));
        mapping.put("fa-hourglass-3", String.valueOf((char) 0xf253));
        mapping.put("fa-hourglass-end", String.valueOf((char) 0xf253));
        mapping.put("fa-hourglass-half", String.valueOf((char) 0xf252));
        mapping.put("fa-hourglass-o", String.valueOf((char) 0xf250));
        mapping.put("fa-hourglass-start", String.valueOf((char) 0xf251));
        mapping.put("fa-houzz", String.valueOf((char) 0xf27c));
        mapping.put("fa-html5", String.valueOf((char) 0xf13b));
        mapping.put("fa-i-cursor", String.valueOf((char) 0xf246));
        // Three keys, fa-ils, fa-shekel and fa-sheqel, all resolve to 0xf20b.
        mapping.put("fa-ils", String.valueOf((char) 0xf20b));
        mapping.put("fa-image", String.valueOf((char) 0xf03e));
        mapping.put("fa-inbox", String.valueOf((char) 0xf01c));
        mapping.put("fa-indent", String.valueOf((char) 0xf03c));
        mapping.put("fa-industry", String.valueOf((char) 0xf275));
        mapping.put("fa-info", String.valueOf((char) 0xf129));
        mapping.put("fa-info-circle", String.valueOf((char) 0xf05a));
        // fa-inr and fa-rupee share 0xf156.
        mapping.put("fa-inr", String.valueOf((char) 0xf156));
        mapping.put("fa-instagram", String.valueOf((char) 0xf16d));
        mapping.put("fa-institution", String.valueOf((char) 0xf19c));
        mapping.put("fa-internet-explorer", String.valueOf((char) 0xf26b));
        // fa-intersex and fa-transgender share 0xf224, while fa-transgender-alt has its own code,
        // 0xf225.
        mapping.put("fa-intersex", String.valueOf((char) 0xf224));
        mapping.put("fa-ioxhost", String.valueOf((char) 0xf208));
        mapping.put("fa-italic", String.valueOf((char) 0xf033));
        mapping.put("fa-joomla", String.valueOf((char) 0xf1aa));
        mapping.put("fa-jpy", String.valueOf((char) 0xf157));
        mapping.put("fa-jsfiddle", String.valueOf((char) 0xf1cc));
        mapping.put("fa-key", String.valueOf((char) 0xf084));
        mapping.put("fa-keyboard-o", String.valueOf((char) 0xf11c));
        // fa-krw and fa-won share 0xf159.
        mapping.put("fa-krw", String.valueOf((char) 0xf159));
        mapping.put("fa-language", String.valueOf((char) 0xf1ab));
        mapping.put("fa-laptop", String.valueOf((char) 0xf109));
        mapping.put("fa-lastfm", String.valueOf((char) 0xf202));
        mapping.put("fa-lastfm-square", String.valueOf((char) 0xf203));
        mapping.put("fa-leaf", String.valueOf((char) 0xf06c));
        mapping.put("fa-leanpub", String.valueOf((char) 0xf212));
        mapping.put("fa-legal", String.valueOf((char) 0xf0e3));
        mapping.put("fa-lemon-o", String.valueOf((char) 0xf094));
        mapping.put("fa-level-down", String.valueOf((char) 0xf149));
        mapping.put("fa-level-up", String.valueOf((char) 0xf148));
        // fa-life-bouy and fa-life-buoy are kept as separate keys, and fa-life-ring, fa-life-saver
        // and fa-support join them at 0xf1cd. Lookup matches exact strings only, so each spelling
        // resolves only because it has its own line.
        mapping.put("fa-life-bouy", String.valueOf((char) 0xf1cd));
        mapping.put("fa-life-buoy", String.valueOf((char) 0xf1cd));
        mapping.put("fa-life-ring", String.valueOf((char) 0xf1cd));
        mapping.put("fa-life-saver", String.valueOf((char) 0xf1cd));
        mapping.put("fa-lightbulb-o", String.valueOf((char) 0xf0eb));
        mapping.put("fa-line-chart", String.valueOf((char) 0xf201));
        mapping.put("fa-link", String.valueOf((char) 0xf0c1));
        mapping.put("fa-linkedin", String.valueOf((char) 0xf0e1));
        mapping.put("fa-linkedin-square", String.valueOf((char) 0xf08c));
        mapping.put("fa-linux", String.valueOf((char) 0xf17c));
        mapping.put("fa-list", String.valueOf((char) 0xf03a));
        mapping.put("fa-list-alt", String.valueOf((char) 0xf022));
        mapping.put("fa-list-ol", String.valueOf((char) 0xf0cb));
        mapping.put("fa-list-ul", String.valueOf((char) 0xf0ca));
        mapping.put("fa-location-arrow", String.valueOf((char) 0xf124));
        mapping.put("fa-lock", String.valueOf((char) 0xf023));
        mapping.put("fa-long-arrow-down", String.valueOf((char) 0xf175));
        mapping.put("fa-long-arrow-left", String.valueOf((char) 0xf177));
        mapping.put("fa-long-arrow-right", String.valueOf((char) 0xf178));
        mapping.put("fa-long-arrow-up", String.valueOf((char) 0xf176));
        mapping.put("fa-low-vision", String.valueOf((char) 0xf2a8));
        mapping.put("fa-magic", String.valueOf((char) 0xf0d0));
        mapping.put("fa-magnet", String.valueOf((char) 0xf076));
        // The mail- names mirror later keys: fa-mail-forward equals fa-share (0xf064),
        // fa-mail-reply equals fa-reply (0xf112) and fa-mail-reply-all equals fa-reply-all
        // (0xf122).
        mapping.put("fa-mail-forward", String.valueOf((char) 0xf064));
        mapping.put("fa-mail-reply", String.valueOf((char) 0xf112));
        mapping.put("fa-mail-reply-all", String.valueOf((char) 0xf122));
        mapping.put("fa-male", String.valueOf((char) 0xf183));
        mapping.put("fa-map", String.valueOf((char) 0xf279));
        mapping.put("fa-map-marker", String.valueOf((char) 0xf041));
        mapping.put("fa-map-o", String.valueOf((char) 0xf278));
        mapping.put("fa-map-pin", String.valueOf((char) 0xf276));
        mapping.put("fa-map-signs", String.valueOf((char) 0xf277));
        mapping.put("fa-mars", String.valueOf((char) 0xf222));
        mapping.put("fa-mars-double", String.valueOf((char) 0xf227));
        mapping.put("fa-mars-stroke", String.valueOf((char) 0xf229));
        mapping.put("fa-mars-stroke-h", String.valueOf((char) 0xf22b));
        mapping.put("fa-mars-stroke-v", String.valueOf((char) 0xf22a));
        mapping.put("fa-maxcdn", String.valueOf((char) 0xf136));
        mapping.put("fa-meanpath", String.valueOf((char) 0xf20c));
        mapping.put("fa-medium", String.valueOf((char) 0xf23a));
        mapping.put("fa-medkit", String.valueOf((char) 0xf0fa));
        mapping.put("fa-meh-o", String.valueOf((char) 0xf11a));
        mapping.put("fa-mercury", String.valueOf((char) 0xf223));
        mapping.put("fa-microphone", String.valueOf((char) 0xf130));
        mapping.put("fa-microphone-slash", String.valueOf((char) 0xf131));
        mapping.put("fa-minus", String.valueOf((char) 0xf068));
        mapping.put("fa-minus-circle", String.valueOf((char) 0xf056));
        mapping.put("fa-minus-square", String.valueOf((char) 0xf146));
        mapping.put("fa-minus-square-o", String.valueOf((char) 0xf147));
        mapping.put("fa-mixcloud", String.valueOf((char) 0xf289));
        mapping.put("fa-mobile", String.valueOf((char) 0xf10b));
        mapping.put("fa-mobile-phone", String.valueOf((char) 0xf10b));
        mapping.put("fa-modx", String.valueOf((char) 0xf285));
        mapping.put("fa-money", String.valueOf((char) 0xf0d6));
        mapping.put("fa-moon-o", String.valueOf((char) 0xf186));
        mapping.put("fa-mortar-board", String.valueOf((char) 0xf19d));
        mapping.put("fa-motorcycle", String.valueOf((char) 0xf21c));
        mapping.put("fa-mouse-pointer", String.valueOf((char) 0xf245));
        mapping.put("fa-music", String.valueOf((char) 0xf001));
        mapping.put("fa-navicon", String.valueOf((char) 0xf0c9));
        mapping.put("fa-neuter", String.valueOf((char) 0xf22c));
        mapping.put("fa-newspaper-o", String.valueOf((char) 0xf1ea));
        mapping.put("fa-object-group", String.valueOf((char) 0xf247));
        mapping.put("fa-object-ungroup", String.valueOf((char) 0xf248));
        mapping.put("fa-odnoklassniki", String.valueOf((char) 0xf263));
        mapping.put("fa-odnoklassniki-square", String.valueOf((char) 0xf264));
        mapping.put("fa-opencart", String.valueOf((char) 0xf23d));
        mapping.put("fa-openid", String.valueOf((char) 0xf19b));
        mapping.put("fa-opera", String.valueOf((char) 0xf26a));
        mapping.put("fa-optin-monster", String.valueOf((char) 0xf23c));
        mapping.put("fa-outdent", String.valueOf((char) 0xf03b));
        mapping.put("fa-pagelines", String.valueOf((char) 0xf18c));
        mapping.put("fa-paint-brush", String.valueOf((char) 0xf1fc));
        // fa-paper-plane and fa-send share 0xf1d8, and the -o forms of both share 0xf1d9.
        mapping.put("fa-paper-plane", String.valueOf((char) 0xf1d8));
        mapping.put("fa-paper-plane-o", String.valueOf((char) 0xf1d9));
        mapping.put("fa-paperclip", String.valueOf((char) 0xf0c6));
        mapping.put("fa-paragraph", String.valueOf((char) 0xf1dd));
        mapping.put("fa-paste", String.valueOf((char) 0xf0ea));
        mapping.put("fa-pause", String.valueOf((char) 0xf04c));
        mapping.put("fa-pause-circle", String.valueOf((char) 0xf28b));
        mapping.put("fa-pause-circle-o", String.valueOf((char) 0xf28c));
        mapping.put("fa-paw", String.valueOf((char) 0xf1b0));
        mapping.put("fa-paypal", String.valueOf((char) 0xf1ed));
        mapping.put("fa-pencil", String.valueOf((char) 0xf040));
        mapping.put("fa-pencil-square", String.valueOf((char) 0xf14b));
        mapping.put("fa-pencil-square-o", String.valueOf((char) 0xf044));
        mapping.put("fa-percent", String.valueOf((char) 0xf295));
        mapping.put("fa-phone", String.valueOf((char) 0xf095));
        mapping.put("fa-phone-square", String.valueOf((char) 0xf098));
        mapping.put("fa-photo", String.valueOf((char) 0xf03e));
        mapping.put("fa-picture-o", String.valueOf((char) 0xf03e));
        mapping.put("fa-pie-chart", String.valueOf((char) 0xf200));
        mapping.put("fa-pied-piper", String.valueOf((char) 0xf2ae));
        mapping.put("fa-pied-piper-alt", String.valueOf((char) 0xf1a8));
        mapping.put("fa-pied-piper-pp", String.valueOf((char) 0xf1a7));
        mapping.put("fa-pinterest", String.valueOf((char) 0xf0d2));
        mapping.put("fa-pinterest-p", String.valueOf((char) 0xf231));
        mapping.put("fa-pinterest-square", String.valueOf((char) 0xf0d3));
        mapping.put("fa-plane", String.valueOf((char) 0xf072));
        mapping.put("fa-play", String.valueOf((char) 0xf04b));
        mapping.put("fa-play-circle", String.valueOf((char) 0xf144));
        mapping.put("fa-play-circle-o", String.valueOf((char) 0xf01d));
        mapping.put("fa-plug", String.valueOf((char) 0xf1e6));
        mapping.put("fa-plus", String.valueOf((char) 0xf067));
        mapping.put("fa-plus-circle", String.valueOf((char) 0xf055));
        mapping.put("fa-plus-square", String.valueOf((char) 0xf0fe));
        mapping.put("fa-plus-square-o", String.valueOf((char) 0xf196));
        mapping.put("fa-power-off", String.valueOf((char) 0xf011));
        mapping.put("fa-print", String.valueOf((char) 0xf02f));
        mapping.put("fa-product-hunt", String.valueOf((char) 0xf288));
        mapping.put("fa-puzzle-piece", String.valueOf((char) 0xf12e));
        mapping.put("fa-qq", String.valueOf((char) 0xf1d6));
        mapping.put("fa-qrcode", String.valueOf((char) 0xf029));
        mapping.put("fa-question", String.valueOf((char) 0xf128));
        mapping.put("fa-question-circle", String.valueOf((char) 0xf059));
        mapping.put("fa-question-circle-o", String.valueOf((char) 0xf29c));
        mapping.put("fa-quote-left", String.valueOf((char) 0xf10d));
        mapping.put("fa-quote-right", String.valueOf((char) 0xf10e));
        // fa-ra, fa-rebel and fa-resistance all hold 0xf1d0.
        mapping.put("fa-ra", String.valueOf((char) 0xf1d0));
        mapping.put("fa-random", String.valueOf((char) 0xf074));
        mapping.put("fa-rebel", String.valueOf((char) 0xf1d0));
        mapping.put("fa-recycle", String.valueOf((char) 0xf1b8));
        mapping.put("fa-reddit", String.valueOf((char) 0xf1a1));
        mapping.put("fa-reddit-alien", String.valueOf((char) 0xf281));
        mapping.put("fa-reddit-square", String.valueOf((char) 0xf1a2));
        mapping.put("fa-refresh", String.valueOf((char) 0xf021));
        mapping.put("fa-registered", String.valueOf((char) 0xf25d));
        mapping.put("fa-remove", String.valueOf((char) 0xf00d));
        mapping.put("fa-renren", String.valueOf((char) 0xf18b));
        mapping.put("fa-reorder", String.valueOf((char) 0xf0c9));
        // fa-repeat equals fa-rotate-right (0xf01e), and fa-rotate-left equals fa-undo (0xf0e2).
        // The two rotate names are not neighbouring codes.
        mapping.put("fa-repeat", String.valueOf((char) 0xf01e));
        mapping.put("fa-reply", String.valueOf((char) 0xf112));
        mapping.put("fa-reply-all", String.valueOf((char) 0xf122));
        mapping.put("fa-resistance", String.valueOf((char) 0xf1d0));
        mapping.put("fa-retweet", String.valueOf((char) 0xf079));
        mapping.put("fa-rmb", String.valueOf((char) 0xf157));
        mapping.put("fa-road", String.valueOf((char) 0xf018));
        mapping.put("fa-rocket", String.valueOf((char) 0xf135));
        mapping.put("fa-rotate-left", String.valueOf((char) 0xf0e2));
        mapping.put("fa-rotate-right", String.valueOf((char) 0xf01e));
        // fa-rouble, fa-rub and fa-ruble form one group at 0xf158.
        mapping.put("fa-rouble", String.valueOf((char) 0xf158));
        mapping.put("fa-rss", String.valueOf((char) 0xf09e));
        mapping.put("fa-rss-square", String.valueOf((char) 0xf143));
        mapping.put("fa-rub", String.valueOf((char) 0xf158));
        mapping.put("fa-ruble", String.valueOf((char) 0xf158));
        mapping.put("fa-rupee", String.valueOf((char) 0xf156));
        mapping.put("fa-safari", String.valueOf((char) 0xf267));
        mapping.put("fa-save", String.valueOf((char) 0xf0c7));
        mapping.put("fa-scissors", String.valueOf((char) 0xf0c4));
        mapping.put("fa-scribd", String.valueOf((char) 0xf28a));
        mapping.put("fa-search", String.valueOf((char) 0xf002));
        mapping.put("fa-search-minus", String.valueOf((char) 0xf010));
        mapping.put("fa-search-plus", String.valueOf((char) 0xf00e));
        mapping.put("fa-sellsy", String.valueOf((char) 0xf213));
        mapping.put("fa-send", String.valueOf((char) 0xf1d8));
        mapping.put("fa-send-o", String.valueOf((char) 0xf1d9));
        mapping.put("fa-server", String.valueOf((char) 0xf233));
        mapping.put("fa-share", String.valueOf((char) 0xf064));
        mapping.put("fa-share-alt", String.valueOf((char) 0xf1e0));
        mapping.put("fa-share-alt-square", String.valueOf((char) 0xf1e1));
        mapping.put("fa-share-square", String.valueOf((char) 0xf14d));
        mapping.put("fa-share-square-o", String.valueOf((char) 0xf045));
        mapping.put("fa-shekel", String.valueOf((char) 0xf20b));
        mapping.put("fa-sheqel", String.valueOf((char) 0xf20b));
        mapping.put("fa-shield", String.valueOf((char) 0xf132));
        mapping.put("fa-ship", String.valueOf((char) 0xf21a));
        mapping.put("fa-shirtsinbulk", String.valueOf((char) 0xf214));
        mapping.put("fa-shopping-bag", String.valueOf((char) 0xf290));
        mapping.put("fa-shopping-basket", String.valueOf((char) 0xf291));
        mapping.put("fa-shopping-cart", String.valueOf((char) 0xf07a));
        mapping.put("fa-sign-in", String.valueOf((char) 0xf090));
        // fa-sign-language and fa-signing share 0xf2a7.
        mapping.put("fa-sign-language", String.valueOf((char) 0xf2a7));
        mapping.put("fa-sign-out", String.valueOf((char) 0xf08b));
        mapping.put("fa-signal", String.valueOf((char) 0xf012));
        mapping.put("fa-signing", String.valueOf((char) 0xf2a7));
        mapping.put("fa-simplybuilt", String.valueOf((char) 0xf215));
        mapping.put("fa-sitemap", String.valueOf((char) 0xf0e8));
        mapping.put("fa-skyatlas", String.valueOf((char) 0xf216));
        mapping.put("fa-skype", String.valueOf((char) 0xf17e));
        mapping.put("fa-slack", String.valueOf((char) 0xf198));
        mapping.put("fa-sliders", String.valueOf((char) 0xf1de));
        mapping.put("fa-slideshare", String.valueOf((char) 0xf1e7));
        mapping.put("fa-smile-o", String.valueOf((char) 0xf118));
        mapping.put("fa-snapchat", String.valueOf((char) 0xf2ab));
        mapping.put("fa-snapchat-ghost", String.valueOf((char) 0xf2ac));
        mapping.put("fa-snapchat-square", String.valueOf((char) 0xf2ad));
        mapping.put("fa-soccer-ball-o", String.valueOf((char) 0xf1e3));
        // Several sort names are aliases: fa-sort equals fa-unsorted (0xf0dc), fa-sort-asc equals
        // fa-sort-up (0xf0de) and fa-sort-desc equals fa-sort-down (0xf0dd). The alpha, amount and
        // numeric variants each have their own code.
        mapping.put("fa-sort", String.valueOf((char) 0xf0dc));
        mapping.put("fa-sort-alpha-asc", String.valueOf((char) 0xf15d));
        mapping.put("fa-sort-alpha-desc", String.valueOf((char) 0xf15e));
        mapping.put("fa-sort-amount-asc", String.valueOf((char) 0xf160));
        mapping.put("fa-sort-amount-desc", String.valueOf((char) 0xf161));
        mapping.put("fa-sort-asc", String.valueOf((char) 0xf0de));
        mapping.put("fa-sort-desc", String.valueOf((char) 0xf0dd));
        mapping.put("fa-sort-down", String.valueOf((char) 0xf0dd));
        mapping.put("fa-sort-numeric-asc", String.valueOf((char) 0xf162));
        mapping.put("fa-sort-numeric-desc", String.valueOf((char) 0xf163));
        mapping.put("fa-sort-up", String.valueOf((char) 0xf0de));
        mapping.put("fa-soundcloud", String.valueOf((char) 0xf1be));
        mapping.put("fa-space-shuttle", String.valueOf((char) 0xf197));
        mapping.put("fa-spinner", String.valueOf((char) 0xf110));
        mapping.put("fa-spoon", String.valueOf((char) 0xf1b1));
        mapping.put("fa-spotify", String.valueOf((char) 0xf1bc));
        mapping.put("fa-square", String.valueOf((char) 0xf0c8));
        mapping.put("fa-square-o", String.valueOf((char) 0xf096));
        mapping.put("fa-stack-exchange", String.valueOf((char) 0xf18d));
        mapping.put("fa-stack-overflow", String.valueOf((char) 0xf16c));
        mapping.put("fa-star", String.valueOf((char) 0xf005));
        // fa-star-half (0xf089) is not the same as fa-star-half-o (0xf123). The -empty, -full and
        // -o names that follow share 0xf123, so only the bare name differs.
        mapping.put("fa-star-half", String.valueOf((char) 0xf089));
        mapping.put("fa-star-half-empty", String.valueOf((char) 0xf123));
        mapping.put("fa-star-half-full", String.valueOf((char) 0xf123));
        mapping.put("fa-star-half-o", String.valueOf((char) 0xf123));
        mapping.put("fa-star-o", String.valueOf((char) 0xf006));
        mapping.put("fa-steam", String.valueOf((char) 0xf1b6));
        mapping.put("fa-steam-square", String.valueOf((char) 0xf1b7));
        mapping.put("fa-step-backward", String.valueOf((char) 0xf048));
        mapping.put("fa-step-forward", String.valueOf((char) 0xf051));
        mapping.put("fa-stethoscope", String.valueOf((char) 0xf0f1));
        mapping.put("fa-sticky-note", String.valueOf((char) 0xf249));
        mapping.put("fa-sticky-note-o", String.valueOf((char) 0xf24a));
        mapping.put("fa-stop", String.valueOf((char) 0xf04d));
        mapping.put("fa-stop-circle", String.valueOf((char) 0xf28d));
        mapping.put("fa-stop-circle-o", String.valueOf((char) 0xf28e));
        mapping.put("fa-street-view", String.valueOf((char) 0xf21d));
        mapping.put("fa-strikethrough", String.valueOf((char) 0xf0cc));
        mapping.put("fa-stumbleupon", String.valueOf((char) 0xf1a4));
        mapping.put("fa-stumbleupon-circle", String.valueOf((char) 0xf1a3));
        mapping.put("fa-subscript", String.valueOf((char) 0xf12c));
        mapping.put("fa-subway", String.valueOf((char) 0xf239));
        mapping.put("fa-suitcase", String.valueOf((char) 0xf0f2));
        mapping.put("fa-sun-o", String.valueOf((char) 0xf185));
        mapping.put("fa-superscript", String.valueOf((char) 0xf12b));
        mapping.put("fa-support", String.valueOf((char) 0xf1cd));
        mapping.put("fa-table", String.valueOf((char) 0xf0ce));
        mapping.put("fa-tablet", String.valueOf((char) 0xf10a));
        mapping.put("fa-tachometer", String.valueOf((char) 0xf0e4));
        mapping.put("fa-tag", String.valueOf((char) 0xf02b));
        mapping.put("fa-tags", String.valueOf((char) 0xf02c));
        mapping.put("fa-tasks", String.valueOf((char) 0xf0ae));
        mapping.put("fa-taxi", String.valueOf((char) 0xf1ba));
        // fa-television and fa-tv share 0xf26c.
        mapping.put("fa-television", String.valueOf((char) 0xf26c));
        mapping.put("fa-tencent-weibo", String.valueOf((char) 0xf1d5));
        mapping.put("fa-terminal", String.valueOf((char) 0xf120));
        mapping.put("fa-text-height", String.valueOf((char) 0xf034));
        mapping.put("fa-text-width", String.valueOf((char) 0xf035));
        mapping.put("fa-th", String.valueOf((char) 0xf00a));
        mapping.put("fa-th-large", String.valueOf((char) 0xf009));
        mapping.put("fa-th-list", String.valueOf((char) 0xf00b));
        mapping.put("fa-themeisle", String.valueOf((char) 0xf2b2));
        mapping.put("fa-thumb-tack", String.valueOf((char) 0xf08d));
        mapping.put("fa-thumbs-down", String.valueOf((char) 0xf165));
        mapping.put("fa-thumbs-o-down", String.valueOf((char) 0xf088));
        mapping.put("fa-thumbs-o-up", String.valueOf((char) 0xf087));
        mapping.put("fa-thumbs-up", String.valueOf((char) 0xf164));
        mapping.put("fa-ticket", String.valueOf((char) 0xf145));
        mapping.put("fa-times", String.valueOf((char) 0xf00d));
        mapping.put("fa-times-circle", String.valueOf((char) 0xf057));
        mapping.put("fa-times-circle-o", String.valueOf((char) 0xf05c));
        mapping.put("fa-tint", String.valueOf((char) 0xf043));
        mapping.put("fa-toggle-down", String.valueOf((char) 0xf150));
        mapping.put("fa-toggle-left", String.valueOf((char) 0xf191));
        mapping.put("fa-toggle-off", String.valueOf((char) 0xf204));
        mapping.put("fa-toggle-on", String.valueOf((char) 0xf205));
        mapping.put("fa-toggle-right", String.valueOf((char) 0xf152));
        mapping.put("fa-toggle-up", String.valueOf((char) 0xf151));
        mapping.put("fa-trademark", String.valueOf((char) 0xf25c));
        mapping.put("fa-train", String.valueOf((char) 0xf238));
        mapping.put("fa-transgender", String.valueOf((char) 0xf224));
        mapping.put("fa-transgender-alt", String.valueOf((char) 0xf225));
        mapping.put("fa-trash", String.valueOf((char) 0xf1f8));
        mapping.put("fa-trash-o", String.valueOf((char) 0xf014));
        mapping.put("fa-tree", String.valueOf((char) 0xf1bb));
        mapping.put("fa-trello", String.valueOf((char) 0xf181));
        mapping.put("fa-tripadvisor", String.valueOf((char) 0xf262));
        mapping.put("fa-trophy", String.valueOf((char) 0xf091));
        mapping.put("fa-truck", String.valueOf((char) 0xf0d1));
        // fa-try and fa-turkish-lira share 0xf195.
        mapping.put("fa-try", String.valueOf((char) 0xf195));
        mapping.put("fa-tty", String.valueOf((char) 0xf1e4));
        mapping.put("fa-tumblr", String.valueOf((char) 0xf173));
        mapping.put("fa-tumblr-square", String.valueOf((char) 0xf174));
        mapping.put("fa-turkish-lira", String.valueOf((char) 0xf195));
        mapping.put("fa-tv", String.valueOf((char) 0xf26c));
        mapping.put("fa-twitch", String.valueOf((char) 0xf1e8));
        mapping.put("fa-twitter", String.valueOf((char) 0xf099));
        mapping.put("fa-twitter-square", String.valueOf((char) 0xf081));
        mapping.put("fa-umbrella", String.valueOf((char) 0xf0e9));
        mapping.put("fa-underline", String.valueOf((char) 0xf0cd));
        mapping.put("fa-undo", String.valueOf((char) 0xf0e2));
        mapping.put("fa-universal-access", String.valueOf((char) 0xf29a));
        mapping.put("fa-university", String.valueOf((char) 0xf19c));
        mapping.put("fa-unlink", String.valueOf((char) 0xf127));
        mapping.put("fa-unlock", String.valueOf((char) 0xf09c));
        mapping.put("fa-unlock-alt", String.valueOf((char) 0xf13e));
        mapping.put("fa-unsorted", String.valueOf((char) 0xf0dc));
        mapping.put("fa-upload", String.valueOf((char) 0xf093));
        mapping.put("fa-usb", String.valueOf((char) 0xf287));
        mapping.put("fa-usd", String.valueOf((char) 0xf155));
        mapping.put("fa-user", String.valueOf((char) 0xf007));
        mapping.put("fa-user-md", String.valueOf((char) 0xf0f0));
        mapping.put("fa-user-plus", String.valueOf((char) 0xf234));
        mapping.put("fa-user-secret", String.valueOf((char) 0xf21b));
        mapping.put("fa-user-times", String.valueOf((char) 0xf235));
        mapping.put("fa-users", String.valueOf((char) 0xf0c0));
        mapping.put("fa-venus", String.valueOf((char) 0xf221));
        mapping.put("fa-venus-double", String.valueOf((char) 0xf226));
        mapping.put("fa-venus-mars", String.valueOf((char) 0xf228));
        mapping.put("fa-viacoin", String.valueOf((char) 0xf237));
        mapping.put("fa-viadeo", String.valueOf((char) 0xf2a9));
        mapping.put("fa-viadeo-square", String.valueOf((char) 0xf2aa));
        mapping.put("fa-video-camera", String.valueOf((char) 0xf03d));
        mapping.put("fa-vimeo", String.valueOf((char) 0xf27d));
        mapping.put("fa-vimeo-square", String.valueOf((char) 0xf194));
        mapping.put("fa-vine", String.valueOf((char) 0xf1ca));
        mapping.put("fa-vk", String.valueOf((char) 0xf189));
        mapping.put("fa-volume-control-phone", String.valueOf((char) 0xf2a0));
        mapping.put("fa-volume-down", String.valueOf((char) 0xf027));
        mapping.put("fa-volume-off", String.valueOf((char) 0xf026));
        mapping.put("fa-volume-up", String.valueOf((char) 0xf028));
        // fa-warning repeats 0xf071 from fa-exclamation-triangle.
        mapping.put("fa-warning", String.valueOf((char) 0xf071));
        // fa-wechat and fa-weixin share 0xf1d7.
        mapping.put("fa-wechat", String.valueOf((char) 0xf1d7));
        mapping.put("fa-weibo", String.valueOf((char) 0xf18a));
        mapping.put("fa-weixin", String.valueOf((char) 0xf1d7));
        mapping.put("fa-whatsapp", String.valueOf((char) 0xf232));
        mapping.put("fa-wheelchair", String.valueOf((char) 0xf193));
        mapping.put("fa-wheelchair-alt", String.valueOf((char) 0xf29b));
        mapping.put("fa-wifi", String.valueOf((char) 0xf1eb));
        mapping.put("fa-wikipedia-w", String.valueOf((char) 0xf266));
        mapping.put("fa-windows", String.valueOf((char) 0xf17a));
        mapping.put("fa-won", String.valueOf((char) 0xf159));
        mapping.put("fa-wordpress", String.valueOf((char) 0xf19a));
        mapping.put("fa-wpbeginner", String.valueOf((char) 0xf297));
        mapping.put("fa-wpforms", String.valueOf((char) 0xf298));
        mapping.put("fa-wrench", String.valueOf((char) 0xf0ad));
        mapping.put("fa-xing", String.valueOf((char) 0xf168));
        mapping.put("fa-xing-square", String.valueOf((char) 0xf169));
        // fa-y-combinator and fa-yc share 0xf23b.
        mapping.put("fa-y-combinator", String.valueOf((char) 0xf23b));
        mapping.put("fa-y-combinator-square", String.valueOf((char) 0xf1d4));
        mapping.put("fa-yahoo", String.valueOf((char) 0xf19e));
        mapping.put("fa-yc", String.valueOf((char) 0xf23b));
        mapping.put("fa-yc-square", String.valueOf((char) 0xf1d4));
        mapping.put("fa-yelp", String.valueOf((char) 0xf1e9));
        mapping.put("fa-yen", String.valueOf((char) 0xf157));
        mapping.put("fa-yoast", String.valueOf((char) 0xf2b1));
        mapping.put("fa-youtube", String.valueOf((char) 0xf167));
        mapping.put("fa-youtube-play", String.valueOf((char) 0xf16a));
        // The block ends with fa-youtube-square, and class initialization completes after this
        // put. If an exception escaped the block, the JVM would report
        // ExceptionInInitializerError, and later uses of the class would fail with
        // NoClassDefFoundError.
        mapping.put("fa-youtube-square", String.valueOf((char) 0xf166));
    }

    /**
     * Get icon by class name.
     * @param code a Font Awesome class name including the prefix fa-, e.g. fa-gear
     * @return char of the icon or empty string
     */
    public static String getIcon(String code) {
        // mapping.get(code) matches the argument exactly, so "fa-gear" finds 0xf013 while "gear",
        // "FA-GEAR" or " fa-gear" with a leading space miss; no prefixing, case folding or
        // trimming happens. A miss, or a null argument (HashMap allows get(null), and no null key
        // is stored), yields null, which goes to SystemHelper.getNullable with "" as the second
        // argument. The map is only read here, so repeated calls with the same code give equal
        // strings.
        return SystemHelper.getNullable(mapping.get(code), "");
    }
}
