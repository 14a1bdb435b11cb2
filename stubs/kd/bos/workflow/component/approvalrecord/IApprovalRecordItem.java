// Stand-in for the host platform: one line of an approval record.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
}
