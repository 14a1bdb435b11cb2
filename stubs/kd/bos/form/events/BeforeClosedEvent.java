// Stand-in for the host platform: raised before a form closes; a plug-in may skip the unsaved-changes check or cancel.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
