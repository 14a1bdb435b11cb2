// Stand-in for the host platform: reads the project's form metadata (src/main/resources/forms/<id>.json) and builds entity types.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One form's metadata: {"id", "type": bill|base|form|list|mobile|query, "entity", "caption", "plugins": [..],
 * "listPlugins": [..], "fields": {key: kind | {"type", "entity", "items": {value: caption}, "name", "ref": path shown}},
 * "entries": {key: {"fields": {..}}}, "controls": {key: controlType}, "containers": {key: [field keys]},
 * "base"/"joins" for a query entity}.
 */
public final class Meta {

    private static final Map<String, Meta> CACHE = new HashMap<>();

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public final String id;

    public final JSONObject raw;

    private Meta(String id, JSONObject raw) {
        this.id = id;
        this.raw = raw;
    }

    public static synchronized Meta form(String id) {
        if (id == null) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            CACHE.put(id, read(id));
        }
        return CACHE.get(id);
    }

    private static Meta read(String id) {
        try (InputStream in = Meta.class.getResourceAsStream("/forms/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = readAll(in);
            return new Meta(id, JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("form metadata " + id, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String type() {
        return raw.getString("type") == null ? "form" : raw.getString("type");
    }

    public String entity() {
        return raw.getString("entity") == null ? id : raw.getString("entity");
    }

    public String caption() {
        return raw.getString("caption");
    }

    public List<String> plugins(boolean list) {
        JSONArray arr = raw.getJSONArray(list ? "listPlugins" : "plugins");
        return arr == null ? Collections.<String>emptyList() : arr.toJavaList(String.class);
    }

    public JSONObject fields() {
        return obj(raw, "fields");
    }

    public JSONObject entries() {
        return obj(raw, "entries");
    }

    public JSONObject controls() {
        return obj(raw, "controls");
    }

    public JSONObject containers() {
        return obj(raw, "containers");
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String field) {
        for (String entry : entries().keySet()) {
            if (obj(entries().getJSONObject(entry), "fields").containsKey(field)) {
                return entry;
            }
        }
        return null;
    }

    /** The field spec as {"type", "entity", "items", "name"}, from the header or an entry; null if unknown. */
    public JSONObject field(String key) {
        Object spec = fields().get(key);
        if (spec == null) {
            String entry = entryOf(key);
            if (entry != null) {
                spec = obj(entries().getJSONObject(entry), "fields").get(key);
            }
        }
        if (spec == null) {
            return null;
        }
        if (spec instanceof String) {
            JSONObject o = new JSONObject();
            o.put("type", spec);
            return o;
        }
        return (JSONObject) spec;
    }

    private static JSONObject obj(JSONObject o, String key) {
        JSONObject v = o == null ? null : o.getJSONObject(key);
        return v == null ? new JSONObject() : v;
    }

    /** The entity type of an entity: from the metadata of the form of that id, or null when none is held. */
    public static synchronized DynamicObjectType entityType(String entity) {
        if (TYPES.containsKey(entity)) {
            return TYPES.get(entity);
        }
        Meta meta = form(entity);
        if (meta == null || "list".equals(meta.type())) {
            TYPES.put(entity, null);
            return null;
        }
        if (!meta.entity().equals(entity)) {
            DynamicObjectType shared = entityType(meta.entity());
            TYPES.put(entity, shared);
            return shared;
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        TYPES.put(entity, type);
        type.setStrict(meta.raw.getBooleanValue("strict"));
        type.addProperty(new DynamicProperty("id", "long"));
        addFields(type, meta.fields());
        for (String entry : meta.entries().keySet()) {
            DynamicObjectType itemType = new DynamicObjectType(entry);
            itemType.addProperty(new DynamicProperty("id", "long"));
            itemType.addProperty(new DynamicProperty("seq", "integer"));
            addFields(itemType, obj(meta.entries().getJSONObject(entry), "fields"));
            type.addProperty(DynamicProperty.create(entry, "entry", null, null, itemType));
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject spec = e.getValue() instanceof String ? new JSONObject() : (JSONObject) e.getValue();
            String kind = e.getValue() instanceof String ? (String) e.getValue() : spec.getString("type");
            List<String[]> items = new ArrayList<>();
            JSONObject itemSpec = spec.getJSONObject("items");
            if (itemSpec != null) {
                for (Map.Entry<String, Object> item : itemSpec.entrySet()) {
                    items.add(new String[]{item.getKey(), String.valueOf(item.getValue())});
                }
            }
            DynamicProperty prop = DynamicProperty.create(e.getKey(), kind, spec.getString("entity"), items, null);
            prop.setRefPath(spec.getString("ref"));
            prop.setFieldDefault(spec.get("default"));
            if (spec.getString("name") != null) {
                prop.setDisplayName(new LocaleString(spec.getString("name")));
            }
            type.addProperty(prop);
        }
    }
}
