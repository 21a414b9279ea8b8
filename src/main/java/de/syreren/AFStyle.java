/*
 * Holds a node's style as two flattened JSON objects, one for portrait and one for landscape, both
 * keyed by the plain key names. The JSON constructor splits the incoming object: plain keys go
 * into both objects, and keys ending in an orientation suffix go, with the suffix removed, into
 * that orientation's object only. Getters choose one of the two objects by their landscape flag
 * and read a single key from it; merge, setLayout and setContentNavbarDisabled write into both
 * objects through the shared put helper. Parcelling writes the two resolved objects as text,
 * portrait first, and the parcel constructor reads them back in that order without splitting them
 * again.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFFormLayout;
import de.syreren.enums.AFLineBreakMode;
import de.syreren.enums.AFOrientation;
import de.syreren.enums.AFPreviewLayout;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFTabbarLocation;
import de.syreren.net.AFJSONObject;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Style of a node, built from the node's "style" object. Each value is read from the key named
 * like its getter without "get", e.g. getContentBackgroundColor reads "contentBackgroundColor" and
 * getContentColumnsPhone reads "contentColumnsPhone". A plain key sets the value for both
 * orientations; the same key with the suffix "Portrait" or "Landscape" (e.g.
 * "contentBackgroundColorLandscape") sets it for that orientation only and wins over the plain
 * key, as with preview/previewPortrait/previewLandscape of AFNode. Absent values give null.
 */
public class AFStyle implements Parcelable {
    /**
     * Suffixes are matched case-sensitively with endsWith, so a key ending in "portrait" in lower
     * case counts as a plain key.
     */
    private static final String PORTRAIT = "Portrait";
    private static final String LANDSCAPE = "Landscape";

    /* Values for portrait and for landscape, each under the plain key. */
    private AFJSONObject portrait = parse("{}");
    /**
     * Both begin as empty objects; the JSON constructor fills them, while the parcel constructor
     * replaces them outright.
     */
    private AFJSONObject landscape = parse("{}");

    /**
     * Empty style; every getter gives null.
     */
    public AFStyle() {
    }

