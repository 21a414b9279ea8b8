/*
 * Holds the app-wide static state: the current activity, node and view, the backend service, the
 * analytics tracker, the configured orientation and ten intent-container slots. initBeforeRootNode
 * runs its setup once per process (connectivity, fonts, orientation, action registration).
 * initAfterRootNode then applies the root node's context settings to the backend service, push,
 * the cached-URL whitelist, beacons and the lock screen, and raises the one-shot appStart flag
 * that isAppStart consumes. The beacon service is driven only through intents whose action strings
 * are "start", "stop", "goBackground" and "goForeground", and the tracking methods do nothing
 * while tracking is disabled or no tracker exists.
 */
package de.syreren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.logger.Logger;

import de.syreren.database.ListManager;
import de.syreren.enums.AFOrientation;
import de.syreren.enums.AFViewType;
import de.syreren.events.actions.AddCalendarAction;
import de.syreren.events.actions.AddDataSourceAction;
import de.syreren.events.actions.AddUserSettingAction;
import de.syreren.events.actions.AskUserAction;
import de.syreren.events.actions.BackInHistoryAction;
import de.syreren.events.actions.CalibrateAccelerometer;
import de.syreren.events.actions.CallAction;
import de.syreren.events.actions.CheckForInactivityAction;
import de.syreren.events.actions.ClearCacheAction;
import de.syreren.events.actions.ClearCustomRootUrlAction;
import de.syreren.events.actions.ClearFormValueAction;
import de.syreren.events.actions.DecrementUserSetting;
import de.syreren.events.actions.DeleteUserSettingAction;
import de.syreren.events.actions.DisableTrackingAction;
import de.syreren.events.actions.EnableTrackingAction;
import de.syreren.events.actions.FacebookAction;
import de.syreren.events.actions.FilterChildrenAction;
import de.syreren.events.actions.FireEventAction;
import de.syreren.events.actions.IncrementUserSettingAction;
import de.syreren.events.actions.InvalidateCacheAction;
import de.syreren.events.actions.LayerAction;
import de.syreren.events.actions.LoadMoreAction;
import de.syreren.events.actions.LoginAction;
import de.syreren.events.actions.LoginFromWebViewAction;
import de.syreren.events.actions.MailToAction;
import de.syreren.events.actions.OpenBrowserAction;
import de.syreren.events.actions.PageViewNavigateAction;
import de.syreren.events.actions.PauseDataSourceAction;
import de.syreren.events.actions.PlayAudioAction;
import de.syreren.events.actions.PlayNotificationSoundAction;
import de.syreren.events.actions.RatingAction;
import de.syreren.events.actions.RegisterPushAction;
import de.syreren.events.actions.ReloadNodeAction;
import de.syreren.events.actions.RemoveDataSourceAction;
import de.syreren.events.actions.RemoveFromUserSetting;
import de.syreren.events.actions.RequestAction;
import de.syreren.events.actions.ResetFormAction;
import de.syreren.events.actions.RouteAction;
import de.syreren.events.actions.SendDataAction;
import de.syreren.events.actions.SendFormMailAction;
import de.syreren.events.actions.SendUserSettingsAction;
import de.syreren.events.actions.SetCustomRootUrlAction;
import de.syreren.events.actions.SetFormValueAction;
import de.syreren.events.actions.SetTablePollingStateAction;
import de.syreren.events.actions.SetValueToUserSettingAction;
import de.syreren.events.actions.ShareAction;
import de.syreren.events.actions.ShowLayoutAction;
import de.syreren.events.actions.ShowMessageAction;
import de.syreren.events.actions.ShowNodeAction;
import de.syreren.events.actions.ShowNodeWithPositionAction;
import de.syreren.events.actions.StartLocationTrackingAction;
import de.syreren.events.actions.StopAudioAction;
import de.syreren.events.actions.StopLocationTrackingAction;
import de.syreren.events.actions.SubmitFormAction;
import de.syreren.events.actions.SwitchStateAction;
import de.syreren.events.actions.SwitchTabAction;
import de.syreren.events.actions.TrackEventAction;
import de.syreren.events.actions.ValidateFormAction;
import de.syreren.tasks.PriorityAsyncTask;
import de.syreren.tasks.PushRegistrationTask;
import de.syreren.utils.AFBeaconManager;
import de.syreren.utils.Connectivity;
import de.syreren.utils.GCMManager;
import de.syreren.utils.IntentContainer;
import de.syreren.utils.LockHelper;
import de.syreren.utils.MergeContainer;
import de.syreren.utils.PlaybackManager;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.TypefaceManager;
import de.syreren.utils.context.ShowNodeContext;
import de.syreren.views.AFView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/**
 * Zentrale Daten/Handler
 */
