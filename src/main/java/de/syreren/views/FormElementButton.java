package de.syreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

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

/**
 * Form element showing a button.
 */
public class FormElementButton extends FormElement {

	/**
	 * Instantiates a new form button.
	 * 
	 * @param context
	 *            the context
	 */
	public FormElementButton(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new form button.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public FormElementButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new form button.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public FormElementButton(Context context, AttributeSet attrs, int defStyle) {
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
	public FormElementButton(NodeActivity activity, AFView callback, AFNode node,AFNode parentNode, AFStyle style, JSONObject data) {
		super(activity, callback, node, parentNode, style, data);
		// Runs after the super constructor, which has already set parentView for the titleLeft
		// layout.
		init(activity,node,style);

	}

	/**
	 * @param activity
	 */
	private void init(NodeActivity activity, AFNode node, AFStyle style) {

		LayoutInflater l = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With titleLeft the button goes into the title container; otherwise it goes directly into
		// this view.
		if(parentView==null){
			l.inflate(R.layout.item_form_button, this, true);
		}else{
			l.inflate(R.layout.item_form_button, parentView, true);
		}

		// Must follow inflation, since super init() looks up the background image in the button
		// layout.
		init(); // from super

		Button tvBtn = (Button) this.findViewById(R.id.button);
		tvBtn.setVisibility(View.VISIBLE);
		// A missing form text shows an empty button rather than failing.
		String text = SystemHelper.getNullable(node.getExtras().getFormText(),"");
		tvBtn.setText(text);
		
		boolean landscape=Application.isLandscape(activity);

		TypefaceManager.setTypeface(tvBtn, style.getPreviewFont(landscape));

		this.mActivity.getSystemHelper().setFontSize(tvBtn,StyleHelper.getPreviewFontSize(this.mActivity,style,landscape));
		tvBtn.setTextColor(SystemHelper.parseColor(style.getPreviewForegroundColor(landscape), "#FF000000")); // black is default
		tvBtn.setGravity(EnumConverter.getGravity(style.getPreviewScaleType(landscape)));

		// Clicks only fire actionPerformed; no value is written to the form data.
		tvBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FormElementButton.this.actionPerformed();
			}
		});

	}

}
