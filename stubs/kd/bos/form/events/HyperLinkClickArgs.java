// Stand-in for the host platform: a hyperlink cell of a list was clicked; a plug-in may cancel the default (open the bill).
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;

    private final HyperLinkClickEvent event;

    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public String getFieldName() {
        return event.getFieldName();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
