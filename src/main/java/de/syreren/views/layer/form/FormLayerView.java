/*
 * Base for form fields that keep their value as a string in a shared JSON object, at the path
 * given by the layer's dot-separated form data key. getValue and putData read and write that path,
 * and putData notifies a DataChangedListener on a new thread when the value changes. setData
 * installs the data object and then either writes the layer's default value into it or calls the
 * dataUpdated hook, which subclasses override to refresh their widgets. init reads return actions,
 * value actions and a regex check from the layer.
 */
package de.syreren.views.layer.form;

import android.net.Uri;

import de.syreren.JSON;
import de.syreren.events.AFEventHandling;
import de.syreren.layers.Action;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.FormLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.AFView;
import de.syreren.views.layer.LayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FormLayerView extends LayerView {

    private String formDataKey = null;
    protected JSON data = null;
    private List<Action> returnAction;
    private List<List<Action>> valueActions;
    private String validationExpression;
    private String validationErrorMessage;
    DataChangedListener dataChangedListener = null;
    /**
     * Holds the last value read or written; before data exists it carries the layer's default, so
     * setData can write it later.
     */
    String currentValue;

    public FormLayerView(LayerContext context, FormLayer layer) {
        super(context, layer);
        AFView view = context.getView();
        if (view != null) {
            data = view.getData();
        }
        init(layer);
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        if (layer instanceof FormLayer) {
            AFView view = context.getView();
            if (view != null) {
                data = view.getData();
            }
            init((FormLayer) layer);
        }
    }

    /**
     * Called on construction and on every update; all fields are replaced, so a null from the
     * layer clears the earlier setting.
     */
    private void init(FormLayer layer) {
        formDataKey = layer.getFormDataKey();
        returnAction = layer.getReturnAction();
        valueActions = layer.getValueActions();
        validationExpression = layer.getValidationExpression();
        validationErrorMessage = layer.getValidationErrorMessage();
        currentValue = layer.getValue();
    }

    public void setDataChangedListener(DataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    public void setData(JSON data) {
        this.data = data;

        if (formDataKey != null) {
            // A key such as "a.b.c" becomes the path a, b, c.
            String[] tempPath = formDataKey.split("\\.");
            String dataValue = data.getString(tempPath);
            // The default is written only when the data has no entry yet; an existing entry wins,
            // and the subclass is asked to refresh instead.
            if (currentValue != null && dataValue == null) {
                //Write the default value into the data structure
                putData(currentValue);
            } else {
                dataUpdated();
            }
        }

    }

    public void dataUpdated() {
    }

    /**
     * Each call re-reads data and updates currentValue; without data or a key it returns null and
     * leaves currentValue alone.
     */
    protected String getValue() {
        if (data != null && formDataKey != null) {
            String[] tempPath = formDataKey.split("\\.");
            currentValue = data.getString(tempPath);
            if (currentValue != null) {
                return currentValue;
            }
        }
        return null;
    }

    protected void putData(String data) {
        currentValue = data;
        // Reads the entry before the write, so the check below compares against the old stored
        // value; when data and key exist, this also overwrites the assignment above.
        String oldValue = getValue();
        if (this.data != null && formDataKey != null) {
            String[] path = formDataKey.split("\\.");
            this.data.put(data, path);
            // dataChanged runs on a new thread, not the caller's, and is skipped for null or
            // unchanged values.
            if (this.dataChangedListener != null && data != null && !data.equals(oldValue)) {
                new Thread() {
                    @Override
                    public void run() {
                        dataChangedListener.dataChanged();
                    }
                }.start();
            }
        }
    }

    void returnActionPerformed() {
        // Each action is dispatched in list order, with this view as the source.
        for (Action action : returnAction) {
            EventContext context = new EventContext(action.getAction(), action.getParam(), this.activity, this.parentView, this.node, this);
            AFEventHandling.handleAction(context);
        }
    }

    void valueActionPerformed(int index) {
        // An index outside the list is ignored.
        if (index >= 0 && index < valueActions.size()) {
            for (Action action : valueActions.get(index)) {
                EventContext context = new EventContext(action.getAction(), action.getParam(), this.activity, this.parentView, this.node, this);
                AFEventHandling.handleAction(context);
            }
        }
    }

    public boolean validateField() {
        boolean result = true;

        if (this.validationExpression != null) {
            String value = this.getValue();
            // String.matches needs the whole value to match, so "\\d+" accepts "12" but not "12a";
            // a missing value fails whenever an expression is set.
            result = value != null ? value.matches(this.validationExpression) : false;
            if (!result && validationErrorMessage != null) {
                SystemHelper.MakeToast(activity, validationErrorMessage);
            }
        }

        return result;
    }

    /**
     * Returns a new empty list; fields that carry files override it.
     */
    public List<FormFile> getFiles() {
        List<FormFile> files = new ArrayList<FormLayerView.FormFile>();
        return files;
    }

    public static class FormFile {
        public String name;
        public File file;
        public Uri uri;

        public FormFile(String name, File file, Uri uri) {
            this.name = name;
            this.file = file;
            this.uri = uri;
        }
    }
}
