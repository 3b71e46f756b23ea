/*
 * Captures the current activity's screen as a Base64 JPEG at quality 30, together with the
 * activity title, and turns it into a "screenshot" event. A static event signals the stop.
 * takeCurrentPage copies the view's drawing cache and leaves w and h at 0. _takeCurrentPage paints
 * the window background and the view onto a full-screen bitmap, scales it down by scaledDensity,
 * and records the scaled size. Both capture methods return null when there is no current activity.
 */
package com.jalverex.sdk.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class JalverexPage {
    public String name;
    public String base64Image;
    private int w,h;

    public static JalverexPage takeCurrentPage() {
        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity == null) return null;
        // rootView is used below without a null check.
        final View rootView = activity.findViewById(android.R.id.content).getRootView();
        // If no cache bitmap is obtained, nothing is compressed and the image is encoded from an
        // empty stream.
        Bitmap screenshot = null;
        if (rootView != null) {
            rootView.buildDrawingCache();
            screenshot = rootView.getDrawingCache();
        }
        JalverexLog.VDLog("Screenshot " + screenshot);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compression happens before destroyDrawingCache, which releases the cached bitmap the
        // view owns.
        if (screenshot != null) screenshot.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        rootView.destroyDrawingCache();
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        JalverexPage _pagedata = new JalverexPage();
        if (activity.getTitle() != null) _pagedata.name = activity.getTitle().toString();
        _pagedata.base64Image = encodedImage;
        return _pagedata;
    }

    public static JalverexPage _takeCurrentPage() {
        JalverexPage _pagedata = null;
        // Screen size in pixels, used for the canvas and for the scaled size.
        WindowManager wm = (WindowManager) JalverexCore.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Activity activity = JalverexCore.manager().getCurrentActivity();
        JalverexLog.VDLog("SCREENSHOT" + activity);
        if (activity != null) {
            View rootView = activity.findViewById(android.R.id.content).getRootView();
            // ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
            Bitmap screenBitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(screenBitmap);
            // paint the theme's window background first, then the view hierarchy on top
            Resources.Theme theme = activity.getTheme();
            TypedArray ta = theme.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            // Falls back to resource id 0 when the theme has no windowBackground.
            int res = ta.getResourceId(0, 0);
            Drawable drawable = JalverexUtils.getDrawable(activity.getResources(), res);
            // The background is drawn first so that transparent areas of the view show the window
            // background, because JPEG stores no alpha.
            drawable.draw(canvas);
            rootView.draw(canvas);
            // For example, 1080x1920 with a scaledDensity of 3.0 gives 360x640, and the int cast
            // truncates any fraction. scaledDensity includes the font scale, so a larger font
            // setting gives a smaller image.
            screenBitmap = Bitmap.createScaledBitmap(screenBitmap, (int) (metrics.widthPixels / metrics.scaledDensity), (int) (metrics.heightPixels / metrics.scaledDensity), false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            screenBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            try {
                baos.flush();
            } catch (Exception ignored) {

            }
            _pagedata = new JalverexPage();
            // Same values as the scaled bitmap, so getEvent reports the real image size.
            _pagedata.w = (int) (metrics.widthPixels / metrics.scaledDensity);
            _pagedata.h = (int) (metrics.heightPixels / metrics.scaledDensity);
            if (activity.getTitle() != null) _pagedata.name = activity.getTitle().toString();
            _pagedata.base64Image = encodedImage;
        }
        return _pagedata;
    }


    public JalverexEvent getEvent() {
        JalverexEvent event = new JalverexEvent();
        JSONObject dict = new JSONObject();
        if (name != null) JalverexUtils.putJSONString(dict, "title", name);
        if (base64Image != null) {
            // The data URI prefix lets the receiver use the string directly as an image URL.
            String b64 = "data:image/jpeg;base64," + base64Image;
            JalverexUtils.putJSONString(dict, "url", b64);
        }
        // Width and height are written even when 0, as they are for pages from takeCurrentPage.
        JalverexUtils.putJSONInt(dict, "width", w);
        JalverexUtils.putJSONInt(dict, "height", h);
        // The flag is added only when true, so square sizes, including 0x0, omit it.
        if (w > h) JalverexUtils.putJSONBoolean(dict, "landscape", true);

        event.eventData = dict;
        event.eventName = "screenshot";
        return event;
    }

    public static JalverexEvent getStopScreenshotEvent() {
        JalverexEvent event = new JalverexEvent();
        event.eventName = "screenshotstop";
        return event;
    }

}
