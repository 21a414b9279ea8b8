/*
 * Shows an image checkbox that cycles through a list of values on each tap. Values come from the
 * layer, with "false" and "true" as defaults; images map to values by position, and without images
 * the platform checkbox drawables show off for position 0 and on otherwise. A tap advances
 * currentPos and runs setImage on the executor, which loads the image, stores the selected value
 * as data and, for taps only, fires the value's action; changed form data comes back through
 * dataUpdated. Image URL usage is unregistered when an image is replaced, unloaded or destroyed.
 */
package de.syreren.views.layer.form;

import android.view.View;
import android.widget.ImageView;

import de.syreren.enums.AFScaleType;
import de.syreren.layers.Layer;
import de.syreren.layers.Value;
import de.syreren.layers.subLayer.form.CheckBoxLayer;
import de.syreren.net.ImageManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;
import de.syreren.views.layer.Layouter;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxLayerView extends FormLayerView {
    private List<Value> values;
    private boolean touched;
    private List<String> images = new ArrayList<>();
    private String imageRequestUrl;
    private String previousUrl;
    private AFScaleType scaleType;
    /**
     * A value of -1 means no position has been chosen yet; setImage treats it as 0.
     */
    private int currentPos = -1;
    private ImageManager.ImageRequest imageRequest;
    /**
     * initial makes the first setImage after init skip storing data; update stops an updated
     * layer's value from overriding the current selection.
     */
    private boolean initial;
    private boolean update;

    public CheckBoxLayerView(LayerContext context, CheckBoxLayer layer) {
        super(context, layer);
        view = new ImageView(activity);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around the value list, so two values go 0, 1, 0; touched makes setImage
                // fire the value's action.
                currentPos = (currentPos + 1) % values.size();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        touched = true;
                        setImage();
                    }
                });
            }
        });
        init(layer);
        setVisibility();
    }

    /**
     * When the layer gives no values, the two defaults are added to the list returned by
     * getValues. Only a first init applies the layer's value; init after update keeps the current
     * position.
     */
    private void init(CheckBoxLayer layer) {
        scaleType = SystemHelper.getNullable(layer.getScaleType(), AFScaleType.scaleAspectFit);
        values = layer.getValues();
        if (values.size() == 0) {
            values.add(new Value("false"));
            values.add(new Value("true"));
        }

        images = layer.getImages();
        String value = layer.getValue();

        if (!update) {
            initial = true;
            setCheckboxValue(value);
        }
        update = false;
    }

    @Override
    public void update(LayerContext newContext, Layer layer) {
        super.update(newContext, layer);
        update = true;
        if (layer instanceof CheckBoxLayer) {
            init((CheckBoxLayer) layer);
        }
    }

    /**
     * An image is reloaded only when its URL differs from the last request, and a pending request
     * is cancelled first. A position with no image, or the whole update when there is no layouter,
     * is skipped, and an early return also skips storing data and the action.
     */
    private synchronized void setImage() {
        int pos = 0;
        if (currentPos >= 0) {
            pos = currentPos;
        }

        if (images.size() > 0) {
            if (pos < images.size()) {
                final Layouter layouter = getLayouter();
                if (layouter == null) {
                    return;
                }

                final String url = images.get(pos);
                if (url != null && !url.equals(imageRequestUrl)) {
                    imageRequestUrl = url;
                    if (imageRequest != null) {
                        imageRequest.cancel();
                    }
                    imageRequest = StyleHelper.setImageWithCallback(activity, (ImageView) this.view, url, scaleType, new Runnable() {
                        @Override
                        public void run() {
                            if (previousUrl != null) {
                                unregisterImageUsage(previousUrl);
                            }
                            previousUrl = url;
                        }
                    }, (int) layouter.getWidth(), (int) layouter.getHeight());
                }
            }
        }
        else {
            if (pos == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) view).setImageResource(android.R.drawable.checkbox_off_background);
                    }
                });
            }
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView) view).setImageResource(android.R.drawable.checkbox_on_background);
                    }
                });
            }
        }

        // The position is captured for the action now, while putData reads currentPos only when
        // its task runs.
        final int selectedPos = currentPos;
        if (initial) {
            initial = false;
        }
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    putData(values.get(currentPos).getValue());
                }
            });
        }

        if (touched) {
            touched = false;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    valueActionPerformed(selectedPos);
                }
            });
        }
    }

    /**
     * Picks the first value that equals the given string; if none matches, the position is
     * unchanged, or 0 if unset. The image is redrawn only when the position changes, so for values
     * false/true and "true" from -1 it moves to 1; if it does not change, initial stays set and
     * the next setImage skips storing data.
     */
    private void setCheckboxValue(String value) {
        int origPos = currentPos;
        if (value != null) {
            for (int i = 0; i < values.size(); i++) {
                if (value.equals(values.get(i).getValue())) {
                    currentPos = i;
                    break;
                }
            }
        }
        if (currentPos == -1) {
            currentPos = 0;
        }
        if (origPos != currentPos) {
            setImage();
        }
    }

    @Override
    public void unload() {
        super.unload();
        if (previousUrl != null) {
            unregisterImageUsage(previousUrl);
            previousUrl = null;
        }
    }

    /**
     * Besides releasing the image usage as unload does, this also cancels any pending image
     * request.
     */
    @Override
    public void onDestroy() {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
        if (previousUrl != null) {
            unregisterImageUsage(previousUrl);
            previousUrl = null;
        }
        super.onDestroy();
    }

    /**
     * Syncs the checkbox with changed form data; a null value leaves the selection unchanged.
     */
    @Override
    public void dataUpdated() {
        super.dataUpdated();
        String value = getValue();
        if (value != null) {
            setCheckboxValue(value);
        }
    }
}
