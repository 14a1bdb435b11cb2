/*
 * Drives a form whose entryentity rows each hold one renewal condition. It locks, unlocks, clears
 * and shows hint labels per row according to that row's limit type, sign mode and full-time flag,
 * and it checks each row before save or submit. afterBindData and propertyChanged both go through
 * setFieldEnable, which sets the field states for one row and passes hint label visibility to
 * setStrMsgVisible. The two callers differ only in the change flag, and stored values are cleared
 * only when that flag marks a user edit. initItemStr numbers the itemstr label of every row, and
 * beforeDoOperation composes endmonthday for each row and cancels the operation at the first row
 * that breaks a rule.
 */
package kd.hr.hlcs.formplugin.web.basicdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.formplugin.web.common.ContractCommonHelper;
import kd.hr.hlcs.formplugin.web.common.ContractRuleMonthHelper;

/**
 * @Description 合同续订标准插件
 **/
public class ContractRenewRulePlugin extends AbstractFormPlugin {

    /**
     * Runs once loaded data is on the form and applies each row's rules with the change flag off,
     * so stored values are kept rather than cleared.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 按行设置字段的可用性及提示信息的显示
        IDataModel model = this.getModel();
        int entryCount = model.getEntryRowCount("entryentity");
        // The map is shared by all rows but is filled only for rows without a limit type, and each
        // fill puts the same four keys, so earlier rows' entries are overwritten rather than
        // carried over.
        Map<String, Boolean> visibleMap = new HashMap<>();
        for (int i = 0; i < entryCount; i++) {
            DynamicObject limitTypeDy = (DynamicObject) model.getValue("limittype", i);
            if (limitTypeDy != null) {
                Long typeId = limitTypeDy.getLong("id");
                this.setFieldEnable("limittype", typeId, i, false);
            } else {
                // A row with no limit type has no limit type rule to apply, so all four hint
                // labels are hidden directly.
                visibleMap.put("monthstr", false);
                visibleMap.put("daystr", false);
                visibleMap.put("yearstr", false);
                visibleMap.put("limitmonthstr", false);
                this.setStrMsgVisible(visibleMap, i);
            }

            // Sign mode rules run after the limit type rules, so for sign mode 1 or 2 their hint
            // choice replaces the four labels shown for limit type 1010; any other sign mode,
            // including none, ends with every hint hidden.
            String signMode = (String) model.getValue("signmode", i);
            this.setFieldEnable("signmode", signMode, i, false);

            Boolean isFullTime = (Boolean) model.getValue("isfulltime", i);
            this.setFieldEnable("isfulltime", isFullTime, i, false);
        }
        // 初始化条件的值
        this.initItemStr();
        // Reset after initItemStr and the rule calls have written values, so a freshly opened form
        // does not count as modified.
        model.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        // Each branch below works on the row that getEntryCurrentRowIndex reports as current.
        int index = model.getEntryCurrentRowIndex("entryentity");
        // 续订条件字段联动
        if ("limittype".equals(propertyName)) {
            DynamicObject limitTypeDy = (DynamicObject) model.getValue(propertyName, index);
            // Clearing the limit type leaves the row's field states as they were; only a set value
            // is acted on.
            if (limitTypeDy == null) {
                return;
            }
            Long typeId = limitTypeDy.getLong("id");
            this.setFieldEnable(propertyName, typeId, index, true);

            // Sign mode is read after the limit type rules ran, so for a type other than 1010 it
            // is already cleared and the sign mode step locks the term fields and hides every
            // hint; for 1010 the current sign mode is reapplied, which also clears its term
            // values.
            String signMode = (String) model.getValue("signmode", index);
            setFieldEnable("signmode", signMode, index, true);
        }
        if ("signmode".equals(propertyName)) {
            String signMode = (String) model.getValue(propertyName, index);
            this.setFieldEnable(propertyName, signMode, index, true);
            this.initItemStr();
        }
        if ("isfulltime".equals(propertyName)) {
            Boolean isFullTime = (Boolean) model.getValue(propertyName, index);
            this.setFieldEnable(propertyName, isFullTime, index, true);
        }

        // Checks an end day against the end month of the same row; an invalid pick is cleared and
        // the message stored for that month in monthDayMsgMap is shown.
        if ("endday".equals(propertyName)) {
            model.getDataEntity(false);
            String endDay = (String) model.getValue(propertyName, index);
            // An emptied day needs no check, so the view is only refreshed.
            if (HRStringUtils.isEmpty(endDay)) {
                this.getView().updateView();
                return;
            }
            String endMonth = (String) model.getValue("endmonth", index);
            // A day can only be judged once a month is chosen, so a day picked first is cleared.
            if (HRStringUtils.isEmpty(endMonth)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先选择合同结束日期月份！", "ContractRenewRulePlugin_0", "hr-hlcs-formplugin", new Object[0]));
                model.setValue(propertyName, null, index);
                return;
            }
            // 校验天和月的对应关系
            boolean valid = ContractRuleMonthHelper.checkEndDayValid(endMonth, endDay);
            if (!valid) {
                String msg = ContractRuleMonthHelper.monthDayMsgMap.get(endMonth);
                model.setValue(propertyName, null, index);
                this.getView().showErrorNotification(msg);
                return;
            }
        }
    }

    /**
     * 根据下拉字段的值控制其余字段逻辑
     * 
     * @param key 字段标识
     * @param value 字段的值
     * @param index 当前条件的行号
     * @param properytyChange 是否是数据的修改触发
     */
    private void setFieldEnable(String key, Object value, int index, boolean properytyChange) {
        IDataModel model = this.getModel();
        IFormView formView = getView();

        // Collects hint label visibility for this row; each branch that fills it passes it to
        // setStrMsgVisible right away.
        Map<String, Boolean> visibleMap = new HashMap<>(32);
        if ("signmode".equals(key)) {
            // Sign mode 1 works from an end date: end date, term and end month/day are editable,
            // the monthly term is locked, and on change both terms are cleared.
            if ("1".equals(value)) {
                visibleMap.put("monthstr", true);
                visibleMap.put("daystr", true);
                visibleMap.put("yearstr", true);
                visibleMap.put("limitmonthstr", false);
                visibleMap.put("limit_dot", true);
                visibleMap.put("limit_month_dot", false);
                this.setStrMsgVisible(visibleMap, index);
                // 合同到期日、期限、结束月份、结束日期可编辑
                formView.setEnable(true, index, "enddate", "limit", "endmonth", "endday");
                // 月度期限不可编辑
                formView.setEnable(false, index, "monthlimit");
                // 发生数据变更的时间才进行清空，界面初始化的时候不必清空
                if (properytyChange) {
                    model.setValue("monthlimit", null);
                    model.setValue("limit", null);
                }
            } else if ("2".equals(value)) {
                visibleMap.put("monthstr", false);
                visibleMap.put("daystr", false);
                visibleMap.put("yearstr", true);
                visibleMap.put("limitmonthstr", true);
                visibleMap.put("limit_dot", false);
                visibleMap.put("limit_month_dot", true);
                this.setStrMsgVisible(visibleMap, index);
                // 合同到期日、结束月份、结束日期不可编辑
                formView.setEnable(false, index, "enddate", "endmonth", "endday");
                // 期限、月度期限可编辑
                formView.setEnable(true, index, "limit", "monthlimit");
                if (properytyChange) {
                    // 清空结束月份、结束日期及期限
                    model.setValue("endmonth", null);
                    model.setValue("endday", null);
                    model.setValue("limit", null);
                }
            } else {
                // Any other value, including null, locks every term and end date field and hides
                // every hint label without clearing values.
                formView.setEnable(false, index, "enddate", "endmonth", "endday", "limit", "monthlimit");

                visibleMap.put("monthstr", false);
                visibleMap.put("daystr", false);
                visibleMap.put("yearstr", false);
                visibleMap.put("limitmonthstr", false);
                visibleMap.put("limit_dot", false);
                visibleMap.put("limit_month_dot", false);
                this.setStrMsgVisible(visibleMap, index);
            }
        }
        if ("limittype".equals(key)) {

            // setMustInput acts on the signmode control and takes no row index, so the last row
            // processed decides whether sign mode is required; in afterBindData that is the last
            // row that has a limit type.
            FieldEdit fieldSignMode = this.getControl("signmode");

            if (value == null) {
                return;
            }
            // Only a Long id, as passed by afterBindData and propertyChanged, is acted on; any
            // other type is ignored.
            if (!(value instanceof Long)) {
                return;
            }
            Long limitTypeId = Long.valueOf(value.toString());
            // Limit type 1010 is the only one that opens the sign mode and term fields; every
            // other type locks them.
            if (limitTypeId.longValue() == 1010L) {
                formView.setEnable(true, index, "signmode", "enddate", "endmonth", "endday", "limit", "monthlimit");
                // 限制类型为1010时，签订方式必填
                fieldSignMode.setMustInput(true);
                visibleMap.put("monthstr", true);
                visibleMap.put("daystr", true);
                visibleMap.put("yearstr", true);
                visibleMap.put("limitmonthstr", true);
                this.setStrMsgVisible(visibleMap, index);

            } else {
                formView.setEnable(false, index, "signmode", "enddate", "endmonth", "endday", "limit", "monthlimit");
                // 其他限制类型时，签订方式不必填，数据变更时清空签订方式、期限及结束日期
                fieldSignMode.setMustInput(false);
                visibleMap.put("monthstr", false);
                visibleMap.put("daystr", false);
                visibleMap.put("yearstr", false);
                visibleMap.put("limitmonthstr", false);
                this.setStrMsgVisible(visibleMap, index);
                // On a user change every term field of the row is cleared, so no stale values stay
                // behind locked fields.
                if (properytyChange) {
                    model.setValue("signmode", null, index);
                    model.setValue("limit", null, index);
                    model.setValue("monthlimit", null, index);
                    model.setValue("endmonth", null, index);
                    model.setValue("endday", null, index);
                }
            }
        }
        // A row that is not full time gets sourcelimittype forced to 1010 on change and locked; a
        // full-time row leaves it editable without touching its value.
        if ("isfulltime".equals(key)) {
            boolean isFullTime = ((Boolean) value).booleanValue();
            if (!isFullTime) {
                if (properytyChange) {
                    model.setValue("sourcelimittype", Long.valueOf(1010L), index);
                }
                formView.setEnable(false, index, "sourcelimittype");
            } else {
                formView.setEnable(true, index, "sourcelimittype");
            }
        }
    }

