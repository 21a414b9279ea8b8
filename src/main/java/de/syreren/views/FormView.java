/*
 * Keeps one JSON object of form values and moves it between the FormElement children, the backend
 * and the mail composer. The constructor seeds the values from the node's data content or its
 * data. onUpdateComplete may then merge in values fetched from the node's data URL, and it sets
 * the ready flag. Filling the children always runs on the UI thread, through setData. submitForm
 * and login post to the data URL on worker threads and fire the configured events depending on the
 * reply. getMail builds a Mail from the node content, using @@...@@ tags resolved against the form
 * values.
 */
package de.syreren.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFKeyboardCondition;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.events.RedirectHandler;
import de.syreren.net.AFJSONObject;
import de.syreren.net.NetworkManager;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.Mail;
import de.syreren.utils.SessionManager;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.EventContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormView extends TileView {
	private AFNode fNode;
	/**
	 * Self reference passed as the view argument when events are fired from the anonymous
	 * callbacks, where plain this would name the callback.
	 */
	private FormView that = this;
	private String dataUrl = null;
	private JSONObject formData;
	/**
	 * Becomes true once the form values are final: either the fetch returned (even if parsing
	 * failed) or there was no data URL. finishRefresh reads it to choose between filling the
	 * children and showing the loading state.
	 */
	private boolean ready = false;
	/**
	 * Per element, the layout height seen the first time it reported a non-negative height;
	 * sizeChanged uses it as an upper bound.
	 */
	private Map<FormElement, Integer> maxSizes = new HashMap<FormElement, Integer>();
	private de.syreren.enums.AFKeyboardCondition keyboardCondition;

	public FormView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormView(Context context) {
		super(context);
	}

	/**
	 * The keyboard condition falls back to Never when the extras give none. The form values come
	 * from the extras' data content, else the node data, else a new empty object, so formData is
	 * non-null after construction.
	 */
	public FormView(AppContext context) {
		super(context);
		this.keyboardCondition = SystemHelper.getNullable(this.mNode.getExtras().getFormAutoOpenKeyboard(),
				AFKeyboardCondition.Never);

		if (this.mNode.getExtras().getDataContent() != null) {
			this.formData = this.mNode.getExtras().getDataContent().toJSONObject();
		} else {
			this.formData = this.mData;
		}

		if (this.formData == null) {
			this.formData = new JSONObject();
		}
	}

	/**
	 * Does nothing beyond super when node is null; otherwise it stores the node that submitForm
	 * and the event calls later use.
	 */
	@Override
	public void onUpdateComplete(AFNode node, AFDefaultAction action) {
		super.onUpdateComplete(node, action);
		if (node != null) {
			this.fNode = node;
			this.dataUrl = node.getExtras().getDataUrl();
			if (this.dataUrl != null) {
				String url = this.mActivity.getSystemHelper().prepareUrl(this.mActivity, this.dataUrl);
				BackendService backendService = this.mActivity.getBackendService(null);
				if (backendService != null) {
					backendService.getNetworkManager().getData(new NetworkOptions(url), new NetworkManager.DataCallback() {

						@Override
						public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
							try {
								String result = new String(data, "UTF-8");
								Logger.d("Result: " + result);
								JSONObject json = new JSONObject(result);
								// Unwraps a reply of the form {"response":{...}}; a flat object is
								// merged as is. Merged keys overwrite existing form values, so
								// {"name":"A"} replaces any earlier name.
								if (json.has("response")) {
									json = json.getJSONObject("response");
								}

								Iterator<String> iterator = json.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									FormView.this.formData.put(key, json.get(key));
								}
							} catch (Exception e) {
								Logger.e("Error during get data", e);
							}

							// Reached after a parse error too, so the children are filled with
							// whatever values the form had; they are filled only if the activity
							// is still set.
							FormView.this.ready = true;
							if (FormView.this.mActivity != null) {
								FormView.this.hideLoading();
								FormView.this.setData();
							}
						}

						@Override
						public void gotRedirect(String url) {
							RedirectHandler.redirect(url);
						}

					});
				}
			} else {
				this.ready = true;
				// No data URL means nothing to wait for, so the children are filled at once.
				this.setData();
			}
		}
	}

	/**
	 * Each header tag is matched lazily, and only its first occurrence is used and removed from
	 * the content. The text inside a tag is a form key when formData has it, else it is used
	 * literally.
	 */
	public Mail getMail() {
		String content = this.mNode.getContent();
		String[] to = null;
		String[] cc = null;
		String[] bcc = null;
		String subject = "";
		ArrayList<Uri> assets = new ArrayList<Uri>();

		// get to
		Pattern p = Pattern.compile("@@to:.*?@@");
		Matcher m = p.matcher(content);
		if (m.find()) {
			String toS = m.group();
			// Removing the tag here keeps the general @@...@@ pass below from treating it as a
			// form field.
			content = m.replaceFirst("");
			// Strips the five characters of "@@to:" and the closing "@@"; "@@to:recipients@@"
			// yields "recipients", replaced by that form value if present, then split on commas.
			toS = toS.substring(5, toS.length() - 2);
			if (this.formData.has(toS)) {
				try {
					toS = this.formData.getString(toS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			to = toS.split(",");
		}

		// get cc
		m = Pattern.compile("@@cc:.*?@@").matcher(content);
		if (m.find()) {
			String ccS = m.group();
			content = m.replaceFirst("");
			ccS = ccS.substring(5, ccS.length() - 2);
			if (this.formData.has(ccS)) {
				try {
					ccS = this.formData.getString(ccS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cc = ccS.split(",");
		}

		// get bcc
		m = Pattern.compile("@@bcc:.*?@@").matcher(content);
		if (m.find()) {
			String bccS = m.group();
			content = m.replaceFirst("");
			// The prefix "@@bcc:" is six characters long, one more than to and cc.
			bccS = bccS.substring(6, bccS.length() - 2);
			if (this.formData.has(bccS)) {
				try {
					bccS = this.formData.getString(bccS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			bcc = bccS.split(",");
		}

		// get subject
		m = Pattern.compile("@@subject:.*?@@").matcher(content);
		if (m.find()) {
			subject = m.group();
			content = m.replaceFirst("");
			// Ten characters strip "@@subject:".
			subject = subject.substring(10, subject.length() - 2);
			if (this.formData.has(subject)) {
				try {
					subject = this.formData.getString(subject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// fill form data
		m = Pattern.compile("@@.*?@@").matcher(content);
		while (m.find()) {
			String match = m.group();
			match = match.substring(2, match.length() - 2);
			if (this.formData.has(match)) {
				try {
					content = content.substring(0, m.start()) + this.formData.getString(match) + content.substring(m.end());
					m.reset(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				content = content.substring(0, m.start()) + content.substring(m.end());
				m.reset(content);
			}
		}

		// get all attachments from form
		for (AFItem elem : this.children) {
			if (elem instanceof de.syreren.views.FormElement) {
				((de.syreren.views.FormElement) elem).appendAttachements(assets);
			}
		}

		return new Mail(to, cc, bcc, subject, content, assets);
	}

	/**
	 * Synchronized; while the data is not ready it shows the loading state, which the fetch
	 * callback in onUpdateComplete later hides.
	 */
	@Override
	protected synchronized void finishRefresh() {
		super.finishRefresh();
		if (this.ready) {
			this.setData();
		} else {
			this.showLoading();
		}
	}

	/**
	 * Posted to the UI thread because it is also called from network callbacks. Each element gets
	 * this form's formData object, this view as its event callback and as its form, and then the
	 * keyboard check runs.
	 */
	private void setData() {
		this.mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (AFItem child : FormView.this.children) {
					if (child instanceof de.syreren.views.FormElement) {
						FormElement formChild = (FormElement) child;
						formChild.setData(FormView.this.formData);
						formChild.setEventCallback(FormView.this);
						formChild.setForm(FormView.this);
					}
				}
				FormView.this.autoOpenKeyboad();
			}

		});
	}

	/**
	 * Only the first focusable FormElement is examined and the loop stops there. Always focuses
	 * it; any other condition except Never focuses it only when it has no data yet.
	 */
	private void autoOpenKeyboad() {
		if (this.keyboardCondition != AFKeyboardCondition.Never) {
			Logger.d("Show keyboard");
			for (AFItem child : this.children) {
				if (child instanceof de.syreren.views.FormElement) {
					FormElement formChild = (FormElement) child;
					if (formChild.focusable()) {
						// If keyboard condition is Always then focus on first selectable item
						if (this.keyboardCondition == AFKeyboardCondition.Always) {
							formChild.focus();
							break;
						}

						// Else only on if first item has no data
						if (!formChild.hasData()) {
							formChild.focus();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * A negative reported height leaves the params unchanged. Otherwise, with a recorded height of
	 * 200, a report of 150 is applied, while a later 250 is ignored and 150 remains.
	 */
	public void sizeChanged() {
		this.mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (AFItem child : FormView.this.children) {
					if (child instanceof de.syreren.views.FormElement) {
						FormElement element = (FormElement) child;
						int height = element.getElementHeight();

						GridLayout.LayoutParams gridLayoutParam = (GridLayout.LayoutParams) child.getLayoutParams();
						if (height >= 0) {
							if (!FormView.this.maxSizes.containsKey(element)) {
								FormView.this.maxSizes.put(element, gridLayoutParam.height);
							}

							if (height <= FormView.this.maxSizes.get(element)) {
								gridLayoutParam.height = height;
							}
						}
						child.setLayoutParams(gridLayoutParam);
					}
				}
			}

		});
	}

	/**
	 * Lets each element re-read its value after formData changed through the setter methods below.
	 */
	public void shouldUpdate() {
		for (AFItem child : this.children) {
			if (child instanceof de.syreren.views.FormElement) {
				FormElement element = (FormElement) child;
				element.update();
			}
		}
	}

	/**
	 * Runs on a new thread and does nothing when the node has no data URL. The parameter is a JSON
	 * object; postParamMap maps form keys to POST names, so {"postParamMap":{"user":"u"}} with
	 * user="x" posts u=x, and a missing form value is sent as "". Success is judged by
	 * SessionManager.extractCookies, not by the reply body, and then onSuccess or onFailure is
	 * fired.
	 */
	public void login(final String parameter) {
		final String url = this.mNode.getExtras().getDataUrl();
		if (url != null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject params = new JSONObject(parameter);
						HashMap<String, String> postParams = new HashMap<String, String>();
						if (params.has("postParamMap")) {
							JSONObject postParamMap = params.getJSONObject("postParamMap");
							Iterator<String> postParamMapIterator = postParamMap.keys();
							while (postParamMapIterator.hasNext()) {
								String key = postParamMapIterator.next();
								String value = SystemHelper.getNullableOfJSON(FormView.this.formData, key, "");
								postParams.put(postParamMap.getString(key), value);
							}
						}

						String name = null;
						if (params.has("sessionId")) {
							JSONObject sessionId = params.getJSONObject("sessionId");
							name = SystemHelper.getNullableOfJSON(sessionId, "name", null);
						}

						final String cookieUrl = SystemHelper.getNullableOfJSON(params, "cookieUrl", null);

						final String onSuccess = SystemHelper.getNullableOfJSON(params, "onSuccess", null);
						final String onFailure = SystemHelper.getNullableOfJSON(params, "onFailure", null);

						final NetworkOptions options = new NetworkOptions(url, true, postParams, null, true);

						final String finalName = name;

						BackendService backendService = FormView.this.mActivity.getBackendService(null);
						if (backendService != null) {
							backendService.getNetworkManager().getData(options, new NetworkManager.DataCallback() {
								@Override
								public void gotData(byte[] data, String encoding, String mime, Date expires, int statusCode) {
									if (SessionManager.extractCookies(url, finalName, cookieUrl)) {
										AFEventManager.fireEvent(onSuccess, FormView.this.mActivity, FormView.this.that,
												FormView.this.fNode, null);
									} else {
										AFEventManager.fireEvent(onFailure, FormView.this.mActivity, FormView.this.that,
												FormView.this.fNode, null);
									}
								}

								@Override
								public void gotRedirect(String url) {
									RedirectHandler.redirect(url);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Reads fNode and dataUrl, which are set in onUpdateComplete, so that must have run with a
	 * node first. The parameter may be ["successEvent","failureEvent"] or
	 * {"success":...,"error":...}; any other shape leaves both events null.
	 */
	@Override
	public void submitForm(final String parameter) {
		if (this.fNode.getExtras().getDataUrl() != null) {
			this.showLoading();
			if (this.mActivity != null) {
				final SystemHelper systemHelper = this.mActivity.getSystemHelper();
				final BackendService backendService = this.mActivity.getBackendService(null);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// events to fire on success and on failure
						String success = null;
						String failure = null;

						try {
							// "success" and "failure" are declared in an array
							if (parameter.startsWith("[") && parameter.endsWith("]")) {
								JSONArray json = new JSONArray(parameter);
								if (json.length() > 0) {
									success = json.getString(0);

									// only extract "failure" if it is set
									if (json.length() > 1) {
										failure = json.getString(1);
									}
								}

							// or a key value format is given
							} else if (parameter.startsWith("{") && parameter.endsWith("}")) {
								JSONObject json = new JSONObject(parameter);
								if (json.has("success")) {
									success = json.getString("success");
								}
								if (json.has("error")) {
									failure = json.getString("error");
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						final BaseActivity ctx = Application.getContext();
						final String url = systemHelper.prepareUrl(ctx, FormView.this.dataUrl);

						HashMap<String, String> postParams = new HashMap<String, String>();
						final HashMap<String, File> postBinaries = new HashMap<String, File>();
						// All form values travel as one JSON string under "data"; binary elements
						// add a file under their dataKey.
						postParams.put("data", FormView.this.formData.toString());

						FormElement element;
						for (AFItem child : FormView.this.children) {
							if (child instanceof FormElement) {
								element = (FormElement) child;
								// The first element that fails validation aborts the submit: its
								// message is toasted if non-empty, loading is hidden and no
								// request is sent.
								if (element.validateData()) {
									if (element.isBinary()) {
										postBinaries.put(element.dataKey, element.getBinary());
									}
								} else {
									String message = element.getValidationErrorMessage();
									if (message != null && message.length() > 0) {
										SystemHelper.MakeToast(ctx, message);
									}

									if (ctx != null) {
										FormView.this.hideLoading();
									}
									return;
								}
							}
						}

						final String finalSuccess = success;
						final String finalFailure = failure;

						if (backendService != null) {
							backendService.getNetworkManager().getData(new NetworkOptions(url, true, postParams, postBinaries, true),
									new NetworkManager.DataCallback() {
										@Override
										public void gotData(byte[] data, String encoding, String mime, Date expires,
												int statusCode) {
											try {
												String result = new String(data, "UTF-8");
												Logger.d("Result: " + result);
												JSONObject json = new JSONObject(result);
												// Status is compared case-insensitively, so "OK" and
												// "ok" both count as success.
												if (json.has("status") && json.getString("status").toLowerCase(java.util.Locale.ENGLISH).equals("ok")) {
													boolean handled = false;
													// The response may be one object or an array of
													// objects; only the first key of each is used, as an
													// AFDefaultAction name whose value is the action
													// argument. An unknown name makes valueOf throw,
													// which skips the remaining items; actions already
													// run still count as handled.
													if (json.has("response")) {
														String response = json.getString("response");
														try {
															JSON jo = new JSON(response);
															JSONArray array = jo.toJSONArray();
															if (array == null) {
																array = new JSONArray();
																array.put(jo.toJSONObject());
															}
															for (int i = 0; i < array.length(); i++) {
																JSONObject item = array.getJSONObject(i);
																Iterator<String> iterator = item.keys();
																if (iterator.hasNext()) {
																	String key = iterator.next();
																	AFDefaultAction action = AFDefaultAction.valueOf(key);
																	AFEventHandling.handleAction(new EventContext(action, item.getString(key),
																			FormView.this.mActivity, FormView.this.that, FormView.this.fNode, null));
																	handled = true;
																}
															}
														} catch (Exception e) {
															Logger.e(e.getMessage(), e);
														}
													}
													// The success event, carrying the whole reply, fires
													// only when no response action was run.
													if (!handled && finalSuccess != null) {
														AFEventManager.fireEvent(finalSuccess, FormView.this.mActivity, FormView.this.that, FormView.this.fNode, null,
																new AFJSONObject(json));
													}
												} else if (finalFailure != null) {
													AFEventManager.fireEvent(finalFailure,  FormView.this.mActivity, FormView.this.that, FormView.this.fNode, null,
															new AFJSONObject(json));
												}
											} catch (Exception e) {
												e.printStackTrace();
												if (finalFailure != null) {
													AFEventManager.fireEvent(finalFailure,  FormView.this.mActivity, FormView.this.that, FormView.this.fNode, null);
												}
											}
											if (FormView.this.mActivity != null) {
												FormView.this.hideLoading();
											}
										}

										@Override
										public void gotRedirect(String url) {
											RedirectHandler.redirect(url);
											if (FormView.this.mActivity != null) {
												FormView.this.hideLoading();
											}
										}
									});
						} else {
							// Without a backend service no request is made, so the loading state
							// started above is cleared here.
							FormView.this.hideLoading();
						}
					}
				});
				thread.start();
			}
		}
	}

	@Override
	public JSON getData() {
		// Wraps the live formData object rather than a snapshot taken at this point.
		return new JSON(this.formData);
	}

	public void setFormValue(String key, String value) {
		// Key is a path resolved by SystemHelper; every element is refreshed afterwards.
		SystemHelper.putToJsonByPath(this.formData, key, value);
		this.shouldUpdate();
	}

	public String getFormValue(String key) {
		// Missing values come back as "" instead of null.
		return SystemHelper.getNullable(SystemHelper.getStringOfJsonByPath(this.formData, key), "");
	}

	public void clearFormValue(String key) {
		SystemHelper.removeFromJsonByPath(this.formData, key);
		this.shouldUpdate();
	}

	@Override
	public void resetData() {
		super.resetData();
		// The form data is replaced by the node's mData, or by an empty object if there is none,
		// not by the constructor's data content.
		this.formData = this.mData;
		if (this.formData == null) {
			this.formData = new JSONObject();
		}
		// The ready flag is left unchanged; the reset values are pushed to the children straight
		// away.
		this.setData();
	}
}
