// Stand-in for the host platform: raised after an operation with its result.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends java.util.EventObject {

    private static final long serialVersionUID = 1L;

    private final String operateKey;

    private final OperationResult operationResult;

    private final ListSelectedRowCollection listSelectedData;

    public AfterDoOperationEventArgs(AbstractOperate source, OperationResult result, ListSelectedRowCollection selected) {
        super(source);
        this.operateKey = source.getOperateKey();
        this.operationResult = result;
        this.listSelectedData = selected;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
