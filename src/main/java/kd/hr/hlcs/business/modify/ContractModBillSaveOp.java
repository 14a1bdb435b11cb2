/*
 * Runs after the save, submit or submit-and-effect transaction of a batch change bill and mirrors
 * its entry rows into single change bills and their change records. The changeable field keys are
 * read once from a JSON list in the hlcs app cache and shared by every row. Each single bill is
 * saved before its change record is loaded or created by that bill's id. When the cache entry is
 * absent, single bills are still written but change records are skipped.
 */
package kd.hr.hlcs.business.modify;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * Save / submit / submit-and-effect of the batch change bill (hlcs_contractmodbill): each entry row becomes a single change bill of the
 * batch (hlcs_contractmodsinbill, kept by contract) with its change record (hlcs_modifyfield) from the row's
 * "_modify" columns.
 */
public class ContractModBillSaveOp extends AbstractOperationServicePlugIn {

    private static final String SINGLE_BILL = "hlcs_contractmodsinbill";

    private static final String[] ROW_FIELDS = {"person", "employee", "contract", "hrbu", "affiliateadminorg",
        "empgroup", "dependency", "dependencytype", "ermanfileid", "ermanfilevid", "company", "adminorg", "position",
        "job", "partya", "limittype", "startdate", "enddate", "changereason", "changedescription"};

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String op = e.getOperationKey();
        // Any other operation key returns at once, so no single bill is written for it.
        if (!"save".equals(op) && !"submit".equals(op) && !"save_effect".equals(op)) {
            return;
        }
        HRBaseServiceHelper singleHelper = new HRBaseServiceHelper(SINGLE_BILL);
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hlcs_modifyfield");
        // This is the key that ContractModifyUtil.getModifyFieldAndCache fills; until that has
        // run, fields stays null.
        String fieldJson = HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
        List<String> fields = fieldJson == null ? null : SerializationUtils.fromJsonString(fieldJson, List.class);
        for (DynamicObject batch : e.getDataEntities()) {
            DynamicObjectCollection rows = batch.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // The lookup by batch id and contract id makes a re-save update the existing
                // single bill rather than add another; two rows with the same contract share one
                // bill, and the later row's values win.
                DynamicObject single = singleHelper.loadDynamicObject(new QFilter[]{
                    new QFilter("contractmodbill", "=", batch.getPkValue()),
                    new QFilter("contract", "=", row.getLong("contract.id"))});
                if (single == null) {
                    single = singleHelper.generateEmptyDynamicObject();
                    // A number is drawn from the code rule only for a new bill, so re-saves keep
                    // the first number.
                    single.set("billno", CodeRuleServiceHelper.getNumber(SINGLE_BILL, single, null));
                    single.set("contractstatus", "0");
                }
                for (String field : ROW_FIELDS) {
                    single.set(field, row.get(field));
                }
                single.set("contractmodbill", batch.getPkValue());
                single.set("batchno", batch.get("batchno"));
                single.set("org", batch.get("org"));
                single.set("applier", batch.get("applier"));
                single.set("barcode", batch.get("barcode"));
                // Both statuses mirror the batch's auditstatus.
                single.set("billstatus", batch.get("auditstatus"));
                single.set("auditstatus", batch.get("auditstatus"));
                // The bill is saved first because the change record is looked up and linked by
                // this bill's id.
                singleHelper.save(new DynamicObject[]{single});
                if (fields == null) {
                    continue;
                }
                DynamicObject record = fieldHelper.loadDynamicObject(new QFilter[]{
                    new QFilter("modsinbill", "=", single.getPkValue())});
                if (record == null) {
                    record = fieldHelper.generateEmptyDynamicObject();
                    record.set("modsinbill", single.getPkValue());
                }
                for (String field : fields) {
                    // For example, key "enddate" takes the row's "enddate_modify" value.
                    record.set(field, row.get(field + "_modify"));
                }
                fieldHelper.save(new DynamicObject[]{record});
            }
        }
    }
}
