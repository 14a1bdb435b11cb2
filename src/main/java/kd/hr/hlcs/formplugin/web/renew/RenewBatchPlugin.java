/*
 * Backs a batch labour-contract renewal form: an entry grid holds one row per original contract,
 * and each row carries the proposed renewal terms. Rows come either from contract ids passed in as
 * the custom parameter "contractid" when the form first binds, or from a modal multi-select
 * contract list opened by the add button; both paths end in setValue, which copies contract,
 * person and org data into new rows and derives renewal dates from the header renewal rule.
 * Changing the header rule, the header renew flag or a row's limit type recalculates or relocks
 * row fields, and the page-cache key "isrenew" carries the header flag into rows added later.
 * After each change to the rows, an insight sub-form is reopened in the "tabpageap" container, and
 * the rows can be exported to Excel.
 */
package kd.hr.hlcs.formplugin.web.renew;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;
import kd.hr.hlcs.common.util.RenewRuleUtil;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * Acts as click listener for the three grid buttons and as F7 listener for the renewal-rule field;
 * rows are keyed to their source contract through the "oldcon" field, which the contract picker
 * reads to hide contracts already listed.
 */
public class RenewBatchPlugin extends HRDynamicFormBasePlugin implements ClickListener, BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(RenewBatchPlugin.class);

    private static final String BTN_ENTRYADD = "btnentryadd";
    private static final String BTN_ENTRYDEL = "btnentrydel";
    private static final String BTN_ENTRYOUT = "btnentryout";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Pattern used only when exporting date fields, so an end date exports as text such as
     * "2031-06-30".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    // 导出字段
    private String[] EXPORT_FIELD_KEYS = {"personname", "personnumber", "company", "adminorg", "position", "partya", "relimittype", "restartdate", "reenddate", "isrenew", "leader"};

    /**
     * Listeners must be registered here, before any event fires; otherwise clicks on the add,
     * delete and export buttons and the rule F7 would never reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button addbt = this.getView().getControl(BTN_ENTRYADD);
        addbt.addClickListener(this);
        Button delbt = this.getView().getControl(BTN_ENTRYDEL);
        delbt.addClickListener(this);
        Button outbt = this.getView().getControl(BTN_ENTRYOUT);
        outbt.addClickListener(this);
        BasedataEdit fieldEdit = this.getView().getControl("renewrule");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * The batch number is the current time to the millisecond as a 17-digit string (year, month,
     * day, hour, minute, second, milliseconds), so two forms opened in the same millisecond
     * receive the same number.
     */
    public void setBatchNo() {
        IDataModel model = this.getModel();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        model.setValue("batchno", dateStr);
    }
    @Override
    public void beforeBindData(EventObject e) {
        // The batch number is set on every bind, even when no contract ids were passed, so a form
        // opened empty still gets one.
        super.beforeBindData(e);
        setBatchNo();
        // Ids come from the caller's show parameter; with none, the form opens with an empty grid
        // and no insight panel.
        JSONArray jsonArray = this.getView().getFormShowParameter().getCustomParam("contractid");
        if((null == jsonArray) || (jsonArray.size() == 0)){
            return;
        }
        // The main business unit is filled only when contracts are passed in, before the rows are
        // built, so the renewal-rule lookup in setValue can read a header org.
        HLCSEventUtil.setMainBuValue(this.getView(), this.getModel());
        List<Long> idList = new ArrayList<>(jsonArray.size());
        for (Object idObj : jsonArray) {
            // Each element is cast straight to Long, so the caller must put Long values into the
            // array.
            idList.add((Long) idObj);
        }
        IDataModel model = this.getModel();
        DynamicObject[] contracts = DueContractServiceHelper.getContractByIdList(idList);

        if(contracts == null || (contracts.length) < 1){
            return;
        }
        // Person ids are collected so that employment-file data for the whole batch is fetched in
        // one call, not once per row.
        List<Long> personIdList = new ArrayList<>(contracts.length);
        for (DynamicObject contractDy : contracts) {
            personIdList.add(contractDy.getLong("person.id"));
        }
        // Maps a person id to a map of that person's org data ("org", "affiliateadminorg",
        // "empgroup", "dependency", "dependencytype", "id", "vid"), which setValue copies into
        // each row.
        Map<Long,Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(personIdList);

        // Start index 0 inserts the rows at the top of the grid.
        setValue(model,contracts,0,orgList);
        showInsight();

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case BTN_ENTRYADD:
                // Adding is refused until a renewal rule is chosen, so rows added through the
                // picker always get their renewal dates computed by caculateContractInfo.
                DynamicObject renewRuleDy = (DynamicObject) model.getValue("renewrule");
                if(renewRuleDy == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择合同续签规则", "RenewBatchPlugin_0", "hr-hlcs-formplugin", new Object[0]));
                    break;
                }
                openDueDateF7();
                break;
            case BTN_ENTRYDEL:
                EntryGrid entryRows = this.getView().getControl(ENTRYENTITY);
                // Indexes are those highlighted in the grid; deleting them removes the rows from
                // the model, so the picker will offer their contracts again.
                int[] selectedRows = entryRows.getSelectRows();
                if (selectedRows.length == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请至少选择一行", "RenewBatchPlugin_1", "hr-hlcs-formplugin", new Object[0]));
                    break;
                }
                model.deleteEntryRows(ENTRYENTITY, selectedRows);
                // The insight panel is reopened so it reflects the smaller row set.
                showInsight();
                break;
            case BTN_ENTRYOUT:
                int rows = getView().getModel().getEntryRowCount(ENTRYENTITY);
                if (rows <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("分录暂无数据。", "RenewBatchPlugin_2", "hr-hlcs-formplugin", new Object[0]));
                    // With zero rows nothing is exported; return and break have the same effect
                    // here.
                    return;
                }
                exportEntryData();
                break;
            default:
                break;

        }
    }

    /**
     * 行数据导出
     */
    private void exportEntryData() {
        // 导出字段
        List<String> exportFieldList = Arrays.asList(EXPORT_FIELD_KEYS);
        // Each exported row is a map from field key to display text, and the header list fixes
        // which keys become columns and in what order.
        List<Map<String, Object>> exportDataList = new ArrayList<>();
        List<HRExportHeadObject> headDataList = getExcelHead(exportFieldList);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        // Every property of the row type is visited and filtered against the export list, so
        // fields outside that list, such as the hidden "oldcon", never reach the file.
        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            Map<String, Object> exportDataMap = new HashMap<>();
            for (IDataEntityProperty property : properties) {
                String fieldKey = property.getName();
                // 是否续签
                if (HRStringUtils.equals("isrenew", fieldKey)) {
                    // The renew flag is turned into localised "agree" or "disagree" text before
                    // the whitelist check, so it never exports as a raw boolean.
                    boolean isRenew = dynamicObject.getBoolean(fieldKey);
                    if (isRenew) {
                        exportDataMap.put(fieldKey, ResManager.loadKDString("同意续签", "RenewBatchPlugin_3", "hr-hlcs-formplugin", new Object[0]));
                    } else {
                        exportDataMap.put(fieldKey, ResManager.loadKDString("不同意续签", "RenewBatchPlugin_4", "hr-hlcs-formplugin", new Object[0]));
                    }
                    continue;
                }
                if (!exportFieldList.contains(fieldKey)) {
                    continue;
                }
                Object value = dynamicObject.get(fieldKey);
                // Base-data fields export their "name" and dates use DATE_FORMAT; every other
                // value goes through getString.
                if (value instanceof DynamicObject) {
                    exportDataMap.put(fieldKey, ((DynamicObject) value).getString("name"));
                } else if (value instanceof Date && null != value) {
                    exportDataMap.put(fieldKey, HRDateTimeUtils.format((Date) value, DATE_FORMAT));
                } else {
                    exportDataMap.put(fieldKey, dynamicObject.getString(fieldKey));
                }
            }
            // 数据
            exportDataList.add(exportDataMap);
        }
        // The helper reports success as a boolean, and the user sees one of two messages based on
        // it.
        boolean isSuccess = ContractModifyUtil.exportExcel(this.getView(), exportDataList, headDataList, "exportData");
        if (!isSuccess) {
            this.getView().showMessage(ResManager.loadKDString("分录导出失败，请联系管理员。", "RenewBatchPlugin_5", "hr-hlcs-formplugin", new Object[0]));
        } else {
            this.getView().showMessage(ResManager.loadKDString("数据导出成功！", "RenewBatchPlugin_6", "hr-hlcs-formplugin", new Object[0]));
        }
    }

    /**
     * 表头获取
     *
     * @param exportFieldList 字段列表
     * @return 表头数据
     */
    private List<HRExportHeadObject> getExcelHead(List<String> exportFieldList) {
        // Builds column headings from the entity's display names and keys them by each field's
        // column index in the grid.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        Map<Integer, HRExportHeadObject> excelHeadMap = new HashMap<>();
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        Map<String, Integer> dataIndex = entryGrid.getDataIndex();
        // Every row has the same properties, so later rows only overwrite the same map keys with
        // equal headings.
        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldKey = property.getName();
                if (!exportFieldList.contains(fieldKey)) {
                    continue;
                }
                LocaleString displayName = property.getDisplayName();
                HRExportHeadObject exportHeadObject = new HRExportHeadObject(fieldKey, displayName + "");
                excelHeadMap.put(dataIndex.get(fieldKey), exportHeadObject);
            }
        }
        // Sorting by column index makes the file follow grid order; for example, indexes
        // personname=3, company=4 and personnumber=5 give the columns personname, company,
        // personnumber.
        return ContractModifyUtil.sortMapByAsc(excelHeadMap);
    }

    private void openDueDateF7() {
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the labour-contract list as a modal, multi-select lookup list, 880 by 600 pixels.
        showParameter.setBillFormId("hlcs_laborcontract");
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
        // The action id "hlcs_duecontract" is how closedCallBack recognises the result of this
        // list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hlcs_duecontract"));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Contract ids already in the grid are excluded from both branches of the filter.
        List<Long> contractIds=setFilterList();
        // 将已选择的合同过滤掉，将有效的合同和正常到期的离职合同过滤出来
        QFilter filter = new QFilter("id","not in",contractIds);
        // 有效的合同
        QFilter statusFilter = new QFilter("status", "=", "1");
        // The status-"1" branch needs the selected-id exclusion attached; the normal-expire id
        // list already leaves out selected contracts because it is built with the same exclusion.
        filter.and(statusFilter);
        // 正常到期的离职合同
        QFilter normalExpireFilter = new QFilter("id", "in", getNormalExpireContractIds(contractIds));
        filter.or(normalExpireFilter);
        // The business-unit condition is added only when the header org is set, and then holds for
        // both branches above; with no org, no unit restriction is applied.
        if(null != org){
            QFilter orgFilter = new QFilter("hrbu.id","=",org.getLong("id"));
            filter = orgFilter.and(filter);
        }
        // The combined filter is added to the list's own filters, so it narrows what the user can
        // pick rather than replacing the list's filtering.
        showParameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(showParameter);
    }

    /**
     * 正常到期的离职合同
     */
    private List<Long> getNormalExpireContractIds(List<Long> contractIds) {
        // Two queries are run: the first finds people to exclude, the second finds that person's
        // status "-3" contracts with no relieve date.
        List<Long> idsList = new ArrayList<>(contractIds.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontract");
        // 剔除已存在有效的合同人员
        QFilter effectStatusFilter = new QFilter("status", "=", "1");
        QFilter effectIdFilter = new QFilter("id", "in", contractIds);
        effectStatusFilter.or(effectIdFilter);
        DynamicObject[] ids = helper.query("person.id",new QFilter[]{effectStatusFilter});
        for (DynamicObject dco : ids) {
            idsList.add(dco.getLong("person.id"));
        }
        QFilter personIdFilter = new QFilter("person.id", "not in", idsList);
        QFilter statusFilter = new QFilter("status", "=", "-3");
        QFilter relievedateFilter = new QFilter("relievedate", "is null", "");
        // 去掉之前已经选择的合同
        QFilter idFilter = new QFilter("id", "not in", contractIds);
        // Already-selected contract ids are excluded again here, as a direct condition of this
        // query.
        DynamicObject[] contractDys = helper.query("id,person,status,enddate,createtime", new QFilter[]{idFilter, personIdFilter, statusFilter, relievedateFilter});
        // personId -> 合同
        Map<Long, DynamicObject> checkMap = new HashMap<>(contractDys.length);
        // 取每个人创建时间最新的合同
        for (DynamicObject dy : contractDys) {
            long personId = dy.getLong("person.id");
            if (checkMap.containsKey(personId)) {
                DynamicObject oldContract = checkMap.get(personId);
                Date oldCreateTime = oldContract.getDate("createtime");
                Date createTime = dy.getDate("createtime");
                if (createTime.getTime() > oldCreateTime.getTime()) {
                    checkMap.put(personId, dy);
                }
            } else {
                checkMap.put(personId, dy);
            }
        }
        // Ids come from the kept contracts, so the result has at most one contract per person and
        // its order follows the map.
        List<Long> result = new ArrayList<>(checkMap.size());
        for (Map.Entry<Long, DynamicObject> entry : checkMap.entrySet()) {
            long contractId = entry.getValue().getLong("id");
            result.add(contractId);
        }
        return result;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Other action ids are ignored, so only the contract picker's result adds rows.
        if ("hlcs_duecontract".equals(actionId)) {
            ListSelectedRowCollection relReturnData = (ListSelectedRowCollection) e.getReturnData();
            List<Long> idList = new ArrayList<>();
            // Return data is null when the list closes without a selection; the empty id list then
            // adds no rows, although the insight panel is still reopened.
            if(null != relReturnData){
                Object[] relIds = relReturnData.getPrimaryKeyValues();
                for (Object id : relIds) {
                    idList.add((Long) id);
                }
            }
            addPersonInfo(idList);
            showInsight();
        }
    }

    /**
     * Reads the original-contract id of every grid row and returns an empty list when the grid has
     * none; the picker uses these ids to hide contracts already present.
     */
    private List<Long> setFilterList() {
        IDataModel model = this.getModel();
        DynamicObjectCollection listDys = model.getEntryEntity(ENTRYENTITY);
        List<Long> contractIds = new ArrayList<>();
        if (listDys != null) {
            for (DynamicObject dy : listDys) {
                Long contractId = dy.getLong("oldcon");
                contractIds.add(contractId);
            }
        }
        return contractIds;
    }

    private void addPersonInfo(List<Long> idList) {
        if(idList == null || idList.size() < 1){
            return;
        }
        IDataModel model = this.getModel();
        // Start index 0 puts newly picked contracts at the top, above the rows already in the
        // grid.
        int size = 0;
        DynamicObject[] contracts = DueContractServiceHelper.getContractByIdList(idList);
        List<Long> personIdList = new ArrayList<>(contracts.length);
        for (DynamicObject contractDy : contracts) {
            personIdList.add(contractDy.getLong("person.id"));
        }
        Map<Long,Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(personIdList);
        if(contracts == null || contracts.length < 1){
            return;
        }
        setValue(model,contracts,size,orgList);
    }
    
    /**
     * Inserts one row per contract at positions size, size+1 and so on, so rows already there
     * shift down; for example, size 0 and three contracts fill rows 0, 1 and 2. Every value is
     * written with the row index i + size.
     */
    private void setValue(IDataModel model,DynamicObject[] contracts,int size,Map<Long,Object> orgList){
        model.getDataEntity(true);
        // Direct superiors are fetched once for the whole batch, before the loop.
        Map<Long, Long> superiors = getSuperiorsByPersonIds(contracts);

        for (int i = 0; i < contracts.length; i++) {
            DynamicObject dy = contracts[i];
            model.insertEntryRow(ENTRYENTITY, i + size);
            model.setValue("oldcon", dy.getLong("id"), i + size);
            model.setValue("personname", dy.getString("personname"), i + size);
            model.setValue("personnumber", dy.getString("personnumber"), i + size);
            // A missing person becomes id 0, which also skips the superior lookup below.
            Long personId = dy.getDynamicObject("person") != null ? (dy.getLong("person.id")) : 0L;
            model.setValue("person", personId, i + size);


            // The org map from ERFileAndContractRelService is keyed by person id; a person with no
            // entry leaves these seven fields unset.
            Map<String, Object> orgMessage = (Map<String, Object>) orgList.get(personId);
            if(null != orgMessage){
                model.setValue("hrbu", orgMessage.get("org"), i + size);
                model.setValue("affiliateadminorg", orgMessage.get("affiliateadminorg"), i + size);
                model.setValue("empgroup", orgMessage.get("empgroup"), i + size);
                model.setValue("dependency", orgMessage.get("dependency"), i + size);
                model.setValue("dependencytype", orgMessage.get("dependencytype"), i + size);
                model.setValue("ermanfileid", orgMessage.get("id"), i + size);
                model.setValue("ermanfilevid", orgMessage.get("vid"), i + size);
            }

            //获取直接上级
            if (0L != personId && superiors.containsKey(personId)) {
                Long leaderId = superiors.get(personId);
                model.setValue("leader", leaderId, i + size);
                this.getView().setEnable(false, i + size, new String[]{"leader"});
            }

            //人员头像
            model.setValue("headsculpture", setPicture(dy.getDynamicObject("person")), i + size);

            model.setValue("oldcontractno", dy.getString("number"), i + size);
            model.setValue("oldstartdate", dy.getDate("startdate"), i + size);
            int limit = dy.getInt("limit");
            model.setValue("oldlimit", limit, i + size);
            Date endDate = dy.getDate("enddate");
            model.setValue("oldenddate", endDate, i + size);
            // The contract's party A fills both the editable new value and the "oldpartya" copy,
            // so a later edit keeps the original for comparison; "partyunitleader" is copied twice
            // in the same way.
            Long partyaId = dy.getDynamicObject("partya") != null ? (dy.getLong("partya.id")) : 0L;
            model.setValue("partya", partyaId, i + size);
            model.setValue("oldpartya", partyaId, i + size);
            model.setValue("address", dy.get("address"), i + size);
            model.setValue("telephone", dy.get("telephone"), i + size);
            model.setValue("postcode", dy.get("postcode"), i + size);
            model.setValue("fax", dy.get("fax"), i + size);
            model.setValue("partyunitleader", dy.get("partyunitleader"), i + size);
            model.setValue("oldleader", dy.get("partyunitleader"), i + size);
            model.setValue("phonenumber", dy.get("phonenumber"), i + size);
            model.setValue("email", dy.get("email"), i + size);
            model.setValue("homeaddress", dy.get("homeaddress"), i + size);
            model.setValue("homepostcode", dy.get("homepostcode"), i + size);
            // Reference fields are stored as ids, with 0 when the contract has no value; the null
            // test and ObjectUtils.isEmpty give the same fallback here.
            Long credentialstypeId = dy.getDynamicObject("credentialstype") != null ? (dy.getLong("credentialstype.id")) : 0L;
            model.setValue("credentialstype", credentialstypeId, i + size);
            model.setValue("cardnumber", dy.get("cardnumber"), i + size);
            Long limittypeId = dy.getDynamicObject("limittype") != null ? (dy.getLong("limittype.id")) : 0L;
            model.setValue("oldlimittype", limittypeId, i + size);
            Long positionId = dy.getDynamicObject("position") != null ? (dy.getLong("position.id")) : 0L;
            model.setValue("position", positionId, i + size);
            Long adminorgId = ObjectUtils.isEmpty(dy.getDynamicObject("adminorg")) ? 0L : dy.getLong("adminorg.id");
            model.setValue("adminorg", adminorgId, i + size);
            Long jobId = ObjectUtils.isEmpty(dy.getDynamicObject("job")) ? 0L : dy.getLong("job.id");
            model.setValue("job", jobId, i + size);
            Long companyId = ObjectUtils.isEmpty(dy.getDynamicObject("company")) ? 0L : dy.getLong("company.id");
            model.setValue("company", companyId, i + size);
            Long enterpriseId = dy.getDynamicObject("enterprise") != null ? (dy.getLong("enterprise.id")) : 0L;
            model.setValue("enterprise", enterpriseId, i + size);
            Long employeeId = dy.getDynamicObject("employee") != null ? (dy.getLong("employee.id")) : 0L;
            model.setValue("employee", employeeId, i + size);
            int signCount = dy.getInt("signcount");
            model.setValue("oldsigncount", signCount, i + size);

            // 同意续签
            String isRenew = getPageCache().get("isrenew");
            if(!StringUtils.isEmpty(isRenew)){
                model.setValue("isrenew", isRenew, i + size);
            }

            //未选择续签规则时，取默认的续签规则
            Long orgId = null == this.getModel().getValue("org") ? 0L : ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            DynamicObject renewRule = RenewSignServiceHelper.getInstance()
                    .queryRenewRuleByOrgId(orgId);
            if (0L != orgId && (null != renewRule) && null == model.getValue("renewrule")) {
                model.setValue("renewrule", renewRule.getLong("id"));
            }

            //计算续签合同基本信息
            caculateContractInfo(model, endDate, limittypeId, signCount, i + size);
        }
    }

    /**
     * 批量获取直接上级供续签合同信息带入时使用
     *
     * @param contracts 原合同信息
     * @return 直接上级信息
     */
    private Map<Long, Long> getSuperiorsByPersonIds(DynamicObject[] contracts) {
        // Person ids are taken directly from the contracts, with no null check on the person.
        List<Long> personIds = new ArrayList<>(contracts.length);
        // 返回结果
        Map<Long, Long> result = new HashMap<>(contracts.length);
        for (DynamicObject dco : contracts) {
            Long personId = dco.getLong("person.id");
            personIds.add(personId);
        }
        logger.info("getSuperiorsByPersonIds start ---- prePersonsIds == " + personIds);
        // Calls the remote "getSuperiors" service of the hbss application; the result maps person
        // id to an inner map whose values are lists of superior ids.
        Map<Long, Map<Long, List<Long>>> superiors = (Map<Long, Map<Long, List<Long>>>) HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getSuperiors", new Object[]{personIds});
        logger.info("getSuperiorsByPersonIds end ---- prePersonsIds == " + personIds + " , superiors === " + superiors);

        for (Map.Entry<Long, Map<Long, List<Long>>> entry : superiors.entrySet()) {
            Map<Long, List<Long>> superiorList = entry.getValue();
            Long personId = entry.getKey();
            if (null != superiorList && superiorList.size() > 0) {
                // Every non-empty inner list overwrites the result, so a person ends up with the
                // first id of whichever non-empty list the loop visits last. For example, {5:
                // {x:[11,12]}} gives 5→11.
                for (Map.Entry<Long, List<Long>> idEntry : superiorList.entrySet()) {
                    List<Long> idValue = idEntry.getValue();
                    if (null != idValue && idValue.size() > 0){
                        result.put(personId, idValue.get(0));
                    }
                }
            }
        }
        return result;
    }

    //设置照片
    private String setPicture(DynamicObject person) {
        // The default image is kept when the person is empty or the stored picture is blank or the
        // literal text "null".
        String picture = "/images/pc/emotion/default_person_82_82.png";
        if (!ObjectUtils.isEmpty(person)) {
            String pictureUrl = person.getString("headsculpture");
            if (!HRStringUtils.isEmpty(pictureUrl) && !"null".equals(pictureUrl)) {
                picture = pictureUrl;
            }

        }
        return picture;
    }

    /**
     * 重新计算续签后信息
     *
     * @param model     模型
     * @param endDate   原合同结束日期
     * @param limitType 原合同期限类型
     * @param signCount 原合同签订次数
     * @param rowIndex  分录行号
     */
    private void caculateContractInfo(IDataModel model, Date endDate, Long limitType, int signCount, int rowIndex) {
        // Without a header rule nothing is computed and the row's renewal fields stay as they are.
        if (!ObjectUtils.isEmpty(model.getValue("renewrule"))) {
            DynamicObjectCollection renewRuleEntrys = ((DynamicObject) (model.getValue("renewrule"))).getDynamicObjectCollection("entryentity");

            // The rule's own entry rows, plus the original limit type, end date and sign count, go
            // to RenewRuleUtil; an empty map means no rule entry matched.
            Map<String, Object> returnMap = RenewRuleUtil.getRenewByOld(renewRuleEntrys, limitType, endDate, signCount, true);
            if (returnMap.size() != 0){
                model.setValue("relimittype", returnMap.get("relimittype"), rowIndex);
                model.setValue("restartdate", returnMap.get("restartdate"), rowIndex);
                model.setValue("reenddate", returnMap.get("reenddate"), rowIndex);
                model.setValue("relimit", returnMap.get("relimit"), rowIndex);
            }else {
                // The message is shown for each row that fails, and that row's four renewal fields
                // are cleared so no stale dates remain.
                getView().showErrorNotification(ResManager.loadKDString("默认续签规则与原合同续签条件不匹配，无法自动生成续签合同基本信息，请重新选择", "RenewBatchPlugin_7", "hr-hlcs-formplugin", new Object[0]));
                setRenewInfoNull(model, rowIndex);
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the renewal-rule field is checked; choosing a rule is cancelled until a business
        // unit is set in the header.
        String key = e.getProperty().getName();
        if(HRStringUtils.equals("renewrule", key)){
            DynamicObject orgDy = (DynamicObject) (this.getModel().getValue("org"));
            if(ObjectUtils.isEmpty(orgDy)){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务单元！", "RenewBatchPlugin_8", "hr-hlcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        // The row count is read once before the branches; the rule and header-flag changes walk
        // every row, while a limit-type change touches one row.
        int count = model.getEntryRowCount(ENTRYENTITY);
        String propertyName = e.getProperty().getName();
        if("renewrule".equals(propertyName)){
            DynamicObject renewRuleDy = (DynamicObject) model.getValue(propertyName);
            for (int i = 0; i < count; i++) {
                // Clearing the rule empties every row's renewal fields; choosing one recomputes
                // each row from the original contract values that setValue stored.
                if(ObjectUtils.isEmpty(renewRuleDy)){
                    setRenewInfoNull(model,i);
                }else {
                    setRenewInfo(model,i);
                }
            }
        }else if("isbillrenew".equals(propertyName)){
            this.getModel().getDataEntity(true);
            Object isBillRenew = model.getValue("isbillrenew");
            for (int i = 0; i < count; i++) {
                // The header flag is copied to every current row, and the cached string (for
                // example "true") is what setValue applies to rows added later.
                model.setValue("isrenew", isBillRenew,i);
            }
            this.getPageCache().put("isrenew", String.valueOf(isBillRenew));
        }else if("relimittype".equals(propertyName)){
            // Only the changed entry row is updated for a limit-type change.
            int index = e.getChangeSet()[0].getRowIndex();
            Long limitTypeId = ObjectUtils.isEmpty(this.getModel().getValue("relimittype", index)) ? null :
                    ((DynamicObject) this.getModel().getValue("relimittype", index)).getLong("id");
            // For limit-type ids 1020 and 1030, the renewal term and end date are cleared and
            // locked; any other or empty type unlocks them without restoring values.
            if (null != limitTypeId && (limitTypeId == 1020 || limitTypeId == 1030)) {
                model.setValue("relimit", null,index);
                model.setValue("reenddate", null,index);
                this.getView().setEnable(false, index, new String[] { "relimit","reenddate" });
            }else {
                this.getView().setEnable(true, index, new String[] { "relimit","reenddate" });
            }
        }
    }

    private void setRenewInfoNull(IDataModel model, int rowIndex){
        model.setValue("relimittype", null, rowIndex);
        model.setValue("restartdate", null, rowIndex);
        model.setValue("reenddate", null, rowIndex);
        model.setValue("relimit", null, rowIndex);
    }



    /**
     * Rebuilds one row's renewal terms from the "old" fields that setValue stored; the sign count
     * must be an Integer and the limit type a base-data object.
     */
    private void setRenewInfo(IDataModel model, int rowIndex){
        Object endDateObj = model.getValue("oldenddate", rowIndex);
        Object limitTypeObj = model.getValue("oldlimittype", rowIndex);
        Object signCountObj = model.getValue("oldsigncount", rowIndex);
        if (!ObjectUtils.isEmpty(endDateObj)&&!ObjectUtils.isEmpty(limitTypeObj)&&!ObjectUtils.isEmpty(signCountObj)){
            Long limitTypeId = ((DynamicObject)limitTypeObj).getLong("id");
            caculateContractInfo(model, (Date)endDateObj, limitTypeId, (Integer)signCountObj,  rowIndex);
        }else {
            // A row missing its original end date, limit type or sign count is reported and left
            // unchanged.
            getView().showErrorNotification(ResManager.loadKDString("默认续签规则与原合同续签条件不匹配，无法自动生成续签合同基本信息，请重新选择", "RenewBatchPlugin_7", "hr-hlcs-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the insight form in the "tabpageap" container in view mode; it is called again after
     * each change to the rows so the panel is rebuilt.
     */
    private void showInsight() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("tabpageap");
        formShowParameter.setFormId("hlcs_renewinsight");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }
}
