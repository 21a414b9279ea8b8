/*
 * Builds one square navbar tile from a node's preview: an image loaded through the backend's image
 * manager, an icon-font glyph, or plain text. The constructor taking a NodeActivity stores node,
 * parent node, style and data in the inherited fields, inflates the tile and sizes its root from
 * the preview font size. An image tile is later widened to keep the bitmap's aspect ratio at that
 * height. The other constructors only call super, and load does nothing.
 */
package de.syreren.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFPreviewType;
import de.syreren.events.RedirectHandler;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.utils.FontAwesomeHelper;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import org.json.JSONObject;

public class NavbarItem extends AFView {

	private RelativeLayout container;

	public NavbarItem(Context context) {

		super(context);
	}

	public NavbarItem(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public NavbarItem(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
	}

	public NavbarItem(final NodeActivity context, AFNode node,
			AFNode parentNode, AFStyle parentStyle, JSONObject data) {
		super(context);
		mActivity = context;
		mNode = node;
		mParentNode = parentNode;
		mStyle = parentStyle;
		mData = data;
	
		// The test id becomes the content description only when the node provides one.
		final String testId = node.getExtras().getTestId();
		if(testId != null)
		{
			setContentDescription(testId);
		}

		boolean isLandscape = Application.isLandscape(context);

		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.navbar_item, this, true);

		container = (RelativeLayout) findViewById(R.id.root);
		final TextView tileText = (TextView) findViewById(R.id.icon);
		final ImageView tileImage = (ImageView) findViewById(R.id.image);

		tileText.setTextColor(SystemHelper.parseColor(
				parentStyle.getPreviewForegroundColor(isLandscape), "#FFFFFFFF"));
		// With no preview font size the value is 32; the scaled pixel value is set as both width
		// and height, so the tile is square until an image arrives.
		int height = SystemHelper.getNullable(
				StyleHelper.getPreviewFontSize(context, parentStyle, isLandscape),
				32);
		SystemHelper systemHelper = mActivity.getSystemHelper();
		container.getLayoutParams().width = container.getLayoutParams().height = (int) systemHelper.toScaledPx(height);

		if (node.getPreviewType() == AFPreviewType.image) {
			// Without a backend service no image is requested and the tile stays empty at its
			// square size.
			BackendService backendService = mActivity.getBackendService(null);
			if(backendService != null) {
				backendService.getImageManager().getImage(new ImageOptions(node.getPreview(), ImageOptions.DeliveryMode.opportunistic), new ImageManager.ImageCallback() {
					@Override
					public void gotImage(final Bitmap bitmap) {
						// The bitmap is applied through runOnUiThread, and only when both bitmap
						// and activity are non-null.
						if (null != bitmap && mActivity != null) {
							mActivity.runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											// For a height of 96 px and a 200 by 100 bitmap the
											// width becomes 96 * 200 / 100 = 192; multiplying
											// before dividing keeps integer precision.
											tileImage.setImageBitmap(bitmap);
											// Keep the height and fit the width to the image's aspect ratio
											container
													.getLayoutParams().width = container
													.getLayoutParams().height
													* bitmap.getWidth()
													/ bitmap.getHeight();
										}
									});
						}
					}

					@Override
					public void gotRedirect(String location) {
						RedirectHandler.redirect(location);
					}
				});
			}


		} else if (node.getPreviewType() == AFPreviewType.fontAwesomeLabel) {

			// The preview names an icon that FontAwesomeHelper turns into its glyph; ellipsizing
			// is turned off and the glyph uses the same size number as the tile.
			TypefaceManager.setTypeface(tileText, "FontAwesome");
			tileText.setEllipsize(null);
			tileText.setText(FontAwesomeHelper.getIcon(node.getPreview()));
			systemHelper.setFontSize(tileText, Integer.valueOf(height));

		} else if (node.getPreviewType() == AFPreviewType.label) {
			// The preview text is shown as given; other preview types leave the tile sized but
			// empty.
			tileText.setText(node.getPreview());
			systemHelper.setFontSize(tileText, Integer.valueOf(height));
		}
	}


	@Override
	public void load() {

	}
}
