/*
 * Checkbox form element that maps a boolean onto two strings, "false" and "true" by default or the
 * node's first two form values, stored at dataKey. The CheckBox's change listener flips an
 * internal state, and two ImageViews show it using images fetched from the style's default form
 * images. Each flip calls putData with the new and old string, so in multi-value mode one replaces
 * the other in the array, and then the form is told to update. setData and update push stored data
 * back into the CheckBox, and onSizeChanged keeps both images square.
 */
package de.syreren.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFScaleType;
import de.syreren.events.RedirectHandler;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormElementCheckbox extends FormElement {

	private CheckBox checkBox;
	private ImageView unchecked;
	private ImageView checked;

	/**
	 * Mirrors the last value written through putData(boolean), not the CheckBox directly; it
	 * starts unchecked.
	 */
	private boolean state = false;

	private String[] values = {"false", "true"}; // first: unchecked, second: checked

	/**
	 * @param context
	 */
	public FormElementCheckbox(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public FormElementCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public FormElementCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param activity
	 * @param callback
	 * @param node
	 * @param parentNode
	 * @param style
	 * @param data
	 */
	public FormElementCheckbox(NodeActivity activity, AFView callback, final AFNode node, final AFNode parentNode, AFStyle style, JSONObject data) {
		super(activity, callback, node, parentNode, style, data);
		init(activity,node,style);

	}

	/**
	 * @param activity
	 */
	private void init(NodeActivity activity, AFNode node, final AFStyle style) {
		LayoutInflater l = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout goes into the title-left wrapper when the base constructor built one.
		if(this.parentView==null){
			l.inflate(R.layout.item_form_checkbox, this, true);
		}else{
			l.inflate(R.layout.item_form_checkbox, this.parentView, true);
		}

		this.checkBox=(CheckBox)this.findViewById(R.id.checkbox);
		// Disabling state saving stops Android from restoring the checked flag itself, so it comes
		// only from data through setData and update.
		this.checkBox.setSaveEnabled(false);
		this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton checkBoxView, boolean isChecked) {
				// isChecked is ignored and state is toggled instead. CompoundButton notifies only
				// on a real change, so each call flips state once. Example: state false →
				// putData(true) writes values[1] and removes values[0].
				putData(!FormElementCheckbox.this.state); // next state
				if (FormElementCheckbox.this.state) {
					FormElementCheckbox.this.checked.setVisibility(View.VISIBLE);
					FormElementCheckbox.this.unchecked.setVisibility(View.INVISIBLE);
				}
				else {
					FormElementCheckbox.this.checked.setVisibility(View.INVISIBLE);
					FormElementCheckbox.this.unchecked.setVisibility(View.VISIBLE);
				}
			}
		});

		// The image views are looked up after the listener is set; this works because the listener
		// only runs on a later change.
		this.checked=(ImageView)this.findViewById(R.id.checkbox_checked);
		this.unchecked=(ImageView)this.findViewById(R.id.checkbox_unchecked);

		boolean landscape=Application.isLandscape(activity);
		// Both images share the style's alignment, left if none is given.
		AFScaleType scaletype=SystemHelper.getNullable(
				style.getPreviewScaleType(landscape),
				AFScaleType.alignLeft);
		StyleHelper.setAlignment(checked,scaletype);
		StyleHelper.setAlignment(unchecked,scaletype);

		// set default images for checked and unchecked
		
		Map<String, String> previewForm = style.getPreviewDefaultFormImages();

		// Custom images are loaded only when the style lists default form images and a backend
		// service is available.
		if(previewForm!=null){

			BackendService backend=mActivity.getBackendService(null);
			if(backend!=null){
				// The requests are made under this element's lock, the same lock addImage takes.
				synchronized(this){
					// check
					String id=null;
					if(previewForm.containsKey("checked")){
						id=previewForm.get("checked");
						// The callback may arrive on any thread; addImage posts the drawable to
						// the UI thread.
						backend.getImageManager().getImage(new ImageOptions(id, ImageOptions.DeliveryMode.opportunistic),new ImageManager.ImageCallback() {
							
							@Override
							public void gotImage(Bitmap image) {
								if(mActivity!=null){
									addImage(ImageType.checked,new BitmapDrawable(mActivity.getResources(), image));
								}
							}

							@Override
							public void gotRedirect(String url) {
								// Redirects from the image manager are passed on unchanged.
								RedirectHandler.redirect(url);
								
							}
						});
					}
					// uncheck
					if(previewForm.containsKey("unchecked")){
						id=previewForm.get("unchecked");
						backend.getImageManager().getImage(new ImageOptions(id, ImageOptions.DeliveryMode.opportunistic),new ImageManager.ImageCallback() {
							
							@Override
							public void gotImage(Bitmap image) {
								if(mActivity!=null){
									addImage(ImageType.unchecked,new BitmapDrawable(mActivity.getResources(), image));
								}
							}

							@Override
							public void gotRedirect(String url) {
								RedirectHandler.redirect(url);
								
							}
						});
					}
				}
			}
		}

		TextView tvLabel = (TextView) this.findViewById(R.id.label);
		String text=node.getExtras().getFormText();
		tvLabel.setText(text);
		boolean landscape1 = Application.isLandscape(activity);

		TypefaceManager.setTypeface(tvLabel,style.getPreviewFont(landscape1));

		this.mActivity.getSystemHelper().setFontSize(tvLabel,StyleHelper.getPreviewFontSize(this.mActivity,style,landscape1));
		tvLabel.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(landscape1), "#FF000000")); // black is default
		tvLabel.setGravity(EnumConverter.getGravity(style.getPreviewScaleType(landscape1)));

		// set values
		JSONArray formValuesArray = null;
		JSON formValues = node.getExtras().getFormValues();
		// values is replaced only when at least two form values are given; extra entries are
		// ignored.
		if ((formValues!=null)  && (formValues.toJSONArray()!=null)) {
		formValuesArray = formValues.toJSONArray();
		if(formValuesArray.length()>1){

			
			try {
				values[0] = formValuesArray.getString(0);
				values[1] = formValuesArray.getString(1);
			} catch (JSONException e) {
				// If the second read fails, values[0] may already have changed while values[1]
				// keeps its default.
				e.printStackTrace();
			}
		}
		}
		// The base init runs last because it looks up the background image inside the checkbox
		// layout inflated above.
		this.init(); // from super
	}

	private void putData (boolean state) {
		// Only a real change writes, with new and old strings. Example: defaults and state true →
		// putData("true", "false").
		if (state != this.state) {
			this.state = state;
			this.putData(values[state?1:0], values[state?0:1]); // new value, old value
		}
	}

	@Override
	public void putData (String value, String oldValue) {
		super.putData(value, oldValue);
		// From the UI thread, Activity.runOnUiThread runs the base write at once, so the form sees
		// the new data when asked to update.
		if (this.form != null)
			this.form.shouldUpdate();
	}

	@Override
	public void setData(JSONObject data2) {
		super.setData(data2);
		final String valueS = this.getStringData();
		// Nothing stored leaves the box as it is. A differing value triggers the change listener
		// and writes data back.
		if(valueS!=null){
			FormElementCheckbox.this.mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Only a stored string equal to values[1] checks the box; any other value
					// unchecks it.
					boolean value = valueS.equals(values[1]);
					checkBox.setChecked(value);

				}

			});
		}

	}

	@Override
	public void update() {
		super.update();

		boolean checked = false;

		// In array mode the box is checked if any entry equals the checked string.
		if (multipleValuesForDataKey) {
			JSONArray array = getArrayData();
			if (array != null) {
				for(int i=0; i<array.length(); i++){
					try {
						String val = array.getString(i);
						if (val.equals(values[1])) {
							checked = true;
							break;
						}
					} catch (JSONException e) {
						// An unreadable entry is logged and the scan continues with the next one.
						Logger.e("Error reading JSON",e);
					}
				}
			}
		}
		else { // single value
			String valueS = this.getStringData();
			if (valueS != null) {
				checked = valueS.equals(values[1]);
			}
		}

		// Calling this with the current value does nothing; a change goes through the listener and
		// putData.
		this.checkBox.setChecked(checked);
	}


	private enum ImageType{
		checked,
		unchecked,
		none
	}


	/**
	 * Image views may only be touched on the UI thread, so each drawable is posted there.
	 */
	private synchronized void addImage(final ImageType imageType,final Drawable image){

		switch(imageType){
		case checked:
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					checked.setImageDrawable(image);

				}
			});
			break;
		case unchecked:
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					unchecked.setImageDrawable(image);

				}
			});
			break;
		default:
			break;
		}


	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int height=-1;
		// The side is the smaller dimension, e.g. w=300, h=80 → both images become 80 by 80.
		if(w<h){
			height = w;
		}else{
			height = h;
		}
		Logger.d("Width: " + w + " Height:" + h +" Size: "+height);


		ViewGroup.LayoutParams params = this.checked.getLayoutParams();
		params.height=height;
		params.width=height;
		this.checked.setLayoutParams(params);
		this.checked.invalidate();

		params = this.unchecked.getLayoutParams();
		params.height=height;
		params.width=height;
		this.unchecked.setLayoutParams(params);
		this.unchecked.invalidate();

	}

}
