/*
 * Shows a node as a row with an image beside its title and subtitle. The constructor inflates the
 * layout, applies the style's colors, fonts, sizes and alignment to both texts, and records the
 * preview URL when the node's preview type is an image. The image itself is fetched only in load
 * and released in unload. The isLoaded flag makes repeated load or unload calls do nothing until
 * the state flips.
 */
package de.syreren.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFScaleType;
import de.syreren.net.ImageManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class ImageLeftItem extends AFItem {

	private ImageView tileImage;
	/**
	 * Set only for the image preview type; it stays null otherwise, and load then skips the image.
	 */
	private String tileImageUrl;
	/**
	 * The pending image request from StyleHelper.setImage. It is kept so unload can cancel it and
	 * load does not start a second one.
	 */
	private ImageManager.ImageRequest imageRequest;

	public ImageLeftItem(Context context) {
		super(context);
	}

	public ImageLeftItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageLeftItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageLeftItem(NodeActivity activity, AFView view, AFNode node,
			AFNode parentNode, AFStyle style, JSONObject previewData) {
		super(activity, view, node, parentNode, style, previewData);
		final boolean isLandscape = Application.isLandscape(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.item_image_left, this, true);
		
		TextView tileTitle = (TextView) findViewById(R.id.container_title);
		TextView tileSubtitle = (TextView) findViewById(R.id.container_subtitle);
		tileImage = (ImageView) findViewById(R.id.container_image);
		
		boolean hideTitle = SystemHelper.getNullable(
				style.getPreviewHideTitle(Application.isLandscape(activity)),
                false);
		if (!hideTitle) {
			tileTitle.setText(node.getTitle());
			StyleHelper.setTextAlignment(tileTitle, SystemHelper.getNullable(
					style.getPreviewTitleScaleType(Application
							.isLandscape(activity)), AFScaleType.alignLeft));
		} else {
			// The hidden title is made invisible and collapsed to height 0, and a layout pass is
			// requested to apply that.
			tileTitle.setVisibility(INVISIBLE);
			tileTitle.setHeight(0);
			requestLayout();
		}

		// A null subtitle shows as empty text.
		tileSubtitle.setText(SystemHelper.getNullable(
				node.getExtras().getSubTitle(), ""));
		StyleHelper.setTextAlignment(tileSubtitle, SystemHelper.getNullable(
				style.getPreviewSubtitleScaleType(Application
						.isLandscape(activity)), AFScaleType.alignLeft));
		
		
		
		// The title styling runs even when the title is hidden, and it has no effect on layout
		// then.
		tileTitle.setTextColor(SystemHelper.parseColor(
				style.getPreviewTitleForegroundColor(isLandscape), "#ffffff"));
		TypefaceManager.setTypeface(tileTitle,
				style.getPreviewTitleFont(isLandscape));
		mActivity.getSystemHelper().setFontSize(tileTitle,
				StyleHelper.getPreviewTitleFontSize(mActivity, style, isLandscape));
		StyleHelper.setLineBreakMode(tileTitle,
				style.getPreviewTitleLineBreakMode(isLandscape));
		tileSubtitle.setTextColor(SystemHelper.parseColor(
				style.getPreviewSubtitleForegroundColor(isLandscape), "#ffffff"));
		TypefaceManager.setTypeface(tileSubtitle,
				style.getPreviewSubtitleFont(isLandscape));
		mActivity.getSystemHelper().setFontSize(tileSubtitle,
				StyleHelper.getPreviewSubTitleFontSize(mActivity, style, isLandscape));
		StyleHelper.setLineBreakMode(tileSubtitle,
				style.getPreviewSubtitleLineBreakMode(isLandscape));
		setBackgroundColor(SystemHelper.parseColor(
				style.getPreviewBackgroundColor(isLandscape), "#000000"));

		// Any preview type other than image leaves the image URL null, so the row shows text only.
		switch (node.getPreviewType()) {
		case image:
			tileImage.setVisibility(VISIBLE);
			tileImageUrl = node.getPreview();
			break;
		default:
			Logger.e("EventView", "Unimplemented PreviewType: "
					+ node.getPreviewType().toString());
			break;
		}
	}

    @Override
	public void load() {
        if(!isLoaded) {
            isLoaded = true;
            if (tileImage != null && tileImageUrl != null) {
                try {
                    Logger.d("Load image: " + tileImageUrl);
                    if (imageRequest == null) {
                        // Any failure while starting the request is caught and logged, so the row
                        // still fades in below.
                        imageRequest = StyleHelper.setImage(mActivity, tileImage, tileImageUrl, null);
                    }
                } catch (Throwable e) {
                    Logger.e("Problem with ImageLoader: " + e.toString());
                }
            } else {
                Logger.e("Not loading an image");
            }
            // Fades in even when there is no image.
            fadeIn();
        }
	}

    @Override
    public void unload() {
        if(isLoaded) {
            isLoaded = false;
            // The image is cleared and any pending request is cancelled and forgotten, so the next
            // load requests the image again.
            if (tileImage != null && tileImageUrl != null) {
                try {
                    tileImage.setImageResource(0);
                    if (imageRequest != null) {
                        imageRequest.cancel();
                        imageRequest = null;
                    }
                    fadeOut();
                    Logger.d("Unload image: " + tileImageUrl);
                } catch (Throwable e) {
                    Logger.e("Problem with ImageLoader: " + e.toString());
                }
            }
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		tileImage = null;
	}
}
