/*
 * Fetches the device location through a singleton whose start, stop, restart and location-handling
 * steps are all queued on its own JalverexBackgroundQueue. As a result, isFetching and the
 * listener registration change in the order the calls were made. A start first tries the freshest
 * cached location across providers, and otherwise registers one LocationListener. Each location,
 * cached or live, goes through manageLocation to the validity check, geocoding and the callback.
 * When neither GPS nor network is enabled, a start shows a settings dialog instead and sets a flag
 * that retryFetchIfNeeded later consumes to start again.
 */
package com.jalverex.sdk.internal.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.JalverexGeoLocation;

import java.util.List;

/**
 * Centralizes location acquiring. A last known location from any provider is
 * reused as long as it is not more than 15 min. old; otherwise location updates
 * are requested with fine accuracy criteria. Each location is reverse geocoded
 * and passed to the registered callback.
 */
public class JalverexLocationManager {

    public interface JalverexLocationCallback {
        public void notifyNewLocation(JalverexGeoLocation location);
    }

    /**
     * Seconds between updates; 0 means stop after the first valid location.
     */
    private double updateFrequency;
    private LocationListener locationListener;
    private LocationManager locationManager;

    private Criteria criteria;
    private Geocoder geocoder;
    private Location lastLocation;

    private JalverexLocationCallback callback;

    /**
     * Set when the settings dialog is shown, and cleared by retryFetchIfNeeded when it restarts
     * fetching.
     */
    private boolean wantsToFetchLocation = false;
    /**
     * Written only by the queued start and stop steps, and read by the queued restart in
     * setUpdateFrequency.
     */
    private boolean isFetching = false;

    private static String TAG = "LocationManager";
    private JalverexBackgroundQueue queue;

    private static JalverexLocationManager sInstance = null;

    public static JalverexLocationManager manager() {
        if (null == sInstance) {
            sInstance = new JalverexLocationManager();
            sInstance.init();
        }
        return sInstance;
    }

    private void init() {
        // The configuration manager must hold the Application before the first manager() call,
        // since the context and system services come from it.
        Application application = JalverexConfigurationManager.manager().getSharedApplication();
        Context context = application.getApplicationContext();
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
        queue = new JalverexBackgroundQueue();
        queue.setJalverexQueueName("jalverex_location_manager_background_queue");
    }

    /**
     * For use after the user may have changed location settings. The flag is cleared first, so
     * only one restart happens per dialog, and the queued stop runs before the queued start.
     */
    public void retryFetchIfNeeded() {
        if (wantsToFetchLocation) {
            wantsToFetchLocation = false;
            stopLocationFetching();
            startLocationFetching();
        }
    }

    public void showSettingsAlert() {
        Activity currentActivity = Jalverex.manager().getCurrentActivity();
        if (currentActivity != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(currentActivity);

            alertDialog.setTitle(JalverexLocalizationManager.manager().getLocalizedString("alert_location_settings_title"));
            alertDialog.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_location_settings_message"));
            alertDialog.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("alert_location_settings_btn_settings"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Jalverex.getContext().startActivity(intent);
                }
            });

