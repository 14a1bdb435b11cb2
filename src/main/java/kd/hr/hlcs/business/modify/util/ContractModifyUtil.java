package kd.hr.hlcs.business.modify.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * Helpers of the contract change bills, and the entry export shared by the batch forms.
 */
public class ContractModifyUtil {

    private static final Log LOGGER = LogFactory.getLog(ContractModifyUtil.class);

    private static final String MODIFY_FIELD = "hlcs_modifyfield";

    private static final String SINGLE_BILL = "hlcs_contractmodsinbill";

    private static final String CONTRACT = "hlcs_laborcontractsource";

    /** App-cache key of the changeable field keys (a JSON array), read by the change bills and their workflow. */
    private static final String FIELD_CACHE_KEY = MODIFY_FIELD + "initModifyPageCache";

    private static final String PROJECT = "hr-hlcs-business";

    private ContractModifyUtil() {
    }

    /**
     * The export heads in ascending column order; heads of fields that are no grid column (null key) come last.
     */
    public static List<HRExportHeadObject> sortMapByAsc(Map<Integer, HRExportHeadObject> map) {
        List<HRExportHeadObject> heads = new ArrayList<>();
        TreeMap<Integer, HRExportHeadObject> sorted = new TreeMap<>();
        for (Map.Entry<Integer, HRExportHeadObject> entry : map.entrySet()) {
            if (entry.getKey() != null) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        heads.addAll(sorted.values());
        if (map.containsKey(null)) {
            heads.add(map.get(null));
        }
        return heads;
    }

    /**
     * Writes the rows to a workbook with the heads as columns and offers it to the user as a download.
     *
     * @return true when the file was written
     */
    public static boolean exportExcel(IFormView view, List<Map<String, Object>> rows, List<HRExportHeadObject> heads,
            String fileName) {
        try {
            String url = HRExportDataHelper.getExportExcelUrl(fileName, rows, heads);
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", url);
            return true;
        } catch (IOException e) {
            LOGGER.error(e);
            return false;
        }
    }

    /**
     * The changeable field keys: the fields of the change record (the open page of that id, else the entity),
     * all but its link to the bill. Cached in the app cache for the bills, the list and the workflow.
     */
    public static List<String> getModifyFieldAndCache(String modifyPageId, AbstractFormPlugin plugin) {
        IFormView modifyView = modifyPageId == null ? null : plugin.getView().getView(modifyPageId);
        DynamicObject record = modifyView != null && modifyView.getModel() != null
                ? modifyView.getModel().getDataEntity() : new HRBaseServiceHelper(MODIFY_FIELD).generateEmptyDynamicObject();
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!"id".equals(name) && !"modsinbill".equals(name)) {
                fields.add(name);
            }
        }
        HRAppCache.get("hlcs").put(FIELD_CACHE_KEY, SerializationUtils.toJsonString(fields));
        return fields;
    }

    private static List<String> cachedFields() {
        String json = HRAppCache.get("hlcs").get(FIELD_CACHE_KEY, String.class);
        return json == null ? new ArrayList<>() : SerializationUtils.fromJsonString(json, List.class);
    }

    /** A value of the change record counts as changed when it is set and not 0, as the bills read it. */
    private static boolean isChanged(Object value) {
        return value != null && !"0".equals(String.valueOf(value));
    }

    /**
     * Embeds the change record page in the bill's panelmodifypage (the record pkId, else a new one) with the chosen
     * fields, and keeps its page id under the bill's page id + "_modify".
     */
    public static void showFieldChangePage(AbstractFormPlugin plugin, IPageCache pageCache, String formId, Object pkId,
            List<String> visibleFields, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("panelmodifypage");
        if (pkId != null && !"null".equals(String.valueOf(pkId)) && !String.valueOf(pkId).isEmpty()) {
            parameter.setPkId(Long.valueOf(String.valueOf(pkId)));
        }
        parameter.setCustomParam("visible_field", visibleFields);
        parameter.setCustomParam("ismodifysinbill", SINGLE_BILL.equals(plugin.getView().getEntityId()));
        parameter.setStatus(status != null ? status : parameter.getPkId() == null ? OperationStatus.ADDNEW
                : OperationStatus.EDIT);
        plugin.getView().showForm(parameter);
        pageCache.put(plugin.getView().getPageId() + "_modify", parameter.getPageId());
    }

    /** The change page must exist and every chosen field must hold a new value; returns the message, else "". */
    public static String validatorModifyPage(AbstractFormPlugin plugin, IPageCache pageCache) {
        String pageId = pageCache.get(plugin.getView().getPageId() + "_modify");
        IFormView modifyView = pageId == null ? null : plugin.getView().getView(pageId);
        String visible = pageCache.get("visible_field");
        List<String> fields = visible == null ? null : SerializationUtils.fromJsonString(visible, List.class);
        if (modifyView == null || fields == null || fields.isEmpty()) {
            return ResManager.loadKDString("请选择变更字段。", "ContractModifyUtil_0", PROJECT);
        }
        for (String field : fields) {
            if (!isChanged(modifyView.getModel().getValue(field))) {
                IDataEntityProperty property = modifyView.getModel().getDataEntityType().getProperty(field);
                return String.format(ResManager.loadKDString("请填写变更后的【%s】。", "ContractModifyUtil_1", PROJECT),
                        property == null ? field : String.valueOf(property.getDisplayName()));
            }
        }
        return "";
    }

    /** Saves the change records, one per bill: a record for a bill that already has one replaces it. */
    public static Boolean saveModifyField(DynamicObject[] records) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MODIFY_FIELD);
        try {
            for (DynamicObject record : records) {
                DynamicObject stored = helper.queryOne("id", new QFilter[]{
                        new QFilter("modsinbill", "=", record.getLong("modsinbill.id"))});
                if (stored != null) {
                    record.set("id", stored.getPkValue());
                }
            }
            helper.save(records);
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.error("saveModifyField error", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Submit-and-effect of a single bill: the change record saved, the bill effective (C); once its start date has
     * come, the contract is replaced by a new version carrying the changes (else a scheduled task applies it).
     */
    public static void submitAndEffectSingle(DynamicObject singleBill, DynamicObject modifyRecord) {
        try (TXHandle tx = TX.required()) {
            try {
                saveModifyField(new DynamicObject[]{modifyRecord});
                singleBill.set("billstatus", "C");
                singleBill.set("auditstatus", "C");
                singleBill.set("contractstatus", "1");
                Date startDate = modifyRecord.getDate("startdate") != null ? modifyRecord.getDate("startdate")
                        : singleBill.getDate("startdate");
                Date now = new Date();
                if (startDate != null && startDate.getTime() <= now.getTime()) {
                    singleBill.set("eventeffectdate", now);
                    updateStatusSingle(singleBill);
                    insertNewRecordSingle(singleBill, modifyRecord);
                }
                new HRBaseServiceHelper(SINGLE_BILL).updateOne(singleBill);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** The contracts of the bills become invalid (-3, changed); the bills get their effective date. */
    public static void updateStatusBatch(DynamicObject[] singleBills) {
        HRBaseServiceHelper contractHelper = new HRBaseServiceHelper(CONTRACT);
        List<DynamicObject> contracts = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject bill : singleBills) {
            DynamicObject contract = contractHelper.loadDynamicObject(new QFilter[]{
                    new QFilter("id", "=", bill.getLong("contract.id"))});
            if (contract != null) {
                contract.set("status", "-3");
                contract.set("newstatus", "3");
                contracts.add(contract);
            }
            bill.set("eventeffectdate", now);
        }
        contractHelper.update(contracts.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper(SINGLE_BILL).update(singleBills);
    }

    public static void updateStatusSingle(DynamicObject singleBill) {
        updateStatusBatch(new DynamicObject[]{singleBill});
    }

    /** For each bill, a new version of its contract carrying the changed fields of the bill's change record. */
    public static void insertNewRecordBatch(DynamicObject[] singleBills) {
        List<String> fields = cachedFields();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MODIFY_FIELD);
        for (DynamicObject bill : singleBills) {
            DynamicObject record = helper.queryOne(String.join(",", fields), new QFilter[]{
                    new QFilter("modsinbill", "=", bill.getPkValue())});
            if (record != null) {
                insertNewRecordSingle(bill, record);
            }
        }
    }

    /** The new version of the bill's contract: a copy with a new id and number, the changed fields, in effect. */
    public static void insertNewRecordSingle(DynamicObject singleBill, DynamicObject modifyRecord) {
        HRBaseServiceHelper contractHelper = new HRBaseServiceHelper(CONTRACT);
        DynamicObject old = contractHelper.loadDynamicObject(new QFilter[]{
                new QFilter("id", "=", singleBill.getLong("contract.id"))});
        if (old == null) {
            return;
        }
        DynamicObject contract = contractHelper.generateEmptyDynamicObject();
        for (IDataEntityProperty property : old.getDataEntityType().getProperties()) {
            contract.set(property.getName(), old.get(property.getName()));
        }
        contract.set("id", ORM.create().genLongId(CONTRACT));
        contract.set("sourcecontract", old.getPkValue());
        contract.set("number", CodeRuleServiceHelper.getNumber(CONTRACT, contractHelper.generateEmptyDynamicObject(),
                String.valueOf(RequestContext.get().getOrgId())));
        for (String field : cachedFields()) {
            Object value = modifyRecord.get(field);
            if (isChanged(value)) {
                contract.set(field, value);
            }
        }
        contract.set("status", "1");
        contract.set("newstatus", "3");
        contract.set("sourcestate", "3");
        contractHelper.save(new DynamicObject[]{contract});
    }

    /** An error text when the person has a change bill submitted, in approval or approved but not yet effective. */
    public static String isExistModifyRecorded(String personId) {
        QFilter filter = new QFilter("person", "=", Long.valueOf(personId));
        for (DynamicObject bill : new HRBaseServiceHelper(SINGLE_BILL).query("billno,person,auditstatus,eventeffectdate",
                new QFilter[]{filter})) {
            String status = bill.getString("auditstatus");
            if ("B".equals(status) || "D".equals(status) || "G".equals(status)
                    || "C".equals(status) && bill.getDate("eventeffectdate") == null) {
                return String.format(ResManager.loadKDString("%s已有进行中的合同变更申请，单据编号为%s，不可重复发起。",
                        "ContractModifyUtil_2", PROJECT), bill.getString("person.name"), bill.getString("billno"));
            }
        }
        return "";
    }

    /** The user holding the data mutex lock of the operation on the bill, when that is another user; else "". */
    public static String getDataMutexLockUserId(String dataId, String entityNumber, String opKey) {
        try (DataMutex mutex = DataMutex.create()) {
            Object userId = mutex.getLockInfo(dataId, opKey, entityNumber).get("userid");
            return userId == null || String.valueOf(userId).equals(RequestContext.get().getUserId()) ? ""
                    : String.valueOf(userId);
        }
    }

    private static void setText(AbstractFormPlugin plugin, String key, Object value) {
        Label label = plugin.getView().getControl(key);
        if (label != null) {
            label.setText(value instanceof DynamicObject ? ((DynamicObject) value).getString("name")
                    : value == null ? "" : String.valueOf(value));
        }
    }

    /** The editable header: the applier. */
    public static void setHeadPageEditValue(AbstractFormPlugin plugin) {
        setText(plugin, "applieredit", plugin.getModel().getValue("applier"));
    }

    /** The read-only header: bill number, applier, business unit and audit status. */
    public static void setHeadPageViewValue(AbstractFormPlugin plugin, String orgName) {
        setText(plugin, "billnoview", plugin.getModel().getValue("billno"));
        setText(plugin, "applierview", plugin.getModel().getValue("applier"));
        setText(plugin, "orgview", orgName);
        setText(plugin, "auditstatusview", plugin.getModel().getValue("auditstatus"));
    }

    /** Edit mode: save, submit and submit-and-effect for a draft (or new) bill, unsubmit for a submitted one. */
    public static void setVisibleButtonEdit(AbstractFormPlugin plugin, String auditStatus) {
        boolean draft = auditStatus == null || "A".equals(auditStatus) || "G".equals(auditStatus);
        plugin.getView().setVisible(draft, "bar_save", "bar_submit", "btnsubmitandeffect");
        plugin.getView().setVisible("B".equals(auditStatus), "btnunsubmit");
        plugin.getView().setVisible(false, "bar_modify", "bar_edit", "btninvalid");
    }

    public static void setVisibleButtonBatchView(AbstractFormPlugin plugin, String auditStatus, String contractStatus) {
        setVisibleButtonView(plugin, "bar_modify", auditStatus, contractStatus);
    }

    public static void setVisibleButtonSingleView(AbstractFormPlugin plugin, String auditStatus, String contractStatus) {
        setVisibleButtonView(plugin, "bar_edit", auditStatus, contractStatus);
    }

    /**
     * View mode: a draft whose contract is still in effect (contract status 1, or unknown) may be edited, submitted
     * or discarded; a submitted one unsubmitted; an approved or discarded one only refreshed.
     */
    private static void setVisibleButtonView(AbstractFormPlugin plugin, String editKey, String auditStatus,
            String contractStatus) {
        boolean draft = ("A".equals(auditStatus) || "G".equals(auditStatus))
                && (contractStatus == null || "1".equals(contractStatus));
        plugin.getView().setVisible(false, "bar_save");
        plugin.getView().setVisible(draft, editKey, "bar_submit", "btnsubmitandeffect", "btninvalid");
        plugin.getView().setVisible("B".equals(auditStatus), "btnunsubmit");
        plugin.getView().setVisible(true, "btnrefresh");
    }
}
