/*
 * A bound-service shell that only logs: the constructor logs its start, and onBind logs the intent
 * and returns null, so binding yields no binder.
 */
package com.jalverex.sdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalverex.sdk.internal.JalverexLog;

public class JalverexPushService extends Service {
    public JalverexPushService() {
        JalverexLog.VDLog("JalverexPushService start");
    }

    @Override
    public IBinder onBind(Intent intent) {
        JalverexLog.VDLog("Intent: "+intent);
        return null;
    }
}
