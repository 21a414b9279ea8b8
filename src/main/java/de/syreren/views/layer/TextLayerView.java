/*
 * Shows a layer's text in an AppCompatTextView and, when the layout leaves the width or height
 * undefined, sizes the layer to the rendered text. init copies the style settings from the
 * TextLayer, posts the view changes to the UI thread, then calls updateValue to set the text with
 * an optional padded background span. After the text is set, on the first pre-draw that has a
 * layout, and after each layout pass, checkSize measures the text layout. If the content size
 * changed, it asks the container to lay out again.
 */
package de.syreren.views.layer;

import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ViewTreeObserver;

import de.syreren.enums.AFLineBreakMode;
import de.syreren.enums.AFScaleType;
import de.syreren.enums.AFTextAlign;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.TextLayer;
import de.syreren.utils.FontAwesomeHelper;
import de.syreren.utils.PaddingBackgroundColorSpan;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.UnitSize;
import de.syreren.utils.context.LayerContext;

class TextLayerView extends LayerView {
    private String font;
    private AFTextAlign textAlign;
    private int background = 0;
    /**
     * Padding around the background colour, resolved against the layouter width in updateValue;
     * init replaces it from the layer.
     */
    private UnitSize backgroundPadding = new UnitSize(null, activity.getSystemHelper());

    TextLayerView(LayerContext context, TextLayer layer) {
        super(context, layer);

        view = new AppCompatTextView(activity) {
            // Reports that horizontal scrolling is impossible in either direction.
            @Override
            public boolean canScrollHorizontally(int direction) {
                return false;
            }
        };
        view.setPadding(0, 0, 0, 0);
        // Check the size once the text view has a layout before it is drawn
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener stays registered until a layout exists; returning true always lets
                // the draw go ahead.
                if (view != null && ((AppCompatTextView) view).getLayout() != null) {
                    checkSize();
                    // Remove this listener as it is only needed once
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        init(layer);
        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);

        if (layer instanceof TextLayer) {
            TextLayer textLayer = (TextLayer) layer;
            init(textLayer);
        }
        setVisibility();
    }

    /**
     * Only dimensions the layouter leaves undefined are measured. The width is the widest line;
     * the height is the line height times the line count, so 3 lines at 20 px give 60.
     */
    private void checkSize() {
        Layouter layouter = getLayouter();
        if (container != null && layouter != null && (!layouter.widthDefined() || !layouter.heightDefined())) {
            Layout layout = ((AppCompatTextView) view).getLayout();
            if (layout != null) {
                int lineCount = layout.getLineCount();
                boolean changed = false;
                if (!layouter.widthDefined()) {
                    int width = 0;
                    boolean hasElipsis = false;
                    for (int i = 0; i < lineCount; i++) {
                        float innerWidth = layout.getLineWidth(i);
                        if (innerWidth > width) {
                            // Fractions are rounded up, e.g. 120.2 becomes 121.
                            width = (int) Math.ceil(innerWidth);
                        }
                        hasElipsis |= layout.getEllipsisCount(i) > 0;
                    }
                    // When any line is cut off with an ellipsis, its line width understates the
                    // space used, so the layout's full width is taken if it is larger.
                    if (hasElipsis) {
                        int altWidth = layout.getWidth();
                        if (altWidth > width) {
                            width = altWidth;
                        }
                    }
                    // The size is only set, and a relayout only requested, when the measured value
                    // differs from the current one.
                    if (width != (int) layouter.getWidth()) {
                        layouter.setContentWidth(width);
                        changed = true;
                    }
                }
                if (!layouter.heightDefined() && view != null) {
                    int contentHeight = ((AppCompatTextView) view).getLineHeight() * lineCount;
                    if (contentHeight != layouter.getHeight()) {
                        layouter.setContentHeight(contentHeight);
                        changed = true;
                    }
                }
                if (changed) {
                    container.layout();
                }
            }
        }
    }

    private void init(TextLayer textLayer) {
        // The default is transparent; a background that parses to 0 adds no span in updateValue.
        background = SystemHelper.parseColor(textLayer.getBackground(), "#00000000");
        backgroundPadding = new UnitSize(textLayer.getBackgroundPadding(), activity.getSystemHelper());
        final AFScaleType scaleType = SystemHelper.getNullable(textLayer.getScaleType(), AFScaleType.alignTopLeft);
        font = textLayer.getFont();
        final String color = textLayer.getFontColor();
        final double fontSize = SystemHelper.getNullable(textLayer.getFontSize(), 15d);
        final AFLineBreakMode lineBreakMode = textLayer.getLineBreakMode();
        final int maxLines = SystemHelper.getNullable(textLayer.getMaxLines(), -1);
        // An explicit text alignment wins. Otherwise the scale type sets the view's alignment, and
        // a horizontal alignment for the background span is derived from it below.
        if (textLayer.getTextAlign() != null) {
            textAlign = textLayer.getTextAlign();
            StyleHelper.setTextAlignment((AppCompatTextView) view, textAlign);
        } else {
            textAlign = null;
            StyleHelper.setTextAlignment((AppCompatTextView) view, scaleType);
        }
        // Takes the horizontal part of the scale type, for example alignBottomRight gives right;
        // any other value leaves textAlign null.
        if (textAlign == null && scaleType != null) {
            switch (scaleType) {
                case alignBottom:
                case alignCenter:
                case alignTop:
                    textAlign = AFTextAlign.center;
                    break;
                case alignBottomLeft:
                case alignLeft:
                case alignTopLeft:
                    textAlign = AFTextAlign.left;
                    break;
                case alignBottomRight:
                case alignRight:
                case alignTopRight:
                    textAlign = AFTextAlign.right;
                    break;
            }
        }

        // View properties are changed on the UI thread; the null check covers a view or activity
        // that has gone by the time the task runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null && activity != null) {
                    ((AppCompatTextView) view).setIncludeFontPadding(false);
                    ((AppCompatTextView) view).setTextColor(SystemHelper.parseColor(color, "#000000"));
                    TypefaceManager.setTypeface((AppCompatTextView) view, font);
                    TextLayerView.this.activity.getSystemHelper().setFontSize((AppCompatTextView) view, fontSize);
                    StyleHelper.setLineBreakMode((AppCompatTextView) view, lineBreakMode, maxLines);
                }
            }
        });

        updateValue(textLayer.getValue());
        setVisibility();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        updateValue(value);
    }

    private void updateValue(String value) {
        // Values of one character are taken as the glyph itself; longer ones are looked up as icon
        // names.
        if (value != null && value.length() > 1 && "FontAwesome".equals(font)) {
            //simple test if value is already a character or reference name
            value = FontAwesomeHelper.getIcon(value);
        }

        if (value != null) {
            final Spannable spannable = new SpannableString(value);
            Layouter layouter = getLayouter();
            // Without a layouter a non-null value is not set at all, because the background
            // padding is resolved against the layouter width.
            if (layouter != null) {
                if (background != 0) {
                    spannable.setSpan(new PaddingBackgroundColorSpan(background, (int) backgroundPadding.getSize(layouter.getWidth()), textAlign), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            ((AppCompatTextView) view).setText(spannable);
                            checkSize();
                        }
                    }
                });
            }
        } else {
            // A null value clears the text and still rechecks the size, so an undefined dimension
            // can shrink.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        ((AppCompatTextView) view).setText(null);
                        checkSize();
                    }
                }
            });
        }
    }

    @Override
    public void layoutFinished() {
        super.layoutFinished();

        // The size is checked again after every layout pass of the container.
        checkSize();
    }
}
