// Stand-in for the host platform: a tab control; its listeners hear a tab being selected.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;
import kd.bos.stub.View;

public class Tab extends Container {

    public void addTabSelectListener(TabSelectListener listener) {
        if (view instanceof View) {
            ((View) view).listen("tab", key, listener);
        }
    }

    public String getCurrentTab() {
        return (String) recorded("currentTab");
    }

    public void activeTab(String tabKey) {
        record("currentTab", tabKey);
    }
}
