/*
 * Shows or hides the right-hand workflow panel after data binding. After refresh, submit, unsubmit
 * or save, it points the approval record control at the current bill. The panel stays visible only
 * when the form is not opened as a new bill and has no businessKey param. The approval record's
 * business key is the bill's primary key, or "0" when there is none.
 */
package kd.hr.hlcs.formplugin.web.modify;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.workflow.component.ApprovalRecord;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 控制右侧工作流面板的显示并刷新审批记录
 **/
public class SideWorkflowPlugin extends HRCoreBaseBillEdit {
    private static final String RIGHTMAIN_PANEL ="rightmainpanel";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setWorkflowVisible();
    }

    /**
     * 是否展示右侧工作流模块
     */
    private void setWorkflowVisible(){
        // The panel is hidden first, shown for any status other than ADDNEW, then hidden again
        // below when a businessKey is passed, so that param wins over the status.
        this.getView().setVisible(Boolean.FALSE, RIGHTMAIN_PANEL);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.TRUE, RIGHTMAIN_PANEL);
        }
        String bizKey = this.getView().getFormShowParameter().getCustomParam("businessKey");
        if (!HRStringUtils.isEmpty(bizKey)) {
            // 带有业务键时隐藏右侧面板
            this.getView().setVisible(Boolean.FALSE, RIGHTMAIN_PANEL);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // The four listed operations all do the same refresh; any other key does nothing.
        switch(operateKey){
            case "refresh":
                this.refreshWFRecord();
                break;
            case "submit":
                this.refreshWFRecord();
                break;
            case "unsubmit":
                this.refreshWFRecord();
                break;
            case "save":
                this.refreshWFRecord();
                break;
            default: break;
        }
    }

    private void refreshWFRecord(){
        String id = this.getId();
        ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
        // The approval record control may not be on the form, and then nothing is set.
        if(null!=approvalRecord) {
            approvalRecord.setBusinessKey(HRStringUtils.isEmpty(id) ? "0" : id);
        }
    }



    /**
     * Returns the pk id as text, or an empty string when the bill has no pk id, which
     * refreshWFRecord turns into "0".
     */
    private String getId(){
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        Object id = param.getPkId();
        if(null==id){
            return "";
        }
        return ((BillShowParameter)this.getView().getFormShowParameter()).getPkId().toString();
    }
}
