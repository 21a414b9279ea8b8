package de.syreren.custom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.syreren.AFNode;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.R;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.net.NetworkOptions;
import de.syreren.utils.GeoHelper;
import de.syreren.utils.GeoHelperResult;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.views.LayeredView;
import de.syreren.views.layer.WebLayerView;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ExtendedWebView extends WebView {

    /**
     * Base URL for inline content opened without a URL, so that relative references in it still
     * resolve against a base.
     */
    private static final String FALLBACK_BASE_URL = "http://prod.host.example";
    private static final String ENCODING = "UTF-8";
    private static final String MIME = "text/html";

    private WebLayerView parent;
    private LayeredView view;
    private AFNode node;
    private BaseActivity activity;

    private String urlSuffix;
    private String urlParameter;
    private List<String> allowedUrls;
    private List<String> blockedUrls;
    private List<String> trustedUrls;

    /**
     * Read only by open once a page is on the stack; setNavigationType maps negative values to 1.
     */
    private int navigationType;

    /**
     * Newest page on top; entries hold the URL before prepareUrl adds suffix and parameter, so it
     * is reapplied whenever the top URL is compared or reopened.
     */
    private Stack<PageInfo> pageInfoStack = new Stack<>();

    public ExtendedWebView(Context context) {
        super(context);
        init(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(final Context ctx) {
        // activity stays null for other contexts; then open pushes pages but never loads them, and
        // client certificate requests are cancelled.
        if (ctx instanceof BaseActivity)
            this.activity = (BaseActivity) ctx;

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is enabled only in debuggable builds.
            setWebContentsDebuggingEnabled((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDefaultTextEncodingName(ENCODING);
        this.setHorizontalScrollBarEnabled(false);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setDatabaseEnabled(true);
        this.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getSettings().setMediaPlaybackRequiresUserGesture(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
            }
        }

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Untrusted pages, and trusted ones whose link handleLink does not consume, go
                // through open and its navigation rules; returning true keeps the WebView from
                // navigating by itself.
                if (!checkIfTrusted() || !AFEventHandling.handleLink(activity, ExtendedWebView.this.view, node, url))
                    open(url, null);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Passing true also removes the disk cache files after every finished page.
                view.clearCache(true);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The request method is passed so interceptRequest can skip non-GET requests; a
                // null result falls back to the default handling.
                WebResourceResponse response = interceptRequest(request.getMethod(), request.getUrl().toString());
                if (response == null)
                    response = super.shouldInterceptRequest(view, request);
                return response;
            }

            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The default request-based overload calls this one, so on Lollipop and later
                // interception is skipped here to keep interceptRequest from running twice; the
                // method is unknown here, so null is passed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    WebResourceResponse response = interceptRequest(null, url);
                    if (response != null)
                        return response;
                }

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @TargetApi(21)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the top page's prepared URL shows the error page; failing
                // subresources are ignored. This uses parent, so setParentInformation must have
                // run.
                if(ExtendedWebView.this.pageInfoStack.size() > 0) {
                    String url = prepareUrl(ExtendedWebView.this.pageInfoStack.peek().url);
                    Uri failingUrl = request.getUrl();

                    if (failingUrl != null && failingUrl.toString().equals(url)) {
                        Application.showErrorPage(ExtendedWebView.this.parent.getParentView(), ExtendedWebView.this.parent.getActivity().getString(R.string.errorLoadingContent), true);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Same check for older devices, which report the failing URL as a string.
                if(ExtendedWebView.this.pageInfoStack.size() > 0) {
                    String url = prepareUrl(ExtendedWebView.this.pageInfoStack.peek().url);
                    if (failingUrl != null && failingUrl.equals(url)) {
                        Application.showErrorPage(ExtendedWebView.this.parent.getParentView(), ExtendedWebView.this.parent.getActivity().getString(R.string.errorLoadingContent), true);
                    }
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                // The client certificate choice is handed to the activity's helper; without an
                // activity the request is cancelled.
                if (ExtendedWebView.this.activity != null)
                    ExtendedWebView.this.activity.getSystemHelper().handleWebViewSslHandshake(request);
                else
                    request.cancel();
            }
        });
    }

    public void setUrlSuffix(String urlSuffix) {
        this.urlSuffix = urlSuffix;
    }

    public void setUrlParameter(String urlParameter) {
        this.urlParameter = urlParameter;
    }

    public void setAllowedUrls(List<String> allowedUrls) {
        this.allowedUrls = allowedUrls;
    }

    public void setBlockedUrls(List<String> blockedUrls) {
        this.blockedUrls = blockedUrls;
    }

    public void setTrustedUrls(List<String> trustedUrls) {
        this.trustedUrls = trustedUrls;
    }

    public void setParentInformation(WebLayerView parent, LayeredView view, AFNode node) {
        this.parent = parent;
        this.view = view;
        this.node = node;
    }

    public void clearStack() {
        this.pageInfoStack.clear();
    }

    public void open(String url, String content) {
        // Pages without inline content are first offered to the parent layer view; if it handles
        // the URL, nothing is pushed or loaded.
        if ((content == null || content.length() == 0) && this.parent.handleUrl(url))
            return;

        // The first page always loads. Later ones must be a YouTube embed, or navigationType must
        // be nonzero and urlAllowed must pass; with type 2 a passing URL goes to the browser
        // action instead. A rejected or redirected link leaves the stack and the shown page
        // unchanged.
        if (this.pageInfoStack.size() > 0 ) {
            // navigation type 0 blocks further navigation, 2 opens links in the browser
            if ((url != null && (url.startsWith("http://www.youtube.com/embed/") || url.startsWith("https://www.youtube.com/embed/"))) ||
                    (this.navigationType != 0 && urlAllowed(url))) {

                if (this.navigationType == 2) {
                    if (url != null && url.length() > 0) {
                        AFEventHandling.handleAction(new EventContext(AFDefaultAction.openBrowser,url,this.activity,this.view,this.node,null));
                    }
                    return;
                }
            }
            else
                return;
        }

        // Nulls become empty strings so PageInfo and the loading code below never see null.
        if (url == null)
            url = "";
        if (content == null)
            content = "";
        final PageInfo pageInfo = new PageInfo(url, content);
        this.pageInfoStack.push(pageInfo);

        // The stored entry keeps the raw URL; only the URL actually loaded gets suffix and
        // parameter.
        url = prepareUrl(url);

        if (this.activity != null) {
            final String finalContent = content;
            final String finalUrl = url;
            // Loading is posted to the UI thread, where WebView calls must run.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inline content is loaded as HTML with the URL as its base, or the fallback
                    // base when the URL is empty; otherwise the prepared URL is fetched.
                    if (!finalContent.isEmpty()) {
                        if (finalUrl.isEmpty())
                            ExtendedWebView.this.loadDataWithBaseURL(FALLBACK_BASE_URL, finalContent, MIME, ENCODING, null);
                        else
                            ExtendedWebView.this.loadDataWithBaseURL(finalUrl, finalContent, MIME, ENCODING, null);
                    } else {
                        ExtendedWebView.this.loadUrl(finalUrl);
                    }
                }
            });
        }
    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType < 0 ? 1 : navigationType;
    }

    @Override
    public boolean canGoBack() {
        // True only while a previous page lies below the current one.
        return this.pageInfoStack.size() > 1;
    }

    @Override
    public void goBack() {
        // pop current view
        this.pageInfoStack.pop();
        // The previous entry is popped too because open pushes it again: [A, B] becomes [], then
        // open(A) leaves [A]. With three or more entries the reopened page passes the navigation
        // checks in open like a new link. Callers must check canGoBack first, since popping an
        // empty Stack throws EmptyStackException.
        PageInfo info = this.pageInfoStack.pop();
        open(info.url, info.content);
    }

    private boolean urlAllowed(String url) {
        // A null URL always passes.
        if (url == null)
            return true;

        boolean result = true;

        if (this.allowedUrls != null && this.allowedUrls.size() > 0) {
            result = false;
            for (String allowed : this.allowedUrls) {
                if (url.matches(allowed)) {
                    result = true;
                    break;
                }
            }
        }

        if (this.blockedUrls != null && this.blockedUrls.size() > 0) {
            for (String blocked : this.blockedUrls) {
                if (url.matches(blocked)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * The suffix is appended first, then the parameter with & if a query already exists:
     * "page?x=1" with parameter "p=2" gives "page?x=1&p=2". A ? inside the suffix counts in that
     * check.
     */
    private String prepareUrl(String url) {
        if (this.urlSuffix != null)
            url += this.urlSuffix;

        if (this.urlParameter != null && this.urlParameter.length() > 0) {
            url += ((url.contains("?"))? "&" : "?");
            url += this.urlParameter;
        }

        return url;
    }

    private WebResourceResponse interceptRequest(String method, String url) {
        // null lets the WebView load the URL itself. Any known non-GET method is left alone; a
        // null method, from the pre-Lollipop path, goes on as a possible GET.
        if (url == null || url.length() == 0 || url.contains("isPost") || (method != null && !"GET".equals(method)))
            return null;

        if (url.startsWith("af://")) {
            if (!checkIfTrusted())
                return null;

            String[] parts = url.substring(5).split("/", 2);
            switch (parts[0]) {
                case "userSettings":
                    if (parts.length > 1) {
                        String key = parts[1];
                        // A trailing "_=digits" marker is dropped together with the character
                        // before the underscore: in "color?_=123" the last _ is at index 6, so
                        // substring(0, 5) leaves "color".
                        if (key.matches(".*_=[0-9]+"))
                            key = key.substring(0, Math.max(0, key.lastIndexOf("_") - 1));

                        String value = SystemHelper.GetSharedPrefString(this.activity, key, null);
                        String[] values = new String[0];
                        // A stored value is either a serialized ArrayList, of which only String
                        // elements are kept, or a plain string split on ", "; a missing value
                        // gives an empty array.
                        if (value != null) {
                            // try to deserialize
                            ArrayList<String> list = new ArrayList<>();
                            Object listO = SystemHelper.deserializeFromString(value);
                            if (listO != null && listO instanceof ArrayList) {
                                for (Object e : (ArrayList<Object>)listO)  {
                                    if (e instanceof String)
                                        list.add((String)e);
                                }
                                values = list.toArray(new String[list.size()]);
                            } else
                                values = value.split(", ");
                        }

                        // The key and values become a script served as JavaScript; without a key,
                        // or if encoding fails, the break falls through to the general handling
                        // below.
                        String r = SystemHelper.toJavaScriptInjection(key, values);
                        try {
                            return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(r.getBytes("UTF-8")));
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    break;
                case "geolocation":
                    // The accuracy is the first path segment after the command, or empty when none
                    // is given.
                    String accuracy = "";
                    if (parts.length > 1)
                        accuracy = parts[1].split("/")[0];

                    GeoHelperResult result = GeoHelper.getLocation(this.activity, accuracy);
                    Location l = result.getLocation();
                    String r = null;
                    // The script always defines a geolocation variable with the lookup status;
                    // both coordinates are 0 when no location is known.
                    if (l != null)
                        r = "var geolocation = { \"status\": \"" + result.getResult() + "\", \"latitude\": " + l.getLatitude() + ", \"longitude\": " + l.getLongitude() + "};";
                    else
                        r = "var geolocation = { \"status\": \"" + result.getResult() + "\", \"latitude\": 0, \"longitude\": 0 };";

                    try {
                        return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(r.getBytes("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                    }
                    break;
                default:
                    break;
            }
        }

        Map<String, String> params = SystemHelper.parseUrl(url);

        if (url.startsWith("http://www.youtube.com/embed/") || url.startsWith("https://www.youtube.com/embed/")) {
            // replace the embedded player with a thumbnail linking to the video
            String id = url.substring("http://www.youtube.com/embed/".length());
            // The id is cut at the length of the http prefix, so https URLs keep one extra
            // character to drop: for an https URL ending in /embed/abc?rel=0 the cut leaves
            // "/abc?rel=0", then "abc?rel=0", then "abc".
            if (url.startsWith("https"))
                id = id.substring(1);
            if (id.contains("?"))
                id = id.substring(0, id.indexOf("?"));

            String content = "<a target=\"_top\" href=\"" + url + "\"><img width=\"100%\" height=\"100%\" src=\"http://img.youtube.com/vi/" + id + "/hqdefault.jpg\"/>" +
                    "<div style=\"position:absolute; left:0; top:37.5%; width:100%; height:25%; text-align: center;\"><img style=\"height: 100%; width: auto; margin: auto;\" src=\"http://res.host.example/images/youtube.png\"></div></a>";
            try {
                return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(content.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Here the method is null or GET, so the exclusions after the whitelist test apply only on
        // the pre-Lollipop path; URLs outside the whitelist always load normally.
        if (!SystemHelper.urlInWhiteList(url) || (!"GET".equals(method) && (params.containsKey("isPost") || url.contains("/wordpress-social-login/hybridauth") || url.contains("/wp-login.php") || url.endsWith("/favicon.ico") || url.endsWith("/favicon.ico"))))
            return null;

        WebResourceResponse response = null;

        // Other requests are fetched through the backend service's web manager; a null response,
        // also when no backend service exists, lets the WebView load the URL itself.
        NetworkOptions options = new NetworkOptions(url);
        BackendService backendService = ExtendedWebView.this.activity.getBackendService(null);
        if (backendService != null)
            response = backendService.getWebManager().getData(options);

        return response;
    }

    private boolean checkIfTrusted() {
        // Expects at least one opened page, since peek on an empty stack throws. Inline pages
        // count as trusted; URL pages only when a trustedUrls regex fully matches their raw URL.
        PageInfo currentPage = this.pageInfoStack.peek();

        boolean isInline = currentPage.content != null && currentPage.content.length() > 0;
        if (isInline)
            return true;

        if (this.trustedUrls != null)
            for (String trusted : this.trustedUrls) {
                if (currentPage.url.matches(trusted))
                    return true;
            }

        return false;
    }

    /**
     * One back stack entry: the URL before prepareUrl and the inline HTML, which is empty for
     * pages loaded by URL.
     */
    private static class PageInfo
    {
        String url;
        String content;

        PageInfo(String url, String content) {
            this.url = url;
            this.content = content;
        }
    }
}
