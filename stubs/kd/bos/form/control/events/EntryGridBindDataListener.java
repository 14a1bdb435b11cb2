// Stand-in for the host platform: hears an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    default void entryGridBindData(java.util.EventObject e) {
    }
}
