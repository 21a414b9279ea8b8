/*
 * Draws an on-screen ruler with metric or inch ticks. The tick spacing comes from the display's
 * dots per inch times a calibration factor the user can adjust. The constructor builds a custom
 * View whose onDraw paints ticks and labels, and a touch listener that maps touches back into
 * unrotated ruler coordinates to find the minus and plus controls. init reads the layer settings
 * and the stored factor. plus and minus change the factor, store it under "displayCustomFactor"
 * and fire an event, which each ruler view registered in load receives through updateFactor until
 * unload removes its callback.
 */
package de.syreren.views.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.RulerLayer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.LayerContext;

import java.util.Locale;

class RulerLayerView extends LayerView {
    private final Paint paint = new Paint();
    private int colorValue;
    /**
     * Quarter turns from 0 to 3, taken from the layer; 1 and 3 swap width and height for drawing,
     * for touch handling and for the choice of dpi axis.
     */
    private int rotation = 0;
    private boolean inch = false;
    private Typeface typeface;
    private double fontSize;
    /**
     * Pixels per tick step, set by init: per millimetre in metric mode, per sixteenth of an inch
     * in inch mode.
     */
    private float displayFactor = 10f;
    /**
     * Calibration multiplier shared through shared preferences and stepped by 0.01 through the
     * on-screen controls.
     */
    private float customFactor = 1f;
    /**
     * Pixel distance between neighbouring ticks; every place that changes customFactor or
     * displayFactor recomputes it as their product.
     */
    private float factor = 1f;

    /**
     * Registered in load and removed in unload, so a factor saved by any ruler view reaches this
     * one.
     */
    private final Runnable eventCallback = new Runnable() {
        @Override
        public void run() {
            updateFactor();
        }
    };

