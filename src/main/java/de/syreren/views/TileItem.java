/*
 * Builds and runs one tile in a node view. The NodeActivity constructor calls init, which inflates
 * the tile layout and styles the title, subtitle overlay, badge and one preview element, chosen by
 * the node's preview type, using the style values for the current orientation. Heavy content
 * waits: init only asks the image manager to preload URLs, load() later puts images on screen or
 * starts the web view, and unload() cancels and clears images but leaves web content in place. The
 * badge is refreshed after fade-in, and on resume while loaded, either by a background network
 * fetch or from a fixed node value; onDestroy releases the web view and pending preloads.
 */
package de.syreren.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFPreviewType;
import de.syreren.enums.AFScaleType;
import de.syreren.events.AFEventHandling;
import de.syreren.events.ShouldOverrideUrlLoadingHandler;
import de.syreren.net.ImageManager;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.FontAwesomeHelper;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class TileItem extends AFItem {
    /**
     * Set in init for htmlFromSource. load() calls tileWebview.load() only while this is true and
     * then clears it, and unload never sets it again, so the web content loads at most once across
     * load/unload cycles.
     */
    private boolean webViewNeedsLoading = false;
    private AFExtendedWebView tileWebview = null;

    private ImageView tileImage = null;
    /**
     * Set only for the image preview type; load() treats null as nothing to show.
     */
    private String tileImageUrl = null;

    private ImageView bgImage = null;
    /**
     * Background image URL from the style for the current orientation; null skips both the preload
     * and the display in load().
     */
    private String backgroundImage = null;

    /**
     * Kept so load and unload branch on the same preview type that init used.
     */
    private AFPreviewType previewType;
    private View tileOverlay;

    /**
     * imageRequest and bgImageRequest are the display requests started in load() and cancelled in
     * unload(); the two preload requests are started in init and cancelled in onDestroy.
     */
    private ImageManager.ImageRequest imageRequest;
    private ImageManager.ImageRequest bgImageRequest;
    private ImageManager.ImageRequest bgPreloadRequest;
    private ImageManager.ImageRequest imagePreloadRequest;

    /**
     * Only the pattern letters produce date and time; '%', '2' and '0' are not pattern letters and
     * are copied literally, so the stamp already carries an encoded space. SimpleDateFormat is not
     * thread-safe, so the badge threads format inside a synchronized block on this object.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
    /**
     * Latest badge text; null or "0" hides the badge.
     */
    private String badgeCount = null;

    /**
     * These three constructors only call the superclass and skip init, so no layout or style is
     * applied to the tile.
     */
    public TileItem(final Context ctx) {
        super(ctx);
    }

    public TileItem(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public TileItem(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public TileItem(NodeActivity ctx, AFView containerView, AFNode node, AFNode parentNode, AFStyle style, JSONObject parentJSON) {
        super(ctx, containerView, node, parentNode, style, parentJSON);

        init(ctx, node, style);
    }

    @SuppressWarnings("deprecation")
    private void init(final BaseActivity ctx, final AFNode node, AFStyle style) {

        // attachToRoot is true, so item_tile's views become children of this tile and the
        // findViewById calls below can find them.
        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_tile, this, true);

        final TextView tileTitle = (TextView) findViewById(R.id.container_title);
        tileImage = (ImageView) findViewById(R.id.container_image);
        final TextView tileIcon = (TextView) findViewById(R.id.container_icon);
        tileOverlay = findViewById(R.id.container_overlay);
        // The subtitle is looked up inside the overlay, so hiding the overlay also hides the
        // subtitle and the arrows.
        final TextView tileSubtitle = (TextView) tileOverlay.findViewById(R.id.container_text);
        tileWebview = (AFExtendedWebView) findViewById(R.id.container_html);
        bgImage = (ImageView) findViewById(R.id.backgroundImage);

        // Read once; most style lookups below take this flag, so they all use the same
        // orientation.
        boolean isLandscape = Application.isLandscape(ctx);
        backgroundImage = style.getPreviewBackgroundImage(isLandscape);
        String backgroundColor = style.getPreviewBackgroundColor(isLandscape);

        // Defaults to false when the extras leave it unset; only the htmlFromSource branch reads
        // it.
        final boolean containerHandlesTouch = SystemHelper.getNullable(node.getExtras().getContainerHandlesTouch(), false);

        if (backgroundColor != null) {
            // The second argument of each parseColor call is a default colour string; here it is
            // fully transparent.
            this.setBackgroundColor(SystemHelper.parseColor(backgroundColor, "#00000000"));
        }

        final AFScaleType bgScaleType = style.getPreviewBackgroundImageScaleType(isLandscape);
        bgImage.setScaleType(EnumConverter.getImageScaleType(bgScaleType));

        boolean hideTitle = SystemHelper.getNullable(style.getPreviewHideTitle(isLandscape), false);
        SystemHelper systemHelper = mActivity.getSystemHelper();
        if (!hideTitle) {
            tileTitle.setText(node.getTitle());
            tileTitle.setTextColor(SystemHelper.parseColor(style.getPreviewTitleForegroundColor(isLandscape), "#000000"));
            tileTitle.setBackgroundColor(SystemHelper.parseColor(style.getPreviewTitleBackgroundColor(isLandscape), "#ffffff"));
            TypefaceManager.setTypeface(tileTitle, style.getPreviewTitleFont(isLandscape));

            systemHelper.setFontSize(tileTitle, StyleHelper.getPreviewTitleFontSize(mActivity, style, isLandscape));
            StyleHelper.setLineBreakMode(tileTitle, style.getPreviewTitleLineBreakMode(isLandscape));
            StyleHelper.setTextAlignment(tileTitle, SystemHelper.getNullable(style.getPreviewTitleScaleType(Application.isLandscape(ctx)), AFScaleType.alignLeft));
            tileTitle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view in the layout, and the zero height removes its space;
            // requestLayout asks for a new layout pass so the change takes effect.
            tileTitle.setVisibility(View.INVISIBLE);
            tileTitle.setHeight(0);
            this.requestLayout();
        }

        String subtitle = SystemHelper.getNullable(node.getExtras().getSubTitle(), "");
        // The overlay is removed when the subtitle is missing or empty, or when the style hides
        // the footer; for example, a subtitle of "" hides it even if the footer is not hidden.
        if (subtitle.isEmpty() || SystemHelper.getNullable(style.getPreviewHideFooter(isLandscape), false)) {
            tileOverlay.setVisibility(GONE);
        } else {
            tileSubtitle.setText(node.getExtras().getSubTitle());
            tileSubtitle.setTextColor(SystemHelper.parseColor(style.getPreviewSubtitleForegroundColor(isLandscape), "#ffffff"));
            StyleHelper.setTextAlignment(tileSubtitle, SystemHelper.getNullable(style.getPreviewSubtitleScaleType(Application.isLandscape(ctx)), AFScaleType.alignLeft));
            tileOverlay.setBackgroundColor(SystemHelper.parseColor(style.getPreviewSubtitleBackgroundColor(isLandscape), "#33000000"));
            TypefaceManager.setTypeface(tileSubtitle, style.getPreviewSubtitleFont(isLandscape));

            systemHelper.setFontSize(tileSubtitle, StyleHelper.getPreviewSubTitleFontSize(mActivity, style, isLandscape));
            StyleHelper.setLineBreakMode(tileSubtitle, style.getPreviewSubtitleLineBreakMode(isLandscape));
        }

        String actionLabelText = style.getPreviewActionLabelText(Application.isLandscape(ctx));
        // The arrows are hidden only when the label text is null; any non-null text, even an empty
        // one, keeps them. The text itself is not shown here.
        if (actionLabelText == null) {
            ImageView overlayLeftArrow = (ImageView) tileOverlay.findViewById(R.id.subtitle_left_arrow);
            ImageView overlayRightArrow = (ImageView) tileOverlay.findViewById(R.id.subtitle_right_arrow);
            overlayLeftArrow.setVisibility(GONE);
            overlayRightArrow.setVisibility(GONE);
        }

        final TextView badge = (TextView) findViewById(R.id.badge_text);
        // The badge is styled now, but setBadgeCount decides later whether it is shown.
        systemHelper.setFontSize(badge, StyleHelper.getPreviewBadgeFontSize(mActivity, style, isLandscape));

        String font = style.getPreviewBadgeFont(isLandscape);
        if (font != null) {
            TypefaceManager.setTypeface(badge, font);
        }

        // The cast requires the badge background to be a LayerDrawable with at least two layers:
        // layer 1 takes the badge fill colour and layer 0 takes the frame colour.
        final LayerDrawable badgeBg = (LayerDrawable) badge.getBackground();
        final int badgeBgColor = SystemHelper.parseColor(style.getPreviewBadgeBackgroundColor(isLandscape), "#000000");

        // MULTIPLY tints the layer by multiplying its pixels with the colour. The alpha is applied
        // separately, so a colour whose alpha byte is 0x80 leaves the layer at 128 of 255.
        badgeBg.getDrawable(1).setColorFilter(badgeBgColor, PorterDuff.Mode.MULTIPLY);
        badgeBg.getDrawable(1).setAlpha(Color.alpha(badgeBgColor));

        badge.setTextColor(SystemHelper.parseColor(style.getPreviewBadgeForegroundColor(isLandscape), "#ffffff"));

        final int paddingX = SystemHelper.getNullable(style.getPreviewBadgePaddingX(isLandscape), 0);
        final int paddingY = SystemHelper.getNullable(style.getPreviewBadgePaddingY(isLandscape), 0);
        final AFScaleType scaleType = SystemHelper.getNullable(style.getPreviewBadgeScaleType(isLandscape), AFScaleType.alignTopRight);

        if (SystemHelper.getNullable(style.getPreviewBadgeFrameVisible(isLandscape), false)) {
            final int badgeFrameBgColor = SystemHelper.parseColor(style.getPreviewBadgeFrameColor(isLandscape), "#000000");
            badgeBg.getDrawable(0).setColorFilter(badgeFrameBgColor, PorterDuff.Mode.MULTIPLY);
            badgeBg.getDrawable(0).setAlpha(Color.alpha(badgeFrameBgColor));
        } else {
            // With no frame, layer 0 is made fully transparent and only the fill shows.
            badgeBg.getDrawable(0).setAlpha(0);
        }

        // New params replace those from the XML. StyleHelper places the badge from the alignment
        // (default alignTopRight) and the paddings (default 0).
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        StyleHelper.setLayoutParams(scaleType, params, paddingX, paddingY);
        badge.setLayoutParams(params);

        final AFScaleType imageScaleType = style.getPreviewScaleType(isLandscape);

        previewType = node.getPreviewType();

        // Stays null when there is no backend service. All preloads are then skipped, but load()
        // still asks StyleHelper to show the images.
        ImageManager imageManager = null;
        final BackendService mBackendService = mActivity.getBackendService(null);
        if (mBackendService != null) {
            imageManager = mBackendService.getImageManager();
        }

        // Each handled type makes one preview element visible. imageList sets nothing up, and
        // other types are only logged.
        switch (node.getPreviewType()) {
            case image:
                tileImage.setVisibility(View.VISIBLE);
                tileImageUrl = node.getPreview();
                tileImage.setScaleType(EnumConverter.getImageScaleType(imageScaleType));
                // Only warms the cache; the image is put into the view later, in load().
                if (imageManager != null) imagePreloadRequest = imageManager.preloadUrl(tileImageUrl);
                break;
            case imageList:
                break;
            case htmlFromSource:
                tileWebview.setVisibility(View.VISIBLE);
                // Captured so the anonymous handler below can pass this tile to the link handling.
                final TileItem item = this;
                // Gives the web view its base URL and the HTML source; tileWebview.load() is
                // called later, from load().
                tileWebview.goTo(node.getExtras().getWebViewBaseUrl(), node.getPreview());
                if (containerHandlesTouch) {
                    // When the container handles touch, touches on the web view are redirected to
                    // this tile.
                    tileWebview.redirectTouch(TileItem.this);
                }
                tileWebview.disableScrolling();
                // Links opened from the web content go to AFEventHandling.handleLink with the
                // activity, this tile and the parent node, and its boolean result is returned as
                // the override decision.
                tileWebview.setShouldOverrideUrlLoadingHandler(new ShouldOverrideUrlLoadingHandler() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return AFEventHandling.handleLink(mActivity, item, mParentNode, url);
                    }
                });
                webViewNeedsLoading = true;
                break;
            case label:
                // The preview text is shown in tileIcon with the style's preview font, size,
                // colour and line break mode, centred unless the style says otherwise.
                tileIcon.setText(node.getPreview());
                tileIcon.setVisibility(View.VISIBLE);

                TypefaceManager.setTypeface(tileIcon, style.getPreviewFont(isLandscape));

                systemHelper.setFontSize(tileIcon, StyleHelper.getPreviewFontSize(mActivity, style, isLandscape));
                tileIcon.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(isLandscape), "#FFFFFFFF"));
                StyleHelper.setLineBreakMode(tileIcon, style.getPreviewLineBreakMode(isLandscape));
                StyleHelper.setTextAlignment(tileIcon, SystemHelper.getNullable(style.getPreviewScaleType(Application.isLandscape(ctx)), AFScaleType.alignCenter));
                break;
            case fontAwesomeLabel:
                // FontAwesomeHelper turns the preview value into icon text drawn with the
                // FontAwesome typeface. Only the colour comes from the style; size and alignment
                // stay as in the layout.
                tileIcon.setText(FontAwesomeHelper.getIcon(node.getPreview()));
                tileIcon.setVisibility(View.VISIBLE);

                TypefaceManager.setTypeface(tileIcon, "FontAwesome");

                tileIcon.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(isLandscape), "#FFFFFFFF"));
                break;
            default:
                Logger.e("Tile", "Unimplemented PreviewType: " + node.getPreviewType());
        }
        // The background preload runs for every preview type, including imageList and unhandled
        // ones.
        if (bgImage != null && backgroundImage != null && imageManager != null) {
            bgPreloadRequest = imageManager.preloadUrl(backgroundImage);
        }
    }

    @Override
    public void load() {
        // The isLoaded guard makes repeated calls do nothing until unload() resets it.
        if (!isLoaded) {
            Logger.d("Loading tile: " + mNode.getTitle());
            isLoaded = true;
            switch (previewType) {
                case image:
                    if (tileImage != null && tileImageUrl != null) {
                        Logger.d("Load image: " + tileImageUrl);
                        imageRequest = StyleHelper.setImage(mActivity, tileImage, tileImageUrl, null);
                    }
                    break;
                case htmlFromSource:
                case htmlFromUrl:
                    // Both HTML types start the web view at most once, through
                    // webViewNeedsLoading.
                    if (webViewNeedsLoading) {
                        tileWebview.load();
                        webViewNeedsLoading = false;
                    }
                    break;
                default:
                    break;
            }
            // The background image is shown for every preview type.
            if (bgImage != null && backgroundImage != null) {
                bgImage.setVisibility(View.VISIBLE);
                bgImageRequest = StyleHelper.setImage(mActivity, bgImage, backgroundImage, null);
            }
            // onFadeInComplete, overridden below, sets up the badge.
            fadeIn();
            isLoaded = true;
        }
    }

    @Override
    public void unload() {
        // Runs only for a loaded tile and clears isLoaded first, so a later load() runs again.
        if (isLoaded) {
            Logger.d("Unloading tile: " + mNode.getTitle());
            isLoaded = false;
            switch (previewType) {
                case image:
                    if (tileImage != null && tileImageUrl != null) {

                        // The pending display request is cancelled before the view is cleared.
                        if (imageRequest != null) {
                            imageRequest.cancel();
                            imageRequest = null;
                        }

                        // Resource id 0 clears the drawable from the view.
                        tileImage.setImageResource(0);
                        Logger.d("Unload image: " + tileImageUrl);
                    }
                    // Image and default types fade out, but HTML types do not, so the web view
                    // stays visible with its content.
                    fadeOut();
                    break;
                case htmlFromSource:
                case htmlFromUrl:
                    // the webview content stays loaded
                    break;
                default:
                    fadeOut();
                    break;
            }

            // The background is cleared for every preview type, HTML included.
            if (bgImage != null) {
                bgImage.setImageResource(0);
                if (bgImageRequest != null){
                    bgImageRequest.cancel();
                    bgImageRequest = null;
                }
            }
        }
    }

    @Override
    public void onFadeInComplete() {
        // The badge is set up only after the fade-in ends, before the superclass handling.
        setUpBadge();
        super.onFadeInComplete();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only loaded tiles refresh, so the count is fetched again with the current last-visited
        // time.
        if (isLoaded) setUpBadge();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroys the web view, drops the view references and cancels both preload requests
        // before the superclass teardown.
        if (tileWebview != null) tileWebview.destroy();
        tileWebview = null;
        tileImage = null;
        bgImage = null;
        tileOverlay = null;
        if (bgPreloadRequest != null) bgPreloadRequest.cancel();
        if (imagePreloadRequest != null) imagePreloadRequest.cancel();
        super.onDestroy();
    }

    /**
     * Set the visibility and text of the badge
     */
    private void setBadgeCount() {
        TextView badge = (TextView) findViewById(R.id.badge_text);
        // Must run on the UI thread; the network path posts it through runOnUiThread. For example,
        // "0" hides the badge and "3" shows "3".
        if (badgeCount == null || badgeCount.equals("0")) {
            badge.setVisibility(View.INVISIBLE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.setText(badgeCount);
        }
    }

    /**
     * Load the badge count from the badge URL, or take the node's fixed badge value.
     */
    private void setUpBadge() {
        if (mNode != null) {
            // A badge URL takes priority; the node's fixed badge value is used only when there is
            // no URL.
            if (mNode.getExtras().getBadgeUrl() != null) {
                // The fetch runs on a new thread on each call, so no network work happens on the
                // UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        if (mActivity != null) {
                            try {
                                String nodeUrl = mActivity.getSystemHelper().prepareUrl(mActivity, mNode.getUrl());
                                // Reads the last visit time from the shared preference
                                // "lastVisited_" plus the prepared node URL. The default of 0
                                // gives the start of the epoch, so a node never visited asks for
                                // everything since then.
                                Date date = new Date(SystemHelper.GetSharedPrefLong(mActivity, "lastVisited_" + nodeUrl, 0));
                                String stamp;
                                synchronized (dateFormat) {
                                    stamp = dateFormat.format(date);
                                }
                                // The stamp is appended as is, with no separator added.
                                String url = mNode.getExtras().getBadgeUrl() + stamp;
                                Logger.d("Badge URL: " + url);
                                final BackendService mBackendService = mActivity.getBackendService(null);
                                if (mBackendService != null) {
                                    // Without a backend service, badgeCount keeps its earlier
                                    // value, but the badge is still redrawn.
                                    badgeCount = mBackendService.getNetworkManager().getBadgeCount(url);
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        setBadgeCount();
                                    }
                                });
                            } catch (NullPointerException e) {
                                Logger.w("Activity already gone.");
                            } catch (Exception e) {
                                Logger.e(e.getMessage(), e);
                            }
                        }
                    }
                }).start();
            } else if (mNode.getExtras().getBadge() != null) {
                badgeCount = mNode.getExtras().getBadge();
                setBadgeCount();
            }
        }
    }

    @Override
    public void hideFooter(boolean hide) {
        super.hideFooter(hide);
        // Only hides the overlay. Passing false does not show it again here, so an overlay that
        // init removed stays removed.
        if (hide && tileOverlay != null) {
            tileOverlay.setVisibility(GONE);
        }
    }
}
