// Stand-in for the host platform: a control of a form; what is asked of it is recorded on its view.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.stub.View;

public class Control {

    protected String key;

    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (view instanceof View) {
            ((View) view).listen("click", key, listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (view instanceof View) {
            ((View) view).listen("itemClick", key, listener);
        }
    }

    public void setVisible(String key, boolean visible) {
        record("visible", visible);
    }

    public void setEnable(String key, boolean enable) {
        record("enable", enable);
    }

    /** Records a value set on this control (text, url, data...) on its view. */
    protected void record(String prop, Object value) {
        if (view instanceof View) {
            ((View) view).record(key, prop, value);
        }
    }

    protected Object recorded(String prop) {
        return view instanceof View ? ((View) view).state(key, prop) : null;
    }
}
