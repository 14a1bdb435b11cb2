// Stand-in for the host platform: an open list: its selection, focus row and rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    String getBillFormId();

    void refresh();

    void clearSelection();
}
