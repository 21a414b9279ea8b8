/*
 * Shows one node of backend-driven content as this activity's root AFView and passes lifecycle,
 * back, key, menu and activity-result callbacks on to that view. onCreate takes one of two paths.
 * It either restores the node from URLs saved by onSaveInstanceState, fetching them off the UI
 * thread, or it takes a node handed over through the Application container registry, falling back
 * to a splash view that loads the root node. Start-up work that needs the backend service waits in
 * serviceConnectedThread until backendServiceConnected starts it. The class also keeps a per-event
 * callback registry and an inactivity timer that fires a configured event after a number of
 * seconds without touches.
 */
package de.syreren;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.orhanobut.logger.Logger;

import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFOrientation;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.net.NetworkOptions;
import de.syreren.net.NodeManager;
import de.syreren.tasks.NodeTaskHandlerZero;
import de.syreren.utils.ActivityMap;
import de.syreren.utils.IntentContainer;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.AppContext;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.ShowNodeContext;
import de.syreren.views.AFView;
import de.syreren.views.LayeredView;
import de.syreren.views.MenuView;
import de.syreren.views.SplashView;
import de.syreren.views.TabView;
import de.syreren.views.ViewStack;
import de.syreren.views.layer.ContainerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NodeActivity extends BaseActivity {
    /**
     * Bundle keys for saved state; SAVED_BOOLEAN marks a bundle written by this class, which sends
     * onCreate down the restore path.
     */
    private static final String SAVED_BOOLEAN = "nodeactivity_savedBoolean";
    private static final String NODE = "nodeactivity_node";
    private static final String PARENT_NODE = "nodeactivity_parentNode";
    private static final String CONTAINER = "nodeactivity_container";

    /**
     * Set by requestPermission so that the pause and resume caused by the permission prompt skip
     * the view callbacks; the next onResume clears it.
     */
    private boolean permissionRequested;
    public AFNode mNode = null;
    public AFNode mParentNode = null;
    private AFView rootView = null;
    private SlidingMenu slidingMenu;
    private MergeContainer container = null;
    /**
     * Pending start-up work that needs the backend service. Each such thread clears this field
     * first, so backendServiceConnected never starts the same Thread twice, which would throw
     * IllegalThreadStateException.
     */
    private Thread serviceConnectedThread = null;
    /**
     * Callbacks keyed by event name; registerEventCallback and unregisterEventCallback lock on
     * this map.
     */
    private final Map<String, List<Runnable>> eventCallbacks = new HashMap<>();
    private Timer inactivityTimer;
    private String inactivityEvent;
    /**
     * Delay in seconds; the timer runs only while both this and inactivityEvent are set.
     */
    private Integer inactivityTime;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.initBeforeRootNode(this);

        if (savedInstanceState != null && savedInstanceState.getBoolean(SAVED_BOOLEAN, false)) {
            final String nodeUrl = savedInstanceState.getString(NODE);
            final String parentNodeUrl = savedInstanceState.getString(PARENT_NODE);
            container = savedInstanceState.getParcelable(CONTAINER);

            // getNodeSync blocks, so both nodes are fetched on this worker thread, and the view is
            // built only afterwards on the UI thread through runOnUiThread.
            Thread setupThread = new Thread() {
                @Override
                public void run() {
                    serviceConnectedThread = null;
                    // This thread starts either at once, when a service is already available, or
                    // from backendServiceConnected, so the service is expected to be present here.
                    NodeManager manager = getBackendService(null).getNodeManager();
                    if (parentNodeUrl != null && parentNodeUrl.length() > 0) {
                        mParentNode = manager.getNodeSync(new NetworkOptions(parentNodeUrl));
                    }
                    if (nodeUrl != null && nodeUrl.length() > 0) {
                        mNode = manager.getNodeSync(new NetworkOptions(nodeUrl));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Style and data come from the restored container, so nothing is shown
                            // without one.
                            if (container != null) {
                                rootView = AFView.getView(new AppContext(NodeActivity.this, mNode, mParentNode, container.style, container.data));
                                if (rootView != null) {
                                    if (Application.isAppStart()) {
                                        rootView.appStart();
                                    }
                                    rootView.updateNode();
                                    rootView.onResume();
                                    setContentView(rootView);
                                }
                            }
                        }
                    });
                }
            };

            // Starts the fetch now if the service is ready; otherwise it is parked in
            // serviceConnectedThread.
            BackendService service = getBackendService(null);
            if (service != null) {
                setupThread.start();
            } else {
                serviceConnectedThread = setupThread;
            }
        } else {

            final Intent intent = this.getIntent();
            if (intent != null) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    //Get the data to show for this node.
                    int containerId = extras.getInt("containerId");
                    // The container is a one-shot hand-over: it is looked up by the id from the
                    // intent and removed from Application immediately, so only this activity gets
                    // it.
                    IntentContainer container = Application.getContainer(containerId);
                    Application.clearContainer(containerId);

                    if (container != null) {
                        this.mNode = container.node;
                        this.mParentNode = container.parentNode;
                        this.container = container.container;
                    }

                    // The node is shown at once from its current data and refreshed through
                    // updateNode only after the service connects.
                    if (this.mNode != null) {
                        this.rootView = AFView.getView(new AppContext(this, this.mNode, this.mParentNode, this.container.style, this.container.data));

                        if (this.rootView != null) {
                            if (Application.isAppStart()) {
                                this.rootView.appStart();
                            }
                            this.serviceConnectedThread = new Thread() {
                                @Override
                                public void run() {
                                    serviceConnectedThread = null;
                                    rootView.updateNode();
                                }
                            };
                        }
                    } else {
                        //No node yet, show a splash view.
                        this.rootView = new SplashView(new AppContext(this, null, this.mParentNode, new AFStyle(), new JSONObject()));

                        // The splash view has no node yet, so loading the root node waits for the
                        // backend service.
                        this.serviceConnectedThread = new Thread() {
                            @Override
                            public void run() {
                                serviceConnectedThread = null;
                                ((SplashView)rootView).getRootNode();
                            }
                        };
                    }
                } else {
                    // With no extras there is no container to read, so the splash view loads the
                    // root node once the service connects.
                    this.rootView = new SplashView(new AppContext(this, this.mNode, this.mParentNode, new AFStyle(), new JSONObject()));

                    this.serviceConnectedThread = new Thread() {
                        @Override
                        public void run() {
                            serviceConnectedThread = null;
                            ((SplashView)rootView).getRootNode();
                        }
                    };
                }

                // Runs after the root view exists so the EventContext receives it; onNewIntent
                // does the same for intents delivered later.
                this.handleActions(intent);
            }

            if (this.rootView != null) {
                this.setContentView(this.rootView);
                // checkForComplete runs now, once the view is the content that a side menu of its
                // navbar attaches around; updateNode waits for the backend service.
                if (this.mNode != null) {
                    this.rootView.checkForComplete();
                }

                // The listener returns false, so it only observes touches: each one restarts the
                // inactivity timer and the event still reaches the views.
                View checkTouchView = findViewById(R.id.checkTouchView);

                if (checkTouchView != null) {
                    checkTouchView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            restartInactivityTimer();
                            return false;
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleActions(intent);
    }

    /**
     * Acts only when the extra names an AFDefaultAction constant; an unknown name makes valueOf
     * throw, and the action is ignored. The params extra is passed as it is and may be null.
     */
    private void handleActions(Intent intent) {
        String type = intent.getStringExtra("actionType");

        if (type != null) {
            try {
                AFDefaultAction actionType = AFDefaultAction.valueOf(type);
                String content = intent.getStringExtra("actionParams");

                AFEventHandling.handleAction(new EventContext(actionType, content, this, this.rootView, this.mNode, null));
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: the root view gets the first chance, then an open sliding menu is closed,
        // and only otherwise does the default behaviour run.
        boolean handled = false;

        if (rootView != null) {
            handled = rootView.onBackPressed();
        }

        if (!handled) {
            if (this.slidingMenu != null && this.slidingMenu.isMenuShowing()) {
                this.slidingMenu.toggle();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // With a sliding menu present, the menu key toggles it and is consumed; other keys go to
        // the default handling.
        if (this.slidingMenu != null && keyCode == KeyEvent.KEYCODE_MENU) {
            this.slidingMenu.toggle();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (this.slidingMenu != null) {
            // The home button toggles the sliding menu; other items, or no menu, fall through to
            // the default handling.
            if (item.getItemId() == android.R.id.home) {
                this.slidingMenu.toggle();
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void checkActivityMap() {
        // Passes a callback that reruns this method and acts only when a service is returned. A
        // pop request finishes the activity. Otherwise a reload request refreshes the view and
        // clears its flag, so it runs once. A pending filter is cleared before it is applied, so
        // it too is one-shot.
        BackendService service = getBackendService(new Runnable() {
            @Override
            public void run() {
                checkActivityMap();
            }
        });
        if (service != null) {
            ActivityMap activityMap = service.getActivityMap();

            if (activityMap.shouldPop(this.activityId)) {
                NodeActivity.this.finish();
            } else if (activityMap.shouldReload(this.activityId)) {
                rootView.startRefresh();
                activityMap.setReload(this.activityId, false);
            }

            String[] filter = activityMap.shouldFilter(this.activityId);
            if (filter != null) {
                activityMap.setFilter(this.activityId, null);
                rootView.filter(filter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Application.setActivity(this);
        if (this.rootView != null) {
            // This resume ends a permission prompt, so the view resume and the checks below are
            // skipped once, just as onPause skipped the matching pause.
            if (this.permissionRequested) {
                this.permissionRequested = false;
            } else {
                this.rootView.onResume();
                this.checkActivityMap();
                if (this.mNode != null && this.container != null) {
                    // A first-shown-node URL left in shared preferences is shown from this node.
                    // The separate replace flag switches the show type to replaceAll and is
                    // removed as it is read.
                    String replacedFirstUrl = SystemHelper.GetSharedPrefString(this, "AF_SETTING_FIRSTSHOWNNODE", null);
                    if (replacedFirstUrl != null) {
                        String replace = SystemHelper.GetSharedPrefString(this, "AF_SETTING_FIRSTSHOWNNODE_REPLACE", null);
                        ShowNodeType type = ShowNodeType.show;
                        if (replace != null) {
                            type = ShowNodeType.replaceAll;
                            SystemHelper.RemoveSharedPref(this, "AF_SETTING_FIRSTSHOWNNODE_REPLACE");
                        }

                        //Just to make sure we dont show the same url multiple times.
                        Logger.d("Url for background show node: %s", replacedFirstUrl);
                        // The URL is removed before handling, so a later resume does not show it
                        // again.
                        SystemHelper.RemoveSharedPref(this, "AF_SETTING_FIRSTSHOWNNODE");
                        NodeTaskHandlerZero handler = new NodeTaskHandlerZero(this, null, this.mNode, replacedFirstUrl, this.container, type);
                        handler.handle();
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (this.rootView != null && !this.permissionRequested) {
            this.rootView.onPause();
        }
        // The timer does not run while paused; it starts again only on the next touch or
        // checkForInactivity call.
        if (this.inactivityTimer != null) {
            this.inactivityTimer.cancel();
            this.inactivityTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (rootView != null) {
            rootView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.rootView != null) {
            this.rootView.onActivityResult(requestCode,resultCode,data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void requestPermission(String[] permission, int requestCode) {
        // Set before the request, so the onPause triggered by the prompt already sees it.
        permissionRequested = true;
        super.requestPermissions(permission, requestCode);
    }

    public void reload() {
        if (this.rootView != null) {
            this.rootView.startRefresh();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_BOOLEAN, true);
        // Only URLs are saved, not nodes; the restore path re-fetches them and skips a null or
        // empty URL, which is what is saved when there is no node.
        outState.putString(NODE, this.mNode != null ? this.mNode.getUrl() : null);
        outState.putString(PARENT_NODE, this.mParentNode != null ? this.mParentNode.getUrl() : null);
        outState.putParcelable(CONTAINER, this.container);
    }

    @Override
    public void showOnMenuLeft(AFNode newNode, AFNode parent, MergeContainer container) {
        if (this.rootView != null) {
            MenuView menu = this.rootView.getMenuLeft();
            if (menu != null) {
                this.showOnMenu(menu, newNode, parent, container);
            }
        }
    }

    @Override
    public void showOnMenuRight(AFNode newNode, AFNode parent, MergeContainer container) {
        if (this.rootView != null) {
            MenuView menu = this.rootView.getMenuRight();
            if (menu != null) {
                this.showOnMenu(menu, newNode, parent, container);
            }
        }
    }

    @Override
    public boolean showOnTab(int index, ShowNodeContext context) {
        boolean result = false;

        // Returns false unless the root is a TabView and, for an index of 0 or more, that tab has
        // a stack. A negative index keeps the current tab. A depth limit pops the stack until its
        // size is within the limit: a limit of 1 on a stack of 3 pops twice before the node is
        // shown.
        if (this.rootView != null && this.rootView instanceof TabView) {
            TabView tabView = (TabView) this.rootView;
            ViewStack stack = tabView.getViewStack(index);
            if(index < 0 || stack != null) {
                if(index >= 0) {
                    tabView.switchTab(index);
                }

                Integer navigationDepthLimit = context.getNavigationDepthLimit();
                if(navigationDepthLimit != null && navigationDepthLimit >= 0) {
                    while(navigationDepthLimit < stack.getSize()){
                        stack.pop();
                    }
                }

                result = tabView.showNode(context, false);
            }
        }

        return result;
    }

    private void showOnMenu(MenuView menu, AFNode newNode, AFNode parent, MergeContainer container) {
        // After the menu receives its node, the root view's loading indicator is hidden.
        menu.setNode(newNode, parent, container);
        if(this.rootView != null) {
            this.rootView.hideLoading();
        }
    }

    public AFView getRootView() {
        return this.rootView;
    }

    @Override
    protected void showNoContentError() {
        if (this.rootView != null) {
            Application.showErrorPage(this.rootView, this.getString(R.string.errorLoadingContent), true);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.rootView != null) {
            // Orientation changes reach the view only when the app allows all orientations.
            if (Application.getOrientation() == AFOrientation.all) {
                boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
                this.rootView.orientationChanged(isLandscape);
            }
        }
    }

    @Override
    protected void backendServiceConnected() {
        super.backendServiceConnected();
        // Starts whichever deferred start-up work onCreate prepared, if any is still pending.
        if (serviceConnectedThread != null) {
            serviceConnectedThread.start();
        }
    }

    public void registerEventCallback(String event, Runnable callback) {
        synchronized (this.eventCallbacks) {
            // The list for an event is created on first registration. A callback already present,
            // by equals, is not added a second time.
            if (!this.eventCallbacks.containsKey(event)) {
                this.eventCallbacks.put(event, new ArrayList<Runnable>());
            }
            List<Runnable> callbacks = this.eventCallbacks.get(event);
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void fireEvent(String event) {
        List<Runnable> callbacks = this.eventCallbacks.get(event);
        if (callbacks != null) {
            // Iterates over a copy, so a callback may unregister itself or others while the event
            // is being dispatched.
            List<Runnable> copy = new ArrayList<>(callbacks);
            for (Runnable callback : copy) {
                callback.run();
            }
        }
    }

    public void unregisterEventCallback(String event, Runnable callback) {
        synchronized (this.eventCallbacks) {
            if (this.eventCallbacks.containsKey(event)) {
                this.eventCallbacks.get(event).remove(callback);
            }
        }
    }

    public synchronized void restartInactivityTimer() {
        // Any running timer is cancelled first, so at most one is pending. A new one is scheduled
        // only when both event and time are set. The time is given in seconds: 30 gives a delay of
        // 30000 ms. The task runs on the Timer's own background thread, not the UI thread.
        if (this.inactivityTimer != null) {
            this.inactivityTimer.cancel();
        }

        if (this.inactivityEvent != null && this.inactivityTime != null) {
            this.inactivityTimer = new Timer();
            this.inactivityTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A layered root with a container view fires the event together with that
                    // container; any other root uses the shorter overload.
                    if (rootView instanceof LayeredView) {
                        ContainerView containerView = ((LayeredView)rootView).getContainerView();
                        if (containerView != null) {
                            AFEventManager.fireEvent(inactivityEvent, NodeActivity.this, rootView, mNode, null, null, containerView);
                            return;
                        }
                    }

                    AFEventManager.fireEvent(inactivityEvent, NodeActivity.this, rootView, mNode, null);
                }
            }, this.inactivityTime * 1000);
        }
    }

    public void checkForInactivity(String event, int inactivityTime) {
        // Stores the event and delay, then starts counting at once rather than waiting for the
        // first touch.
        this.inactivityEvent = event;
        this.inactivityTime = inactivityTime;

        this.restartInactivityTimer();
    }
}