public class Application
{

    /**
     * Read by trackScreenView and trackEvent before anything is sent; setupTracker overwrites it
     * from the shared preference "googleTrackingDisabled", and disableTracking sets it directly.
     */
    private static boolean trackerDisabled = false; // disable tracking?

    /**
     * Static service reference set only through setBackendService and read by closeApp and
     * getBackendService; initAfterRootNode uses its own local variable of the same name instead.
     */
    private static BackendService backendService;
    private static Tracker tracker;

    /**
     * Current activity, node and view, kept for static access by other classes; stopBeaconManager
     * resets mContext and mView to null, so the getters can return null after closeApp.
     */
    private static NodeActivity mContext = null;
    private static AFNode mNode = null;
    private static AFView mView = null;

    /**
     * Stays 1 until initBeforeRootNode replaces it with cores times four, e.g. 4 cores give 16.
     */
    private static int maxDegreeOfParallelism = 1;

    private static boolean hasExceptionHandler = false;
    /**
     * Fixed table of ten slots filled by putIntentContainer; a slot stays occupied until
     * clearContainer releases it.
     */
    private static IntentContainer[] containers = new IntentContainer[10];

    private static boolean isForeground = false;
    /**
     * One-shot flag raised at the end of initAfterRootNode and lowered again by the first
     * isAppStart call.
     */
    private static boolean appStart = false;
    /**
     * Guards initBeforeRootNode so the action registration and the rest of its setup run at most
     * once per process.
     */
    private static boolean initialized = false;
    private static boolean splashOnResume;
    /**
     * Taken from the root node in initAfterRootNode; initializePush registers nothing while it is
     * null or empty.
     */
    private static String pushUrl;

    /**
     * Null until initBeforeRootNode has run; after that it is the resource value or
     * AFOrientation.all.
     */
    private static AFOrientation orientation;

