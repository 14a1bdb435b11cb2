/*
 * Drives a batch contract-termination form in which the user gathers labor contracts into an entry
 * grid, sets shared values once and exports the grid. Rows arrive in two ways. Contract ids passed
 * as the "contractid" custom parameter are loaded in afterBindData, and contracts picked in the
 * modal multi-select list opened by the add button come back through closedCallBack. Both paths
 * end in setValue, which copies contract, person and organisation fields into new rows. The header
 * fields for reason, date and description are copied to every row in propertyChanged and stored in
 * the page cache, where setValue reads the description back for rows added later.
 */
package kd.hr.hlcs.formplugin.web.stop;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * 终止合同-批量操作-通用操作
 */
public class StopCommonBatchEdit extends HRDynamicFormBasePlugin implements ClickListener {
    /**
     * Keys of the three label controls that act as buttons; registerListener attaches this plugin
     * to each one, and click dispatches on the same keys.
     */
    private static final String BTN_ENTRYADD = "btnentryadd";
    private static final String BTN_ENTRYDEL = "btnentrydel";
    private static final String BTN_ENTRYOUT = "btnentryout";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Pattern for date cells in the export, giving a ten-character year-month-day text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Columns offered for export. Only entry properties whose names appear here are written, and
     * their order in the file comes from the grid's column positions, not from this array.
     */
    private String[] EXPORT_FIELD_KEYS = new String[]{"personname", "personnumber", "company", "adminorg", "partya", "limittype", "startdate", "enddate", "entrydate", "entryreson", "entrymydescription"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label addbt = this.getView().getControl(BTN_ENTRYADD);
        addbt.addClickListener(this);
        Label delbt = this.getView().getControl(BTN_ENTRYDEL);
        delbt.addClickListener(this);
        Label outbt = this.getView().getControl(BTN_ENTRYOUT);
        outbt.addClickListener(this);

    }

