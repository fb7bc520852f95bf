/*
 * Calls each area of the library in turn: HTTP responses, the SQLite location store, the geofence
 * store and the licence verifier. Every call goes through show, which prints its result or its
 * failure, so one broken call does not stop the rest. Results that later steps need (the DAO, the
 * first record, the store) come back from show and are cast. When a call fails, show returns null
 * and later calls on that value fail with their own printed error.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.location.Location;

import org.robolectric.RuntimeEnvironment;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.database.GeofenceStore;
import com.dorbefen.locationmanager.data.database.SQLiteLocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.http.HttpResponse;
import com.dorbefen.locationmanager.license.LicenseVerifier;
import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: uses each part of the library with Robolectric as the Android host, which hands it the
 * application Context. Run it with the README's example command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExample {

    /**
     * Catches Throwable, not just Exception, so errors such as NoClassDefFoundError are printed
     * too. On failure it returns null instead of rethrowing.
     */
    private static Object show(String call, Callable<Object> body) {
        try {
            Object result = body.call();
            System.out.println(call + " -> " + result);
            return result;
        } catch (Throwable e) {
            Throwable root = e;
            // Follows getCause to the innermost cause, because a wrapped exception's own message
            // can hide the real reason.
            while (root.getCause() != null) {
                root = root.getCause();
            }
            System.out.println(call + " -> failed: " + e + " (root cause: " + root + ")");
            return null;
        }
    }

    /**
     * Baseline that passes build() whenever the identifier is non-empty: radius 200, entry and
     * exit notifications, a 30000 loitering delay, and extras that parse as a JSON object.
     */
    private static TSGeofence.Builder geofence(String identifier, double latitude, double longitude) {
        return new TSGeofence.Builder().setIdentifier(identifier).setRadius(200f)
                .setLatitude(latitude).setLongitude(longitude).setNotifyOnEntry(true).setNotifyOnExit(true)
                .setLoiteringDelay(30000).setExtras("{\"floor\":2}");
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        System.out.println("== HTTP response");
        // One success status and one failure status, to show isSuccess and toJson for each.
        for (HttpResponse response : Arrays.asList(new HttpResponse(201, "{\"id\":7}"), new HttpResponse(404, "not found"))) {
            show("status", response::getStatus);
            show("responseText", response::getResponseText);
            show("isSuccess()", response::isSuccess);
            show("toJson()", response::toJson);
        }

        System.out.println("== Location store");
        // If the constructor throws, dao is null and every store call below prints a
        // NullPointerException failure.
        SQLiteLocationDAO dao = (SQLiteLocationDAO) show("new SQLiteLocationDAO(context)", () -> new SQLiteLocationDAO(context));
        Location fix = new Location("gps");
        fix.setLatitude(52.5200);
        fix.setLongitude(13.4050);
        fix.setAccuracy(8f);
        fix.setTime(1786000000000L);
        // This overload returns a String, unlike persist(TSLocation), which returns a boolean.
        show("persist(JSONObject)", () -> dao.persist(new JSONObject().put("latitude", 48.8566).put("longitude", 2.3522)));
        show("persist(TSLocation)", () -> dao.persist(new TSLocation(fix)));
        show("count()", () -> dao.count());
        show("all()", () -> { StringBuilder ids = new StringBuilder();
            for (LocationModel model : dao.all()) { ids.append(model.id).append(':').append(model.getUUID()).append(' '); }
            return ids.toString(); });
        // first may be null, either from an empty store or from a failed call, and destroy(first)
        // below receives that null.
        LocationModel first = (LocationModel) show("first()", () -> dao.first());
        show("unlock()", () -> dao.unlock());
        show("destroy(first)", () -> dao.destroy(first));

        System.out.println("== Geofence store");
        GeofenceStore store = (GeofenceStore) show("GeofenceStore.getInstance(context)", () -> GeofenceStore.getInstance(context));
        show("addGeofence(home)", () -> store.addGeofence(geofence("home", 52.5200, 13.4050).build()));
        show("addGeofences(work, gym)", () -> store.addGeofences(Arrays.asList(
                geofence("work", 52.5163, 13.3777).build(), geofence("gym", 52.5300, 13.4100).build())));
        // The null identifier makes build() throw TSGeofence.Exception, so this line prints a
        // failure on purpose.
        show("build() without identifier", () -> geofence(null, 52.5, 13.4).build());
        show("getGeofence(home)", () -> store.getGeofence("home").getIdentifier());
        show("getGeofenceCount()", () -> store.getGeofenceCount());
        show("getNearbyGeofences(1000, 52.52, 13.405, 10)", () -> store.getNearbyGeofences(1000, 52.52, 13.405, 10).size());
        // "nowhere" was never added, so this shows how the store reports removing an unknown
        // identifier.
        show("removeGeofence(nowhere)", () -> store.removeGeofence("nowhere"));
        show("getErrors()", () -> store.getErrors());

        System.out.println("== Licence");
        show("handleEvent(context, PLUGIN_EVENT_ID)", () -> {
            // handleEvent returns nothing, so the lambda returns "done" to satisfy
            // Callable<Object>.
            LicenseVerifier.getInstance().handleEvent(context, LicenseVerifier.PLUGIN_EVENT_ID);
            return "done";
        });
        show("isLicensed(context)", () -> LicenseVerifier.getInstance().isLicensed(context));
    }
}
