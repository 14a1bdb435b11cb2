/*
 * When the bill is opened with a non-empty "businessKey" custom parameter, or from inside the
 * workflow approval page, this hides the right-hand main panel after data binding. After a
 * refresh, submit or unsubmit operation, it points the approval record control at the bill's
 * primary key so the control shows that bill's history.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.workflow.component.ApprovalRecord;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

public class SideWorkflowPlugin extends HRCoreBaseBillEdit {

    /**
     * Entity id of the parent view that marks the workflow approval page; matching it hides the
     * side panel.
     */
    private final static String PAGE_WORKFLOW = "wf_approvalpage_bac";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setWorkflowVisible();
    }

    private void setWorkflowVisible() {
        String bizKey = (String) getView().getFormShowParameter().getCustomParam("businessKey");
        // 带业务主键打开时隐藏右侧面板
        if (null != bizKey && !HRStringUtils.isEmpty(bizKey)) {
            // Both checks can hide the same panel, and hiding it twice has no further effect.
            this.getView().setVisible(false, new String[] {"rightmainpanel"});
        }
        // 工作流的审批界面
        if (null != this.getView().getParentView() && HRStringUtils.equals(this.getView().getParentView().getEntityId(), PAGE_WORKFLOW)) {
            this.getView().setVisible(false, new String[] {"rightmainpanel"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "refresh":
            case "submit":
            case "unsubmit":
                // Each of the three operation keys reaches this call, and any other key does
                // nothing here.
                refreshWFRecord();
            default:
                break;
        }
    }

    private void refreshWFRecord() {
        // The id is empty when the view has no primary key yet, as with an unsaved bill, so the
        // control keeps its current business key.
        String id = getId();
        if (HRStringUtils.isEmpty(id)) {
            return;
        }
        ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
        approvalRecord.setBusinessKey(id);
    }

    private String getId() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Object pkId = param.getPkId();
        if (null == pkId) {
            return "";
        }
        return param.getPkId().toString();
    }
}
