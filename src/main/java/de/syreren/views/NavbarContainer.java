/*
 * Fills a row of navbar items, or a left sliding menu, from the child nodes of one menu node.
 * setup or setupR stores the activity, merges the node's style and data onto the ones passed in,
 * then clears the row and rebuilds it through onUpdateComplete; setupR also reverses the item
 * order. Changes to the row and menu are handed to the activity's runOnUiThread in call order, so
 * the clearing queued by onUpdateBegin happens before the items queued after it. In menu mode a
 * choice is kept in showNode and opened only once the sliding menu has closed, with this container
 * as the callback.
 */
package de.syreren.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFPreviewLayout;
import de.syreren.enums.AFTarget;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.ShowNodeContext;

import java.util.List;

import org.json.JSONObject;

public class NavbarContainer extends LinearLayout implements NodeTaskHandler {

	/**
	 * Created on the first menu-mode update and reused afterwards; showNode and clickItem toggle
	 * it, so they rely on that update having run first.
	 */
	private SlidingMenu slidingMenu;
	private AFStyle mStyle;
	private NodeActivity mActivity;
	private AFView mParentView;
	private AFNode mNode;
	private JSONObject mData;
	/**
	 * Only setupR sets this to true, and setup leaves it unchanged, so a container once set up
	 * with setupR keeps the reversed order.
	 */
	private boolean mRightToLeft = false;
	/**
	 * Read from the style in onUpdateComplete; clickItem uses it to choose between toggling the
	 * menu and opening the tapped item's node. It stays null until an update with activity, node
	 * and hosting view all set.
	 */
	private AFPreviewLayout previewLayout;
	/**
	 * Pending menu choice; the closed listener opens it and clears it, so each choice is opened
	 * only once.
	 */
	private AFNode showNode = null;

	public NavbarContainer(Context context) {
		super(context);
		init(context);
	}

