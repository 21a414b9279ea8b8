package de.syreren.events;

import de.syreren.AFNode;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeManager;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.context.ShowNodeContext;
import de.syreren.views.AFView;

/**
 * This class checks for nodes from redirects and loads these nodes dynamic.
 *
 */
public class RedirectHandler {
	/**
	 * current view of type AFView to keep reference
	 */
	private static AFView currentView;

	/**
	 * current mergeContainer to keep reference
	 */
	private static MergeContainer currentContainer;

	/**
	 * current activity to keep reference
	 */
	private static BaseActivity currentActivity;

	/**
	 * current node to keep reference
	 */
	private static AFNode currentNode;

	/**
	 * Handles redirects to dynamic nodes.
	 *
	 * @param url Absolute URL that is requested
	 */
	public static synchronized void redirect(final String url) {
		// Redirect loads are requested ahead of normal-priority loads.
		NetworkOptions options = new NetworkOptions(url);
		options.highPriority = true;
		if (currentActivity != null) {
			// The runnable repeats this redirect with the same URL; if no service is returned now,
			// nothing else happens in this call.
			final BackendService backendService = 
					currentActivity.getBackendService(new Runnable() {
						@Override
						public void run() {
							redirect(url);
						}
			});
			if (backendService != null) backendService.getNodeManager().getNode(options,
					new NodeManager.NodeCallback() {
						@Override
						public void gotRedirect(String url) {
							// do nothing
						}
						
						@Override
						public void gotNode(AFNode node) {
							// The static fields are read when the node arrives, not when it was
							// requested, so a later setCurrentView changes where it is shown. A
							// node with the current node's URL is not shown again.
							if (node != null
									&& currentView != null
									&& currentActivity != null
									&& (
											currentNode == null  || 
											!node.getUrl().equals(currentNode.getUrl()))
									) {
								currentActivity.showNode(ShowNodeContext.builder()
										.node(node)
										.parentNode(currentNode)
										.callback(currentView)
										.container(currentContainer)
										.build());
							}
						}
					});
		}
	}
	
	/**
	 * Sets the current view, activity and node
	 *
	 * @param currentView Current view of type AFView
	 * @param currentActivity Current activity
	 * @param currentNode Current node
	 * @param container Current mergeContainer
	 */
	public static synchronized void setCurrentView(
			AFView currentView,
			BaseActivity currentActivity,
			AFNode currentNode,
			MergeContainer container) {
		// All four references are replaced together; a null activity turns later redirects into
		// no-ops.
		RedirectHandler.currentView = currentView;
		RedirectHandler.currentActivity = currentActivity;
		RedirectHandler.currentNode = currentNode;
		RedirectHandler.currentContainer = container;
	}

}
