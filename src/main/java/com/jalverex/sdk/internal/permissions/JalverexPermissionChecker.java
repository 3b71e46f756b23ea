/*
 * Entry point for permission checks: check goes to the main thread and settles each request either
 * at once or by starting JalverexPermissionActivity. Below Android M every permission counts as
 * granted, and with no context the request is reported as denied. When all permissions are already
 * granted, success is reported directly. Only a missing permission starts the activity, which
 * reports later under the same request id. The extra keys and requestCode tie this class to that
 * activity.
 */
package com.jalverex.sdk.internal.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.Arrays;

@SuppressLint("NewApi")
public class JalverexPermissionChecker extends Activity {
    /**
     * Intent extra keys that JalverexPermissionActivity reads back in onCreate.
     */
    public static String extraPermissions = "JalverexPermissionExtrasPermissions";
    public static String extraRequestId = "JalverexPermissionExtrasRequestId";
    /**
     * Request code shared with JalverexPermissionActivity to match its permission results.
     */
    public static int requestCode = 11223;

    private int mRequestId;

    /**
     * Single-permission shortcut that wraps the name in a one-element array.
     */
    public static void check(final int requestId, String permission) {
        check(requestId, new String[]{permission});
    }

    /**
     * Results are always delivered through _notifyPermissionResult with requestId, not through
     * JalverexPermissionCheckerResult.
     */
    public static void check(final int requestId, final String[] permissions) {
        // check and then checkPermissions each go through dispatch_on_main_thread on a new
        // instance, so _checkPermissions runs on a third instance.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexPermissionChecker p = new JalverexPermissionChecker();
                p.checkPermissions(requestId, permissions);
            }
        });
    }

    public interface JalverexPermissionCheckerResult {
        public void onSuccess();

        public void onFailure();
    }

    public void checkPermissions(final int requestId, final String[] permissions) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexPermissionChecker p = new JalverexPermissionChecker();
                p._checkPermissions(requestId, permissions);
            }
        });

    }

    public void _checkPermissions(final int requestId, final String[] permissions) {
        //Runtime permissions exist only from Android M; missing ones are requested through JalverexPermissionActivity
        Context ctx = JalverexCore.getContext();
        // Set before the context check so the denial below carries the caller's id.
        mRequestId = requestId;
        JalverexLog.VDLog("Checkpermission " + Arrays.toString(permissions) + " ctx " + ctx);
        if ((ctx == null)) {
            JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, false);
            JalverexLog.VDLog("Checkpermission  false " + Arrays.toString(permissions) + " ctx " + ctx);
            return;
        }

        if (JalverexUtils.getAndroidVersion() < android.os.Build.VERSION_CODES.M) { //manifest only under m
            JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, true);
            JalverexLog.VDLog("Checkpermission  true <23 " + Arrays.toString(permissions) + " ctx " + ctx);

            return;
        }
        boolean hasPermission = true;
        // Grants only if every entry passes hasPermission; an empty array reports success.
        for (int i = 0; i < permissions.length; i++) {
            hasPermission &= hasPermission(permissions[i]);
            JalverexLog.VDLog("Checkpermission  haspermission? " + hasPermission + " " + permissions[i] + " ctx " + ctx);

        }
        if (hasPermission) {
            JalverexLog.VDLog("Checkpermission  haspermission!  ctx " + ctx);

            JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, true);

        } else {
            // FLAG_ACTIVITY_NEW_TASK is needed because the SDK context may not be an Activity. The
            // permissions array travels as a Serializable extra, which the activity casts back to
            // String[].
            Intent i = new Intent(JalverexCore.getContext(), JalverexPermissionActivity.class);
            i.putExtra(JalverexPermissionChecker.extraPermissions, permissions);
            i.putExtra(JalverexPermissionChecker.extraRequestId, requestId);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JalverexCore.getContext().startActivity(i);
            JalverexLog.VDLog("Checkpermission  NOT haspermission! launching JalverexPermissionActivity class" + JalverexPermissionActivity.class + " ctx " + ctx);
        }
    }

    /**
     * Returns false with no context or a null name, true below Android M, otherwise whether the
     * permission is granted.
     */
    public static boolean hasPermission(String permissionToCheck) {
        boolean result = false;
        Context ctx = JalverexCore.getContext();
        if (ctx != null && permissionToCheck != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                result = ctx.checkSelfPermission(permissionToCheck) == PackageManager.PERMISSION_GRANTED;
            } else {
                result = true;
            }
        }
        return result;
    }
}
