/*
 * Checks that build() keeps every value it was given, and that it throws TSGeofence.Exception for
 * each invalid identifier, radius or extras text.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSGeofenceTest {
    /**
     * Passes every check. Each bad case below changes exactly one field, so a wrong rejection
     * points at that field.
     */
    private static TSGeofence.Builder valid() {
        return new TSGeofence.Builder().setIdentifier("home").setRadius(150f).setLatitude(52.52).setLongitude(13.405);
    }

    @Test
    public void buildKeepsWhatWasSet() throws TSGeofence.Exception {
        TSGeofence geofence = valid().setNotifyOnExit(true).setLoiteringDelay(5000).setExtras("{\"floor\":2}").build();
        assertEquals("home", geofence.getIdentifier());
        assertEquals(150f, geofence.getRadius(), 0f);
        assertEquals(true, geofence.getNotifyOnExit());
        assertEquals(5000, geofence.getLoiteringDelay());
        assertEquals(2, geofence.getExtras().optInt("floor"));
        // With no extras set, the built geofence has null extras rather than an empty object.
        assertNull(valid().build().getExtras());
    }

    @Test
    public void buildRefusesEachBadInput() {
        TSGeofence.Builder[] bad = {
                valid().setIdentifier(null),
                valid().setIdentifier(""),
                valid().setRadius(0f),
                valid().setRadius(-5f),
                valid().setExtras("not json"),
                valid().setExtras("[1,2]"),
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                bad[i].build();
                // fail throws AssertionError, which this catch does not match, so a case that
                // builds ends the test. The exception build() throws is caught, and the loop moves
                // on to the next case.
                fail("case " + i + " was built");
            } catch (TSGeofence.Exception expected) {
            }
        }
    }
}
