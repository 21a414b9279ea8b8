/*
 * Base Android view that loads a node's content, merges the node's style and data into its own,
 * lays out content with margins taken from the style, and drives the loading indicator,
 * pull-to-refresh, timed reloads and lifecycle events. The AppContext constructor copies node,
 * style and data and marks an update as in progress. updateNode then either completes at once for
 * a complete node, through onBeforeUpdateComplete and onUpdateComplete, or starts a NodeTask with
 * this view as handler, whose results come back through onUpdateBegin, onBeforeUpdateComplete,
 * onUpdateComplete or onUpdateFailed. onUpdateComplete sets the reload mode and timer and fires
 * the shown events that onResume deferred while the update was running. getView picks the subclass
 * from the node's view type.
 */
package de.syreren.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.AFStyle;
import de.syreren.Application;
import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.custom.HorizontalScrollViewListener;
import de.syreren.custom.ObservableHorizontalScrollView;
import de.syreren.custom.ObservableScrollView;
import de.syreren.custom.ScrollViewListener;
import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFReloadMode;
import de.syreren.enums.AFViewType;
import de.syreren.events.AFEventManager;
import de.syreren.events.OnPageFinishedHandler;
import de.syreren.events.RedirectHandler;
import de.syreren.net.DiskCache;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeCache;
import de.syreren.net.NodeManager;
import de.syreren.tasks.NodeTask;
import de.syreren.tasks.NodeTaskHandler;
import de.syreren.tasks.PriorityAsyncTask;
import de.syreren.utils.GeoHelper;
import de.syreren.utils.LockHelper;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.PreloadManager;
import de.syreren.utils.StyleHelper;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.ShowNodeContext;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The parent class of all view types. Abstracts all loading, scrolling and style
 * methods.
 *
 */
public class AFView extends AFAbstract implements NodeTaskHandler, ScrollViewListener, HorizontalScrollViewListener, DiskCache.OnDeleteListener {

  protected static final String TAG = "AFView";

  protected NodeActivity mActivity;
  protected AFNode mNode;
  protected JSONObject mData;
  protected AFNode mParentNode;
  protected AFStyle mStyle;

  /**
   * Posts delayed silent reloads on the main thread. Only the AppContext constructor creates it;
   * onPause checks it for null before cancelling.
   */
  private Handler reloadTimer;

  /**
   * True until the first onResume; later resumes may show the splash overlay. resetFirstShown sets
   * it back to true.
   */
  private boolean firstShown = true;
  /**
   * Keeps startRefresh from starting a second refresh before finishRefresh clears it.
   */
  protected boolean isRefreshing = false;

  /**
   * True from construction, or from a resetting onUpdateBegin, until onUpdateComplete or
   * onUpdateFailed clears it. While set, onResume defers the shown events, and onUpdateFailed
   * shows the error page only in this state.
   */
  protected boolean isUpdateInProgress = false;

  private ViewStack viewStack;


  /**
   * Toggled only by load and unload.
   */
  protected boolean isLoaded = false;


  /**
   * Overlay looked up lazily in onUpdateBegin and shown while loading.
   */
  private View disableOverlay;

  /**
   * The content containers; setupLayout applies the margins to the first non-null one, in the
   * order pager, pull, map.
   */
  private ViewPager pager;
  private MapWrapperLayout mapWrapperLayout;
  protected Navbar navbar;
  private View pull;
  protected MenuView menuLeft;
  protected MenuView menuRight;
  private ProgressBar progress;

  protected boolean mHideNavbar = false;
  /**
   * Read from the node extras; when true, onBackPressed always reports the back press as consumed.
   */
  private boolean mHideBackButton = false;
  /**
   * Taken from the node extras or the standard setting. auto arms the expiry timer, and onFocus
   * reloads on every resume.
   */
  private AFReloadMode reloadMode;
  /**
   * When set, a non-forced reload fetches through the node manager instead of starting a NodeTask,
   * so the view itself is not updated.
   */
  private boolean reloadWithoutViewUpdate;


  /**
   * Set by onResume when an update is still running; onUpdateComplete then fires the events and
   * clears it.
   */
  private boolean shouldFireNodeShown = false;
  /**
   * Set by appStart so that didStart fires once, before the next nodeShown.
   */
  private boolean shouldFireAppStart = false;
  /**
   * Content margins in pixels, reset to 0 by a resetting onUpdateBegin. onBeforeUpdateComplete
   * replaces the top margin and adds to the other three.
   */
  protected volatile int marginTop = 0;
  protected volatile int marginLeft = 0;
  protected volatile int marginRight = 0;
  protected volatile int marginBottom = 0;
  protected boolean isInMenu = false;
  protected MenuView thisMenu;
  /**
   * Receives childUpdateComplete from onUpdateComplete.
   */
  protected AFView parent;
  /**
   * Set by getView from the node's view type.
   */
  protected AFViewType viewType = AFViewType.noView;
  /**
   * Makes onBeforeUpdateComplete lay out only once per update cycle; cleared by onUpdateBegin with
   * reset.
   */
  private boolean layouted = false;

  /**
   * True between onPause and onResume; suppresses the timer and defers startRefresh.
   */
  protected boolean isInBackground = false;
  private boolean shouldRefresh = false;
  /**
   * Makes showLoading and hideLoading post work only when the state actually changes.
   */
  private boolean overlayVisible = false;
  /**
   * True when the last onBeforeUpdateComplete received null or the current node.
   */
  protected boolean sameNode = false;

