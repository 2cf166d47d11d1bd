/*
 * Rewrites a ditamap hierarchy between path form and UUID form. The hierarchy is a JSON array of
 * nodes, and each node holds an items array of child nodes and an optional path. Both public
 * methods walk every top-level node, and the package-level overloads recurse through items before
 * converting the node's own path, so the whole tree is converted depth-first. Each node is rebuilt
 * from its string form and put back at the same index, and the result is the reserialized array.
 */
package com.adobe.fmdita.collab.review;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Component()
@Service(DitamapHierarchyService.class)
public class DitamapHierarchyService {
    private static final String PATH = "path";
    private static final String ITEMS = "items";

    public String convertHierarchyToUuid(String ditamapJson, Session session) throws JSONException {
        JSONArray ditamapHierarchy = new JSONArray(ditamapJson);
        for (int i = 0; i < ditamapHierarchy.length(); i++) {
            JSONObject obj = new JSONObject(ditamapHierarchy.get(i).toString());
            convertHierarchyToUuid(obj, session);
            ditamapHierarchy.put(i, obj);
        }
        return ditamapHierarchy.toString();
    }    

    /**
     * uuid2PathCache is owned by the caller, must be mutable, and can be reused across calls to
     * avoid repeated repository lookups.
     */
    public String convertHierarchyToPath(String ditamapJson, Session session, Map<String, String> uuid2PathCache) throws JSONException {
        JSONArray ditamapHierarchy = new JSONArray(ditamapJson);
        for (int i = 0; i < ditamapHierarchy.length(); i++) {
            JSONObject obj = new JSONObject(ditamapHierarchy.get(i).toString());
            convertHierarchyToPath(obj, session, uuid2PathCache);
            ditamapHierarchy.put(i, obj);
        }
        return ditamapHierarchy.toString();
    }    

    void convertHierarchyToUuid(JSONObject jsonObject, Session session) throws JSONException {
        // Every node needs an items array, even an empty one. Without it getJSONArray throws
        // JSONException, which propagates to the caller.
        JSONArray items = jsonObject.getJSONArray(ITEMS);
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = new JSONObject(items.get(i).toString());
            convertHierarchyToUuid(obj, session);
            items.put(i, obj);
        }
        if(jsonObject.has(PATH)) {
            String path = (String)jsonObject.get(PATH);
            jsonObject.put(PATH, getUUIDWithExtension(path, session));
        }
    }    

    void convertHierarchyToPath(JSONObject jsonObject, Session session, Map<String, String> uuid2PathCache) throws JSONException {
        // Same requirement as above: every node needs an items array, or a JSONException
        // propagates.
        JSONArray items = jsonObject.getJSONArray(ITEMS);
        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = new JSONObject(items.get(i).toString());
            convertHierarchyToPath(obj, session, uuid2PathCache);
            items.put(i, obj);
        }
        if(jsonObject.has(PATH)) {
            String path = (String)jsonObject.get(PATH);
            jsonObject.put(PATH, getPathFromUuid(path, session, uuid2PathCache));
        }
    }    

    String getUUIDWithExtension(String path, Session session) {
        return UuidUtils.getUUIDWithExtension(path, session);
    }

    /**
     * When the lookup yields no path, the input reference is returned unchanged.
     */
    String getPathFromUuid(String reference, Session session, Map<String, String> uuid2PathCache) {
        String pathFromUUID = getPathFromUuidCache(reference, session, uuid2PathCache);
        if(pathFromUUID == null) {
            return reference;
        }
        return pathFromUUID;
    }    

    /**
     * Outside UUID mode the value is already a path and is returned without touching the cache.
     * Otherwise each lookup is cached, including a null result, so a repeated unknown UUID costs
     * one repository lookup and still falls back to itself in getPathFromUuid.
     */
    private String getPathFromUuidCache(String uuid, Session session, Map<String, String> uuid2PathCache) {
        if(!Environment.isUUID()) {
            return uuid;
        }
        if(uuid2PathCache.containsKey(uuid)) {
            return uuid2PathCache.get(uuid);
        }
        String path = UuidUtils.getPathFromUUID(uuid, session);
        uuid2PathCache.put(uuid, path);
        return path;
    }
}
