/*
 * Batch contract signing: an entry grid collects single sign bills of type hlcs_signbillsingle,
 * and the header's sign rule fills party A, its leader and contact fields, the term fields, and
 * each row's end date. Rows come either from ids passed by the opener or from a multi-select list
 * dialog that hides bills already in the grid. Each row keeps the bill's id in billid. The save,
 * submit and submit-and-effect buttons use those ids to reload the bills, copy the header values
 * onto them, set their end date and sign status, run the operation on them and then report the
 * result. A rule must be chosen before rows can be added, because row end dates are derived from
 * it. A separate button exports the grid rows to Excel.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.business.util.HLCSCommonUtils;
import kd.hr.hlcs.formplugin.web.common.ContractCommonHelper;

/**
 * 功能描述:签订合同表单插件
 */
public class ContractSignMulBillPlugin extends AbstractFormPlugin {
    /**
     * 添加签订单按钮KEY
     */
    private static final String ITEM_ADD = "addbt";
    /**
     * Key of the plain button that exports the entry grid rows to Excel; click handles it, not
     * itemClick.
     */
    private static final String BTN_ENTRYOUT = "btnentryout";

    /**
     * Entry grid with one row per single sign bill; the row's billid holds the id of the bill it
     * was copied from.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * 保存按钮KEY
     */
    private static final String SAVEAP = "bar_save";
    /**
     * 提交按钮KEY
     */
    private static final String SUBMITAP = "bar_submit";
    /**
     * 提交并生效按钮KEY
     */
    private static final String SUBMITEFFECTAP = "bar_submiteffect";
    /**
     * 保存操作KEY
     */
    private static final String SAVEOP = "save";
    /**
     * 提交操作KEY
     */
    private static final String SUBMITOP = "submit";
    /**
     * 提交并生效操作KEY
     */
    private static final String EFFECTOP = "approvepass";

    /**
     * 合同结束日期字段
     */
    private static final String ENDDATE = "enddateinfo";
    /**
     * 不需要复制字段
     */
    private static final Set<String> EXCLUDEPRO = new HashSet<>(Arrays.asList("id", "org", ENTRYENTITY));
    /**
     * Pattern used for Date values in the export: four-digit year, two-digit month and day,
     * separated by dashes.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * 不需要复制的字段
     */
    private static final Set<String> EXCLUDEENTRYPRO = new HashSet<>(Arrays.asList("billid", "entryenddate"));
    /**
     * 导出的字段
     */
    private String[] EXPORT_FIELD_KEYS = {"personname", "personnumber", "billno", "company", "adminorg", "position","preentrydate","startdate","entryenddate","isprobation","probationperiodstr"};
    /**
     * Maps an operation key to its localized display name, which batchOp puts in front of the
     * success or failure word in its messages.
     */
    private static final Map<String, String> TIP_MAPPING = new HashMap<>();

    /**
     * Maps a bill's perprobationtime code to a localized unit word for probationperiodstr; for
     * example, a period of 3 with code "1" shows as "3月".
     */
    private static final Map<String, String> TIP_UNIT = new HashMap<>();

