// Stand-in for the host platform: the edit of a combo field; the items it offers are recorded.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        record("items", items);
    }
}
