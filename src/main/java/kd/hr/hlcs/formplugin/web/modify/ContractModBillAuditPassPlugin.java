/*
 * Runs when a contract modification request finishes approval in the workflow, with the business
 * key as the request bill id. In one transaction the request and every linked
 * information-maintenance bill are marked with status C, and the maintenance bills also get
 * contract status 1. The effective date then decides whether the changes reach the contract data
 * now. If that date is not after the current time, ContractModifyUtil updates statuses and inserts
 * new records for all maintenance bills.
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
 * 合同档案变更-申请单 审批通过插件，完成信息维护-更新状态-更新原数据
 * </p>
 *
 *
 */
public class ContractModBillAuditPassPlugin implements IWorkflowPlugin {


	private static final Log LOGGER = LogFactory.getLog(ContractModBillAuditPassPlugin.class);

	@Override
	public void notify(AgentExecution execution) {
		// 审批通过
		String bizKey = execution.getBusinessKey();
		// With no business key nothing is done; a non-numeric key makes parseLong throw before the
		// transaction opens.
		if (bizKey != null) {
			long billId = Long.parseLong(bizKey);
			// All updates share one transaction. Any exception is logged, rolled back and thrown
			// on, so the workflow sees the approval step fail.
			TXHandle tx = TX.required();
			try {
				// 申请单更新状态
				HRBaseServiceHelper contractModHelper = new HRBaseServiceHelper("hlcs_contractmodbill");
				DynamicObject contractModObj = contractModHelper.queryOne(billId);
				contractModObj.set("billstatus", "C");
				contractModObj.set("auditstatus", "C");
				contractModHelper.updateOne(contractModObj);
				// 获取变更-信息维护
				HRBaseServiceHelper modSinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
				DynamicObject[] modifySinObjs = modSinBillHelper
						.loadDynamicObjectArray(new QFilter[] { new QFilter("contractmodbill", "=", billId) });
				// 信息维护字段-条件
				HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");
				// With no linked maintenance bills, only the request's status changes.
				if (modifySinObjs.length > 0) {
					// 更新信息维护状态
					for (DynamicObject dynamicObject : modifySinObjs) {
						dynamicObject.set("billstatus", "C");
						dynamicObject.set("auditstatus", "C");
						dynamicObject.set("contractstatus", "1");
					}
					modSinBillHelper.save(modifySinObjs);
					// 更新原数据
					String modifyFieldStr = HRAppCache.get("hlcs")
							.get("hlcs_modifyfieldinitModifyPageCache", String.class);
					// The cache holds the field names as a JSON array, and its items are joined
					// with commas into the select list of the modifyfield query.
					List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr,
							List.class);
					// The field record, and so the effective date, comes from the first
					// maintenance bill only, yet that date decides for the whole batch.
					DynamicObject modifyFieldObj = helper.queryOne(String.join(",", modifyFieldList),
							new QFilter[]{new QFilter("modsinbill", "=", modifySinObjs[0].getLong("id"))});
					// 生效日期
					Date startDate = modifyFieldObj.getDate("startdate");
					// Falls back to the maintenance bill's own startdate; with neither date, the
					// method returns after the status changes and leaves the contract data
					// untouched.
					if (null == startDate) {
						startDate = modifySinObjs[0].getDate("startdate");
						if (null == startDate) {
							return;
						}
					}
					Date nowTime = new Date();
					// 当前时间 >= 生效日期
					if (startDate.getTime() <= nowTime.getTime()) {
						ContractModifyUtil.updateStatusBatch(modifySinObjs);
						// 插入新纪录
						ContractModifyUtil.insertNewRecordBatch(modifySinObjs);
					}
				}
			} catch (Exception e) {
				LOGGER.error("ContractModBillAuditPassPlugin.notify(..) error", e);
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
