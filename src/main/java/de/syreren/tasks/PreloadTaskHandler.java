package de.syreren.tasks;

import de.syreren.AFNode;

/**
 * Receives the outcome of a PreloadItem: exactly one of the three calls per item, on a worker
 * thread.
 */
public interface PreloadTaskHandler
{
	void onPreloadComplete(AFNode node, String url, boolean replaceNode);
	void onPreloadFailed(String url);
	void onPreloadCancelled(String url);
}
