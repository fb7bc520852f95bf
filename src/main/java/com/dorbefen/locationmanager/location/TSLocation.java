/*
 * Wraps an Android Location fix together with its own random UUID. getTimestamp turns the fix time
 * into an ISO-8601 UTC string, and renderJson puts the UUID, that timestamp, latitude, longitude
 * and accuracy into a new JSONObject.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private Location location;
    /**
     * Set once per object, so two TSLocations wrapping the same fix get different UUIDs.
     */
    private String uuid = String.valueOf(UUID.randomUUID());

    public TSLocation(Location location) {
        this.location = location;
    }

    public String getUUID() { return uuid; }

    public String getTimestamp() {
        // Instant.toString shows milliseconds only when they are non-zero. A time ending in 123 ms
        // prints ".123", and a whole second prints no fraction.
        return Instant.ofEpochMilli(location.getTime()).toString();
    }

    public JSONObject renderJson(TSConfig config) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("timestamp", getTimestamp());
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("accuracy", location.getAccuracy());
        return json;
    }
}
