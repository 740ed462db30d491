/*
 * Stand-in for the host platform's SaveServiceHelper, and the in-memory database behind the other
 * stand-in service helpers: the stored objects of each entity.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    /** Entity name to its stored objects; tests may clear it between cases. */
    public static final Map<String, List<DynamicObject>> DATABASE = new HashMap<>();
    private static long lastId;

    /** Gives each object without an id the next id and stores it; a stored object is kept once. */
    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            List<DynamicObject> stored = DATABASE.computeIfAbsent(obj.getEntity(), k -> new ArrayList<>());
            Object id = obj.getPkValue();
            if (id == null) {
                obj.set("id", ++lastId);
            } else {
                lastId = Math.max(lastId, ((Number) id).longValue());
                stored.removeIf(old -> id.equals(old.getPkValue()));
            }
            stored.add(obj);
        }
    }
}
