// Stand-in for the host platform: an entity type, its name and its properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    /** Set from the form metadata ("strict": true): get of a property the type lacks throws, as on the platform. */
    private boolean strict;

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public DynamicProperty getProperty(String name) {
        return props.get(name);
    }

    public DynamicObjectType addProperty(DynamicProperty prop) {
        props.put(prop.getName(), prop);
        return this;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection col = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : props.values()) {
            col.add(p);
        }
        return col;
    }

    public DynamicProperty getPrimaryKey() {
        return props.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
