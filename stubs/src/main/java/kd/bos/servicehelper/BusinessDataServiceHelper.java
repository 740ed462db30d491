/*
 * Stand-in for the host platform's BusinessDataServiceHelper: the stored objects that match the
 * filters, read from the in-memory database of SaveServiceHelper.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {

    /**
     * fields is ignored in this stub and whole records come back, whereas the platform's load
     * fills only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> matches = new ArrayList<>();
        for (DynamicObject record : SaveServiceHelper.DATABASE.getOrDefault(entity, Collections.emptyList())) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(record);
            }
            if (match) {
                matches.add(record);
            }
        }
        return matches.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] matches = load(entity, null, filters);
        return matches.length == 0 ? null : matches[0];
    }
}
