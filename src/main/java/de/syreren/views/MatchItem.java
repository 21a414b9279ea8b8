/*
 * Builds a list cell that previews a two-sided match: a title, left and right images, side texts,
 * full and half scores, and middle separators. The NodeActivity constructor inflates the layout
 * and styles every text view from the AFStyle for the current orientation. It then parses the
 * node's preview JSON to fill the texts and remember the image URLs. Images are not fetched there:
 * load() starts requests for the remembered URLs and unload() clears the images and cancels those
 * requests. Both are guarded by the inherited isLoaded flag, so a repeated call does nothing.
 */
package de.syreren.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MatchItem extends AFItem {
	private ImageView imageLeft;
	/**
	 * Set only when the preview JSON has "imageLeft"; while null, load and unload skip the left
	 * image.
	 */
	private String imageLeftUrl;
	/**
	 * Pending request kept so unload can cancel it; null when nothing is loading.
	 */
	private ImageManager.ImageRequest leftImageRequest;
	private ImageView imageRight;
	/**
	 * Same role as imageLeftUrl, for the "imageRight" key.
	 */
	private String imageRightUrl;
	private ImageManager.ImageRequest rightImageRequest;

	public MatchItem(Context context) {
		super(context);
	}

	public MatchItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatchItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Styling is applied to all views first and content second, so a malformed preview still
	 * leaves a fully styled but partly empty cell.
	 */
	@SuppressLint("SetTextI18n")
	public MatchItem(NodeActivity aActivity, AFView aParentList, AFNode aNode,
			AFNode aParentNode, AFStyle aStyle, JSONObject someData) {
		super(aActivity, aParentList, aNode, aParentNode, aStyle, someData);
		boolean isLandscape = Application.isLandscape(aActivity);
		LayoutInflater mInflater = (LayoutInflater) aActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.item_match, this, true);
		TextView tVTitle = (TextView) findViewById(R.id.container_title);
		imageLeft = (ImageView) findViewById(R.id.image_left);
		imageRight = (ImageView) findViewById(R.id.image_right);

		TextView textLeft = (TextView) findViewById(R.id.text_left);
		TextView textMiddle = (TextView) findViewById(R.id.text_middle);
		TextView textRight = (TextView) findViewById(R.id.text_right);
		TextView scoreLeft = (TextView) findViewById(R.id.score_left);
		TextView scoreRight = (TextView) findViewById(R.id.score_right);
		TextView textMiddleTop = (TextView) findViewById(R.id.text_middle_top);
		TextView scoreLeftHalf = (TextView) findViewById(R.id.score_left_half);
		TextView scoreRightHalf = (TextView) findViewById(R.id.score_right_half);

		// A null hide setting from the style counts as false, so the title shows by default.
		boolean hideTitle = SystemHelper.getNullable(
				aStyle.getPreviewHideTitle(Application.isLandscape(aActivity)),
				false);
		if (!hideTitle) {
			tVTitle.setText(aNode.getTitle());
			tVTitle.setVisibility(View.VISIBLE);
			StyleHelper.setTextAlignment(tVTitle, SystemHelper.getNullable(
					aStyle.getPreviewTitleScaleType(Application
							.isLandscape(aActivity)), AFScaleType.alignLeft));
		} else {
			// INVISIBLE still takes up space, so the height is forced to 0 and a layout pass
			// requested to collapse the title row.
			tVTitle.setVisibility(View.INVISIBLE);
			tVTitle.setHeight(0);
			requestLayout();
		}
		// Title colour, font, size and line breaking are applied even when the title is hidden.
		tVTitle.setTextColor(SystemHelper.parseColor(
				aStyle.getPreviewTitleForegroundColor(isLandscape), "#ffffff"));
		TypefaceManager.setTypeface(tVTitle,
				aStyle.getPreviewTitleFont(isLandscape));
		SystemHelper systemHelper = mActivity.getSystemHelper();
		systemHelper.setFontSize(tVTitle, StyleHelper.getPreviewTitleFontSize(
				mActivity, aStyle, isLandscape));
		StyleHelper.setLineBreakMode(tVTitle,
				aStyle.getPreviewTitleLineBreakMode(isLandscape));

		setBackgroundColor(SystemHelper.parseColor(
				aStyle.getPreviewBackgroundColor(isLandscape), "#000000"));

		// Two colour roles are used: the main foreground for the middle text and full scores, the
		// subtitle colour for side texts, middle-top text and half scores. Fonts and sizes below
		// follow the same split.
		int previewForegroundColor = SystemHelper.parseColor(
				aStyle.getPreviewForegroundColor(isLandscape), "#ffffff");
		int previewSubtitleForegroundColor = SystemHelper
				.parseColor(aStyle
						.getPreviewSubtitleForegroundColor(isLandscape),
						"#ffffff");

		textLeft.setTextColor(previewSubtitleForegroundColor);
		textRight.setTextColor(previewSubtitleForegroundColor);
		textMiddle.setTextColor(previewForegroundColor);
		scoreLeft.setTextColor(previewForegroundColor);
		scoreRight.setTextColor(previewForegroundColor);
		textMiddleTop.setTextColor(previewSubtitleForegroundColor);
		scoreLeftHalf.setTextColor(previewSubtitleForegroundColor);
		scoreRightHalf.setTextColor(previewSubtitleForegroundColor);

		String previewFont = aStyle.getPreviewFont(isLandscape);
		String previewSubtitleFont = aStyle.getPreviewSubtitleFont(isLandscape);
		TypefaceManager.setTypeface(textLeft, previewSubtitleFont);
		TypefaceManager.setTypeface(textRight, previewSubtitleFont);
		TypefaceManager.setTypeface(textMiddle, previewFont);
		TypefaceManager.setTypeface(scoreLeft, previewFont);
		TypefaceManager.setTypeface(scoreRight, previewFont);
		TypefaceManager.setTypeface(textMiddleTop, previewSubtitleFont);
		TypefaceManager.setTypeface(scoreLeftHalf, previewSubtitleFont);
		TypefaceManager.setTypeface(scoreRightHalf, previewSubtitleFont);

		Integer previewFontSize = StyleHelper.getPreviewFontSize(mActivity,
				aStyle, isLandscape);
		Integer previewSubTitleFontSize = StyleHelper.getPreviewSubTitleFontSize(
				mActivity, aStyle, isLandscape);
		// A size is applied only when the style yields one; otherwise the views keep the size from
		// the layout.
		if (previewSubTitleFontSize != null) {
			systemHelper.setFontSize(textLeft, previewSubTitleFontSize);
			systemHelper.setFontSize(textRight, previewSubTitleFontSize);
			systemHelper.setFontSize(textMiddleTop, previewSubTitleFontSize);
			systemHelper.setFontSize(scoreLeftHalf, previewSubTitleFontSize);
			systemHelper.setFontSize(scoreRightHalf, previewSubTitleFontSize);
		}
		if (previewFontSize != null) {
			systemHelper.setFontSize(textMiddle, previewFontSize);
			systemHelper.setFontSize(scoreLeft, previewFontSize);
			systemHelper.setFontSize(scoreRight, previewFontSize);
		}

		// The preview is a JSON object string in which every key is optional; with no preview at
		// all, the layout's defaults stay untouched.
		String preview = aNode.getPreview();
		if (preview != null) {
			try {
				JSONObject previewJSON = new JSONObject(preview);
				if (previewJSON.has("imageLeft")) {
					// An image view is made visible only when its key is present, and its URL is
					// stored for load().
					imageLeft.setVisibility(VISIBLE);
					imageLeft.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageLeftUrl = previewJSON.getString("imageLeft");
				}
				if (previewJSON.has("imageRight")) {
					imageRight.setVisibility(VISIBLE);
					imageRight.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageRightUrl = previewJSON.getString("imageRight");
				}
				if (previewJSON.has("textLeft")) {
					textLeft.setText(previewJSON.getString("textLeft"));
				}
				if (previewJSON.has("textRight")) {
					textRight.setText(previewJSON.getString("textRight"));
				}
				// A missing textMiddle or textMiddleTop falls back to ":" as a separator.
				if (previewJSON.has("textMiddle")) {
					textMiddle.setText(previewJSON.getString("textMiddle"));
				} else {
					textMiddle.setText(":");
				}
				if (previewJSON.has("scoreLeft")) {
					scoreLeft.setText(previewJSON.getString("scoreLeft"));
				}
				if (previewJSON.has("scoreRight")) {
					scoreRight.setText(previewJSON.getString("scoreRight"));
				}
				if (previewJSON.has("textMiddleTop")) {
					textMiddleTop.setText(previewJSON
							.getString("textMiddleTop"));
				} else {
					textMiddleTop.setText(":");
				}
				// Half scores are split across two views and wrapped in brackets, e.g.
				// scoreLeftHalf "1" and scoreRightHalf "0" show "(1" and "0)". Missing keys still
				// show the bare brackets.
				if (previewJSON.has("scoreLeftHalf")) {
					scoreLeftHalf.setText("("
							+ previewJSON.getString("scoreLeftHalf"));
				} else {
					scoreLeftHalf.setText("(");
				}
				if (previewJSON.has("scoreRightHalf")) {
					scoreRightHalf.setText(previewJSON
							.getString("scoreRightHalf") + ")");
				} else {
					scoreRightHalf.setText(")");
				}
			} catch (JSONException e1) {
				// Keys are read in order, so on a JSON error the views already filled keep their
				// values and later keys are not applied.
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void load() {
		// Marks the cell as loaded before any request starts, so a second call cannot start
		// duplicate requests.
		if (isLoaded)
			return;
		isLoaded = true;
		if (imageLeft != null && imageLeftUrl != null) {
			Logger.d("Load image: " + imageLeftUrl);
			leftImageRequest = StyleHelper.setImage(mActivity, imageLeft,
					imageLeftUrl, null);
		} else {
			// A side without a URL is logged and skipped; the cell still fades in.
			Logger.e("Not loading an image");
		}
		if (imageRight != null && imageRightUrl != null) {
			Logger.d("Load image: " + imageRightUrl);
			rightImageRequest = StyleHelper.setImage(mActivity, imageRight,
					imageRightUrl, null);
		} else {
			Logger.e("Not loading an image");
		}
		fadeIn();
	}

	/**
	 * Counterpart to load: it runs only when loaded and resets the flag so a later load starts
	 * again.
	 */
	@Override
	public void unload() {
		if (!isLoaded)
			return;
		isLoaded = false;
		if (imageLeft != null && imageLeftUrl != null) {
			// Resource id 0 clears the displayed image. The request is then cancelled so a late
			// result is not placed into the view.
			imageLeft.setImageResource(0);
			if (leftImageRequest != null) {
				leftImageRequest.cancel();
				leftImageRequest = null;
			}
			Logger.d("Unload image: " + imageLeftUrl);
		}
		if (imageRight != null && imageRightUrl != null) {
			imageRight.setImageResource(0);
			if (rightImageRequest != null) {
				rightImageRequest.cancel();
				rightImageRequest = null;
			}
			Logger.d("Unload image: " + imageRightUrl);
		}
		fadeOut();
	}
}