  /**
   * A set, so registering the same listener twice keeps one entry.
   */
  private Set<OnViewFinishListener> onViewFinishListeners = new HashSet<>();

  /**
   * mActivity is set only for a NodeActivity context; otherwise it stays null, and the mActivity
   * guards in most methods skip their work.
   */
  public AFView(Context ctx) {
    super(ctx);
    if (ctx instanceof NodeActivity) {
      mActivity = (NodeActivity) ctx;
    }
  }

  /**
   * Leaves mActivity and reloadTimer null.
   */
  public AFView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AFView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * View constructor
   *
   * @param context App Context
   */
  public AFView(AppContext context) {
    // Marks the update as in progress at the end, so onResume defers the shown events until the
    // first onUpdateComplete.
    super(context.getActivity());
    // A Looper is prepared for a thread that has none; the reload handler itself is bound to the
    // main Looper so posted reloads run.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    reloadTimer = new Handler(Looper.getMainLooper());

    mActivity = context.getActivity();
    mNode = context.getNode();
    mParentNode = context.getParentNode();
    mStyle = context.getStyle();
    mData = context.getData();

    Logger.d("View created: " + ((mNode != null) ? mNode.getTitle() : "No node"));

    // Requests the screen orientation derived from the style, with the application orientation as
    // the basis.
    mActivity.setRequestedOrientation(StyleHelper.getOrientation(mActivity, mStyle, Application.getOrientation()));
    isUpdateInProgress = true;
  }


  /**
   * Shows loading without resetting margins or layout. For a complete node it runs only the layout
   * step, not onUpdateComplete, so the loading indicator stays visible until a completion call
   * hides it.
   */
  public void checkForComplete() {
    onUpdateBegin(false, null);
    // An incomplete node is laid out once it is loaded, with its own style.
    if (mNode.getIsComplete()) {
      onBeforeUpdateComplete(mNode, null);
    }
  }

  /**
   * Updates the node.
   *
   * @param refresh       whether this is a forced reload
   * @param doLoadContent whether this is the initial load of the view
   */
  @Override
  protected synchronized void updateNode(boolean refresh, boolean doLoadContent) {
    // With doLoadContent, loading begins with reset equal to refresh; a null node fails, a
    // complete node finishes synchronously, and any other node starts a NodeTask on the priority
    // pool with this view as handler. Without doLoadContent (timer, onFocus, pull-to-refresh),
    // only a forced refresh resets first.
    if (doLoadContent) {
      onUpdateBegin(refresh, null);
      if (mNode == null) {
        Logger.d("View updating: FAIL Node is null.");
        // onUpdateFailed shows the error page only while isUpdateInProgress is set, which the
        // constructor and a resetting begin guarantee.
        onUpdateFailed(null);
      } else {
        // Check if the node is already complete in terms of content and extras
        if (mNode.getIsComplete()) {

          Logger.d("View updating: SKIP Node already complete.");

          // proceed with the resulting node.
          Logger.d("TASK: onBeforeUpdateComplete");
          // Both steps run on the calling thread here, in order: layout, then completion handling,
          // which hides the loading indicator.
          onBeforeUpdateComplete(mNode, null);
          Logger.d("TASK: onUpdateComplete");
          onUpdateComplete(mNode, null);
          Logger.d("TASK: done");

        } else if (mParentNode != null) {
          Logger.d("View updating: START ASYNC With parent styles.");
          new NodeTask(this, mActivity, mNode.getUrl(), null, refresh).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
        } else {
          Logger.d("View updating: START ASYNC Single.");
          new NodeTask(this, mActivity, mNode.getUrl(), null, refresh).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
        }
      }
    } else if (mNode != null) {
      if (refresh) {
        onUpdateBegin(true, null);
      }
      if (mNode != null) { // doLoadContent is false

        // Silent path: the node is fetched through the node manager, whose callbacks do nothing
        // here, so the view stays unchanged.
        if (!refresh && reloadWithoutViewUpdate) {
          // The Runnable repeats this same silent reload; when null is returned, nothing more
          // happens in this call.
          BackendService backendService = mActivity.getBackendService(new Runnable() {
            @Override
            public void run() {
              updateNode(false, false);
            }
          });
          if (backendService != null) {
            backendService.getNodeManager().getNode(new NetworkOptions(mNode.getUrl()),
              new NodeManager.NodeCallback() {
                @Override
                public void gotNode(AFNode node) {
                  // Not needed for silent reload
                }

                @Override
                public void gotRedirect(String redirectUrl) {
                  // Not needed for silent reload
                }
              }
            );
          }
        } else if (mParentNode != null) {
          Logger.d("View updating: START ASYNC With parent styles.");
          new NodeTask(this, mActivity, mNode.getUrl(), null, refresh).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
        } else {
          Logger.d("View updating: START ASYNC Single.");
          new NodeTask(this, mActivity, mNode.getUrl(), null, refresh).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
        }
      }
    }
  }


  @Override
  public void updateNode() {
    updateNode(false, true);
  }

