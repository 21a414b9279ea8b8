/*
 * Shows a form text field, inflated from a layout on the UI thread, with an optional clear button
 * and optional autocomplete driven by a query. The constructor waits for the inflation when it
 * runs off the UI thread, then init applies the layer's font, lines, keyboard, return key,
 * password, hint and background on the UI thread. Each text change is stored through putData and
 * toggles the clear button. dataUpdated writes changed data back into the field, then re-measures
 * and re-lays out. With scaleToFit, sizeChanged sizes the layouter to the measured text, and the
 * autocomplete drop-down is kept at 90% of the parent layouter's width.
 */
package de.syreren.views.layer.form;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Scroller;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.R;
import de.syreren.enums.AFKeyboardLayout;
import de.syreren.enums.AFReturnKeyType;
import de.syreren.enums.AFScaleType;
import de.syreren.layers.Query;
import de.syreren.layers.subLayer.form.AutoComplete;
import de.syreren.layers.subLayer.form.TextBoxLayer;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.ContainerView;
import de.syreren.views.layer.GridLayerView;
import de.syreren.views.layer.Layouter;

public class TextBoxLayerView extends FormLayerView {

    /**
     * Looked up once in the inflated layout, so both depend on inflation having finished before
     * the constructor goes on.
     */
    private final AutoCompleteTextView editText;
    private final TextView clearButton;

    /**
     * Set only when the layer's autocomplete settings are complete; setAdapterWidth does nothing
     * while it is null.
     */
    private AutocompleteAdapter autocompleteAdapter;
    /**
     * Written by init on the UI thread and read by the text watcher to decide whether the clear
     * button is shown.
     */
    private boolean readOnly;

    private boolean hasClearButton;

    /**
     * When true, the field wraps its content and sizeChanged passes its measured size to the
     * layouter.
     */
    private boolean scaleToFit;

