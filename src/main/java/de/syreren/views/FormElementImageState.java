/*
 * Shows one image out of a stack of overlapping images, driven by a numeric form value that
 * selects which image is visible. During construction, a JSON array of image urls is read from the
 * style's "imageState" form image entry, and one full-size ImageView is built per url inside the
 * inflated container. Tapping the visible image stores the next index as the element's data
 * through putData, which also asks the form to update. setData, update and selectImage all end in
 * updateView, which parses the stored string and shows only the image at that index.
 */
package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFScaleType;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormElementImageState extends FormElement {
    /**
     * Position in this list is the state number: the image at index i is shown when the stored
     * data is the string form of i.
     */
    private List<ImageView> images = new ArrayList<>();

    public FormElementImageState(Context context) {
        super(context);
    }

    public FormElementImageState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormElementImageState(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FormElementImageState(NodeActivity activity, AFView form, AFNode node, AFNode formNode, AFStyle style,
                                 JSONObject data) {
        super(activity, form, node, formNode, style, data);
        init(activity, style);
    }

    private void init(final NodeActivity ctx, AFStyle style){
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without a parent view the layout is inflated into this element itself; otherwise it goes
        // into parentView.
        if(parentView == null){
            inflater.inflate(R.layout.item_form_image_state, this, true);
        }else{
            inflater.inflate(R.layout.item_form_image_state, parentView, true);
        }
        RelativeLayout container = (RelativeLayout) findViewById(R.id.imageStateContainer);
        boolean isLandscape = Application.isLandscape(ctx);
        // alignLeft is passed to getNullable as the fallback for a missing preview scale type in
        // the current orientation.
        AFScaleType scaleType = SystemHelper.getNullable(style.getPreviewScaleType(isLandscape), AFScaleType.alignLeft);

        Map<String, String> formImages = style.getPreviewDefaultFormImages();
        if (formImages != null) {
            synchronized (this) {
                // The entry is expected to hold a JSON array of url strings; without the key no
                // images are created and the container stays empty.
                if (formImages.containsKey("imageState")) {
                    String listS = formImages.get("imageState");
                    List<String> urls = new ArrayList<>();
                    try {
                        JSONArray list = new JSONArray(listS);
                        for (int i = 0; i < list.length(); i++) {
                            urls.add(list.getString(i));
                        }
                    } catch (JSONException e) {
                        // A parse error is only logged; urls collected before it are still turned
                        // into images.
                        Logger.e("Invalid url in Form images.", e);
                    }

                    for (int i = 0; i < urls.size(); i++){
                        final int index = i;
                        ImageView imageView = new ImageView(ctx);
                        // Only the first image starts visible; INVISIBLE hides the others while
                        // keeping their layout size.
                        imageView.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Asks for the image after this one; selectImage wraps it, so
                                // tapping the last of three images (index 2) gives 3 % 3 = 0.
                                selectImage(index + 1);
                            }
                        });
                        images.add(imageView);
                        // All images fill the container and lie on top of each other, so
                        // visibility alone decides which one is seen.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        container.addView(imageView, params);
                        StyleHelper.setImage(ctx, imageView, urls.get(i), scaleType);
                    }
                }
            }
        }
        init();
    }

    @Override
    public void putData(String data) {
        super.putData(data);
        if(form!=null) {
            // Besides storing the value, tells the owning form that it should update.
            form.shouldUpdate();
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        updateView();
    }

    @Override
    public void update() {
        super.update();
        updateView();
    }

    private void updateView(){
        final String valueS = getStringData();
        // With no stored data the current visibility is kept as it is.
        if(valueS != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Parsing runs on the UI thread inside the runnable; a non-numeric value
                        // is logged and changes nothing.
                        int value = Integer.parseInt(valueS);
                        for (int i = 0; i < images.size(); i++){
                            // A value outside 0 to size-1, such as -1 or 5 with three images,
                            // hides every image.
                            images.get(i).setVisibility(i == value ? View.VISIBLE : View.INVISIBLE);
                        }
                    } catch (NumberFormatException e){
                        Logger.e("Error parsing number", e);
                    }
                }
            });
        }
    }

    private void selectImage(int index){
        // With no images there is nothing to select, so no data is written.
        if (images.size() >= 1) {
            // Keeps the index in range: with three images, 1 stays 1 and 3 becomes 0.
            index = index % images.size();
            putData(String.format(Locale.getDefault(), "%d", index));
            updateView();
        }
    }
}
