package de.syreren.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.orhanobut.logger.Logger;

import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.R;
import de.syreren.events.OnPageFinishedHandler;
import de.syreren.events.ShouldOverrideUrlLoadingHandler;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.ExtendedWebViewHistory;
import de.syreren.utils.GeoHelper;
import de.syreren.utils.GeoHelperResult;
import de.syreren.utils.SwipeLeftRightListener;
import de.syreren.utils.Swipeable;
import de.syreren.utils.SystemHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

@SuppressLint("ClickableViewAccessibility")
public class AFExtendedWebView extends WebView implements Swipeable {
	/**
	 * shouldOverrideUrlLoading clears this for a single navigation, so the next goTo records
	 * nothing for the page being left; goTo sets it back to true after every navigation.
	 */
	private boolean shouldPush = true;

	private AFWebView parent;
	/**
	 * The url, html, mime and encoding fields describe the page currently shown. Empty html means
	 * load by url, and when url and html are both empty goTo has nothing to push.
	 */
	private String html = "";
	private String url = "";
	private String mime = "text/html";
	private String encoding = "UTF-8";
	/**
	 * Set by beginReload; the next goTo skips its push, copies this flag into
	 * ignoreCacheForResources and then clears it.
	 */
	private boolean reloadInProgress = false;
	/**
	 * Copied into NetworkOptions.ignoreCache for every intercepted request until onPageFinished
	 * resets it, so only the reloaded page's resources bypass the cache.
	 */
	private boolean ignoreCacheForResources = false;

	private BaseActivity mContext;
	/**
	 * canGoBack looks only at this stack, not at the WebView's own history.
	 */
	private Stack<ExtendedWebViewHistory> mHistory = new Stack<>();
	private ShouldOverrideUrlLoadingHandler mShouldOverrideUrlLoadingHandler;
	private GestureDetector gestureDetector;
	/**
	 * goTo appends urlSuffix and urlParameter to fresh navigations only, never to history replays,
	 * because stored urls already contain them.
	 */
	private String urlSuffix;
	private String urlParameter;
	/**
	 * True only while goBack replays an entry through goTo.
	 */
	private boolean fromHistory = false;
	private OnPageFinishedHandler mOnPageFinishedHandler;

	public AFExtendedWebView(android.content.Context context) {
		super(context);

		// mContext is assigned only when the context is a BaseActivity; init, load and request
		// interception read it.
		if (context instanceof BaseActivity)
			mContext = (BaseActivity) context;

		this.init();

	}

	public AFExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (context instanceof BaseActivity)
			mContext = (BaseActivity) context;

