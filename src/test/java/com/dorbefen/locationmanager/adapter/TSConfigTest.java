/*
 * Checks TSConfig against Robolectric's application context: a plugin id written for an event
 * reads back, an unknown event gives 0, and the two store settings fall back to "ASC" and -1 when
 * unset.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    @Test
    public void pluginForEventIsReadBackAndZeroWhenUnknown() {
        TSConfig config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        // The value is visible to the next read at once, because apply() updates memory before its
        // disk write.
        config.setPluginForEvent(3, "boot");

        assertEquals(3, config.getPluginForEvent("boot"));
        assertEquals(0, config.getPluginForEvent("unknown"));
    }

    @Test
    public void storeSettingsDefaultToAscendingAndNoBound() {
        TSConfig config = TSConfig.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("ASC", config.getLocationsOrderDirection());
        assertEquals(-1, config.getMaxRecordsToPersist());
    }
}
