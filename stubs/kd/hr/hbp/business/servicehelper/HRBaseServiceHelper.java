// Stand-in for the HR base layer: the data service of one entity, over the in-memory store, with QFilter evaluated in memory.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private List<DynamicObject> find(QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.rows(entityName)) {
            if (QFilter.testAll(filters, row)) {
                out.add(row);
            }
        }
        return out;
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    /** The top-level properties a select list names ("person.name" keeps "person"); null for all. */
    private static Set<String> selected(String fields) {
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return null;
        }
        Set<String> keys = new LinkedHashSet<>();
        keys.add("id");
        for (String f : fields.split(",")) {
            String field = f.trim().split("\\s+")[0];
            if (!field.isEmpty()) {
                keys.add(field.split("\\.")[0]);
            }
        }
        return keys;
    }

    /** A copy of a stored row holding the selected properties (and the id). */
    private static DynamicObject pick(DynamicObject row, Set<String> keys) {
        DynamicObject copy = Store.copy(row);
        if (keys != null) {
            copy.rawValues().keySet().retainAll(keys);
        }
        return copy;
    }

    /**
     * Only the first field of the order clause is used, so a clause such as "createtime desc, id"
     * sorts on createtime alone and drops the later keys, where a database ORDER BY applies every
     * key it is given.
     */
    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] parts = orderBy.trim().split("\\s+");
        final String field = parts[0].split(",")[0];
        Comparator<DynamicObject> cmp = (a, b) -> {
            Object x = a.get(field);
            Object y = b.get(field);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            if (x instanceof DynamicObject || y instanceof DynamicObject) {
                return Long.compare(DynamicObject.toLong(x), DynamicObject.toLong(y));
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            int c = ((Comparable) x).compareTo(y);
            return c;
        };
        rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? cmp.reversed() : cmp);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = find(filters);
        sort(rows, orderBy);
        Set<String> keys = selected(fields);
        DynamicObject[] out = new DynamicObject[rows.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = pick(rows.get(i), keys);
        }
        return out;
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = query(fields, filters, orderBy);
        if (top <= 0 || top >= all.length) {
            return all;
        }
        DynamicObject[] out = new DynamicObject[top];
        System.arraycopy(all, 0, out, 0, top);
        return out;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, byId(pk));
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, byId(pk));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public boolean isExists(QFilter[] filters) {
        return !find(filters).isEmpty();
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(Object pk) {
        return isExists(byId(pk));
    }

    public int count(QFilter[] filters) {
        return find(filters).size();
    }

    /** Flat rows whose keys are the selected names as written ("a.b.c"); references give their ids. */
    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = queryOriginalCollection(fields, filters);
        List<DynamicObject> list = new ArrayList<>(rows);
        sort(list, orderBy);
        return list.toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        List<String> names = new ArrayList<>();
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                names.add(f.trim());
            }
        }
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(name, "text"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (DynamicObject row : find(filters)) {
            DynamicObject flat = new DynamicObject(type);
            for (String name : names) {
                Object v = row.get(name);
                // Raw rows hold what the database gives: a reference's id, a date as a timestamp.
                flat.rawValues().put(name, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                        : v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
            }
            out.add(flat);
        }
        return out;
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, byId(pk));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Store.type(entityName));
    }

    public Object save(DynamicObject obj) {
        return Store.save(entityName, obj).getPkValue();
    }

    public Object[] save(DynamicObject[] objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = save(objs[i]);
        }
        return ids;
    }

    public Object saveOne(DynamicObject obj) {
        return save(obj);
    }

    /** Writes the values present in each object into its stored row. */
    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateOne(DynamicObject obj) {
        save(obj);
    }

    public void updateDatas(DynamicObject[] objs) {
        save(objs);
    }

    public void deleteOne(Object pk) {
        Store.delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : find(filters)) {
            Store.delete(entityName, row.getPkValue());
        }
    }
}
