/*
 * Declares the operations of a location record store: reading records with or without locking,
 * persisting a JSON object or a TSLocation, counting, deleting, pruning and releasing locks.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    boolean clear();
    void close();
    int count();
    boolean destroy(LocationModel record);
    void destroyAll(List<LocationModel> records);
    LocationModel first();
    String persist(JSONObject json);
    boolean persist(TSLocation location);
    void prune(int minId);
    boolean unlock();
    boolean unlock(LocationModel record);
    boolean unlock(List<LocationModel> records);
}
