/*
 * Drives a single-record form for contract signing rules. The limit type decides whether sign mode
 * and term fields are visible and whether sign mode is required, and the sign mode then decides
 * which of the year/month term and the end month/day are shown, editable, required or cleared.
 * setFieldEnableByLimitType calls setFieldEnableBySignMode with the same change flag, so binding
 * data applies the rules without clearing term values while user edits clear them. Before save or
 * submit the term is checked and endmonthday is composed from end month and end day, and a
 * successful save switches the form to view status.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.formplugin.web.common.ContractCommonHelper;
import kd.hr.hlcs.formplugin.web.common.ContractRuleMonthHelper;

/**
 * @Description 合同签订标准插件
 **/
public class ContractSignRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Applies the limit type rules to loaded data with the change flag off, then marks the model
     * unchanged so the rule calls do not count as edits; with no limit type nothing is applied.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        // 根据限制类型设置字段的可用性
        DynamicObject limitType = (DynamicObject) model.getValue("limittype");
        if (null != limitType) {
            this.setFieldEnableByLimitType(model, this.getView(), false);
        }
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        String propertyName = e.getProperty().getName();

        // 签订条件字段联动
        if ("signmode".equals(propertyName)) {
            String signMode = (String) model.getValue(propertyName);
            this.setFieldEnableBySignMode(propertyName, signMode, true);
        }
        if ("limittype".equals(propertyName)) {
            this.setFieldEnableByLimitType(model, formView, true);
        }
        if ("isfulltime".equals(propertyName)) {
            boolean isFullTime = (Boolean) model.getValue(propertyName);
            // A record that is not full time is forced to limit type 1010 and the field is locked;
            // a full-time record gets the field unlocked without a value change.
            if (!isFullTime) {
                model.setValue("limittype", Long.valueOf(1010L));
                formView.setEnable(false, "limittype");
            } else {
                formView.setEnable(true, "limittype");
            }
        }
        // Rebuilds the end day choices for the selected month, passing 0 when the month is empty.
        if ("endmonth".equals(propertyName)) {
            String endMonth = (String) model.getValue(propertyName);
            Integer month = 0;
            if (!HRStringUtils.isEmpty(endMonth)) {
                month = Integer.valueOf(endMonth);
            }
            ComboEdit comboEdit = this.getControl("endday");
            ContractRuleMonthHelper.fillEndDayCombo(month, comboEdit);
        }

        // A day chosen before a month is cleared; unlike the renewal form, the day is not checked
        // against the month here.
        if ("endday".equals(propertyName)) {
            String endDay = (String) model.getValue(propertyName);
            if (HRStringUtils.isEmpty(endDay)) {
                return;
            }
            String endMonth = (String) model.getValue("endmonth");
            if (HRStringUtils.isEmpty(endMonth)) {
                model.setValue(propertyName, null);
                formView.showErrorNotification(
                        ResManager.loadKDString("请先选择合同结束日期月份！", "ContractSignRulePlugin_0", "hr-hlcs-formplugin", new Object[0]));
                return;
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        IDataModel model = this.getModel();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit partyaEdit = this.getView().getControl("partya");
        // Routes F7 lookups on partya through beforeF7Select.
        partyaEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 根据签订方式控制字段
     * 
     * @param key
     * @param value
     * @param isChange
     */
    private void setFieldEnableBySignMode(String key, Object value, boolean isChange) {
        IFormView formView = this.getView();
        IDataModel model = this.getModel();
        FieldEdit fieldLimit = this.getControl("limit");
        FieldEdit fieldMonthLimit = this.getControl("monthlimit");
        FieldEdit fieldEndMonth = this.getControl("endmonth");
        FieldEdit fieldEndDay = this.getControl("endday");

        if ("signmode".equals(key)) {
            // Sign mode 1 uses an end month and day: the monthly term is hidden and cleared, while
            // term and end month/day are editable and shown, and end month/day are required.
            if ("1".equals(value)) {
                formView.setVisible(false, "monthlimit", "limitmonthstr");
                model.setValue("monthlimit", null);
                formView.setEnable(true, "limit");
                formView.setEnable(true, "endmonth", "endday");
                formView.setVisible(true, "endmonth", "endday", "enddateyearstr", "enddatemonthstr");
                fieldEndMonth.setMustInput(true);
                fieldEndDay.setMustInput(true);
            } else if ("2".equals(value)) {
                formView.setEnable(true, "limit", "monthlimit");
                formView.setVisible(false, "endmonth", "endday", "enddateyearstr", "enddatemonthstr");
                formView.setVisible(true, "monthlimit", "limitmonthstr");
                fieldEndMonth.setMustInput(false);
                fieldEndDay.setMustInput(false);
                model.setValue("endmonth", null);
                model.setValue("endday", null);
            } else {
                formView.setEnable(false, "endmonth");
                formView.setEnable(false, "endday");
                fieldEndMonth.setMustInput(false);
                fieldEndDay.setMustInput(false);
            }
            // 发生数据变更的时间才进行清空，界面初始化的时候不必清空
            if (isChange) {
                model.setValue("enddate", null);
                model.setValue("limit", null);
                model.setValue("monthlimit", null);
            }
        }
    }

    private void setFieldEnableByLimitType(IDataModel model, IFormView formView, boolean isChange) {
        DynamicObject limitTypeDy = (DynamicObject) model.getValue("limittype");
        if (limitTypeDy == null) {
            return;
        }
        Long typeId = limitTypeDy.getLong("id");

        FieldEdit fieldSignMode = this.getControl("signmode");
        // Only 1010 shows the sign mode and term fields and makes sign mode required, then hands
        // over to the sign mode rules with the same change flag.
        if (typeId.longValue() == 1010L) {
            // 限制类型为1010时，签订方式必填
            fieldSignMode.setMustInput(true);
            formView.setVisible(true, "signmode", "limit", "monthlimit", "limityearstr", "limitmonthstr", "endmonth", "enddateyearstr", "endday",
                    "enddatemonthstr");

            String signMode = (String) model.getValue("signmode");
            this.setFieldEnableBySignMode("signmode", signMode, isChange);
        } else {
            formView.setVisible(false, "signmode", "limit", "monthlimit", "limityearstr", "limitmonthstr", "endmonth", "enddateyearstr", "endday",
                    "enddatemonthstr");
            fieldSignMode.setMustInput(false);

            // 全职时清空签订方式、合同到期日及期限
            boolean isFullTime = (Boolean) model.getValue("isfulltime");
            if (isFullTime) {
                model.setValue("signmode", null);
                model.setValue("enddate", null);
                model.setValue("limit", null);
                model.setValue("monthlimit", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        // 保存，校验签订方式
        if ("save".equals(key) || "submit".equals(key)) {
            String signMode = (String) model.getValue("signmode");
            Integer limit = (Integer) model.getValue("limit");
            Integer monthLimit = (Integer) model.getValue("monthlimit");
            // A sign mode with no term fails: sign mode 2 with limit 0 and monthlimit null is
            // rejected, while limit 3 passes; without a sign mode nothing is checked, and a
            // rejection returns before endmonthday is written.
            if (!HRStringUtils.isEmpty(signMode) && (limit == null || limit == 0) && (monthLimit == null || monthLimit == 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写合同期限", "ContractSignRulePlugin_1", "hr-hlcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 拼接合同到期日
            String month = (String) model.getValue("endmonth");
            String day = (String) model.getValue("endday");
            // Composed on every save or submit that passes the check, also when month or day is
            // empty, in which case the stored value is whatever getDateStr returns for them.
            String dateStr = ContractCommonHelper.getDateStr(month, day);
            model.setValue("endmonthday", dateStr);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 保存成功后切换为查看状态
        if (null != operationResult && operationResult.isSuccess() && HRStringUtils.equals("save", key)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }
}
