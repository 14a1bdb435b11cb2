// Stand-in for the host platform: a plug-in the workflow calls at a node (approval passed...); the runner calls notify.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }

    default IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
        return item;
    }
}
