/*
 * Wraps one node as a tappable item view and preloads the content it leads to in the background.
 * The static getItem factory picks the item subclass from the style's preview layout. The
 * node-taking constructors collect preview-scope events and start preload tasks for the URLs those
 * events point to. preloadNode, triggered after fade-in, fetches either the node itself or its
 * touch targets, and the PreloadTaskHandler callbacks track the state and store results. Clicking
 * hands the node to the activity, and onDestroy cancels pending preloads and drops references.
 */
package de.syreren.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;

import com.orhanobut.logger.Logger;

import de.syreren.AFEvent;
import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFEventScope;
import de.syreren.enums.AFPreviewLayout;
import de.syreren.enums.AFViewType;
import de.syreren.tasks.NodeTask;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.tasks.PreloadItem;
import de.syreren.tasks.PreloadTask;
import de.syreren.tasks.PreloadTaskHandler;
import de.syreren.tasks.PriorityAsyncTask;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.ShowNodeContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AFItem extends AFAbstract implements NodeTaskHandler, PreloadTaskHandler
{

	protected static final String TAG = "AFItem";

	protected NodeActivity mActivity;
	protected AFView mView;
	protected AFNode mNode, mParentNode;
	protected AFStyle mStyle;
	protected JSONObject mData;
	protected AFPreviewLayout previewLayout;
	private View overlay;

	protected ArrayList<AFEvent> previewEvents;

    /**
     * Preload progress: 0 when idle, failed or cancelled, 1 while tasks run (set by startPreload),
     * 2 after a completion callback.
     */
    protected int preloadState = 0;
	protected List<PreloadItem> mPreloadItems = new ArrayList<PreloadItem>();
	protected boolean ignoreCacheOnPreload = false;
	/**
	 * Preloaded nodes keyed by URL, filled only by preloads that do not replace mNode.
	 */
	protected Map<String, AFNode> preloadedNodes = new HashMap<String, AFNode>();

	protected boolean mEnabled = true;

	protected boolean isLoaded = false;

	public AFItem(Context context) {
		super(context);
	}

	public AFItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AFItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The node must be non-null here, since fillEvents reads its events immediately.
	 */
	public AFItem(NodeActivity activity, AFNode node) {
		super(activity);
		mActivity = activity;
		mNode = node;
		fillEvents();
	}

	public AFItem(NodeActivity activity, AFView view, AFNode node, AFNode parentNode, AFStyle parentStyle, JSONObject parentData) {
		super(activity);
		mActivity = activity;
		mView = view;
		mNode = node;
		mParentNode = parentNode;
		mStyle = parentStyle;
		mData = parentData;
		fillEvents();
	}

	/**
	 * Reports through the NodeTaskHandler callbacks: failure when there is no node, immediate
	 * completion when the node is already complete and not forced, otherwise a NodeTask with this
	 * item as handler.
	 */
	protected void updateNode(boolean force) {
		onUpdateBegin(force, null);
		if(mNode == null) {
			onUpdateFailed(null);
		} else {
			if(mNode.getIsComplete() && !force) {
				onUpdateComplete(mNode, null);
			} else {
				if(mParentNode != null) {
					new NodeTask(this, mActivity, mNode.getUrl(), null, force).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
				} else {
					new NodeTask(this, mActivity, mNode.getUrl(), null, force).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	@Override
	protected void updateNode() {
		updateNode(false);
	}

	@Override
	public void onBeforeUpdateComplete(AFNode node, AFDefaultAction defaultAction) {}

	@Override
	public void onUpdateComplete(AFNode node, AFDefaultAction defaultAction) {}

	@Override
	public void onUpdateBegin(final boolean pullToRefresh, AFDefaultAction defaultAction) {}

	@Override
	public void onUpdateFailed(AFDefaultAction defaultAction) {}

	public void ignoreCacheOnPreload() {
		ignoreCacheOnPreload = true;
	}

	/**
	 * Besides the click listener, adds the touch overlay only when the node opens a view (a null
	 * view type counts as noView) or reacts to onPreviewTouched, so purely decorative items get no
	 * touch feedback.
	 */
	public void setOnClickListener(final NodeTaskHandler nodeTaskHandler) {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				click(nodeTaskHandler);
			}
		});

		if(mNode != null && (SystemHelper.getNullable(mNode.getViewType(), AFViewType.noView) != AFViewType.noView || AFEvent.getByType(mNode, "onPreviewTouched").size() > 0)) {
			initOverlay();
		}
	}

	/**
	 * Disabled items ignore clicks; the overlay gives haptic feedback only if it exists. The node
	 * is shown with a container carrying just this item's style.
	 */
	public void click(NodeTaskHandler nodeTaskHandler) {
		if(mEnabled) {
			if(overlay != null) {
				overlay.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			mActivity.showNode(ShowNodeContext.builder().node(mNode).parentNode(mParentNode).callback(nodeTaskHandler).container(new MergeContainer(mStyle, new JSONObject())).merged(true).build());
		}
	}

	/**
	 * Marks the item loaded only when it has a node.
	 */
	public void load() {
		if(mNode != null) {
			isLoaded = true;
		}
	}

	public void unload() {
		isLoaded = false;
	}

	public AFStyle getStyle() {return mStyle;}

	/**
	 * A non-empty custom preview layout name always yields a LayeredItem; otherwise the preview
	 * layout chooses the class, defaulting to tile when the style returns null. For example, a
	 * style with no landscape layout in landscape gives a TileItem. Unknown layouts and
	 * constructor exceptions are logged, and null is returned.
	 */
	public static AFItem getItem(NodeActivity activity, final AFView view, final AFNode child, AFNode parent, final AFStyle style, final JSONObject data)
	{
		AFPreviewLayout previewLayout = AFPreviewLayout.tile;
		String customPreviewLayoutName;

		AFItem retItem = null;

		previewLayout = SystemHelper.getNullable(style.getPreviewLayout(Application.isLandscape(activity)), previewLayout);
		customPreviewLayoutName = StyleHelper.getPreviewLayoutName(activity, style, Application.isLandscape(activity));

		try
		{
			if(customPreviewLayoutName != null && customPreviewLayoutName.length() > 0) {
				retItem = new LayeredItem(activity, view, child, parent, style, data);
			} else {
				switch(previewLayout)
				{
					case tile:
						retItem = new TileItem(activity, view, child, parent, style, data);
						break;

					case gallery:
						retItem = new GalleryItem(activity, view, child, parent, style, data);
						break;

					case tab:
						retItem = new TabItem(activity, view, child, parent, style, data);
						break;

					case formElement:
						retItem = FormElement.getItem(activity, view, child, parent, style, data);
						break;

					case imageLeft:
					case extendedImageLeft:
						retItem = new ImageLeftItem(activity, view, child, parent, style, data);
						break;

					case match:
						retItem = new MatchItem(activity, view, child, parent, style, data);
						break;

					default:
						Logger.w("unimplemented preview layout: %s", previewLayout);
				}
			}
		}
		catch (Exception e)
		{
			Logger.e(e, "Failed to create AFItem: %s", previewLayout);
		}

		// Records the layout that was resolved, even for LayeredItem, where tile or the style's
		// value is stored.
		if(retItem != null) {
			retItem.previewLayout = previewLayout;
		}

		return retItem;
	}

	/**
	 * Keeps only preview-scope events and starts a non-replacing preload for each child URL in all
	 * events; nothing happens when the node has no event list.
	 */
	private void fillEvents() {
		List<AFEvent> events = mNode.getEvents();

		if(events != null) {
			previewEvents = new ArrayList<AFEvent>();
			for(AFEvent event : events) {
				if(event.getScope() == AFEventScope.preview) {
					previewEvents.add(event);
				}
			}

			for(String url : StyleHelper.getChildUrls(events)) {
				PreloadItem preloadItem = new PreloadItem(url, this, false, false);
				mPreloadItems.add(preloadItem);
				new PreloadTask(preloadItem, mActivity).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
			}
		}
	}

	@Override
	public String toString() {
		return (mNode != null) ? AFNode.getTitle(mNode):"AFItem";
	}

	public void preloadNode() {
		if(mNode == null) 
		{
			Logger.e("Item preloading: SKIPPED: No Node");
		} 
		else 
		{
            // Starts only when idle (state 0 or below) or, with ignoreCacheOnPreload set, after a
            // completed preload; state 1 blocks a second concurrent run. For example, with the
            // flag set, a state of 2 is reset to 0 and a forced preload begins.
            if(preloadState <= 0 || (ignoreCacheOnPreload && preloadState == 2)) {
				if(preloadState == 2) {
					preloadState = 0;
				}
				// Nodes flagged noCache or already complete are never preloaded.
				if(!SystemHelper.getNullable(mNode.getExtras().getNoCache(), false) && !SystemHelper.getNullable(mNode.getIsComplete(), false)) {
					// A noView node has no content of its own, so its onPreviewTouched targets are
					// preloaded and kept in preloadedNodes; otherwise the node's own URL is
					// fetched and replaces mNode.
					if(mNode.getViewType() == AFViewType.noView) {
						for(String url : StyleHelper.getChildUrls(AFEvent.getByType(mNode, "onPreviewTouched"))) {
							startPreload(this, false, ignoreCacheOnPreload, url);
						}
					} else {
						startPreload(this, true, ignoreCacheOnPreload, mNode.getUrl());
					}
				}
            }
		}
	}

	/**
	 * Each URL gets a PreloadItem kept in mPreloadItems so cancelPreload and the callbacks can
	 * find it.
	 */
	private synchronized void startPreload(PreloadTaskHandler taskHandler, boolean replaceNode, boolean force, String ... urls) {
		preloadState = 1;
		for(String url: urls) {
			PreloadItem preloadItem = new PreloadItem(url, taskHandler, replaceNode, force);
			mPreloadItems.add(preloadItem);
			new PreloadTask(preloadItem, mActivity).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
		}
	}

	public synchronized void cancelPreload() {
		try {
			for(PreloadItem preloadItem : mPreloadItems) {
				preloadItem.cancel();
			}
		} catch (final NullPointerException e) {}
	}

	@Override
	public synchronized void onPreloadComplete(AFNode node, String url, boolean replaceNode) {
	    preloadState = 2;
		for(int i = 0; i < mPreloadItems.size(); i++) {
			if(mPreloadItems.get(i).getUrl().equals(url)) {
				mPreloadItems.remove(i);
				break;
			}
		}

		if(node != null) {
			if(replaceNode) {
				mNode = node;
			} else {
				preloadedNodes.put(url, node);
			}
		}
	}

	@Override
	public synchronized void onPreloadFailed(String url) {
		preloadState = 0;
		for(int i = 0; i < mPreloadItems.size(); i++) {
			if(mPreloadItems.get(i).getUrl().equals(url)) {
				mPreloadItems.remove(i);
				break;
			}
		}
	}

	@Override
	public synchronized void onPreloadCancelled(String url) {
		preloadState = 0;
		for(int i = 0; i < mPreloadItems.size(); i++) {
			if(mPreloadItems.get(i).getUrl().equals(url)) {
				mPreloadItems.remove(i);
				break;
			}
		}
	}

	@Override
	public void onFadeInComplete() {
		preloadNode();
	}

	@Override
	public boolean hasPreloadedNode(String url) {
		return preloadedNodes.containsKey(url);
	}

	@Override
	public AFNode getPreloadedNode(String url) {
		AFNode node = null;
		try {
			node = preloadedNodes.get(url);
		} catch (Exception e) {}

		return node;
	}

	@Override
	public void onPause() {
		super.onPause();

		cancelPreload();
		Logger.i("OnPause: Item: %s", AFNode.getTitle(mNode));
	}

	@Override
	public synchronized void onDestroy() {
		Logger.i("onDestroy: Item: %s", AFNode.getTitle(mNode));

		cancelPreload();

		internalIdentifier = AFNode.getTitle(mNode);
		mActivity = null;
		mNode = null;
		mParentNode = null;

		mPreloadItems.clear();
		preloadedNodes.clear();
	}

	public void hideFooter(boolean hide) {}

	@Override
	protected void fadeIn() {
		super.fadeIn();
	}

	@Override
	protected void finalize() throws Throwable {
		Logger.i("Garbage Collection: Item: %s", internalIdentifier);		
		super.finalize();
	}

	@Override
	public MergeContainer getContainer() {
		// dummy container carrying only the style
		return new MergeContainer(mStyle, new JSONObject());
	}

	@Override
	public void resetFirstShown() {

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

	@Override
	public JSON getData() {
		return new JSON(mData);
	}

	public AFNode getNode() {
		return mNode;
	}

	/**
	 * Creates the overlay on first request, so callers get it even when setOnClickListener did not
	 * add one.
	 */
	public View getItemOverlay() {
		initOverlay();
		return overlay;
	}

	public void enable() {
		mEnabled = true;
	}

	public void orientationChanged(boolean landscape) {}

	/**
	 * Builds the overlay once as a full-size child with a touch background. It exposes the node's
	 * test id as its content description. It needs mActivity and mNode to be set.
	 */
	private void initOverlay() {
		if(overlay == null) {
			overlay = new View(mActivity);
			overlay.setHapticFeedbackEnabled(true);
			overlay.setBackgroundResource(R.drawable.touch_bg);

			// add testid to overlay
			String testId = mNode.getExtras().getTestId();
			if(testId != null) {
				overlay.setContentDescription(testId);
			}

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			addView(overlay, params);
		}
	}
}
