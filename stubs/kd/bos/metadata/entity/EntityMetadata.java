// Stand-in for the host platform: the design metadata of an entity: its fields from the form metadata.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.stub.Meta;

public class EntityMetadata {

    private final Meta meta;

    public EntityMetadata(Meta meta) {
        this.meta = meta;
    }

    public String getKey() {
        return meta.id;
    }

    /** The field of that key (header or entry), named as the metadata names it; null if none. */
    public Field<?> getFieldByKey(String key) {
        JSONObject spec = meta.field(key);
        if (spec == null) {
            return null;
        }
        String name = spec.getString("name");
        return new Field<>(key, new LocaleString(name == null ? key : name));
    }
}
