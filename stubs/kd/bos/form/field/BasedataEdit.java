// Stand-in for the host platform: the F7 edit of a basedata field; its listeners hear the lookup about to open.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.stub.View;

public class BasedataEdit extends FieldEdit {

    /** Opens the field's F7 lookup, as a click on it would. */
    public void click() {
        ((View) view).fireF7(key, -1);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (view instanceof View) {
            ((View) view).listen("f7", key, listener);
        }
    }
}
