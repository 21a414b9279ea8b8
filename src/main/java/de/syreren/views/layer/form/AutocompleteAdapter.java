/*
 * Adapts rows from a backend database query to an AutoCompleteTextView's drop-down. The Filter
 * runs the query with the typed text and swaps the results into the shared result list. getView
 * renders each row through a display template into a reusable ContainerView. getItem and isValid
 * render rows through the result template as text, so a tap or validation compares the same
 * strings. setWidth should be called before rows are built, since new row views read width and
 * childHeight once.
 */
package de.syreren.views.layer.form;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.layers.Query;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TemplateManager;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.AFView;
import de.syreren.views.layer.ContainerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class AutocompleteAdapter extends BaseAdapter implements Filterable, AutoCompleteTextView.Validator {
	private Filter filter;
	private List<JSONObject> result = new ArrayList<>();
	private BackendService backendService;
	private String resultTemplate;
	private JSONObject displayTemplate;
	private String displayLayout;
	private int childHeight;
	private int width;
	private AFView view;
	private AFNode node;
	private AFNode parentNode;
	private AutoCompleteTextView textView;
	private double aspectRatio;
	private Query query;
	private String[] args;
	private boolean ranked;

	AutocompleteAdapter(AutoCompleteTextView textView, Query query, String resultTemplate, String displayTemplate, String displayLayout, double aspectRatio, AFView view, AFNode node, AFNode parentNode, BackendService backendService) {
		// Filter construction needs a Looper on the current thread, so one is prepared here before
		// the anonymous Filter below is created.
		if (Looper.myLooper() == null)
			Looper.prepare();
		this.backendService = backendService;
		this.filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				if (charSequence != null) {
					String search = charSequence.toString();
					// Writes into the reserved trailing slots of args. For "ab" the last slot
					// becomes "%ab%", a contains-match pattern, and when ranked the slot before it
					// becomes "ab%", a prefix match.
					args[args.length-1] = "%" + search + "%";
					if (ranked)
						args[args.length-2] = search + "%";
					List<JSONObject> filterResult = backendService.getDatabase().query(AutocompleteAdapter.this.query.getTable(), AutocompleteAdapter.this.query.getName(), args);

					results.count = filterResult.size();
					results.values = filterResult;
				}
				// A null constraint leaves count at zero, so publishResults clears the list and
				// invalidates.
				return results;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// The result list is replaced in place rather than reassigned because getCount,
				// getView and isValid all read this same list.
				result.clear();
				if (filterResults.count > 0 && filterResults.values instanceof List) {
					List items = (List) filterResults.values;
					for (Object item : items) {
						if (item instanceof JSONObject)
							result.add((JSONObject) item);
					}
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		this.textView = textView;
		this.query = query;
		List<String> argsList = query.getArgs();
		ranked = SystemHelper.getNullable(query.getRanked(), false);
		int extraArgs = ranked ? 2 : 1;
		// Keeps one or two slots after the query's own arguments for the search patterns, matching
		// the indexes written in performFiltering.
		args = new String[argsList.size() + extraArgs];
		argsList.toArray(args);
		JSONObject tmpl = backendService.getTemplateStore().getTemplate(resultTemplate);
		if (tmpl != null) {
			try {
				// If the template is missing or has no "value" string, resultTemplate stays null
				// and rows fall back to the JSON object's toString.
				this.resultTemplate = tmpl.getString("value");
			} catch (JSONException ignore) {

			}
		}
		this.displayTemplate = backendService.getTemplateStore().getTemplate(displayTemplate);
		this.displayLayout = displayLayout;
		this.aspectRatio = aspectRatio;
		this.view = view;
		this.node = node;
		this.parentNode = parentNode;
	}

	public void setWidth(int width) {
		this.width = width;
		// Row height is a twelfth of width scaled by aspectRatio; for example, width 1200 and
		// ratio 0.5 give 50 pixels.
		childHeight = (int) (width * aspectRatio / 12);
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public int getCount() {
		return result.size();
	}

	@Override
	public Object getItem(int position) {
		return resultTemplate != null ? TemplateManager.applyTemplate(resultTemplate, result.get(position)) : result.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		AutoCompleteView autoCompleteView;
		// Reuses a recycled row view when possible, so the ContainerView is built once and only
		// rebound with new data.
		if (contentView instanceof AutoCompleteView)
			autoCompleteView = (AutoCompleteView) contentView;
		else
			autoCompleteView = new AutoCompleteView(Application.getContext());
		if (position >= 0 && position < result.size()) {
			JSONObject item = result.get(position);
			autoCompleteView.updateData(TemplateManager.applyTemplateJson(displayTemplate, item));
		} else {
			// Out-of-range positions render the layout with empty data instead of throwing.
			autoCompleteView.updateData(new JSONObject());
		}
		autoCompleteView.setIndex(position);
		return autoCompleteView;
	}

	private class AutoCompleteView extends FrameLayout {
		int index;
		final ContainerView layer;

		public AutoCompleteView(Context ctx) {
			super(ctx);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Fills the field with the same text getItem yields, so isValid accepts it
					// afterwards.
					textView.setText(getItem(index).toString());
					textView.dismissDropDown();
				}
			});
			setMinimumHeight(childHeight);
			// The layout is first built with empty data and is filled later through updateData.
			LayerContext context = new LayerContext(Application.getContext(), backendService, node, parentNode, new JSONObject(), view);
			layer = new ContainerView(context, displayLayout);
			layer.setAlwaysClicked(this);
			layer.setWidthAndHeight(width, childHeight);
			layer.layoutFinished();
			layer.load();
			addView(layer.getView());
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void updateData(JSONObject templateData) {
			LayerContext context = new LayerContext(Application.getContext(), backendService, node, parentNode, templateData, view);
			layer.update(context, displayLayout);
		}
	}

	@Override
	public boolean isValid(CharSequence charSequence) {
		if (charSequence != null) {
			String checkString = charSequence.toString();
			for (JSONObject obj : result) {
				// Valid only when the text equals the rendered form of a row from the latest
				// filter pass.
				String resultObj = resultTemplate != null ? TemplateManager.applyTemplate(resultTemplate, obj) : obj.toString();
				if (resultObj != null && resultObj.equals(checkString))
					return true;
			}
		}
		return false;
	}

	@Override
	public CharSequence fixText(CharSequence charSequence) {
		// AutoCompleteTextView uses this replacement for invalid text, so invalid input is
		// cleared.
		return "";
	}
}
