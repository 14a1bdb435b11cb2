// Stand-in for the host platform: the one in-memory database, entity name -> rows, behind every data service.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Keeps each entity's rows in static maps keyed by id, in place of a database, with most of its
 * public methods locked on the class. save copies an object's values into the stored row: a new
 * row takes an id from an in-process counter, and entry rows get an id when they lack one and a
 * seq counted from 1. load builds rows from scenario JSON, and rows, row and delete read or remove
 * them. A reference to a stored row is kept as a Ref, so reading it later gives the row as it is
 * stored then. When the metadata has no type for an entity, the type grows from the fields of the
 * rows written. A query form has no table of its own; its rows are rebuilt from the base entity
 * and its joins on each call.
 */
public final class Store {

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static final Map<String, DynamicObjectType> INFERRED = new LinkedHashMap<>();

    private static final AtomicLong SEQ = new AtomicLong(3_000_000_000L);

    private Store() {
    }

    /** A reference to a row, read when the field is read. */
    public static final class Ref implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        public final String entity;

        public final long id;

        public Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        public DynamicObject resolve() {
            DynamicObject row = entity == null ? null : row(entity, id);
            if (row == null) {
                row = new DynamicObject(type(entity == null ? "unknown" : entity));
                row.rawValues().put("id", id);
            }
            return row;
        }
    }

    public static synchronized void reset() {
        TABLES.clear();
        INFERRED.clear();
    }

    public static long genId() {
        return SEQ.incrementAndGet();
    }

    /** The entity's type: from the form metadata, else made from the fields present in the stored rows. */
    public static synchronized DynamicObjectType type(String entity) {
        DynamicObjectType type = Meta.entityType(entity);
        if (type != null) {
            return type;
        }
        return INFERRED.computeIfAbsent(canonical(entity), e -> new DynamicObjectType(e).addProperty(new DynamicProperty("id", "long")));
    }

    /** The stored entity behind a name: a form whose metadata names another entity shares that entity's rows. */
    public static String canonical(String entity) {
        Meta meta = Meta.form(entity);
        return meta == null || "query".equals(meta.type()) || "list".equals(meta.type()) ? entity : meta.entity();
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(canonical(entity), e -> new LinkedHashMap<>());
    }

    /** The live rows of an entity; a query entity's rows are built from its base and joins. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Meta meta = Meta.form(entity);
        if (meta != null && "query".equals(meta.type())) {
            return queryRows(meta);
        }
        return new ArrayList<>(table(entity).values());
    }

    private static List<DynamicObject> queryRows(Meta meta) {
        List<DynamicObject> out = new ArrayList<>();
        JSONObject joins = meta.raw.getJSONObject("joins");
        for (DynamicObject base : rows(meta.raw.getString("base"))) {
            DynamicObject row = copy(base);
            if (joins != null) {
                for (String alias : joins.keySet()) {
                    JSONObject join = joins.getJSONObject(alias);
                    Object key = base.get(join.getString("on"));
                    // a join that finds no row reads as null
                    row.rawValues().put(alias, null);
                    for (DynamicObject other : rows(join.getString("entity"))) {
                        if (kd.bos.orm.query.QFilter.same(other.get(join.getString("by")), key)) {
                            row.rawValues().put(alias, other);
                            break;
                        }
                    }
                }
            }
            if (meta.raw.containsKey("fields")) {
                // A query that declares its columns gives them as flat keys ("a.b"), as the platform's query rows do.
                DynamicObject flat = new DynamicObject(Meta.entityType(meta.id));
                flat.rawValues().putAll(row.rawValues());
                for (String key : meta.fields().keySet()) {
                    flat.rawValues().put(key, row.get(key));
                }
                row = flat;
            }
            out.add(row);
        }
        return out;
    }

    public static synchronized DynamicObject row(String entity, Object id) {
        return table(entity).get(DynamicObject.toLong(id));
    }

    /** Writes a data entity: a new row gets an id; an existing row takes the values present in the object. */
    public static synchronized DynamicObject save(String entity, DynamicObject obj) {
        long id = DynamicObject.toLong(obj.getPkValue());
        if (id == 0L) {
            id = genId();
            obj.set("id", id);
        }
        fillEntryIds(obj);
        DynamicObject stored = table(entity).get(id);
        boolean isNew = stored == null;
        if (isNew) {
            stored = new DynamicObject(obj.getDataEntityType() == null ? type(entity) : obj.getDataEntityType());
            table(entity).put(id, stored);
        }
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            stored.rawValues().put(e.getKey(), copyValue(e.getValue(), stored));
        }
        infer(entity, stored);
        Out.event("store", (isNew ? "insert " : "update ") + entity + " id=" + id + " " + Out.brief(obj));
        return stored;
    }

    private static void fillEntryIds(DynamicObject obj) {
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (DynamicObject.toLong(row.getPkValue()) == 0L) {
                        row.set("id", genId());
                    }
                    row.rawValues().put("seq", seq++);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        boolean removed = table(entity).remove(DynamicObject.toLong(id)) != null;
        if (removed) {
            Out.event("store", "delete " + entity + " id=" + id);
        }
        return removed;
    }

    /** A copy of a data entity: entries copied, references kept as references. */
    public static DynamicObject copy(DynamicObject src) {
        if (src == null) {
            return null;
        }
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            dst.rawValues().put(e.getKey(), copyValue(e.getValue(), dst));
        }
        return dst;
    }

    private static Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection col = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                DynamicObject c = copy(row);
                c.setParent(owner);
                col.add(c);
            }
            return col;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            long id = DynamicObject.toLong(ref.getPkValue());
            String entity = ref.getDataEntityType() == null ? null : ref.getDataEntityType().getName();
            if (id != 0L && entity != null && row(entity, id) != null) {
                return new Ref(entity, id);
            }
            return copy(ref);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static void infer(String entity, DynamicObject row) {
        if (Meta.entityType(entity) != null) {
            return;
        }
        DynamicObjectType type = type(entity);
        for (Map.Entry<String, Object> e : row.rawValues().entrySet()) {
            if (type.getProperty(e.getKey()) == null) {
                Object v = e.getValue();
                String kind = v instanceof DynamicObjectCollection ? "entry" : v instanceof DynamicObject || v instanceof Ref
                        ? "basedata" : v instanceof Date ? "date" : v instanceof Boolean ? "boolean"
                        : v instanceof Long ? "long" : v instanceof Integer ? "integer"
                        : v instanceof java.math.BigDecimal ? "decimal" : "text";
                String ref = v instanceof Ref ? ((Ref) v).entity : null;
                DynamicObjectType itemType = v instanceof DynamicObjectCollection
                        ? ((DynamicObjectCollection) v).getDynamicObjectType() : null;
                type.addProperty(DynamicProperty.create(e.getKey(), kind, ref, null, itemType));
            }
        }
    }

    /** Loads the rows of a scenario's data: {entity: [row, ...]}. */
    public static synchronized void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object o : data.getJSONArray(entity)) {
                DynamicObject row = fromJson(entity, type(entity), (JSONObject) o);
                long id = DynamicObject.toLong(row.getPkValue());
                if (id == 0L) {
                    id = genId();
                    row.rawValues().put("id", id);
                }
                table(entity).put(id, row);
                infer(entity, row);
            }
        }
    }

    /**
     * Builds a data entity from JSON. For a field the metadata types, values are converted to its kind (a basedata id
     * becomes a reference). Elsewhere an object with "@ref" (entity) and "id" is a reference, another object an
     * embedded row, an array an entry, and a text of the form yyyy-MM-dd[ HH:mm:ss] a date.
     */
    public static DynamicObject fromJson(String entity, DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            Object v = json.get(key);
            IDataEntityProperty prop = type == null ? null : type.getProperty(key);
            obj.rawValues().put(key, fromJsonValue(key, v, prop));
        }
        return obj;
    }

    private static Object fromJsonValue(String key, Object v, IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection col = new DynamicObjectCollection(itemType, null);
            if (v instanceof JSONArray) {
                for (Object r : (JSONArray) v) {
                    col.add(fromJson(key, itemType, (JSONObject) r));
                }
            }
            return col;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            String ref = o.getString("@ref");
            if (ref == null && prop instanceof BasedataProp) {
                ref = ((BasedataProp) prop).getBaseEntityId();
            }
            if (ref != null && o.size() <= 2 && o.containsKey("id")) {
                return new Ref(ref, o.getLongValue("id"));
            }
            String name = ref != null ? ref : key;
            return fromJson(name, ref != null ? type(ref) : new DynamicObjectType(name), o);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection col = new DynamicObjectCollection(new DynamicObjectType(key), null);
            for (Object r : (JSONArray) v) {
                if (r instanceof JSONObject) {
                    col.add(fromJson(key, col.getDynamicObjectType(), (JSONObject) r));
                }
            }
            return col;
        }
        if (prop instanceof DynamicProperty) {
            return ((DynamicProperty) prop).convert(v);
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?|today([+-]\\d+)?")) {
            return DynamicProperty.toDate(v);
        }
        if (v instanceof Integer && ("id".equals(key))) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    public static synchronized Collection<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }
}
