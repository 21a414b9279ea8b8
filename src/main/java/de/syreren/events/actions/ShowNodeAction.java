/*
 * Opens a node for the showNode, replaceNode and replaceAllNodes actions. The three registered
 * instances differ only in the ShowNodeType they carry. The parameter is either a plain URL or a
 * JSON object with url, data, distinct, target and navigationDepthLimit, and its data is merged
 * into the container before showNode passes everything to NodeTaskHandlerZero. When the app is not
 * in the foreground, the URL is written to shared preferences instead of being opened.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BaseActivity;
import de.syreren.ShowNodeType;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFTarget;
import de.syreren.events.AFEventHandling;
import de.syreren.net.AFJSONObject;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.tasks.NodeTaskHandlerZero;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowNodeAction implements Action {

	/**
	 * Fixed for each instance and passed unchanged to showNode.
	 */
	private ShowNodeType showType;

	public static void init(){
		AFEventHandling.registerAction(AFDefaultAction.showNode, new ShowNodeAction(ShowNodeType.show));
		AFEventHandling.registerAction(AFDefaultAction.replaceNode, new ShowNodeAction(ShowNodeType.replace));
		AFEventHandling.registerAction(AFDefaultAction.replaceAllNodes, new ShowNodeAction(ShowNodeType.replaceAll));
	}
	
	private ShowNodeAction(ShowNodeType showType) {
		this.showType = showType;
	}
	
	
	@Override
	public void perform(EventContext eventContext) throws ActivityNotFoundException {
		String nodeUrl = eventContext.getParameter();
		NodeTaskHandler callback = eventContext.getCallback();


			String url = nodeUrl;
			boolean distinct = false;
			AFTarget target = null;
			Integer navigationDepthLimit = null;
			// Without a callback a new container is used. With a callback, the data merged below
			// is written into the data field of the container that the callback returns.
			MergeContainer container1=new MergeContainer();
			if(callback!=null) {
				container1=callback.getContainer();
			}
			// Only a parameter starting with "{" is parsed as JSON; any other text is used as the
			// URL as it stands.
			if(nodeUrl!=null&&nodeUrl.startsWith("{")) {
				try {
					AFJSONObject jsonObject=new AFJSONObject(nodeUrl);
					url=jsonObject.getString("url");
					JSONObject data=jsonObject.getJSONObject("data");
					if(data!=null){
						container1.data=SystemHelper.mergeJSONObject(container1.data,data,1);
					}
					distinct= SystemHelper.getNullable(jsonObject.getBooleanO("distinct"),false);
					target= jsonObject.getAFTarget("target");
					navigationDepthLimit= jsonObject.getIntO("navigationDepthLimit");
				} catch (JSONException e) {
					// The raw JSON text is never used as the URL.
					if(nodeUrl.equals(url)) {
						url=null;
					}
				}
			}


		// A null or empty URL, or a context that is not a BaseActivity, ends the action with
		// nothing shown.
		if(url!=null&&url.length()>=1) {
			Context ctx = eventContext.getCtx();
			if (ctx instanceof BaseActivity) {
				showNode(url, distinct, target, navigationDepthLimit, (BaseActivity) ctx, callback, eventContext.getNode(), container1, showType);
			}
		}
	}


	/**
	 * Also called by ShowNodeWithPositionAction, which passes distinct false, no target, no depth
	 * limit and a null container.
	 */
	public static void showNode(String url, boolean distinct,AFTarget targetNode, Integer navigationDepthLimit,BaseActivity baseActivity,NodeTaskHandler eventSource,AFNode sourceNode,MergeContainer container,ShowNodeType showType) {
		boolean isForeground = Application.isForeground();

		//show node
			if (baseActivity != null) {
				// A null container is taken from the event source, if there is one.
				if(container==null&&eventSource!=null) {container = eventSource.getContainer();}
				if (url != null && url.length() >= 1) {
					// With distinct set, showing the node that is already the source is skipped.
					// The raw URL and its prepared form are both compared with the source URL; for
					// example, url "a/b" with a source URL of "a/b" returns at once.
					if(distinct){
						if(sourceNode != null){
							String newUrl = baseActivity.getSystemHelper().prepareUrl(baseActivity,url);
							String oldUrl = sourceNode.getUrl();
							if(url.equals(oldUrl)||newUrl.equals(oldUrl)){
								return;
							}
						}
					}
					if (isForeground) {

						NodeTaskHandlerZero nodeTaskHandler = new NodeTaskHandlerZero(baseActivity, eventSource, sourceNode, url, container, showType, targetNode, navigationDepthLimit);
						nodeTaskHandler.handle();
					} else {
						// In the background the URL is only stored, with the replace setting
						// "all". The showType, target, depth limit and container of this call are
						// not kept.
						SystemHelper.PutSharedPref(baseActivity, "AF_SETTING_FIRSTSHOWNNODE", url);
						SystemHelper.PutSharedPref(baseActivity, "AF_SETTING_FIRSTSHOWNNODE_REPLACE", "all");
					}
				}
			}
	}

}
