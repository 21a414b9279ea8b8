/*
 * Base of every screen. onCreate reads the parent activity id from the intent's container and
 * binds BackendService. When the connection arrives, the activity registers itself in the
 * service's activity map under that parent and then runs any callbacks that waited for the
 * service. showNode sends a node in one of three ways: to its default action, to a side menu or
 * tab that a subclass accepts, or to a new NodeActivity that reaches its data through an
 * IntentContainer id. The accelerometer is registered when the first acceleration listener
 * arrives, and its values are reported relative to a per-axis calibration.
 */
package de.syreren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFTarget;
import de.syreren.enums.AFViewType;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.events.OnActivityResultHandler;
import de.syreren.utils.IntentContainer;
import de.syreren.utils.LockHelper;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.EventContext;
import de.syreren.utils.context.ShowNodeContext;
import de.syreren.views.AFView;

import java.util.ArrayList;
import java.util.List;

/**
 * Basis aller Activities: bindet den BackendService, verwaltet die Activity-Hierarchie in der
 * ActivityMap, zeigt Nodes an (Menü, Tab oder neue Activity), verteilt Activity-Ergebnisse und
 * Berechtigungen und liefert die Werte des Beschleunigungssensors.
 */
public abstract class BaseActivity extends FragmentActivity implements SensorEventListener {

    /**
     * Called from onSensorChanged with each axis already reduced by its calibrated zero.
     */
    public interface AccelerationListener {
        void accelerationChanged(float x, float y, float z);
    }

    /**
     * Stays -1 until the service connection assigns the id from ActivityMap.addActivity.
     */
    protected int activityId = -1;
    /**
     * Stays -1 when the intent carries no container, and is handed to addActivity as the parent.
     */
    private int parentActivityId = -1;
    private BackendService backendService;
    private SystemHelper systemHelper;
    /**
     * Guarded by synchronizing on the list itself, because getBackendService may be called from
     * loader threads while the connection drains it on the main thread.
     */
    private final List<Runnable> serviceCallbacks = new ArrayList<>();
    /**
     * Handlers are never removed here, so each one receives every result for the whole life of the
     * activity and must filter by requestCode.
     */
    private final List<OnActivityResultHandler> activityResultHandlers = new ArrayList<>();
    private final List<AccelerationListener> accelerationListeners = new ArrayList<>();
    /**
     * Holds the last raw x, y and z values. calibration holds the zero of each axis and starts at
     * 0, so values are reported raw until calibrateAcceleration is called.
     */
    private final float[] acceleration = new float[3];
    private final float[] calibration = new float[3];

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works because the service hands out its own BackendBinder; the binding
            // stays inside the app's process.
            backendService = ((BackendService.BackendBinder) binder).getService();
            // Publishing the service lets later activities copy its base url in their onCreate.
            Application.setBackendService(backendService);
            // The id is set before backendServiceConnected, so the queued callbacks already see a
            // valid activityId.
            activityId = backendService.getActivityMap().addActivity(parentActivityId);
            backendServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From now on getBackendService returns null and queues callbacks again; activityId
            // keeps its old value.
            backendService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        systemHelper = new SystemHelper(this);
        // The root node's base url, which initAfterRootNode gave the service, holds for every screen.
        if (Application.getBackendService() != null) {
            systemHelper.setBaseUrl(Application.getBackendService().getSystemHelper().getBaseUrl());
        }

        // The container of the intent names the activity that showed this one.
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        // A missing extra gives -1 as the container id.
        IntentContainer container = extras != null ? Application.getContainer(extras.getInt("containerId", -1)) : null;
        if (container != null) {
            parentActivityId = container.parentActivity;
        }