    @SuppressLint("InflateParams")
    public TextBoxLayerView(LayerContext context, final TextBoxLayer layer) {
        super(context, layer);

        // A lock and a one-element flag let the calling thread block until the UI thread has
        // inflated the view, because the fields below are read from it at once.
        final Object lock = new Object();
        final Boolean[] done = new Boolean[]{false};

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    // Inflated with no parent, so the layout root's own layout attributes are not
                    // applied here.
                    view = activity.getLayoutInflater().inflate(R.layout.layer_text_box, null);
                }
                // The flag is set under the lock before notify, so a thread that checks it later
                // does not wait.
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });

        // On the UI thread, runOnUiThread runs the runnable at once, so inflation is already done;
        // only other threads may need to wait.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (lock) {
                try {
                    // Checking the flag under the lock means a notify sent before this point is
                    // not missed.
                    if (!done[0]) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
        }

        editText = (AutoCompleteTextView) view.findViewById(R.id.editText);
        clearButton = (TextView) view.findViewById(R.id.clearButton);

        // The clear button uses the FontAwesome icon font for its glyph.
        TypefaceManager.setTypeface(clearButton, "FontAwesome");

        init(layer);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing stores an empty string through putData.
                putData("");
            }
        });
        setVisibility();
    }

    /**
     * Widget settings are posted to the UI thread; the touch listener and autocomplete setup below
     * start from the calling thread, so they can take effect before or after those settings.
     */
    private void init(final TextBoxLayer layer) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editText != null) {
                    // If the layer leaves them unset, the field is editable and the clear button
                    // is allowed.
                    readOnly = SystemHelper.getNullable(layer.isReadOnly(), false);
                    hasClearButton = SystemHelper.getNullable(layer.getHasClearButton(), true);

                    TypefaceManager.setTypeface(editText, layer.getFont());

                    Double fontSize = layer.getFontSize();

                    SystemHelper systemHelper = activity.getSystemHelper();
                    // Both views get the same size, so the clear icon scales with the text.
                    systemHelper.setFontSize(editText, fontSize);
                    systemHelper.setFontSize(clearButton, fontSize);

                    // Unset maxLines means a single-line field; any other value, even 0, takes the
                    // scrolling setup below.
                    Integer maxLines = SystemHelper.getNullable(layer.getMaxLines(), 1);

                    StyleHelper.setLineBreakMode(editText, layer.getLineBreakMode(), maxLines);

                    if (maxLines != 1) {
                        editText.setScroller(new Scroller(activity));
                        editText.setVerticalScrollBarEnabled(true);
                        editText.setMovementMethod(new ScrollingMovementMethod());
                        // While the finger is down the parent may not intercept, so vertical drags
                        // scroll the text rather than the enclosing view; ACTION_UP gives control
                        // back, and returning false lets the field still handle the touch.
                        editText.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (view.getId() == R.id.editText) {
                                    view.getParent().requestDisallowInterceptTouchEvent(true);

                                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                                        case MotionEvent.ACTION_UP:
                                            view.getParent().requestDisallowInterceptTouchEvent(false);
                                            break;
                                    }
                                }

                                return false;
                            }
                        });
                    }

                    // A read-only field is disabled outright, which also blocks focus and typing.
                    editText.setEnabled(!readOnly);

                    editText.setTextColor(SystemHelper.parseColor(layer.getFontColor(), "#000000"));
                    editText.setSingleLine(maxLines == 1);

                    AFScaleType scaleType = SystemHelper.getNullable(layer.getScaleType(), AFScaleType.alignLeft);

                    int gravity = EnumConverter.getGravity(scaleType);

                    AFKeyboardLayout keyboardLayout = SystemHelper.getNullable(layer.getKeyboardLayout(), AFKeyboardLayout.Default);
                    // The keyboard type also depends on whether more than one line is allowed.
                    int inputType = EnumConverter.getKeyboardType(keyboardLayout, maxLines > 1);
                    editText.setInputType(inputType);

                    // Return key type and editor action are set only for single-line fields; every
                    // editor action is consumed and handled as the return action.
                    if (maxLines == 1) {
                        AFReturnKeyType returnKeyType = SystemHelper.getNullable(layer.getReturnKeyType(), AFReturnKeyType.Default);
                        int imeOptions = EnumConverter.getReturnKeyType(returnKeyType);
                        editText.setImeOptions(imeOptions);

                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                returnActionPerformed();
                                return true;
                            }
                        });
                    }

                    boolean password = SystemHelper.getNullable(layer.isPassword(), false);
                    // The password variant is built from the keyboard type chosen above and
                    // replaces it.
                    if (password) {
                        editText.setInputType(EnumConverter.getPasswordType(inputType));
                    }

                    editText.setGravity(gravity);
                    // A missing hint becomes empty, and the hint color defaults to gray.
                    editText.setHint(SystemHelper.getNullable(layer.getHint(), ""));
                    editText.setHintTextColor(SystemHelper.parseColor(layer.getHintFontColor(), "#555555"));

                    // The background is removed unless the layer asks to keep it.
                    if (!SystemHelper.getNullable(layer.isUseBackground(), false)) {
                        editText.setBackgroundColor(Color.TRANSPARENT);
                    }

                    editText.setPadding(0, 0, 0, 0);

                    // Ellipsizing at the start keeps the end of a long value visible.
                    editText.setEllipsize(TextUtils.TruncateAt.START);

                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Editable text = editText.getText();
                            if (text != null) {
                                putData(text.toString());
                                clearButton.setVisibility((hasClearButton && !readOnly && text.length() > 0) ? View.VISIBLE : View.GONE);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // do nothing
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // do nothing
                        }
                    });

                    scaleToFit = SystemHelper.getNullable(layer.getScaleToFit(), false);

                    if (scaleToFit) {
                        // Switches the field to wrap its text, so its measured size can drive the
                        // layouter in sizeChanged.
                        ViewGroup.LayoutParams params = editText.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        editText.setLayoutParams(params);
                    }
                }
            }
        });

        // Acts like the multi-line listener in init, which may be set before or after this one,
        // and only on a multi-line field. It returns false, so the touch passes on.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.getId() == R.id.editText && editText.getMaxLines() != 1) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }

                return false;
            }
        });

        // Runs on every init; without a complete autocomplete setup, nothing changes.
        configureAutocomplete(layer.getAutoComplete());
    }

    private void configureAutocomplete(final AutoComplete autoComplete) {
        if (autoComplete != null) {
            final Query query = autoComplete.getQuery();
            final String resultTemplate = autoComplete.getResultTemplate();
            final String displayTemplate = autoComplete.getDisplayTemplate();
            final String displayLayout = autoComplete.getDisplayLayout();
            // Defaults: suggestions after 3 typed characters, a display aspect ratio of 3, and no
            // forced selection.
            final Integer minCharacters = SystemHelper.getNullable(autoComplete.getMinCharacters(), 3);
            final Double aspectRatio = SystemHelper.getNullable(autoComplete.getDisplayAspectRatio(), 3d);
            final Boolean forceSelecttion = SystemHelper.getNullable(autoComplete.getForceSelection(), false);

            // The query, all three templates or layouts and an activity are required; if any is
            // missing, the field stays a plain text box.
            if (query != null && resultTemplate != null && displayTemplate != null && displayLayout != null && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editText.setThreshold(minCharacters);

                        // The adapter gets the field, the query and the backend service, and
                        // supplies suggestions for the typed text.
                        autocompleteAdapter = new AutocompleteAdapter(editText, query, resultTemplate, displayTemplate, displayLayout, aspectRatio, parentView, node, parentNode, backendService);
                        editText.setAdapter(autocompleteAdapter);

                        setAdapterWidth();

                        // With forced selection, the adapter serves as the AutoCompleteTextView
                        // validator, and validation runs each time the field loses focus.
                        if (forceSelecttion) {
                            editText.setValidator(autocompleteAdapter);
                            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (!hasFocus) {
                                        editText.performValidation();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * The parent's width is known only after layout, so the drop-down width is recomputed here as
     * well as when the adapter is made.
     */
    @Override
    public void layoutFinished() {
        super.layoutFinished();
        setAdapterWidth();
    }

    /**
     * Width comes from the enclosing container's layouter, else the grid's, else this view's own:
     * a 400-pixel parent gives a 360-pixel drop-down. With no layouter, the width stays as it was.
     */
    private void setAdapterWidth() {
        if (autocompleteAdapter != null) {
            ContainerView container = getContainer();
            GridLayerView grid = getGrid();

            Layouter parent;

            if (container != null) {
                parent = container.getLayouter();
            } else if (grid != null) {
                parent = grid.getLayouter();
            } else {
                parent = getLayouter();
            }

            if (parent != null) {
                int width = (int) (parent.getWidth() * 0.9);

                autocompleteAdapter.setWidth(width);
                editText.setDropDownWidth(width);
            }
        }
    }

    /**
     * Synchronized because dataUpdated calls it from a background task.
     */
    @Override
    protected synchronized void sizeChanged() {
        super.sizeChanged();

        if (scaleToFit) {
            Layouter layouter = getLayouter();
            // Measuring with specs of 0, which is UNSPECIFIED, gives the text's natural size; an
            // empty value is not measured, so the size from the last measure is used.
            if (currentValue != null && currentValue.length() > 0) {
                try {
                    editText.measure(0, 0);
                } catch (Exception e) {
                    Logger.w("error during measure");
                }
            }

            // The measured size fills only dimensions the layer does not define, and a size of
            // zero is ignored.
            if (!layouter.widthDefined()) {
                int width = editText.getMeasuredWidth();
                if (width > 0) {
                    layouter.setContentWidth(width);
                }
            }
            if (!layouter.heightDefined()) {
                int height = editText.getMeasuredHeight();
                if (height > 0) {
                    layouter.setContentHeight(height);
                }
            }
        }
    }

    @Override
    protected void registerActions() {
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        final String value = getValue();
        // The text is replaced only when it differs, so the value the watcher just stored is not
        // written back; setText fires the watcher, which stores the same value again.
        if (value != null && !value.equals(editText.getText().toString())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editText.setText(value);
                    // Re-measuring and the container layout run in a background task after
                    // setText, so they see the new text.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            sizeChanged();
                            if (container != null) {
                                container.layout();
                            }
                        }
                    });
                }
            });
        }
    }
}
