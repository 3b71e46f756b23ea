/*
 * Copies a Location and an optional Address into plain fields at construction, then builds a "geo"
 * event whose JSON data holds coordinates, address parts and motion values. Address fields stay
 * null when no Address is given and are then left out of the JSON. Accuracy, speed and altitude
 * are always written.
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
    private double altitude;
    private float speed;

    /**
     * l must not be null, since it is dereferenced at once; ad may be null.
     */
    public JalverexGeoLocation(Location l, Address ad) {
        this.location = l;
        this.speed = l.getSpeed();
        this.accuracy = l.getAccuracy();
        this.altitude = l.getAltitude();
        if (ad != null) {
            this.countryCode = ad.getCountryCode();
            this.countryName = ad.getCountryName();
            this.region = ad.getAdminArea();
            this.city = ad.getLocality();
        }
        // Parts are joined with no separator, and missing ones print as "null".
        JalverexLog.VDLog("GeoLoc " + this.countryCode + this.countryName +this.region +this.city);
    }
    public JalverexEvent getEvent() {
        JalverexEvent event = new JalverexEvent();
        JSONObject d = new JSONObject();

        if (location!=null) JalverexUtils.putJSONDouble(d, "latitude", location.getLatitude());
        if (location!=null) JalverexUtils.putJSONDouble(d, "longitude", location.getLongitude());
        if (countryCode!=null) JalverexUtils.putJSONString(d, "country_code", countryCode);
        if (countryName!=null) JalverexUtils.putJSONString(d, "country_name", countryName);
        if (region!=null) JalverexUtils.putJSONString(d, "region", region);
        if (city!=null) JalverexUtils.putJSONString(d, "city", city);
        // Float values are widened to double, e.g. an accuracy of 12.5f is written as 12.5.
        JalverexUtils.putJSONDouble(d, "accuracy",(double)accuracy);
        JalverexUtils.putJSONDouble(d, "speed",(double)speed);
        JalverexUtils.putJSONDouble(d, "altitude",altitude);

        // The event has no packetID or type, so getXmppIQ gives it a random stanza ID and keeps
        // the IQ's default type.
        event.eventName = "geo";
        event.eventData = d;
        return event;
    }

    public Location getLocation() {
        return location;
    }

}