        // The connection arrives asynchronously after onCreate returns, so activityId and the
        // service are not available during onCreate.
        bindService(new Intent(this, BackendService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs once the backend service is bound, then the waiting callbacks.
     */
    protected void backendServiceConnected() {
        List<Runnable> callbacks;
        // Callbacks are copied and cleared under the lock and run outside it, so each runs once
        // and a callback may itself call getBackendService without blocking.
        synchronized (serviceCallbacks) {
            callbacks = new ArrayList<>(serviceCallbacks);
            serviceCallbacks.clear();
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * The bound service, or null while it is not bound yet; then the callback (if any) runs once it
     * is.
     */
    public BackendService getBackendService(Runnable callback) {
        // When the service is already bound, the callback is neither stored nor run, so the caller
        // must use the returned value itself.
        if (backendService == null && callback != null) {
            synchronized (serviceCallbacks) {
                serviceCallbacks.add(callback);
            }
        }
        return backendService;
    }

    public SystemHelper getSystemHelper() {
        return systemHelper;
    }

    public int getActivityId() {
        return activityId;
    }

    /**
     * Shows a node on the target of the context (side menu or tab), else on its fallback target,
     * else in a new activity; replace and replaceAll close the current or all activities.
     */
    public void showNode(ShowNodeContext context) {
        AFNode node = context.getNode();
        // A tapped preview without a view of its own (like the loadMore dummy) runs its default
        // action or its onPreviewTouched events instead of opening a screen.
        if (SystemHelper.getNullable(node.getViewType(), AFViewType.noView) == AFViewType.noView) {
            AFDefaultAction action = node.getExtras().getDefaultAction();
            if (action != null) {
                AFEventHandling.handleAction(new EventContext(action, node.getExtras().getDefaultActionParameter(), this, context.getCallback(), context.getParentNode(), null));
            } else {
                AFEventManager.fireEvent("onPreviewTouched", this, context.getCallback(), context.getParentNode(), node.getEvents());
            }
            return;
        }
        // The style is merged only once, because the context marks itself as merged, so a context
        // passed on again does not apply the node style twice.
        MergeContainer container = context.getContainer();
        if (!context.isMerged()) {
            context.setContainer(new MergeContainer(AFView.mergeStyles(container.style, node.getStyle()), container.data));
        }

        // The fallback target is tried only when the first target is null, view, or a tab that is
        // not taken. When both fail, a new activity is opened.
        if (showOnTarget(context.getTarget(), context) || showOnTarget(context.getFallbackTarget(), context)) {
            return;
        }

        // Without a show type the new screen is stacked on this one.
        ShowNodeType showType = context.getShowType() != null ? context.getShowType() : ShowNodeType.show;
        // The parent id is chosen by show type. show uses this activity. replace uses this
        // activity's parent, because this one finishes below. replaceAll uses -1, the root. For
        // replace while the service is unbound, the parent stays this activity.
        int parent = activityId;
        if (showType == ShowNodeType.replace && backendService != null) {
            parent = backendService.getActivityMap().getParent(activityId);
        } else if (showType == ShowNodeType.replaceAll) {
            parent = -1;
        }

        // Only the int id goes through the intent. The node and container objects stay in
        // Application, and the new activity's onCreate looks them up by that id.
        int containerId = Application.putIntentContainer(new IntentContainer(node, context.getParentNode(), parent, context.getContainer()));
        Intent intent = new Intent(this, NodeActivity.class);
        intent.putExtra("containerId", containerId);
        if (showType == ShowNodeType.replaceAll) {
            // The cleared task makes the new activity the only one, so every screen open so far is
            // closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Leaving this screen for the next one is no reason to lock the app.
        LockHelper.getInstance().skipLock();
        startActivity(intent);
        if (context.getCallback() != null) {
            context.getCallback().hideLoading();
        }
        // Finishing after startActivity closes the replaced screen, and its place in the map was
        // already handed to the new one as parent.
        if (showType == ShowNodeType.replace) {
            finish();
        }
    }

    /**
     * Returns true when the target took the node. A null or view target means it should open as a
     * screen.
     */
    private boolean showOnTarget(AFTarget target, final ShowNodeContext context) {
        if (target == null || target == AFTarget.view) {
            return false;
        }
        // Nodes arrive on loader threads; the side menus are views of this activity.
        switch (target) {
            // Menus report true right away even though the base methods ignore the node, so a
            // subclass without menus loses such nodes silently.
            case menuLeft:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOnMenuLeft(context.getNode(), context.getParentNode(), context.getContainer());
                    }
                });
                return true;
            case menuRight:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOnMenuRight(context.getNode(), context.getParentNode(), context.getContainer());
                    }
                });
                return true;
            case tabActive:
                // -1 asks the subclass for the tab that is currently active.
                return showOnTab(-1, context);
            default:
                // Tab targets are counted from tab0 by enum position, so the tab constants must
                // follow tab0 in order; the second one after tab0 gives index 2.
                return showOnTab(target.ordinal() - AFTarget.tab0.ordinal(), context);
        }
    }

    public void showOnMenuLeft(AFNode newNode, AFNode parent, MergeContainer container) {
    }

    public void showOnMenuRight(AFNode newNode, AFNode parent, MergeContainer container) {
    }

    /**
     * Returning false here makes showOnTarget fall through to the fallback target or to a new
     * activity.
     */
    public boolean showOnTab(int index, ShowNodeContext context) {
        return false;
    }

    protected abstract void showNoContentError();

    public void registerForActivityResult(OnActivityResultHandler handler) {
        activityResultHandlers.add(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy is iterated so that a handler can register another handler during dispatch
        // without a ConcurrentModificationException.
        for (OnActivityResultHandler handler : new ArrayList<>(activityResultHandlers)) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to SystemHelper's static handler, not to the activity-result
        // handlers.
        SystemHelper.permissionRequestResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.setForeground(true);
        Application.beaconManagerForeground(this);
    }

    @Override
    protected void onPause() {
        // When another activity of the app opens, its onResume sets the flag again before this
        // activity's onStop reads it. The flag is therefore false in onStop only when the app left
        // the screen.
        Application.setForeground(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No other activity of the app came to the front: the app went to the background.
        if (!Application.isForeground()) {
            Application.beaconManagerBackground(this);
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each touch restarts the lock timer and reports activity to the service when it is bound.
        LockHelper.getInstance().resetTimer();
        if (backendService != null) {
            backendService.wasActive();
        }
    }

    @Override
    protected void onDestroy() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        // Without a bound service the activity map entry is not removed.
        if (backendService != null) {
            backendService.getActivityMap().removeActivity(activityId);
        }
        unbindService(connection);
        // When the last activity of the task is finishing, the whole app is closed.
        if (isFinishing() && isTaskRoot()) {
            Application.closeApp(this);
        }
        super.onDestroy();
    }

    public void accelerationSensorNeeded(AccelerationListener listener) {
        synchronized (accelerationListeners) {
            // The sensor is registered only for the first listener, at UI rate, and the same
            // listener added twice is kept once.
            if (accelerationListeners.isEmpty()) {
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }
            if (!accelerationListeners.contains(listener)) {
                accelerationListeners.add(listener);
            }
        }
    }

    public void deregisterAccelerationListener(AccelerationListener listener) {
        synchronized (accelerationListeners) {
            accelerationListeners.remove(listener);
            // The sensor is released when the last listener is removed, so it does not run without
            // anyone reading it.
            if (accelerationListeners.isEmpty()) {
                ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            }
        }
    }

    /**
     * Takes the current values of the chosen axes as their zero.
     */
    public void calibrateAcceleration(boolean x, boolean y, boolean z) {
        // Suppose x reads 0.3 and is calibrated: later readings of 0.3 report 0 and 0.5 reports
        // 0.2. Before the first sensor event the raw values are 0, so calibrating then sets the
        // zero to 0.
        boolean[] axes = {x, y, z};
        for (int i = 0; i < 3; i++) {
            if (axes[i]) {
                calibration[i] = acceleration[i];
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first three values, x, y and z, are kept.
        System.arraycopy(event.values, 0, acceleration, 0, 3);
        List<AccelerationListener> listeners;
        synchronized (accelerationListeners) {
            // Listeners are snapshotted so that one can deregister inside its callback.
            listeners = new ArrayList<>(accelerationListeners);
        }
        for (AccelerationListener listener : listeners) {
            listener.accelerationChanged(acceleration[0] - calibration[0], acceleration[1] - calibration[1], acceleration[2] - calibration[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
