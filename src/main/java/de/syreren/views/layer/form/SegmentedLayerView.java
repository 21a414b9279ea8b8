/*
 * Shows the layer's values as a horizontal row of radio buttons and stores the value of the
 * checked button as the form value. init rebuilds the buttons on the UI thread from the layer's
 * values, preselects the stored value or the layer's default, and starts loading the selected and
 * unselected background images. refreshBackground gives each button a checked and an unchecked
 * background, preferring a loaded image over a plain color, and runs again as each image arrives.
 * putData and dataUpdated both pass the value to updateData, which checks the matching button and
 * unchecks the rest.
 */
package de.syreren.views.layer.form;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.syreren.BackendService;
import de.syreren.enums.AFScaleType;
import de.syreren.layers.Layer;
import de.syreren.layers.Value;
import de.syreren.layers.subLayer.form.SegmentedLayer;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.LayerContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentedLayerView extends FormLayerView {
    private List<RadioButton> radioButtons;
    private BitmapDrawable imageSelectedDrawable;
    private ColorDrawable imageSelectedColor;
    private BitmapDrawable imageUnselectedDrawable;
    private ColorDrawable imageUnselectedColor;
    /**
     * Separate from the inherited field of the same name: it holds the value last pushed to the
     * buttons, so updateData can skip repeats.
     */
    private String currentValue;
    /**
     * Maps each button back to its Value, so the listener and updateData can read the stored
     * string.
     */
    private Map<RadioButton, Value> radioButtonToValue;

    public SegmentedLayerView(LayerContext context, SegmentedLayer layer) {
        super(context, layer);
        radioButtons = new ArrayList<>();
        radioButtonToValue = new HashMap<>();
        // The group exists before init, which fills it with buttons.
        view = new RadioGroup(activity);
        ((RadioGroup) view).setOrientation(RadioGroup.HORIZONTAL);
        init(layer);
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        if (layer instanceof SegmentedLayer) {
            init((SegmentedLayer) layer);
        }
    }

    private void init(final SegmentedLayer layer) {
        String fontColor = layer.getFontColor();
        String font = layer.getFont();
        Double fontSize = layer.getFontSize();
        int fontColorPrimary = SystemHelper.parseColor(fontColor, "#000000");
        int fontColorSelected = SystemHelper.parseColor(layer.getFontColorSelected(), "#ffffff");
        String image = layer.getImageSelected();
        String imageUnselected = layer.getImageUnselected();
        final String standardValue = layer.getValue();

        // Without a backend service no images load, and the fallback colors are used.
        BackendService service = activity.getBackendService(null);
        if (service != null) {
            if (image != null) {
                service.getImageManager().getImage(new ImageOptions(image, ImageOptions.DeliveryMode.highQuality), new ImageManager.ImageCallback() {

                    @Override
                    public void gotRedirect(String url) {
                    }

                    @Override
                    public void gotImage(Bitmap bitmap) {
                        // Images arrive through callbacks; each one stores its drawable and
                        // redraws all button backgrounds, so the two images may arrive in either
                        // order.
                        if (bitmap != null) {
                            if (activity != null) {
                                imageSelectedDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                                refreshBackground();
                            }
                        }
                    }
                });
            }
            if (imageUnselected != null) {
                service.getImageManager().getImage(new ImageOptions(imageUnselected, ImageOptions.DeliveryMode.highQuality), new ImageManager.ImageCallback() {

                    @Override
                    public void gotRedirect(String url) {
                    }

                    @Override
                    public void gotImage(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (activity != null) {
                                imageUnselectedDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                                refreshBackground();
                            }
                        }
                    }
                });
            }
        }

        String colorSelected = layer.getColorSelected();
        String colorUnselected = layer.getColorUnselected();
        // Fallback backgrounds are dark grey when checked and white otherwise, unless the layer
        // gives colors.
        imageSelectedColor = new ColorDrawable(SystemHelper.parseColor(colorSelected, "#333333"));
        imageUnselectedColor = new ColorDrawable(SystemHelper.parseColor(colorUnselected, "#ffffff"));

        // State lists match in order: the checked entry comes first, and the empty state set
        // matches every other case, so only the checked button gets the selected font color (white
        // by default).
        final ColorStateList fontColorStates = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{fontColorSelected, fontColorPrimary}
        );

        final List<Value> values = layer.getValues();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((RadioGroup) view).removeAllViews();
                radioButtons.clear();
                radioButtonToValue.clear();
                String storedValue = getValue();
                // A stored value wins over the layer's default.
                String selectedValue = storedValue != null ? storedValue : standardValue;

                for (final Value value : values) {
                    final RadioButton button = new RadioButton(activity);
                    // Keeps Android from restoring the button's own checked state, so the
                    // selection always comes from the data.
                    button.setSaveEnabled(false);
                    button.setText(value.getDisplay());
                    button.setTextColor(fontColorStates);
                    TypefaceManager.setTypeface(button, font);
                    activity.getSystemHelper().setFontSize(button, fontSize);

                    AFScaleType alignment = SystemHelper.getNullable(layer.getScaleType(), AFScaleType.alignCenter);
                    StyleHelper.setTextAlignment(button, alignment);

                    // An empty state list replaces the radio circle, so only the background shows
                    // which button is checked.
                    button.setButtonDrawable(new StateListDrawable());

                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // Equal weights give each button the same share of the row.
                    params.weight = 1;
                    ((RadioGroup) view).addView(button, params);

                    radioButtons.add(button);
                    radioButtonToValue.put(button, value);

                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only the newly checked button writes; the RadioGroup unchecks the
                            // previous one, and its false callback is ignored.
                            if (isChecked) {
                                Value value = radioButtonToValue.get(button);
                                putData(value.getValue());
                            }
                        }
                    });

                    // The listener is already attached, so preselecting the stored value, or the
                    // layer's default when none is stored, also writes it into the data.
                    if (value.getValue().equals(selectedValue)) {
                        button.setChecked(true);
                    }
                }
            }
        });

        // Posted after the build runnable, or run right after it when already on the UI thread, so
        // the buttons exist when their backgrounds are set.
        refreshBackground();
    }

    private void refreshBackground() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (RadioButton button : radioButtons) {
                        // Each button gets its own state list; the checked entry is added first
                        // because the first matching state wins.
                        StateListDrawable drawable = new StateListDrawable();
                        if (imageSelectedDrawable != null) {
                            drawable.addState(new int[]{android.R.attr.state_checked}, imageSelectedDrawable);
                        } else {
                            drawable.addState(new int[]{android.R.attr.state_checked}, imageSelectedColor);
                        }
                        if (imageUnselectedDrawable != null) {
                            drawable.addState(new int[]{}, imageUnselectedDrawable);
                        } else {
                            drawable.addState(new int[]{}, imageUnselectedColor);
                        }
                        button.setBackgroundDrawable(drawable);
                    }
                }
            });
        }
    }

    @Override
    protected void putData(String data) {
        // Writes to the data first, then moves the check marks to match.
        super.putData(data);
        updateData(data);
    }

    private void updateData(String data) {
        // Skips null and the value last pushed to the buttons.
        if (data != null && !data.equals(currentValue) && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (RadioButton button : radioButtons) {
                        // Only the button whose value equals data ends up checked; if none
                        // matches, all are unchecked.
                        if (radioButtonToValue.get(button).getValue().equals(data)) {
                            button.setChecked(true);
                        } else {
                            button.setChecked(false);
                        }
                    }
                }
            });
            currentValue = data;
        }
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        updateData(getValue());
    }
}
