/*
 * Displays an image inside a form. The image URI comes from the node's form text at construction,
 * or from the element's string data when setData is called. init inflates the image layout, runs
 * the base init, records the first URI and applies the style's scale type for the current
 * orientation. load and unload check isLoaded first, so load acts only when not loaded and unload
 * only when loaded. load starts an image request whose callback shows the view and fades it in on
 * the UI thread, and unload clears and hides the image. setData starts a request right away only
 * when the element is loaded; otherwise the new URI waits for the next load.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;

import org.json.JSONObject;

/**
 * Form element for image display.
 */
public class FormElementImage extends FormElement {
    /**
     * Looked up after inflation in init; it stays null for elements built with the framework
     * constructors.
     */
    private ImageView fgImage = null;
    /**
     * Image URI to load. It starts from the node's form text and is replaced by setData when that
     * supplies a value.
     */
    private String foregroundImage = null;

    public FormElementImage(Context context) {
        super(context);
    }

    public FormElementImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementImage(NodeActivity activity, AFView parentView, AFNode node, AFNode parentNode, AFStyle style, JSONObject data) {
        super(activity, parentView, node, parentNode, style, data);
        this.init(activity, node, style);
    }

    private void init(NodeActivity activity, AFNode node, AFStyle style) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.parentView == null)
            inflater.inflate(R.layout.item_form_image, this, true);
        else inflater.inflate(R.layout.item_form_image, this.parentView, true);

        // Base init runs before the image view is looked up and styled.
        this.init();

        this.foregroundImage = node.getExtras().getFormText();
        this.fgImage = (ImageView)this.findViewById(R.id.foregroundImage);
        // The scale type depends on orientation, so a style can fit the image differently in
        // portrait and landscape.
        de.syreren.enums.AFScaleType scaleType = style.getPreviewScaleType(Application.isLandscape(this.mActivity));
        this.fgImage.setScaleType(EnumConverter.getImageScaleType(scaleType));
    }

    @Override
    public void load() {
        if (!isLoaded) {
            super.load();

            // Needs both the view and a URI; with no URI the element still fades in below, just
            // without an image.
            if (this.fgImage != null && this.foregroundImage != null)
                StyleHelper.setImageWithCallback(this.mActivity, this.fgImage, this.foregroundImage, null, new Runnable() {
                    @Override
                    public void run() {
                        // The callback touches the view only through runOnUiThread, and only while
                        // the activity is still set.
                        if (FormElementImage.this.mActivity != null)
                        FormElementImage.this.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FormElementImage.this.fgImage.setVisibility(View.VISIBLE);
                                fadeIn();
                            }
                        });
                    }
                }, this.getWidth(), this.getHeight());

            // fadeIn runs immediately and again when the image arrives, so the element becomes
            // visible even before, or without, a loaded image.
            fadeIn();
        }
    }

    @Override
    public void unload() {
        if (this.isLoaded) {
            super.unload();

            if (this.fgImage != null) {
                // Resource id 0 removes the current drawable, and the view stays invisible until
                // the next load callback shows it again.
                this.fgImage.setImageResource(0);
                this.fgImage.setVisibility(View.INVISIBLE);
            }

            fadeOut();
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // getStringData reads the value just passed to super.setData; a null value keeps the
        // current URI.
        String uri = this.getStringData();

        if (uri != null) {
            this.foregroundImage = uri;
            Logger.d("Load form image from: " + this.foregroundImage);

            // When not loaded, the URI is only remembered, and load fetches it later.
            if (this.isLoaded)
                StyleHelper.setImageWithCallback(this.mActivity, this.fgImage, this.foregroundImage, null, new Runnable() {
                    @Override
                    public void run() {
                        FormElementImage.this.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FormElementImage.this.fgImage.setVisibility(View.VISIBLE);
                                FormElementImage.this.fadeIn();
                            }
                        });
                    }
                }, this.getWidth(), this.getHeight());
        }
    }
}
