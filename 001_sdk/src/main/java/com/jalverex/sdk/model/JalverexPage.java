/*
 * Captures the current activity's screen as a low-quality JPEG, Base64-encodes it, and getEvent
 * wraps it with the activity title into a "screenshot" event whose URL is a data URI.
 * takeCurrentPage reads the root view's drawing cache at full size and leaves width and height at
 * 0. _takeCurrentPage draws the window background and root view onto a display-sized canvas,
 * scales it down by scaledDensity and records that scaled size. takeCurrentPage requires a current
 * activity; _takeCurrentPage returns null when there is none.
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

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class JalverexPage {

    public String name;
    public String base64Image;

    /**
     * Set only by _takeCurrentPage; pages from takeCurrentPage report 0 for both.
     */
    private int w;
    private int h;

    public static JalverexPage takeCurrentPage() {
        Bitmap bitmap = null;
        Activity currentAct = Jalverex.manager().getCurrentActivity();

        View v1 = currentAct.findViewById(android.R.id.content);
        // The root view of the content view is the whole window decor, so the capture includes
        // bars drawn by the window.
        v1 = v1.getRootView();
        if (v1 != null) {
            v1.buildDrawingCache();
            bitmap = v1.getDrawingCache();
        }

        JalverexLog.VDLog("Screenshot", "" + bitmap);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // If no cache bitmap is produced, nothing is compressed and the page carries an encoding
        // of zero bytes.
        if (bitmap != null) {
            // Quality 30 of 100 trades detail for a smaller Base64 payload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        }

        // The cache is released only after compress has read it.
        v1.destroyDrawingCache();

        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        JalverexPage retval = new JalverexPage();

        if (currentAct.getTitle() != null) {
            retval.name = currentAct.getTitle().toString();
        }
        retval.base64Image = encodedImage;

        return retval;
    }

    public static JalverexPage _takeCurrentPage() {
        JalverexPage retval = null;

        WindowManager windowManager = (WindowManager) Jalverex.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        Activity currentAct = Jalverex.manager().getCurrentActivity();

        JalverexLog.VDLog("SCREENSHOT" + currentAct);

        if (currentAct != null) {
            View v1 = currentAct.findViewById(android.R.id.content);
            v1 = v1.getRootView();
            // ARGB_4444 uses 2 bytes per pixel, so a 1080x1920 display needs about 4 MB before
            // scaling.
            Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_4444);

            Canvas canvas = new Canvas(bitmap);

            // draw the theme's window background first
            Resources.Theme activityTheme = currentAct.getTheme();
            TypedArray a = activityTheme.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            // Yields 0 when the theme defines no window background.
            int resourceId = a.getResourceId(0, 0);

            Drawable sourceBgd = currentAct.getResources().getDrawable(resourceId);
            // The background is drawn first so transparent areas of the view show the theme
            // background instead of black.
            sourceBgd.draw(canvas);

            v1.draw(canvas);

            // Divides by scaledDensity with integer truncation and no filtering. For example,
            // 1080x1920 at scaledDensity 3 gives 360x640.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (dm.widthPixels / dm.scaledDensity), (int) (dm.heightPixels / dm.scaledDensity), false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);

            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            try {
                baos.flush();
            }
            catch (Exception e) {
            }

            baos = null;
            sourceBgd = null;
            bitmap = null;
            canvas = null;

            retval = new JalverexPage();
            // Uses the same division as the scaled bitmap, so the reported size matches the
            // encoded image.
            retval.w = (int) (dm.widthPixels / dm.scaledDensity);
            retval.h = (int) (dm.heightPixels / dm.scaledDensity);
            if (currentAct.getTitle() != null) {
                retval.name = currentAct.getTitle().toString();
            }
            retval.base64Image = encodedImage;
        }

        return retval;
    }

    public JalverexEvent getEvent() {
        JalverexEvent e = new JalverexEvent();
        JSONObject dict = new JSONObject();

        if (name != null) {
            JalverexUtils.putJSONString(dict, "title", name);
        }

        if (base64Image != null) {
            // The data URI prefix declares JPEG, matching the compress format.
            String urlValue = "data:image/jpeg;base64,";
            urlValue += base64Image;

            JalverexUtils.putJSONString(dict, "url", urlValue);
        }

        JalverexUtils.putJSONInt(dict, "width", w);
        JalverexUtils.putJSONInt(dict, "height", h);
        // The key is added only when width exceeds height, so square pages, portrait pages and
        // zero-sized pages from takeCurrentPage omit it.
        if (w > h) {
            JalverexUtils.putJSONBoolean(dict, "landscape", true);
        }

        e.eventData = dict;
        e.eventName = "screenshot";

        return e;
    }

}
