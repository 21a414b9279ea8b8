/*
 * A form field that shows a drop-down list and stores the value behind the picked entry. Its
 * choices come from the node's form values: either one plain list, or several lists keyed by
 * another form field's value, so the list on show follows that field. init inflates the layout,
 * loads the lists, wires the spinner listener and preselects the node's form text. update and
 * setData rebuild the list through updateDisplayValues, then choose or restore a selection.
 * putData records each value in selected and, when a form is attached, calls its shouldUpdate.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.StyleHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormElementSelectBox extends FormElement {

	private Spinner selectBox;
	/**
	 * Stored values of the list now shown, in the same order as the spinner entries and with any
	 * labels removed; null when no list matches the current dependent value.
	 */
	private String[] currentValues;
	ArrayAdapter<String> spinnerArrayAdapter;
	/**
	 * Lists of raw entries keyed by dependent value; a plain list is kept under the null key,
	 * which HashMap permits.
	 */
	private Map<String, String[]> values = new HashMap<String, String[]>();
	/**
	 * Data key of the other form field whose value picks the list; null means a single plain list
	 * is used.
	 */
	private String dependentKey = null;
	/**
	 * Last value read for dependentKey, kept so the list is rebuilt only when that value changes.
	 */
	private String dependentValue = null;
	/**
	 * Last value given to putData; validateData checks this rather than the spinner.
	 */
	private String selected;
	private boolean restored = false;

	@SuppressWarnings("deprecation")
	public FormElementSelectBox(Context context) {
		super(context);
	}

	public FormElementSelectBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormElementSelectBox(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FormElementSelectBox(NodeActivity ctx, AFView view, AFNode node,
			AFNode parentNode, AFStyle style, JSONObject storedData) {
		super(ctx, view, node, parentNode, style, storedData);
		init(ctx, node, style);
	}

	@Override
	public boolean validateData() {
		// Passes when no expression is set; otherwise the whole selected value must match, and
		// null is treated as the empty string.
		return (formValidationExpression == null
				|| formValidationExpression.isEmpty() || Pattern.matches(
				formValidationExpression, selected == null ? "" : selected));
	}

	public void init(NodeActivity ctx, AFNode node, AFStyle style) {
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (parentView == null) {
			// The layout must be inflated before findViewById below can find the spinner and icon.
			inflater.inflate(R.layout.item_form_selectbox, this, true);
		} else {
			inflater.inflate(R.layout.item_form_selectbox, parentView, true);
		}

		init();

		selectBox = (Spinner) findViewById(R.id.selectBox);
		selectBox.setVisibility(View.VISIBLE);
		dependentKey = node.getExtras().getFormDependentDataKeys();

		JSON values = node.getExtras().getFormValues();

		// Values are either a plain list or lists keyed by the dependent value
		JSONArray array = values.toJSONArray();
		if (array != null) {
			this.values.put(null, values.toStringArray());
		} else {
			JSONObject obj = values.toJSONObject();
			if (obj != null) {
				Iterator<String> it = obj.keys();
				while (it.hasNext()) {
					String key = it.next();
					// A key whose value is not an array is skipped after printing the exception;
					// the remaining keys still load.
					try {
						array = obj.getJSONArray(key);
						this.values.put(key,
								new JSON(array).toStringArray());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		selectBox
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long id) {
						// position indexes currentValues, which holds the stored values and not
						// the shown labels, so picking "German" from "de@@German" stores "de".
						if (currentValues != null)
							putData(currentValues[position]);
						else
							putData("");
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						putData("");
					}
				});

		ImageView selectImage = (ImageView) findViewById(R.id.selectIcon);
		Map<String, String> pdi = style.getPreviewDefaultFormImages();
		if (pdi != null) {
			synchronized (this) {
				if (pdi.containsKey("default")) {
					String di = pdi.get("default");
					if (di != null) {
						StyleHelper
								.setImage(mActivity, selectImage, di, null);
					}
				}
			}
		}

		// Builds the first list without writing data; with a dependent key whose value is still
		// null, nothing is built and currentValues stays null.
		updateDisplayValues(false);
		String str = node.getExtras().getFormText();
		if (str != null && currentValues != null) {
			for (int i = 0; i < currentValues.length; i++) {
				// Compared against stored values, not labels, so the form text must be the part
				// before "@@".
				if (str.equals(currentValues[i])) {
					selectBox.setSelection(i);
					selected = str; 
					break;
				}
			}
		}
	}

	/**
	 * Rebuild rule: without a dependent key, only the first time; with one, only when that field's
	 * value is non-null and differs from the last one seen, so a null value keeps the old list.
	 * putData true also resets the selection after a rebuild.
	 */
	private void updateDisplayValues(boolean putData) {
		String str;
		boolean update = false;
		if (dependentKey == null) {
			dependentValue = null;
			if (currentValues == null) {
				update = true;
			}
		} else {
			str = this.getStringData(dependentKey);
			if (str != null && !str.equals(dependentValue)) {
				update = true;
				dependentValue = str;
			}
		}
		if (update) {
			if (this.values.containsKey(dependentValue)) {
				// Cloned so splitting off labels below does not alter the entries in values, which
				// later rebuilds read again.
				currentValues = this.values.get(dependentValue).clone();
				String[] displayValues = new String[currentValues.length];
				// Entries of the form "value@@label" split into stored value and shown label
				for (int i = 0; i < currentValues.length; i++) {
					str = currentValues[i];
					// Split at the first "@@": "a@@b@@c" becomes value "a" and label "b@@c".
					if (str.contains("@@")) {
						currentValues[i] = str.substring(0, str.indexOf("@@"));
						displayValues[i] = str.substring(str.indexOf("@@") + 2);
					} else {
						displayValues[i] = str;
					}
				}
				spinnerArrayAdapter = new ArrayAdapter<String>(mActivity,
						android.R.layout.simple_spinner_item, displayValues);
				spinnerArrayAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Spinner changes are posted to the UI thread; runOnUiThread runs the task at once
				// when already on that thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						selectBox.setAdapter(spinnerArrayAdapter);
					}
				});

				// After a rebuild from update, the first entry is selected and stored, or "" for
				// an empty list.
				if (putData) {
					if (currentValues.length > 0){
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								selectBox.setSelection(0);
							}
						});
						putData(currentValues[0]);
					}
					else
						putData("");
				}
			} else {
				currentValues = null;
				if (putData)
					putData("");
			}
		}
	}

	@Override
	public void update() {
		super.update();
		// Rebuilding after the base update lets a changed dependent field switch this list and
		// reset its choice.
		updateDisplayValues(true);
	}

	@Override
	public void setData(final JSONObject storedData) {
		super.setData(storedData);
		// The list is rebuilt first so currentValues matches the dependent value in the new data
		// before matching below.
		updateDisplayValues(false);
		if (restored){
			this.putData(selected);
			restored = false;
		}
		final String str = this.getStringData();
		final FormElementSelectBox fesb = this;
		// A stored value not in the list leaves the spinner as it is. A null stored value defaults
		// to the entry named by the node's form text, else to the first entry.
		if (str != null) {
			if (currentValues != null) {
				for (int i = 0; i < currentValues.length; i++) {
					if (str.equals(currentValues[i])) {
						final int index = i;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fesb.selectBox.setSelection(index);
							}
						});
						break;
					}
				}
			}
		} else if (currentValues != null && currentValues.length > 0) {
			// indexOf gives -1 when the form text is absent or null, and max turns that into 0:
			// with [a,b,c], "b" gives 1 and "x" gives 0.
			int index = Math.max(0, Arrays.asList(currentValues).indexOf(getNode().getExtras().getFormText()));
			fesb.putData(currentValues[index]);
		}
	}

	@Override
	public void putData(String data) {
		super.putData(data);
		selected = data;
		if (form != null)
			form.shouldUpdate();
	}
}
