/*
 * Registers the app for Google Cloud Messaging push and reports the outcome through a
 * caller-supplied callback, using one lazily created shared instance. register saves the callbacks
 * and starts JalverexPushService when it is not already running. It then reports the cached ID if
 * one is held. Otherwise it checks Google Play Services and, if they are available, requests a
 * registration ID in a background task. A static helper cancels the posted push notification.
 */
package com.jalverex.sdk.internal.managers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.push.JalverexNotificationBroadcastReceiver;
import com.jalverex.sdk.push.JalverexPushService;

public class JalverexNotificationManager {

	public static final String TAG = "JalverexNotificationManager";

	/**
	 * Created on the first manager() call and reused by every later call.
	 */
	private static JalverexNotificationManager sInstance = null;
	
	/**
     * The GCM sender ID used for registration.
     */
	private String senderID;
	/**
     * Full device registration ID.
     */
    private String regID;
    
    public static final String EXTRA_MESSAGE = "message";
    
    /**
	 * The Google Cloud Messaging service.
	 */
	GoogleCloudMessaging gcm;
	
    /**
     * Request code handed to the Play Services error dialog, so the activity can tell which
     * request a returned result belongs to.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
	 * A reference to a callback object for notification manager registration
	 */
	private JalverexNotificationManagerCallbacks callbacks = null;
    
    /**
	 * Returns an instance of the Google Cloud Messaging Service for this application.  
	 */
	public GoogleCloudMessaging getGCM() {
		// Reads and writes the field through the singleton, so every caller shares one
		// GoogleCloudMessaging built from whichever activity is current on first use.
		if (manager().gcm == null) {
			Activity act = Jalverex.manager().getCurrentActivity();
			manager().gcm = GoogleCloudMessaging.getInstance(act);
		}
		return manager().gcm;
	}
	
    /**
     * Synchronized so that concurrent first calls cannot each create their own instance.
     */
    public static synchronized JalverexNotificationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexNotificationManager();
        }
        return sInstance;
    }
    
    public void register(String senderID, JalverexNotificationManagerCallbacks cb, boolean showPlayServicesPopup) {
    	
    	// A null cb keeps the callbacks from an earlier call instead of clearing them.
    	if(cb != null) {
    		this.callbacks = cb;
    	}
    	
    	final Activity act = Jalverex.manager().getCurrentActivity();
    	
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
    	
    	// The service is started only when no running service has JalverexPushService's class
    	// name, so repeated register calls do not launch it again.
    	if(!isPushServiceRunning()) {
    		JalverexLog.VDLog("isPushServiceRunning NO");
        	Intent i = new Intent(Jalverex.getContext(), JalverexPushService.class);
            act.startService(i);	
    	} else {
    		JalverexLog.VDLog("isPushServiceRunning YES");
    	}
    	
    	// A held ID is reported at once, with no Play Services check and no GCM request.
    	if(hasToken()) {
			Jalverex.setPushRegistrationID(regID);
    		callbacks.onSuccess(regID);
    	} else {
	    	// Stored before the background task starts, because that task reads senderID from the
	    	// singleton.
	    	this.senderID = senderID;
	    	if(checkPlayServices(act,showPlayServicesPopup)) {
	    		registerInBackground();
	    	} else {
	    		if(callbacks != null) {
	    			callbacks.onFailure();
	    		}
	    	}
    	}
    }
    
    /**
     * Asks for all running services (limit Integer.MAX_VALUE) and matches on the fully qualified
     * class name.
     */
    private boolean isPushServiceRunning() {
    	Context ctx = Jalverex.getContext();
    	ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (JalverexPushService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     *
     * @return true if Google Play Services is available.
     */
	private boolean checkPlayServices(Activity act, boolean showPlayServicesPopup) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
        // The dialog appears only for a user-recoverable error when the caller asked for it.
        // Either way the method returns false, so register reports failure even while the dialog
        // is showing.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)
            		&& showPlayServicesPopup) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, act,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
    
    private boolean hasToken() {
    	if(this.regID != null) {
    		return true;
    	}
    	return false;
    }
	
    /**
     * Registers the application with GCM servers asynchronously.
     */
    private void registerInBackground() {
    	JalverexUtils.dispatch_async(new Runnable() {  			
			@Override
			public void run() {
                // gcm.register makes a blocking network call, which is why it runs inside the
                // Runnable handed to dispatch_async. Any exception it throws goes to onFailure,
                // and the Jalverex registration ID is left unchanged.
                String regID = "";
            	GoogleCloudMessaging gcm = JalverexNotificationManager.manager().getGCM();
                try {
                    
                    // Registers with a single sender, the ID saved by register.
                    regID = gcm.register(new String[] { JalverexNotificationManager.manager().senderID });

                    Jalverex.setPushRegistrationID(regID);
                    if(JalverexNotificationManager.this.callbacks != null)
                    	JalverexNotificationManager.this.callbacks.onSuccess(regID);
                } catch (Exception ex) {
                	if(JalverexNotificationManager.this.callbacks != null)
                		JalverexNotificationManager.this.callbacks.onFailure();
                }
			}
		});
    }
    
    /**
     * Cancels only the notification posted under the receiver's NOTIFICATION_ID, and does nothing
     * when Jalverex has no context.
     */
    public static void dismissNotifications() {
    	Context ctx = Jalverex.getContext();
    	if(ctx != null) {
    		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationManager.cancel(JalverexNotificationBroadcastReceiver.NOTIFICATION_ID);
    	}
    }
    
    /**
     * Callback interface for notifying the notification manager state of
     * registration success/failure
     */
    public interface JalverexNotificationManagerCallbacks {
    	/**
    	 * Receives the registration ID from GCM, or the cached one when register already holds an
    	 * ID.
    	 */
    	public void onSuccess(String registrationID);
    	public void onFailure();
    }
}
