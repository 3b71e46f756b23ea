/*
 * Static helpers for the rest of the SDK. They cover thread dispatch onto background queues or the
 * main looper; app and device queries such as package, label, orientation, screen size, cutout and
 * tablet size; view animations; colour and bitmap helpers; null-tolerant org.json accessors; and
 * AES encryption of message fields. Most helpers read the shared Context from JalverexCore or the
 * current activity from its manager, and return null, 0 or false when those are absent, so callers
 * must handle that. encryptJSON calls encryptMessage for each registered field path and lists the
 * paths under "encrypted" and "serialized"; decryptJSON reads those lists back through
 * decryptString, so both sides need the same key string.
 */
package com.jalverex.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import androidx.core.content.ContextCompat;

import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and only static methods; any context it needs comes from JalverexCore, Jalverex
 * or JalverexConfigurationManager at call time.
 */
public class JalverexUtils {

    @SuppressLint("NewApi")
    public static boolean isInBackground(Context context) {
        // Needs a real Context argument; this method does not fall back to the shared one.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        // When the system gives no process list, the app is reported as not in the background.
        if(processInfos == null)
            return false;
        // Returns false as soon as a foreground process has exactly the package name; a process
        // named with a suffix after the package name does not match, so it counts as background.
        for(ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if(processInfo.processName.equals(applicationBundleName(context))) {
                    return false;
                }
            }
        }
        // Reached when no foreground entry matched the package name, including when the list is
        // empty.
        return true;
    }

    /**
     * Uses whatever queue the core manager currently holds as default; see the two-argument
     * overload for what a null queue does.
     */
    public static void dispatch_async(Runnable r) {
        dispatch_async(r, JalverexCore.manager().getDefaultQueue());
    }

    /**
     * Delayed variant on the default queue; the delay is in milliseconds.
     */
    public static void dispatch_async_delayed(Runnable r, int milliseconds) {
        dispatch_async_delayed(r, JalverexCore.manager().getDefaultQueue(), milliseconds);
    }

    /**
     * A null queue sends the task on to the one-argument overload, which looks up the default
     * queue again.
     */
    public static void dispatch_async(Runnable r, JalverexBackgroundQueue bgq) {
        if (bgq != null) bgq.execute(r);
        else dispatch_async(r);
    }

    /**
     * With a null queue the delay is dropped and the task is dispatched immediately through
     * dispatch_async.
     */
    public static void dispatch_async_delayed(Runnable r, JalverexBackgroundQueue bgq, int milliseconds) {
        if (bgq != null) bgq.executeDelayed(r, milliseconds);
        else dispatch_async(r);
    }


    /**
     * Any non-null value under the "vvc" extra counts, whatever its type or content.
     */
    public static boolean isJalverexIntent(Intent i) {
        if (i != null && i.getExtras() != null && i.getExtras().get("vvc") != null) return true;
        return false;
    }

    /**
     * Unlike isJalverexIntent, the value must be the string "true" (case-insensitive); "false" or
     * an empty value gives false.
     */
    public static boolean isJalverexPushData(Map<String, String> data) {
        if (data != null && data.containsKey("vvc")) {
            return "true".equalsIgnoreCase(data.get("vvc"));
        }
        return false;
    }

    /**
     * Runs the task synchronously when already on the main thread, so its effects are visible
     * before this method returns; otherwise it is queued on the main handler.
     */
    public static void dispatch_on_main_thread(Runnable r) {
        if (r == null) return;
        if (isMainThread()) {
            r.run();
        } else {
            Handler x = JalverexCore.getMainHandler();
            // If the core has no main handler yet, the task is silently dropped.
            if (x != null) x.post(r);
        }
    }

    /**
     * A non-positive delay falls back to immediate dispatch; a positive delay always posts, even
     * from the main thread.
     */
    public static void dispatch_on_main_thread_delayed(Runnable r, int delay) {
        if (r == null) return;
        if (delay <= 0) {
            dispatch_on_main_thread(r);
        } else {
            Handler x = JalverexCore.getMainHandler();
            // As in the immediate variant, a missing main handler means the task never runs.
            if (x != null) x.postDelayed(r, delay);
        }
    }

    /**
     * Delegates with a null argument; the result depends only on the calling thread.
     */
    public static boolean isMainThread() {
        return _isMainThread(null);
    }

    public static boolean _isMainThread(String logString) {
        // Compares thread ids of the caller and the main looper's thread; the string argument
        // plays no part in the result.
        return (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId());
    }


    /**
     * Returns null until the configuration manager holds an application, so it is safe to call
     * before start-up only if callers accept null.
     */
    public static String applicationBundleName() {
        if (JalverexConfigurationManager.manager().getSharedApplication() == null) return null;
        Context context = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
        return applicationBundleName(context);
    }

    /**
     * The value is the Context package name; it is also the process name that isInBackground
     * compares against.
     */
    public static String applicationBundleName(Context ctx) {
        if (ctx == null) return null;
        String packageName = ctx.getPackageName();
        return packageName;
    }

    /**
     * Requires the configuration manager to already hold an application; otherwise
     * getSharedApplication() returns null and the chained call throws.
     */
    public static String getApplicationLabel() {
        Context context = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
        return getApplicationLabel(context);
    }

    /**
     * Resolves ApplicationInfo for the app's own package and asks the PackageManager for its
     * user-visible label; ctx must be non-null.
     */
    public static String getApplicationLabel(Context ctx) {
        String label = null;
        final PackageManager pm = ctx.getPackageManager();
        String bundleName = applicationBundleName(ctx);
        try {
            ApplicationInfo ai = pm.getApplicationInfo(bundleName, 0);
            if (ai != null) label = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Stays null when the package lookup fails, because the lookup exception is swallowed.
        return label;
    }

    /**
     * Reads the integer versionCode of the running package; 0 means the package lookup failed.
     */
    public static int getApplicationVersion() {
        Context context = JalverexConfigurationManager.manager().getSharedApplication().getApplicationContext();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String _getJalverexSDKName() {
        return "Jalverex-Android";
    }

    public static String _getJalverexSDKVersion() {
        return "3.24.0x";
    }


    /**
     * Returns the MD5 digest of the UTF-8 bytes as lowercase hex, 32 characters long; null input
     * or any digest failure gives null.
     */
    public static String _md5(String data) {
        if (data == null) return null;
        MessageDigest md = null;
        String tmp = null;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] digestBytes = md.digest(data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(2 * digestBytes.length);
            for (byte b : digestBytes) {
                // Masking with 0xff turns the signed byte into 0..255 so that, for example, byte
                // -1 prints as "ff" rather than a negative number.
                sb.append(String.format("%02x", b & 0xff));
            }
            tmp = sb.toString();

        } catch(Exception e) {
        }
        return tmp;
    }

    /**
     * Reads one key from an availability payload whose value can be an object with a "max" field,
     * a boolean, or a number. The result is always an int count.
     */
    public static int getNumberFromAgentAvailabilityPayload(JSONObject t, String key) {
        //[{"<channel>": 5}, {"<operator>": false, ...}]
        //[{<channel> = { "max" : 2 }}, ...]
        Object o = getObjectFromJSON(t, key);
        // Object form: a missing "max" reads as 0 via getJSONInt, and -1 is replaced by the fixed
        // value 31415926.
        if(o instanceof JSONObject) {
            int max = getJSONInt((JSONObject)o, "max");
            return (max == -1) ? 31415926 : max;
        } else {
            // The value is read a second time; the first read already holds it, so the result is
            // unchanged.
            o = getObjectFromJSON(t, key);
            if(o == null) {
                return 0;
            } else if(o instanceof Boolean) {
                // Boolean form maps true to 1 and false to 0, so {"op": true} yields 1.
                return ((Boolean)o) ? 1 : 0;
            } else {
                // Any other value is cast to Integer and unboxed, so the payload must carry an
                // integral number here.
                return (int)o;
            }

        }
    }

    /**
     * Returns the SDK_INT of the running device; all the API-level comparisons below derive from
     * it.
     */
    public static int getAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Inclusive upper bound: on API 28, isApiLevelLowerOrEqual(28) is true and
     * isApiLevelLowerThan(28) is false.
     */
    public static boolean isApiLevelLowerOrEqual(int apiLevel) {
        return getAndroidVersion() <= apiLevel;
    }

    public static boolean isApiLevelLowerThan(int apiLevel) {
        return getAndroidVersion() < apiLevel;
    }

    public static boolean isApiLevelHigherOrEqual(int apiLevel) {
        return getAndroidVersion() >= apiLevel;
    }

    public static boolean isApiLevelHigherThan(int apiLevel) {
        return getAndroidVersion() > apiLevel;
    }

    /**
     * Same as isApiLevelHigherOrEqual, so the given level itself counts as reached.
     */
    public static boolean isApiLevelAtLeast(int apiLevel) {
        return isApiLevelHigherOrEqual(apiLevel);
    }

    /**
     * Returns the logical density factor, for example 3.0 on a screen three times the baseline
     * density; it needs the core context and throws if that is null.
     */
    public static float getScale() {
        DisplayMetrics metrics = JalverexCore.getContext().getResources().getDisplayMetrics();
        float logicalDensity = metrics.density;
        return logicalDensity;
    }

    public static String getRandomUUID() {
        UUID uniqueKey = UUID.randomUUID();
        return uniqueKey.toString();
    }

    /**
     * Gives 32 hex characters, since the four dashes of the standard 36-character UUID form are
     * removed.
     */
    public static String getRandomUUIDNoDashes() {
        String str = getRandomUUID();
        return str.replace("-", "");
    }

    /**
     * Converts density-independent pixels to real pixels: 16dp at density 2.75 gives 44.0 px.
     * Returns 0 when the core has no context.
     */
    public static float getPixelFromDPI(float dpi) {
        if (JalverexCore.getContext() == null) return 0;
        DisplayMetrics metrics = JalverexCore.getContext().getResources().getDisplayMetrics();
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, metrics);
        return pixel;
    }

    /**
     * Uses the resource configuration, so it reflects the current configuration orientation and
     * not the activity's rotation.
     */
    public static boolean isLandscape() {
        Context c = JalverexCore.getContext();
        if (c != null) {
            Resources res = c.getResources();
            if (res != null) return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return false;
    }

    /**
     * Only ROTATION_270 counts; ROTATION_90 is also landscape but returns false, and a missing
     * activity, window manager or display returns false.
     */
    public static boolean isLandscapeRight() {
        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            if (wm != null) {
                Display d = wm.getDefaultDisplay();
                if (d != null) {
                    return d.getRotation() == Surface.ROTATION_270;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when there is no context or resources.
     */
    public static boolean isNavigationBarAtBottom() {
        Context c = JalverexCore.getContext();
        if (c != null) {
            Resources res = c.getResources();
            if (res != null) {
                Configuration config = res.getConfiguration();
                DisplayMetrics dm = res.getDisplayMetrics();
                // The bar is treated as able to move only on non-square screens whose smallest
                // width is under 600dp.
                boolean canMove = (dm.widthPixels != dm.heightPixels &&
                        config.smallestScreenWidthDp < 600);
                // Example: a phone in landscape (width > height, smallest width 411dp) has canMove
                // true and width < height false, so it returns false; a 600dp-or-wider tablet
                // always returns true.
                return (!canMove || dm.widthPixels < dm.heightPixels);
            }
        }
        return true;
    }


    /*
     * Return the window inner size simply using width and height of the screen
     * (even only when there's a notch on the screen)
     */
    public static Point getAppUsableScreenSize()
    {
        // Reads the context from Jalverex rather than JalverexCore; the point stays (0,0) when
        // there is no context or window manager.
        Context context = Jalverex.getContext();
        Point size = new Point();
        if (context != null)
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                // getSize gives the app's display area, which can leave out system decorations
                // that getRealScreenSize includes.
                display.getSize(size);
            }
        }
        return size;
    }

    /*
     * Return the absolute physical screen size. In case of foldable or multiscreen it could be wider
     * than usable window size
     */
    public static Point getRealScreenSize()
    {
        // Same fallback as the usable size: (0,0) when no context or window manager is available.
        Context context = Jalverex.getContext();
        Point size = new Point();
        if (context != null)
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null)
            {
                Display display = windowManager.getDefaultDisplay();
                // getRealSize reports the full physical display size in pixels.
                display.getRealSize(size);
            }
        }
        return size;
    }

    @SuppressLint("NewApi")
    public static DisplayCutout getNotch()
    {
        // Display cutouts exist from Android P; earlier versions return null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return null;
        // Needs a current activity whose decor view is attached; getRootWindowInsets returns null
        // before attachment, which leads to a null result.
        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity != null) {
            WindowInsets insets = null;
            View view = activity.getWindow().getDecorView();
            if (view != null)
            {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                insets = view.getRootWindowInsets();
            }
            if (insets != null)
                return insets.getDisplayCutout();
        }
        return null;
    }

    @SuppressLint("NewApi")
    public static boolean isEmulator()
    {
        // Reports an emulator only when the device lists exactly one ABI and it contains "x86";
        // devices listing several ABIs always return false.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length == 1 && Build.SUPPORTED_ABIS[0].contains("x86"))
        {
            return true;
        }
        return false;
    }

    /**
     * Both bounds are inclusive: between(5, 5, 10) and between(10, 5, 10) are both true.
     */
    public static boolean between(int val, int left, int right)
    {
        return (val >= left && val <= right);
    }


    /**
     * Null input throws IllegalArgumentException rather than returning null; characters outside
     * ASCII are encoded with the charset's replacement byte.
     */
    public static byte[] getAsciiBytes(String data) {
        if(data != null) {
            try {
                return data.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e) {
                throw new Error("HttpClient requires ASCII support");
            }
        } else {
            throw new IllegalArgumentException("Parameter may not be null");
        }
    }

    /**
     * Checks the configuration layout direction first and only then the current activity's decor
     * view; either one being RTL is enough.
     */
    public static boolean isRTL() {
        boolean ret = false;
        Context c = JalverexCore.getContext();
        if (c != null) {
            Resources res = c.getResources();
            if (res != null) {
                Configuration cfg = res.getConfiguration();
                if (cfg != null)
                {
                    //Returns the layout direction for this Configuration.
                    // Should be one of LAYOUTDIR_LTR, LAYOUTDIR_RTL, or LAYOUTDIR_UNDEFINED
                    ret = cfg.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                }
            }
        }
        // This second check runs only when the configuration did not already report RTL, or when
        // no context was available.
        if (!ret) {
            //check on current activity
            Activity act = JalverexCore.manager().getCurrentActivity();
            if (act != null && act.getWindow() != null && act.getWindow().getDecorView() != null) {
                View view = act.getWindow().getDecorView();
                ret = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }
        }
        return ret;
    }

    /**
     * Estimates the physical diagonal in inches from pixel size and dpi; 7 inches or more is a
     * tablet.
     */
    public static boolean isTablet()
    {
        try {
            Context c = JalverexCore.getContext();
            if (c == null) return false;
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            // Example: 1080x1920 px at 420 dpi gives 2.57 by 4.57 inches, a 5.24-inch diagonal, so
            // false.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) +
                    Math.pow(screenHeight, 2));
            if (size >= 7) {
                return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Side codes: 1 and 2 are named bottom and top in the cases below, 4 is named left, and every
     * other value, including 3, takes the default branch. Opening slides towards the named side,
     * and closing reverses the direction.
     */
    public static void animate(int side, final View view, final Runnable completion, boolean closing) {
        switch(side){
            case 1://bottom
                if(!closing){
                    slideToBottom(view,completion);
                }else{
                    slideToTop(view,completion);
                }
                break;
            case 2://top
                if(!closing){
                    slideToTop(view,completion);
                }else{
                    slideToBottom(view,completion);
                }
                break;
            // The default label comes before case 4 in the source, but Java still matches 4 to its
            // own case; only unmatched values land here.
            default://right
                if(!closing){
                    slideToRight(view,completion);
                }else{
                    slideToLeft(view,completion);
                }
                break;
            case 4://left
                if(!closing){
                    slideToLeft(view,completion);
                }else{
                    slideToRight(view,completion);
                }
                break;

        }
    }

    /**
     * Moves the view by its own width to the right over 500 ms; with a width of 0 the view does
     * not move but the completion still runs.
     */
    public static void slideToRight(final View view, final Runnable completion)
    {
        if (view==null) return;
        // The width is read once, at the start; the view should already be laid out or getWidth()
        // returns 0.
        TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
        animate.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The completion runs on animation end; nothing is reset, so the view keeps the
                // translated position.
                if(completion!=null)completion.run();
            }
        });
        animate.setDuration(500);
        // Keeps the end transform applied after finishing; the view's real layout position is
        // unchanged, only its drawing is offset.
        animate.setFillAfter(true);
        view.startAnimation(animate);

    }

    /**
     * Looks only in the app's own "drawable" resources; an unknown name or a missing context gives
     * 0.
     */
    public static int getResourceIDByName(String resourceName)
    {
        Context c = JalverexCore.getContext();
        if (c==null) return 0;
        Resources r = c.getResources();
        int id = r.getIdentifier(resourceName,"drawable", c.getPackageName());
        return id;
    }

    /**
     * Returns null and prints a stack trace when the core has no context; callers must check for
     * null.
     */
    public static Resources getResources()
    {
        Context c = JalverexCore.getContext();
        if (c != null) return c.getResources();
        new Exception("Jalverex getResources has no context. Maybe it was called by a method that needs Jalverex to be started in order to work.").printStackTrace();
        return null;
    }

    /**
     * Starts from "en" and replaces it with the configuration locale string (e.g. "en_US") or, if
     * set, the overridden language from configuration.
     */
    public static String getCurrentLang() {
        String lang = "en";

        Resources res = getResources();
        if (res != null) {
            String daLang = null;
            Locale l = res.getConfiguration().locale;
            if (l != null) daLang = l.toString();
            // The override wins over the device locale whenever it is non-null.
            if (JalverexConfigurationManager.manager().overridenLanguage != null) daLang = JalverexConfigurationManager.manager().overridenLanguage;
            // An empty override or empty locale string keeps the "en" fallback.
            if (daLang != null && daLang.length() !=0 ) lang = daLang;
		}
		return lang;
	}

    /**
     * Any lookup or load failure, including an unknown name (id 0), is swallowed and gives null.
     */
    public static Drawable getResourceByName(String resourceName)
    {
        Context c = JalverexCore.getContext();
        if (c != null)
        {
            Resources r = c.getResources();
            if (r != null)
            {
                int id = r.getIdentifier(resourceName,"drawable", c.getPackageName());
                try {
                    return getDrawable(r, id);
                } catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Above API 22 it loads through the themed getDrawable overload with the core context's theme;
     * that path returns null when there is no context.
     */
    @SuppressLint("NewApi")
    public static Drawable getDrawable(Resources res, int id) {
        if (res == null) return null;
        if (JalverexUtils.isApiLevelHigherThan(22)) {
            Context ctx = JalverexCore.getContext();
            if (ctx == null) return null;
            return res.getDrawable(id, ctx.getTheme());
        } else {
            return res.getDrawable(id);
        }
    }

    /**
     * Mirror of slideToRight: translates by minus the view width over 500 ms and keeps the end
     * state.
     */
    public static void slideToLeft(final View view, final Runnable completion)
    {
        if (view==null) return;
        TranslateAnimation animate = new TranslateAnimation(0, -view.getWidth(), 0,0);
        animate.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(completion!=null)completion.run();
            }
        });
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);

    }

    /**
     * Translates down by the view's current height over 500 ms; a view that has not been laid out
     * yet has height 0 and does not move.
     */
    public static void slideToBottom(final View view, final Runnable completion)
    {
        if (view==null) return;
        TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getHeight());
        animate.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(completion!=null)completion.run();
            }
        });
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Translates up by the view's height; it is the reverse of slideToBottom and is used by
     * animate for opening top and closing bottom.
     */
    public static void slideToTop(final View view, final Runnable completion)
    {
        if (view==null) return;
        TranslateAnimation animate = new TranslateAnimation(0,0,0,-view.getHeight());
        animate.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                if(completion!=null)completion.run();
            }
        });
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Returns Base64 (no line wraps) of AES-CBC over 16 random letters followed by the UTF-8
     * plaintext. A null key or null text returns the text unchanged.
     */
    public static String encryptMessage(String strings, String encryptionKey) {
        if (encryptionKey == null || strings == null) return strings;

        byte[] dataToEncrypt = null;
        byte[] dune = null;
        byte[] d = null;
        byte[] junk = new byte[16];

        // 16 random lowercase letters prepended to the plaintext
        for(int i = 0; i<junk.length; i++){
            // Each byte is 97 plus 0..24, so it stays inside the lowercase ASCII range;
            // decryptString strips exactly these 16 bytes.
            junk[i] = (byte)(97+new Random().nextInt(25));
        }

        // The key string must be hex of at least 32 characters: the first 32 form the IV and the
        // rest the AES key (see getIV and getKey).
        IvParameterSpec iv = getIV(encryptionKey);

        SecretKeySpec key =  getKey(encryptionKey);

        try {
            d = strings.getBytes(StandardCharsets.UTF_8);
            dune = d;
        }catch (Exception e){
            JalverexLog.VELog( "Cannot get input bytes while encrypting message, skipping the encryption. ");
            e.printStackTrace();
            return strings;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(junk);
            if(dune!=null )output.write(dune);
        } catch (Exception e) {
            JalverexLog.VELog( "Cannot write input bytes while encrypting message, skipping the encryption. ");
            e.printStackTrace();
            return strings;
        }

        // Example: plaintext "hi" gives 18 bytes to encrypt, which PKCS padding rounds to 32 bytes
        // of ciphertext and 44 Base64 characters.
        dataToEncrypt = output.toByteArray();

        byte[] result = null;

        try {

            Cipher ctx_e = null;

            try {
                // If the cipher or padding is unavailable these exceptions are swallowed, result
                // stays null, and the method returns null rather than the plaintext.
                ctx_e = Cipher.getInstance("AES/CBC/PKCS7Padding");
                ctx_e.init(Cipher.ENCRYPT_MODE, key, iv);
                result = ctx_e.doFinal(dataToEncrypt);
            } catch (NoSuchAlgorithmException e) {
            } catch (NoSuchPaddingException e) {
            }

        } catch (Exception e) {
            // Other failures, such as a bad key length or IV, land here and return the plaintext
            // unencrypted.
            e.printStackTrace();
            JalverexLog.VELog( "Cannot write output bytes while encrypting message, skipping the encryption. ");
            return strings;
        }
        String r = null;
        if (result!=null) r = Base64.encodeToString(result, Base64.NO_WRAP);
        return r;
    }

    /**
     * Reverses encryptMessage: Base64-decodes, AES-CBC-decrypts with the IV and key taken from the
     * same hex string, and drops the 16 leading bytes.
     */
    public static String decryptString(String encrypted, String encryptionKey)
    {
        if (encryptionKey == null || encrypted == null) return encrypted;
        String r = null;
        IvParameterSpec iv = getIV(encryptionKey);
        SecretKeySpec key = getKey(encryptionKey);
        byte[] result = null;
        // Base64 decoding happens outside the try, so malformed Base64 throws
        // IllegalArgumentException to the caller instead of returning null.
        byte[] b64decoded = Base64.decode(encrypted.getBytes(), Base64.DEFAULT);
        try {
            Cipher ctx_e = Cipher.getInstance("AES/CBC/PKCS7Padding");
            ctx_e.init(Cipher.DECRYPT_MODE, key, iv);
            result = ctx_e.doFinal(b64decoded);
            // drop the 16 junk bytes prepended on encryption
            byte[] myNewBytes = Arrays.copyOfRange(result, 16, result.length);
            // The remaining bytes are decoded with the platform default charset, while
            // encryptMessage wrote them as UTF-8.
            r = new String(myNewBytes);
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (Exception e) {
        }
        // Any decrypt failure, such as a wrong key or bad padding, leaves r null.
        return r;
    }


    /**
     * Decrypts every element and keeps the array length; JSON nulls are appended as null and each
     * other element goes through the Object overload.
     */
    public static JSONArray decryptJSON(JSONArray json, String encryptionKey)
    {
        if (json == null) return null;
        JSONArray result = new JSONArray();
        for (int i = 0; i < json.length(); i++) {

            Object element = getObjectFromJSONArray(json, i);
            if (element != null) {
                element = decryptJSON(element, encryptionKey);
            }

            putObjectToJSONArray(result, element);
        }
        return result;

    }


    /**
     * Accepts a JSONObject, JSONArray or a string holding either one. A string that parses as an
     * array is decrypted element by element. An object has each dotted path listed in its
     * "encrypted" array decrypted in place. Any other value comes back unchanged.
     */
    public static Object decryptJSON(Object json, String encryptionKey)
    {
        if (json == null) return null;
        if (encryptionKey == null) return json;
        if (json instanceof JSONArray) return decryptJSON((JSONArray) json, encryptionKey);
        Object test = null;
        if (json instanceof String) {
            // isJSON checks an object first, but the array parse is tried first here; a string
            // that is a JSON object fails it and falls through to the object parse.
            if (isJSON((String) json)) {
                test = jsonArrayFromString((String) json);
                if (test != null) {
                    return decryptJSON((JSONArray) test, encryptionKey);
                }
                test = jsonObjectFromString((String) json);
            }

        } else {
            test = json;
        }

        // Non-JSON strings end up here as themselves and are returned unchanged by the next check.
        if (test == null) test = json;

        if (!(test instanceof JSONObject)) return json;
        JSONObject jsonObject = (JSONObject) test;
        JSONArray encryptedProperties = getJSONArray(jsonObject, "encrypted");
        JSONArray serializedProperties = getJSONArray(jsonObject, "serialized");

        if (encryptedProperties != null) {

            for(int i = 0; i<encryptedProperties.length(); i++){

                String path = (String)getObjectFromJSONArray(encryptedProperties, i);
                // A null entry in the path list aborts the whole call with null, even if earlier
                // paths were already decrypted in place.
                if (path == null) return null;
                String[] pathTokens = path.split("\\.");
                Object parent = test;
                Object son = null;
                String key = null;
                // Walks the dotted path, moving parent down into each nested object; son is
                // cleared until the last token, so only the leaf value survives. Example
                // "meta.key": parent becomes the "meta" object and son its "key" value.
                for(int indexPath = 0; indexPath < pathTokens.length; indexPath++){
                    key = pathTokens[indexPath];
                    son = getObjectFromJSON((JSONObject) parent, key);
                    if(son instanceof JSONObject){
                        parent = son;
                    }
                    if(son!=null && indexPath < pathTokens.length-1)son=null;
                }
                // Only string leaves are decrypted; a missing leaf or one of another type is left
                // as it is.
                if(son instanceof String){
                    String sharedString = decryptString((String)son, encryptionKey);
                    son = sharedString;

                    // A path also listed in "serialized" had its value stringified before
                    // encryption, so the decrypted text is parsed back into a JSONObject or
                    // JSONArray.
                    if (serializedProperties != null){

                        for(int j = 0; j<serializedProperties.length(); j++){

                            String string = (String)getObjectFromJSONArray(serializedProperties, j);
                            if(path.equalsIgnoreCase(string)){

                                if(isJSONObject(sharedString)){
                                    son = jsonObjectFromString(sharedString);
                                }else if(isJSONArray(sharedString)){
                                    son = jsonArrayFromString(sharedString);
                                }
                                break;
                            }
                        }
                    }
                    // The result goes to the parent reached by the walk; if decryptString failed,
                    // son is null and org.json's put removes the key.
                    putObjectToJSON((JSONObject)parent, key, son);
                }

            }
        }
        // Putting null removes both bookkeeping arrays, so the returned object carries only the
        // restored fields; a string input comes back as a JSONObject, not a string.
        putObjectToJSON(jsonObject, "encrypted", null);
        putObjectToJSON(jsonObject, "serialized", null);

        return jsonObject;

    }

    /**
     * Callers must pass non-null; startsWith is checked first so non-array text is not parsed.
     */
    private static boolean isJSONArray(String obj)
    {
        // starts with [ and parses as a JSON array
        return ((obj.startsWith("[")) && (jsonArrayFromString(obj) != null));
    }

    private static boolean isJSONObject(String obj)
    {
        // starts with { and parses as a JSON object
        return (obj.startsWith("{") && ( jsonObjectFromString(obj) != null));
    }

    /**
     * Null-tolerant entry point: a string counts as JSON only when it starts with a brace or
     * bracket and also parses.
     */
    private static boolean isJSON(String obj)
    {
        return obj != null && (isJSONObject(obj) || isJSONArray(obj));
    }

    /**
     * Returns null for any text org.json rejects instead of throwing.
     */
    public static JSONObject jsonObjectFromString(String obj)
    {
        JSONObject j = null;
        try {
            j = new JSONObject(obj);
        } catch (JSONException e) {
        }
        return j;
    }

    /**
     * Array counterpart of jsonObjectFromString, null on parse failure.
     */
    public static JSONArray jsonArrayFromString(String obj)
    {
        JSONArray j = null;
        try {
            j = new JSONArray(obj);
        } catch (JSONException e) {
        }
        return j;
    }

    /**
     * Encrypts each element and skips elements that are null or that encrypt to null, so the
     * result can be shorter than the input; convertAtTheEnd returns the array as a JSON string.
     */
    public static Object encryptJSONArray(JSONArray json, String encryptionKey, boolean convertAtTheEnd) {
        if (json == null) return null;
        JSONArray result = new JSONArray();

        for (int i = 0; i < json.length(); i++) {

            Object j = getObjectFromJSONArray(json, i);
            if (j != null) {
                j = encryptJSON(j, encryptionKey);
            }
            if(j != null)
            {
                result.put(j);
            }
        }
        if (convertAtTheEnd) return result.toString();
        return result;
    }

    /**
     * Encrypts the registered fields of one message object in place. A string input is parsed
     * first and, for the object form, returned as a string.
     */
    public static Object encryptJSON(Object o, String encryptionKey)
    {

        boolean convertedBack = false;
        if (o instanceof String) {
            Object stringAsJSONObject = jsonObjectFromString((String) o);
            // A string that parses as neither object nor array makes o null, and the instanceof
            // check below then returns null.
            if (stringAsJSONObject == null) stringAsJSONObject = jsonArrayFromString((String) o);
            o = stringAsJSONObject;
            convertedBack = true;
        }

        // Arrays, including ones parsed from a string, are returned as a JSONArray even when the
        // input was a string.
        if (o instanceof JSONArray) return encryptJSONArray((JSONArray) o, encryptionKey, false);
        if (!(o instanceof JSONObject)) return o;

        JSONObject result = (JSONObject) o;
        // The "type" field selects which paths get encrypted; a missing type returns the message
        // untouched.
        String type = JalverexUtils.getJSONString(result, "type");
        if (type == null) {
            //no type, is not a message we know
            if (convertedBack) return o.toString();
            return o;
        }
        // "chat" is rewritten to "text" in the message itself, so it uses the text field list and
        // the outgoing type changes.
        if (type.equalsIgnoreCase("chat")) {
            type = "text";
            putJSONString(result, "type", "text");
        }

        HashMap<String, List<String>> allEncryptionProperties = getEncryptionProperties();
        List<String> encryptionProperties = allEncryptionProperties.get(type);

        // Types without an entry in getEncryptionProperties pass through unencrypted.
        if (encryptionProperties == null) {
            //type not registered as encryptable
            if (convertedBack) return o.toString();
            return o;
        }

        Object parent = null;
        Object daObject = null;
        JSONArray encryptedProperties = new JSONArray();
        JSONArray serializedProperties = new JSONArray();

        for(String property: encryptionProperties){

            daObject = result;
            String[] propertyTokens = property.split("\\.");

            // Walks the dotted property; parent is the container of the current token, so at the
            // last token parent holds the field to replace.
            for(int indexProperty = 0; indexProperty < propertyTokens.length; indexProperty++){

                String str = propertyTokens[indexProperty];
                parent = daObject;

                if(daObject instanceof JSONObject){
                    daObject = getObjectFromJSON((JSONObject) daObject, str);
                }

                // Fields absent from the message are skipped and are not recorded in "encrypted".
                if (daObject != null) {

                    if (indexProperty == propertyTokens.length - 1) {
                        // Non-string values are turned into their JSON text and recorded in
                        // "serialized" so decryptJSON can parse them back. Example:
                        // {"type":"text","body":"hi","payload":{"a":1}} gives encrypted
                        // ["body","payload"] and serialized ["payload"].
                        boolean m = ((daObject instanceof String)) ? false : true;
                        String tmp = null;
                        tmp = daObject.toString();

                        if (m) { //object serialized
                            serializedProperties.put(property);

                        }

                        // If encryptMessage fails it may return the plaintext or null, and that
                        // value is stored with the path still listed as encrypted.
                        String encrTmp = encryptMessage(tmp, encryptionKey);
                        putJSONString((JSONObject)parent, str, encrTmp);
                        encryptedProperties.put(property);
                    }
                }
            }
        }
        // The bookkeeping arrays are added only when non-empty, so a message with no matching
        // fields gets neither key.
        if(encryptedProperties.length() > 0)putJSONArray(result, "encrypted", encryptedProperties);
        if(serializedProperties.length() > 0)putJSONArray(result, "serialized", serializedProperties);


        if (convertedBack) return result.toString();
        return result;
    }


    /**
     * Builds a fresh map on each call; keys are message types and values are dotted field paths,
     * which must match the paths decryptJSON reads from "encrypted".
     */
    private static HashMap<String, List<String>> getEncryptionProperties()
    {
        HashMap<String, List<String>> result = new HashMap<String, List<String>>();
        result.put("text", Arrays.asList(new String[]{"body", "payload", "quick_replies", "template"}));
        result.put("postback", Arrays.asList(new String[]{"body", "payload"}));
        result.put("link", Collections.singletonList("url"));
        result.put("attachment", Arrays.asList(new String[]{"meta.originalUrl", "meta.originalName", "meta.mimetype", "meta.desc", "meta.key"}));
        return result;
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {0x0a, 0xff}. The input must have even length
     * and only hex digits, or substring or parseInt throws.
     */
    private static byte[] hexToData(String hex)
    {
        if (hex != null)
        {
            ByteBuffer bb = ByteBuffer.allocate(hex.length() / 2);
            for(int i = 0; i < hex.length(); i += 2) {
                String s = hex.substring(i, i + 2);
                int d = Integer.parseInt(s, 16);
                bb.put((byte) d);
            }
            return bb.array();
        }
        return null;
    }

    /**
     * Takes the first 32 hex characters, giving a 16-byte IV, the AES block size; a shorter key
     * string throws StringIndexOutOfBoundsException.
     */
    public static IvParameterSpec getIV(String encryptionKey)
    {
        String tmpIV = encryptionKey.substring(0, 32);
        return new IvParameterSpec(hexToData(tmpIV));
    }

    /**
     * Everything after the first 32 characters becomes the key, so the key string needs 32, 48 or
     * 64 more hex characters for a 16, 24 or 32 byte AES key.
     */
    public static SecretKeySpec getKey(String encryptionKey)
    {
        String tmpKey = encryptionKey.substring(32);
        return new SecretKeySpec(hexToData(tmpKey), "AES");
    }

    /**
     * Missing keys give null. org.json turns a JSON null into the text "null", so both that and a
     * literal "null" string also give null.
     */
    public static String getJSONString(JSONObject json, String key) {
        String result = null;
        try{
            result = json.getString(key);
            if(result.equals("null") || result == JSONObject.NULL) {
                result = null;
            }
        }catch (JSONException e){ }
        return result;
    }


    /**
     * Missing or non-boolean values give false; the JSONObject must be non-null, but a null one
     * also falls into the catch.
     */
    public static boolean getJSONBoolean(JSONObject json, String key)
    {
        boolean result = false;
        try {
            result = json.getBoolean(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns 0 for a missing key, so 0 cannot be told apart from absence;
     * getNumberFromAgentAvailabilityPayload relies on that.
     */
    public static int getJSONInt(JSONObject json, String key)
    {
        int result = 0;
        try {
            result = json.getInt(key);
        } catch (Exception e) {
        }
        return result;
    }

    public static long getJSONLong(JSONObject json, String key)
    {
        long result = 0;
        try {
            result = json.getLong(key);
        } catch (Exception e) {
        }
        return result;
    }

    public static double getJSONDouble(JSONObject json, String key)
    {
        double result = 0;
        try {
            result = json.getDouble(key);
        } catch (Exception e) {
        }
        return result;
    }

    public static JSONObject getJSONObject(JSONObject json, String key)
    {
        JSONObject result = null;
        try {
            result = json.getJSONObject(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unlike getObjectFromJSONArray, a JSON null comes back as JSONObject.NULL here, not as Java
     * null.
     */
    public static Object getObjectFromJSON(JSONObject json, String key)
    {
        Object result = null;
        try {
            result = json.get(key);
        } catch (Exception e) {
        }
        return result;
    }

    public static JSONArray getJSONArray(JSONObject json, String key)
    {
        JSONArray result = null;
        try {
            result = json.getJSONArray(key);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Out-of-range indexes and JSON nulls both give Java null, which the decrypt and encrypt loops
     * treat as nothing to process.
     */
    public static Object getObjectFromJSONArray(JSONArray json, int index)
    {
        Object result = null;
        try {
            result = json.get(index);
            if (result == JSONObject.NULL) result = null;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A null string removes the key, following org.json's put semantics; errors are swallowed.
     */
    public static void putJSONString(JSONObject json, String key, String s)
    {
        try {
            json.put(key, s);
        } catch (Exception e) {
        }
    }

    public static void putJSONBoolean(JSONObject json, String key, boolean value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public static void putJSONInt(JSONObject json, String key, int value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public static void putJSONLong(JSONObject json, String key, long value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Same removal-on-null rule as putJSONString; decryptJSON uses it to drop "encrypted" and
     * "serialized".
     */
    public static void putObjectToJSON(JSONObject json, String key, Object value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public static void putJSONDouble(JSONObject json, String key, double value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public static void putJSONObject(JSONObject json, String key, JSONObject value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public static void putJSONArray(JSONObject json, String key, JSONArray value)
    {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Writes at an index; org.json pads with nulls when the index is past the end.
     */
    public static void putObjectToJSONArray(JSONArray json, Object value, int index)
    {
        try {
            json.put(index, value);
        } catch (Exception e) {
        }
    }

    /**
     * Appends without a try block; JSONArray.put(Object) declares no checked exception.
     */
    public static void putObjectToJSONArray(JSONArray json, Object value)
    {
        json.put(value);
    }

    /**
     * With org.json accumulate, the first value is stored as is and a second one for the same key
     * turns the entry into an array.
     */
    public static void accumulateInJSON(JSONObject json, String key, Object value)
    {
        try {
            json.accumulate(key, value);
        } catch (Exception e) {
        }
    }

    public static String fixAvatarUrl(String url) {
        if(url != null && url.startsWith("//")) {
            return "https:" + url;
        }
        return url;
    }
    
    /**
     * Expects a millisecond-precision timestamp; a trailing Z is rewritten to +0000 for
     * SimpleDateFormat's Z pattern. Input without milliseconds fails to parse and returns null,
     * and null input throws.
     */
    public static Date parseISO8601String(String str) {
        if(str.endsWith("Z")) {
            str = str.replace("Z", "+0000");
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        Date d = null;
        try {
            d = dateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Renders a view off-screen at its unconstrained measured size; a view measuring 0 in either
     * dimension makes createBitmap throw, which is caught and returns null.
     */
    public static Bitmap viewToImage(View v) {
    	Bitmap b = null;
    	if (v != null) {
			try {
				v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				// The view has to be laid out at the measured size before drawing, or it would
				// draw with its old or empty bounds.
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				v.draw(c);
			} catch (Exception ignore) {
			}
		}
    	return b;
    }

    /**
     * Returns a new bitmap rotated about its origin; for 90 degrees the width and height swap.
     * Failures give null, and the source bitmap is not recycled.
     */
    public static Bitmap rotateBitmap(Bitmap b, float degrees) {
    	Bitmap rb = null;
    	if (b != null) {
    		try {
    			Matrix matrix = new Matrix(); 
    	        matrix.postRotate(degrees); 
    			rb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    		} catch (Exception e) {
    	  	}
    	}
    	return rb;
    }
    
    @SuppressLint("NewApi")
    public static void setBackgroundToView(View v, Drawable dr)
    {
    	if (v != null)
    	{
    		// setBackground exists from API 16; older devices take the older setter with the same
    		// effect.
    		if (JalverexUtils.getAndroidVersion() >= 16)
    		{
    			v.setBackground(dr);
    		} else {
    			v.setBackgroundDrawable(dr);
    		}
    	}
    }

    /**
     * Bitmap drawables return their own backing bitmap. Other drawables are drawn into a new ARGB
     * bitmap at their intrinsic size, which must be positive.
     */
    public static Bitmap drawableResourceToBitmap(Context context, int drawableResId) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
       
    /**
     * Returns null instead of throwing when the core context is not available.
     */
    public static AssetManager getAssetManager() {
		if (JalverexCore.getContext() != null) {
			return JalverexCore.getContext().getAssets();
		}
		return null;
    }
    
    /**
     * Returns -1 on any parse failure; as an ARGB int that is the same value as opaque white.
     */
    public static int parseColorString(String colorDef) {
    	int color = -1;
    	try {
			color = Color.parseColor(colorDef);
		} catch (Exception e) {
		}
    	return color;
    }

    /**
     * Scales each RGB channel by amount and rounds up, keeping alpha: amount 0.8 turns red 100
     * into 80; values below 1 darken.
     */
    public static int getDarkerColor(int color, float amount) {
        int red = (int) Math.ceil(Color.red(color) * amount);
        int green = (int) Math.ceil(Color.green(color) * amount);
        int blue = (int) Math.ceil(Color.blue(color) * amount);

        int alpha = Color.alpha(color);
        return Color.argb(alpha, Math.max(0, red), Math.max(0, green), Math.max(0, blue));
    }

    public static int getLighterColor(int color) {
        // Adds a fixed 128 to each channel, clamped at 255: red 200 becomes 255 and red 50 becomes
        // 178, with alpha kept.
        int amount = Math.round(255 * (float).5);
        int red = (int) Math.ceil(Color.red(color) + amount );
        int green = (int) Math.ceil(Color.green(color) + amount );
        int blue = (int) Math.ceil(Color.blue(color) + amount );

        int alpha = Color.alpha(color);
        return Color.argb(alpha, Math.min(255, red), Math.min(255, green), Math.min(255, blue));
    }

    /**
     * Counts only a showing framework ActionBar of the current activity; with no activity or a
     * hidden bar the result is 0.
     */
    public static int getActionBarHeight() {
    	int actionBarHeight = 0;
    	Activity act = JalverexCore.manager().getCurrentActivity();
    	if (act != null && act.getActionBar() != null && act.getActionBar().isShowing()) {
    		actionBarHeight = act.getActionBar().getHeight();
    	}
    	return actionBarHeight;
    }
    
    public static int getStatusBarHeight() {
    	Context ctx = JalverexCore.getContext();
    	int statusBarHeight = 0;
    	if (ctx != null) {
        	Resources res = ctx.getResources();
        	if (res != null) {
        		// Looks up the platform dimension by name in the "android" package; if it is not
        		// found the id is 0 and the height stays 0.
        		int resId = res.getIdentifier("status_bar_height", "dimen", "android");
            	if (resId > 0) {
            		statusBarHeight = res.getDimensionPixelSize(resId);
            	}
        	}
    	}
    	return statusBarHeight;
    }
    
    /**
     * Sum of the two heights, each 0 when unavailable.
     */
    public static int getTopBarsHeight() {
    	return getStatusBarHeight() + getActionBarHeight();
    }

    public static void expand(final ViewGroup v, int duration) {
    	if(v == null) return;
    	final int targetHeight;

    	// measure is passed layout-param constants as measure specs, and the target read next is
    	// the layout-params height, which measure does not change.
    	v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	targetHeight = v.getLayoutParams().height;
    	expand(v, duration, targetHeight);
    }



    /**
     * Same as expand but drives both views; the target again comes from the parent's existing
     * layout-params height.
     */
    public static void expandBoth(final ViewGroup parent, final ViewGroup child, int duration) {
        if (parent == null) return;
        if (child == null) return;

        parent.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int targetHeight = parent.getLayoutParams().height;
        expandBoth(parent, child, duration, targetHeight);
    }

    /**
     * Sets the height to 0, makes the view visible, then animates the layout height up to
     * targetHeight with deceleration.
     */
    public static void expand(final ViewGroup v, int duration, int targetHeight) {
    	if(v == null) return;

    	v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    	v.getLayoutParams().height = 0;
    	v.setVisibility(View.VISIBLE);
    	ValueAnimator valueAnimator = ValueAnimator.ofInt(0, targetHeight);
    	valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

    		@Override
    		public void onAnimationUpdate(ValueAnimator animation) {
    			v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
    			v.requestLayout();
    			// The parent is asked to lay out again on each frame so siblings move as the view
    			// grows.
    			if (v.getParent() != null) v.getParent().requestLayout();
    		}
    	});
    	valueAnimator.setInterpolator(new DecelerateInterpolator());
    	valueAnimator.setDuration(duration);
    	valueAnimator.start();
    }

    /**
     * Defers by 100 ms on the main thread so the view has time to take its size before _slideDown
     * reads it.
     */
    public static void slideDown(final ViewGroup v, final int duration, final int yOffset, final Runnable runnable) {
        //wait a bit for the view to set its size
        JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
           public void run(){
               _slideDown(v, duration, yOffset, runnable);
           }
          }, 100);
    }

    /**
     * Places the view one height above yOffset and animates its Y down to yOffset; yOffset 0 and
     * height 120 runs Y from -120 to 0.
     */
    public static void _slideDown(final ViewGroup v, int duration, int yOffset, final Runnable runnable) {
        if(v == null) return;
        float startY;
        float endY;

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int h = v.getLayoutParams().height;
        startY = yOffset - h;
        endY = yOffset;
        v.setY(startY);
        v.setVisibility(View.VISIBLE);

        final ValueAnimator valueAnimator = ValueAnimator.ofInt((int) startY, (int) endY);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer currentValue = (Integer) animation.getAnimatedValue();
                v.setY(currentValue);
                // The callback runs on every animation frame, not only once at the end.
                if(runnable != null) {
                    runnable.run();
                }
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Same 100 ms main-thread delay as slideDown, then runs _slideUp.
     */
    public static void slideUp(final ViewGroup v, final int duration, final int yOffset, final ValueAnimator.AnimatorUpdateListener updateListener, final Runnable completion) {
        //wait a bit for the view to set its size
		JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
			public void run(){
				_slideUp(v, duration, yOffset, updateListener, completion);
			}
		}, 100);
    }

    /**
     * Moves the view from yOffset up by its height while fading it, then hides it. The extra
     * update listener and completion are called in addition to this.
     */
    public static void _slideUp(final ViewGroup v, int duration, int yOffset, final ValueAnimator.AnimatorUpdateListener updateListener, final Runnable completion) {
        if(v == null) return;
        int startY;
        final int endY;

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int h = v.getLayoutParams().height;
        startY = yOffset;
        endY = yOffset - h;
        v.setVisibility(View.VISIBLE);

        final ValueAnimator valueAnimator = ValueAnimator.ofInt(startY, endY);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer currentValue = (Integer) animation.getAnimatedValue();
                v.setY(currentValue);
                // Alpha is 1 minus endY divided by the current Y: yOffset 300 and height 100 give
                // alpha about 0.33 at the start and 0 at Y 200.
                v.setAlpha(1.0f - (endY / currentValue.floatValue()));
                // On the last frame the view becomes GONE and alpha is reset to 1 so it is fully
                // opaque when shown again.
                if(((Integer) animation.getAnimatedValue()).intValue() == endY) {
                    v.setVisibility(View.GONE);
                    v.setAlpha(1.0f);
                }
                if(updateListener != null) {
                    updateListener.onAnimationUpdate(animation);
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(completion != null) {
                    completion.run();
                }
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }


    /**
     * Parent and child start at height 0 and both get the same animated height each frame, ending
     * at targetHeight.
     */
    public static void expandBoth(final ViewGroup parent, final ViewGroup child, int duration, int targetHeight) {
        if (parent == null) return;
        if (child == null) return;

        parent.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        child.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        parent.getLayoutParams().height = 0;
        parent.setVisibility(View.VISIBLE);

        child.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                parent.getLayoutParams().height = value;
                child.getLayoutParams().height = value;
                parent.requestLayout();
                child.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }
	
    /**
     * Despite its name, it animates the layout height from 0 up to targetHeight, not down from the
     * current height.
     */
    public static void collapse(final ViewGroup v, int duration, int targetHeight) {
    	if(v == null) return;
    	ValueAnimator valueAnimator = ValueAnimator.ofInt(0, targetHeight);
    	valueAnimator.setInterpolator(new DecelerateInterpolator());
    	valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    		@Override
    		public void onAnimationUpdate(ValueAnimator animation) {
    			v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
    			v.requestLayout();
    		}
    	});
    	valueAnimator.setInterpolator(new DecelerateInterpolator());
    	valueAnimator.setDuration(duration);
    	valueAnimator.start();
    }
	
    /**
     * mutate() gives this drawable its own state so the colour filter does not spread to other
     * users of the same resource; SRC_IN keeps the shape's alpha and fills it with the colour.
     */
    public static Drawable maskResourceWithColor(int id, int color) {
		Context c = JalverexCore.getContext();
		if (c != null) {
			Drawable d = getDrawable (c.getResources(), id);
			if (d != null) {
				d = d.mutate();
				d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return d;
			}
		}
		return null;
	}
    /**
     * White text on dark backgrounds and black on light ones, using the isDarkColor threshold.
     */
    public static int foregroundColorForBackground(int bgColor) {
        if (isDarkColor(bgColor)) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }

    /**
     * Returns `true` if the passed color is considered a dark color.
     */
    public static boolean isDarkColor(int color) {
        // Weighted luminance: mid-grey 128 gives weighted sum 126.8, darkness 0.503, so it is
        // dark; white gives 0.009 and is not. Alpha is ignored.
        double r = (Color.red(color)) * 0.29d;
        double g = (Color.green(color)) * 0.587d;
        double b = (Color.blue(color)) * 0.114d;

        double darknessScore = 1.0d - ((r + g + b) / 255.0d);

        return darknessScore >= 0.5d;
    }

    /**
     * Maps a config name to a raw resource and returns an open stream, or null for unknown names
     * or when there are no resources; the caller must close it.
     */
    public static InputStream getSmackConfigWithName(String resourceName) {
    	Resources res = getResources();
    	InputStream is = null;
    	if (res != null) {
    		// This check stands apart from the chain below; for "smack.config" none of the later
    		// names match, so its stream is kept.
    		if ("smack.config".equalsIgnoreCase(resourceName)) {
    			is = res.openRawResource(R.raw.smack_smack_config_xml);
    		} 
    		// Only one of these names can match, so at most one stream is opened per call.
    		if ("extensions.providers".equalsIgnoreCase(resourceName)) {
    			is = res.openRawResource(R.raw.smack_extensions_prov);
    		} else if ("extensions.xml".equalsIgnoreCase(resourceName)) {
    			is = res.openRawResource(R.raw.smack_extensions_xml);
    		} else if ("smackim.providers".equalsIgnoreCase(resourceName)) {
    			is = res.openRawResource(R.raw.smack_smackim_prov);
    		} else if ("smackim.xml".equalsIgnoreCase(resourceName)) {
    			is = res.openRawResource(R.raw.smack_smackim_xml);
    		} else if ("smacktcp.providers".equalsIgnoreCase(resourceName)) {
    			is = res.openRawResource(R.raw.smack_smacktcp_prov);
    		}
    	}
		return is;
	}
}
