/*
 * Base view for one form field, built from a node's extras and a style. The constructor can
 * inflate a title-left wrapper and call init, or, when makeRoot is set, inflate a plain container
 * that shows the node title. Subclasses such as the button and checkbox inflate their own widget
 * into parentView or into the element itself, then call init. init applies the title, background
 * and validation settings and the hidden flag. putData writes values into the shared data object
 * at dataKey on the UI thread and fires dataChanged on a new thread when the stored data changes.
 * getItem picks the subclass from the element type.
 */
package de.syreren.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.enums.AFFormElementType;
import de.syreren.enums.AFFormLayout;
import de.syreren.enums.AFScaleType;
import de.syreren.events.AFEventManager;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.utils.EnumConverter;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.formRules.FormRuleManager;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormElement extends AFItem {

	// fields
	private ImageView bgImage=null;
	/**
	 * Style image reference read in init; it is applied to bgImage only in load, so the image is
	 * fetched only once the element is loaded.
	 */
	private String backgroundImage=null;
	/**
	 * Used for every event this class fires. The constructor's callback argument goes to super, so
	 * this field stays null until setEventCallback is called.
	 */
	private AFView callback=null;
	/**
	 * Path into data for the SystemHelper path helpers; when it is null, putData only logs an
	 * error.
	 */
	protected String dataKey=null;
	/**
	 * The constructor's data argument is passed to super only, so this field stays null until
	 * setData supplies the shared form data.
	 */
	protected JSONObject data=null;
	/**
	 * Handed to the rule manager in validateData; it is null until setForm is called.
	 */
	protected FormView form=null;
	protected ViewGroup parentView=null;
	/**
	 * Both validation strings fall back to an empty string in init when the node's extras give
	 * none.
	 */
	protected String formValidationExpression="";
	protected String formValidationErrorMessage="";
	/**
	 * Stays null when the node defines no rules, and validateData then returns true.
	 */
	private FormRuleManager ruleManager=null;
	/**
	 * Selects array mode in putData, where dataKey holds a set of selected strings instead of one
	 * string.
	 */
	protected boolean multipleValuesForDataKey=false;
	/**
	 * Set once in init; a hidden element is GONE, and load and unload do nothing for it.
	 */
	private boolean hidden=false;

	/**
	 * @param context
	 */
	public FormElement(Context context) {
		super(context);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public FormElement(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public FormElement(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param activity
	 * @param callback
	 * @param node
	 * @param parentNode
	 * @param style
	 * @param data
	 * @param makeRoot 
	 */
	public FormElement(NodeActivity activity, AFView callback, AFNode node, AFNode parentNode, AFStyle style, JSONObject data, boolean makeRoot) {
		super(activity, callback, node, parentNode, style, data);
		
		this.dataKey=node.getExtras().getFormDataKey();
		// A missing setting means single-value mode.
		this.multipleValuesForDataKey=SystemHelper.getNullable(node.getExtras().getFormMultipleValuesForDataKey(),false);

		boolean landscape=Application.isLandscape(activity); 
		// The layout is resolved for the current orientation, and null falls back to none, so only
		// titleLeft builds the wrapper.
		AFFormLayout layout=
				SystemHelper.getNullable(StyleHelper.getPreviewFormLayout(activity,style,landscape), AFFormLayout.none);
		switch(layout){
		case titleLeft:
			LayoutInflater lItem = (LayoutInflater) activity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lItem.inflate(R.layout.item_form_layout_title_left,this,true);
			// parentView is non-null only on this path; it tells init and the subclasses to use
			// the wrapper's container.
			parentView=(ViewGroup)findViewById(R.id.container_element);
			// init runs here because the wrapper's title and full-size background image now exist
			// to be looked up.
			init();
			break;
		default:
			// do nothing
			break;
		}
		// Only getItem's default branch passes true. This path never calls init, so bgImage can
		// stay null, and load and unload check for that.
		if(makeRoot){
			LayoutInflater l = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			l.inflate(R.layout.item_form,this,true);

			TextView title = (TextView) findViewById(R.id.container_title);
			title.setVisibility(View.VISIBLE);
			title.setText(node.getTitle());

		}
	}
	
	public FormElement(NodeActivity activity, AFView callback, AFNode node, AFNode parentNode, AFStyle style, JSONObject data) {
		this(activity, callback, node, parentNode, style, data, false);
	}
	
	protected void init(){
		if(parentView!=null){
			// With the wrapper, the background covers the whole wrapper, and the title is styled
			// from the preview title settings.
			bgImage=(ImageView)findViewById(R.id.backgroundImageTotal);
			boolean landscape=Application.isLandscape(mActivity);
			boolean hideTitle=SystemHelper.getNullable(mStyle.getPreviewHideTitle(landscape),false);
			TextView title = (TextView) findViewById(R.id.container_title);
			if(hideTitle){
				// INVISIBLE rather than GONE, so the title keeps its space and the field stays
				// aligned.
				title.setVisibility(View.INVISIBLE);
			}else{
				title.setText( mNode.getTitle() );
				title.setTextColor(SystemHelper.parseColor(mStyle.getPreviewTitleForegroundColor(landscape),"#000000"));
				title.setBackgroundColor(SystemHelper.parseColor(mStyle.getPreviewTitleBackgroundColor(landscape), "#00000000")); // transparent by default

				TypefaceManager.setTypeface(title,mStyle.getPreviewTitleFont(landscape));

				mActivity.getSystemHelper().setFontSize(title,StyleHelper.getPreviewTitleFontSize(mActivity,mStyle,landscape));
				StyleHelper.setLineBreakMode(title, mStyle.getPreviewTitleLineBreakMode(landscape));
				StyleHelper.setTextAlignment(title,SystemHelper.getNullable(mStyle.getPreviewTitleScaleType(landscape), AFScaleType.alignLeft));

			}

		}else{
			// Without the wrapper, the image comes from the subclass's own layout, so subclasses
			// must inflate before calling init or findViewById returns null.
			bgImage=(ImageView)findViewById(R.id.backgroundImage);
		}

		boolean landscape=Application.isLandscape(mActivity);
		bgImage.setScaleType(EnumConverter.getImageScaleType(mStyle.getPreviewBackgroundImageScaleType(landscape)));
		// preview images
		this.backgroundImage=this.mStyle.getPreviewBackgroundImage(landscape);

		// background color
		String color = mStyle.getPreviewBackgroundColor(landscape);
		if (color != null) {
			// A background color is only applied when the style gives one; an unparsable one falls
			// back to transparent.
			bgImage.setBackgroundColor(SystemHelper.parseColor(color, "#00000000"));
		}

		// validation
		formValidationExpression=SystemHelper.getNullable(mNode.getExtras().getFormValidationExpression(),"");
		formValidationErrorMessage=SystemHelper.getNullable(mNode.getExtras().getFormValidationErrorMessage(),"");
		
		JSON rules = mNode.getExtras().getFormRules();
		if (rules!=null){
			// The rules are built into a manager once here; validateData reuses it on each call.
			ruleManager=new FormRuleManager(rules.toJSONArray());
		}
		
		if (SystemHelper.getNullable(mNode.getExtras().getFormHidden(), false)){
			hidden = true;
			// The element is removed from layout but still exists, so it can hold data.
			this.setVisibility(View.GONE);
		}


	}

	public void setForm(FormView form) {
		this.form=form;
	}

	public void setEventCallback(AFView callback){
		this.callback=callback;
	}

	@Override
	public void setOnClickListener(NodeTaskHandler callback) {
		// empty -> end of chain
	}

	@Override
	public void load() {
		// isLoaded makes repeated load calls idempotent; the image is fetched and faded in only on
		// the first call after construction or unload.
		if(!hidden && !isLoaded){
			Logger.d("Loading form element: " + mNode.getTitle());
			this.isLoaded=true;
			if (this.bgImage!=null && this.backgroundImage != null) {
				StyleHelper.setImage(this.mActivity, this.bgImage,
						this.backgroundImage, null);
			}
			this.fadeIn();
		}
	}

	@Override
	public void unload() {
		if(!hidden && isLoaded){
			Logger.d("Unloading form element label: " + mNode.getTitle());
			this.isLoaded=false;
			if (this.bgImage!=null && this.backgroundImage!=null) {
				// Resource 0 clears the drawable so the bitmap can be released while unloaded;
				// load sets it again.
				this.bgImage.setImageResource(0);
				this.bgImage.setVisibility(View.INVISIBLE);
			}
			this.fadeOut();
		}
	}

	/**
	 * Base defaults for subclasses: not focusable and no data of its own.
	 */
	public boolean focusable(){
		return false;
	}

	public boolean hasData() {
		return false;
	}

	public void focus() {
		// do nothing
	}

	public String getValidationErrorMessage() {
		return this.formValidationErrorMessage;
	}

	public void setData(JSONObject data) {
		this.data=data;
	}
	
	public void putData(final String value) {
		this.putData(value, null);
	}
	
	/**
	 * Work is posted to the UI thread, so reads and writes of data happen one after another there.
	 * From another thread, the write may not have happened yet when this method returns.
	 */
	public void putData(final String value, final String oldValue) {

		this.mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {

				if(FormElement.this.mActivity!=null){
					try{
						String storedValue=null;
						if (FormElement.this.dataKey!=null && FormElement.this.data!=null) {
							
							// In array mode, value is added if missing, and oldValue, if present,
							// is removed. Example: array ["a","b"], value "c", oldValue "a" → "c"
							// appended, then ["b","c"] stored, and the event fires.
							if (FormElement.this.multipleValuesForDataKey) {
								JSONArray array=SystemHelper.getArrayOfJsonByPath(FormElement.this.data,FormElement.this.dataKey);
								if(array!=null){
									
									// Index of the last entry equal to value and of the last entry
									// equal to oldValue; -1 means not found.
									int matchList=-1;
									int oldValueIdx=-1;
									
									for(int i=0; i<array.length(); i++){
										storedValue=array.getString(i);
										if(value!=null && value.equals(storedValue)){
											matchList=i;
										}
										if (oldValue!=null && oldValue.equals(storedValue)) {
											oldValueIdx=i;
										}
									}

									// Empty or null values are never appended, and an existing
									// value is not added twice.
									if(matchList<0 && value!=null && value.length()>0){
										array.put(value);
									}
									
									// The copy without oldValue is written back by path. Only this
									// branch and the no-array branch call putToJsonByPath.
									if (oldValueIdx>=0) {
										// store a copy of the array without the old value
										JSONArray tmp=new JSONArray();
										for(int i=0; i<array.length(); i++){ 
											if (i!=oldValueIdx) {
									        	tmp.put(array.get(i));
									        }
										}
										SystemHelper.putToJsonByPath(FormElement.this.data,FormElement.this.dataKey,tmp);
										
									}
									// Fires when value was not found, even if nothing was
									// appended, or when oldValue was removed.
									if(matchList<0 || oldValueIdx>=0){
										// The event is fired on a new thread so its handlers don't
										// run inside this UI-thread runnable.
										new Thread(new Runnable() {
											
											@Override
											public void run() {
												AFEventManager.fireEvent("dataChanged", FormElement.this.mActivity, FormElement.this.callback, FormElement.this.mParentNode, FormElement.this.previewEvents);
												
											}
										}).start();
									}
									
								}
								else{ // no array stored yet
									// The first write for this key stores a one-element array, or an
									// empty one for a null value, and this branch always fires
									// dataChanged.
									JSONArray tmp=new JSONArray();
									if(value!=null){
										tmp.put(value);
									}
									SystemHelper.putToJsonByPath(FormElement.this.data,FormElement.this.dataKey,tmp);
									
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											AFEventManager.fireEvent("dataChanged", FormElement.this.mActivity, FormElement.this.callback, FormElement.this.mParentNode, FormElement.this.previewEvents);
											
										}
									}).start();
								}

							} else {
								// Single mode: the previous string is read first, then overwritten
								// unconditionally, even with null.
								storedValue=SystemHelper.getStringOfJsonByPath(FormElement.this.data,FormElement.this.dataKey);
								SystemHelper.putToJsonByPath(FormElement.this.data,FormElement.this.dataKey,value);

								if(storedValue!=null && !storedValue.equals(value)){
									// only fire when a previous value existed and differs
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											AFEventManager.fireEvent("dataChanged", FormElement.this.mActivity, FormElement.this.callback, FormElement.this.mParentNode, FormElement.this.previewEvents);
											
										}
									}).start();
								}
							}

						} else {
							// Happens when dataKey is null or setData was never called.
							Logger.e("Error putting data to a null object.");
						}
					}catch(Exception ex){
						// Any failure is logged and swallowed; no event is fired for it.
						Logger.e("Error putting data.",ex);
					}
				}

			}

		});


	}

	protected String getStringData() {
		return getStringData(this.dataKey);
	}

	/**
	 * The overloads taking a key let subclasses read fields other than their own dataKey from the
	 * shared data.
	 */
	protected String getStringData(String dataKey) {
		return SystemHelper.getStringOfJsonByPath(this.data, dataKey);
	}

	protected JSONArray getArrayData() {
		return getArrayData(this.dataKey);
	}

	protected JSONArray getArrayData(String dataKey) {
		return SystemHelper.getArrayOfJsonByPath(data,dataKey);
	}

	public boolean validateData() {
		// Passes when no rules exist; otherwise the rule manager checks this node against the form
		// given by setForm.
		return (ruleManager==null || ruleManager.evaluate(mActivity, form, mNode));
	}

	public void update() {
		// do nothing
	}

	protected void returnActionPerformed() {
		// Both action events go through the callback field and the inherited previewEvents.
		AFEventManager.fireEvent("returnActionPerformed", mActivity, callback, mParentNode, previewEvents);
	}

	protected void actionPerformed() {
		AFEventManager.fireEvent("actionPerformed", mActivity, callback, mParentNode, previewEvents);
	}

	public boolean isBinary() {
		// override in child classes that support binary
		return false;
	}

	public File getBinary() {
		// override in child classes that have binary for upload
		return null;
	}

	/**
	 * appends uri(s) to the List param, in case form element contains attachment
	 */
	public void appendAttachements(final List<Uri> attachements) {
		// override in form elements in order to append data attachements
		return;
	}

	public int getElementHeight() {
		// override in child classes
		return -1;
	}

	/**
	 * Factory used to build elements from nodes. The type comes from the node's extras; unknown
	 * types get a base element with makeRoot true.
	 */
	public static FormElement getItem(NodeActivity activity, AFView callback, AFNode node, AFNode parentNode, AFStyle style, JSONObject data){
		FormElement elem = null;
		AFFormElementType elementType=node.getExtras().getFormElementType();
		try {

			// A null type makes the switch throw; that is caught below, so the factory returns
			// null just as when a constructor fails.
			switch(elementType){
			case label:
				elem=new FormElementLabel(activity,callback,node,parentNode,style,data);
				break;
			case textBox:
				elem=new FormElementTextBox(activity,callback,node,parentNode,style,data);
				break;
			case datePicker:
				elem=new FormElementDatePicker(activity,callback,node,parentNode,style,data);
				break;
			case selectBox:
				elem=new FormElementSelectBox(activity,callback,node,parentNode,style,data);
				break;
			case button:
				elem=new FormElementButton(activity,callback,node,parentNode,style,data);
				break;
			case imagePicker:
				elem=new FormElementImagePicker(activity,callback,node,parentNode,style,data);
				break;
			case multiImagePicker:
				elem=new FormElementMultiImagePicker(activity,callback,node,parentNode,style,data);
				break;
			case timePicker:
				elem=new FormElementTimePicker(activity,callback,node,parentNode,style,data);
				break;
			case dateTimePicker:
				elem=new FormElementDateTimePicker(activity,callback,node,parentNode,style,data);
				break;
			case image:
				elem=new FormElementImage(activity,callback,node,parentNode,style,data);
				break;
			case checkBox:
				elem=new FormElementCheckbox(activity,callback,node,parentNode,style,data);
				break;
			case imageState:
				elem=new FormElementImageState(activity,callback,node,parentNode,style,data);
				break;
			default:
				elem=new FormElement(activity,callback,node,parentNode,style,data,true);
				break;
			}
		} catch (Exception e) {
			Logger.e("Failed to create FormElement: "+elementType,e);
		}

		// Callers must handle null.
		return elem;

	}

	public boolean isHidden(){
		return this.hidden;
	}
}