    RulerLayerView(LayerContext context, RulerLayer layer) {
        super(context, layer);

        view = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // Rotation counts quarter turns (0 to 3). The canvas is turned about its centre
                // for a half turn, else about a point on its diagonal at half the shorter or
                // longer side, so the ruler is then drawn in its own unrotated coordinates.
                if (rotation != 0) {
                    int widthBefore = canvas.getWidth();
                    int heightBefore = canvas.getHeight();
                    float min = widthBefore < heightBefore ? widthBefore : heightBefore;
                    min /= 2;
                    float max = widthBefore > heightBefore ? widthBefore : heightBefore;
                    max /= 2;
                    switch (rotation) {
                        case 1:
                            canvas.rotate(90, min, min);
                            break;
                        case 2:
                            canvas.rotate(180, widthBefore / 2f, heightBefore / 2f);
                            break;
                        case 3:
                            canvas.rotate(-90, max, max);
                            break;
                    }
                }

                // For a quarter turn the canvas axes are swapped, so the ruler's length runs along
                // the canvas height.
                int height = rotation == 1 || rotation == 3 ? canvas.getWidth() : canvas.getHeight();
                int width = rotation == 1 || rotation == 3 ? canvas.getHeight() : canvas.getWidth();
                paint.setTextSize((float) fontSize);
                // With height 200 and fontSize 40: middle is 120 and big is 60, so the long ticks
                // cover 0 to 60 and 140 to 200. A label with baseline 120 then sits in the free
                // band between them.
                float middle = ((float) height + (float) fontSize) / 2;
                float big = (float) (height / 2d - fontSize);
                float mediumPlus = big * .8f;
                float medium = big * .6f;
                float smallPlus = big * .4f;
                float small = big * .2f;
                float bottomBig = height - big;
                float bottomMediumPlus = height - mediumPlus;
                float bottomMedium = height - medium;
                float bottomSmallPlus = height - smallPlus;
                float bottomSmall = height - small;
                paint.setColor(colorValue);
                if (typeface != null) {
                    paint.setTypeface(typeface);
                }

                // Tick i lies at i * factor, and the loop ends at the first tick past the ruler's
                // length; each tick is mirrored from the top and bottom edges.
                for (int i = 0; i * factor < width; i++) {
                    float x = i * factor;
                    // In inch mode each step is a sixteenth of an inch. For example, i = 24 is
                    // even and not a multiple of 16 but is a multiple of 8, so it gets the
                    // half-inch length; every 16th tick is labelled with the whole inch count.
                    if (inch) {
                        if (i % 2 != 0) { // small
                            canvas.drawRect(x - 1, 0, x + 1, small, paint);
                            canvas.drawRect(x - 1, bottomSmall, x + 1, height, paint);
                        } else if (i % 16 == 0) { // inch
                            canvas.drawRect(x - 1, 0, x + 1, big, paint);
                            canvas.drawRect(x - 1, bottomBig, x + 1, height, paint);
                            canvas.drawText(String.format(Locale.getDefault(), "%d", i / 16), x, middle, paint);
                        } else if (i % 8 == 0) { // 0.5 inch
                            canvas.drawRect(x - 1, 0, x + 1, mediumPlus, paint);
                            canvas.drawRect(x - 1, bottomMediumPlus, x + 1, height, paint);
                        } else if (i % 4 == 0) { // 0.25 inch
                            canvas.drawRect(x - 1, 0, x + 1, medium, paint);
                            canvas.drawRect(x - 1, bottomMedium, x + 1, height, paint);
                        } else {
                            canvas.drawRect(x - 1, 0, x + 1, smallPlus, paint);
                            canvas.drawRect(x - 1, bottomSmallPlus, x + 1, height, paint);
                        }
                    } else {
                        // In metric mode each step is a millimetre: i = 35 gets the
                        // half-centimetre length, and i = 30 gets the full length and the label
                        // "3".
                        if (i % 5 != 0) { // small
                            canvas.drawRect(x - 1, 0, x + 1, small, paint);
                            canvas.drawRect(x - 1, bottomSmall, x + 1, height, paint);
                        } else if (i % 10 == 0) { // cm
                            canvas.drawRect(x - 1, 0, x + 1, big, paint);
                            canvas.drawRect(x - 1, bottomBig, x + 1, height, paint);
                            canvas.drawText(String.format(Locale.getDefault(), "%d", i / 10), x, middle, paint);
                        } else { // 0.5cm
                            canvas.drawRect(x - 1, 0, x + 1, medium, paint);
                            canvas.drawRect(x - 1, bottomMedium, x + 1, height, paint);
                        }
                    }
                }

                // The minus bar spans x 40 to 80, and the plus cross spans width-80 to width-40;
                // the touch listener tests these same ranges in a band of 20 above and below the
                // middle, so moving one needs the other moved too.
                float realMiddle = height / 2f;
                //minus
                canvas.drawRect(40, realMiddle - 2, 80, realMiddle + 2, paint);
                paint.setTextSize((float) fontSize / 2f);
                // The current calibration factor is drawn with two decimals at half the font size,
                // starting at the horizontal middle of the ruler.
                canvas.drawText(String.format(Locale.getDefault(), "%.2f", customFactor), (float) width / 2f, (float) fontSize / 2f + big, paint);
                //plus
                canvas.drawRect(width - 80, realMiddle - 2, width - 40, realMiddle + 2, paint);
                canvas.drawRect(width - 62, realMiddle - 20, width - 58, realMiddle + 20, paint);
            }
        };
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only the initial press is handled; every other action returns false and is not
                // consumed.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    int height = rotation == 1 || rotation == 3 ? view.getWidth() : view.getHeight();
                    int width = rotation == 1 || rotation == 3 ? view.getHeight() : view.getWidth();
                    float x = 0;
                    float y = 0;
                    // Undoes the canvas rotation. For a half turn with width 1000, a touch at x
                    // 950 maps to x 50 and hits minus, which appears at the right on screen.
                    switch (rotation) {
                        case 0:
                            x = motionEvent.getX();
                            y = motionEvent.getY();
                            break;
                        case 1:
                            x = motionEvent.getY();
                            y = motionEvent.getX();
                            break;
                        case 2:
                            x = width - motionEvent.getX();
                            y = height - motionEvent.getY();
                            break;
                        case 3:
                            x = width - motionEvent.getY();
                            y = height - motionEvent.getX();
                            break;
                    }
                    double middle = height / 2d;
                    if (y > middle - 20 && y < middle + 20) {
                        if (x > 40 && x < 80) {
                            minus();
                            return true;
                        } else if (x > width - 80 && x < width - 40) {
                            plus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        init(layer);
        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);

        if (layer instanceof RulerLayer) {
            RulerLayer rulerLayer = (RulerLayer) layer;
            init(rulerLayer);
        }
    }

    /**
     * Does nothing when there is no activity, keeping the field defaults. The font size is only
     * set when a SystemHelper is present. When quarter-turned, the ruler runs vertically, so ydpi
     * is used instead of xdpi. With 400 dpi, metric mode gives about 15.75 px per millimetre and
     * inch mode gives 25 px per sixteenth.
     */
    private void init(RulerLayer layer) {
        if (activity != null) {
            rotation = layer.getRotation();
            inch = SystemHelper.getNullable(layer.getInch(), false);
            colorValue = SystemHelper.parseColor(SystemHelper.getNullable(layer.getColor(), "#000000"), "#000000");
            String font = layer.getFont();
            if (font != null) {
                typeface = TypefaceManager.getTypeface(font);
            } else {
                typeface = null;
            }
            SystemHelper systemHelper = activity.getSystemHelper();
            if (systemHelper != null) {
                fontSize = systemHelper.toScaledPx(SystemHelper.getNullable(layer.getFontSize(), 40d));
            }
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            displayFactor = rotation == 1 || rotation == 3 ? dm.ydpi : dm.xdpi;
            if (!inch) {
                displayFactor /= 25.4f;
            } else {
                displayFactor /= 16f;
            }
            customFactor = SystemHelper.GetSharedPrefFloat(activity, "displayCustomFactor", 1f);
            factor = customFactor * displayFactor;
        }
    }

    /**
     * Rereads the stored factor and only recomputes and redraws when it differs. The event fired
     * by this view's own save therefore causes no second redraw.
     */
    private void updateFactor() {
        float newFactor = SystemHelper.GetSharedPrefFloat(activity, "displayCustomFactor", 1f);
        if (newFactor != customFactor) {
            customFactor = newFactor;
            factor = customFactor * displayFactor;
            if (view != null) {
                view.invalidate();
            }
        }
    }

    @Override
    public void load(boolean force) {
        super.load(force);

        if (activity != null) {
            activity.registerEventCallback("displayCustomFactor", eventCallback);
        }
    }

    @Override
    public void unload() {
        super.unload();

        if (activity != null) {
            activity.unregisterEventCallback("displayCustomFactor", eventCallback);
        }
    }

    /**
     * There is no upper limit; each tap widens the spacing by 1 percent of displayFactor and
     * stores the result.
     */
    private void plus() {
        customFactor += 0.01f;
        factor = customFactor * displayFactor;
        view.invalidate();
        save();
    }

    private void minus() {
        // A step that would leave the factor below 0.01 is ignored, so the tick spacing stays
        // positive.
        if (customFactor - 0.01f < 0.01f) {
            return;
        }
        customFactor -= 0.01f;
        factor = customFactor * displayFactor;
        view.invalidate();
        save();
    }

    /**
     * The value is written before the event fires, so each updateFactor that runs reads the new
     * factor.
     */
    private void save() {
        if (activity != null) {
            SystemHelper.PutSharedPrefFloat(activity, "displayCustomFactor", customFactor);
            activity.fireEvent("displayCustomFactor");
        }
    }
}