    /**
     * Example: {"contentBackgroundColor":"red","contentBackgroundColorLandscape":"blue"} gives
     * portrait contentBackgroundColor=red and landscape contentBackgroundColor=blue; a lone
     * "previewFontPortrait" sets previewFont in portrait only and leaves landscape without it.
     */
    public AFStyle(AFJSONObject json) {
        // Plain keys first, so the orientation keys override them whatever the key order.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Any key ending in a suffix is skipped in this pass, even the bare key "Portrait",
            // which the second pass then stores under the empty key.
            if (!key.endsWith(PORTRAIT) && !key.endsWith(LANDSCAPE)) {
                put(this.portrait, key, json.opt(key));
                put(this.landscape, key, json.opt(key));
            }
        }
        // A fresh iterator, because the first pass has used up the previous one.
        keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.endsWith(PORTRAIT)) {
                // The suffix is cut off by its length: "contentRowsPhonePortrait" has 24
                // characters, minus 8 leaves "contentRowsPhone".
                put(this.portrait, key.substring(0, key.length() - PORTRAIT.length()), json.opt(key));
            } else if (key.endsWith(LANDSCAPE)) {
                // Same cut for landscape, where the suffix is 9 characters long.
                put(this.landscape, key.substring(0, key.length() - LANDSCAPE.length()), json.opt(key));
            }
        }
    }

    /**
     * Reads the two texts in the order writeToParcel wrote them; the suffix split is not redone,
     * because the texts already hold values resolved per orientation.
     */
    public AFStyle(Parcel parcel) {
        this.portrait = parse(parcel.readString());
        this.landscape = parse(parcel.readString());
    }

    /**
     * Takes over every value set in other, per orientation; values other does not set stay.
     */
    public void merge(AFStyle other) {
        // Only keys present in other are touched, separately per orientation. Example: this
        // portrait {a:1, b:2} merged with other portrait {b:3} becomes {a:1, b:3}, and this
        // landscape keeps its own b when other's landscape has no b.
        Iterator<String> keys = other.portrait.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // other is only read and never changed.
            put(this.portrait, key, other.portrait.opt(key));
        }
        keys = other.landscape.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(this.landscape, key, other.landscape.opt(key));
        }
    }

    /**
     * Sets the content layout (contentLayoutNameDefault) for both orientations.
     */
    public void setLayout(String layout) {
        // A null layout removes the key from both objects, since org.json's put drops a key when
        // given null.
        put(this.portrait, "contentLayoutNameDefault", layout);
        put(this.landscape, "contentLayoutNameDefault", layout);
    }

    public void setContentNavbarDisabled(boolean disabled) {
        // Stored as a boolean in both objects, so getContentNavbarDisabled gives the same value
        // for either flag.
        put(this.portrait, "contentNavbarDisabled", disabled);
        put(this.landscape, "contentNavbarDisabled", disabled);
    }

    private AFJSONObject values(boolean landscape) {
        // false selects the portrait object.
        return landscape ? this.landscape : this.portrait;
    }

    /**
     * A JSONException from put is dropped, leaving that key as it was.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Malformed text gives null instead of an exception.
     */
    private static AFJSONObject parse(String json) {
        try {
            return new AFJSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    // Content

    public String getContentBackgroundColor(boolean landscape) { return values(landscape).getString("contentBackgroundColor"); }
    /**
     * Every getter of this kind reads exactly one key from the object chosen by values(landscape);
     * there is no fallback from one orientation to the other.
     */
    public String getContentBackgroundImage(boolean landscape) { return values(landscape).getString("contentBackgroundImage"); }
    /**
     * Column weightings are read as text, not as numbers; how the text is split is left to the
     * caller.
     */
    public String getContentColumnWeightingsDefault(boolean landscape) { return values(landscape).getString("contentColumnWeightingsDefault"); }
    public String getContentColumnWeightingsPhone(boolean landscape) { return values(landscape).getString("contentColumnWeightingsPhone"); }
    public String getContentColumnWeightingsTab10(boolean landscape) { return values(landscape).getString("contentColumnWeightingsTab10"); }
    public String getContentColumnWeightingsTab7(boolean landscape) { return values(landscape).getString("contentColumnWeightingsTab7"); }
    /**
     * Default, Phone, Tab10 and Tab7 are four separate keys read independently; any fallback from
     * a device variant to Default is up to the caller.
     */
    public Integer getContentColumnsDefault(boolean landscape) { return values(landscape).getIntO("contentColumnsDefault"); }
    public Integer getContentColumnsPhone(boolean landscape) { return values(landscape).getIntO("contentColumnsPhone"); }
    public Integer getContentColumnsTab10(boolean landscape) { return values(landscape).getIntO("contentColumnsTab10"); }
    public Integer getContentColumnsTab7(boolean landscape) { return values(landscape).getIntO("contentColumnsTab7"); }
    public Boolean getContentDisplayPagingIndicator(boolean landscape) { return values(landscape).getBooleanO("contentDisplayPagingIndicator"); }
    public String getContentLayoutNameDefault(boolean landscape) { return values(landscape).getString("contentLayoutNameDefault"); }
    public String getContentLayoutNamePhone(boolean landscape) { return values(landscape).getString("contentLayoutNamePhone"); }
    public String getContentLayoutNameTab10(boolean landscape) { return values(landscape).getString("contentLayoutNameTab10"); }
    public String getContentLayoutNameTab7(boolean landscape) { return values(landscape).getString("contentLayoutNameTab7"); }
    /**
     * Colors are returned as the stored text, with no parsing here.
     */
    public String getContentLoadingSpinnerColor(boolean landscape) { return values(landscape).getString("contentLoadingSpinnerColor"); }
    /**
     * Margins are read as Double, unlike the Integer column and row counts, so fractional values
     * pass through unchanged.
     */
    public Double getContentMarginBottomDefault(boolean landscape) { return values(landscape).getDoubleO("contentMarginBottomDefault"); }
    public Double getContentMarginBottomPhone(boolean landscape) { return values(landscape).getDoubleO("contentMarginBottomPhone"); }
    public Double getContentMarginBottomTab10(boolean landscape) { return values(landscape).getDoubleO("contentMarginBottomTab10"); }
    public Double getContentMarginBottomTab7(boolean landscape) { return values(landscape).getDoubleO("contentMarginBottomTab7"); }
    public Double getContentMarginLeftDefault(boolean landscape) { return values(landscape).getDoubleO("contentMarginLeftDefault"); }
    public Double getContentMarginLeftPhone(boolean landscape) { return values(landscape).getDoubleO("contentMarginLeftPhone"); }
    public Double getContentMarginLeftTab10(boolean landscape) { return values(landscape).getDoubleO("contentMarginLeftTab10"); }
    public Double getContentMarginLeftTab7(boolean landscape) { return values(landscape).getDoubleO("contentMarginLeftTab7"); }
    public Double getContentMarginRightDefault(boolean landscape) { return values(landscape).getDoubleO("contentMarginRightDefault"); }
    public Double getContentMarginRightPhone(boolean landscape) { return values(landscape).getDoubleO("contentMarginRightPhone"); }
    public Double getContentMarginRightTab10(boolean landscape) { return values(landscape).getDoubleO("contentMarginRightTab10"); }
    public Double getContentMarginRightTab7(boolean landscape) { return values(landscape).getDoubleO("contentMarginRightTab7"); }
    public Double getContentMarginTopDefault(boolean landscape) { return values(landscape).getDoubleO("contentMarginTopDefault"); }
    public Double getContentMarginTopPhone(boolean landscape) { return values(landscape).getDoubleO("contentMarginTopPhone"); }
    public Double getContentMarginTopTab10(boolean landscape) { return values(landscape).getDoubleO("contentMarginTopTab10"); }
    public Double getContentMarginTopTab7(boolean landscape) { return values(landscape).getDoubleO("contentMarginTopTab7"); }
    /**
     * Menu widths are kept as text rather than as a number.
     */
    public String getContentMenuWidthDefault(boolean landscape) { return values(landscape).getString("contentMenuWidthDefault"); }
    public String getContentMenuWidthPhone(boolean landscape) { return values(landscape).getString("contentMenuWidthPhone"); }
    public String getContentMenuWidthTab10(boolean landscape) { return values(landscape).getString("contentMenuWidthTab10"); }
    public String getContentMenuWidthTab7(boolean landscape) { return values(landscape).getString("contentMenuWidthTab7"); }
    public String getContentNavbarBackgroundColor(boolean landscape) { return values(landscape).getString("contentNavbarBackgroundColor"); }
    public String getContentNavbarBackgroundImage(boolean landscape) { return values(landscape).getString("contentNavbarBackgroundImage"); }
    /**
     * The scale type is converted from the stored value on each call; nothing is cached.
     */
    public AFScaleType getContentNavbarBackgroundImageScaleType(boolean landscape) { return values(landscape).getAFScaleType("contentNavbarBackgroundImageScaleType"); }
    /**
     * Also written by setContentNavbarDisabled, which sets the same value in both orientations.
     */
    public Boolean getContentNavbarDisabled(boolean landscape) { return values(landscape).getBooleanO("contentNavbarDisabled"); }
    public String getContentNavbarFont(boolean landscape) { return values(landscape).getString("contentNavbarFont"); }
    /**
     * Navbar font sizes are read as Double, while the preview font sizes further down are read as
     * Integer.
     */
    public Double getContentNavbarFontSizesDefault(boolean landscape) { return values(landscape).getDoubleO("contentNavbarFontSizesDefault"); }
    public Double getContentNavbarFontSizesPhone(boolean landscape) { return values(landscape).getDoubleO("contentNavbarFontSizesPhone"); }
    public Double getContentNavbarFontSizesTab10(boolean landscape) { return values(landscape).getDoubleO("contentNavbarFontSizesTab10"); }
    public Double getContentNavbarFontSizesTab7(boolean landscape) { return values(landscape).getDoubleO("contentNavbarFontSizesTab7"); }
    public String getContentNavbarForegroundColor(boolean landscape) { return values(landscape).getString("contentNavbarForegroundColor"); }
    /**
     * Navbar heights are read as Integer, one key per device variant.
     */
    public Integer getContentNavbarHeightsDefault(boolean landscape) { return values(landscape).getIntO("contentNavbarHeightsDefault"); }
    public Integer getContentNavbarHeightsPhone(boolean landscape) { return values(landscape).getIntO("contentNavbarHeightsPhone"); }
    public Integer getContentNavbarHeightsTab10(boolean landscape) { return values(landscape).getIntO("contentNavbarHeightsTab10"); }
    public Integer getContentNavbarHeightsTab7(boolean landscape) { return values(landscape).getIntO("contentNavbarHeightsTab7"); }
    public String getContentNavbarImage(boolean landscape) { return values(landscape).getString("contentNavbarImage"); }
    public Boolean getContentNavbarPreferText(boolean landscape) { return values(landscape).getBooleanO("contentNavbarPreferText"); }
    /**
     * The orientation getters take no flag and always read the portrait object, which holds plain
     * keys and "Portrait"-suffixed ones; a "Landscape"-suffixed orientation key lands in the
     * landscape object and is never read.
     */
    public AFOrientation getContentOrientationDefault() { return portrait.getAFOrientation("contentOrientationDefault"); }
    public AFOrientation getContentOrientationPhone() { return portrait.getAFOrientation("contentOrientationPhone"); }
    public AFOrientation getContentOrientationTab10() { return portrait.getAFOrientation("contentOrientationTab10"); }
    public AFOrientation getContentOrientationTab7() { return portrait.getAFOrientation("contentOrientationTab7"); }
    public String getContentPagingDotColor(boolean landscape) { return values(landscape).getString("contentPagingDotColor"); }
    public String getContentPagingDotHighlightColor(boolean landscape) { return values(landscape).getString("contentPagingDotHighlightColor"); }
    /**
     * Row counts are Integer, like the column counts above.
     */
    public Integer getContentRowsDefault(boolean landscape) { return values(landscape).getIntO("contentRowsDefault"); }
    public Integer getContentRowsPhone(boolean landscape) { return values(landscape).getIntO("contentRowsPhone"); }
    public Integer getContentRowsTab10(boolean landscape) { return values(landscape).getIntO("contentRowsTab10"); }
    public Integer getContentRowsTab7(boolean landscape) { return values(landscape).getIntO("contentRowsTab7"); }
    public AFScaleType getContentScaleType(boolean landscape) { return values(landscape).getAFScaleType("contentScaleType"); }
    public String getContentSplashScreenImage(boolean landscape) { return values(landscape).getString("contentSplashScreenImage"); }
    public String getContentTabbarBackgroundColor(boolean landscape) { return values(landscape).getString("contentTabbarBackgroundColor"); }
    /**
     * The active and inactive tab bar images each have their own scale type key, read separately.
     */
    public String getContentTabbarBackgroundImageActive(boolean landscape) { return values(landscape).getString("contentTabbarBackgroundImageActive"); }
    public AFScaleType getContentTabbarBackgroundImageActiveScaleType(boolean landscape) { return values(landscape).getAFScaleType("contentTabbarBackgroundImageActiveScaleType"); }
    public String getContentTabbarBackgroundImageInactive(boolean landscape) { return values(landscape).getString("contentTabbarBackgroundImageInactive"); }
    public AFScaleType getContentTabbarBackgroundImageInactiveScaleType(boolean landscape) { return values(landscape).getAFScaleType("contentTabbarBackgroundImageInactiveScaleType"); }
    public String getContentTabbarForegroundColor(boolean landscape) { return values(landscape).getString("contentTabbarForegroundColor"); }
    public Integer getContentTabbarHeightsDefault(boolean landscape) { return values(landscape).getIntO("contentTabbarHeightsDefault"); }
    public Integer getContentTabbarHeightsPhone(boolean landscape) { return values(landscape).getIntO("contentTabbarHeightsPhone"); }
    public Integer getContentTabbarHeightsTab10(boolean landscape) { return values(landscape).getIntO("contentTabbarHeightsTab10"); }
    public Integer getContentTabbarHeightsTab7(boolean landscape) { return values(landscape).getIntO("contentTabbarHeightsTab7"); }
    public String getContentTabbarHighlightColor(boolean landscape) { return values(landscape).getString("contentTabbarHighlightColor"); }
    /**
     * The tab bar location is converted from the stored value on each call, like the scale types.
     */
    public AFTabbarLocation getContentTabbarLocation(boolean landscape) { return values(landscape).getAFTabbarLocation("contentTabbarLocation"); }
    /**
     * Tile margins follow the same layout as the content margins: four sides, each with four
     * device variants, all read as Double.
     */
    public Double getContentTileMarginBottomDefault(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginBottomDefault"); }
    public Double getContentTileMarginBottomPhone(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginBottomPhone"); }
    public Double getContentTileMarginBottomTab10(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginBottomTab10"); }
    public Double getContentTileMarginBottomTab7(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginBottomTab7"); }
    public Double getContentTileMarginLeftDefault(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginLeftDefault"); }
    public Double getContentTileMarginLeftPhone(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginLeftPhone"); }
    public Double getContentTileMarginLeftTab10(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginLeftTab10"); }
    public Double getContentTileMarginLeftTab7(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginLeftTab7"); }
    public Double getContentTileMarginRightDefault(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginRightDefault"); }
    public Double getContentTileMarginRightPhone(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginRightPhone"); }
    public Double getContentTileMarginRightTab10(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginRightTab10"); }
    public Double getContentTileMarginRightTab7(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginRightTab7"); }
    public Double getContentTileMarginTopDefault(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginTopDefault"); }
    public Double getContentTileMarginTopPhone(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginTopPhone"); }
    public Double getContentTileMarginTopTab10(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginTopTab10"); }
    public Double getContentTileMarginTopTab7(boolean landscape) { return values(landscape).getDoubleO("contentTileMarginTopTab7"); }
    /**
     * Tile spacing also has four device variants and is read as Double.
     */
    public Double getContentTileSpacingDefault(boolean landscape) { return values(landscape).getDoubleO("contentTileSpacingDefault"); }
    public Double getContentTileSpacingPhone(boolean landscape) { return values(landscape).getDoubleO("contentTileSpacingPhone"); }
    public Double getContentTileSpacingTab10(boolean landscape) { return values(landscape).getDoubleO("contentTileSpacingTab10"); }
    public Double getContentTileSpacingTab7(boolean landscape) { return values(landscape).getDoubleO("contentTileSpacingTab7"); }

    // Preview

    public String getPreviewActionLabelForegroundColor(boolean landscape) { return values(landscape).getString("previewActionLabelForegroundColor"); }
    public String getPreviewActionLabelText(boolean landscape) { return values(landscape).getString("previewActionLabelText"); }
    /**
     * Aspect ratios are read as Double, one key per device variant.
     */
    public Double getPreviewAspectRatiosDefault(boolean landscape) { return values(landscape).getDoubleO("previewAspectRatiosDefault"); }
    public Double getPreviewAspectRatiosPhone(boolean landscape) { return values(landscape).getDoubleO("previewAspectRatiosPhone"); }
    public Double getPreviewAspectRatiosTab10(boolean landscape) { return values(landscape).getDoubleO("previewAspectRatiosTab10"); }
    public Double getPreviewAspectRatiosTab7(boolean landscape) { return values(landscape).getDoubleO("previewAspectRatiosTab7"); }
    public String getPreviewBackgroundColor(boolean landscape) { return values(landscape).getString("previewBackgroundColor"); }
    public String getPreviewBackgroundImage(boolean landscape) { return values(landscape).getString("previewBackgroundImage"); }
    public AFScaleType getPreviewBackgroundImageScaleType(boolean landscape) { return values(landscape).getAFScaleType("previewBackgroundImageScaleType"); }
    public String getPreviewBadgeBackgroundColor(boolean landscape) { return values(landscape).getString("previewBadgeBackgroundColor"); }
    public String getPreviewBadgeFont(boolean landscape) { return values(landscape).getString("previewBadgeFont"); }
    /**
     * Badge font sizes are read as Integer, like the other preview font sizes.
     */
    public Integer getPreviewBadgeFontSizesDefault(boolean landscape) { return values(landscape).getIntO("previewBadgeFontSizesDefault"); }
    public Integer getPreviewBadgeFontSizesPhone(boolean landscape) { return values(landscape).getIntO("previewBadgeFontSizesPhone"); }
    public Integer getPreviewBadgeFontSizesTab10(boolean landscape) { return values(landscape).getIntO("previewBadgeFontSizesTab10"); }
    public Integer getPreviewBadgeFontSizesTab7(boolean landscape) { return values(landscape).getIntO("previewBadgeFontSizesTab7"); }
    public String getPreviewBadgeForegroundColor(boolean landscape) { return values(landscape).getString("previewBadgeForegroundColor"); }
    public String getPreviewBadgeFrameColor(boolean landscape) { return values(landscape).getString("previewBadgeFrameColor"); }
    public Boolean getPreviewBadgeFrameVisible(boolean landscape) { return values(landscape).getBooleanO("previewBadgeFrameVisible"); }
    /**
     * Badge padding has one key per axis and no device variants.
     */
    public Integer getPreviewBadgePaddingX(boolean landscape) { return values(landscape).getIntO("previewBadgePaddingX"); }
    public Integer getPreviewBadgePaddingY(boolean landscape) { return values(landscape).getIntO("previewBadgePaddingY"); }
    public AFScaleType getPreviewBadgeScaleType(boolean landscape) { return values(landscape).getAFScaleType("previewBadgeScaleType"); }
    /**
     * Column spans are Integer, one key per device variant; the row spans further down follow the
     * same scheme.
     */
    public Integer getPreviewColSpansDefault(boolean landscape) { return values(landscape).getIntO("previewColSpansDefault"); }
    public Integer getPreviewColSpansPhone(boolean landscape) { return values(landscape).getIntO("previewColSpansPhone"); }
    public Integer getPreviewColSpansTab10(boolean landscape) { return values(landscape).getIntO("previewColSpansTab10"); }
    public Integer getPreviewColSpansTab7(boolean landscape) { return values(landscape).getIntO("previewColSpansTab7"); }
    /**
     * Reads the portrait object only; the has check gives null for an absent key before
     * getMapStringString runs, and a "Landscape"-suffixed variant of this key is never read.
     */
    public Map<String, String> getPreviewDefaultFormImages() { return portrait.has("previewDefaultFormImages") ? portrait.getMapStringString("previewDefaultFormImages") : null; }
    public String getPreviewFont(boolean landscape) { return values(landscape).getString("previewFont"); }
    public Integer getPreviewFontSizesDefault(boolean landscape) { return values(landscape).getIntO("previewFontSizesDefault"); }
    public Integer getPreviewFontSizesPhone(boolean landscape) { return values(landscape).getIntO("previewFontSizesPhone"); }
    public Integer getPreviewFontSizesTab10(boolean landscape) { return values(landscape).getIntO("previewFontSizesTab10"); }
    public Integer getPreviewFontSizesTab7(boolean landscape) { return values(landscape).getIntO("previewFontSizesTab7"); }
    public String getPreviewForegroundColor(boolean landscape) { return values(landscape).getString("previewForegroundColor"); }
    /**
     * Form layouts come in four device variants, each converted from its own key on every call.
     */
    public AFFormLayout getPreviewFormLayoutDefault(boolean landscape) { return values(landscape).getAFFormLayout("previewFormLayoutDefault"); }
    public AFFormLayout getPreviewFormLayoutPhone(boolean landscape) { return values(landscape).getAFFormLayout("previewFormLayoutPhone"); }
    public AFFormLayout getPreviewFormLayoutTab10(boolean landscape) { return values(landscape).getAFFormLayout("previewFormLayoutTab10"); }
    public AFFormLayout getPreviewFormLayoutTab7(boolean landscape) { return values(landscape).getAFFormLayout("previewFormLayoutTab7"); }
    public Boolean getPreviewHideFooter(boolean landscape) { return values(landscape).getBooleanO("previewHideFooter"); }
    public Boolean getPreviewHideTitle(boolean landscape) { return values(landscape).getBooleanO("previewHideTitle"); }
    /**
     * The preview layout is a single key with no device variants, while the preview layout names
     * below have four.
     */
    public AFPreviewLayout getPreviewLayout(boolean landscape) { return values(landscape).getAFPreviewLayout("previewLayout"); }
    public String getPreviewLayoutNameDefault(boolean landscape) { return values(landscape).getString("previewLayoutNameDefault"); }
    public String getPreviewLayoutNamePhone(boolean landscape) { return values(landscape).getString("previewLayoutNamePhone"); }
    public String getPreviewLayoutNameTab10(boolean landscape) { return values(landscape).getString("previewLayoutNameTab10"); }
    public String getPreviewLayoutNameTab7(boolean landscape) { return values(landscape).getString("previewLayoutNameTab7"); }
    /**
     * The line break mode is converted on each call; the subtitle and title line break modes
     * further down use their own keys.
     */
    public AFLineBreakMode getPreviewLineBreakMode(boolean landscape) { return values(landscape).getAFLineBreakMode("previewLineBreakMode"); }
    public Integer getPreviewRowSpansDefault(boolean landscape) { return values(landscape).getIntO("previewRowSpansDefault"); }
    public Integer getPreviewRowSpansPhone(boolean landscape) { return values(landscape).getIntO("previewRowSpansPhone"); }
    public Integer getPreviewRowSpansTab10(boolean landscape) { return values(landscape).getIntO("previewRowSpansTab10"); }
    public Integer getPreviewRowSpansTab7(boolean landscape) { return values(landscape).getIntO("previewRowSpansTab7"); }
    public AFScaleType getPreviewScaleType(boolean landscape) { return values(landscape).getAFScaleType("previewScaleType"); }
    public String getPreviewSubtitleBackgroundColor(boolean landscape) { return values(landscape).getString("previewSubtitleBackgroundColor"); }
    public String getPreviewSubtitleFont(boolean landscape) { return values(landscape).getString("previewSubtitleFont"); }
    public Integer getPreviewSubtitleFontSizesDefault(boolean landscape) { return values(landscape).getIntO("previewSubtitleFontSizesDefault"); }
    public Integer getPreviewSubtitleFontSizesPhone(boolean landscape) { return values(landscape).getIntO("previewSubtitleFontSizesPhone"); }
    public Integer getPreviewSubtitleFontSizesTab10(boolean landscape) { return values(landscape).getIntO("previewSubtitleFontSizesTab10"); }
    public Integer getPreviewSubtitleFontSizesTab7(boolean landscape) { return values(landscape).getIntO("previewSubtitleFontSizesTab7"); }
    public String getPreviewSubtitleForegroundColor(boolean landscape) { return values(landscape).getString("previewSubtitleForegroundColor"); }
    public AFLineBreakMode getPreviewSubtitleLineBreakMode(boolean landscape) { return values(landscape).getAFLineBreakMode("previewSubtitleLineBreakMode"); }
    public AFScaleType getPreviewSubtitleScaleType(boolean landscape) { return values(landscape).getAFScaleType("previewSubtitleScaleType"); }
    public String getPreviewTitleBackgroundColor(boolean landscape) { return values(landscape).getString("previewTitleBackgroundColor"); }
    public String getPreviewTitleFont(boolean landscape) { return values(landscape).getString("previewTitleFont"); }
    /**
     * Title font sizes are Integer, one key per device variant, like the subtitle font sizes
     * above.
     */
    public Integer getPreviewTitleFontSizesDefault(boolean landscape) { return values(landscape).getIntO("previewTitleFontSizesDefault"); }
    public Integer getPreviewTitleFontSizesPhone(boolean landscape) { return values(landscape).getIntO("previewTitleFontSizesPhone"); }
    public Integer getPreviewTitleFontSizesTab10(boolean landscape) { return values(landscape).getIntO("previewTitleFontSizesTab10"); }
    public Integer getPreviewTitleFontSizesTab7(boolean landscape) { return values(landscape).getIntO("previewTitleFontSizesTab7"); }
    public String getPreviewTitleForegroundColor(boolean landscape) { return values(landscape).getString("previewTitleForegroundColor"); }
    public AFLineBreakMode getPreviewTitleLineBreakMode(boolean landscape) { return values(landscape).getAFLineBreakMode("previewTitleLineBreakMode"); }
    /**
     * Last of the per-orientation getters; it reads its key like all the others, with no fallback.
     */
    public AFScaleType getPreviewTitleScaleType(boolean landscape) { return values(landscape).getAFScaleType("previewTitleScaleType"); }

    // Parcelable methods

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Portrait is written first and landscape second; the parcel constructor depends on this
        // order.
        parcel.writeString(this.portrait.toString());
        parcel.writeString(this.landscape.toString());
    }

    /**
     * Raw Creator that Android uses to rebuild instances through the parcel constructor.
     */
    public static final Creator CREATOR
            = new Creator() {

        public AFStyle createFromParcel(Parcel in) {
            return new AFStyle(in);
        }

        // Array of the requested size with every slot null, for the parcel machinery to fill.
        public AFStyle[] newArray(int size) {
            return new AFStyle[size];
        }
    };
}