  /**
   * Updates the node an runs a given callback
   */
  public void updateNode(Runnable callback) {
    // The callback runs right after the update starts; on the NodeTask path that is before loading
    // has finished.
    updateNode(false, true);
    if (callback != null) {
      callback.run();
    }
  }


  @Override
  public void onUpdateBegin(boolean reset, AFDefaultAction action) {
    // The containers are looked up only while all three are still null, so after any one is found,
    // lookups stop.
    if (pull == null && mapWrapperLayout == null && pager == null) {
      pull = findViewById(R.id.pullToRefresh);
      mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
      pager = (ViewPager) findViewById(R.id.pager);
    }
    if (disableOverlay == null) {
      disableOverlay = findViewById(R.id.disableOverlay);
    }
    if (progress == null) {
      progress = (ProgressBar) findViewById(R.id.progress);
    }

    try {
      if (mActivity != null) {
        // Clearing layouted lets the next onBeforeUpdateComplete lay out again. The margins are
        // zeroed because that method adds the left, right and bottom values onto the current ones.
        if (reset) {
          layouted = false;
          isUpdateInProgress = true;

          marginTop = 0;
          marginLeft = 0;
          marginRight = 0;
          marginBottom = 0;
        }
        showLoading();
      }
    } catch (Exception ex) {
      Logger.e("onUpdateBegin:", ex);
    }
  }