		this.init();

	}

	public AFExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (context instanceof BaseActivity)
			mContext = (BaseActivity) context;

		this.init();

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging follows the FLAG_DEBUGGABLE bit of the installed app's
			// ApplicationInfo.
			WebView.setWebContentsDebuggingEnabled((this.mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		// The listener reports swipes back to this view through Swipeable, and onTouchEvent
		// consults the detector first.
		this.gestureDetector = new GestureDetector(this.mContext, new SwipeLeftRightListener(this.mContext, this));

		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setDefaultTextEncodingName(this.encoding);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.getSettings().setAllowUniversalAccessFromFileURLs(false);
			this.getSettings().setAllowFileAccessFromFileURLs(false);
		}
		this.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String pUrl) {
				// The handler is consulted only when one is set; if it returns true, this view
				// does nothing more with the click.
				boolean hasHandler = AFExtendedWebView.this.mShouldOverrideUrlLoadingHandler != null;
				boolean handlerHandled = hasHandler && AFExtendedWebView.this.mShouldOverrideUrlLoadingHandler.shouldOverrideUrlLoading(view, pUrl);
				if (!handlerHandled) {
					String origRequest = AFExtendedWebView.this.getOriginalUrl();
					if (origRequest == null || !origRequest.equals(pUrl)) {
						if (AFExtendedWebView.this.mHistory.size() > 0 && AFExtendedWebView.this.mHistory.peek() != null) {
							String lastUrl = AFExtendedWebView.this.mHistory.peek().getUrl();
							if (origRequest == null || (lastUrl != null && lastUrl.equals(origRequest))) {
								Logger.d("original Url: " + origRequest + " url: " + pUrl);
								AFExtendedWebView.this.shouldPush = false;
							}
						}
					}
					AFExtendedWebView.this.goTo(pUrl, "");
				}
				// Always true, so the WebView never navigates by itself; goTo does all loading.
				return true;
			}

			@Override
			public void onPageFinished(WebView pWebView, String pUrl) {
				super.onPageFinished(pWebView, pUrl);
				// Passing true clears disk files as well as the memory cache, after every finished
				// page.
				pWebView.clearCache(true);
				AFExtendedWebView.this.ignoreCacheForResources = false;
				if (AFExtendedWebView.this.mOnPageFinishedHandler != null) {
					AFExtendedWebView.this.mOnPageFinishedHandler.onPageFinished(pWebView, pUrl);
				}
				if (AFExtendedWebView.this.parent != null) {
					AFExtendedWebView.this.parent.onPageFinished();
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse out = null;
				if (url != null && url.startsWith("af://")) {
					String uri = url.substring(5);
					String[] parts = uri.split("/", 2);
					if (parts[0].compareTo("userSettings") == 0 && parts.length == 2) {
						try {
							String key = parts[1];
							if (key.matches(".*_=[0-9]+")) {
								// Removes a trailing numeric "_=" query along with the character
								// before the underscore: for "fav?_=123", lastIndexOf("_") is 4
								// and substring(0, 3) leaves "fav".
								key = key.substring(0, Math.max(0, key.lastIndexOf("_") - 1));
							}
							String result = SystemHelper.GetSharedPrefString(AFExtendedWebView.this.mContext, key, null);
							// The page receives an empty array when no preference is stored.
							String[] resultArray = new String[0];
							if (result != null) {
								ArrayList<String> listResult = new ArrayList<>();
								// The stored value is either a serialized ArrayList, whose
								// non-String elements are dropped, or a plain string split on ",
								// ".
								Object objResult = SystemHelper.deserializeFromString(result);
								if (objResult != null && objResult instanceof ArrayList) {
									ArrayList<?> objectArray = (ArrayList<?>) objResult;
									for (Object o : objectArray) {
										if (o instanceof String)
											listResult.add((String) o);
									}
									resultArray = listResult.toArray(new String[listResult.size()]);
								} else {
									String[] array = result.split(", ");
									resultArray = array;
								}
							}
							String js = SystemHelper.toJavaScriptInjection(key, resultArray);
							out = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(js.getBytes("UTF-8")));
							return out;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (parts[0].compareTo("defaultCss") == 0) {
						try {
							String cssList = SystemHelper.GetSharedPrefString(AFExtendedWebView.this.mContext, parts[1], "");
							String js = "var " + parts[1] + " = [" + cssList + "];";
							out = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(js.getBytes("UTF-8")));
							return out;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (parts[0].compareTo("geolocation") == 0) {
						try {
							String mode = "";
							if (parts.length > 1) {
								String[] mRst = parts[1].split("/");
								mode = mRst[0];
							}
							GeoHelperResult loc = GeoHelper.getLocation(AFExtendedWebView.this.mContext, mode);
							String js;
							Location l = loc.getLocation();
							if (l != null) {
								js = "var geolocation = { \"status\": \"" + loc.getResult() + "\", \"latitude\": " + l.getLatitude() + ", \"longitude\": "
										+ l.getLongitude() + "};";
							} else {
								// With no location fix, the status is still reported and both
								// coordinates are written as 0.
								js = "var geolocation = { \"status\": \"" + loc.getResult() + "\", \"latitude\": 0, \"longitude\": 0 };";
							}
							out = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(js.getBytes("UTF-8")));
							return out;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}

				Map<String, String> urlInfo = SystemHelper.parseUrl(url);
				out = null;
				if (url != null && (url.startsWith("http://www.youtube.com/embed/") || url.startsWith("https://www.youtube.com/embed/"))) {
					String vidUrl = url.substring("http://www.youtube.com/embed/".length() + (url.startsWith("https") ? 1 : 0));
					if (vidUrl.contains("?")) {
						vidUrl = vidUrl.substring(0, vidUrl.indexOf("?"));
					}
					// target="_top" makes a tap navigate the top frame to the embed URL instead of
					// loading it inside the frame.
					String html = "<a target=\"_top\" href=\"" + url + "\">" + "<img width=\"100%\" height=\"100%\" src=\"http://img.youtube.com/vi/"
							+ vidUrl
							+ "/hqdefault.jpg\"/>"
							+ "<div style=\"position:absolute; left:0; top:37.5%; width:100%; height:25%; text-align: center;\"><img style=\"height: 100%; width: auto; margin: auto;\" src=\"http://res.vendor.example/images/youtube.png\"></div>"
							+ "</a>";
					try {
						out = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.getBytes("UTF-8")));
						return out;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Requests are served from the backend only when parseUrl reports no isPost key,
				// urlInWhiteList accepts the URL, and it is neither a login path nor a favicon.
				if (!urlInfo.containsKey("isPost") && SystemHelper.urlInWhiteList(url) && url != null && !url.contains("/wordpress-social-login/hybridauth")
						&& !url.contains("/wp-login.php") && !url.endsWith("/favicon.ico") && !url.endsWith("/favicon.ico")) {

					// Use cache except for resource requests
					// with ignoreCacheForResources set
					NetworkOptions o = new NetworkOptions(url);
					o.ignoreCache = AFExtendedWebView.this.ignoreCacheForResources;
					// When no backend service is available, out stays null and the default loading
					// below applies.
					BackendService bs = AFExtendedWebView.this.mContext.getBackendService(null);
					if (bs != null) {
						out = bs.getWebManager().getData(o);
					}
				}
				// Every path that produced no response falls back to the WebView's own loading.
				if (out == null) {
					out = super.shouldInterceptRequest(view, url);
				}
				return out;
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onReceivedError(WebView pWebView, WebResourceRequest request, WebResourceError error) {
				Uri url = request.getUrl();
				// Only a failure of the main page URL shows the error page; failed subresources
				// are ignored. The deprecated overload below applies the same rule on older API
				// levels.
				if (url != null && url.toString().equals(AFExtendedWebView.this.url))
					Application.showErrorPage(AFExtendedWebView.this.parent, AFExtendedWebView.this.parent.mActivity.getString(R.string.errorLoadingContent),
							true);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onReceivedError(WebView pWebView, int pId, String pString, String pUrl) {
				if (pUrl != null && pUrl.equals(AFExtendedWebView.this.url))
					Application.showErrorPage(AFExtendedWebView.this.parent, AFExtendedWebView.this.parent.mActivity.getString(R.string.errorLoadingContent),
							true);
			}
		});

		// scrolling
		this.setHorizontalScrollBarEnabled(false);

		// zooming
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setSupportZoom(true);
		this.getSettings().setDisplayZoomControls(false);
		this.getSettings().setLoadWithOverviewMode(true);
		this.getSettings().setUseWideViewPort(true);

		// multimedia
		this.getSettings().setJavaScriptEnabled(true);
		// Compatibility mode lets an https page load some http subresources, such as the http
		// thumbnail images above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			this.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		this.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.getSettings().setDomStorageEnabled(true);
		this.getSettings().setAllowFileAccess(true);
		this.getSettings().setAllowContentAccess(true);
		this.getSettings().setDatabaseEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		// A fully transparent background lets the views behind show through.
		this.setBackgroundColor(0x00000000);
	}

	/**
	 * The chrome client is built around the parent, and goTo calls parent.handleUrl for any
	 * non-empty URL, so setParent must run before such navigations.
	 */
	public void setParent(AFWebView pParent) {
		this.parent = pParent;
		this.setWebChromeClient(new AFWebChromeClient(this.parent));
	}

	/**
	 * Stored html takes priority and is rendered with url as base, or with no base when url is
	 * empty; otherwise url is loaded on the UI thread, which requires mContext. When both are
	 * empty, nothing happens.
	 */
	public void load() {
		if (!this.html.isEmpty()) {
			if (this.url.isEmpty()) {
				super.loadDataWithBaseURL(null, this.html, this.mime, this.encoding, null);
			} else {
				super.loadDataWithBaseURL(this.url, this.html, this.mime, this.encoding, null);
			}
		} else if (!this.url.isEmpty() && this.mContext != null) {
			this.mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AFExtendedWebView.super.loadUrl(AFExtendedWebView.this.url);
				}

			});
		}
	}

	/**
	 * Loads about:blank before clearing history, then resets url to "" so the next goTo finds
	 * nothing to push and about:blank never enters the stack.
	 */
	public void unload() {
		this.html = "";
		this.url = "about:blank";
		this.load();
		this.mHistory.clear();

		this.url = "";
	}

	/**
	 * Nothing is reloaded, so the page stays visible, but the next goTo will not push it.
	 */
	public void clear() {
		this.html = "";
		this.url = "";
		this.mHistory.clear();
	}

	/**
	 * The caller follows this with goTo for the page again: nothing is pushed, and that load's
	 * resources bypass the cache.
	 */
	public void beginReload() {
		this.clear();
		this.reloadInProgress = true;
	}

	public void setShouldOverrideUrlLoadingHandler(ShouldOverrideUrlLoadingHandler pShouldOverrideUrlLoadingHandler) {
		this.mShouldOverrideUrlLoadingHandler = pShouldOverrideUrlLoadingHandler;
	}

	public void setOnPageFinishedHandler(OnPageFinishedHandler pOnPageFinishedHandler) {
		this.mOnPageFinishedHandler = pOnPageFinishedHandler;
	}

	public void disableScrolling() {
		AFExtendedWebView.this.setVerticalScrollBarEnabled(false);
		AFExtendedWebView.this.setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Replaces any touch listener; pParent's onTouchEvent result decides consumption, and a true
	 * result keeps the event from this view's own onTouchEvent.
	 */
	public void redirectTouch(final View pParent) {
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent pEvent) {
				return pParent.onTouchEvent(pEvent);
			}
		});
	}

	@Override
	public boolean canGoBack() {
		return this.mHistory.size() > 0;
	}

	/**
	 * Drops the top entry without navigating; does nothing on an empty stack.
	 */
	public void pop() {
		if (this.mHistory.size() > 0) {
			this.mHistory.pop();
		}
	}

	@Override
	public void goBack() {

		if (this.canGoBack()) {
			Logger.w("STACK", "pop: " + this.url + " html:" + this.html + " count: " + this.mHistory.size());
			ExtendedWebViewHistory elem = this.mHistory.pop();

			if (elem != null) {
				// Clearing url and html keeps goTo from pushing the page being left, so going back
				// shrinks the stack by one.
				this.url = "";
				this.html = "";
				this.fromHistory = true;
				this.goTo(elem.getUrl(), elem.getHtml(), elem.getMime());
				this.fromHistory = false;
			}

		}
	}

	public void goTo(String pUrl, String pHtml) {
		this.goTo(pUrl, pHtml, "text/html");
	}

	public void goTo(String pUrl, String pHtml, String pMime) {
		if (pUrl == null)
			pUrl = "";
		if (pHtml == null)
			pHtml = "";
		if (pUrl.length() == 0 || !this.parent.handleUrl(pUrl)) {
			if (this.urlSuffix != null && !this.fromHistory) {
				pUrl += this.urlSuffix;
			}
			if (this.urlParameter != null && !this.fromHistory) {
				pUrl += (pUrl.contains("?") ? "&" : "?") + this.urlParameter;
			}

			if (!this.reloadInProgress && this.shouldPush && (!this.url.isEmpty() || !this.html.isEmpty())) {
				Logger.w("STACK", "push: " + this.url + " html:" + this.html);
				// The pushed entry captures the page being left, including its current vertical
				// scroll offset.
				this.mHistory.push(new ExtendedWebViewHistory(this.url, this.html, super.getScrollY(), this.mime, this.encoding));
			}
			this.ignoreCacheForResources = this.reloadInProgress;
			this.reloadInProgress = false;
			this.shouldPush = true;

			this.html = pHtml;
			this.mime = pMime;
			if (pUrl.startsWith("asset://") || pUrl.startsWith("file:///android_asset/")) {
				if (pUrl.contains("?")) {
					pUrl = pUrl.substring(0, pUrl.indexOf("?"));
				}
				this.url = pUrl.replace("asset://", "file:///android_asset/");
			} else {
				this.url = pUrl;
			}
			this.load();

		}
	}

	public void setUrlSuffix(String pUrlSuffix) {
		this.urlSuffix = pUrlSuffix;
	}

	public void setUrlParameter(String pUrlParameter) {
		this.urlParameter = pUrlParameter;
	}

	/**
	 * When the gesture detector consumes an event, the WebView's own handling never sees it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return this.gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	@Override
	public boolean canSwipeRight() {
		// Direction 1 means right, so a right swipe counts only once the page cannot scroll
		// further right; canSwipeLeft mirrors this with -1.
		return !this.canScrollHorizontally(1);
	}

	@Override
	public boolean canSwipeLeft() {
		return !this.canScrollHorizontally(-1);
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeRight() {
		
	}
}