    /**
     * 设置批次号
     */
    public void setBatchNo() {
        IDataModel model = this.getModel();
        // The pattern runs from year down to milliseconds, so the batch number is a 17-digit
        // string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        model.setValue("batchno", dateStr);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.setBatchNo();
        // Setting the batch number changes the model, so the changed flag is reset to keep the
        // freshly opened form from counting as edited.
        this.getModel().setDataChanged(false);
        HLCSEventUtil.setMainBuValue(this.getView(), this.getModel());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //外部导入数据
        JSONArray jsonArray = this.getView().getFormShowParameter().getCustomParam("contractid");
        if (null != jsonArray && jsonArray.size() != 0) {
            List<Long> idList = new ArrayList<>();
            for (Object idObj : jsonArray) {
                // Each element is cast to Long, so the opener must pass Long values.
                idList.add((Long) idObj);
            }
            IDataModel model = this.getModel();
            DynamicObject[] contracts = DueContractServiceHelper.getContractByIdList(idList);
            List<Long> personIdList = new ArrayList<>(contracts.length);
            for (DynamicObject contractDy : contracts) {
                personIdList.add(contractDy.getLong("person.id"));
            }
            // Maps each person id to the organisation details that setValue copies into the row; a
            // person with no entry gets no organisation fields.
            Map<Long, Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(personIdList);
            if (contracts == null || contracts.length < 1) {
                return;
            }
            // Start index 0 places the loaded contracts at the top of the grid.
            this.setValue(model, contracts, 0, orgList);
        }
        // Reset again because the rows just inserted would otherwise leave the form marked as
        // changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        switch (key) {
            case BTN_ENTRYADD:
                //通过选择要用到的合同列表
                this.openDueDateF7();
                break;
            case BTN_ENTRYDEL:
                //删除分录行
                EntryGrid entryRows = this.getView().getControl(ENTRYENTITY);
                // Indexes of the selected grid rows; an empty selection shows an error instead of
                // deleting anything.
                int[] selectedRows = entryRows.getSelectRows();
                if (selectedRows.length == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("请至少选择一行", "StopCommonBatchEdit_0", "hr-hlcs-formplugin", new Object[0]));
                } else {
                    model.deleteEntryRows(ENTRYENTITY, selectedRows);
                }
                break;
            case BTN_ENTRYOUT:
                // Export is refused when the grid is empty, returning before any header or file is
                // built.
                int rows = this.getView().getModel().getEntryRowCount("entryentity");
                if (rows <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录暂无数据。", "StopCommonBatchEdit_1", "hr-hlcs-formplugin", new Object[0]));
                    return;
                }
                this.exportEntryData();
                break;
            default:
        }
    }

    /**
     * 导出-通用导出封装定义好的
     */
    private void exportEntryData() {
        //导出字段
        List<String> exportFieldList = Arrays.asList(EXPORT_FIELD_KEYS);
        //导出数据
        List<Map<String, Object>> exportDataList = new ArrayList<>();
        //导出表头
        List<HRExportHeadObject> headDataList = this.getExcelHead(exportFieldList);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            // Each row's properties are scanned and only those named in EXPORT_FIELD_KEYS are
            // kept, so each row's map holds at most eleven keys.
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            Map<String, Object> exportDataMap = new HashMap<>();
            for (IDataEntityProperty property : properties) {
                String fieldKey = property.getName();
                if (exportFieldList.contains(fieldKey)) {
                    Object value = dynamicObject.get(fieldKey);
                    // Reference fields are exported by their name property, dates as yyyy-MM-dd
                    // text, and all other values through getString.
                    if (value instanceof DynamicObject) {
                        exportDataMap.put(fieldKey, ((DynamicObject) value).getString("name"));
                    } else if (value instanceof Date && null != value) {
                        exportDataMap.put(fieldKey, HRDateTimeUtils.format((Date) value, DATE_FORMAT));
                    } else {
                        exportDataMap.put(fieldKey, dynamicObject.getString(fieldKey));
                    }
                }
            }
            exportDataList.add(exportDataMap);
        }
        // A false result shows the failure message and returns before the success message can
        // appear.
        boolean isSuccess = ContractModifyUtil.exportExcel(this.getView(), exportDataList, headDataList, "exportData");
        if (!isSuccess) {
            this.getView().showMessage(ResManager.loadKDString("分录导出失败，请联系管理员。", "StopCommonBatchEdit_2", "hr-hlcs-formplugin", new Object[0]));
            return;
        }
        this.getView().showMessage(ResManager.loadKDString("数据导出成功！", "StopCommonBatchEdit_3", "hr-hlcs-formplugin", new Object[0]));
    }

    /**
     * 获取表头
     *
     * @param exportFieldList 表头
     * @return excel
     */
    private List<HRExportHeadObject> getExcelHead(List<String> exportFieldList) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Keyed by each column's position in the grid, so sorting the keys later gives the header
        // in on-screen column order.
        Map<Integer, HRExportHeadObject> excelHeadMap = new HashMap<>();
        EntryGrid entryGrid = this.getControl("entryentity");
        Map<String, Integer> dataIndex = entryGrid.getDataIndex();
        // The header is built from the first row's property list: the loop breaks after the first
        // row that has any properties. An empty grid would give no header, but click already stops
        // empty exports.
        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldKey = property.getName();
                if (exportFieldList.contains(fieldKey)) {
                    LocaleString displayName = property.getDisplayName();
                    // Concatenating with an empty string turns the localized display name into
                    // plain text, which is "null" if the property has no display name.
                    HRExportHeadObject exportHeadObject = new HRExportHeadObject(fieldKey, "" + displayName);
                    excelHeadMap.put(dataIndex.get(fieldKey), exportHeadObject);
                }
            }
            if (properties.size() > 0) {
                break;
            }
        }
        // Sorting by ascending key turns the index map into a list in grid column order.
        return ContractModifyUtil.sortMapByAsc(excelHeadMap);
    }


    /**
     * Opens the labor contract list as a modal multi-select lookup; the action id
     * hlcs_laborcontract ties the user's selection back to closedCallBack.
     */
    private void openDueDateF7() {
        ListShowParameter showParameter = new ListShowParameter();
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
        showParameter.setCloseCallBack(new CloseCallBack(this, "hlcs_laborcontract"));
        // Contracts already in the grid are excluded and only those with status 1 are listed, so a
        // contract added earlier is not offered again on a later add click.
        QFilter filter = new QFilter("id", "not in", this.setFilterList());
//        所有正常状态的合同
        QFilter statusFilter = new QFilter("status", "=", "1");
        filter.and(statusFilter);
        showParameter.getListFilterParameter().getQFilters().add(filter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("hlcs_laborcontract".equals(actionId)) {
            // When the return data is null, idList stays empty and addPersonInfo does nothing.
            ListSelectedRowCollection relReturnData = (ListSelectedRowCollection) e.getReturnData();
            List<Long> idList = new ArrayList<>();
            if (null != relReturnData) {
                Object[] relIds = relReturnData.getPrimaryKeyValues();
                for (Object id : relIds) {
                    idList.add((Long) id);
                }
            }
            this.addPersonInfo(idList);
        }
    }

    /**
     * Gathers the contract id of each grid row for the picker's not-in filter; an empty grid gives
     * an empty list.
     */
    private List<Long> setFilterList() {
        IDataModel model = this.getModel();
        DynamicObjectCollection listDys = model.getEntryEntity("entryentity");
        List<Long> contractIds = new ArrayList<>();
        if (listDys != null) {
            Iterator iterator = listDys.iterator();

            while (iterator.hasNext()) {
                DynamicObject dy = (DynamicObject) iterator.next();
                Long contractId = dy.getLong("contract");
                contractIds.add(contractId);
            }
        }

        return contractIds;
    }

    /**
     * add all the data for new person
     *
     * @param idList 合同ID列表
     */
    private void addPersonInfo(List<Long> idList) {
        // A null or empty id list is ignored, so nothing is queried or inserted.
        if (idList != null && idList.size() >= 1) {
            IDataModel model = this.getModel();
            // Insertion starts at index 0, so picked contracts go above the rows already in the
            // grid.
            int size = 0;
            DynamicObject[] contracts = DueContractServiceHelper.getContractByIdList(idList);
            List<Long> personIdList = new ArrayList<>(contracts.length);
            //拿到所有合同的人员，为了取所在的组织信息等
            for (DynamicObject contractDy : contracts) {
                personIdList.add(contractDy.getLong("person.id"));
            }
            //查询人员信息所在的任职经历信息，用于填充界面HRBU所在组织信息等
            Map<Long, Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(personIdList);
            if (contracts == null || contracts.length < 1) {
                return;
            }
            this.setValue(model, contracts, size, orgList);
        }
    }


    private void setValue(IDataModel model, DynamicObject[] contracts, int size, Map<Long, Object> orgList) {
        DynamicObject contractDy;
        model.getDataEntity(true);
        for (int i = 0; i < contracts.length; ++i) {
            contractDy = contracts[i];
            // Each contract gets its own new row at i + size, and every setValue that follows
            // targets that row index. With size 0 and three contracts, rows 0, 1 and 2 are
            // inserted and any earlier rows move down by three.
            model.insertEntryRow("entryentity", i + size);
            model.setValue("contract", contractDy.getLong("id"), i + size);
            model.setValue("personname", contractDy.getString("personname"), i + size);
            model.setValue("personnumber", contractDy.getString("personnumber"), i + size);
            // Reference ids fall back to 0 when the contract has no such object, and that 0 is
            // written to the row as it stands.
            Long personId = contractDy.getDynamicObject("person") != null ? contractDy.getLong("person.id") : 0L;
            //给个人信息赋值
            model.setValue("person", personId, i + size);

            //通过personid获取所在组织信息等
            Map<String, Object> orgMessage = (Map) orgList.get(personId);
            if (null != orgMessage) {
                //所在组织
                model.setValue("hrbu", orgMessage.get("org"), i + size);
                //所属行政组织
                model.setValue("affiliateadminorg", orgMessage.get("affiliateadminorg"), i + size);
                //员工组
                model.setValue("empgroup", orgMessage.get("empgroup"), i + size);
                model.setValue("dependency", orgMessage.get("dependency"), i + size);
                model.setValue("dependencytype", orgMessage.get("dependencytype"), i + size);
                //任职经历
                model.setValue("ermanfileid", orgMessage.get("id"), i + size);
                //任职经历VID
                model.setValue("ermanfilevid", orgMessage.get("vid"), i + size);
            }
            //头像
            model.setValue("headsculpture", this.setPicture(contractDy.getDynamicObject("person")), i + size);

            model.setValue("contractno", contractDy.getString("number"), i + size);
            model.setValue("startdate", contractDy.getDate("startdate"), i + size);
            //合同期限
            model.setValue("limit", contractDy.getInt("limit"), i + size);
            model.setValue("enddate", contractDy.getDate("enddate"), i + size);

            Long partyaId = contractDy.getDynamicObject("partya") != null ? contractDy.getLong("partya.id") : 0L;
            model.setValue("partya", partyaId, i + size);
            //公司地址
            model.setValue("address", contractDy.get("address"), i + size);
            //联系电话
            model.setValue("telephone", contractDy.get("telephone"), i + size);
            //邮政编码
            model.setValue("postcode", contractDy.get("postcode"), i + size);
            //传真
            model.setValue("fax", contractDy.get("fax"), i + size);
            //聘用单位负责人
            model.setValue("partyunitleader", contractDy.get("partyunitleader"), i + size);
            //负责人联系电话
            model.setValue("phonenumber", contractDy.get("phonenumber"), i + size);
            //负责人电子邮箱
            model.setValue("email", contractDy.get("email"), i + size);
            //家庭住址
            model.setValue("homeaddress", contractDy.get("homeaddress"), i + size);
            //家庭住址邮政编码
            model.setValue("homepostcode", contractDy.get("homepostcode"), i + size);

            Long credentialstypeId = contractDy.getDynamicObject("credentialstype") != null ? contractDy.getLong("credentialstype.id") : 0L;
            //证件类型
            model.setValue("credentialstype", credentialstypeId, i + size);
            //证件号码
            model.setValue("cardnumber", contractDy.get("cardnumber"), i + size);

            Long limittypeId = contractDy.getDynamicObject("limittype") != null ? contractDy.getLong("limittype.id") : 0L;
            //合同类型
            model.setValue("limittype", limittypeId, i + size);
            Long positionId = contractDy.getDynamicObject("position") != null ? contractDy.getLong("position.id") : 0L;
            //岗位
            model.setValue("position", positionId, i + size);
            Long enterpriseId = contractDy.getDynamicObject("enterprise") != null ? contractDy.getLong("enterprise.id") : 0L;
            model.setValue("enterprise", enterpriseId, i + size);
            Long employeeId = contractDy.getDynamicObject("employee") != null ? contractDy.getLong("employee.id") : 0L;
            //员工
            model.setValue("employee", employeeId, i + size);
            // These three tests use ObjectUtils.isEmpty instead of a null check, but they fall
            // back to 0 in the same way.
            Long adminorgId = ObjectUtils.isEmpty(contractDy.getDynamicObject("adminorg")) ? 0L : contractDy.getLong("adminorg.id");
            //行政组织
            model.setValue("adminorg", adminorgId, i + size);
            Long jobId = ObjectUtils.isEmpty(contractDy.getDynamicObject("job")) ? 0L : contractDy.getLong("job.id");
            //职位
            model.setValue("job", jobId, i + size);
            Long companyId = ObjectUtils.isEmpty(contractDy.getDynamicObject("company")) ? 0L : contractDy.getLong("company.id");
            //公司
            model.setValue("company", companyId, i + size);
            //合同-状态
            model.setValue("constatus", contractDy.getString("status"), i + size);

            // A description typed before these rows were added is read back from the page cache so
            // new rows match it; reason and date are cached as well but are not reapplied here.
            String entryMyDescription = getPageCache().get("mydescription");
            if (!HRStringUtils.isEmpty(entryMyDescription)) {
                model.setValue("entrymydescription", entryMyDescription, i + size);
            }
        }
    }

    /**
     * Returns the person's head picture path, or the default image when the person is absent or
     * the path is empty or the literal text "null".
     */
    private String setPicture(DynamicObject person) {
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
     * Each of the three header fields is pushed into the matching column of every existing row and
     * cached as text. For example, changing the date while the grid has four rows sets entrydate
     * on rows 0 to 3.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        model.getDataEntity(true);
        int count = model.getEntryRowCount("entryentity");
        Object changeField = null;
        switch (propertyName) {
            case "reson":
                // 解除原因
                changeField = model.getValue("reson");
                for (int i = 0; i < count; i++) {
                    model.setValue("entryreson", changeField, i);
                }
                // A null reason is cached as the text "null", whereas a null description below is
                // cached as an empty string, which setValue then skips.
                getPageCache().put("reson", String.valueOf(changeField));
                break;
            case "date":
                // 离职日期
                changeField = model.getValue("date");
                for (int i = 0; i < count; i++) {
                    model.setValue("entrydate", changeField, i);
                }
                getPageCache().put("date", String.valueOf(changeField));
                break;
            case "mydescription":
                // 我的表述
                changeField = model.getValue("mydescription");
                for (int i = 0; i < count; i++) {
                    model.setValue("entrymydescription", changeField, i);
                }
                getPageCache().put("mydescription", changeField == null ? "" : String.valueOf(changeField));
                break;
            default:
                break;
        }
    }
}
