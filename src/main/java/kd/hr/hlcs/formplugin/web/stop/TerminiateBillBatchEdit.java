/*
 * Turns each row of a batch entry grid into its own termination bill and runs save, submit or
 * submit-and-effect on all of them together. When a toolbar operation succeeds, afterDoOperation
 * maps its key to a bill operation and calls batchOp. batchOp builds one empty
 * hlcs_termconsinglebill per row, fills header values through setBillInfo and row values through
 * setBillInfoFromEntry, then executes the operation and reports the outcome. A true result from
 * batchOp puts the form in view status and disables the entry buttons; modify or edit returns it
 * to edit status.
 */
package kd.hr.hlcs.formplugin.web.stop;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 终止劳动合同申请单批量编辑
 */
public class TerminiateBillBatchEdit extends HRDynamicFormBasePlugin implements ClickListener {

    /**
     * Keys ending in AP are matched against the finished operation's key in afterDoOperation. Keys
     * ending in OP are the operations then run on the generated bills, and they are also the keys
     * of TIP_MAPPING.
     */
    private static final String SAVEAP = "bar_save";
    private static final String SUBMITAP = "bar_submit";
    private static final String SAVEOP = "save";
    private static final String SUBMITOP = "submit";
    private static final String SUBMITEFFECTAP = "bar_approvepass";
    private static final String EFFECTOP = "approvepass";
    private static final String BTN_ENTRYADD = "btnentryadd";
    private static final String BTN_ENTRYDEL = "btnentrydel";
    private static final String BTN_ENTRYOUT = "btnentryout";
    /**
     * Maps each bill operation key to its localized action name, which batchOp puts in front of
     * the localized success or failure word in its messages. Each of the three OP keys passed to
     * batchOp has an entry.
     */
    private static final Map<String, String> TIP_MAPPING;
    /**
     * Entry fields copied by the same name onto each generated bill as plain values.
     */
    private static final String[] BATCHBILLENTRY_COLUMNS = {"personnumber", "personname", "limit", "signdate",
            "address", "telephone", "postcode", "fax", "cardnumber", "homeaddress", "phonenumber", "homepostcode",
            "email", "contractno", "limit", "startdate", "enddate", "headsculpture", "contract", "affiliateadminorg",
            "empgroup", "ermanfileid", "ermanfilevid", "hrbu", "dependency", "dependencytype"};
    /**
     * Reference fields copied by the same name onto each generated bill; setBillInfoFromEntry
     * copies them the same way as the plain columns.
     */
    private static final String[] BATCHBILLENTRY_DYCOLUMNS = {"adminorg", "position", "partya", "limittype", "person",
            "credentialstype", "employee", "job", "enterprise", "partyunitleader", "company"};

