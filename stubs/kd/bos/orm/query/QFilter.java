// Stand-in for the host platform: a query condition, evaluated here in memory against data entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** Joins a condition with AND; the receiver itself is changed, as callers ignore the returned value. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the data entity meets this condition and its joined ones, taken left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null || "1".equals(property)) {
            return true;
        }
        List<Object> found = new ArrayList<>();
        collect(row, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (match(plain(v))) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object node, String[] path, int i, List<Object> out) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) node) {
                collect(row, path, i, out);
            }
            return;
        }
        if (i == path.length) {
            out.add(node);
            return;
        }
        if (node instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) node;
            String rest = String.join(".", Arrays.copyOfRange(path, i, path.length));
            if (obj.rawValues().containsKey(rest)) {
                out.add(obj.get(rest));
                return;
            }
            collect(obj.get(path[i]), path, i + 1, out);
        } else {
            out.add(null);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            // A null value counts as not equal here, so "!=" and "<>" match a row whose field is
            // missing. In a database query, a comparison with NULL matches no row.
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return compare(v, value) > 0 && v != null;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return inValues(v);
            // A null value is never found among the values here, so "not in" matches it. In a
            // database query, NULL NOT IN (...) matches no row.
            case "not in":
                return !inValues(v);
            case "like":
                return v != null && likeMatch(v.toString(), String.valueOf(value));
            case "not like":
                return v == null || !likeMatch(v.toString(), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v) || isZeroId(v);
            case "is not null":
                return !(v == null || "".equals(v) || isZeroId(v));
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean isZeroId(Object v) {
        return property.endsWith(".id") && v instanceof Number && ((Number) v).longValue() == 0L;
    }

    private boolean inValues(Object v) {
        for (Object candidate : values(value)) {
            if (same(v, plain(candidate))) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        if (value instanceof String && ((String) value).contains(",")) {
            return Arrays.asList(((String) value).split(","));
        }
        return Collections.singletonList(value);
    }

    private static boolean likeMatch(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches(regex.toString());
    }

    /** Equality across number kinds, numbers given as text, booleans as 1/0 and references by id. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && (b == null || "".equals(b)) || b == null && "".equals(a);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equals(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toDate(a);
            Date y = kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.toDate(b);
            return x == null || y == null ? 0 : x.compareTo(y);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
