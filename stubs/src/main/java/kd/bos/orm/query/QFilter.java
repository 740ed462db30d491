/*
 * Stand-in for the host platform's QFilter: conditions "=" and "in" joined by and. A record matches
 * when every condition holds; a DynamicObject value (a reference field) compares as its id.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Predicate<DynamicObject> {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] { property, cp, value });
        return this;
    }

    @Override
    public boolean test(DynamicObject record) {
        for (Object[] condition : conditions) {
            Object actual = idOf(record.get((String) condition[0]));
            Object value = condition[2];
            // Any operator other than "=" is read as an in-list in this stub, whereas the
            // platform's QFilter also evaluates operators such as ">" or "like".
            Collection<?> candidates = "=".equals(condition[1]) ? Arrays.asList(value)
                    : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            boolean found = false;
            for (Object candidate : candidates) {
                found |= Objects.equals(actual, idOf(candidate));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
