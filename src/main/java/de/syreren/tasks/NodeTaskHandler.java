/*
 * Callbacks for a node load. NodeTask calls onBeforeUpdateComplete then onUpdateComplete for a
 * loaded node, or onUpdateFailed. The other methods expose preloaded nodes, the merge container,
 * loading hooks, the activity and the data.
 */
package de.syreren.tasks;

import android.app.Activity;

import de.syreren.AFNode;
import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.utils.MergeContainer;

public interface NodeTaskHandler
{
	void onBeforeUpdateComplete(AFNode node, AFDefaultAction action);
	void onUpdateComplete(AFNode node, AFDefaultAction action);
	void onUpdateBegin(boolean noProgressBar, AFDefaultAction action);
	void onUpdateFailed(AFDefaultAction action);

	boolean hasPreloadedNode(String url);
	AFNode getPreloadedNode(String url);
	
	MergeContainer getContainer();
	
	void resetFirstShown();
	
	void showLoading();
	void hideLoading();
	
	Activity getActivity();
	JSON getData();
}
