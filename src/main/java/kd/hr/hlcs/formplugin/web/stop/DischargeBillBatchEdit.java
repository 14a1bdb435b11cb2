/*
 * Batch entry form that turns each row of "entryentity" into its own "hlcs_dissconsinglebill" bill
 * and runs save, submit or approvepass on all of those bills in one call. The toolbar operations
 * bar_save, bar_submit and bar_approvepass run first as this form's own operations. When one
 * succeeds, afterDoOperation calls batchOp with the matching bill operation key. batchOp builds
 * each bill with setBillInfo, which supplies header values from this form plus a generated barcode
 * and the applicant, and with setBillInfoFromEntry, which supplies the row fields. It then reports
 * success or the collected error messages. After a successful batch the form switches to view mode
 * and the row add, delete and export buttons are disabled; modify or edit returns it to edit mode.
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
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @description: 解除 解除劳动合同批量录入
 */
public class DischargeBillBatchEdit extends HRDynamicFormBasePlugin implements ClickListener {
        /**
         * 保存按钮标识
         */
        private static final String SAVEAP = "bar_save";
        /**
         * 提交按钮标识
         */
        private static final String SUBMITAP = "bar_submit";
        /**
         * 保存操作标识
         */
        private static final String SAVEOP = "save";
        /**
         * 提交操作标识
         */
        private static final String SUBMITOP = "submit";
        /**
         * 提交生效按钮标识
         */
        private static final String SUBMITEFFECTAP = "bar_approvepass";
        /**
         * 提交生效操作标识
         */
        private static final String EFFECTOP = "approvepass";
        /**
         * 员工信息行增加标识
         */
        private static final String BTN_ENTRYADD = "btnentryadd";
        /**
         * 员工信息行删除标识
         */
        private static final String BTN_ENTRYDEL = "btnentrydel";
        /**
         * 员工信息行引出标识
         */
        private static final String BTN_ENTRYOUT = "btnentryout";
        /**
         * 操作tip映射
         */
        private final static Map<String, String> TIP_MAPPING = new HashMap<>();

        static {
                // Keys are the bill operation keys that batchOp receives. Values are the localized
                // operation names placed in front of the success or failure text.
                TIP_MAPPING.put(SUBMITOP, ResManager.loadKDString("提交", "DischargeBillBatchEdit_0", "hr-hlcs-formplugin", new Object[0]));
                TIP_MAPPING.put(SAVEOP, ResManager.loadKDString("保存", "DischargeBillBatchEdit_1", "hr-hlcs-formplugin", new Object[0]));
                TIP_MAPPING.put(EFFECTOP, ResManager.loadKDString("提交并生效", "DischargeBillBatchEdit_5", "hr-hlcs-formplugin", new Object[0]));
        }

        /**
         * 批量录入分录中的字段标识列
         */
        private static final String[] BATCHBILLENTRY_COLUMNS = {"personnumber", "personname", "limit", "signdate", "address", "telephone", "postcode", "fax", "cardnumber", "homeaddress",
                "phonenumber", "homepostcode", "email", "contractno", "limit", "startdate", "enddate", "headsculpture", "contract", "affiliateadminorg", "empgroup", "ermanfileid", "ermanfilevid", "hrbu", "dependency","dependencytype"
        };
        /**
         * 批量录入分录中的动态对象字段标识列
         */
        private static final String[] BATCHBILLENTRY_DYCOLUMNS = {"adminorg", "position", "partya", "limittype", "person", "credentialstype", "employee", "job", "enterprise","partyunitleader","company"};
        @Override
        public void registerListener(final EventObject e) {
                super.registerListener(e);
                // Routes clicks on the "tbmain" toolbar to this plugin.
                this.addItemClickListeners("tbmain");
        }

