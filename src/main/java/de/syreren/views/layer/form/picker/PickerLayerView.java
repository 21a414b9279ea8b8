/*
 * Holds the files picked for a form field and hands them to insert views and to form submission.
 * getLayer chooses the image or audio subclass from the layer's media type and returns null for
 * any other or missing type. Picks live in a map keyed by uid plus a uid list that fixes their
 * order. Insert views subscribe by calling getFileInfo, which returns one JSON object per file
 * with generated action blocks, and every later add or delete calls pickerUpdated on each
 * subscribed view.
 */
package de.syreren.views.layer.form.picker;

import de.syreren.JSON;
import de.syreren.layers.Layer;
import de.syreren.layers.enums.MediaType;
import de.syreren.layers.subLayer.form.PickerLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.InsertLayerView;
import de.syreren.views.layer.form.FormLayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerLayerView extends FormLayerView {

	/**
	 * uids gives order and membership, fileInfos the data; addFileInfo and deleteItem keep the two
	 * in step.
	 */
	private Map<String, FileInfo> fileInfos = new HashMap<>();
	private List<String> uids = new ArrayList<>();
	private boolean allowsMultipleSelection;
	boolean allowCapture;
	/**
	 * Views that have requested file info; entries are never removed, and each is notified on
	 * every change.
	 */
	private List<InsertLayerView> insertLayerViews = new ArrayList<>();


	PickerLayerView(LayerContext context, PickerLayer layer) {
		super(context, layer);
		this.init(layer);
	}


	public static PickerLayerView getLayer(LayerContext context, PickerLayer layer) {
		MediaType type = layer.getMediaType();

		if (type != null) {
			switch (type) {
				case image:
					return new ImagePickerLayer(context, layer);
				case audio:
					return new AudioPickerLayer(context, layer);
			}
		}

		return null;
	}

	private void init(PickerLayer layer) {
		// Missing flags default to false, meaning one file only and no camera option.
		this.allowsMultipleSelection = SystemHelper.getNullable(layer.getAllowsMultipleSelection(), false);
		this.allowCapture = SystemHelper.getNullable(layer.getAllowCapture(), false);
	}

	@Override
	public void update(LayerContext context, Layer layer) {
		super.update(context, layer);

		if (layer instanceof PickerLayer) {
			this.init((PickerLayer) layer);
		}
	}

	void addFileInfo(FileInfo fileInfo) {
		// With single selection the previous file is dropped first, so the list holds at most one
		// entry.
		if (!allowsMultipleSelection) {
			uids.clear();
			fileInfos.clear();
		}

		String uid = fileInfo.getUid();
		// A duplicate uid is ignored and triggers no notification; in single mode the lists were
		// just cleared, so this only matters with multiple selection.
		if (!uids.contains(uid)) {
			fileInfos.put(uid, fileInfo);
			uids.add(uid);

			for (InsertLayerView insertLayerView : this.insertLayerViews) {
				insertLayerView.pickerUpdated();
			}
		}
	}

	public List<JSONObject> getFileInfo(InsertLayerView insertLayerView) {
		List<JSONObject> jsonObjects = new ArrayList<>();

		// Calling this also subscribes the caller to pickerUpdated notifications.
		if (!insertLayerViews.contains(insertLayerView)) {
			insertLayerViews.add(insertLayerView);
		}

		for (String key : uids) {
			if (fileInfos.containsKey(key)) {
				FileInfo fileInfo = fileInfos.get(key);
				JSONObject jsonObject = fileInfo.toJsonObject();

				//create delete action
				try {
					// Builds a layerAction addressed to this layer by name whose nested action is
					// a delete with this uid, matching the delete case handled in layerAction.
					JSONObject actionObject = new JSONObject();
					actionObject.put("type", "layerAction");

					JSONObject itemActionParamsObject = new JSONObject();
					itemActionParamsObject.put("layerName", this.name);

					actionObject.put("params", itemActionParamsObject);

					JSONObject deleteActionParamsObject = new JSONObject();
					deleteActionParamsObject.put("uid", key);
					deleteActionParamsObject.put("type", "delete");

					JSONArray actions = new JSONArray();
					actions.put(deleteActionParamsObject);
					itemActionParamsObject.put("actions", actions);

					JSONArray actions1 = new JSONArray();
					actions1.put(actionObject);

					JSONObject deleteAction = new JSONObject();
					deleteAction.put("actions", actions1);
					jsonObject.put("deleteAction", deleteAction);
				} catch (JSONException e) {
					//ignore this error
				}

				// create action for audio tracks
				if (fileInfo.playable) {
					// Playable files also get play and stop actions plus a playing condition on
					// the audioPlayer state whose value is the same shown URI, so the item can
					// tell whether its own track is playing.
					try {
						JSONObject actionObject = new JSONObject();
						actionObject.put("type", "playAudio");

						JSONObject paramsObject = new JSONObject();
						// Play uses the display URI when present, and the playing condition
						// compares against the same URI.
						paramsObject.put("url", fileInfo.getShownUri());
						actionObject.put("params", paramsObject);

						JSONArray actions1 = new JSONArray();
						actions1.put(actionObject);

						JSONObject playAction = new JSONObject();
						playAction.put("actions", actions1);
						jsonObject.put("playAction", playAction);


						JSONObject actionObject1 = new JSONObject();
						actionObject1.put("type", "stopAudio");
						JSONArray actions2 = new JSONArray();
						actions2.put(actionObject1);

						JSONObject stopAction = new JSONObject();
						stopAction.put("actions", actions2);
						jsonObject.put("stopAction", stopAction);

						JSONObject playPauseIconConditionObject = new JSONObject();
						playPauseIconConditionObject.put("type", "appState");
						playPauseIconConditionObject.put("state", "playing");

						JSONObject params = new JSONObject();
						params.put("component", "audioPlayer");
						params.put("field", "playing");
						params.put("value", fileInfo.getShownUri().toString());

						playPauseIconConditionObject.put("params", params);

						JSONArray playbackConditions = new JSONArray();
						playbackConditions.put(playPauseIconConditionObject);

						JSONObject playing = new JSONObject();
						playing.put("conditions", playbackConditions);
						jsonObject.put("playing", playing);
					} catch (JSONException e) {
						//ignore this error
					}
				}

				jsonObjects.add(jsonObject);
			}
		}

		return jsonObjects;
	}

	@Override
	public void layerAction(JSON parameter) {
		// Each entry of the parameter list is an action; delete entries remove the file by uid,
		// and the whole parameter is then passed on to the superclass.
		List<JSON> listJSON = parameter.toListJSON();
		for (JSON actionJSON : listJSON) {
			String type = actionJSON.getString("type");
			if (type != null) {
				switch (type) {
					case "delete":
						String uid = actionJSON.getString("uid");
						deleteItem(uid);
					default:
						break;
				}
			}
		}

		super.layerAction(parameter);
	}

	private void deleteItem(String uid) {
		// Removing an unknown uid changes nothing but still notifies the insert views.
		uids.remove(uid);
		fileInfos.remove(uid);

		for (InsertLayerView insertLayerView : this.insertLayerViews) {
			insertLayerView.pickerUpdated();
		}
	}

	@Override
	public List<FormFile> getFiles() {
		List<FormFile> formFiles = new ArrayList<>();

		// This iterates the uids, so file order is pick order.
		for (String uid : this.uids) {
			FileInfo fileInfo = this.fileInfos.get(uid);
			File file = fileInfo.getFile();

			// When a display URI exists, the file comes from its path instead of getFile(), while
			// the original uri is still passed to FormFile.
			if (fileInfo.displayUri != null) {
				file = new File(fileInfo.displayUri.getPath());
			}

			formFiles.add(new FormFile(fileInfo.getName(), file, fileInfo.uri));
		}
		return formFiles;
	}
}
