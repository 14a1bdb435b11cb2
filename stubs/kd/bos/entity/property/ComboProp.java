// Stand-in for the host platform: a combo field and its items (value, caption).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(List<String[]> items) {
        if (items != null) {
            for (String[] item : items) {
                this.items.add(new ValueMapItem("", item[0], new LocaleString(item[1])));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }

    public String getItemByName(Object value) {
        for (ValueMapItem item : items) {
            if (item.getValue().equals(String.valueOf(value))) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