    /**
     * 设置注释信息的显示
     * 
     * @param visibleMap
     */
    private void setStrMsgVisible(Map<String, Boolean> visibleMap, int index) {
        if (visibleMap == null) {
            return;
        }
        // Splits the map into keys to show and keys to hide, then sends one client visibility
        // command per list, each scoped to the given entryentity row; an empty list is still sent.
        List<String> showKeys = new ArrayList<>();
        List<String> hiddenKeys = new ArrayList<>();
        String policy = "";
        for (Map.Entry<String, Boolean> entry : visibleMap.entrySet()) {
            String key = entry.getKey();
            Boolean flag = entry.getValue();
            if (flag.booleanValue()) {
                showKeys.add(key);
            } else {
                hiddenKeys.add(key);
            }
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // The command carries the keys under k, the row under r, the visibility flag under vi and
        // policy under o.
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("o", policy);
        fieldMap.put("k", showKeys);
        fieldMap.put("r", index);
        fieldMap.put("vi", Boolean.TRUE);
        clientViewProxy.setVisibleState("entryentity", fieldMap);

        fieldMap = new HashMap<>();
        fieldMap.put("o", policy);
        fieldMap.put("k", hiddenKeys);
        fieldMap.put("r", index);
        fieldMap.put("vi", Boolean.FALSE);
        clientViewProxy.setVisibleState("entryentity", fieldMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // 条件新增后自动填充条件的值
        if ("newentry".equals(key)) {
            int entryCount = model.getEntryRowCount("entryentity");
            if (entryCount > 0) {
                model.setValue("itemstr", ResManager.loadKDString("条件", "ContractRenewRulePlugin_4", "hr-hlcs-formplugin", new Object[0]) + entryCount,
                        entryCount - 1);
            }
            return;
        }
        // Any other operation relabels every row, so numbering stays 1-based and without gaps.
        this.initItemStr();
        // Only a successful save switches the form to view status; submit keeps the current
        // status.
        if (null != operationResult && operationResult.isSuccess() && HRStringUtils.equals("save", key)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    private void initItemStr() {
        // 按行号填充每行条件的值
        IDataModel model = this.getModel();
        int entryCount = model.getEntryRowCount("entryentity");
        if (entryCount < 1) {
            return;
        }
        // Row i gets the localized 条件 label plus i + 1, so 3 rows read 条件1, 条件2, 条件3.
        for (int i = 0; i < entryCount; i++) {
            model.setValue("itemstr", ResManager.loadKDString("条件", "ContractRenewRulePlugin_4", "hr-hlcs-formplugin", new Object[0]) + (i + 1), i);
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
            int entryCount = model.getEntryRowCount("entryentity");
            boolean isVilid = true;
            // An empty entry is reported here, the loop below then does nothing, and the operation
            // is cancelled at the end.
            if (entryCount < 1) {
                isVilid = false;
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请至少保留一条规则信息", "ContractRenewRulePlugin_5", "hr-hlcs-formplugin", new Object[0]));
            }
            for (int i = 0; i < entryCount; i++) {
                String month = (String) model.getValue("endmonth", i);
                String day = (String) model.getValue("endday", i);
                String dateStr = ContractCommonHelper.getDateStr(month, day);
                // 合同到期日
                model.setValue("endmonthday", dateStr, i);

                DynamicObject limitTypeDy = (DynamicObject) model.getValue("limittype", i);
                String signMode = (String) model.getValue("signmode", i);
                Integer limit = (Integer) model.getValue("limit", i);
                Integer monthLimit = (Integer) model.getValue("monthlimit", i);
                // Rows of limit type 1010 need a sign mode and a term; the term counts as missing
                // only when both limit and monthlimit are null or 0, so limit 0 with monthlimit 6
                // passes.
                if (limitTypeDy != null) {
                    Long typeId = limitTypeDy.getLong("id");
                    if (typeId.longValue() == 1010L) {
                        if (HRStringUtils.isEmpty(signMode)) {
                            isVilid = false;
                            this.getView().showMessage(ResManager.loadKDString("请填写第", "ContractRenewRulePlugin_6", "hr-hlcs-formplugin", new Object[0])
                                    + (i + 1) + ResManager.loadKDString("行“签订方式”字段", "ContractRenewRulePlugin_7", "hr-hlcs-formplugin", new Object[0]));
                            // Stops at the first invalid row, so only one message is shown and
                            // later rows are neither checked nor given an endmonthday.
                            break;
                        }
                        if ((limit == null || limit == 0) && (monthLimit == null || monthLimit == 0)) {
                            isVilid = false;
                            this.getView().showMessage(ResManager.loadKDString("请填写第", "ContractRenewRulePlugin_6", "hr-hlcs-formplugin", new Object[0])
                                    + (i + 1) + ResManager.loadKDString("行“合同期限”字段", "ContractRenewRulePlugin_8", "hr-hlcs-formplugin", new Object[0]));
                            break;
                        }
                    }
                }
                // Sign mode 1 also needs both end month and end day, whatever the limit type.
                if ("1".equals(signMode) && (HRStringUtils.isEmpty(month) || HRStringUtils.isEmpty(day))) {
                    isVilid = false;
                    this.getView().showMessage(ResManager.loadKDString("请填写第", "ContractRenewRulePlugin_6", "hr-hlcs-formplugin", new Object[0])
                            + (i + 1) + ResManager.loadKDString("行“合同结束日期”字段", "ContractRenewRulePlugin_9", "hr-hlcs-formplugin", new Object[0]));
                    break;
                }
            }
            if (!isVilid) {
                args.setCancel(true);
            }
        }
        if ("close".equals(key)) {
            // Before close the model is marked unchanged, so pending edits do not count as
            // modifications when the form closes.
            model.setDataChanged(false);
        }
    }

}