	public NavbarContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navbar_container, this, true);

	}

	/**
	 * With a node, its own style is merged over the given style and its data content over the
	 * given data; with a null node both are kept as passed.
	 */
	private void setInfos(AFNode mNode, AFStyle mStyle, JSONObject mData,
			AFView mParentView) {
		this.mNode = mNode;
		this.mParentView = mParentView;
		this.mData = mData;
		this.mStyle = mStyle;
		if (mNode != null) {
			this.mStyle = AFView.mergeStyles(mStyle, mNode.getStyle());
			JSON childData = mNode.getExtras().getDataContent();
			if (childData != null) {
				this.mData = SystemHelper.mergeJSONObject(this.mData,
						childData.toJSONObject(), 1);
			}
		}
	}

	public void setup(NodeActivity activity, AFNode mNode, AFStyle mStyle,
			JSONObject mData, AFView mParentView) {
		this.mActivity = activity;
		setInfos(mNode, mStyle, mData, mParentView);
		// Clearing is queued before rebuilding, so repeated setups never leave old items next to
		// the new ones.
		onUpdateBegin(false, null);
		onUpdateComplete(mNode, null);
	}

	public void setupR(NodeActivity activity, AFNode mNode, AFStyle mStyle,
			JSONObject mData, AFView mParentView) {
		this.mActivity = activity;
		setInfos(mNode, mStyle, mData, mParentView);
		mRightToLeft = true;
		onUpdateBegin(false, null);
		onUpdateComplete(mNode, null);
	}

	/**
	 * Before setup has stored an activity nothing is removed; the refresh flag and the action are
	 * not used.
	 */
	@Override
	public void onUpdateBegin(boolean refresh,
			AFDefaultAction mDefaultActionHandler) {
		if (mActivity != null) {
			Logger.d("Remove Navbar Items");
			mActivity.runOnUiThread(removeChildrenFromContainer());			
		}

	}

	private Runnable removeChildrenFromContainer() {

		return new Runnable() {
			@Override
			public void run() {
				// Items are held in the inner layout inflated from navbar_container, not directly
				// in this view.
				LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);
				mLinearLayout.removeAllViews();
				requestLayout();
			}
		};
	}

	@Override
	public void onBeforeUpdateComplete(AFNode node,
			AFDefaultAction mDefaultActinHandler) {

	}

	/**
	 * The given node replaces the stored one. Nothing is added unless activity, node and hosting
	 * view are all set; the hosting view's node becomes the parent node of every item. Preview
	 * layouts other than the two handled add nothing.
	 */
	@Override
	public void onUpdateComplete(AFNode node, AFDefaultAction defaultaction) {
		this.mNode = node;
		if (mActivity != null && this.mNode != null && mParentView != null) {
			final AFNode parent = mParentView.getNode();
			boolean isLandscape = Application.isLandscape(mActivity);
			previewLayout = mStyle.getPreviewLayout(isLandscape);
			if (previewLayout == AFPreviewLayout.itemsOnNavbar) {
				final List<AFNode> nodes = mNode.getNodes();
				Logger.d("Adding " + nodes.size() + " elements to navbar");
				// Right-aligned containers add their items in reverse order
				if (mRightToLeft) {
					// For children A, B, C the items are added as C, B, A, so the first child ends
					// up last in the row.
					for (int i = (nodes.size() - 1); i >= 0; i--) {
						final int buf = i;
						mActivity.runOnUiThread(addChildToContainer(
								nodes.get(buf), parent));
					}
				} else {
					for (int i = 0; i < nodes.size(); i++) {
						final int buf = i;
						mActivity.runOnUiThread(addChildToContainer(
								nodes.get(buf), parent));
					}
				}
			}
			else if(previewLayout == AFPreviewLayout.itemsOnMenu)
			{
				// The menu receives the children, and the row gets a single item for the menu node
				// itself, with no parent, whose tap toggles the menu.
				mActivity.runOnUiThread(setupMenuLeft(node));
				mActivity.runOnUiThread(addChildToContainer(mNode, null));
			}

		}
	}

	/**
	 * Each item gets the container data with its own data content merged over it and the container
	 * style with its own style merged over it; a tap goes to clickItem.
	 */
	private Runnable addChildToContainer(final AFNode node,
			final AFNode parentNode) {
		return new Runnable() {
			@Override
			public void run() {

				JSON childData = node.getExtras().getDataContent();
				JSONObject data = mData;
				if (childData != null) {
					data = SystemHelper.mergeJSONObject(mData,
							childData.toJSONObject(), 1);
				}
				final NavbarItem nitem = new NavbarItem(mActivity,
						node, parentNode, AFView.mergeStyles(mStyle,
								node.getStyle()), data);

				nitem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						clickItem(nitem);
					}
				});

				LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);
				mLinearLayout.addView(nitem);
				requestLayout();
			}

		};
	}

	/**
	 * The menu is built once, in left mode with touch-above mode set to none, so it is moved
	 * through toggle calls; its entries are then rebuilt from the node's children.
	 */
	private Runnable setupMenuLeft(final AFNode node) {
		return new Runnable() {
			@Override
			public void run() {
				if (slidingMenu == null) {
					slidingMenu = new SlidingMenu(mActivity);
					slidingMenu.setMode(SlidingMenu.LEFT);
					slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					slidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		        	slidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow_right);
					slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
					slidingMenu.setFadeDegree(0.35f);
					slidingMenu.attachToActivity(mActivity,
							SlidingMenu.SLIDING_CONTENT);
					slidingMenu.setMenu(R.layout.slidingmenu);
				}

				final List<AFNode> nodes = node.getNodes();

				LinearLayout container = (LinearLayout) slidingMenu
						.findViewById(R.id.linearLayout);

				boolean isLandscape = Application.isLandscape(mActivity);

				String backgroundColor = mStyle.getContentBackgroundColor(isLandscape);

				if (container != null) {
					container.setBackgroundColor(SystemHelper.parseColor(
							backgroundColor, "#cccccc"));
					// Entries from an earlier setup are removed first, so calling this again does
					// not duplicate them.
					container.removeAllViews();

					for (final AFNode child : nodes) {
						
						AFStyle childStyle = AFView.mergeStyles(mStyle, child.getStyle());
						
						final MenuItem mi = new MenuItem(mActivity,
								child, node, childStyle);
						mi.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								showNode(child);
							}
						});
						container.addView(mi);

					}
					container.requestLayout();
				}
				// Show the selected node once the menu has closed
				slidingMenu
						.setOnClosedListener(new SlidingMenu.OnClosedListener() {

							@Override
							public void onClosed() {
								// Closing the menu without a choice leaves showNode null, so
								// nothing is opened; a choice is opened with the stored menu node
								// as parent and the view as fallback target.
								if (showNode != null) {

									mActivity
											.showNode(ShowNodeContext
													.builder()
													.node(showNode)
													.parentNode(mNode)
													.callback(
															NavbarContainer.this)
													.container(
															new MergeContainer(
																	mStyle,
																	new JSONObject()))
													.fallbackTarget(
															AFTarget.view)
													.build());

									showNode = null;
								}

							}
						});
			}
		};
	}

	@Override
	public void onUpdateFailed(AFDefaultAction mDefaultActionHandler) {

	}

	/**
	 * The choice is stored before toggling, since the node is opened only in the closed listener.
	 */
	private void showNode(AFNode node) {
		showNode = node;
		slidingMenu.toggle();
	}

	/**
	 * In menu mode the row holds only the menu button, so a tap toggles the menu; otherwise the
	 * item's node opens with the hosting view as callback.
	 */
	public void clickItem(NavbarItem nci) {
		if(previewLayout == AFPreviewLayout.itemsOnMenu)
		{		
			slidingMenu.toggle();		
		}
		else
		{
			mActivity.showNode(ShowNodeContext.builder().node(nci.getNode())
					.parentNode(nci.getParentNode()).callback(mParentView)
					.container(new MergeContainer(mStyle, new JSONObject()))
					.fallbackTarget(AFTarget.view).build());
		}
	}

	@Override
	public boolean hasPreloadedNode(String path) {
		return false;
	}

	@Override
	public AFNode getPreloadedNode(String path) {
		return null;
	}

	/**
	 * Each call returns a new container built from the current style and an empty object.
	 */
	@Override
	public MergeContainer getContainer() {
		return new MergeContainer(mStyle, new JSONObject());
	}

	@Override
	public void resetFirstShown() {
		if(mParentView != null)
		{
			mParentView.resetFirstShown();
		}
	}

	@Override
	public void showLoading() {
	}

	@Override
	public void hideLoading() {

	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Wraps the current merged data in a new JSON object on each call.
	 */
	@Override
	public JSON getData() {

		return new JSON(mData);
	}

}
