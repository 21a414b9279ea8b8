/*
 * Holds static and per-instance helpers for an Android app. Both constructors load a bundled
 * client certificate into a shared TLS context, install a process-wide cookie handler and cache
 * the device and app identity; the Activity constructor also measures the screen in pixels and dp.
 * Instance methods use that cached state to add query parameters to URLs (prepareUrl,
 * addGetParams, addParamsToUrl, which depends on the array-key suffixes that parseUrl adds), to
 * open HTTP connections with device headers, to scale font sizes and to test layout size
 * conditions. Static helpers cover one shared preference file, dotted-path JSON access, layered
 * JSON merging, URL allow-list matching, cache file naming, bitmap sampling, animations and
 * permission callback dispatch. The SSL context, allow-list, core count and permission callbacks
 * are static, so all instances share them and each constructor call replaces the SSL context.
 */
package de.syreren.utils;

import de.syreren.R;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ClientCertRequest;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SystemHelper {
    protected static final String TAG = SystemHelper.class.getName();
    public static final String SPLASH_URL = "afSplashScreenUrl";
    public static final String SPLASH_MIN = "afSplashScreenMinSeconds";

    /**
     * Filled by init from the first RSA alias in the bundled PKCS12 store; both stay null if
     * loading or extraction fails.
     */
    private X509Certificate[] certificateChain;
    private PrivateKey privateKey;
    /**
     * Answers a WebView client-certificate request with the key and chain that init extracted, and
     * cancels the request when either one is missing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void handleWebViewSslHandshake(ClientCertRequest request) {
        if (privateKey != null && certificateChain != null) {
            request.proceed(privateKey, certificateChain);
        } else {
            request.cancel();
        }
    }

    /**
     * Receives the permission names and grant results that permissionRequestResult passes for the
     * request code it was registered under; it is removed from the registry after that call.
     */
    public interface PermissionRequestCallback {
        void gotResult(String[] permissions, int[] results);
    }

    /**
     * Sent as the serverVersion query parameter by addGetParams.
     */
    private static final String SERVER_VERSION = "2";

    /**
     * Static, so each constructor call rebuilds it and connections from every instance use the
     * latest one; getUrlConnection reads it for each HTTPS connection. If SSLContext.getInstance
     * throws, the field keeps its earlier value, which is null before any init.
     */
    private static SSLContext mSslContext = null;

    /**
     * The four size fields start at -1 and only the Activity constructor sets them, with width
     * kept as the shorter side; after the Context constructor they stay -1, which the > 0 checks
     * in addGetParams treat as unknown.
     */
    private float deviceWidthDp = -1;
    private float deviceWidthPx = -1;
    private float deviceHeightDp = -1;
    private float deviceHeightPx = -1;
    /**
     * ANDROID_ID read in init, also stored under AF_SETTING_USERUID and sent as the uid parameter
     * and the X-MOS-APP-UID header.
     */
    private String deviceId = null;
    /**
     * Set from R.string.type; addGetParams leaves it out when it is empty or "undefined".
     */
    private String mDeviceType = "";
    /**
     * Prefix that prepareUrl puts in front of URLs not starting with http; null means no prefix.
     */
    private String baseUrl = null;
    /**
     * Both flags are overwritten in init from boolean resources; they control prepareUrl's query
     * parameters and getUrlConnection's headers.
     */
    private boolean addGetParams = true;
    private boolean addHeaderFields = true;
    /**
     * Package name, filled as a side effect of getAppVersionName.
     */
    private String mAppName;
    /**
     * 160 times the display density, set only by the Activity constructor, e.g. density 2.75 gives
     * 440; otherwise it stays 0.
     */
    private double deviceDpi;
    /**
     * Lazily cached by getAppVersion and getAppVersionName.
     */
    private Integer mAppVersion;
    private String mAppVersionName;

    private static List<String> whiteList = Arrays.asList(("af://.*" +
            "::http://[^/?#@\\\\]*\\.vendor-one\\.example(:[0-9]+)?([/?#].*)?::https://[^/?#@\\\\]*\\.vendor-one\\.example(:[0-9]+)?([/?#].*)?" +
            "::http://[^/?#@\\\\]*\\.vendor-two\\.example(:[0-9]+)?([/?#].*)?::https://[^/?#@\\\\]*\\.vendor-two\\.example(:[0-9]+)?([/?#].*)?" +
            "::http://[^/?#@\\\\]*\\.vendor-three\\.example(:[0-9]+)?([/?#].*)?::https://[^/?#@\\\\]*\\.vendor-three\\.example(:[0-9]+)?([/?#].*)?" +
            "::http://www\\.vendor-four\\.example(:[0-9]+)?([/?#].*)?::https://www\\.vendor-four\\.example(:[0-9]+)?([/?#].*)?").split("::"));

    /**
     * Cache for getNumCores; 0 means not computed yet.
     */
    private static int numCores = 0;

    /**
     * Runs init first, then reads the default display and normalises it to portrait so width is
     * the shorter side, e.g. 2400 x 1080 px becomes width 1080 and height 2400; at density 2.75
     * that is about 392.7 x 872.7 dp.
     */
    public SystemHelper(Activity activity) {
        init(activity);

        Display display = (activity.getWindowManager()).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float density  = activity.getResources().getDisplayMetrics().density;

        deviceWidthPx = outMetrics.widthPixels;
        deviceHeightPx = outMetrics.heightPixels;
        // Swapping keeps the stored width as the shorter side whatever the rotation at
        // construction, which checkSizeCondition relies on when it swaps again for landscape.
        if (deviceWidthPx > deviceHeightPx) {
            float h = deviceWidthPx;
            deviceWidthPx = deviceHeightPx;
            deviceHeightPx = h;
        }

        deviceWidthDp = deviceWidthPx / density;
        deviceHeightDp = deviceHeightPx / density;
        deviceDpi = 160.0 * density;
    }

    /**
     * Skips the display measurement, so the size fields stay -1 and deviceDpi 0; toScaledPx then
     * gives negative values and addGetParams leaves out width and af_screen.
     */
    public SystemHelper(Context context) {
        init(context);
    }

    /**
     * Loads the bundled PKCS12 client certificate, builds the static TLS context from its key
     * managers and the platform default trust managers, sets the default CookieHandler and caches
     * the device ID, app version, app name and resource flags. If the certificate fails to load
     * before the key managers are built, the error is logged, keyManagers stays null and the TLS
     * context is still built, just without a client certificate.
     */
    private void init(Context context) {
        KeyManager[] keyManagers = null;
        try {
            // The same resource string is the password for both the key store and its key entries.
            String certificateKey = context.getResources().getString(R.string.certificate_key);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream keyStoreFile = context.getAssets().open("static/certificate.p12");
            try {
                keyStore.load(keyStoreFile, certificateKey.toCharArray());
            } finally {
                keyStoreFile.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, certificateKey.toCharArray());
            keyManagers = kmf.getKeyManagers();
            // Extracting the key for WebView use is best effort: any failure here leaves
            // privateKey and certificateChain null but keeps keyManagers for the TLS context.
            try {
                if (keyManagers.length > 0 && keyManagers[0] instanceof X509KeyManager) {
                    X509KeyManager x509KeyManager = (X509KeyManager) keyManagers[0];
                    // Only the first RSA client alias is used, so a store with several entries
                    // gives WebView just that one.
                    String[] aliases = x509KeyManager.getClientAliases("RSA", null);
                    if (aliases != null && aliases.length > 0) {
                        privateKey = x509KeyManager.getPrivateKey(aliases[0]);
                        certificateChain = x509KeyManager.getCertificateChain(aliases[0]);
                    }
                }
            } catch (Exception e) {
            }
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e) {
            Logger.e(e, "Could not load client certificate.");
        }

        try {
            mSslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted
            // certificate authorities.
            tmf.init((KeyStore) null);
            mSslContext.init(keyManagers, tmf.getTrustManagers(), new SecureRandom());
        } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException e) {
            Logger.e(e, "Error during initialization of SSL context");
        }

        // Sets the process-wide default, so cookies for every HttpURLConnection in the app go
        // through the CookieStore singleton.
        CookieHandler.setDefault(CookieStore.getInstance());

        // The device ID is written to preferences on every construction.
        deviceId = getDeviceID(context);
        PutSharedPref(context, "AF_SETTING_USERUID", deviceId);
        // Called for their side effects: they fill mAppVersion, mAppVersionName and mAppName, and
        // throw RuntimeException if the package info cannot be read.
        getAppVersion(context);
        getAppVersionName(context);

        mDeviceType = context.getResources().getString(R.string.type);

        addGetParams = context.getResources().getBoolean(R.bool.addGetParams);
        addHeaderFields = context.getResources().getBoolean(R.bool.addHeaderFields);
    }

    public static String getString(Context ctx, int id) {
        return ctx.getResources().getString(id);
    }

    /**
     * Accepts 0x or # prefixes and turns 8-digit RRGGBBAA into Android's AARRGGBB by moving the
     * last two digits to the front, e.g. 0xFF000080 becomes #FF000080 and then #80FF0000, red at
     * half alpha. A null, empty or unparsable color uses the fallback, handled the same way, and a
     * bad or null fallback gives white.
     */
    public static int parseColor(String color, String fallback) {
        if (color != null && !color.isEmpty()) {
            color = color.replace("0x", "#");
            if (color.length() == 9) {
                color = "#" + color.substring(7, 9) + color.substring(1, 7);
            }
            try {
                return Color.parseColor(color.replace("0x", "#"));
            } catch (Exception e) {
                Logger.w("Invalid color: " + color);
            }
        }

        try {
            fallback = fallback.replace("0x", "#");
            if (fallback.length() == 9) {
                fallback = "#" + fallback.substring(7, 9) + fallback.substring(1, 7);
            }
            return Color.parseColor(fallback.replace("0x", "#"));
        } catch (Exception e) {
            Logger.e("Invalid fallback color.", e);
            return Color.WHITE;
        }
    }

    public static Intent getOpenFacebookIntent(Context context, String profileId) {
        Intent intent;
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + profileId));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + profileId));
        }
        return intent;
    }

    /**
     * Looks up the platform's status_bar_height dimen by name; returns 0 for a null context or
     * when getIdentifier finds nothing and returns 0.
     */
    public static int getStatusBarHeight(Context ctx) {
        int result = 0;
        if (ctx != null) {
            int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = ctx.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Divides by densityDpi / 160, e.g. 420 px at 420 dpi (factor 2.625) gives 160 dp; returns 0
     * for a null context.
     */
    public static float PxToDp(Context c, float px) {
        if (c == null) return 0;
        Resources r = c.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * applyDimension multiplies by the display density, e.g. 10 dp at density 2.75 gives 27.5 px;
     * returns 0 for a null context.
     */
    public static float DpToPx(Context c, float dp) {
        if (c == null) return 0;
        Resources r = c.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * The value is converted as typographic points, 1/72 inch each, through the display's xdpi;
     * returns 0 for a null context.
     */
    public static float PtToPx(Context c, float dp) {
        if (c == null) return 0;
        Resources r = c.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, dp, metrics);
    }

    /**
     * Scales a size given for a 640-px-wide reference screen to this device's width, e.g. 16 on a
     * 1080-px-wide screen gives 16 / 640 * 1080 = 27 px.
     */
    public double toScaledPx(double px) {
        return (px / 640.0) * this.deviceWidthPx;
    }

    public float getDeviceWidthPx() {
        return this.deviceWidthPx;
    }

    /**
     * 80% of the shorter screen side in pixels, e.g. 1080 gives 864; the comparison repeats the
     * constructor's portrait normalisation.
     */
    public int getMenuWidth() {
        int w = (int) deviceWidthPx;
        if (deviceHeightPx < deviceWidthPx) {
            w = (int) deviceHeightPx;
        }
        return (int) (w * 0.8);
    }

    public static float DpToPx(Context c, double dp) {
        return DpToPx(c, (float) dp);
    }

    /**
     * Truncates toward zero, e.g. 10 dp at density 2.75 is 27.5 px and returns 27.
     */
    public static int DpToPx(Context c, int dp) {
        return (int) DpToPx(c, (float) dp);
    }

    /**
     * Picks the value for the current orientation when it is non-null, else def; e.g. in landscape
     * with a null landscape value it returns def even if portrait is set.
     */
    public static <T> T bestMatch(T def, T portrait, T landscape, boolean mIsLandscape) {
        T b = def;
        if (mIsLandscape && landscape != null) {
            b = landscape;
        } else if (!mIsLandscape && portrait != null) {
            b = portrait;
        }
        return b;
    }

    // getValue
    public static int getValue(Integer input) {
        return input == null ? 0 : input;
    }

    public static double getValue(Double input) {
        return input == null ? 0 : input;
    }

    /**
     * Maps a Boolean to 1 or 0, counting null as false.
     */
    public static int getValue(Boolean input) {
        return (input != null && input) ? 1 : 0;
    }

    /**
     * Epoch milliseconds, or 0 for null.
     */
    public static long getValue(Date input) {
        return input == null ? 0L : input.getTime();
    }

    /**
     * Overload resolution happens at compile time, so this generic version is chosen whenever the
     * static type is not Integer, Double, Boolean or Date, and it returns the argument unchanged.
     */
    public static <T> T getValue(T obj) {
        return obj;
    }

    // getNullable
    public static <T> T getNullable(T input, T fallback) {
        return input != null ? input : fallback;
    }

    /**
     * Returns the fallback when the key is absent or reading it fails. A JSON null is stored as
     * JSONObject.NULL, which is not Java null, so it is returned instead of the fallback; the cast
     * to T is unchecked, so a value of another type only fails with ClassCastException where the
     * caller uses it.
     */
    public static <T> T getNullableOfJSON(JSONObject input, String key, T fallback) {
        Object result = fallback;
        if (input.has(key)) {
            try {
                Object mightResult = input.get(key);
                if (mightResult != null) {
                    result = (T) mightResult;
                }
            } catch (Exception e) {
            }
        }
        return (T) result;
    }

    // SharedPref
    public static void PutSharedPref(Context ctx, String key, String value) {
        // All preference helpers use the private file named by R.string.pref_name; apply() writes
        // to disk in the background, while reads in this process see the new value at once.
        SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                ctx.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void PutSharedPrefLong(Context ctx, String key, long value) {
        SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                ctx.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void PutSharedPrefFloat(Context ctx, String key, float value) {
        SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                ctx.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Stores the value the same way as PutSharedPrefLong, so GetSharedPrefLong reads it back.
     */
    public static void PutSharedPrefParceble(Context ctx, String key, long value) {
        SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                ctx.getResources().getString(R.string.pref_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue for a null context or a missing key; getString throws
     * ClassCastException if the key holds a non-string value.
     */
    public static String GetSharedPrefString(Context ctx, String key, String defaultValue) {
        if (ctx != null) {
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                    ctx.getResources().getString(R.string.pref_name),
                    Context.MODE_PRIVATE);
            return mySharedPreferences.getString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Booleans are kept as strings: "1" or "true" in any case count as true, anything else as
     * false. When the key is missing the default's text decides, e.g. default true gives "true"
     * and so true; a null default throws NullPointerException.
     */
    public static Boolean GetSharedPrefBoolean(Context ctx, String key, Boolean defaultValue) {
        String res = GetSharedPrefString(ctx, key, defaultValue.toString());
        return (res.equals("1") || res.equalsIgnoreCase("true"));
    }

    /**
     * Reads values written by PutSharedPrefLong or PutSharedPrefParceble; returns defaultValue for
     * a null context or a missing key.
     */
    public static long GetSharedPrefLong(Context ctx, String key, long defaultValue) {
        if (ctx != null) {
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                    ctx.getResources().getString(R.string.pref_name),
                    Context.MODE_PRIVATE);
            return mySharedPreferences.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static float GetSharedPrefFloat(Context ctx, String key, float defaultValue) {
        if (ctx != null) {
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                    ctx.getResources().getString(R.string.pref_name),
                    Context.MODE_PRIVATE);
            return mySharedPreferences.getFloat(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Does nothing for a null context.
     */
    public static void RemoveSharedPref(Context ctx, String key) {
        if (ctx != null) {
            SharedPreferences mySharedPreferences = ctx.getSharedPreferences(
                    ctx.getResources().getString(R.string.pref_name),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor prefs = mySharedPreferences.edit();
            prefs.remove(key);
            prefs.apply();
        }
    }

    // parseUrl
    public static Map<String, String> parseUrl(String url) {
        // Splits the text after the first ? on &, decodes each key and value as UTF-8 and maps a
        // key without = to an empty value; a later duplicate key overwrites an earlier one unless
        // it ends in []. E.g. a?x=1&p[]=a&p[]=b gives x=1, p[]1=a and p[]2=b, the suffix being the
        // pair's position, which addParamsToUrl strips again.
        Map<String, String> p = new HashMap<>();
        if (url != null && url.contains("?")) {
            String[] s = url.substring(url.indexOf("?") + 1).split("&");
            for (int i = 0; i < s.length; i++) {
                String[] sp = s[i].split("=", 2);
                if (sp.length > 0) {
                    // Keep repeated array keys apart: part[] -> part[]0, part[]1 etc.
                    if (sp[0].endsWith("[]")) {
                        sp[0] += i;
                    }
                    try {
                        p.put(URLDecoder.decode(sp[0], "UTF-8"),
                                sp.length == 2 ? URLDecoder.decode(sp[1], "UTF-8") : "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return p;
    }

    /**
     * Reads the asset line by line and rejoins with \n, so CRLF endings become LF and every line,
     * the last included, ends with \n; returns an empty string if opening or reading fails.
     */
    public static String readAssetFile(Context context, String filename) {
        String ret = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            ret = sb.toString();
        } catch (IOException e) {
            Logger.d("Error while reading asset file '" + filename + "'");
        }
        return ret;
    }

    // getDisplaySize
    public static Point getDisplaySize(Context ctx) {
        // The deprecated Display width and height follow the current rotation, unlike the
        // constructor's portrait-normalised fields.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point result = new Point();
        result.x = display.getWidth();
        result.y = display.getHeight();
        return result;
    }

    // getAppVersion
    public int getAppVersion(Context ctx) {
        // Reads versionCode once and caches it. On failure mAppVersion is already 0 when
        // RuntimeException is thrown, so later calls return 0 instead of trying again.
        if (mAppVersion == null) {
            mAppVersion = 0;
            try {
                mAppVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
        return mAppVersion;
    }

    // getAppVersionName
    String getAppVersionName(Context ctx) {
        // Caches versionName and also sets mAppName. On failure the cached name is already "" and
        // later calls return it without retrying; a null versionName leaves the field null, so the
        // next call reads it again.
        if (mAppVersionName == null) {
            mAppVersionName = "";
            try {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                mAppVersionName = packageInfo.versionName;
                mAppName = packageInfo.packageName;
            } catch (Exception e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
        return mAppVersionName;
    }

    /**
     * Reads the package name on every call, without the caching that getAppVersion and
     * getAppVersionName use.
     */
    static String getAppIdentifier(Context ctx) {
        String result;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            result = packageInfo.packageName;
        } catch (Exception e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
        return result;
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Avoids naming the maker twice when the model already starts with it, a case-sensitive check:
     * maker "maker" with model "M1" gives "Maker M1", and model "maker M1" gives "Maker M1" as
     * well.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    static String getBuildNumber() {
        return Build.FINGERPRINT;
    }

    double getDpi() {
        return this.deviceDpi;
    }

    public double getHeightPx() {
        return this.deviceHeightPx;
    }


    /**
     * These return dp sizes, not pixels, and -1 after the Context constructor.
     */
    public double getHeight() {
        return this.deviceHeightDp;
    }

    public double getWidth() {
        return this.deviceWidthDp;
    }

    public String getId() {
        return this.deviceId;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty gives an empty
     * string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * From Android N the first entry of the configuration's locale list is used, with the JVM
     * default locale if the list is empty; older versions read the single deprecated locale field.
     * The result is a language code without region, such as "de".
     */
    public static String getLanguage(Context ctx) {
        String language;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = ctx.getResources().getConfiguration().getLocales();
            if (locales.size() > 0) {
                language = locales.get(0).getLanguage();
            } else {
                language = Locale.getDefault().getLanguage();
            }
        } else {
            language = ctx.getResources().getConfiguration().locale.getLanguage();
        }
        return language;
    }

    /**
     * Null or 0 becomes 15 before delegating; the Double overload repeats that defaulting.
     */
    public void setFontSize(TextView textView, Integer size) {
        this.setFontSize(textView, Double.valueOf(size == null || size == 0 ? 15 : size));
    }

    /**
     * Treats the size as given for the 640-px reference width and sets it in raw pixels, which the
     * user's font scale does not affect; e.g. 15 on a 1080-px-wide screen becomes 25.3125 px.
     */
    public void setFontSize(TextView textView, Double size) {
        if (textView != null) {
            try {
                if (size == null || size == 0d) {
                    size = 15d;
                }
                float resultingSize = (float) this.toScaledPx(size);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultingSize);
            } catch (Exception e) {
                Logger.e(e, "SystemHelper", "Failed to set font size: " + size);
            }
        }
    }

    /**
     * Uses the largest binary unit the value reaches and rounds to a whole number, e.g. 1,572,864
     * bytes is 1.5 MB and prints "2 MB", while 1023 prints "1023 B".
     */
    public static String getFriendlySize(long bytes) {
        if (bytes >= 1024 * 1024 * 1024) {
            return Math.round(bytes / (1024 * 1024 * 1024.0)) + " GB";
        } else if (bytes >= (1024 * 1024)) {
            return Math.round(bytes / (1024 * 1024.0)) + " MB";
        } else if (bytes >= (1024)) {
            return Math.round(bytes / (1024.0)) + " KB";
        } else {
            return bytes + " B";
        }
    }

    /**
     * getResponse passes the total number of bytes read so far, not the size of the latest chunk.
     */
    public interface ProgressCallback {
        void byteRead(int read);
    }

    // -- safeUrl --
    public static String getSafeUrl(String url) {
        // Turns a URL into a cache file name: removes every "/json/", replaces each
        // non-alphanumeric character with _, then takes the MD5 of that text as 32 lowercase hex
        // digits. Because the digest covers the mangled text, URLs that differ only in
        // punctuation, such as a-b and a.b, get the same name. Null gives "", and without MD5 the
        // underscored text is returned.
        String safeUrl = "";
        if (url == null) {
            return safeUrl;
        }

        safeUrl = url.replace("/json/", "").replaceAll("[^A-Za-z0-9]", "_");
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] buffer = safeUrl.getBytes();
            md.update(buffer);
            byte[] digest = md.digest();

            StringBuilder hexStr = new StringBuilder();
            for (byte aDigest : digest) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair,
                // e.g. byte 0x0a gives "10a" and then "0a".
                hexStr.append(Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1));
            }
            safeUrl = hexStr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return safeUrl;
    }

    // -- file --
    public static File getCacheFile(Context ctx, String safeUrl, String type) {
        // The type subfolder of the cache dir is used only if it already exists as a directory;
        // otherwise the file sits straight in the cache dir. This method never creates the folder.
        File cache = ctx.getCacheDir();
        File f;

        if (type != null) {
            File dir = new File(cache, type);
            if (dir.exists() && dir.isDirectory()) {
                f = new File(dir, safeUrl);
                return f;
            }
        }

        f = new File(cache, safeUrl);
        return f;
    }

    /**
     * Recurses depth-first so each subfolder is empty before it is deleted; the folder passed in
     * is kept and failed deletes are ignored. listFiles returns null for a non-directory or an I/O
     * error, which is treated as empty.
     */
    public static void deleteFolderContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    deleteFolderContents(f);
                    f.delete();
                }
            }
        }
    }

    // -- string --
    public static String[] getLocalNodes(Context ctx, String parentUrl, String key) {
        String[] arr = new String[]{};
        String list = GetSharedPrefString(ctx, key, null);
        if (list != null) {
            ArrayList<String> res = new ArrayList<>();
            // Try deserializing the list
            Object o = deserializeFromString(list);
            if (o instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<Object> sl = (ArrayList<Object>) o;
                // Non-string items are skipped, so the result array counts only strings.
                for (Object s : sl) {
                    if (s instanceof String) {
                        res.add((String) s);
                    }
                }
            } else {
                // Fall back to comma separated format
                String[] values = list.split(", ");
                Collections.addAll(res, values);
            }
            arr = new String[res.size()];

            int index = 0;
            for (String s : res) {
                if (!s.startsWith("http")) {
                    // parentUrl must contain a / whenever an entry is relative; otherwise
                    // lastIndexOf gives -1 and substring throws.
                    String base = parentUrl.substring(0, parentUrl.lastIndexOf("/"));
                    s = base + s;
                }
                arr[index] = s;
                index++;
            }
        }
        return arr;
    }

    /**
     * Builds a var statement holding a JavaScript array of single-quoted strings and skips empty
     * entries, e.g. name n with {"a", "", "it's"} gives var n = ['a', 'it\'s'];.
     */
    public static String toJavaScriptInjection(String name, String[] list) {
        StringBuilder js = new StringBuilder();
        js.append("var ").append(name).append(" = [");
        for (int i = 0; i < list.length; i++) {
            if (list[i].isEmpty()) {
                continue;
            }
            // A comma goes in only when the last character is not the opening bracket, so skipped
            // leading entries leave no stray comma.
            if (js.charAt(js.length() - 1) != '[') {
                js.append(", ");
            }
            // Escape the value so it stays inside the JavaScript string literal
            js.append("'").append(list[i].replace("\\", "\\\\").replace("'", "\\'")).append("'");
        }
        js.append("];");
        return js.toString();
    }

    /**
     * Sizes use Locale.ENGLISH so the decimal separator is always a dot, e.g. 1080 becomes
     * 1080.000000. The language comes from the AF_SETTING_LANGUAGE preference, with the system
     * language as default. This must run before the connection connects, since HttpURLConnection
     * rejects request properties afterwards.
     */
    private void addHeaderFields(Context ctx, HttpURLConnection urlConnection) {
        urlConnection.setRequestProperty("X-MOS-DEVICE-OS", "android");
        urlConnection.setRequestProperty("X-MOS-DEVICE-OS-VERSION", SystemHelper.getAndroidVersion());
        urlConnection.setRequestProperty("X-MOS-DEVICE-WIDTH", String.format(Locale.ENGLISH, "%f", this.deviceWidthPx));
        urlConnection.setRequestProperty("X-MOS-DEVICE-HEIGHT", String.format(Locale.ENGLISH, "%f", this.deviceHeightPx));
        urlConnection.setRequestProperty("X-MOS-DEVICE-DPI", String.format(Locale.ENGLISH, "%f", this.deviceDpi));
        urlConnection.setRequestProperty("X-MOS-DEVICE-NAME", this.mDeviceType);
        urlConnection.setRequestProperty("X-MOS-DEVICE-LANGUAGE",
                GetSharedPrefString(ctx, "AF_SETTING_LANGUAGE", Locale.getDefault().getLanguage()));
        urlConnection.setRequestProperty("X-MOS-APP-NAME", this.mAppName);
        urlConnection.setRequestProperty("X-MOS-APP-VERSION", this.mAppVersionName);
        urlConnection.setRequestProperty("X-MOS-APP-UID", this.deviceId);
        urlConnection.setRequestProperty("X-MOS-NETWORK-QUALITY", Connectivity.getConnection());
    }

    /**
     * Returns null for null or non-http(s) URLs or when opening fails. The connection is
     * configured but not connected, with 30-second connect and read timeouts. HTTPS connections
     * take their socket factory from the static mSslContext, so a constructor must have run init
     * before the first HTTPS call.
     */
    public HttpURLConnection getUrlConnection(String url, Context ctx, boolean addMosHeaders) {
        HttpURLConnection urlConnection = null;
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            try {
                URL requestedUrl = new URL(url);
                urlConnection = (HttpURLConnection) requestedUrl.openConnection();
                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(mSslContext.getSocketFactory());
                }
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setInstanceFollowRedirects(true);
                if (this.addHeaderFields && addMosHeaders) {
                    this.addHeaderFields(ctx, urlConnection);
                }
            } catch (IOException e) {
                Logger.e(e, "Error getting a URL connection");
                urlConnection = null;
            }
        }
        return urlConnection;
    }

    /**
     * Reads the whole body into memory in 16 KiB chunks and reports the running total after each
     * chunk. Any IOException gives null, including HTTP error statuses, for which getInputStream
     * throws.
     */
    public static byte[] getResponse(HttpURLConnection urlConnection, ProgressCallback progressCallback) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream response = urlConnection.getInputStream();
            byte[] data = new byte[1024 * 16];
            int nRead;
            while ((nRead = response.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);

                if (progressCallback != null) {
                    progressCallback.byteRead(buffer.size());
                }
            }
            buffer.flush();
            bytes = buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * For content URIs it queries the MediaStore DATA column and returns the first row's value, or
     * the URI path when the query gives no cursor; file URIs return their path and other schemes
     * "". Any exception, such as a missing column or an empty cursor, is printed and gives "".
     */
    public static String getRealPathFromURI(Context context,
                                            Uri contentUri) {
        Cursor cursor = null;
        try {
            if ("content".equalsIgnoreCase(contentUri.getScheme())) {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, proj,

                        null, null, null);

                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(column_index);
                }
                return contentUri.getPath();
            } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
                return contentUri.getPath();
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();

            }
        }
        return "";
    }

    /**
     * Alpha channel from 0 to 255 as a float, not a 0-to-1 fraction.
     */
    public static float ColorToAlpha(int color) {
        return Color.alpha(color);
    }

    /**
     * Hue in degrees, from 0 up to but not including 360.
     */
    public static float ColorToColorWheel(int color) {
        float[] h = new float[3];
        Color.colorToHSV(color, h);
        return h[0];
    }

    static String getDomainOfUrl(String originUrl) {
        String url = originUrl;
        if (url.startsWith("http") && url.contains("//")) {
            url = url.substring(url.indexOf("//") + 2);
        }
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf("/"));
        }
        return url;
    }

    /**
     * Parses a Cookie header style string split on "; "; parts that do not split into exactly two
     * pieces on = are dropped, so a=b=c and flags without a value are skipped.
     */
    static List<HttpCookie> getCookiesFromString(String cookies) {
        List<HttpCookie> cookieList = new ArrayList<>();
        String[] cookieStrings = cookies.split("; ");
        for (String cookieString : cookieStrings) {
            String[] cookieValues = cookieString.split("=");
            if (cookieValues.length == 2) {
                cookieList.add(new HttpCookie(cookieValues[0], cookieValues[1]));
            }
        }
        return cookieList;
    }

    /**
     * Counts cpuN entries under /sys/devices/system/cpu once and caches the count. If listing
     * fails, listFiles returns null, .length throws and the count becomes 1; a count of 0 is not
     * cached, so the scan runs again next time.
     */
    public static int getNumCores() {
        if (numCores == 0) {
            try {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                });
                numCores = files.length;

            } catch (Exception e) {
                numCores = 1;
            }
        }

        return numCores;
    }

    /**
     * ANDROID_ID from secure settings; since Android 8 this value is scoped per app signing key
     * and user.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceID(Context ctx) {
        return Settings.Secure.getString(
                ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds the standard parameters and merges them through addParamsToUrl, where they replace
     * existing parameters with the same name. af_quality=sd is added only when
     * Connectivity.isConnected is true and both isConnectedWifi and isConnected4G are false.
     */
    private String addGetParams(Context ctx, String url) {
        Map<String, String> params = new HashMap<>();

        params.put("os", "android");
        params.put("serverVersion", SERVER_VERSION);
        if (this.mAppVersionName != null) {
            params.put("client", this.mAppVersionName);
        }
        if (this.deviceId != null) {
            params.put("uid", this.deviceId);
        }
        if (this.deviceWidthDp > 0) {
            // The dp width is truncated, e.g. 392.7 becomes "392".
            params.put("width", "" + (int) this.deviceWidthDp);
        }
        String lang = GetSharedPrefString(ctx, "AF_SETTING_LANGUAGE", Locale.getDefault().getLanguage());
        params.put("language", lang);
        if (this.deviceWidthPx > 0) {
            // Above 1080 px the screen is large and at 512 px or less small; between those, or
            // with an unknown width, af_screen is left out, e.g. 720 px adds nothing and 1440 px
            // adds large.
            if (this.deviceWidthPx > 1080) {
                params.put("af_screen", "large");
            } else if (this.deviceWidthPx <= 512) {
                params.put("af_screen", "small");
            }
        }
        if (!this.mDeviceType.isEmpty() && !this.mDeviceType.equals("undefined")) {
            params.put("af_device", this.mDeviceType);
        }
        if(Connectivity.isConnected() && !Connectivity.isConnectedWifi() && !Connectivity.isConnected4G()){
            params.put("af_quality", "sd");
        }
        return SystemHelper.addParamsToUrl(url, params);
    }

    public String prepareUrl(Context ctx, String originUrl) {
        String url = originUrl;
        if (url == null) {
            return null;
        } else if (url.startsWith("file://")) {
            return url;
        }
        if (this.baseUrl != null && !url.startsWith("http")) {
            url = this.baseUrl + url;
        }
        if (this.addGetParams) {
            url = addGetParams(ctx, url);
        }
        return url;
    }

    /**
     * Rebuilds the URL from the part before ? plus the union of existing and new parameters, new
     * ones winning, with keys sorted and values URL-encoded so spaces become +. Keys are not
     * re-encoded. E.g. u?b=2&a=1 with c set to "x y" gives u?a=1&b=2&c=x+y; a null url gives "".
     */
    public static String addParamsToUrl(String url, Map<String, String> newParams) {
        if (url == null) {
            return "";
        }
        StringBuilder urlWithParams = new StringBuilder();
        Map<String, String> params = SystemHelper.parseUrl(url);
        if (url.contains("?")) {
            urlWithParams.append(url.substring(0, url.indexOf("?")));
        } else {
            urlWithParams.append(url);
        }

        for (Map.Entry<String, String> e : newParams.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        // Sort parameters by key
        List<String> sortedKeys = new ArrayList<>(params.keySet());
        Collections.sort(sortedKeys);

        boolean first = true;
        for (String key : sortedKeys) {
            try {
                String value = URLEncoder.encode(params.get(key), "UTF-8");
                // Strip the index that parseUrl appended to array keys
                if (key.contains("[]")) {
                    key = key.substring(0, key.indexOf("[]") + 2);
                }
                if (first) {
                    urlWithParams.append("?").append(key).append("=").append(value);
                    first = false;
                } else {
                    urlWithParams.append("&").append(key).append("=").append(value);
                }
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return urlWithParams.toString();
    }


    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } catch (IllegalArgumentException e) {
                Logger.e(e, "Error getting path");
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deep-merges o over po down to layer levels. If either side is null the other is returned
     * itself, not a copy; at layer 0 a copy of o replaces po; otherwise a copy of po gets each key
     * of o, recursing one layer lower where both values are objects. E.g. po {a:{x:1,y:2}} and o
     * {a:{y:3}} give {a:{x:1,y:3}} with layer 2 but {a:{y:3}} with layer 1.
     */
    public static JSONObject mergeJSONObject(JSONObject po, JSONObject o, int layer) {
        JSONObject result = null;
        if (po == null) {
            result = o;
        } else if (o == null) {
            result = po;
        } else if (layer == 0) {
            try {
                // Going through toString makes a deep copy, so the inputs stay unchanged; if
                // parsing fails the result stays null.
                result = new JSONObject(o.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                result = new JSONObject(po.toString());
                Iterator it = o.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Object v = o.get(key);
                    if (result.has(key)) {
                        Object pv = result.get(key);
                        v = mergeObject(pv, v, layer);
                    }
                    result.put(key, v);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Only two objects are merged; arrays and other values are replaced by o's value.
     */
    private static Object mergeObject(Object po, Object o, int layer) {
        Object v = o;
        if (o instanceof JSONObject && po instanceof JSONObject) {
            v = mergeJSONObject((JSONObject) po, (JSONObject) o, layer - 1);
        }
        return v;
    }

    /**
     * Hashes the id, adds the offset and keeps the low 16 bits, giving 0 to 65535, the range that
     * activity and permission request codes accept. E.g. id "a" (hash 97) with offset 1 gives 98;
     * a null id counts as 0, and different ids can collide.
     */
    public static int getRequestCode(String id, int offset) {
        int result = 0;
        if (id != null) {
            result = id.hashCode();
        }
        result += offset;
        return 0xFFFF & result;
    }

    /**
     * Needs bounds from an inJustDecodeBounds pass. It doubles the factor while the image sampled
     * at twice the current factor would still exceed the request on both sides, and returns 1 when
     * either request is 0 or less or the image is small enough. E.g. 4000 x 3000 with a 1000 x
     * 1000 request: halves 2000 and 1500 pass at 1, then 750 fails at 2, so 2 is returned and the
     * image decodes at 2000 x 1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqHeight > 0 && reqWidth > 0) {
            if (height > reqHeight || width > reqWidth) {

                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                // Double the sample size while both halved dimensions stay larger than requested
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Opens the stream twice: the first pass reads only the bounds, since a consumed stream cannot
     * be rewound, and the second decodes with the computed sample size. Returns null if the
     * resolver gives no stream or decoding fails; errors from openInputStream propagate as
     * IOException.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context ctx, Uri uri, int reqWidth, int reqHeight) throws IOException {
        Bitmap bm = null;
        InputStream input = ctx.getContentResolver().openInputStream(uri);
        if (input != null) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            input = ctx.getContentResolver().openInputStream(uri);
            try {
                bm = BitmapFactory.decodeStream(input, null, options);
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }
        return bm;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread; the activity must be non-null,
     * since runOnUiThread is called on it directly.
     */
    public static void MakeToast(final Activity ctx, final String txt) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ctx != null) {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(ctx, txt, duration);
                    toast.setGravity(Gravity.TOP | Gravity.END, 0, 0);
                    toast.show();
                    Logger.d("Showing Toast with text: " + txt);
                }
            }
        });
    }

    /**
     * Fades alpha from 0 to 1 over ms milliseconds; fill before and after keep the view
     * transparent until the start and opaque afterwards. The view is made VISIBLE when the
     * animation starts and the callback runs when it ends.
     */
    public static void fadeIn(long ms, final View view, final Runnable callback) {
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
        alpha.setDuration(ms);
        alpha.setFillAfter(true);
        alpha.setFillBefore(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
        view.startAnimation(alpha);
    }

    /**
     * Holds the view at alpha 0 and sets it INVISIBLE only when the animation ends during a later
     * draw, not at call time.
     */
    public static void fadeOut(final View v) {
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }
        });
        v.startAnimation(alpha);
    }

    /**
     * Uses a 250 ms duration.
     */
    public static void fadeIn(View v, Runnable callback) {
        SystemHelper.fadeIn(250, v, callback);
    }

    /**
     * Darkens bright colors and lightens dark ones: an HSV value above 0.5 is multiplied by 0.8,
     * otherwise divided by 0.8, with pure black first raised to 0.1. E.g. 0.9 gives 0.72, 0.4
     * gives 0.5 and 0 gives 0.125.
     */
    public static int alterColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if(hsv[2] > 0.5){
            hsv[2] *= 0.8f;
        }else{
            if(hsv[2] == 0){
                hsv[2] += 0.1;
            }
            hsv[2] /= 0.8f;
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * The window must draw system bar backgrounds and must not have the translucent status flag,
     * otherwise setStatusBarColor shows no effect.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setStatusBarColorInner(Activity ctx, int color) {
        Window window = ctx.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
    }

    /**
     * Does nothing below Lollipop or for a null activity; otherwise it posts the change to the UI
     * thread, where window changes must happen.
     */
    public static void setStatusBarColor(final Activity ctx, final int color) {
        if (ctx != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatusBarColorInner(ctx, color);
                }
            });
        }
    }

    /**
     * Java-serializes the object and encodes the bytes as letters through encodeBytes; null gives
     * "", and a failure such as a non-serializable member gives null.
     */
    public static String serializeToString(Serializable obj) {
        if (obj == null) {
            return "";
        }
        String serialString = null;
        try {
            ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
            objStream.writeObject(obj);
            objStream.close();
            serialString = encodeBytes(serialObj.toByteArray());
        } catch (Exception e) {
            // Serializing failed
        }
        return serialString;
    }

    /**
     * Reverses serializeToString; empty input or any failure gives null, which sends getLocalNodes
     * to its comma-separated format.
     */
    public static Object deserializeFromString(String str) {
        if (str == null || str.length() == 0) return null;
        Object obj = null;
        try {
            ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
            ObjectInputStream objStream = new ObjectInputStream(serialObj);
            obj = objStream.readObject();
        } catch (Exception e) {
            // Deserializing failed
        }
        return obj;
    }

    /**
     * Each byte becomes two letters from a to p, one per 4-bit half with the high half first, e.g.
     * 0x3c gives "dm"; the mask after the shift drops the sign bits of negative bytes.
     */
    private static String encodeBytes(byte[] bytes) {
        StringBuilder strBuf = new StringBuilder();

        for (byte aByte : bytes) {
            strBuf.append((char) (((aByte >> 4) & 0xF) + ((int) 'a')));
            strBuf.append((char) (((aByte) & 0xF) + ((int) 'a')));
        }

        return strBuf.toString();
    }

    /**
     * Each pair of letters rebuilds one byte as (first - 'a') << 4 plus (second - 'a'), e.g. "dm"
     * gives 0x30 + 12 = 0x3c. Input of odd length throws StringIndexOutOfBoundsException, which
     * deserializeFromString catches.
     */
    private static byte[] decodeBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {

            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);

            c = str.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }

    /**
     * Walks dot-separated keys through nested objects, e.g. a.b.c reads data.a.b and then key c,
     * so keys that contain dots cannot be reached. A missing intermediate or last key gives null;
     * an intermediate that is not an object throws JSONException, which is logged and also gives
     * null.
     */
    public static String getStringOfJsonByPath(JSONObject data, String path) {
        if (path == null || data == null) {
            return null;
        }
        String value = null;
        try {
            JSONObject next = data;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                String key = parts[i];
                if (next.has(key)) {
                    next = next.getJSONObject(key);
                } else {
                    return null;
                }
            }
            String key = parts[parts.length - 1];
            if (next.has(key)) {
                value = next.getString(key);
            }
        } catch (JSONException e) {
            Logger.e(e, "Error reading from JSON");
        }
        return value;
    }

    /**
     * Same walk as getStringOfJsonByPath but reads a JSONArray; a last value that is not an array
     * is logged and gives null.
     */
    public static JSONArray getArrayOfJsonByPath(JSONObject data, String path) {
        if (path == null || data == null) {
            return null;
        }
        JSONArray value = null;
        try {
            JSONObject next = data;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                String key = parts[i];
                if (next.has(key)) {
                    next = next.getJSONObject(key);
                } else {
                    return null;
                }
            }
            String key = parts[parts.length - 1];
            if (next.has(key)) {
                value = next.getJSONArray(key);
            }
        } catch (JSONException e) {
            Logger.e(e, "Error reading from JSON");
        }
        return value;
    }

    /**
     * Creates missing intermediate objects on the way, e.g. path a.b on {} gives {a:{b:value}}. An
     * existing intermediate that is not an object throws JSONException, which is logged, before
     * anything is created. A null value makes org.json remove the key instead of storing it.
     */
    public static void putToJsonByPath(JSONObject data, String path, Object value) {
        if (path == null || data == null) {
            return;
        }
        try {
            JSONObject next = data;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                String key = parts[i];
                if (next.has(key)) {
                    next = next.getJSONObject(key);
                } else {
                    JSONObject newNext = new JSONObject();
                    next.put(key, newNext);
                    next = newNext;
                }
            }
            String key = parts[parts.length - 1];
            next.put(key, value);
        } catch (JSONException e) {
            Logger.e(e, "Error writing to JSON");
        }
    }

    /**
     * Stops without change when an intermediate key is missing; removing an absent last key does
     * nothing.
     */
    public static void removeFromJsonByPath(JSONObject data, String path) {
        if (path == null || data == null) {
            return;
        }
        try {
            JSONObject next = data;
            String[] parts = path.split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                String key = parts[i];
                if (next.has(key)) {
                    next = next.getJSONObject(key);
                } else {
                    return;
                }
            }
            String key = parts[parts.length - 1];
            next.remove(key);
        } catch (JSONException e) {
            Logger.e(e, "Error removing from JSON");
        }
    }

    /**
     * 75% of the screen height in dp, e.g. 872.7 dp gives 654; after the Context constructor the
     * height is -1 and the result is 0.
     */
    public int getPullSize() {
        return (int) (this.deviceHeightDp * 0.75);
    }

    /**
     * Replaces the whole static allow-list for all instances with the ::-separated patterns; a
     * null argument throws NullPointerException.
     */
    public static void setUpWhiteList(String whiteList) {
        SystemHelper.whiteList = Arrays.asList(whiteList.split("::"));
    }

    /**
     * Pattern.matches needs the whole URL to match one entry, so a pattern without a trailing .*
     * accepts only exact strings; an empty list rejects everything and a null url throws.
     */
    public static boolean urlInWhiteList(String url) {
        boolean inWhiteList = false;
        for (String entry : SystemHelper.whiteList) {
            if (Pattern.matches(entry, url)) {
                inWhiteList = true;
                break;
            }
        }
        return inWhiteList;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns false as soon as any given limit excludes the screen; null limits are skipped, and
     * an unparsable limit is logged and ignored. A value ending in dp is compared with dp sizes,
     * anything else with pixels, and limits are inclusive. In landscape the stored portrait sizes
     * swap roles, e.g. maxWidth 600dp on a 392.7 x 872.7 dp device passes in portrait but fails in
     * landscape, where the width is 872.7.
     */
    public boolean checkSizeCondition(String maxHeight, String minHeight, String maxWidth, String minWidth, Boolean orientationLandscape, boolean isLandscapeMode) {
        // A non-null orientationLandscape is unboxed and must equal the current mode.
        if (orientationLandscape != null && (orientationLandscape != isLandscapeMode)) {
            return false;
        }

        if (maxHeight != null) {
            if (maxHeight.endsWith("dp")) {
                try {
                    Double md = Double.parseDouble(maxHeight.substring(0, maxHeight.length() - 2));
                    if (md < (isLandscapeMode ? this.deviceWidthDp : this.deviceHeightDp)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            } else {
                try {
                    Double md = Double.parseDouble(maxHeight);
                    if (md < (isLandscapeMode ? this.deviceWidthPx : this.deviceHeightPx)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            }
        }

        if (minHeight != null) {
            if (minHeight.endsWith("dp")) {
                try {
                    double md = Double.parseDouble(minHeight.substring(0, minHeight.length() - 2));
                    if (md > (isLandscapeMode ? this.deviceWidthDp : this.deviceHeightDp)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            } else {
                try {
                    double md = Double.parseDouble(minHeight);
                    if (md > (isLandscapeMode ? this.deviceWidthPx : this.deviceHeightPx)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            }
        }

        if (maxWidth != null) {
            if (maxWidth.endsWith("dp")) {
                try {
                    double md = Double.parseDouble(maxWidth.substring(0, maxWidth.length() - 2));
                    if (md < (isLandscapeMode ? this.deviceHeightDp : this.deviceWidthDp)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            } else {
                try {
                    double md = Double.parseDouble(maxWidth);
                    if (md < (isLandscapeMode ? this.deviceHeightPx : this.deviceWidthPx)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            }
        }

        if (minWidth != null) {
            if (minWidth.endsWith("dp")) {
                try {
                    double md = Double.parseDouble(minWidth.substring(0, minWidth.length() - 2));
                    if (md > (isLandscapeMode ? this.deviceHeightDp : this.deviceWidthDp)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            } else {
                try {
                    double md = Double.parseDouble(minWidth);
                    if (md > (isLandscapeMode ? this.deviceHeightPx : this.deviceWidthPx)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    Logger.e("Wrong formatted number.");
                }
            }
        }

        // Everything is fine, condition has been met
        return true;
    }

    /**
     * Static registry keyed by request code; registering the same code again replaces the earlier
     * callback.
     */
    private static SparseArray<PermissionRequestCallback> permissionRequestCallbacks = new SparseArray<>();

    public static void registerPermissionRequestCallback(int requestCode, PermissionRequestCallback callback) {
        SystemHelper.permissionRequestCallbacks.put(requestCode, callback);
    }

    /**
     * Invokes and then removes the callback for the code, so each registration fires at most once;
     * results for unregistered codes are ignored.
     */
    public static void permissionRequestResult(int requestCode, String[] permissions, int[] result) {
        PermissionRequestCallback callback = permissionRequestCallbacks.get(requestCode);
        if (callback != null) {
            callback.gotResult(permissions, result);
            permissionRequestCallbacks.remove(requestCode);
        }
    }
}