  @Override
  public synchronized void onBeforeUpdateComplete(AFNode node, AFDefaultAction action) {
    try {
      if (mActivity != null) {
        this.sameNode = node == null || node.equals(mNode);
        // Guard against laying out twice in one cycle; sameNode is still updated above before
        // returning.
        if (layouted) {
          return; // Was already run for this view.
        }
        layouted = true;
        boolean isLandscape = Application.isLandscape(mActivity);
        if (node != null && mStyle != null) {
          SystemHelper systemHelper = mActivity.getSystemHelper();
          // Top is replaced, while left, right and bottom are added to the field values. For
          // example, a current marginLeft of 5 and a scaled style value of 12 give 17. A missing
          // style value counts as 0.
          marginTop = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginTop(mActivity, mStyle, isLandscape), 0d));
          marginLeft = (int) (systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginLeft(mActivity, mStyle, isLandscape), 0d)) + marginLeft);
          Logger.d("Margin Left: %s", marginLeft);
          marginRight = (int) (systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginRight(mActivity, mStyle, isLandscape), 0d)) + marginRight);
          marginBottom = (int) (systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginBottom(mActivity, mStyle, isLandscape), 0d)) + marginBottom);
        }

        // Sets mHideNavbar before setupNavbar below reads it.
        if (mStyle != null && SystemHelper.getNullable(mStyle.getContentNavbarDisabled(isLandscape), false)) {
          hideNavbar();
        }
        // On loadMore, the current node and style are kept. Otherwise the incoming node becomes
        // current, and its style is merged over the view's style into a fresh AFStyle before the
        // navbar and layout are set up.
        if (action != AFDefaultAction.loadMore) {
          mNode = node;
          AFStyle style = new AFStyle();
          style.merge(mStyle);
          style.merge(mNode.getStyle());
          mStyle = style;
          setupNavbar();
          setupLayout();
        }
      }
    } catch (Exception ex) {
      Logger.e(ex, "onBeforeUpdateComplete");
    }
  }


  @Override
  public synchronized void onUpdateComplete(AFNode node, AFDefaultAction action) {
    try {

      if (mActivity != null) {
        // The Runnable repeats this completion; when no service is returned, nothing else is done
        // in this call.
        final BackendService backendService = mActivity.getBackendService(new Runnable() {

          @Override
          public void run() {
            onUpdateComplete(node, action);
          }
        });
        if (backendService != null) {

          // The parent is notified before any processing, including the same-node case below.
          if (parent != null) {
            parent.childUpdateComplete(this);
          }

          hideLoading();
          // Full processing runs when an update was flagged, there is no current node, the node
          // differs, or on loadMore. Otherwise the else branch only refreshes the style and
          // caching settings.
          if (isUpdateInProgress || mNode == null || !mNode.equals(node) || action == AFDefaultAction.loadMore) {
            isUpdateInProgress = false;
            if (node != null) {

              // Only adjust the node if this is not a load-more update
              if (action != AFDefaultAction.loadMore && action != AFDefaultAction.loadMore) {
                mNode = node;
                AFStyle style = new AFStyle();
                style.merge(mStyle);
                style.merge(mNode.getStyle());
                mStyle = style;
                // The node's data content is merged into mData through mergeJSONObject with
                // argument 1; with no content, mData is kept.
                JSON json = node.getExtras().getDataContent();
                if (json != null) {
                  this.mData = SystemHelper.mergeJSONObject(mData, json.toJSONObject(), 1);
                }
                // showLayout discards the merged style and uses the node's own style alone.
                if (action == AFDefaultAction.showLayout) {
                  this.mStyle = node.getStyle();
                }
              }
              AFEventManager.registerEventsOfNode(mNode);
              // Any pending reload is cancelled before the mode is recomputed, so setTimer leaves
              // at most one pending reload.
              reloadTimer.removeCallbacksAndMessages(null);
              reloadMode = SystemHelper.getNullable(node.getExtras().getCachingReloadMode(), StyleHelper.getStandardReloadMode(mActivity));
              reloadWithoutViewUpdate = SystemHelper.getNullable(node.getExtras().getCachingReloadWithoutViewUpdate(), false);
              // With clearOnDeleted, disk cache deletions reach onDelete; otherwise the listener
              // is removed, so registration follows the latest node.
              if (SystemHelper.getNullable(node.getExtras().getCachingClearOnDeleted(), false)) {
                backendService.getDiskCache().registerOnDeleteListener(this);
              } else {
                backendService.getDiskCache().removeOnDeleteListener(this);
              }
              setTimer();

              Application.trackScreenView(mNode);

              NodeCache nodeCache = backendService.getNodeCache();
              // Named nodes go into the node cache first, so the preload lookups by name below can
              // find them.
              if (mNode.getNamedNodes() != null) {
                // merge those in
                for (Map.Entry<String, AFNode> node2 : mNode.getNamedNodes().entrySet()) {
                  nodeCache.putNamedNode(node2.getValue());
                }
              }

              final Map<String, String> specialNodesMap = mNode.getExtras().getSpecialNodesMap();
              if (specialNodesMap != null) {
                // The preload node is shown only when the hash stored under its URL plus
                // "_preloadHash" differs from the node's preload hash, with a missing hash
                // counting as empty. This foreground path does not store the hash itself.
                if (specialNodesMap.containsKey("preloadNode")) {
                  Logger.d("Load preload");
                  AFNode preloadNode = nodeCache.getNamedNode(specialNodesMap.get("preloadNode"));
                  if (preloadNode != null) {
                    String hashKey = preloadNode.getUrl() + "_preloadHash";
                    String hash = SystemHelper.GetSharedPrefString(mActivity, hashKey, "");
                    if (!hash.equals(SystemHelper.getNullable(preloadNode.getExtras().getPreloadUrlHash(), ""))) {
                      mActivity.showNode(ShowNodeContext.builder()
                        .node(preloadNode)
                        .parentNode(mNode)
                        .callback(this)
                        .container(new MergeContainer(mStyle, new JSONObject()))
                        .build());
                    }
                  }
                }

                if (specialNodesMap.containsKey("preloadNodeBackground")) {
                  Logger.d("Load preload background");
                  final AFNode preloadNode = nodeCache.getNamedNode(specialNodesMap.get("preloadNodeBackground"));
                  if (preloadNode != null) {
                    String hashKey = preloadNode.getUrl() + "_preloadHash";
                    String hash = SystemHelper.GetSharedPrefString(mActivity, hashKey, "");
                    if (!hash.equals(SystemHelper.getNullable(preloadNode.getExtras().getPreloadUrlHash(), ""))) {
                      // A background thread runs the PreloadManager on the node content, or "{}",
                      // instantly and then delayed, and only afterwards stores the hash. The same
                      // preload is skipped until the node's hash changes.
                      new Thread(new Runnable() {

                        @Override
                        public void run() {
                          PreloadManager manager = new PreloadManager(SystemHelper.getNullable(preloadNode.getContent(), "{}"), mActivity);
                          manager.loadInstantly(new Runnable() {

                            @Override
                            public void run() {
                            }
                          });
                          manager.loadDelayed();

                          String hashKey = preloadNode.getUrl() + "_preloadHash";
                          SystemHelper.PutSharedPref(Application.getContext(), hashKey, SystemHelper.getNullable(preloadNode.getExtras().getPreloadUrlHash(), ""));
                        }
                      }).start();
                    }
                  }
                }
              }

              mHideBackButton = SystemHelper.getNullable(mNode.getExtras().getHideBackButton(), false);

              // Deferred from onResume; fired in the same order as there: didStart once, then
              // nodeShown, onFocus and didEnterForeground.
              if (shouldFireNodeShown) {
                shouldFireNodeShown = false;
                Logger.d("later fired");
                if (shouldFireAppStart) {
                  shouldFireAppStart = false;
                  Logger.d("didStart");
                  AFEventManager.fireEvent("didStart", mActivity, this, mNode, null);
                }
                AFEventManager.fireEvent("nodeShown", mActivity, this, mNode, null);
                AFEventManager.fireEvent("onFocus", mActivity, this, mNode, null);
                AFEventManager.fireEvent("didEnterForeground", mActivity, this, mNode, null);
              }
            }
          } else {
            // Same node reloaded: only refresh style and caching settings
            mNode = node;
            AFStyle style = new AFStyle();
            style.merge(mStyle);
            style.merge(mNode.getStyle());
            mStyle = style;
            reloadTimer.removeCallbacksAndMessages(null);
            reloadMode = SystemHelper.getNullable(node.getExtras().getCachingReloadMode(), StyleHelper.getStandardReloadMode(mActivity));
            reloadWithoutViewUpdate = SystemHelper.getNullable(node.getExtras().getCachingReloadWithoutViewUpdate(), false);
            if (SystemHelper.getNullable(node.getExtras().getCachingClearOnDeleted(), false)) {
              backendService.getDiskCache().registerOnDeleteListener(this);
            } else {
              backendService.getDiskCache().removeOnDeleteListener(this);
            }
            setTimer();
          }
        }
      }
    } catch (Exception ex) {
      Logger.e(ex, "onUpdateComplete");
    }
  }

  /**
   * Arms a silent reload only in the foreground, with a node, in auto mode and with a known
   * expiry. The delay is the expiry minus now, at least 1000 ms: an expiry 300 ms away or already
   * past waits 1000 ms, and one 5 minutes away waits 300000 ms.
   */
  private void setTimer() {
    if (!isInBackground && mNode != null && reloadMode == AFReloadMode.auto) {
      Date expires = mNode.getExtras().getCachingExpires();
      if (expires != null) {
        long diff = expires.getTime() - new Date().getTime();
        if (diff < 1000) {
          Logger.w("Update time is less than 1 second.");
          diff = 1000;
        }
        reloadTimer.removeCallbacksAndMessages(null);
        reloadTimer.postDelayed(new Runnable() {

          @Override
          public void run() {
            updateNode(false, false);
          }
        }, diff);
      }
    }
  }

  @Override
  public synchronized void onUpdateFailed(AFDefaultAction action) {
    try {
      if (mActivity != null && isUpdateInProgress) {
        hideLoading();
        Application.showErrorPage(this, mActivity.getString(R.string.errorDataLoading), true);
        isUpdateInProgress = false;
      }
    } catch (Exception ex) {
      Logger.e(ex, "onUpdateFailed");
    }
  }

  /**
   * Marks this view as loaded.
   */
  public void load() {
    isLoaded = true;
  }

  public AFNode getNode() {
    return mNode;
  }

  public AFNode getParentNode() {
    return mParentNode;
  }

  @Override
  public BaseActivity getActivity() {
    return mActivity;
  }

  /**
   * Maps the node's view type to a subclass; both web view types use AFWebView. An unknown type, a
   * missing type or a null node returns null, which the caller must handle.
   */
  public static AFView getView(AppContext context) {
    AFView mView = null;
    AFNode node = context.getNode();
    if (node != null && node.getViewType() != null) {
      switch (node.getViewType()) {
        case tileView:
          mView = new TileView(context);
          break;
        case webViewFromSource:
          mView = new AFWebView(context);
          break;
        case webViewFromUrl:
          mView = new AFWebView(context);
          break;
        case pageView:
          mView = new PageView(context);
          break;
        case tabView:
          mView = new TabView(context);
          break;
        case form:
          mView = new FormView(context);
          break;
        case mapView:
          mView = new MapView(context);
          break;
        case preload:
          mView = new PreloadView(context);
          break;
        case deepload:
          mView = new DeeploadView(context);
          break;
        case layered:
          mView = new LayeredView(context);
          break;
        default:
          Logger.e("Unimplemented AFViewType: %s", node.getViewType());
          break;
      }
      if (mView != null) {
        mView.viewType = node.getViewType();
      }
    } else {
      Logger.e("Missing AFViewType");
    }
    return mView;
  }

  /**
   * Besides hiding the spinners and overlay, this also ends pull-to-refresh state and redraws the
   * view.
   */
  private Runnable hideLoadingIndicator() {
    return new Runnable() {

      @Override
      public void run() {
        hideDisableOverlay();
        if (menuLeft != null) {
          menuLeft.hideLoading();
        }
        if (menuRight != null) {
          menuRight.hideLoading();
        }
        if (progress != null) {
          progress.setVisibility(View.INVISIBLE);
          Logger.d("Hide loading indicator");
        }
        finishRefresh();
        invalidate();
      }
    };
  }

  private Runnable showLoadingIndicator() {
    return new Runnable() {

      @Override
      public void run() {
        showDisableOverlay();
        if (progress != null) {
          // The spinner is tinted only when the style defines a color for the current orientation;
          // the second argument to parseColor is the fallback color.
          String spinnerColor = mStyle != null ? mStyle.getContentLoadingSpinnerColor(Application.isLandscape(mActivity)) : null;
          if (spinnerColor != null) {
            progress.getIndeterminateDrawable().setColorFilter(SystemHelper.parseColor(spinnerColor, "#333333"), PorterDuff.Mode.MULTIPLY);
          }
          progress.setVisibility(View.VISIBLE);
          Logger.d("Show loading indicator");
        }
      }
    };
  }

  /**
   * A clickable, visible overlay takes the touches, so the content below cannot be used while
   * loading.
   */
  public void showDisableOverlay() {
    if (disableOverlay != null) {
      Logger.d("show disable overlay %s", getClass());
      disableOverlay.setBackgroundColor(SystemHelper.parseColor("#00000033", "#00000033"));
      disableOverlay.setClickable(true);
      disableOverlay.setVisibility(View.VISIBLE);
    }
  }

  public void hideDisableOverlay() {
    if (disableOverlay != null) {
      Logger.d("hide disable overlay %s", getClass());
      disableOverlay.setVisibility(View.GONE);
      // When this runs inside the hide runnable, overlayVisible is already false, so this
      // hideLoading posts nothing. Called directly while loading, it posts the full hide.
      hideLoading();
    } else {
      Logger.d("disable overlay not found!");
    }
  }

  public void setupNavbar() {
    String nodeTitle = "";
    if (mNode != null && mNode.getTitle() != null) {
      nodeTitle = mNode.getTitle();
    }
    Logger.d("%s: setup navbar", nodeTitle);
    // The navbar is looked up lazily. mHideNavbar is applied before every setup, so a later change
    // takes effect on the next call.
    if (navbar == null) {
      navbar = (Navbar) findViewById(R.id.navbar);
    }
    if (navbar != null) {
      if (mHideNavbar) {
        navbar.hide();
      } else {
        navbar.show();
      }
      navbar.setup(mActivity, mNode, mStyle, mData, this);
    }
  }

  /**
   * The margins go into the LayoutParams on the calling thread and are applied on the UI thread.
   * Only the first container present in the order pager, pull, map is changed.
   */
  protected void setupLayout() {
    String nodeTitle = "";
    if (mNode != null && mNode.getTitle() != null) {
      nodeTitle = mNode.getTitle();
    }
    Logger.d(nodeTitle + ": setup layout");
    if (pager != null) {
      final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pager.getLayoutParams();
      layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
      mActivity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          pager.setLayoutParams(layoutParams);
        }
      });
    } else if (pull != null) {
      Logger.d("setup layout: top: %s pull: %s", marginTop, pull);
      final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pull.getLayoutParams();
      layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
      mActivity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          pull.setLayoutParams(layoutParams);
        }
      });
    } else if (mapWrapperLayout != null) {
      Logger.d("setup layout: top: %s map: %s", marginTop, mapWrapperLayout);
      final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapWrapperLayout.getLayoutParams();
      layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
      mActivity.runOnUiThread(new Runnable() {

        @Override
        public void run() {
          mapWrapperLayout.setLayoutParams(layoutParams);
        }
      });
    }
  }

  protected void setupPullToRefresh() {
    if (pull == null) {
      pull = findViewById(R.id.pullToRefresh);
    }
    // A swipe starts startRefresh. If the last child is an ObservableScrollView, its scrolls reach
    // this view and then dynamicallyLoad.
    if (pull != null && pull instanceof SwipeRefreshLayout) {
      SwipeRefreshLayout pullV = (SwipeRefreshLayout) pull;
      pullV.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
          startRefresh();
        }
      });
      View v = pullV.getChildAt(pullV.getChildCount() - 1);
      if (v instanceof ObservableScrollView) {
        ObservableScrollView scrollV = (ObservableScrollView) v;
        scrollV.setScrollViewListener(this);
      }
    }
  }

  protected void setupPullToRefresh(AFExtendedWebView sv) {
    setupPullToRefresh();
    // The swipe spinner is stopped once the web page has finished loading.
    sv.setOnPageFinishedHandler(new OnPageFinishedHandler() {

      @Override
      public void onPageFinished(WebView view, String urlString) {
        finishRefresh();
      }
    });
  }


  /**
   * In the background, the refresh is remembered and started by onResume. Otherwise a forced
   * reload runs through updateNode(true, false), which resets and starts a NodeTask.
   */
  public synchronized void startRefresh() {
    if (isInBackground) {
      shouldRefresh = true;
    } else {
      if (!isRefreshing) {
        isRefreshing = true;
        if (navbar != null) {
          navbar.startRefresh();
        }
        updateNode(true, false);
      }
    }
  }

  /**
   * The container is looked up again if needed, so the spinner can be stopped even when
   * setupPullToRefresh never ran.
   */
  protected void finishRefresh() {
    if (pull == null) {
      pull = findViewById(R.id.pullToRefresh);
    }
    if (pull instanceof SwipeRefreshLayout) {
      SwipeRefreshLayout pullV = (SwipeRefreshLayout) pull;
      pullV.setRefreshing(false);
    }
    isRefreshing = false;
  }


  /**
   * From the second resume on, shows the splash image when the application enables it, a URL is
   * stored and the minimum seconds (default 2) are positive. It then handles a pending refresh, an
   * onFocus reload or the timer, fires or defers the shown events, and registers this view as
   * current in the global helpers.
   */
  @Override
  public void onResume() {
    isInBackground = false;
    if (!firstShown) {
      final String splashUrl = SystemHelper.GetSharedPrefString(mActivity, "afSplashScreenUrl", null);
      final long minSeconds = SystemHelper.GetSharedPrefLong(mActivity, "afSplashScreenMinSeconds", 2);

      final ImageView imageView = (ImageView) findViewById(R.id.splashOverlay);
      if (Application.isSplashOnResume() && splashUrl != null && minSeconds > 0 && imageView != null) {

        Point displaySize = SystemHelper.getDisplaySize(mActivity);

        // The overlay appears only after the image has loaded. It hides on tap or after
        // minSeconds, for example after 2000 ms with the default, on a background thread.
        StyleHelper.setImageWithCallback(mActivity, imageView, splashUrl, null, new Runnable() {

          @Override
          public void run() {
            imageView.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                imageView.setVisibility(View.GONE);
              }
            });
            mActivity.runOnUiThread(new Runnable() {

              @Override
              public void run() {
                imageView.setVisibility(View.VISIBLE);
              }
            });
            new Thread(new Runnable() {

              @Override
              public void run() {
                try {
                  Thread.sleep(minSeconds * 1000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                if (mActivity != null) {
                  mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      imageView.setVisibility(View.GONE);
                    }
                  });
                }
              }
            }).start();
          }
        }, displaySize.x, displaySize.y);

      }
    } else {
      firstShown = false;
    }
    // A pending refresh takes precedence; onFocus reloads silently on a new thread, and any other
    // mode only re-arms the expiry timer.
    if (shouldRefresh) {
      shouldRefresh = false;
      startRefresh();
    } else if (reloadMode == AFReloadMode.onFocus) {
      new Thread(new Runnable() {

        @Override
        public void run() {
          updateNode(false, false);
        }
      }).start();
    } else {
      setTimer();
    }

    hideLoading();

    if (mNode != null) {
      AFEventManager.registerEventsOfNode(mNode);

      // An update still running defers the events to onUpdateComplete through shouldFireNodeShown.
      if (!isUpdateInProgress) {
        Logger.d("fire directly");
        if (shouldFireAppStart) {
          shouldFireAppStart = false;
          Logger.d("didStart");
          AFEventManager.fireEvent("didStart", mActivity, this, mNode, null);
        }
        AFEventManager.fireEvent("nodeShown", mActivity, this, mNode, null);
        AFEventManager.fireEvent("onFocus", mActivity, this, mNode, null);
        AFEventManager.fireEvent("didEnterForeground", mActivity, this, mNode, null);
      } else {
        shouldFireNodeShown = true;
      }

      String url = mActivity.getSystemHelper().prepareUrl(mActivity, mNode.getUrl());
      // Stores the current time under "lastVisited_" plus the prepared node URL.
      SystemHelper.PutSharedPrefLong(mActivity, "lastVisited_" + url, new Date().getTime());
    }

    Logger.i("OnResume: View: %s", AFNode.getTitle(mNode));

    RedirectHandler.setCurrentView(this, mActivity, mNode, new MergeContainer(mStyle, new JSONObject()));

    LockHelper.getInstance().setCurrentNode(mNode);
    LockHelper.getInstance().enableLock();
    hideMenus(false);
    Application.setView(this);
    Application.setNode(mNode);
    GeoHelper.resumeView(this);

  }

  /**
   * Cancels any pending reload so none fires while paused; setTimer is called again on resume.
   */
  @Override
  public void onPause() {
    isInBackground = true;

    if (mNode != null) {
      AFEventManager.fireEvent("resignActive", mActivity, this, mNode, null);
    }
    if (reloadTimer != null) {
      reloadTimer.removeCallbacksAndMessages(null);
    }

    Logger.i("OnPause: View: %s", AFNode.getTitle(mNode));

    LockHelper.getInstance().lock();
    GeoHelper.pauseView(this);

  }

  /**
   * The title is kept for the finalize log. References are released only once a backend service is
   * returned; otherwise the Runnable repeats onDestroy.
   */
  @Override
  public void onDestroy() {
    if (mNode != null) {
      AFEventManager.fireEvent("viewDisappearedBackward", mActivity, this, mNode, null);
    }
    Logger.i("OnDestroy: View: %s", AFNode.getTitle(mNode));
    internalIdentifier = AFNode.getTitle(mNode);
    BackendService backendService = mActivity.getBackendService(new Runnable() {

      @Override
      public void run() {
        AFView.this.onDestroy();
      }
    });
    if (backendService != null) {
      mActivity = null;
      mParentNode = null;
      if (navbar != null) {
        navbar.onDestroy();
        navbar = null;
      }
      mNode = null;

      backendService.getDiskCache().removeOnDeleteListener(this);
    }
  }

  /**
   * Both scroll listeners pass the offset and viewport size to dynamicallyLoad, which does nothing
   * here and returns false; subclasses can override it.
   */
  @Override
  public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
    dynamicallyLoad(x, y, scrollView.getWidth(), scrollView.getHeight());
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * de.syreren.custom.ScrollViewListener#onScrollChanged(de.syreren
   * .custom.ObservableScrollView, int, int, int, int)
   */
  @Override
  public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
    Rect scrollBounds = new Rect();
    scrollView.getHitRect(scrollBounds);
    dynamicallyLoad(x, y, scrollView.getWidth(), scrollView.getHeight());
  }

  protected boolean dynamicallyLoad(int x, int y, int width, int height) {
    return false;
  }

  /**
   * Sets this view to unloaded.
   */
  public void unload() {
    isLoaded = false;
  }

  /**
   * @return whether the back press was consumed by this view
   */
  public boolean onBackPressed() {
    if (!mHideBackButton) {
      LockHelper.getInstance().skipLock();
    }
    return hideMenus(true) || mHideBackButton;
  }

  public void hideNavbar() {
    mHideNavbar = true;
  }

  @Override
  public boolean hasPreloadedNode(String url) {
    return false;
  }

  @Override
  public AFNode getPreloadedNode(String url) {
    return null;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() throws Throwable {
    Logger.d("Garbage Collection: View: %s", internalIdentifier);
    super.finalize();
  }

  /**
   * Merges two styles. If either of the styles is null, the not null of them will be returned.
   *
   * @param prior first style to merge
   * @param next  second style to merge
   */
  public static AFStyle mergeStyles(AFStyle prior, AFStyle next) {
    if (prior != null) {
      if (next == null) {
        next = prior;
      } else {
        AFStyle result = new AFStyle();
        result.merge(prior);
        result.merge(next);
        next = result;
      }
    }
    return next;
  }

  @Override
  public MergeContainer getContainer() {
    // Builds a new container on each call, with the current style and empty data.
    return new MergeContainer(mStyle, new JSONObject());
  }

  /**
   * Menus are created on first request; without an activity, for example after onDestroy, the
   * result can be null.
   */
  public MenuView getMenuLeft() {
    if (mActivity != null && menuLeft == null) {
      menuLeft = new MenuView(mActivity, this, true);
    }
    return menuLeft;
  }

  public MenuView getMenuRight() {
    if (mActivity != null && menuRight == null) {
      menuRight = new MenuView(mActivity, this, false);
    }
    return menuRight;
  }

  /**
   * The compound |= still hides the right menu when the left one reported true; the result is true
   * if either hide returned true.
   */
  public boolean hideMenus(boolean animate) {
    boolean result = false;
    if (menuLeft != null) {
      result = menuLeft.hide(animate);
    }
    if (menuRight != null) {
      result |= menuRight.hide(animate);
    }
    return result;
  }

  public AFView getAFParent() {
    return parent;
  }

  public void setAFParent(AFView parent) {
    this.parent = parent;
  }

  @Override
  public void resetFirstShown() {
    firstShown = true;
  }

  /**
   * The flag changes at once on the calling thread, while the indicator work runs on the UI
   * thread.
   */
  @Override
  public void showLoading() {
    if (mActivity != null && !overlayVisible) {
      overlayVisible = true;
      mActivity.runOnUiThread(showLoadingIndicator());
    }
  }

  @Override
  public void hideLoading() {
    if (mActivity != null && overlayVisible) {
      overlayVisible = false;
      mActivity.runOnUiThread(hideLoadingIndicator());
    }
  }

  public void appStart() {
    this.shouldFireAppStart = true;
  }

  protected String getNodeTitle() {
    return mNode != null && mNode.getTitle() != null ? mNode.getTitle() : "Unidentified Tile";
  }

  public AFStyle getStyle() {
    return mStyle;
  }

  public void setIsInMenu(boolean isInMenu) {
    this.isInMenu = isInMenu;
  }

  public void setMenu(MenuView menu) {
    this.thisMenu = menu;
  }

  public boolean isInMenu() {
    return isInMenu;
  }

  public void closeMenu() {
    if (thisMenu != null) {
      thisMenu.hide(true);
    }
  }

  public void filter(String[] filters) {

  }

  /**
   * Wraps the current data in a new JSON on each call.
   */
  @Override
  public JSON getData() {
    return new JSON(mData);
  }

  protected void clearView() {
  }

  /**
   * Clears the view when the deleted cache file name equals the node's prepared URL and the node
   * asks for clearing on delete.
   */
  @Override
  public void onDelete(String fileName) {
    if (mNode != null) {
      if (mNode.getExtras().getCachingClearOnDeleted() && mActivity != null) {
        if (mActivity.getSystemHelper().prepareUrl(mActivity, mNode.getUrl()).equals(fileName)) {
          Logger.d("View cleared");
          clearView();
        }
      }
    }
  }

  /**
   * Sets the marginTop, marginLeft, marginRight and marginBottom explicit from
   * the style without propagate to the layout
   *
   * @param isLandscape Certain style values change due to orientation. This param
   *                    allows for cross updating.
   */
  public void orientationChangedWhithoutUpdateLayout(boolean isLandscape) {
    if (mStyle != null) {
      SystemHelper systemHelper = mActivity.getSystemHelper();
      marginTop = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginTop(mActivity, mStyle, isLandscape), 0d));
      marginLeft = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginLeft(mActivity, mStyle, isLandscape), 0d));
      marginRight = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginRight(mActivity, mStyle, isLandscape), 0d));
      marginBottom = (int) systemHelper.toScaledPx(SystemHelper.getNullable(StyleHelper.getContentMarginBottom(mActivity, mStyle, isLandscape), 0d));
      if (!(this instanceof TabView) && (parent == null || !(parent instanceof TabView))) {
        mHideNavbar = SystemHelper.getNullable(mStyle.getContentNavbarDisabled(isLandscape), false);
      }
    }
    setupNavbar();
  }

  /**
   * Sets the marginTop, marginLeft, marginRight and marginBottom explicit from
   * the style
   *
   * @param isLandscape Certain style values change due to orientation. This param
   *                    allows for cross updating.
   */
  public void orientationChanged(boolean isLandscape) {
    // Same as the method above, plus applying the new margins to the content container.
    orientationChangedWhithoutUpdateLayout(isLandscape);
    setupLayout();
  }


  public void registerOnViewFinishListener(OnViewFinishListener listener) {
    onViewFinishListeners.add(listener);
  }

  protected void informOnViewFinishListeners() {
    // HashSet order, so listeners are called in no fixed order.
    for (OnViewFinishListener listener : onViewFinishListeners) {
      listener.viewFinished();
    }
  }

  public ViewStack getViewStack() {
    return viewStack;
  }

  public void setViewStack(ViewStack viewStack) {
    this.viewStack = viewStack;
  }

  /**
   * Method called by child (inner) view when it is done updating.
   */
  public void childUpdateComplete(AFView child) {
  }

  interface OnViewFinishListener {

    void viewFinished();
  }

  /**
   * Replaces the data with an empty object; the next full onUpdateComplete merges the node's data
   * content into it.
   */
  public void resetData() {
    mData = new JSONObject();
  }
}
