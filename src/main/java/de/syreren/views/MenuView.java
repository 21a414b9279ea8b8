/*
 * Wraps a SlidingMenu attached to the activity, which slides in an AFView for a node from the left
 * or right. setNode reuses the current view when the node's URL matches the one shown. Otherwise
 * it builds a new view, sizes the menu from the style, replaces the layout's child and opens the
 * menu once the view's node update calls back. The parent AFView shows a disabling overlay while
 * the menu is open and hides it on close; hide() returns to the content and pauses the view.
 */
package de.syreren.views;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.UnitSize;
import de.syreren.utils.context.AppContext;

public class MenuView {
	/**
	 * URL of the node whose view is in the layout; it is set together with view, so a non-null
	 * value means view is non-null too.
	 */
	private String urlShown;
	private NodeActivity mActivity;
	private SlidingMenu menu;
	private AFView view;
	private RelativeLayout layout;
	private AFView mParent;

	public MenuView(NodeActivity mActivity, AFView mParent, boolean left) {
		this.mActivity = mActivity;
		this.mParent = mParent;
		menu = new SlidingMenu(mActivity);
		menu.setMode(left ? SlidingMenu.LEFT : SlidingMenu.RIGHT);
		// With TOUCHMODE_NONE no swipe on the content opens the menu; it is opened only from code.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// Initial width only; setNode replaces it from the style before each new view.
		menu.setBehindWidth(mActivity.getSystemHelper().getMenuWidth());
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(mActivity, SlidingMenu.SLIDING_CONTENT);
		// Both listeners hide the overlay, so it is removed at the start and at the end of
		// closing.
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				MenuView.this.mParent.hideDisableOverlay();
			}
		});
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				MenuView.this.mParent.hideDisableOverlay();
			}
		});
		layout = new RelativeLayout(mActivity);
		menu.setMenu(layout);
	}

	public void setNode(AFNode aNode, AFNode mParentNode,
			MergeContainer container) {
		// Same node again: the existing view is resumed and shown without rebuilding it, and
		// nothing happens if the menu is already open.
		if (urlShown != null && urlShown.equals(aNode.getUrl())) {
			if (!menu.isMenuShowing()) {
				view.onResume();
				mParent.showDisableOverlay();
				menu.showMenu(true);
				Logger.d("Menu shown.");
			}
		} else {
			AFStyle style = container.style;
			// The width defaults to "80%" and is resolved by UnitSize against the device width in
			// pixels.
			String contentMenuWidth = SystemHelper.getNullable(
					StyleHelper.getContentMenuWidth(mActivity, style,
							Application.isLandscape(mActivity)), "80%");
			SystemHelper systemHelper = mActivity.getSystemHelper();
			UnitSize menuWidth = new UnitSize(contentMenuWidth, systemHelper);
			menu.setBehindWidth((int) menuWidth.getSize(systemHelper
					.getDeviceWidthPx()));

			AFView newView = AFView.getView(new AppContext(mActivity, aNode, mParentNode,
					style, container.data));
			// If no view can be built for the node, the old view and urlShown stay as they were.
			if (newView != null) {
				view = newView;
				view.setIsInMenu(true);
				view.setMenu(this);
				view.hideNavbar();
				view.setAFParent(mParent);
				// Pull-to-refresh is turned off inside the menu.
				View pullV = view.findViewById(R.id.pullToRefresh);
				if (pullV instanceof SwipeRefreshLayout) {
					pullV.setEnabled(false);
				}
				layout.removeAllViews();
				layout.addView(view);
				// urlShown is recorded before the update finishes, so a repeat call during loading
				// takes the reuse branch.
				urlShown = aNode.getUrl();
				view.updateNode(new Runnable() {
					@Override
					public void run() {
						if (!menu.isMenuShowing() && mActivity != null) {
							// The show step is posted to the UI thread so the view and menu calls
							// run there, whatever thread invokes the callback.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									view.onResume();
									mParent.showDisableOverlay();
									menu.showMenu(true);
									Logger.d("Menu shown.");
								}
							});
						}
					}
				});
				Logger.d("View added.");
			}
		}
	}

	/**
	 * Returns true only if the menu was open at call time. The actual close and the onPause of the
	 * view run later on the UI thread.
	 */
	public boolean hide(final boolean animation) {
		if (mActivity != null && menu.isMenuShowing()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					menu.showContent(animation);
					view.onPause();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Does nothing until a view has been set.
	 */
	void hideLoading() {
		if (view != null) {
			view.hideLoading();
		}
	}
}
