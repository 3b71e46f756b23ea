/*
 * Transparent activity that asks the user for runtime permissions and reports the outcome through
 * JalverexCore.manager()._notifyPermissionResult under the request id it was started with.
 * JalverexPermissionChecker launches it with the permissions and id as intent extras, and onCreate
 * stores them. onStart checks them and, if any are missing, shows the system request, whose answer
 * arrives in onRequestPermissionsResult. Every path finishes the activity.
 */
package com.jalverex.sdk.internal.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexCore;

public class JalverexPermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public int mRequestId;
    public String[] mPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.JalverexTransparentActivityTheme);
        // A missing id reads as -1 and missing permissions as null; checkPermissions reports the
        // null case as denied.
        int requestId = getIntent().getIntExtra(JalverexPermissionChecker.extraRequestId, -1);
        String[] permissions = (String[]) this.getIntent().getSerializableExtra(JalverexPermissionChecker.extraPermissions);
        mRequestId = requestId;
        mPermissions = permissions;
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPermissions();
    }

    @SuppressLint("NewApi")
    public void checkPermissions() {
        Context ctx = JalverexCore.getContext();
        if ((ctx == null) || mPermissions == null) {
            JalverexCore.manager()._notifyPermissionResult(mRequestId, mPermissions, false);
            finish();
            return;
        }
        boolean hasPermission = true;
        // Granted only if every entry is granted, so an empty array counts as granted.
        for (int i = 0; i < mPermissions.length; i++) {
            hasPermission &= ctx.checkSelfPermission(mPermissions[i]) == PackageManager.PERMISSION_GRANTED;
        }

        if (hasPermission) {
            JalverexCore.manager()._notifyPermissionResult(mRequestId, mPermissions, true);
            finish();
        } else {
            // Uses the shared requestCode so onRequestPermissionsResult can recognise its own
            // answer.
            requestPermissions(mPermissions, JalverexPermissionChecker.requestCode);
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers with other request codes are not reported, but the activity still finishes
        // below.
        if (requestCode == JalverexPermissionChecker.requestCode) {
            //Check if all the requested permissions were granted; an empty result means the request was interrupted
            boolean hasPermission = grantResults.length > 0;
            for (int i = 0; i < permissions.length; i++) {
                hasPermission &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            // Reports the permissions array from the callback, not mPermissions.
            JalverexCore.manager()._notifyPermissionResult(mRequestId, permissions, hasPermission);

        }
        finish();
    }
}
