/*
 * Shows a single text label whose initial text comes from the node's form text, or an empty string
 * when that is missing. The label's font, font size, text color and gravity come from the style's
 * preview settings for the current orientation, with opaque black as the color fallback. Later
 * data given to setData replaces the text whenever it holds a string value.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import org.json.JSONObject;

public class FormElementLabel extends FormElement {
    private TextView labelView;

    public FormElementLabel(Context context) {
        super(context);
    }

    public FormElementLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementLabel(NodeActivity activity, AFView view, AFNode node,
                            AFNode formNode, AFStyle style, JSONObject data) {
        super(activity, view, node, formNode, style, data);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout goes into parentView when one exists, otherwise into this element.
        if(parentView == null){
            inflater.inflate(R.layout.item_form_label, this, true);
        }else{
            inflater.inflate(R.layout.item_form_label, parentView, true);
        }
        // Runs the base setup after inflating and before the label view is looked up and styled.
        init();

        labelView = (TextView) findViewById(R.id.label);
        labelView.setVisibility(View.VISIBLE);
        String text = SystemHelper.getNullable(node.getExtras().getFormText(), "");
        labelView.setText(text);
        boolean isLandscape = Application.isLandscape(activity);
        TypefaceManager.setTypeface(labelView, style.getPreviewFont(isLandscape));
        mActivity.getSystemHelper().setFontSize(labelView, StyleHelper.getPreviewFontSize(mActivity, style, isLandscape));
        labelView.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(isLandscape), "#FF000000"));
        // Text alignment is derived from the same scale type setting that image elements use for
        // placement.
        labelView.setGravity(EnumConverter.getGravity(style.getPreviewScaleType(isLandscape)));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        final String value = getStringData();
        // A null data value leaves the current label text in place.
        if (value != null){
            // The text change is posted to the UI thread, so setData may be called from another
            // thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    labelView.setText(value);
                }
            });
        }
    }
}
