/*
 * Shows a plain View filled with a color: the layer's value when built or updated, and any later
 * value passed to setValue. Each color change runs on the activity's UI thread, skips a null view,
 * and passes fully transparent as the fallback color to SystemHelper.parseColor.
 */
package de.syreren.views.layer;

import android.view.View;

import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.ColorLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

class ColorLayerView extends LayerView {

    ColorLayerView(final LayerContext context, final ColorLayer layer) {
        super(context, layer);

        this.view = new View(this.activity);
        this.init(layer);
        this.setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer newLayer) {
        super.update(context, newLayer);

        // A new layer of another type keeps the current color; only visibility is refreshed.
        if(newLayer instanceof ColorLayer) {
            this.init((ColorLayer) newLayer);
        }

        this.setVisibility();
    }

    @Override
    public void setValue(final String value) {
        super.setValue(value);

        // Without an activity the displayed color is left unchanged.
        if(this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(view != null) {
                        view.setBackgroundColor(SystemHelper.parseColor(value, "#00000000"));
                    }
                }
            });
        }
    }

    private void init(final ColorLayer layer) {
        if(this.activity != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(view != null) {
                        view.setBackgroundColor(SystemHelper.parseColor(layer.getValue(), "#00000000"));
                    }
                }
            });
        }
    }
}
