/*
 * Builds a TSLocation from a fixed Android fix and checks that renderJson carries the UUID, the
 * ISO timestamp and the coordinates unchanged. It also checks that a second wrapper around the
 * same fix gets a new UUID.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationTest {
    @Test
    public void renderJsonCarriesUuidTimestampAndFix() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8f);
        // Ends in 123 ms, so the expected timestamp must include the ".123" fraction.
        fix.setTime(1786000000123L);
        TSLocation location = new TSLocation(fix);

        // renderJson requires a TSConfig argument, so the test passes the singleton built on
        // Robolectric's application.
        JSONObject json = location.renderJson(TSConfig.getInstance(RuntimeEnvironment.getApplication()));
        assertEquals(location.getUUID(), json.getString("uuid"));
        assertEquals("2026-08-06T07:06:40.123Z", location.getTimestamp());
        assertEquals(location.getTimestamp(), json.getString("timestamp"));
        assertEquals(52.52, json.getDouble("latitude"), 0);
        assertEquals(13.405, json.getDouble("longitude"), 0);
        assertEquals(8.0, json.getDouble("accuracy"), 0);
        // Same fix, new object: the UUID comes from the wrapper, not from the Location.
        assertNotEquals(location.getUUID(), new TSLocation(fix).getUUID());
    }
}
