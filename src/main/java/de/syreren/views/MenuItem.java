/*
 * Builds one menu row: it inflates the item layout, sets the container background, and sets the
 * title text and colour. It also tints the left and right arrow images with the style's preview
 * foreground colour, all chosen for the current orientation.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.SystemHelper;

public class MenuItem extends AFView {

	public MenuItem(Context context) {
		super(context);
	}

	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MenuItem(NodeActivity aActivity, AFNode aNode, AFNode aParentNode, AFStyle aStyle) {
		super(aActivity);
		// The inherited mActivity and mStyle fields are assigned here because the rest of the
		// constructor reads mStyle.
		mActivity = aActivity;
		mStyle = aStyle;
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.item_menu_item, this, true);
		
		RelativeLayout menuItemContainer = (RelativeLayout) findViewById(R.id.menuItemContainer);
		boolean landscape = Application.isLandscape(aActivity);
		// Fallbacks pair a white background with black text and arrows when the style gives no
		// colour.
		menuItemContainer.setBackgroundColor(SystemHelper.parseColor(
				mStyle.getPreviewBackgroundColor(landscape), "#ffffff"));
		
		TextView tv = (TextView) findViewById(R.id.textView);
		tv.setText(aNode.getTitle());
		tv.setTextColor(SystemHelper.parseColor(
				mStyle.getPreviewTitleForegroundColor(landscape), "#000000"));
		String foregroundColor = mStyle.getPreviewForegroundColor(landscape);
		ImageView leftArrow = (ImageView) findViewById(R.id.leftArrow);
		ImageView rightArrow = (ImageView) findViewById(R.id.rightArrow);
		
		// setColorFilter tints the arrow drawables with the parsed colour.
		leftArrow.setColorFilter(SystemHelper.parseColor(foregroundColor, "#000000"));
		rightArrow.setColorFilter(SystemHelper.parseColor(foregroundColor, "#000000"));
	}
}
