// Stand-in for the host platform: a reference to a row of another entity; ids set on it load that row from the store.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class BasedataProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return Store.type(baseEntityId);
    }

    @Override
    public Object convert(Object value) {
        return ref(baseEntityId, value);
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return null;
    }
}
