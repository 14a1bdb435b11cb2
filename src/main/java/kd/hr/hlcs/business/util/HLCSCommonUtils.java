package kd.hr.hlcs.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;

/**
 * Helpers shared by the form plug-ins.
 */
public class HLCSCommonUtils {

    private HLCSCommonUtils() {
    }

    /**
     * True when the object's entity has the property.
     */
    public static boolean existProperty(DynamicObject obj, String propName) {
        if (obj == null || obj.getDataEntityType() == null || obj.getDataEntityType().getProperties() == null) {
            return false;
        }
        return obj.getDataEntityType().getProperties().containsKey(propName);
    }

    /**
     * The field edits placed in a container, at any depth; empty when the container is missing.
     */
    public static List<Control> getFieldEditList(IFormView view, String containerKey) {
        List<Control> fieldEdits = new ArrayList<>();
        Control container = view.getControl(containerKey);
        if (container instanceof Container) {
            for (Control item : ((Container) container).getItems()) {
                if (item instanceof FieldEdit) {
                    fieldEdits.add(item);
                } else if (item instanceof Container) {
                    fieldEdits.addAll(getFieldEditList(view, item.getKey()));
                }
            }
        }
        return fieldEdits;
    }
}
