// Stand-in for the host platform: a yes/no field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;
}
