/*
 * Snapshot of an Android Location plus an optional geocoded Address. getEvent turns it into a
 * "geo" event whose JSON carries coordinates and country, region and city when known, and always
 * accuracy, speed and altitude. Speed, accuracy and altitude are copied at construction, while
 * coordinates are read from the Location each time getEvent runs.
 */
package com.jalverex.sdk.model;

import android.location.Address;
import android.location.Location;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;

import org.json.JSONObject;

public class JalverexGeoLocation {

    private Location location;
    private String countryCode;
    private String countryName;
    private String region;
    private String city;
    private float accuracy;
    private float speed;
    private double altitude;

    /**
     * loc must be non-null, as its getters are called at once. A null address leaves the four
     * place fields null, so they are omitted from the event.
     */
    public JalverexGeoLocation(Location loc, Address address) {
        super();

        location = loc;
        speed = loc.getSpeed();
        accuracy = loc.getAccuracy();
        altitude = loc.getAltitude();

        if (address != null) {
            countryCode = address.getCountryCode();
            countryName = address.getCountryName();
            region = address.getAdminArea();
            city = address.getLocality();
        }

        // String concatenation writes "null" for each missing place part.
        JalverexLog.VDLog("GeoLoc", "" + countryCode + countryName + region + city);
    }

    public JalverexEvent getEvent() {
        JalverexEvent e = new JalverexEvent();
        JSONObject data = new JSONObject();

        if (location != null) {
            JalverexUtils.putJSONDouble(data, "latitude", location.getLatitude());
        }

        if (location != null) {
            JalverexUtils.putJSONDouble(data, "longitude", location.getLongitude());
        }

        if (countryCode != null) {
            JalverexUtils.putJSONString(data, "country_code", countryCode);
        }

        if (countryName != null) {
            JalverexUtils.putJSONString(data, "country_name", countryName);
        }

        if (region != null) {
            JalverexUtils.putJSONString(data, "region", region);
        }

        if (city != null) {
            JalverexUtils.putJSONString(data, "city", city);
        }

        // Written unconditionally, unlike the place fields, so these keys are always present.
        JalverexUtils.putJSONDouble(data, "accuracy", accuracy);
        JalverexUtils.putJSONDouble(data, "speed", speed);
        JalverexUtils.putJSONDouble(data, "altitude", altitude);

        // No packet ID or IQ type is set, so getXmppIQ would send them as null.
        e.eventName = "geo";
        e.eventData = data;

        return e;
    }

    public Location getLocation() {
        return location;
    }
}
