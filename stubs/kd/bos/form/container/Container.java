// Stand-in for the host platform: a panel; its items are the controls the form metadata places in it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.stub.View;

public class Container extends Control {

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        if (view instanceof View) {
            for (String item : ((View) view).containerItems(key)) {
                Control c = view.getControl(item);
                if (c != null) {
                    items.add(c);
                }
            }
        }
        return items;
    }

    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }
}
