/*
 * Stand-in for the host platform's ORM: makes new, empty objects of an entity, with no id yet.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