        @Override
        public void afterDoOperation(final AfterDoOperationEventArgs e) {
                super.afterDoOperation(e);
                // Reacts only to successful form operations; after a failed form operation the
                // view is left untouched.
                if (e.getOperationResult().isSuccess() ) {
                        boolean flag = false;
                        switch (e.getOperateKey()) {
                                // The switch compares the form's operate key with the button
                                // identifiers, so the form's operation keys must equal those
                                // button keys for the batch to run.
                                case SAVEAP:
                                        flag = this.batchOp(SAVEOP);
                                        if(flag){
                                            this.getView().setStatus(OperationStatus.VIEW);
                                            this.getView().setEnable(false, BTN_ENTRYADD, BTN_ENTRYDEL,BTN_ENTRYOUT);
                                        }
                                        break;
                                case SUBMITAP:
                                        flag = this.batchOp(SUBMITOP);
                                        if(flag){
                                            this.getView().setStatus(OperationStatus.VIEW);
                                            this.getView().setEnable(false, BTN_ENTRYADD, BTN_ENTRYDEL,BTN_ENTRYOUT);
                                        }
                                        break;
                                case SUBMITEFFECTAP:
                                        flag = this.batchOp(EFFECTOP);
                                        if(flag){
                                            this.getView().setStatus(OperationStatus.VIEW);
                                            this.getView().setEnable(false, BTN_ENTRYADD, BTN_ENTRYDEL,BTN_ENTRYOUT);
                                        }
                                        break;
                                case "modify":
                                case "edit":
                                        this.getView().setStatus(OperationStatus.EDIT);
                                        break;
                                default:
                                        break;
                        }
                        // Runs after any successful form operation, even when batchOp returned
                        // false: "contractid" is cleared and the view refreshed. In that case the
                        // status and buttons stay as they were.
                        this.getView().getFormShowParameter().setCustomParam("contractid", null);
                        this.getView().updateView();
                }
    }
    /**
     * 员工信息录入提交、生效操作
     * @param opKey 提交/保存-submit/save操作标识，提交并生效-approvepass
     * @return boolean 操作成功返回true，否则返回false
     */
    private boolean batchOp(final String opKey) {
        IDataModel model = this.getModel();
        boolean isError = false;
        DynamicObjectCollection billEntry = model.getEntryEntity("entryentity");
        // With no rows, an error is shown, no bill is generated and false is returned.
        if (billEntry == null || billEntry.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要发起解除申请的人员", "DischargeBillBatchEdit_2", "hr-hlcs-formplugin", new Object[0]));
            return false;
        }
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_dissconsinglebill");
        // One bill is created per row, in row order; i is the array slot for the current row.
        DynamicObject[] signBillDys = new DynamicObject[billEntry.size()];
        int i = 0;
        for (DynamicObject entryDy : billEntry) {
            DynamicObject signBillDy = help.generateEmptyDynamicObject();
            setBillInfo(signBillDy, opKey);
            setBillInfoFromEntry(signBillDy, entryDy);
            signBillDys[i] = signBillDy;
            i++;
        }

        // All bills go through a single executeOperate call, and the outcome is read from the
        // combined result.
        OperationResult opResult = OperationServiceHelper.executeOperate(opKey, "hlcs_dissconsinglebill", signBillDys, OperateOption.create());
        ValidateResultCollection errorLists = opResult.getValidateResult();
        // A failure that is not a validation error (a service or plug-in error) shows its own errors.
        if (!opResult.isSuccess() && (errorLists == null || errorLists.getValidateErrors().isEmpty())) {
            this.getView().showMessage(TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "DischargeBillBatchEdit_4", "hr-hlcs-formplugin", new Object[0]),
                    opResult.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\r\n")), MessageTypes.Default);
            return false;
        }
        // A successful result without any validate result counts as success.
        if (errorLists == null) {
            this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "DischargeBillBatchEdit_3", "hr-hlcs-formplugin", new Object[0]));
            return true;
        }
        List<ValidateResult> errResult = errorLists.getValidateErrors();
        if (errResult == null || errResult.size() < 1) {
            this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "DischargeBillBatchEdit_3", "hr-hlcs-formplugin", new Object[0]));
            return true;
        }
        // Gathers every message of every validate result, one per line. For example, two rows that
        // each fail with one message give two lines in the failure dialog.
        StringBuilder errMsgs = new StringBuilder();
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
        // isError is set only when at least one message was found. Validate results that carry no
        // messages therefore count as success.
        if (isError) {
            this.getView().showMessage(TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "DischargeBillBatchEdit_4", "hr-hlcs-formplugin", new Object[0]), errMsgs.toString(), MessageTypes.Default);
            return false;
        } else {
            this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "DischargeBillBatchEdit_3", "hr-hlcs-formplugin", new Object[0]));
            return true;
        }
    }

    /**
     * Each call draws a new number with the prefix "CON" for the current date, so every bill in
     * the batch gets its own barcode. The applicant is set to the current user and the apply date
     * to now.
     */
    private void setBillInfo(DynamicObject signBillDy, String opKey) {
        IDataModel model = this.getModel();
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "CON");
        signBillDy.set("barcode", barCode);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        signBillDy.set("applier", userId);
        signBillDy.set("applydate", sysCurrentTime);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        DynamicObject billDy = hrBaseServiceHelper.generateEmptyDynamicObject();
        //拿到来源的前台选择的组织
        DynamicObject orgDy = (DynamicObject) model.getValue("org");
        // Resolves the organisation. When none is selected on the form, or its id is 0, the
        // current request organisation is used. For example, with no selection and a request org
        // of 100, the bill's org becomes 100.
        Long orgId = null;
        String org = null;
        if (orgDy != null) {
            orgId = orgDy.getLong("id");
        }
        if (orgId == null || orgId == 0) {
            orgId = RequestContext.get().getOrgId();
            org = orgId == null ? null : String.valueOf(orgId);
        } else {
            org = String.valueOf(orgId);
        }
        // The bill gets the org selected on the form, or else the current org.
        signBillDy.set("org", orgDy != null ? orgDy : orgId);
        billDy.set("createtime", new Date());
        // Both statuses are set to "A" for every new bill, whichever operation key is run.
        signBillDy.set("auditstatus", "A");
        signBillDy.set("billstatus", "A");
        // Every bill built in one run gets the same header batch number.
        String batchNo = (String) model.getValue("batchno");
        signBillDy.set("batchno", batchNo);
    }

    /**
     * Row fields named in the two column arrays are copied under the same names. The row fields
     * entrydate, entryreson and entrymydescription map to the bill fields date, reson and
     * mydescription.
     */
    private void setBillInfoFromEntry(DynamicObject signBillDy, DynamicObject entryDy) {
        String[] colums = BATCHBILLENTRY_COLUMNS;
        for (String string : colums) {
            signBillDy.set(string, entryDy.get(string));
        }
        String[] dyColums = BATCHBILLENTRY_DYCOLUMNS;
        for (String string : dyColums) {
            signBillDy.set(string, entryDy.get(string));
        }
        signBillDy.set("date", entryDy.getDate("entrydate"));
        // Yields null when the row has no reason selected.
        DynamicObject reson = entryDy.getDynamicObject("entryreson") != null ? entryDy.getDynamicObject("entryreson") : null;
        signBillDy.set("reson", reson);
        signBillDy.set("mydescription", entryDy.getString("entrymydescription"));
    }
}
