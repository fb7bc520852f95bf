/*
 * Holds a stored location record's numeric id and UUID, plus a public destroyed flag that starts
 * false.
 */
package com.dorbefen.locationmanager.data;

public class LocationModel {
    public Integer id;
    public boolean destroyed = false;
    private String uuid;

    public LocationModel(LocationDAO dao, int id, String uuid, String json, String timestamp) {
        this.id = id;
        this.uuid = uuid;
    }

    public String getUUID() { return uuid; }
}
