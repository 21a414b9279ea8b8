/*
 * A tab view inflates the item_tab layout into itself and styles it once, at construction, from
 * mStyle for the current orientation. It shows the node's title and, for image previews, an icon.
 * The active look comes either from a pair of background images or from a pair of indicator
 * frames, and setActive switches between them. load and unload start or cancel the image requests
 * and fade the view, each guarded by isLoaded so that repeated calls do nothing.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFPreviewType;
import de.syreren.enums.AFScaleType;
import de.syreren.net.ImageManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import org.json.JSONObject;

public class TabItem extends AFItem {

	private TextView tileTitle = null;
	private ImageView tileImage = null;
	private ImageManager.ImageRequest imageRequest;
	private ImageManager.ImageRequest bgImageRequest;
	/**
	 * Stays null unless the preview type is image; whether it is empty decides if the icon is
	 * hidden in init and fetched in load.
	 */
	private String tileImageUrl = null;
	private AFPreviewType previewType;
	private ImageView imageActiveView = null;
	private ImageView imageInactiveView = null;
	private ImageView bgImage = null;
	private String backgroundImage = null;
	private FrameLayout mTabIndicatorInactive = null;
	private FrameLayout mTabIndicatorActive = null;
	/**
	 * Set only when an active background image is configured; it picks which branch setActive
	 * uses.
	 */
	private boolean useImage = false;
	/**
	 * Stays 0 until setHighlightColor is called.
	 */
	private int highlightColor;
	private int titleColor;

	public TabItem(Context ctx) {
		super(ctx);
	}

	public TabItem(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public TabItem(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	/**
	 * init runs after the superclass constructor and dereferences mStyle, mNode and mActivity, so
	 * they must be usable by the time super returns.
	 */
	public TabItem(NodeActivity ctx, AFView view, AFNode node, AFNode parent, AFStyle style, JSONObject jNodeParent) {
		super(ctx, view, node, parent, style, jNodeParent);
		this.init(ctx);
	}

	private void init(NodeActivity ctx) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated children to this view, which the findViewById calls
		// below depend on.
		inflater.inflate(R.layout.item_tab, this, true);

		this.tileTitle = (TextView) findViewById(R.id.tabText);
		this.tileImage = (ImageView) findViewById(R.id.tabIcon);
		this.imageActiveView = (ImageView) findViewById(R.id.backgroundImageActive);
		this.imageInactiveView = (ImageView) findViewById(R.id.backgroundImageInactive);
		mTabIndicatorInactive = (FrameLayout) findViewById(R.id.tabIndicatorInactive);
		mTabIndicatorActive = (FrameLayout) findViewById(R.id.tabIndicatorActive);
		// Read once, so every style lookup is fixed to the orientation in effect at construction.
		boolean isLandscape = Application.isLandscape(ctx);

		// Falls back to white and is reused by setActive for the inactive title colour.
		titleColor = SystemHelper.parseColor(mStyle.getContentTabbarForegroundColor(isLandscape), "#ffffff");
		setBackgroundColor(SystemHelper.parseColor(mStyle.getPreviewBackgroundColor(isLandscape), "#00000000"));

		String imageActive = mStyle.getContentTabbarBackgroundImageActive(isLandscape);
		AFScaleType imageActiveScaleType = mStyle.getContentTabbarBackgroundImageActiveScaleType(isLandscape);
		String imageInactive = mStyle.getContentTabbarBackgroundImageInactive(isLandscape);
		AFScaleType imageInactiveScaleType = mStyle.getContentTabbarBackgroundImageInactiveScaleType(isLandscape);

		// Only an active image switches to image mode and hides both indicators; an inactive image
		// alone is drawn but leaves the indicators in use.
		if (imageActive != null && !imageActive.isEmpty()) {
			useImage = true;
			mTabIndicatorActive.setVisibility(GONE);
			mTabIndicatorInactive.setVisibility(GONE);
			StyleHelper.setImage(ctx, imageActiveView, imageActive, imageActiveScaleType);
		}
		
		if (imageInactive != null && !imageInactive.isEmpty()) {
			StyleHelper.setImage(ctx, imageInactiveView, imageInactive, imageInactiveScaleType);
		}

		// A null style value is treated as false, so the title is shown by default.
		boolean hideTitle = SystemHelper.getNullable(mStyle.getPreviewHideTitle(isLandscape), false).booleanValue();
		if (!hideTitle) {
			// Tab Title
			String title = mNode.getTitle();
			tileTitle.setText(title);
			tileTitle.setTextColor(titleColor);
			tileTitle.setBackgroundColor(SystemHelper.parseColor(mStyle.getPreviewTitleBackgroundColor(isLandscape), "#00000000"));
			TypefaceManager.setTypeface(tileTitle, mStyle.getPreviewTitleFont(isLandscape));
			ctx.getSystemHelper().setFontSize(tileTitle, StyleHelper.getPreviewTitleFontSize(mActivity, mStyle, isLandscape));
			StyleHelper.setLineBreakMode(tileTitle, mStyle.getPreviewTitleLineBreakMode(isLandscape));
			Logger.d("Tab Title: " + title);
		} else {
			// Hide title
			tileTitle.setVisibility(View.INVISIBLE);
			// INVISIBLE alone would still reserve space; height 0 collapses the title.
			tileTitle.setHeight(0);
			requestLayout();
			Logger.d("Hide Tab Title");
		}

		// Tab Image
		AFScaleType scaleType = mStyle.getPreviewScaleType(isLandscape);

		this.previewType = mNode.getPreviewType();
		// Only the image type is handled; any other type is logged and leaves tileImageUrl null,
		// so the check below hides the icon.
		switch (mNode.getPreviewType()) {			
			case image:
				tileImage.setVisibility(View.VISIBLE);
				tileImage.setBackgroundColor(SystemHelper.parseColor(mStyle.getPreviewBackgroundColor(isLandscape), "#00000000"));
				tileImageUrl = mNode.getPreview();
				// With no scale type the layout's own scale type stays in effect.
				if (scaleType != null) {
					switch (scaleType) {
					case alignCenter:
						tileImage.setScaleType(ImageView.ScaleType.CENTER);
						break;
					case scaleAspectFill:
						tileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
						break;
					case scaleAspectFit:
						tileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						break;
					case scaleToFill:
						tileImage.setScaleType(ImageView.ScaleType.FIT_XY);
						break;
					default:
						Logger.e("Unsuported scale type: %s", scaleType.toString());
						break;
					}
				}
				break;
			default:
				Logger.e("Unimplemented PreviewType: %s", mNode.getPreviewType());
				break;
		}
		
		// For example, an empty preview hides the icon and sets the title's LinearLayout weight to
		// 0.8.
		if (tileImageUrl == null || tileImageUrl.length() == 0) {
			tileImage.setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tileTitle.getLayoutParams();
			params.weight = 0.8f;
			tileTitle.setLayoutParams(params);
		}
	}

	@Override
	public void load() {
		if (!isLoaded) {
			Logger.d("Loading tile: %s", mNode.getTitle());
			isLoaded = true;
			switch (previewType) {				
				case image:
					// The break sits inside the if, so a missing view or URL falls through to
					// default and fadeIn still runs exactly once.
					if (tileImage != null && tileImageUrl != null && tileImageUrl.length() > 0) {
						this.imageRequest = StyleHelper.setImage(mActivity, tileImage, tileImageUrl, null);
						fadeIn();
						Logger.d("Load image: %s", tileImageUrl);
						break;
					}
				default:
					fadeIn();
					break;
			}

			if (bgImage != null && backgroundImage != null) {
				bgImage.setVisibility(View.VISIBLE);
				bgImageRequest = StyleHelper.setImage(mActivity, bgImage, backgroundImage, null);
			}
			isLoaded = true;
		}
	}

	@Override
	public void unload() {
		if (isLoaded) {
			Logger.d("Unloading tile: %s", mNode.getTitle());
			isLoaded = false;
			switch (previewType) {			
			case image:
				// Clearing the drawable is posted with runOnUiThread so that the view change runs
				// on the UI thread. The background request is cancelled only on this path.
				if (tileImage != null && tileImageUrl != null && mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (tileImage != null) {
								tileImage.setImageResource(0);
							}
						}
					});

					if (imageRequest != null) {
						imageRequest.cancel();
						imageRequest = null;
					}
					if (bgImageRequest != null) {
						bgImageRequest.cancel();
						bgImageRequest = null;
					}

					Logger.d("Unload image: %s", tileImageUrl);
				}
			// The image case falls through to here, so every unload ends with fadeOut.
			default:
				fadeOut();
				break;
			}

			if (bgImage != null && mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bgImage != null) {
							bgImage.setImageResource(0);
						}
					}
				});
			}
		}

	}

	/**
	 * In image mode, the active and inactive background images swap and the title takes the
	 * highlight colour. Otherwise only the indicator frames swap and the title colour stays as it
	 * is.
	 */
	public void setActive(boolean active) {
		if (useImage) {
			imageActiveView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			imageInactiveView.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
			tileTitle.setTextColor(active ? this.highlightColor : this.titleColor);
		} else {
			mTabIndicatorActive.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			mTabIndicatorInactive.setVisibility(active ? View.INVISIBLE : View.VISIBLE);				
		}
	}

	/**
	 * Both indicators get the same colour; the visibility set in setActive decides which one
	 * shows. The fallback is white.
	 */
	public void setHighlightColor(String highlightColor) {
		this.highlightColor = SystemHelper.parseColor(highlightColor, "#ffffff");
		mTabIndicatorActive.setBackgroundColor(this.highlightColor);
		mTabIndicatorInactive.setBackgroundColor(this.highlightColor);
	}
}
