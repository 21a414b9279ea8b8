/*
 * Resolves per-device style values from an AFStyle and applies layout, text and image settings to
 * Android views. Each resolver reads the R.string.type resource. When that resource is "phone",
 * "tab7" or "tab10" and the style has a non-null entry for that device class and orientation flag,
 * it returns that entry; otherwise it falls back to the Default getter. Other helpers turn
 * AFScaleType, AFLineBreakMode and AFTextAlign into RelativeLayout rules, TextView gravity, line
 * counts and ellipsizing. setImageWithCallback fetches a bitmap through the backend's image
 * manager and posts view changes to the UI thread. getChildUrls gathers url targets from
 * node-changing actions, and getStandardReloadMode caches the resource-configured reload mode in a
 * static field.
 */
package de.syreren.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.syreren.AFEvent;
import de.syreren.AFStyle;
import de.syreren.Action;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.R;
import de.syreren.enums.AFFormLayout;
import de.syreren.enums.AFLineBreakMode;
import de.syreren.enums.AFOrientation;
import de.syreren.enums.AFReloadMode;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFTextAlign;
import de.syreren.events.RedirectHandler;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the one piece of shared state is the cached standard reload mode at the end
 * of the class.
 */
public class StyleHelper {

    /**
     * The device type string picks which override is tried; only the getter for that type is
     * consulted before the Default one. Example: type "tab7" with a null Tab7 value skips the
     * tab10 check because the type differs, and returns getContentColumnsDefault, which may itself
     * be null since it is returned unchecked.
     */
    static Integer getContentColumns(Context ctx, AFStyle style,
             boolean isLandscape) {
        // The resource is re-read on every call. A string other than the three known types means
        // only the Default value is ever used.
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentColumnsPhone(isLandscape) != null)
            return style.getContentColumnsPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentColumnsTab7(isLandscape) != null)
            return style.getContentColumnsTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentColumnsTab10(isLandscape) != null)
            return style.getContentColumnsTab10(isLandscape);
        return style.getContentColumnsDefault(isLandscape);
    }

    /**
     * The weightings come back as the raw style string; parsing it is left to the caller. The
     * fallback order is the same as for the column count.
     */
    static String getContentColumnWeightings(Context ctx, AFStyle style,
                                             boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentColumnWeightingsPhone(isLandscape) != null)
            return style.getContentColumnWeightingsPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentColumnWeightingsTab7(isLandscape) != null)
            return style.getContentColumnWeightingsTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentColumnWeightingsTab10(isLandscape) != null)
            return style.getContentColumnWeightingsTab10(isLandscape);
        return style.getContentColumnWeightingsDefault(isLandscape);
    }

    /**
     * Row count per device class, with null device entries falling through to the Default entry.
     */
    static Integer getContentRows(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentRowsPhone(isLandscape) != null)
            return style.getContentRowsPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentRowsTab7(isLandscape) != null)
            return style.getContentRowsTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentRowsTab10(isLandscape) != null)
            return style.getContentRowsTab10(isLandscape);
        return style.getContentRowsDefault(isLandscape);
    }

    /**
     * Returns the aspect ratio as a boxed Double, so a null Default reaches the caller as null.
     */
    public static Double getPreviewAspectRatios(Context ctx, AFStyle style,
             boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewAspectRatiosPhone(isLandscape) != null)
            return style.getPreviewAspectRatiosPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewAspectRatiosTab7(isLandscape) != null)
            return style.getPreviewAspectRatiosTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewAspectRatiosTab10(isLandscape) != null)
            return style.getPreviewAspectRatiosTab10(isLandscape);
        return style.getPreviewAspectRatiosDefault(isLandscape);
    }

    /**
     * Column span of a preview tile, resolved with the same device-then-Default order.
     */
    public static Integer getPreviewColSpans(Context ctx, AFStyle style,
             boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewColSpansPhone(isLandscape) != null)
            return style.getPreviewColSpansPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewColSpansTab7(isLandscape) != null)
            return style.getPreviewColSpansTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewColSpansTab10(isLandscape) != null)
            return style.getPreviewColSpansTab10(isLandscape);
        return style.getPreviewColSpansDefault(isLandscape);
    }

    /**
     * Row span counterpart of getPreviewColSpans, using the same fallback.
     */
    static Integer getPreviewRowSpans(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewRowSpansPhone(isLandscape) != null)
            return style.getPreviewRowSpansPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewRowSpansTab7(isLandscape) != null)
            return style.getPreviewRowSpansTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewRowSpansTab10(isLandscape) != null)
            return style.getPreviewRowSpansTab10(isLandscape);
        return style.getPreviewRowSpansDefault(isLandscape);
    }

    /**
     * Returns the form-layout enum chosen for the device class, or the Default enum when the
     * device entry is null.
     */
    public static AFFormLayout getPreviewFormLayout(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewFormLayoutPhone(isLandscape) != null)
            return style.getPreviewFormLayoutPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewFormLayoutTab7(isLandscape) != null)
            return style.getPreviewFormLayoutTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewFormLayoutTab10(isLandscape) != null)
            return style.getPreviewFormLayoutTab10(isLandscape);
        return style.getPreviewFormLayoutDefault(isLandscape);
    }

    /**
     * Body text size for previews; the style getters are the plural FontSizes ones.
     */
    public static Integer getPreviewFontSize(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewFontSizesPhone(isLandscape) != null)
            return style.getPreviewFontSizesPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewFontSizesTab7(isLandscape) != null)
            return style.getPreviewFontSizesTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewFontSizesTab10(isLandscape) != null)
            return style.getPreviewFontSizesTab10(isLandscape);
        return style.getPreviewFontSizesDefault(isLandscape);
    }

    /**
     * Title text size for previews, resolved the same way as the body size.
     */
    public static Integer getPreviewTitleFontSize(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewTitleFontSizesPhone(isLandscape) != null)
            return style.getPreviewTitleFontSizesPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewTitleFontSizesTab7(isLandscape) != null)
            return style.getPreviewTitleFontSizesTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewTitleFontSizesTab10(isLandscape) != null)
            return style.getPreviewTitleFontSizesTab10(isLandscape);
        return style.getPreviewTitleFontSizesDefault(isLandscape);
    }

    /**
     * Subtitle size still resolves through all four style getters, so existing style data keeps
     * working for callers of this method.
     */
    @Deprecated
    public static Integer getPreviewSubTitleFontSize(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewSubtitleFontSizesPhone(isLandscape) != null)
            return style.getPreviewSubtitleFontSizesPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewSubtitleFontSizesTab7(isLandscape) != null)
            return style.getPreviewSubtitleFontSizesTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewSubtitleFontSizesTab10(isLandscape) != null)
            return style.getPreviewSubtitleFontSizesTab10(isLandscape);
        return style.getPreviewSubtitleFontSizesDefault(isLandscape);
    }

    /**
     * Badge size lookup with the same device-then-Default order.
     */
    @Deprecated
    public static Integer getPreviewBadgeFontSize(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewBadgeFontSizesPhone(isLandscape) != null)
            return style.getPreviewBadgeFontSizesPhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewBadgeFontSizesTab7(isLandscape) != null)
            return style.getPreviewBadgeFontSizesTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewBadgeFontSizesTab10(isLandscape) != null)
            return style.getPreviewBadgeFontSizesTab10(isLandscape);
        return style.getPreviewBadgeFontSizesDefault(isLandscape);
    }

    /**
     * Tile margins are resolved one edge at a time; each edge falls back on its own, so a device
     * can override only the left margin and inherit the others.
     */
    static Double getContentTileMarginLeft(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentTileMarginLeftPhone(isLandscape) != null)
            return style.getContentTileMarginLeftPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentTileMarginLeftTab7(isLandscape) != null)
            return style.getContentTileMarginLeftTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentTileMarginLeftTab10(isLandscape) != null)
            return style.getContentTileMarginLeftTab10(isLandscape);
        return style.getContentTileMarginLeftDefault(isLandscape);
    }

    /**
     * Right-edge tile margin, independent of the other three edges.
     */
    static Double getContentTileMarginRight(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentTileMarginRightPhone(isLandscape) != null)
            return style.getContentTileMarginRightPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentTileMarginRightTab7(isLandscape) != null)
            return style.getContentTileMarginRightTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentTileMarginRightTab10(isLandscape) != null)
            return style.getContentTileMarginRightTab10(isLandscape);
        return style.getContentTileMarginRightDefault(isLandscape);
    }

    /**
     * Top-edge tile margin with its own fallback chain.
     */
    static Double getContentTileMarginTop(Context ctx, AFStyle style,
                                           boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentTileMarginTopPhone(isLandscape) != null)
            return style.getContentTileMarginTopPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentTileMarginTopTab7(isLandscape) != null)
            return style.getContentTileMarginTopTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentTileMarginTopTab10(isLandscape) != null)
            return style.getContentTileMarginTopTab10(isLandscape);
        return style.getContentTileMarginTopDefault(isLandscape);
    }

    /**
     * Bottom-edge tile margin with its own fallback chain.
     */
    static Double getContentTileMarginBottom(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentTileMarginBottomPhone(isLandscape) != null)
            return style.getContentTileMarginBottomPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentTileMarginBottomTab7(isLandscape) != null)
            return style.getContentTileMarginBottomTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentTileMarginBottomTab10(isLandscape) != null)
            return style.getContentTileMarginBottomTab10(isLandscape);
        return style.getContentTileMarginBottomDefault(isLandscape);
    }

    /**
     * Outer content margins, kept apart from the per-tile margins above; again each edge is
     * resolved separately.
     */
    public static Double getContentMarginLeft(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentMarginLeftPhone(isLandscape) != null)
            return style.getContentMarginLeftPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentMarginLeftTab7(isLandscape) != null)
            return style.getContentMarginLeftTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentMarginLeftTab10(isLandscape) != null)
            return style.getContentMarginLeftTab10(isLandscape);
        return style.getContentMarginLeftDefault(isLandscape);
    }

    /**
     * Right content margin, same lookup as the left one.
     */
    public static Double getContentMarginRight(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentMarginRightPhone(isLandscape) != null)
            return style.getContentMarginRightPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentMarginRightTab7(isLandscape) != null)
            return style.getContentMarginRightTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentMarginRightTab10(isLandscape) != null)
            return style.getContentMarginRightTab10(isLandscape);
        return style.getContentMarginRightDefault(isLandscape);
    }

    /**
     * Top content margin, same lookup.
     */
    public static Double getContentMarginTop(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentMarginTopPhone(isLandscape) != null)
            return style.getContentMarginTopPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentMarginTopTab7(isLandscape) != null)
            return style.getContentMarginTopTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentMarginTopTab10(isLandscape) != null)
            return style.getContentMarginTopTab10(isLandscape);
        return style.getContentMarginTopDefault(isLandscape);
    }

    /**
     * Bottom content margin, same lookup.
     */
    public static Double getContentMarginBottom(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentMarginBottomPhone(isLandscape) != null)
            return style.getContentMarginBottomPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentMarginBottomTab7(isLandscape) != null)
            return style.getContentMarginBottomTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentMarginBottomTab10(isLandscape) != null)
            return style.getContentMarginBottomTab10(isLandscape);
        return style.getContentMarginBottomDefault(isLandscape);
    }

    /**
     * Gap between tiles as a Double, resolved per device class with Default fallback.
     */
    static Double getContentTileSpacing(Context ctx, AFStyle style,
                                          boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentTileSpacingPhone(isLandscape) != null)
            return style.getContentTileSpacingPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentTileSpacingTab7(isLandscape) != null)
            return style.getContentTileSpacingTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentTileSpacingTab10(isLandscape) != null)
            return style.getContentTileSpacingTab10(isLandscape);
        return style.getContentTileSpacingDefault(isLandscape);
    }

    /**
     * Returns the name of the preview layout for the device class; mapping the name to a layout is
     * done by callers.
     */
    public static String getPreviewLayoutName(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getPreviewLayoutNamePhone(isLandscape) != null)
            return style.getPreviewLayoutNamePhone(isLandscape);
        if ("tab7".equals(type) && style.getPreviewLayoutNameTab7(isLandscape) != null)
            return style.getPreviewLayoutNameTab7(isLandscape);
        if ("tab10".equals(type) && style.getPreviewLayoutNameTab10(isLandscape) != null)
            return style.getPreviewLayoutNameTab10(isLandscape);
        return style.getPreviewLayoutNameDefault(isLandscape);
    }

    /**
     * Name of the content layout, resolved the same way as the preview layout name.
     */
    public static String getContentLayoutName(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentLayoutNamePhone(isLandscape) != null)
            return style.getContentLayoutNamePhone(isLandscape);
        if ("tab7".equals(type) && style.getContentLayoutNameTab7(isLandscape) != null)
            return style.getContentLayoutNameTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentLayoutNameTab10(isLandscape) != null)
            return style.getContentLayoutNameTab10(isLandscape);
        return style.getContentLayoutNameDefault(isLandscape);
    }

    /**
     * Menu width is kept as a String, not a number, so its format is up to the caller that reads
     * it.
     */
    public static String getContentMenuWidth(Context ctx, AFStyle style,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentMenuWidthPhone(isLandscape) != null)
            return style.getContentMenuWidthPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentMenuWidthTab7(isLandscape) != null)
            return style.getContentMenuWidthTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentMenuWidthTab10(isLandscape) != null)
            return style.getContentMenuWidthTab10(isLandscape);
        return style.getContentMenuWidthDefault(isLandscape);
    }

    /**
     * Navbar height; the style getters use the plural Heights form.
     */
    public static Integer getContentNavbarHeight(Context ctx, AFStyle style,
             boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentNavbarHeightsPhone(isLandscape) != null)
            return style.getContentNavbarHeightsPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentNavbarHeightsTab7(isLandscape) != null)
            return style.getContentNavbarHeightsTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentNavbarHeightsTab10(isLandscape) != null)
            return style.getContentNavbarHeightsTab10(isLandscape);
        return style.getContentNavbarHeightsDefault(isLandscape);
    }

    /**
     * Tabbar height, with the same lookup as the navbar height.
     */
    public static Integer getContentTabbarHeight(Context ctx, AFStyle style,
                                                  boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentTabbarHeightsPhone(isLandscape) != null)
            return style.getContentTabbarHeightsPhone(isLandscape);
        if ("tab7".equals(type) && style.getContentTabbarHeightsTab7(isLandscape) != null)
            return style.getContentTabbarHeightsTab7(isLandscape);
        if ("tab10".equals(type) && style.getContentTabbarHeightsTab10(isLandscape) != null)
            return style.getContentTabbarHeightsTab10(isLandscape);
        return style.getContentTabbarHeightsDefault(isLandscape);
    }

    /**
     * Unlike the other resolvers this takes no landscape flag and adds one more step: if even the
     * Default style entry is null, the caller's defaultOrientation is converted. Example: type
     * "phone", Phone and Default entries both null, so the result is
     * EnumConverter.getOrientation(defaultOrientation). The result is the int from EnumConverter,
     * not the enum.
     */
    public static int getOrientation(Context ctx, AFStyle style, AFOrientation defaultOrientation) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentOrientationPhone() != null)
            return EnumConverter.getOrientation(style.getContentOrientationPhone());
        if ("tab7".equals(type) && style.getContentOrientationTab7() != null)
            return EnumConverter.getOrientation(style.getContentOrientationTab7());
        if ("tab10".equals(type) && style.getContentOrientationTab10() != null)
            return EnumConverter.getOrientation(style.getContentOrientationTab10());
        if (style.getContentOrientationDefault() != null)
            return EnumConverter.getOrientation(style.getContentOrientationDefault());
        return EnumConverter.getOrientation(defaultOrientation);
    }
    
    /**
     * Each style value passes through intValue before being widened to double, so a fractional
     * value such as 17.8 comes back as 17.0. Only when every style entry is null is defaultValue
     * returned; it is unboxed there, so it must be non-null in that case.
     */
    public static double getNavbarFontSize(Context ctx, AFStyle style, Double defaultValue,
            boolean isLandscape) {
        String type = ctx.getResources().getString(R.string.type);
        if ("phone".equals(type) && style.getContentNavbarFontSizesPhone(isLandscape) != null)
            return style.getContentNavbarFontSizesPhone(isLandscape).intValue();
        if ("tab7".equals(type) && style.getContentNavbarFontSizesTab7(isLandscape) != null)
            return style.getContentNavbarFontSizesTab7(isLandscape).intValue();
        if ("tab10".equals(type) && style.getContentNavbarFontSizesTab10(isLandscape) != null)
            return style.getContentNavbarFontSizesTab10(isLandscape).intValue();
        if (style.getContentNavbarFontSizesDefault(isLandscape) != null)
            return style.getContentNavbarFontSizesDefault(isLandscape).intValue();
        return defaultValue;
    }

    /**
     * Adds RelativeLayout rules for the anchor named by scale and sets a margin only on the edges
     * that are anchored. Example: alignTopRight gives margins (0, marginVertical,
     * marginHorizontal, 0). alignCenter adds no margin, and other scale types leave the params
     * untouched. addRule adds to rules already present, so reusing one params object across calls
     * keeps the older anchors; scale must be non-null for the switch.
     */
    public static void setLayoutParams(AFScaleType scale,
            RelativeLayout.LayoutParams layoutParams, int marginHorizontal, int marginVertical) {
        switch (scale) {
        case alignLeft:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.setMargins(marginHorizontal, 0, 0, 0);
            break;
        case alignTop:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, marginVertical, 0, 0);
            break;
        case alignRight:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.setMargins(0, 0, marginHorizontal, 0);
            break;
        case alignBottom:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.setMargins(0, 0, 0, marginVertical);
            break;
        case alignTopLeft:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMargins(marginHorizontal, marginVertical, 0, 0);
            break;
        case alignBottomLeft:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMargins(marginHorizontal, 0, 0, marginVertical);
            break;
        case alignTopRight:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, marginVertical, marginHorizontal, 0);
            break;
        case alignBottomRight:
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, 0, marginHorizontal, marginVertical);
            break;
        case alignCenter:
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            break;
        default:
            break;
        }
    }

    /**
     * wordWrap gets 0 lines, so the three-argument version turns off single-line mode, calls no
     * setLines and leaves the line count open. Every other mode gets 1 line, which makes it
     * single-line with that mode's ellipsis.
     */
    public static void setLineBreakMode(TextView text, AFLineBreakMode lineBreakMode) {
        if (lineBreakMode == AFLineBreakMode.wordWrap) {
            setLineBreakMode(text, lineBreakMode, 0);
        } else {
            setLineBreakMode(text, lineBreakMode, 1);
        }
    }

    /**
     * A null view is ignored and a null mode is treated as truncateEnd. In the non-wrap modes,
     * numberOfLines of 1 or -1 means single line, and above 1 it fixes the line count. Example:
     * truncateMiddle with 3 turns single-line off, sets 3 lines and ellipsizes in the middle.
     */
    public static void setLineBreakMode(TextView text, AFLineBreakMode lineBreakMode, int numberOfLines) {
        if (text != null) {
            if (lineBreakMode == null) {
                lineBreakMode = AFLineBreakMode.truncateEnd;
            }
            switch (lineBreakMode) {
            case characterWrap:
            case wordWrap:
                // In the wrap modes only exactly 1 gives a single line; -1 and 0 leave the text
                // multi-line. With 1 or fewer lines, setEllipsize is not called here, so any
                // earlier ellipsis setting on the view stays.
                text.setSingleLine(numberOfLines == 1);
                if (numberOfLines > 1) {
                    text.setLines(numberOfLines);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                }
                break;
            case clip:
                // clip clears the ellipsis, so overflowing text is cut off without a marker.
                text.setSingleLine(numberOfLines == 1 || numberOfLines == -1);
                if (numberOfLines > 1) {
                    text.setLines(numberOfLines);
                }
                text.setEllipsize(null);
                break;
            case truncateStart:
                text.setSingleLine(numberOfLines == 1 || numberOfLines == -1);
                if (numberOfLines > 1) {
                    text.setLines(numberOfLines);
                }
                text.setEllipsize(TextUtils.TruncateAt.START);
                break;
            case truncateEnd:
                text.setSingleLine(numberOfLines == 1 || numberOfLines == -1);
                if (numberOfLines > 1) {
                    text.setLines(numberOfLines);
                }
                text.setEllipsize(TextUtils.TruncateAt.END);
                break;
            case truncateMiddle:
                text.setSingleLine(numberOfLines == 1 || numberOfLines == -1);
                if (numberOfLines > 1) {
                    text.setLines(numberOfLines);
                }
                text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;
            case marquee:
                text.setSingleLine(numberOfLines == 1 || numberOfLines == -1);
                if (numberOfLines > 1) {
                    text.setLines(numberOfLines);
                }
                text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;

            default:
                break;
            }
        }
    }

    /**
     * The gravity uses absolute LEFT and RIGHT, so it is not mirrored for right-to-left layouts;
     * the annotation silences lint about that. Each case joins a horizontal and a vertical
     * gravity. Scale types that are not alignments, such as scaleNinePatch, fall to plain LEFT.
     */
    @SuppressLint("RtlHardcoded")
    public static void setTextAlignment(TextView text, AFScaleType scale) {
        switch (scale) {
        case alignLeft:
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            break;
        case alignRight:
            text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            break;
        case alignCenter:
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            break;
        case alignTop:
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            break;
        case alignBottom:
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            break;
        case alignTopLeft:
            text.setGravity(Gravity.LEFT | Gravity.TOP);
            break;
        case alignTopRight:
            text.setGravity(Gravity.RIGHT | Gravity.TOP);
            break;
        case alignBottomLeft:
            text.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            break;
        case alignBottomRight:
            text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
            break;
        default:
            text.setGravity(Gravity.LEFT);
            break;
        }
    }

    /**
     * left and right set only horizontal gravity, while center centers on both axes.
     */
    @SuppressLint("RtlHardcoded")
    public static void setTextAlignment(TextView text, AFTextAlign textAlign) {
        switch (textAlign) {
        case left:
            text.setGravity(Gravity.LEFT);
            break;
        case right:
            text.setGravity(Gravity.RIGHT);
            break;
        case center:
            text.setGravity(Gravity.CENTER);
            break;
        default:
            text.setGravity(Gravity.LEFT);
            break;
        }
    }

    /**
     * First brings the view's scale type in line with scale, then asks the image manager for the
     * url at the given size. Width and height are passed straight through, and setImage passes 0.
     * When the backend service is not available yet, the method returns null and hands
     * getBackendService a runnable that repeats this whole call with the same arguments; the
     * request made by that repeat is never returned to this caller.
     */
    public static ImageManager.ImageRequest setImageWithCallback(final BaseActivity ctx, final ImageView view, final String url,
            final AFScaleType scale, final Runnable callback, final int width, final int height) {

        if (scale != null && view != null) {
            final ImageView.ScaleType imageScaleType = EnumConverter.getImageScaleType(scale);
            // The scale type is changed only when it differs, which avoids posting needless work
            // to the UI thread.
            if (imageScaleType != view.getScaleType()) {
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setScaleType(imageScaleType);
                    }
                });
            }
        }

        ImageOptions options = new ImageOptions(url, ImageOptions.DeliveryMode.opportunistic);
        if (view != null) {
            // Only requests that have a view to fill get high priority. A null view still issues
            // the request, but gotImage then discards the bitmap.
            options.highPriority = true;
        }
        options.width = width;
        options.height = height;
        BackendService backendService = ctx.getBackendService(new Runnable() {
            @Override
            public void run() {
                setImageWithCallback(ctx, view, url, scale, callback, width, height);
            }
        });
        if (backendService != null) {
            return backendService.getImageManager().getImage(options, new ImageManager.ImageCallback() {
                @Override
                public void gotImage(final Bitmap bitmap) {
                    if (view != null && bitmap != null) {
                        if (scale == AFScaleType.scaleNinePatch) {
                            // The nine-patch drawable is built on the thread that delivers the
                            // image, before posting; only setting it on the view happens on the UI
                            // thread.
                            final Drawable drawable = NinePatchFactory.createFromBitmap(bitmap, ctx);
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageDrawable(drawable);
                                    if (callback != null) {
                                        // The callback starts on a new thread after the image is
                                        // set, so it never runs on the UI thread and must post its
                                        // own view changes. It runs only when both the view and
                                        // the bitmap are non-null.
                                        new Thread(callback).start();
                                    }
                                }
                            });
                        } else {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    view.setImageBitmap(bitmap);
                                    if (callback != null) {
                                        new Thread(callback).start();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void gotRedirect(String url) {
                    // Redirects reported by the image manager are passed on to RedirectHandler;
                    // the view is left unchanged.
                    RedirectHandler.redirect(url);
                }
            });
        } else {
            // Null tells the caller there is no request to track or cancel yet.
            return null;
        }
    }

    public static ImageManager.ImageRequest setImage(BaseActivity ctx, ImageView view, String url, AFScaleType scale) {
        // No completion callback, and size 0 by 0 is passed to the image options.
        return setImageWithCallback(ctx, view, url, scale, null, 0, 0);
    }

    /**
     * Only horizontal placement is set, and only when the view already sits in a RelativeLayout;
     * otherwise nothing happens. Any scale other than alignLeft, alignCenter or alignRight is
     * treated as alignLeft.
     */
    public static void setAlignment(ImageView imageView, AFScaleType scale) {
        // alignment is done via RelativeLayout rules, not via the ImageView's scaleType
        if (imageView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rl;
            rl = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            switch (scale) {
            case alignLeft:
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The params are passed back through setLayoutParams so the changed rule makes the
                // view lay out again.
                imageView.setLayoutParams(rl);
                break;
            case alignCenter:
                rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                imageView.setLayoutParams(rl);
                break;
            case alignRight:
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageView.setLayoutParams(rl);
                break;
            default:
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                imageView.setLayoutParams(rl);
                break;
            }
        }
    }

    /**
     * Walks every action of every event in order and keeps the target of replaceAllNodes,
     * replaceNode and showNode actions. Params are either a plain url or a JSON object with a
     * "url" key. Example: {"url":"detail"} yields "detail", while a plain "detail" is kept as is.
     * Duplicates are kept, and an empty list comes back when no action matches.
     */
    static public List<String> getChildUrls(List<AFEvent> events) {
        List<String> list = new ArrayList<String>();
        for (AFEvent evt : events) {
            for (Action act : evt.getActions()) {
                switch (act.getType()) {
                case replaceAllNodes:
                case replaceNode:
                case showNode:
                    String params = act.getParams();
                    // Only params that start with "{" are parsed. If parsing fails or the "url"
                    // key is missing, getString throws, the raw params string stays in place and
                    // is still added.
                    if (params != null && params.startsWith("{")) {
                        try {
                            JSONObject json = new JSONObject(params);
                            params = json.getString("url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (params != null) {
                        list.add(params);
                    }
                    break;
                default:
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Filled once per process on the first call; later calls ignore their context, so a changed
     * resource takes effect only after a restart.
     */
    private static AFReloadMode standardReloadMode = null;

    /**
     * Returns the standard reload mode as set in the reloadMode string resource.
     */
    public static AFReloadMode getStandardReloadMode(Context context) {
        // Any context works for the first call because the value then stays cached in the static
        // field.
        if (standardReloadMode == null) {
            try {
                // valueOf needs the resource text to match an enum constant name exactly,
                // including case; a missing resource or any other text ends in the catch below.
                standardReloadMode = AFReloadMode.valueOf(context.getResources().getString(R.string.reloadMode));
            } catch (IllegalArgumentException | Resources.NotFoundException e) {
                // Default is onFocus
                standardReloadMode = AFReloadMode.onFocus;
            }
        }
        return standardReloadMode;
    }
}