    /**
     * Returns the display size minus the status bar height
     *
     * @param activity
     * @return
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Activity activity)
    {
        Point size = new Point();

        // Uses the deprecated Display width and height, which is why the method suppresses
        // deprecation warnings.
        size.x = activity.getWindowManager().getDefaultDisplay().getWidth();
        size.y = activity.getWindowManager().getDefaultDisplay().getHeight();

        int sbh = SystemHelper.getStatusBarHeight(activity);
        // The height is reduced by the status bar, e.g. a 1080x1920 display with a 63 px bar gives
        // 1080x1857.
        size.y -= sbh;

        return size;
    }

    /**
     * Returns true, if current orientation is landscape
     *
     * @param ctx
     * @return
     */
    public static boolean isLandscape(Context ctx)
    {
        boolean landscape = false;
        // Any exception while reading the configuration is printed and the method answers false
        // (portrait).
        try
        {
            if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                landscape = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return landscape;
    }

    /**
     * Initialisiert Verbindungsstatus, Schriften und Orientierung
     * und registriert die Actions (nur beim ersten Aufruf)
     *
     * @param ctx
     */
    synchronized static void initBeforeRootNode(NodeActivity ctx)
    {
        try
        {
            // Loads and statically initialises the AsyncTask class on the calling thread; this
            // runs on every call, even after initialisation is done.
            Class.forName("android.os.AsyncTask");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        // Later calls skip all of this, so mContext is not updated here again; setActivity does
        // that.
        if (!initialized)
        {
            // Example: 8 cores give 32 as the value returned by getMaxDegreeOfParallelism.
            maxDegreeOfParallelism = SystemHelper.getNumCores() * 4;
            mContext = ctx;

            Connectivity.init(ctx);
            TypefaceManager.registerFonts(ctx);

            Logger.d("Application", "App running on " + SystemHelper.getNumCores() + " CPU cores.");

            // Exception handler hinzufügen, um Beacon Manager Thread zu stoppen bei einem FC
            if (isDebuggable(ctx) && !hasExceptionHandler)
            {
                // The handler is only installed when the app is signed with the debug certificate
                // (see isDebuggable), and hasExceptionHandler keeps it from being set twice.
                Thread.setDefaultUncaughtExceptionHandler(stopBeacons());
                hasExceptionHandler = true;
            }

            String orientationString = ctx.getString(R.string.orientation);
            // Default used when the resource string does not name an AFOrientation constant
            // exactly, e.g. a wrong case or a blank value.
            orientation = AFOrientation.all;

            try
            {
                // valueOf throws IllegalArgumentException for unknown names; this is caught below,
                // only logged, and the default stays in place.
                orientation = AFOrientation.valueOf(orientationString);
            }
            catch (IllegalArgumentException e)
            {
                Logger.e("Error during get orientation");
            }

            // ### ### Actions

            FacebookAction.init();
            // Each action class's init is called exactly once because of the initialized guard; a
            // new action type needs its own init call in this list to be registered.
            ShowNodeAction.init();
            BackInHistoryAction.init();
            ReloadNodeAction.init();
            DeleteUserSettingAction.init();
            SetValueToUserSettingAction.init();
            MailToAction.init();
            RouteAction.init();
            CallAction.init();
            LoadMoreAction.init();
            AddUserSettingAction.init();
            RemoveFromUserSetting.init();
            ClearCacheAction.init();
            OpenBrowserAction.init();
            SendFormMailAction.init();
            LoginAction.init();
            LoginFromWebViewAction.init();
            FireEventAction.init();
            SubmitFormAction.init();
            ShowMessageAction.init();
            AddCalendarAction.init();
            TrackEventAction.init();
            PlayNotificationSoundAction.init();
            SetCustomRootUrlAction.init();
            ClearCustomRootUrlAction.init();
            RegisterPushAction.init();
            SendDataAction.init();
            PageViewNavigateAction.init();
            ShareAction.init();
            EnableTrackingAction.init();
            DisableTrackingAction.init();
            RatingAction.init();
            AskUserAction.init();
            SetFormValueAction.init();
            ClearFormValueAction.init();
            IncrementUserSettingAction.init();
            DecrementUserSetting.init();
            SendUserSettingsAction.init();
            ShowNodeWithPositionAction.init();
            FilterChildrenAction.init();
            RequestAction.init();
            InvalidateCacheAction.init();
            StartLocationTrackingAction.init();
            StopLocationTrackingAction.init();
            SwitchTabAction.init();
            ValidateFormAction.init();
            PlayAudioAction.init();
            StopAudioAction.init();
            SetTablePollingStateAction.init();
            SwitchStateAction.init();
            ResetFormAction.init();
            LayerAction.init();
            ShowLayoutAction.init();
            AddDataSourceAction.init();
            RemoveDataSourceAction.init();
            PauseDataSourceAction.init();
            CalibrateAccelerometer.init();
            CheckForInactivityAction.init();

            // Set only after every step above has finished, so if any step throws, the next call
            // runs the whole setup again.
            initialized = true;
        }
    }


    /**
     * Setzt den Context der aktuellen Activity (for static access)
     *
     * @param ctx
     */
    public synchronized static void setActivity(NodeActivity ctx)
    {
        // Replaces the static activity reference on every call, unlike initBeforeRootNode, which
        // only sets it the first time.
        mContext = ctx;
    }

    /**
     * Setzt die aktuelle View (for static access)
     *
     * @param view
     */
    public synchronized static void setView(AFView view)
    {
        mView = view;
    }

    /**
     * Setzt die aktuelle Node (for static access)
     *
     * @param node
     */
    public synchronized static void setNode(AFNode node)
    {
        mNode = node;
    }

    /**
     * Übernimmt die Einstellungen des Root-Nodes: Base-URL, Update-Prüfung,
     * Cache-Größen, Push, Whitelist, Beacons und Lock-Screen.
     *
     * @param ctx
     * @param rootNode
     */
    public synchronized static void initAfterRootNode(final BaseActivity ctx, final AFNode rootNode)
    {
        // Stored before anything else so that initializePush, here or when called later from
        // elsewhere, sees the root node's push URL.
        pushUrl = rootNode.getExtras().getContext().getPushUrl();

        // The Runnable re-runs this whole method with the same arguments; it is passed to
        // ctx.getBackendService, and when the returned service is null the service-dependent steps
        // below are skipped.
        BackendService backendService = ctx.getBackendService(new Runnable()
        {
            @Override
            public void run()
            {
                initAfterRootNode(ctx, rootNode);
            }
        });

        String baseUrl = rootNode.getExtras().getContext().getBaseUrl();

        if (baseUrl != null)
        {
            // The base URL goes to the activity's SystemHelper even when no service is available;
            // a null base URL leaves the earlier value in place.
            ctx.getSystemHelper().setBaseUrl(baseUrl);
        }

        if (backendService != null)
        {
            if (baseUrl != null)
            {
                backendService.setBaseUrl(baseUrl);
            }

            ListManager listManager = backendService.getListManager();

            listManager.setUpdateUrl(rootNode.getExtras().getContext().getUpdateUrl());
            // A null interval from the root node falls back to 60.
            listManager.setUpdateInterval(SystemHelper.getNullable(rootNode.getExtras().getContext().getUpdateInterval(), 60));
            // Called only after the update URL and interval have been set, so the checks start
            // with the root node's values.
            listManager.startCheckingForUpdates();

            Integer jsonCacheSize = rootNode.getExtras().getContext().getJsonCacheSize();
            Integer webCacheSize  = rootNode.getExtras().getContext().getWebCacheSize();
            Integer imageCacheSize  = rootNode.getExtras().getContext().getImageCacheSize();

            // The three sizes may be null here; how null is handled is up to
            // DiskCache.setCacheSize.
            backendService.getDiskCache().setCacheSize(jsonCacheSize, webCacheSize, imageCacheSize);
        }


        // A null flag counts as false, so push is only set up when the root node enables it
        // explicitly.
        boolean enablePush = SystemHelper.getNullable(rootNode.getExtras().getContext().getEnablePush(), false);
        if (enablePush)
        {
            initializePush(ctx);
        }
        // Read later through isSplashOnResume.
        splashOnResume = rootNode.getExtras().getContext().getSplashOnResume();

        // Cached-URLs Whitelist setzen
        String wl = rootNode.getExtras().getContext().getCachedUrls();

        if (wl != null)
        {
            // The whitelist is only replaced when the root node defines one; otherwise the earlier
            // setting stays.
            SystemHelper.setUpWhiteList(wl);
        }

        // The beacon config is added to the service's BeaconStore by the Runnable below, either at
        // once or through ctx.getBackendService.
        final AFBeaconConfig beacons = rootNode.getExtras().getContext().getBeacon();
        Runnable addBeacons = new Runnable()
        {
            @Override
            public void run()
            {
                if (backendService != null)
                {
                    backendService.getBeaconStore().addBeacons(beacons);
                }
            }
        };

        if (backendService != null)
        {
            // When the service is already available the beacons are added synchronously on this
            // thread.
            addBeacons.run();
        }
        else
        {
            ctx.getBackendService(addBeacons);
        }

        // Start the Beacon manager service - always, even if there are no beacons defined.
        Intent beaconIntent = new Intent(ctx, AFBeaconManager.class);
        // Sends the same action string that the beacon service receives as "start";
        // stopBeaconManager sends "stop" the same way.
        beaconIntent.setAction("start");
        ctx.startService(beaconIntent);

        // Start the Lock Helper - always.
        LockHelper.getInstance().init(mContext, rootNode.getExtras().getContext().getLockScreenNodeUrl());
        // LockHelper is given mContext, the static activity, not the ctx argument; enableLock
        // follows init so the lock node URL is known before locking is switched on.
        LockHelper.getInstance().enableLock();

        // Lets the next isAppStart call report exactly one start for this root-node setup.
        appStart = true;
    }

    /**
     * Initializes the push registration
     *
     * @param ctx Activity
     */
    public static void initializePush(final BaseActivity ctx)
    {
        // Because pushUrl is only set in initAfterRootNode, calling this method before that
        // registers nothing.
        if (pushUrl != null && pushUrl.length() > 0)
        {
            String deviceModel = SystemHelper.getDeviceName();
            String deviceVersion = SystemHelper.getAndroidVersion();
            int appVersion = ctx.getSystemHelper().getAppVersion(ctx);

            String gcmSenderId = ctx.getResources().getString(R.string.gcm_sender_id);
            String uid = SystemHelper.getDeviceID(ctx);

            // Both the sender id resource and the push URL must be non-empty; a blank sender id
            // skips registration.
            if (!gcmSenderId.isEmpty() && !pushUrl.isEmpty())
            {

                GCMManager mGCMManager =
                        new GCMManager(
                                ctx, pushUrl, gcmSenderId,
                                ctx.getResources().getString(R.string.gcm_app_name),
                                String.valueOf(appVersion),
                                SystemHelper.getLanguage(ctx),
                                deviceModel, deviceVersion,
                                uid);

                // Registration runs as a PushRegistrationTask on PriorityAsyncTask's priority
                // pool, not on the calling thread.
                new PushRegistrationTask(mGCMManager).executeOnExecutor(PriorityAsyncTask.PRIORITY_THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Inits the tracker object for Google Analytics
     *
     * @param analyticsId         Tracking-ID für Google Analytics
     * @param trackUser           Wenn TRUE, wird die Geräte-ID als Benutzer-ID ("&uid") gesetzt
     * @param anonymizeTrackingIP Wenn TRUE, wird die IP-Adresse anonymisiert (setAnonymizeIp)
     */
    public static void setupTracker(String analyticsId, boolean trackUser, boolean anonymizeTrackingIP)
    {
        // Without an activity nothing changes: the old tracker and the old disabled flag both
        // stay.
        if (mContext != null)
        {
            // Re-reading the preference overrides any earlier disableTracking call made in this
            // process.
            trackerDisabled = SystemHelper.GetSharedPrefBoolean(mContext, "googleTrackingDisabled", false);

            // A null or empty id leaves tracker unset, so trackScreenView and trackEvent send
            // nothing.
            if (analyticsId != null && !analyticsId.isEmpty())
            {
                tracker = GoogleAnalytics.getInstance(mContext).newTracker(analyticsId);
                tracker.setAnonymizeIp(anonymizeTrackingIP);

                if (trackUser)
                {
                    // The "&uid" field puts the device ID on every later hit sent by this tracker.
                    tracker.set("&uid", SystemHelper.getDeviceID(mContext));
                }

                Logger.i("Google Analytics: Start tracker with ID: " + analyticsId);

            }
        }
    }

    public static void disableTracking(boolean disabled)
    {
        // Only changes the in-memory flag; nothing is written to the preference that setupTracker
        // reads.
        trackerDisabled = disabled;
    }

    /**
     * Trackt die View/Node
     *
     * @param node
     */
    public static void trackScreenView(AFNode node)
    {
        // A hit is only sent when tracking is enabled, a tracker exists and a node is given; any
        // failed check returns silently.
        if (!trackerDisabled)
        {
            if (tracker != null)
            {
                if (node != null)
                {
                    String screenName = node.getTrackingKey();

                    // The node title is used when no tracking key is set (AFNode keeps "" then).
                    if (screenName == null || screenName.isEmpty())
                    {
                        screenName = node.getTitle();
                    }

                    tracker.setScreenName(screenName);
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                    // Clearing the screen name after the send keeps it from being attached to
                    // later hits such as events.
                    tracker.setScreenName(null);

                    Logger.i("Google Analytics: Tracking screen view: " + screenName);
                }
            }
        }
    }

    /**
     * Trackt eine Event
     *
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public static void trackEvent(String category, String action, String label, long value)
    {
        if (!trackerDisabled)
        {
            if (tracker != null)
            {
                // All four event fields are passed unchanged; null labels or categories are left
                // to the analytics builder.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());

                Logger.i("Google Analytics: Tracking event: " + category + " : " + action + " : " + label);
            }
        }
    }

    /**
     * Zeigt eine Fehler-Seite an
     *
     * @param msg
     * @param allowBack
     */
    public static void showErrorPage(AFView callingView, String msg, boolean allowBack)
    {
        // Loads the error page template from the assets and fills in its two placeholder markers.
        String content = SystemHelper.readAssetFile(callingView.getContext(), "static/fehler.html");
        String allowed = String.valueOf(allowBack);

        content = content.replace("replaceWithErrorMessage", msg);
        // The placeholder becomes a script assignment, e.g. allowBack false yields "var
        // backAllowed=false;".
        content = content.replace("replaceWithBackAllowed", "var backAllowed=" + allowed + ";");

        // The page is shown from source with the asset path as its base URL, and its content
        // navbar is switched off.
        AFNode errorNode = new AFNode(AFViewType.webViewFromSource, content, "asset://static/fehler.html");
        errorNode.getStyle().setContentNavbarDisabled(true);

        // When the calling view has no activity the error page is not shown at all.
        if (callingView.getActivity() != null)
        {
            callingView.getActivity().showNode(
                    ShowNodeContext.builder()
                            .node(errorNode)
                            .parentNode(callingView.getNode())
                            .callback(callingView)
                            .container(new MergeContainer(new AFStyle(), new JSONObject()))
                            .build()
            );

            // The calling activity is finished right after the error node has been handed to
            // showNode.
            callingView.getActivity().finish();
        }
    }

    // ### ### ### HELFER

    public static NodeActivity getContext()
    {
        return mContext;
    }

    public static AFView getView()
    {
        return mView;
    }

    public static AFNode getNode()
    {
        return mNode;
    }

    public static int getMaxDegreeOfParallelism()
    {
        return maxDegreeOfParallelism;
    }

    public static int getMaxParallelPreloadTasks()
    {
        int numcores = SystemHelper.getNumCores();

        // When Connectivity.isConnected3G() is true the limit is twice the cores but at least 4 (1
        // core gives 4, 4 cores give 8); otherwise only one task.
        return Connectivity.isConnected3G() ? Math.max(4, numcores * 2) : 1;
    }

    public static int getMaxParallelImageTasks()
    {
        int numcores = SystemHelper.getNumCores();

        // When Connectivity.isConnected3G() is true there is one image task per core, otherwise
        // only one.
        return Connectivity.isConnected3G() ? numcores : 1;
    }

    // Exception handler, um Beacon Manager Thread zu stoppen bei einem FC
    private static Thread.UncaughtExceptionHandler stopBeacons()
    {
        // The handler logs the throwable, stops the beacon service through mContext and ends the
        // process with exit code 1.
        return new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                Logger.e("Uncaught error", e);
                stopBeaconManager(mContext);
                System.exit(1);
            }
        };
    }

    /**
     * Subject name compared with each signing certificate's subject in isDebuggable.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    private static boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        try
        {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Every signature is parsed as an X.509 certificate; the loop breaks on the first
            // match so a later certificate cannot reset the result to false.
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (Signature signature : signatures)
            {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        }
        catch (PackageManager.NameNotFoundException | CertificateException e)
        {
            //debuggable variable will remain false
        }

        // True only when some signing certificate's subject equals DEBUG_DN; a missing package or
        // an unparsable certificate gives false.
        return debuggable;
    }

    /**
     * Store an IntentContainer (with its intent) in a free static slot.
     * Returns the index used to store the container, or -1 if no slot is free.
     *
     * @param container the container to store
     * @return the container index
     */
    static int putIntentContainer(IntentContainer container)
    {
        int i = 0;

        // Linear search for the first free slot; e.g. with slots 0 to 2 taken, the container goes
        // into slot 3 and 3 is returned.
        for (; i < containers.length; i++)
        {
            if (containers[i] == null)
            {
                containers[i] = container;
                return i;
            }
        }

        // All ten slots are taken; getContainer(-1) then returns null.
        return -1;
    }

    /**
     * Returns the intent container with the specified container index.
     *
     * @param cn the container index
     * @return the intent container
     */
    public static IntentContainer getContainer(int cn)
    {
        // Out-of-range indexes, including the -1 from a full table, return null instead of
        // throwing.
        if (cn < 0 || cn >= containers.length)
        {
            return null;
        }

        return containers[cn];
    }

    /**
     * Deletes/releases the intent container with the given container index.
     *
     * @param cn the container index
     */
    static void clearContainer(int cn)
    {
        if (cn < 0 || cn >= containers.length)
        {
            // Out-of-range indexes are ignored, so clearing with -1 is harmless.
            return;
        }

        // Frees the slot for reuse by the next putIntentContainer.
        containers[cn] = null;
    }

    /**
     * Stopt den Beacon-Manager
     *
     * @param ctx Context
     */
    private static void stopBeaconManager(Context ctx)
    {
        Intent beaconIntent = new Intent(ctx, AFBeaconManager.class);
        beaconIntent.setAction("stop");
        // Sends the "stop" action to the beacon service.
        ctx.startService(beaconIntent);

        mView = null;
        // Both references are dropped, so getContext and getView return null until setActivity and
        // setView are called again.
        mContext = null;
    }

    /**
     * Inform the AFBeaconManager service, that the app goes to the background.
     *
     * @param ctx current context.
     */
    static void beaconManagerBackground(Context ctx)
    {
        Intent beaconIntent = new Intent(ctx, AFBeaconManager.class);
        beaconIntent.setAction("goBackground");
        // Sends the "goBackground" action to the beacon service.
        ctx.startService(beaconIntent);
    }

    /**
     * Inform the AFBeaconManager service, that the app comes to the foreground.
     *
     * @param ctx current context.
     */
    static void beaconManagerForeground(Context ctx)
    {
        Intent beaconIntent = new Intent(ctx, AFBeaconManager.class);
        beaconIntent.setAction("goForeground");
        // Sends the "goForeground" action to the beacon service.
        ctx.startService(beaconIntent);
    }

    /**
     * Returns, if the splash has to be processed in onResume
     *
     * @return showSplashAtResume
     */
    public static boolean isSplashOnResume()
    {
        return splashOnResume;
    }

    /**
     * sets the current activity state
     *
     * @param state
     */
    static void setForeground(boolean state)
    {
        // Only stores the flag; nothing else reacts to the change.
        isForeground = state;
    }

    /**
     * Returns, if the current activity in the foreground
     *
     * @return isForeground
     */
    public static boolean isForeground()
    {
        return isForeground;
    }

    /**
     * Returns, if application starts (only once per start, the flag is reset)
     *
     * @return isAppStart
     */
    static boolean isAppStart()
    {
        boolean started = false;

        if (appStart)
        {
            // Lowering the flag makes later calls return false until initAfterRootNode raises it
            // again.
            appStart = false;
            started = true;
        }
        return started;
    }

    /**
     * Close the database connection, stop
     * beaconManager, stop playing audio.
     */
    static void closeApp(Context ctx)
    {
        // The database is only closed when a service was registered through setBackendService.
        if (backendService != null)
        {
            backendService.getDatabase().closeConnection();
        }

        // This also clears mContext and mView, and then playback is stopped through
        // PlaybackManager.
        stopBeaconManager(ctx);
        PlaybackManager.stopAudio();
    }


    public static AFOrientation getOrientation()
    {
        return orientation;
    }

    public static void setBackendService(BackendService backendService)
    {
        // Sets the static field used by closeApp and getBackendService.
        Application.backendService = backendService;
    }

    public static BackendService getBackendService()
    {
        return backendService;
    }
}
