/*
 * Stand-in for the host platform: a query filter "property op value". and / or join the whole
 * filter built so far with the next one, left to right, and return this filter. Operators: =, !=,
 * in, match (contains). Values compare by their text: a reference by its id, a boolean as 1 / 0.
 * A path through an entry matches when any row does ("!=" when every row does).
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.RecordStore;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether a stored record passes this filter. */
    public boolean test(DynamicObject record) {
        List<Object> values = RecordStore.values(record, property);
        boolean result = "!=".equals(cp) ? values.stream().allMatch(this::matches) : values.stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            QFilter next = (QFilter) nest[1];
            result = (Boolean) nest[0] ? result && next.test(record) : result || next.test(record);
        }
        return result;
    }

    private boolean matches(Object recordValue) {
        String text = text(recordValue);
        switch (cp) {
            case "=": return text.equals(text(value, recordValue));
            case "!=": return !text.equals(text(value, recordValue));
            case "match": return text.contains(text(value, recordValue));
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values.stream().anyMatch(v -> text.equals(text(v, recordValue)));
            // Only =, !=, match and in are evaluated in this stub, and any other operator throws
            // here, unlike the platform's QFilter, which also accepts operators such as like and
            // the comparisons.
            default: throw new IllegalArgumentException("operator " + cp);
        }
    }

    private static String text(Object filterValue, Object recordValue) {
        String text = text(filterValue);
        if (recordValue instanceof Boolean && ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))) {
            return Boolean.parseBoolean(text) ? "1" : "0";
        }
        return text;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof DynamicObject) {
            return String.valueOf(DynamicProperty.toLong(((DynamicObject) value).getPkValue()));
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        nests.forEach(nest -> text.append((Boolean) nest[0] ? " and " : " or ").append(nest[1]));
        return text.append(')').toString();
    }
}
