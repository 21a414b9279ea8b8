/*
 * Shows a numeric form field as a SeekBar whose integer positions map to the values min, min+step
 * and so on up to max. init reads min, max and step from the layer, takes the start value from
 * stored data or else the layer default, and sets the bar's range and position on the UI thread.
 * Moving the bar turns the position back into a value and stores it with putData. dataUpdated
 * moves the bar when the stored data changes, and the listener then recomputes the value.
 */
package de.syreren.views.layer.form;

import android.content.res.ColorStateList;
import android.os.Build;
import android.widget.SeekBar;

import com.orhanobut.logger.Logger;

import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.SliderLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

public class SliderLayerView extends FormLayerView {

    /**
     * min and step are shared by the listener and dataUpdated, so the mapping between position and
     * value always uses those from the last init.
     */
    private int min = 0;
    private int step = 1;
    /**
     * Last value from the bar or from init; dataUpdated compares new data against it.
     */
    private int value = 0;

    public SliderLayerView(LayerContext context, SliderLayer layer) {
        super(context, layer);
        view = new SeekBar(activity);
        view.setSaveEnabled(false);

        centerVertical = true;

        init(layer);
    }

    private void init(final SliderLayer layer) {
        final int filledColor = SystemHelper.parseColor(layer.getFilledColor(), "#3333FF");
        final int unfilledColor = SystemHelper.parseColor(layer.getUnfilledColor(), "#333333");

        Double minD = layer.getMinValue();
        if (minD != null) {
            // intValue cuts fractions toward zero, so 2.7 becomes 2.
            min = minD.intValue();
        } else {
            min = 0;
        }
        final int max;
        Double maxD = layer.getMaxValue();
        if (maxD != null) {
            max = maxD.intValue();
        } else {
            // With no bounds set, the range is 0 to 100.
            max = 100;
        }
        Double stepD = layer.getStep();
        if (stepD != null) {
            step = stepD.intValue();
            // A step below 1, including 0.5 cut to 0, is raised to 1; this also keeps the
            // divisions by step below from dividing by zero.
            if (step < 1) {
                step = 1;
            }
        } else {
            step = 1;
        }

        String valueS = layer.getValue();
        if (valueS != null) {
            try {
                // A default that is not an integer, such as "2.5", is logged and gives 0.
                value = Integer.parseInt(valueS);
            } catch (NumberFormatException e) {
                Logger.e(e, "Error during set data");
                value = 0;
            }
        } else {
            value = 0;
        }

        // Stored data that parses overrides the layer default; data that does not parse silently
        // keeps the default.
        String dataValue = getValue();
        if (dataValue != null) {
            try {
                value = Integer.parseInt(dataValue);
            } catch (NumberFormatException e) {
                // no update
            }
        }

        ((SeekBar) view).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps position back to value: with min 10 and step 5, position 3 gives 10 + 3*5 =
                // 25. Code-driven setProgress calls also get here, so init and dataUpdated store
                // the mapped value too.
                value = min + progress * step;
                putData("" + value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tint lists need Lollipop or later; older devices keep the default colors.
                    // Each ColorStateList has one empty state set, so its color applies in every
                    // state. The range is set in positions: min 0, max 100, step 5 gives
                    // setMax(20), and value 27 gives progress 27/5 = 5.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((SeekBar) view).setProgressTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{filledColor}));
                        view.setBackgroundTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{unfilledColor}));
                        ((SeekBar) view).setThumbTintList(new ColorStateList(new int[][]{new int[0]}, new int[]{filledColor}));
                    }

                    ((SeekBar) view).setMax((max - min) / step);
                    ((SeekBar) view).setProgress((value - min) / step);
                }
            });
        }
    }

    @Override
    public void update(LayerContext context, Layer uiLayer) {
        super.update(context, uiLayer);
        if (uiLayer instanceof SliderLayer) {
            SliderLayer sliderLayer = (SliderLayer) uiLayer;
            init(sliderLayer);
        }
    }

    @Override
    public void dataUpdated() {
        // Only the bar is moved here; the listener then sets value from the new position. Empty
        // data leaves the bar alone, and data that does not parse is only logged.
        super.dataUpdated();
        String data = getValue();
        if (data != null && data.length() > 0) {
            try {
                final int newValue = Integer.parseInt(data);

                // Nothing is posted when the data equals the value already shown, such as one the
                // listener just stored during a drag.
                if (value != newValue && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((SeekBar) view).setProgress((newValue - min) / step);
                        }
                    });
                }
            } catch (NumberFormatException e) {
                Logger.e(e, "Error during update data");
            }
        }
    }
}
