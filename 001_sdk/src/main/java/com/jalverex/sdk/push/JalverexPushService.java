package com.jalverex.sdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalverex.sdk.internal.JalverexLog;

public class JalverexPushService extends Service {

    public JalverexPushService() {
        JalverexLog.VDLog("JalverexPushService start");
    }

    /**
     * Binding is not supported: the intent is logged and null is returned.
     */
    public IBinder onBind(Intent intent) {
        JalverexLog.VDLog("Intent: " + intent);
        return null;
    }
}