    static {
        TIP_MAPPING = new HashMap<>();
        TIP_MAPPING.put(SUBMITOP,
                ResManager.loadKDString("提交", "TerminiateBillBatchEdit_0", "hr-hlcs-formplugin", new Object[0]));
        TIP_MAPPING.put(SAVEOP, ResManager.loadKDString("保存", "TerminiateBillBatchEdit_1", "hr-hlcs-formplugin", new Object[0]));
        TIP_MAPPING.put(EFFECTOP,
                ResManager.loadKDString("提交并生效", "TerminiateBillBatchEdit_5", "hr-hlcs-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers this plugin for item clicks on the tbmain toolbar.
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperationResult().isSuccess()) {// 校验失败直接返回,不进入后面生成业务数据的逻辑
            boolean flag = true;
            switch (e.getOperateKey()) {
                // Each of the three batch cases depends on batchOp's result. Only a true result
                // switches to view status, so a failed batch leaves the rows editable for another
                // try.
                case SAVEAP:
                    // 保存批操作
                    flag = batchOp(SAVEOP);
                    if (flag) {
                        this.getView().setStatus(OperationStatus.VIEW);
                        // Disabling the row add, delete and out buttons keeps the grid from
                        // changing once bills have been generated from it.
                        this.getView().setEnable(Boolean.FALSE, BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT);
                    }
                    break;
                case SUBMITAP:
                    // 提交批操作
                    flag = batchOp(SUBMITOP);
                    if (flag) {
                        this.getView().setStatus(OperationStatus.VIEW);
                        this.getView().setEnable(Boolean.FALSE, BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT);
                    }
                    break;
                case SUBMITEFFECTAP:
                    // 提交并生效批操作
                    flag = batchOp(EFFECTOP);
                    if (flag) {
                        this.getView().setStatus(OperationStatus.VIEW);
                        this.getView().setEnable(Boolean.FALSE, BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT);
                    }
                    break;
                // Both modify and edit put the form back into edit status.
                case "modify":
                case "edit":
                    this.getView().setStatus(OperationStatus.EDIT);
                    break;
                default:
                    break;
            }
            // Runs after every successful operation, including keys with no case, so the
            // contractid parameter is cleared each time. updateView then redraws the form with its
            // new status and button states.
            this.getView().getFormShowParameter().setCustomParam("contractid", null);
            this.getView().updateView();
        }
    }

    /**
     * Builds one hlcs_termconsinglebill per entry row and runs opKey on all of them in a single
     * call. For example, 3 rows give 3 bills in one executeOperate. Returns false for an empty
     * entry, a failed operation or validation errors that carry messages. Otherwise it returns true.
     */
    private boolean batchOp(String opKey) {
        IDataModel model = this.getModel();
        boolean isError = false;
        DynamicObjectCollection billEntry = model.getEntryEntity("entryentity");
        // Stops before anything is generated when the grid is null or has no rows, so the
        // operation is never called with an empty array.
        if (billEntry == null || billEntry.size() < 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择需要发起终止申请的人员", "TerminiateBillBatchEdit_2", "hr-hlcs-formplugin", new Object[0]));
            return false;
        }
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_termconsinglebill");
        // The array is sized to the row count and filled in row order through the counter i, so
        // bill n comes from row n.
        DynamicObject[] signBillDys = new DynamicObject[billEntry.size()];
        int i = 0;
        for (DynamicObject entryDy : billEntry) {
            DynamicObject signBillDy = help.generateEmptyDynamicObject();
            // Each bill gets a fresh barcode, the current user as applier and the header batch
            // number before the row values are copied onto it.
            this.setBillInfo(signBillDy, opKey); // 设置单据信息

            this.setBillInfoFromEntry(signBillDy, entryDy);
            signBillDys[i] = signBillDy;
            i++;
        }

        OperationResult opResult = OperationServiceHelper.executeOperate(opKey, "hlcs_termconsinglebill", signBillDys,
                OperateOption.create());
        // The validate result may be null, and each branch below checks for that before using it.
        ValidateResultCollection errorLists = opResult.getValidateResult();
        // A failure that is not a validation error (a service or plug-in error) shows its own errors.
        if (!opResult.isSuccess() && (errorLists == null || errorLists.getValidateErrors().isEmpty())) {
            this.getView().showMessage(
                    TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "TerminiateBillBatchEdit_4", "hr-hlcs-formplugin", new Object[0]),
                    opResult.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\r\n")), MessageTypes.Default);
            return false;
        }
        // Reached when the operation succeeded, or when it failed with validation errors; from
        // here the validation errors decide the result.
        if (errorLists != null) {
            List<ValidateResult> errResult = errorLists.getValidateErrors();
            // An empty validation list counts as success.
            if (errResult == null || errResult.size() < 1) {
                if (HRStringUtils.isNotEmpty(TIP_MAPPING.get(opKey))) {
                    this.getView().showSuccessNotification(TIP_MAPPING.get(opKey)
                            + ResManager.loadKDString("成功", "TerminiateBillBatchEdit_3", "hr-hlcs-formplugin", new Object[0]));
                }
                return true;
            }
            StringBuilder errMsgs = new StringBuilder();
            // Gathers every message of every validation result, one per line, and skips results
            // that have no messages. For example, two rejected rows with one message each give a
            // two-line text.
            for (ValidateResult errorInfo : errResult) {
                List<OperateErrorInfo> opErrMsgs = errorInfo.getAllErrorInfo();
                if (opErrMsgs == null || opErrMsgs.size() < 1) {
                    continue;
                }
                for (OperateErrorInfo opInfo : opErrMsgs) {
                    String errMsg = opInfo.getMessage();
                    errMsgs.append(errMsg).append("\r\n");
                    isError = true;
                }
            }
            // When the validation results held no messages at all, isError stays false and the
            // method falls through to the success notice.
            if (isError && HRStringUtils.isNotEmpty(TIP_MAPPING.get(opKey))) {
                this.getView().showMessage(
                        TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "TerminiateBillBatchEdit_4", "hr-hlcs-formplugin", new Object[0]),
                        errMsgs.toString(), MessageTypes.Default);
                return false;
            }
        }
        // Reached when the validate result is null, or when it listed results that carried no
        // messages.
        if (HRStringUtils.isNotEmpty(TIP_MAPPING.get(opKey))) {
            this.getView().showSuccessNotification(TIP_MAPPING.get(opKey)
                    + ResManager.loadKDString("成功", "TerminiateBillBatchEdit_3", "hr-hlcs-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * 设置单据基本信息
     */
    private void setBillInfo(DynamicObject signBillDy, String opKey) {
        IDataModel model = this.getModel();
        // 单据条码
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "CON");
        signBillDy.set("barcode", barCode);
        Long userId = Long.valueOf(RequestContext.get().getUserId());// 获取操作人信息
        Date sysCurrentTime = new Date();
        signBillDy.set("applier", userId);// 申请人
        signBillDy.set("applydate", sysCurrentTime);// 申请日期

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        DynamicObject billDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        // 组织
        DynamicObject orgDy = (DynamicObject) model.getValue("org");
        // The org comes from the form's org field. When that field is empty or its id is 0, orgId
        // falls back to the request context's org.
        Long orgId = null;
        String org = null;
        if (orgDy != null) {
            orgId = orgDy.getLong("id");
        }
        if (orgId != null && orgId != 0) {
            org = String.valueOf(orgId);
        } else {
            orgId = RequestContext.get().getOrgId();
            org = orgId == null ? null : String.valueOf(orgId);

        }
        // The org object is written whenever the form field is set, even if its id is 0. Only an
        // empty field stores the context org id instead.
        signBillDy.set("org", orgDy != null ? orgDy : orgId);

        billDy.set("createtime", new Date()); // 创建时间
        // Every generated bill starts with audit status and bill status A, whichever operation is
        // run.
        signBillDy.set("auditstatus", "A");
        signBillDy.set("billstatus", "A");

        // 批次号
        String batchNo = (String) model.getValue("batchno");
        signBillDy.set("batchno", batchNo);
    }

    /**
     * 设置表单信息
     */
    private void setBillInfoFromEntry(DynamicObject signBillDy, DynamicObject entryDy) {
        // Both column lists rely on the entry row and the bill using the same field names.
        String[] colums = BATCHBILLENTRY_COLUMNS;
        for (String string : colums) {
            signBillDy.set(string, entryDy.get(string));
        }
        String[] dyColums = BATCHBILLENTRY_DYCOLUMNS;
        for (String string : dyColums) {
            signBillDy.set(string, entryDy.get(string));
        }
        // Row fields with an entry prefix map to unprefixed bill fields: entrydate to date,
        // entryreson to reson, entrymydescription to mydescription.
        signBillDy.set("date", entryDy.getDate("entrydate"));// 终止(解除)日期
        // reson stays null when the row has no reason.
        DynamicObject reson =
                entryDy.getDynamicObject("entryreson") != null ? entryDy.getDynamicObject("entryreson")
                        : null;
        signBillDy.set("reson", reson);// 终止(解除)原因
        signBillDy.set("mydescription", entryDy.getString("entrymydescription"));
    }

}
