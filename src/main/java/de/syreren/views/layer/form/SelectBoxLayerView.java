/*
 * Shows a form field as a drop-down Spinner whose entries come from the layer's value list, and
 * keeps the chosen entry and the stored form data in step both ways. The constructor and update
 * both run init, which builds the adapter and then, on the UI thread, sets the tint, adapter,
 * listeners and first selection. A touch sets userChanged, so the next onItemSelected counts as a
 * user choice: it stores that entry's value through putData and runs the layer's actions. putData
 * moves the Spinner to the entry whose value matches, and dataUpdated pushes outside data back
 * through putData.
 */
package de.syreren.views.layer.form;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.syreren.enums.AFScaleType;
import de.syreren.events.AFEventHandling;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.Value;
import de.syreren.layers.subLayer.form.SelectBoxLayer;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.LayerContext;

import java.util.List;

public class SelectBoxLayerView extends FormLayerView {

    /**
     * Entries of the current layer, replaced on each init; adapter position i maps to
     * values.get(i), so display text and stored value share one index.
     */
    private List<Value> values;
    /**
     * Last data string putData handled while a value list was present; a repeat of it is skipped,
     * so the Spinner is not reselected for the same value.
     */
    private String currentValue;
    /**
     * Set by any touch on the Spinner, and cleared after the next selection or in dataUpdated; it
     * tells user picks apart from code-driven setSelection calls, which also reach onItemSelected.
     */
    private boolean userChanged;

    public SelectBoxLayerView(LayerContext context, SelectBoxLayer layer) {
        super(context, layer);
        // The Spinner is built on the calling thread, which may not be the UI thread, so that
        // thread gets a Looper if it has none.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        view = new Spinner(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With state saving off, the framework does not restore an old selection over the
                // one derived from data.
                view.setSaveEnabled(false);
                view.setPadding(0, 0, 0, 0);
            }
        });

        init(layer);
        setVisibility();
    }

    private void init(final SelectBoxLayer layer) {
        final String fontColor = layer.getFontColor();
        final String font = layer.getFont();
        final Double fontSize = layer.getFontSize();

        values = layer.getValues();
        // Display strings are copied in list order, so adapter position and index into values
        // match.
        final String[] displayValues = new String[values.size()];
        for (int i = 0; i < displayValues.length; i++) {
            displayValues[i] = values.get(i).getDisplay();
        }

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, displayValues) {

            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Strips the stock item padding only from the row shown in the closed Spinner;
                // drop-down rows use the dropdown resource set below.
                View view = super.getView(position, convertView, parent);
                if (view instanceof TextView) {
                    view.setPadding(0, 0, 0, 0);
                }
                return view;
            }
        };

        // Parsed with a black default; the same color tints the background and is reapplied to the
        // selected text.
        final int color = SystemHelper.parseColor(fontColor, "#000000");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    Drawable background = view.getBackground();
                    // SRC_ATOP tints only the opaque pixels of the background drawable with the
                    // font color.
                    background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    ((Spinner) view).setAdapter(spinnerArrayAdapter);
                    ((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                            // Styling is reapplied on each selection because the shown TextView
                            // comes from the adapter and can be rebuilt or rebound when the
                            // selection changes.
                            if (selectedView instanceof TextView && activity != null) {
                                TextView text = (TextView) selectedView;

                                int color = SystemHelper.parseColor(fontColor, "#000000");
                                text.setTextColor(color);

                                TypefaceManager.setTypeface(text, font);
                                activity.getSystemHelper().setFontSize(text, fontSize);

                                AFScaleType scaleType = SystemHelper.getNullable(layer.getScaleType(), AFScaleType.alignLeft);
                                StyleHelper.setTextAlignment(text, scaleType);
                            }

                            // Programmatic selections from putData also land here but find
                            // userChanged false, so they neither write data back nor run actions.
                            if (userChanged) {
                                // A position outside the list, such as -1, stores an empty string.
                                if (values != null && position >= 0 && position < values.size()) {
                                    putData(values.get(position).getValue());
                                } else {
                                    putData("");
                                }
                                // Cleared before the actions run, so the selection that putData
                                // posts, or one the actions cause, is not taken as a user change.
                                userChanged = false;

                                if (actions != null && actions.size() > 0) {
                                    for (Action action : actions) {
                                        AFEventHandling.handleAction(new EventContext(action.getAction(), action.getParam(), activity, parentView, node, SelectBoxLayerView.this));
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Losing the selection empties the stored data.
                            putData("");
                        }

                    });

                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returns false so the Spinner still handles the touch and opens its
                            // drop-down; only the flag is set.
                            userChanged = true;
                            return false;
                        }
                    });

                    // Stored data wins over the layer default: with stored "b" and default "a",
                    // the entry whose value is "b" is selected.
                    if (data != null) {
                        // Cleared so that after an update replaced the list, putData does not skip
                        // a value equal to the one seen before.
                        currentValue = null;

                        String dataValue = getValue();
                        if (dataValue != null) {
                            putData(dataValue);
                        } else {
                            String value = layer.getValue();
                            if (value != null) {
                                putData(value);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Re-runs init with the new layer, which rebuilds the list, adapter and listeners and
     * reselects from data.
     */
    @Override
    public void update(LayerContext context, Layer uiLayer) {
        super.update(context, uiLayer);
        if (uiLayer instanceof SelectBoxLayer) {
            SelectBoxLayer selectBoxLayer = (SelectBoxLayer) uiLayer;
            init(selectBoxLayer);
        }
    }

    @Override
    protected void registerActions() {
        // handled in init
    }

    @Override
    protected void putData(String data) {
        // Stores the data through the base class first, then selects the first entry whose value
        // equals it. Null or a value equal to currentValue changes nothing here; a value with no
        // match still becomes currentValue and leaves the selection as it is.
        super.putData(data);
        if (data != null && !data.equals(currentValue)) {
            if (values != null && activity != null) {
                for (int i = 0; i < values.size(); i++) {
                    if (data.equals(values.get(i).getValue())) {
                        final int index = i;
                        // The selection is posted because putData can run off the UI thread, for
                        // example from dataUpdated.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    ((Spinner) view).setSelection(index);
                                }
                            }
                        });
                        // For a user-driven change, valueActionPerformed gets the index of the
                        // matched entry.
                        if (userChanged) {
                            valueActionPerformed(i);
                        }
                        break;
                    }
                }
                currentValue = data;
            }
        }
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        // Cleared first so that reselecting to match outside data is not treated as a user change
        // and fires no actions.
        userChanged = false;
        putData(getValue());
    }
}
