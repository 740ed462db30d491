/*
 * Stand-in for the host platform's transaction handle: it keeps which objects each entity of the
 * in-memory database held at the start, and puts them back at close when a rollback was marked.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TXHandle {

    private final Map<String, List<DynamicObject>> start = new HashMap<>();
    private boolean rollback;

    TXHandle() {
        SaveServiceHelper.DATABASE.forEach((entity, stored) -> start.put(entity, new ArrayList<>(stored)));
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            SaveServiceHelper.DATABASE.clear();
            SaveServiceHelper.DATABASE.putAll(start);
        }
    }
}