    static {
        TIP_MAPPING.put(SUBMITOP, ResManager.loadKDString("提交", "ContractSignMulBillPlugin_0", "hr-hlcs-formplugin", new Object[0]));
        TIP_MAPPING.put(SAVEOP, ResManager.loadKDString("保存", "ContractSignMulBillPlugin_1", "hr-hlcs-formplugin", new Object[0]));
        TIP_MAPPING.put(EFFECTOP, ResManager.loadKDString("提交并生效", "ContractSignMulBillPlugin_2", "hr-hlcs-formplugin", new Object[0]));
        TIP_UNIT.put("1", ResManager.loadKDString("月", "ContractSignMulBillPlugin_3", "hr-hlcs-formplugin", new Object[0]));
        TIP_UNIT.put("2", ResManager.loadKDString("周", "ContractSignMulBillPlugin_4", "hr-hlcs-formplugin", new Object[0]));
        TIP_UNIT.put("3", ResManager.loadKDString("天", "ContractSignMulBillPlugin_5", "hr-hlcs-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The add and export buttons go to click, while the toolbar items registered below go to
        // itemClick.
        Button addButton = this.getView().getControl(ITEM_ADD);
        addButton.addClickListener(this);
        Button exportButton = this.getView().getControl(BTN_ENTRYOUT);
        exportButton.addClickListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IDataModel model = this.getModel();
        // Every toolbar action runs its operation on the bills listed in the entry grid, not on
        // this form's own data.
        switch (evt.getItemKey()) {
            case SAVEAP:
                batchOp(SAVEOP);
                break;
            case SUBMITAP:
                batchOp(SUBMITOP);
                break;
            case SUBMITEFFECTAP:
                //提交并生效
                //校验签订规则是否填写
                Object signRule = model.getValue("signrule");
                // Submit-and-effect does nothing without a sign rule, and no message is shown,
                // unlike the add button.
                if(signRule==null){
                  return;
                }
                batchOp(EFFECTOP);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        // The batch number is the current time written as seventeen digits, from the year down to
        // the millisecond.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        model.setValue("batchno", dateStr);
        Long orgId = RequestContext.get().getOrgId();
        IFormView parentView = this.getView().getParentView();
        // When the parent page cache holds mainBuId, org is set to that business unit and locked;
        // otherwise org keeps its default and stays editable.
        if (null != parentView) {
            PageCache pageCache = new PageCache(parentView.getPageId());
            String mainBuId = pageCache.get("mainBuId");
            if(HRStringUtils.isNotEmpty(mainBuId)){
                Long mainBu = Long.valueOf(mainBuId);
                model.setValue("org",mainBu);
                this.getView().setEnable(false,"org");
            }

        }
        // Loads rows for any bill ids the opener passed, before the data is bound.
        initEntry();
        //初始化字段可见性
        formView.setVisible(true,"limit");
        formView.setVisible(false,"enddate");
        formView.setVisible(false,"endmonth");
        formView.setVisible(false,"endday");
        formView.setVisible(false,"enddatestr");
        // A new form starts editable, so save is shown and edit is hidden.
        initButtonVisible(false);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case ITEM_ADD:
                DynamicObject signRuleDy = (DynamicObject) model.getValue("signrule");
                // A rule is required first because updateEntryEndDate reads it to compute the end
                // dates of the rows being added.
                if(signRuleDy == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择合同新签规则","ContractSignMulBillPlugin_6","hr-hlcs-formplugin",new Object[0]));
                    return;
                }
                openSignBillF7();
                break;
            case BTN_ENTRYOUT:
                exportEntryData();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // A save counts as successful only when its result carries no validation errors; the form
        // then turns read-only and offers edit instead of save.
        if(SAVEOP.equals(key)){
            ValidateResultCollection errorLists = args.getOperationResult().getValidateResult();
            if (errorLists == null || errorLists.getValidateErrors() == null || errorLists.getValidateErrors().size() < 1) {
                this.getView().setStatus(OperationStatus.VIEW);
                initButtonVisible(true);
            }
        }
        // The edit operation returns the form to edit mode and brings back the save button.
        if("edit".equals(key)){
            this.getView().setStatus(OperationStatus.EDIT);
            initButtonVisible(false);
        }
        // The model is marked unchanged after every operation, whatever its key.
        model.setDataChanged(false);
    }

    /**
     * true is the state after a successful save (edit shown, save hidden); false is the editing
     * state.
     */
    private void initButtonVisible(boolean isOp){
        IFormView formView = this.getView();
        if(isOp){
            formView.setVisible(true,"bar_edit");
            formView.setVisible(false,SAVEAP);
        }else{
            formView.setVisible(false,"bar_edit");
            formView.setVisible(true,SAVEAP);
        }

    }

    /**
     * Builds the export header from the property list of the first entry row, since all rows share
     * one type, and keys each header by its grid column index so that sortMapByAsc returns the
     * headers in column order. An empty grid gives an empty header.
     */
    private List<HRExportHeadObject> getExcelHead(List<String> exportFieldList) {
        // 先拿到表头
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<Integer, HRExportHeadObject> excelHeadMap = new HashMap<>();
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        Map<String, Integer> dataIndex = entryGrid.getDataIndex();
        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldKey = property.getName();
                if (exportFieldList.contains(fieldKey)) {
                    LocaleString displayName = property.getDisplayName();
                    HRExportHeadObject exportHeadObject = new HRExportHeadObject(fieldKey, displayName + "");
                    excelHeadMap.put(dataIndex.get(fieldKey), exportHeadObject);
                }
            }
            // One row with properties is enough to build the header, so the loop stops there.
            if (properties.size() > 0) {
                break;
            }
        }
        return ContractModifyUtil.sortMapByAsc(excelHeadMap);
    }

    /**
     * Builds one map per entry row, keyed by field name and limited to EXPORT_FIELD_KEYS, passes
     * the maps and the header to exportExcel, and then shows a success or failure message.
     */
    private void exportEntryData() {
        List<String> exportFieldList = Arrays.asList(EXPORT_FIELD_KEYS);

        List<Map<String, Object>> exportDataList = new ArrayList<>();
        //获取导出表头
        List<HRExportHeadObject> headDataList = getExcelHead(exportFieldList);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            Map<String, Object> exportDataMap = new HashMap<>();
            for (IDataEntityProperty property : properties) {
                String fieldKey = property.getName();
                // isprobation is checked before the list lookup, so its boolean is exported as a
                // localized yes or no rather than true or false.
                if ("isprobation".equals(fieldKey)) {
                    boolean isProbation = dynamicObject.getBoolean(fieldKey);
                    if (isProbation) {
                        exportDataMap.put(fieldKey, ResManager.loadKDString("是", "ContractSignMulBillPlugin_7", "hr-hlcs-formplugin", new Object[0]));
                    } else {
                        exportDataMap.put(fieldKey, ResManager.loadKDString("否", "ContractSignMulBillPlugin_8", "hr-hlcs-formplugin", new Object[0]));
                    }
                } else if (exportFieldList.contains(fieldKey)) {
                    Object value = dynamicObject.get(fieldKey);
                    // Reference fields export their name, dates use DATE_FORMAT, and any other
                    // value is exported as its string form.
                    if (value instanceof DynamicObject) {
                        exportDataMap.put(fieldKey, ((DynamicObject) value).getString("name"));
                    } else if (value instanceof Date && value != null) {
                        exportDataMap.put(fieldKey, HRDateTimeUtils.format((Date) value, DATE_FORMAT));
                    } else {
                        exportDataMap.put(fieldKey, dynamicObject.getString(fieldKey));
                    }

                }
            }
            exportDataList.add(exportDataMap);
        }
        //导出excel
        boolean isSuccess = ContractModifyUtil.exportExcel(this.getView(), exportDataList, headDataList, "exportData");
        if (!isSuccess) {
            this.getView().showMessage(ResManager.loadKDString("分录导出失败，请联系管理员。", "ContractSignMulBillPlugin_9", "hr-hlcs-formplugin", new Object[0]));
            return;
        }
        this.getView().showMessage(ResManager.loadKDString("数据导出成功！", "ContractSignMulBillPlugin_10", "hr-hlcs-formplugin", new Object[0]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        String propertyName = e.getProperty().getName();
        // Only signrule changes are handled here; changes to any other field are ignored.
        if("signrule".equals(propertyName)){
            DynamicObject signRuleDy = (DynamicObject) model.getValue(propertyName);
            // enddate is reset to today on every rule change, before the null check, so it also
            // happens when the rule is cleared.
            model.setValue("enddate",new Date());
            // Clearing the rule blanks the party and term fields and returns before
            // updateEntryEndDate, so the rows keep their previous end dates.
            if(signRuleDy==null){
                model.setValue("partya",null);
                model.setValue("partyunitleader",null);
                model.setValue("limittype",null);
                model.setValue("limit",null);
                model.setValue("endmonth",null);
                model.setValue("endday",null);
                model.setValue("enddatestr",null);
                return;
            }
            //签订方式
            String signMode = signRuleDy.getString("signmode");
            // setPartyaLeader fills the leader and contact fields from the rule's party A before
            // partya itself is set.
            Long partyaId = signRuleDy.getLong("partya.id");
            //我方主体联动带出负责人
            setPartyaLeader(model, partyaId);
            model.setValue("partya",partyaId);
            model.setValue("limittype",signRuleDy.get("limittype.id"));
            // Sign mode "2" works by years and shows only the term. Mode "1" works by an end month
            // and day. Any other mode hides all the term fields.
            if("2".equals(signMode)){
                //按年限：仅显示合同期限
                formView.setVisible(true,"limit");
                formView.setVisible(false,"enddate");
                formView.setVisible(false,"endmonth");
                formView.setVisible(false,"endday");
                formView.setVisible(false,"enddatestr");
                model.setValue("limit",signRuleDy.get("limit"));
            }else if("1".equals(signMode)){
                //按终止月日：显示期限及终止月、日
                formView.setVisible(false,"enddate");
                formView.setVisible(true,"limit");
                formView.setVisible(true,"endmonth");
                formView.setVisible(true,"endday");
                formView.setVisible(true,"enddatestr");
                model.setValue("limit",signRuleDy.get("limit"));
                model.setValue("endmonth",signRuleDy.get("endmonth"));
                model.setValue("endday",signRuleDy.get("endday"));
                // For example, endmonth "6" and endday "30" give "6月30日".
                model.setValue("enddatestr",getEndDateStr(signRuleDy.getString("endmonth"),signRuleDy.getString("endday")));
            }else{
                formView.setVisible(false,"enddate","enddatestr","limit","endmonth","endday");
            }
            // Recomputes entryenddate for every row from the new rule.
            updateEntryEndDate();
        }

    }

    /**
     * Returns an empty string unless both month and day are present.
     */
    private String getEndDateStr(String month,String day){
        String endDateStr = "";
        if(!HRStringUtils.isEmpty(month) && !HRStringUtils.isEmpty(day)){
            endDateStr = month +ResManager.loadKDString("月","ContractSignMulBillPlugin_3","hr-hlcs-formplugin",new Object[0])+ day +ResManager.loadKDString("日","ContractSignMulBillPlugin_11","hr-hlcs-formplugin",new Object[0]);
        }
        return endDateStr;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // This action id matches the one given to the CloseCallBack in openSignBillF7;
        // addSignBillInfo ignores null or empty return data.
        if ("hlcs_signbillinfoselect".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            addSignBillInfo(returnData);
        }
    }

    /**
     * 表单打开时带出相关信息
     */
    private void initEntry() {
        //获取页面传递参数
        List<Long> ids = this.getView().getFormShowParameter().getCustomParam("id");
        this.setEntryInfo(ids);

    }


    /**
     * Loads the bills with the given ids and appends one row per bill after the existing rows,
     * copying matching fields and building probationperiodstr. Rows follow the order of the loaded
     * array, not the order of ids.
     */
    private void setEntryInfo(List<Long> ids) {
        if (ids == null || ids.size() < 1) {
            return;
        }
        //处理分录中合同信息
        QFilter qFilter = new QFilter("id", "in", ids);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_signbillsingle");
        QFilter[] filters = {qFilter};
        DynamicObject[] signBills = hrBaseServiceHelper.loadDynamicObjectArray(filters);
        if (signBills == null || signBills.length < 1) {
            return;
        }
        //循环赋值到分录
        IDataModel model = this.getModel();
        DynamicObjectCollection billEntry = model.getEntryEntity(ENTRYENTITY);
        if (billEntry == null) {
            return;
        }
        //获取分录所有字段
        DataEntityPropertyCollection entryPros = billEntry.getDynamicObjectType().getProperties();
        int entrySize = billEntry.size();
        int i = 0;
        for (DynamicObject dy : signBills) {
            // Offsetting by entrySize appends the new rows; with 2 existing rows and 3 bills, rows
            // are inserted at indexes 2, 3 and 4.
            model.insertEntryRow(ENTRYENTITY, i + entrySize);
            copyEntryValue(model, entryPros, dy, i + entrySize);
            Integer probationperiod = dy.getInt("probationperiod");
            String perprobationtime = dy.getString("perprobationtime");
            String perprobationtimeStr = TIP_UNIT.get(perprobationtime) == null ? "" : TIP_UNIT.get(perprobationtime);
            // A missing or zero period leaves probationperiodstr empty; an unknown unit code gives
            // the number alone.
            if (probationperiod != null && probationperiod != 0) {
                String valueStr = probationperiod + perprobationtimeStr;
                model.setValue("probationperiodstr", valueStr, i + entrySize);
            }
            i++;
        }
    }

    /**
     * 复制相关字段到表体
     */
    private void copyEntryValue(IDataModel model, DataEntityPropertyCollection entryPros, DynamicObject dy, int line) {
        // Copies each entry property from the bill field with the same name. billid and
        // entryenddate are filled from the bill's id and enddate instead.
        if (entryPros == null || entryPros.size() < 1 || dy == null) {
            return;
        }
        for (IDataEntityProperty pro : entryPros) {
            String proName = pro.getName();
            //不需要复制的字段
            if ("id".equals(proName)) {
                continue;
            }
            boolean existProperty = HLCSCommonUtils.existProperty(dy, proName);
            // Properties the bill lacks are skipped, except the two renamed ones, which are
            // handled just below.
            if (!existProperty && !EXCLUDEENTRYPRO.contains(proName)) {
                continue;
            }
            if ("billid".equals(proName)) {
                model.setValue(proName, dy.get("id"), line);
                continue;
            }
            if ("entryenddate".equals(proName)) {
                model.setValue(proName, dy.get("enddate"), line);
                continue;
            }
            model.setValue(proName, dy.get(proName), line);
        }
    }

    /**
     * 批量操作
     */
    private void batchOp(String opKey) {
        IDataModel model = this.getModel();
        boolean isError = false;
        DynamicObjectCollection billEntry = model.getEntryEntity(ENTRYENTITY);
        if (billEntry == null || billEntry.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请添加合同信息", "ContractSignMulBillPlugin_12", "hr-hlcs-formplugin", new Object[0]));
            return;
        }
        //获取全部分录单据Id的记录
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_signbillsingle");
        // The bills are reloaded by billid, so edits made to the grid's own columns are not
        // carried into them; only header values and computed end dates are.
        List<Long> ids = getSignBillIds();
        QFilter qFilter = new QFilter("id", "in", ids);
        QFilter[] filters = {qFilter};
        DynamicObject[] signBillDys = help.loadDynamicObjectArray(filters);
        setContractInfo(signBillDys, opKey);
        OperationResult opResult = OperationServiceHelper.executeOperate(opKey, "hlcs_signbillsingle", signBillDys, OperateOption.create());

        ValidateResultCollection errorLists = opResult.getValidateResult();
        // A failure that is not a validation error (a service or plug-in error) shows its own errors.
        if (!opResult.isSuccess() && (errorLists == null || errorLists.getValidateErrors().isEmpty())) {
            this.getView().showMessage(TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "ContractSignMulBillPlugin_14", "hr-hlcs-formplugin", new Object[0]),
                    opResult.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\r\n")), MessageTypes.Default);
            return;
        }
        // A result with no validation collection is treated as success.
        if (errorLists == null) {
            this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "ContractSignMulBillPlugin_13", "hr-hlcs-formplugin", new Object[0]));
            if (SUBMITOP.equals(opKey) || EFFECTOP.equals(opKey)) {
                this.getView().close();
            }
            return;
        }
        // Validation errors from all bills are joined into one message, one per line. Results
        // without any error info do not count, so if none have any, the operation is reported as
        // successful.
        List<ValidateResult> errResult = errorLists.getValidateErrors();
        if (errResult == null || errResult.size() < 1) {
            this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "ContractSignMulBillPlugin_13", "hr-hlcs-formplugin", new Object[0]));
            if (SUBMITOP.equals(opKey) || EFFECTOP.equals(opKey)) {
                this.getView().close();
            }
            return;
        }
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
        if (isError) {
            this.getView().showMessage(TIP_MAPPING.get(opKey) + ResManager.loadKDString("失败", "ContractSignMulBillPlugin_14", "hr-hlcs-formplugin", new Object[0]), errMsgs.toString(), MessageTypes.Default);
            return;
        }
        this.getView().showSuccessNotification(TIP_MAPPING.get(opKey) + ResManager.loadKDString("成功", "ContractSignMulBillPlugin_13", "hr-hlcs-formplugin", new Object[0]));
        if (SUBMITOP.equals(opKey) || EFFECTOP.equals(opKey)) {
            this.getView().close();
        }
    }

    /**
     * 将表头信息及合同有效起止时间设置到签订单
     *
     * @param signBillDys 签订单
     */
    private void setContractInfo(DynamicObject[] signBillDys, String opKey) {
        if (signBillDys == null || signBillDys.length < 1) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject modelDy = model.getDataEntity();
        DataEntityPropertyCollection modelPros = modelDy.getDataEntityType().getProperties();
        for (DynamicObject billDy : signBillDys) {
            //将表头字段赋值到签订单
            copyContractInfoToSignBill(model, modelPros, billDy);

            //录入合同结束时间
            setContractEndDate(billDy);
            clearEndDateIfNecessary(billDy);
            billDy.set("signstatus", "1");

        }
    }

    /**
     * Any mode other than "2" leaves the bill with a null enddate, so only year-based bills carry
     * an end date.
     */
    private void clearEndDateIfNecessary(DynamicObject billDy){
        String signMode = billDy.getString("signmode");
        if(!"2".equals(signMode)){
            //非年限情况下直接清除掉
            billDy.set("enddate",null);
        }
    }

    /**
     * For mode "2", the end date is start plus limit years plus monthlimit months, minus one day.
     * For example, a start on the 1st of a month with limit 3 and monthlimit 6 ends on the last
     * day of the month before, three years and six months later. limit comes from the bill, and
     * monthlimit from the header rule, or 0 without a rule.
     */
    private void setContractEndDate(DynamicObject billDy) {
        IDataModel model = this.getModel();
        Date startDate = billDy.getDate("startdate");
        String signMode = billDy.getString("signmode");
        DynamicObject ruleDy = (DynamicObject) model.getValue("signrule");
        int limit = billDy.getInt("limit");
        int monthLimit = 0;
        if(ruleDy!=null){
            monthLimit = ruleDy.getInt("monthlimit");
        }
        if("2".equals(signMode)){
            Date endDate = HRDateTimeUtils.addYear(startDate,limit);
            endDate = HRDateTimeUtils.addMonth(endDate,monthLimit);
            endDate = HRDateTimeUtils.getBeforeDay(endDate);
            billDy.set("enddate",endDate);
        }
    }

    /**
     * 复制表头字段到签订单
     */
    private void copyContractInfoToSignBill(IDataModel model, DataEntityPropertyCollection modelPros, DynamicObject billDy) {
        if (modelPros == null || modelPros.size() < 1 || billDy == null) {
            return;
        }
        for (IDataEntityProperty pro : modelPros) {
            String proName = pro.getName();
            if (EXCLUDEPRO.contains(proName)) {
                continue;
            }
            boolean existProperty = HLCSCommonUtils.existProperty(billDy, proName);
            if (!existProperty) {
                continue;
            }
            billDy.set(proName, model.getValue(proName));
        }

    }

    /**
     * 打开签订单F7
     */
    private void openSignBillF7() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hlcs_signbillinfoselect");
        showParameter.setFormId("bos_listf7");
        showParameter.setMultiSelect(true);
        showParameter.setLookUp(true);
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        showParameter.setShowTitle(false);
        List<Long> ids = getSignBillIds();
        if (ids != null && ids.size() > 0) {
            // Excluding ids already in the grid keeps a bill from being added twice.
            QFilter qFilter = new QFilter("id", "not in", ids);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "hlcs_signbillinfoselect"));
        this.getView().showForm(showParameter);
    }

    /**
     * 获取已经存在的签订单Id集合，过滤掉该部分签订单
     */
    private List<Long> getSignBillIds() {
        IDataModel model = this.getModel();
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection billEntry = model.getEntryEntity(ENTRYENTITY);
        if (billEntry == null || billEntry.size() <= 0) {
            return ids;
        }
        for (DynamicObject dy : billEntry) {
            ids.add(dy.getLong("billid"));
        }
        return ids;
    }

    /**
     * 添加选择的签订单信息到签订分录
     */
    private void addSignBillInfo(ListSelectedRowCollection returnData) {
        if (returnData == null || returnData.size() < 1) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : returnData) {
            // Primary keys of the selected list rows are cast directly to Long.
            ids.add((Long) row.getPrimaryKeyValue());
        }
        //处理分录中合同信息
        setEntryInfo(ids);
        this.getModel().getDataEntity(true);
        // The rule was checked by the add button before the dialog opened, so end dates for all
        // rows, old and new, are recomputed from it here.
        updateEntryEndDate();
    }

    /**
     * 计算合同有效起止时间
     *
     * @param signBillDy 签订单
     */
    private void caculateContractDate(DynamicObject signBillDy) {
        if (signBillDy == null) {
            return;
        }
        IDataModel model = this.getModel();
        Date startDate = signBillDy.getDate("startdate");
        DynamicObject signRuleDy = (DynamicObject) model.getValue("signrule");
        // Without a rule there is no term to compute.
        if (signRuleDy == null) {
            return;
        }
        String signMode = signRuleDy.getString("signmode");
        int limit = signRuleDy.getInt("limit");
        if("2".equals(signMode)){
            Date endDate = HRDateTimeUtils.addYear(startDate,limit);
            endDate = HRDateTimeUtils.addMonth(endDate,signRuleDy.getInt("monthlimit"));
            endDate = HRDateTimeUtils.getBeforeDay(endDate);
            signBillDy.set("enddate",endDate);
        }
    }

    /**
     * For each row, mode "2" gives start plus limit years plus monthlimit months minus one day.
     * Any other mode delegates to ContractCommonHelper.caculateEndDate with the rule's limit, end
     * month and end day. Callers reach this only with a rule set: propertyChanged returns earlier
     * when the rule is cleared, and rows are added only after the add button checks for one.
     */
    private void updateEntryEndDate() {
        IDataModel model = this.getModel();
        DynamicObjectCollection billEntry = model.getEntryEntity(ENTRYENTITY);
        if (billEntry == null || billEntry.size() < 1) {
            return;
        }
        DynamicObject signRuleDy = (DynamicObject) model.getValue("signrule");
        //签订方式
        String signMode = signRuleDy.getString("signmode");
        //签订期限
        int limit = signRuleDy.getInt("limit");
        //期限月数
        int monthLimit = signRuleDy.getInt("monthlimit");
        for (int i = 0; i < billEntry.size(); i++) {
            DynamicObject dy = billEntry.get(i);
            if (dy == null) {
                continue;
            }
            Date startDate = dy.getDate("startdate");
            String endMonth = signRuleDy.getString("endmonth");
            String endDay = signRuleDy.getString("endday");
            if("2".equals(signMode)){
                Date endDate = HRDateTimeUtils.addYear( startDate , limit);
                endDate = HRDateTimeUtils.addMonth ( endDate , monthLimit);
                endDate = HRDateTimeUtils.getBeforeDay( endDate);
                model.setValue("entryenddate",endDate,i);
            }else{
                Date endDate = ContractCommonHelper.caculateEndDate(startDate,limit,endMonth,endDay);
                model.setValue("entryenddate",endDate,i);
            }

        }
    }


    /**
     * Looks up party A by id and copies its unit leader, address, telephone, postcode and fax into
     * the header. A null or zero id, or no matching record, leaves those fields unchanged.
     */
    private void setPartyaLeader(IDataModel model,Long partyaId) {
        if (partyaId == null || partyaId == 0L) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_partya");
        DynamicObject dy = hrBaseServiceHelper.queryOne("id,partyunitleader.id,address,telephone,postcode,fax", partyaId);
        if (dy == null) {
            return;
        }
        model.setValue("partyunitleader",dy.get("partyunitleader.id"));
        model.setValue("address",dy.get("address"));
        model.setValue("telephone",dy.get("telephone"));
        model.setValue("postcode",dy.get("postcode"));
        model.setValue("fax",dy.get("fax"));
    }


}
