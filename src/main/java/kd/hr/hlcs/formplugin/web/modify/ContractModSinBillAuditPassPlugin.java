/*
 * Runs when a single contract information-maintenance bill finishes approval. In one transaction
 * it marks the bill with status C and contract status 1, reloads it, and reads its modifyfield
 * record using the field list cached as JSON in the hlcs application cache. When the effective
 * date from that record, or else from the bill, is not after the current time, ContractModifyUtil
 * updates the contract status and inserts a new record. Otherwise only the statuses change.
 */
package kd.hr.hlcs.formplugin.web.modify;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;

/**
 * <p>
 * 合同档案信息维护 审批通过插件，更新状态-更新原数据
 * </p>
 */
public class ContractModSinBillAuditPassPlugin implements IWorkflowPlugin {


    private static final Log LOGGER = LogFactory.getLog(ContractModSinBillAuditPassPlugin.class);

    @Override
    public void notify(AgentExecution execution) {
        // 审批通过
        String bizKey = execution.getBusinessKey();
        // With no business key nothing is done; a non-numeric key makes parseLong throw before the
        // transaction opens.
        if (bizKey != null) {
            long billId = Long.parseLong(bizKey);
            // Status update and data update share one transaction. Any exception is logged, rolled
            // back and thrown on, so the workflow sees the approval step fail.
            TXHandle tx = TX.required();
            try {
                // 信息维护单更新状态
                HRBaseServiceHelper contractModSinHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
                DynamicObject contractModSinObj = contractModSinHelper.queryOne(billId);
                contractModSinObj.set("billstatus", "C");
                contractModSinObj.set("auditstatus", "C");
                contractModSinObj.set("contractstatus", "1");
                contractModSinHelper.updateOne(contractModSinObj);
                // The bill is read again after updateOne, so later steps use the stored values,
                // including the statuses just set.
                DynamicObject savedModSinObj = contractModSinHelper.queryOne(billId);
                // 信息维护字段-条件
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");

                // If the reload finds nothing, the method returns with only the status update
                // done.
                if (null == savedModSinObj) {
                    return;
                }
                // 更新原数据
                String modifyFieldStr = HRAppCache.get("hlcs")
                        .get("hlcs_modifyfieldinitModifyPageCache", String.class);
                List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr,
                        List.class);
                // The cached JSON list supplies the field names, joined with commas into the
                // select list, and the filter ties the record to this bill's id.
                DynamicObject modifyFieldObj = helper.queryOne(String.join(",", modifyFieldList),
                        new QFilter[]{new QFilter("modsinbill", "=", billId)});
                // 生效日期
                Date startDate = modifyFieldObj.getDate("startdate");
                // Falls back to the bill's own startdate; with neither date, the contract data is
                // not changed.
                if (null == startDate) {
                    startDate = savedModSinObj.getDate("startdate");
                    if (null == startDate) {
                        return;
                    }
                }
                Date nowTime = new Date();
                // 当前时间 >= 生效日期
                if (startDate.getTime() <= nowTime.getTime()) {
                    ContractModifyUtil.updateStatusSingle(savedModSinObj);
                    // 插入新纪录
                    ContractModifyUtil.insertNewRecordSingle(savedModSinObj,modifyFieldObj);
                }

            } catch (Exception e) {
                LOGGER.error("ContractModSinBillAuditPassPlugin.notify(..) error", e);
                tx.markRollback();
                throw e;
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }
    }

    @Override
    public IApprovalRecordItem formatFlowRecord(IApprovalRecordItem item) {
        // Returns the approval record item unchanged.
        return item;
    }
}
