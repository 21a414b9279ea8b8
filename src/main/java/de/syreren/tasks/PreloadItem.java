/*
 * Holds one queued preload request for PreloadTask and passes its outcome back to a
 * PreloadTaskHandler. The item's own monitor guards the cancel flag and the attached NodeRequest.
 * Because of this, a cancel that comes before setRequest still cancels the request once it is
 * attached.
 */
package de.syreren.tasks;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.net.NodeManager;

public class PreloadItem
{
	private String mUrl = null;
	private PreloadTaskHandler mCallback = null;
	private boolean mReplaceNode = false;
	private boolean mNoCache = false;

	private boolean mIsCancelled = false;

	private NodeManager.NodeRequest request = null;
	
	public PreloadItem(String url, PreloadTaskHandler callback, boolean replaceNode, boolean noCache)
	{
		mUrl = url;
		mCallback = callback;
		mReplaceNode = replaceNode;
		mNoCache = noCache;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public PreloadTaskHandler getCallback()
	{
		return mCallback;
	}

	boolean getNoCache()
	{
		return mNoCache;
	}

	/**
	 * A cancel made after the request is attached stops it directly. The flag also makes
	 * PreloadTask skip the item while it is still queued.
	 */
	public synchronized void cancel()
	{
		if(request != null) request.cancel();
		mIsCancelled = true;
		Logger.w("Preload cancelled: " + mUrl + (mNoCache ? " (no cache)" : ""));
	}

	void fireOnCancelledEvent()
	{
		if(mCallback != null)
		{
			mCallback.onPreloadCancelled(mUrl);
		}
	}

	synchronized boolean isCancelled()
	{
		return mIsCancelled;
	}

	void complete(AFNode node)
	{
		Logger.i("Preload completed: " + mUrl + (mNoCache ? " (no cache)" : ""));
		if(mCallback != null)
		{
			mCallback.onPreloadComplete(node, mUrl, mReplaceNode);
		}
	}

	void fail()
	{
		Logger.i("Preload failed: " + mUrl + (mNoCache ? " (no cache)" : ""));
		if(mCallback != null)
		{
			mCallback.onPreloadFailed(mUrl);
		}
	}
	
	synchronized void setRequest(NodeManager.NodeRequest request)
	{
		this.request = request;
		// This covers a cancel that happened between dispatch and attachment.
		if(mIsCancelled && request != null) request.cancel();
	}
}
