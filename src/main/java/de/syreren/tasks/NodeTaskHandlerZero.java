/*
 * Connects a node load to BaseActivity.showNode. handle() tells the calling view that an update
 * begins and starts a NodeTask with this object as handler. When the node arrives,
 * onUpdateComplete merges the node's data content into the container data and asks the activity to
 * show it with the stored parent, show type, target and depth limit. mCallback is the view that
 * asked for the load, and mCurrentCallback is the view that receives the shown node; for a view
 * inside a TabView, both can move to the tab's current view. Preloading is not offered, and the
 * loading hooks do nothing.
 */
package de.syreren.tasks;

import android.app.Activity;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.R;
import de.syreren.ShowNodeType;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFTarget;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.ShowNodeContext;
import de.syreren.views.AFView;
import de.syreren.views.TabView;

import org.json.JSONObject;

public class NodeTaskHandlerZero implements NodeTaskHandler
{
	protected static final String TAG = "NodeTaskHandlerZero";

	private BaseActivity mActivity;
	private NodeTaskHandler mCallback;
	private String mUrl;
	private AFNode mParentNode;
	private MergeContainer mContainer;
	private ShowNodeType mShowType;
	private NodeTaskHandler mCurrentCallback;
	private AFTarget target;
	private Integer navigationDepthLimit;
	
	public NodeTaskHandlerZero(BaseActivity caller, NodeTaskHandler callback, AFNode parent, String url, MergeContainer container, ShowNodeType showType, AFTarget target, Integer navigationDepthLimit)
	{
		mActivity = caller;
		mCallback = callback;
		mUrl = url;
		mParentNode = parent;
		mContainer = container;
		mShowType = showType;
		this.target = target;
		this.navigationDepthLimit = navigationDepthLimit;
	}
	
	/**
	 * This constructor leaves target and navigationDepthLimit null, so showNode gets neither, and
	 * mCurrentCallback is never reset to mCallback.
	 */
	public NodeTaskHandlerZero(BaseActivity caller, NodeTaskHandler callback, AFNode parent, String url, MergeContainer container, ShowNodeType showType)
	{
		mActivity = caller;
		mCallback = callback;
		mUrl = url;
		mParentNode = parent;
		mContainer = container;
		mShowType = showType;
	}
	
	public void handle()
	{
		try
		{
			if(mCallback != null)
			{
				// Only mCurrentCallback moves to the tab's current view here; mCallback stays the
				// original caller, so onUpdateComplete can return to it.
				mCurrentCallback = mCallback;
				
				if(mCallback instanceof AFView)
				{
					AFView view = (AFView) mCallback;
					AFView parent = view.getAFParent();
				
					if(parent != null && parent instanceof TabView)
					{
						view = ((TabView) parent).getCurrentView();
						if(view != null) mCurrentCallback = view;
					}
				}
				
				mCurrentCallback.onUpdateBegin(false, null);
			}
		}
		catch(Exception e)
		{
			Logger.e(e, "handle");
		}
		
		// A null action is passed, so every callback from this task receives null as its action.
		NodeTask task = new NodeTask(this, mActivity, mUrl, null);
		task.executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBeforeUpdateComplete(AFNode node, AFDefaultAction action)
	{
	}

	@Override
	public void onUpdateComplete(AFNode node, AFDefaultAction action)
	{
		try
		{
			JSONObject data = mContainer.data;
			
			JSON childData = node.getExtras().getDataContent();
			if(childData != null)
			{
				// The field mContainer.data is not reassigned; the merged object reaches showNode
				// only through the new MergeContainer below.
				data = SystemHelper.mergeJSONObject(data, childData.toJSONObject(), 1);
			}
			
			// For any explicit target other than view, the node is shown through the original
			// caller rather than the tab's current view.
			if(target != null && target != AFTarget.view)
			{
				mCurrentCallback = mCallback;
			}
			
			// A caller view that sits in a menu gets view as its fallback target; any other caller
			// gets no fallback.
			final boolean isInMenu = mCallback != null && mCallback instanceof AFView && ((AFView) mCallback).isInMenu();
			mActivity.showNode(ShowNodeContext.builder()
								.node(node)
								.parentNode(mParentNode)
								.callback(mCurrentCallback)
								.container(new MergeContainer(mContainer.style, data))
								.showType(mShowType)
								.target(target)
								.fallbackTarget(isInMenu ? AFTarget.view : null)
								.navigationDepthLimit(navigationDepthLimit)
								.build());
		}
		catch(Exception e)
		{
			Logger.e(e, "onUpdateComplete");
		}
	}

	@Override
	public void onUpdateBegin(boolean reset, AFDefaultAction action)
	{
		try
		{
			if(mCallback != null)
			{
				if(mCallback instanceof AFView)
				{
					AFView view = (AFView) mCallback;
					AFView parent = view.getAFParent();
				
					if(parent != null && parent instanceof TabView)
					{
						view = ((TabView) parent).getCurrentView();
						// Unlike handle, this overwrites mCallback itself, so later
						// onUpdateFailed, resetFirstShown and the target reset in onUpdateComplete
						// all use the tab's current view.
						if(view != null) mCallback = view;
					}
				}
				
				mCallback.onUpdateBegin(reset, action);
			}
		}
		catch(Exception e)
		{
			Logger.e(e, "onUpdateBegin");
		}
	}

	@Override
	public void onUpdateFailed(AFDefaultAction mAction)
	{
		try
		{
			// A callback that is not an AFView, null included, gets no error page, so the failure
			// shows nothing.
			if(mCallback instanceof AFView)
			{
				Application.showErrorPage((AFView) mCallback, mActivity.getString(R.string.errorDataLoading), true);
			}
		}
		catch(Exception e)
		{
			Logger.e(e, "onUpdateFailed");
		}
	}

	@Override
	public boolean hasPreloadedNode(String url)
	{
		return false;
	}

	@Override
	public AFNode getPreloadedNode(String url)
	{
		return null;
	}

	@Override
	public MergeContainer getContainer()
	{
		return mContainer;
	}

	@Override
	public void resetFirstShown()
	{
		if(mCallback != null) mCallback.resetFirstShown();
	}

	@Override
	public void showLoading()
	{
	}

	@Override
	public void hideLoading()
	{
	}

	@Override
	public Activity getActivity()
	{
		return mActivity;
	}
	
	@Override
	public JSON getData()
	{
		return new JSON(mContainer.data);
	}
}