            alertDialog.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Set before either button is pressed, so even a cancelled dialog leads to one more
            // start on the next retryFetchIfNeeded.
            wantsToFetchLocation = true;
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Set the interval of the location updates and restart fetching if it was running.
     * @param f interval in seconds; 0 stops fetching after the first valid location.
     */
    public void setUpdateFrequency(double f) {
        // Written at once on the caller's thread, so the queued restart below and any queued start
        // read the new value.
        updateFrequency = f;

        // Reads the flag on the queue, after any start already queued, so running fetching is
        // restarted with the new interval.
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                boolean restart = isFetching;
                _stopLocationFetching();
                if(restart)
                    _startLocationFetching();
            }
        }, this.queue);
    }

    public void setLocationUpdateCallback(JalverexLocationCallback cb) {
        callback = cb;
    }

    public boolean isGPSEnabled() {
        if (locationManager == null) {
            return false;
        };

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        if (locationManager == null) {
            return false;
        };

        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean canFetchLocation() {
        JalverexLog.VDLog(TAG,"Can fetch location? " + isGPSEnabled() + " " + isNetworkEnabled());
        // Fetching is possible when at least one of the two providers is enabled.
        if (!isGPSEnabled() && !isNetworkEnabled()) {
            return false;
        }
        else
            return true;
    }

    /**
     * Picks the newest location, across all providers, that is no older than 15 minutes. For
     * example, a 10-minute-old GPS fix loses to a 2-minute-old network fix. Returns null when none
     * qualifies.
     */
    private Location getLastKnowLocation() {
        Location res = null;

        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider: matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && isValidLocation(location)) {
                if (res != null) {
                    if (res.getTime() < location.getTime()) {
                        res = location;
                    }
                } else {
                    res = location;
                }
            }
        }
        return res;
    }

    private boolean isValidLocation(Location l) {
        if (l != null) {
            long now = System.currentTimeMillis();
            long time = l.getTime();
            // 15 * 60 * 1000 is 900000 ms. A fix exactly 15 minutes old still counts, and so does
            // one stamped later than the device clock.
            if (time >= (now - (15 * 60 * 1000))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stop and start are both queued, so the old listener registration is removed before the new
     * interval is used.
     */
    public void startLocationFetching(double _updateFrequency) {
        this.updateFrequency = _updateFrequency;

        stopLocationFetching();
        this.startLocationFetching();
    }

    public void startLocationFetching() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _startLocationFetching();
            }
        }, this.queue);
    }

    private void _startLocationFetching() {
        // Set before any branch, so it stays true even when a cached location is used or the
        // settings dialog is shown, and a later setUpdateFrequency will restart fetching.
        this.isFetching = true;

        Location lkl = getLastKnowLocation();
        // isValidLocation(null) is false, so when there is no cached fix the code falls through to
        // live updates.
        if (isValidLocation(lkl)) {
            manageLocation(lkl);
        }
        else {
            if (locationManager != null) {
                if (!canFetchLocation()) {
                    this.showSettingsAlert();
                    return ;
                }

                // One listener is created and then reused, so removeUpdates in
                // _stopLocationFetching always unregisters the same object that was registered.
                if (locationListener == null) {
                    locationListener = new LocationListener() {
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            JalverexLog.VDLog(TAG, "onStatusChanged " + provider + status);
                        }

                        public void onProviderEnabled(String provider) {
                            JalverexLog.VDLog(TAG, "onProviderEnabled " + provider);
                        }

                        public void onProviderDisabled(String provider) {
                            JalverexLog.VDLog(TAG, "onProviderDisabled " + provider);
                        }

                        public void onLocationChanged(Location location) {
                            manageLocation(location);
                        }
                    };
                }

                if (criteria == null) {
                    criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // Seconds become milliseconds; for example 2.5 gives 2500 ms, while 0 or a
                // negative frequency gives 0, the shortest interval. A minimum distance of 0 sets
                // no distance filter, and a null Looper delivers callbacks through the looper of
                // the thread running this queued step.
                int ms = 0;
                if (updateFrequency > 0.0) {
                    ms = (int) (updateFrequency * 1000.0);
                }
                locationManager.requestLocationUpdates(ms, 0, criteria, locationListener, null);
            }
        }
    }

    private void _manageLocation(Location location) {
        JalverexLog.VDLog(TAG, "ManageLocation:" + location + "  - this.isValidLocation(location) : " + isValidLocation(location));

        // Stale locations are dropped before they reach the geocoder, the callback or
        // lastLocation.
        if (this.isValidLocation(location) == false){
            return;
        }

        // Geocoding and the callback run as a separate task so they don't hold this queue; only
        // the first address is used, and it may be null. Any exception, such as a geocoder I/O
        // failure, is swallowed, so the callback isn't notified for that location.
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> geoResults = JalverexLocationManager.this.geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    Address ad = null;
                    if (geoResults != null && !geoResults.isEmpty()) {
                        ad = geoResults.get(0);
                    }

                    if (callback != null) {
                        JalverexGeoLocation jalverexLocation = new JalverexGeoLocation(location, ad);
                        callback.notifyNewLocation(jalverexLocation);
                    }
                }
                catch (Exception ex)
                {
                    //ignore, don't even log it
                }
            }
        });

        JalverexLog.VDLog(TAG,"UpdateFreq = " + updateFrequency);
        lastLocation = new Location(location);

        // One-shot mode: the first valid location queues a stop.
        if(this.updateFrequency == 0.0)
            this.stopLocationFetching();
    }

    /**
     * Entry point from both the listener and the cached-location path; it moves the work onto the
     * queue.
     */
    private void manageLocation(final Location location) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _manageLocation(location);
            }
        }, this.queue);
    }

    public void stopLocationFetching() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _stopLocationFetching();
            }
        }, this.queue);
    }

    void _stopLocationFetching() {
        JalverexLog.VDLog(TAG,"Stopping location fetcher");

        // Cleared even when no listener was ever registered.
        this.isFetching = false;

        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
