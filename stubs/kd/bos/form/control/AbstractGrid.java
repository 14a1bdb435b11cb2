// Stand-in for the host platform: a grid; the rows the user selected are set by the runner.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.stub.View;

public class AbstractGrid extends Control {

    public void addRowClickListener(RowClickEventListener listener) {
        if (view instanceof View) {
            ((View) view).listen("rowClick", key, listener);
        }
    }

    /** The grid's client state: its selected rows. */
    public static class EntryState {

        private final int[] selectedRows;

        EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    /** The selected row indexes, as the runner set them. */
    public int[] getSelectRows() {
        Object rows = recorded("selectRows");
        return rows instanceof int[] ? (int[]) rows : new int[0];
    }

    public void selectRows(int... rows) {
        record("selectRows", rows);
    }
}
