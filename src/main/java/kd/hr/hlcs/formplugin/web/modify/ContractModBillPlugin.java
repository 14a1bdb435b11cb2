/*
 * Runs a labour-contract adjustment bill form that opens in one of three modes, picked from custom
 * parameters: single view, batch view or edit. In edit mode it fills the "entryentity" grid from
 * contracts. In the view modes it fills the header and grid from saved "hlcs_contractmodsinbill"
 * records, then reads the matching "hlcs_modifyfield" record so that only adjusted columns show.
 * The page cache carries state between separate events: allowed person ids, a
 * person-to-contract-number map, the visible adjusted fields, and the ids of the modify-field
 * record and single bill. Adding a person runs from button click to intercepted F7, person list
 * dialog, closed callback and appended rows, while save, submit and modify operations switch the
 * view and edit panels afterwards.
 */
package kd.hr.hlcs.formplugin.web.modify;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityTreeNodeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.ContractModifyServiceHelper;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;

/**
 * 劳动合同调整，批量查看、批量编辑、单个查看和单个编辑(点击）界面
 **/
public class ContractModBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 界面标识
     */
    private static final String KEY_EDITPANEL = "editpanel";
    /**
     * 界面标识
     */
    private static final String KEY_PANELEDIT = "paneledit";

    /**
     * 新增按钮标识
     */
    private static final String KEY_BTN_NEWENTRY = "btnnewentry";
    /**
     * 导出按钮标识
     */
    private static final String KEY_BTN_EXPORT = "btnexport";
    /**
     * 单个编辑传过来的PageCache标识（修改信息单子ID)
     */
    private static final String KEY_MODIFY_SINGLE = "modify_single";
    /**
     * 合同调整批量界面关闭回调标识
     */
    private static final String KEY_CALLBACKID = "callBackId";

    /**
     * Base data field used only as a trigger: the new-entry button clicks it in code, and
     * beforeF7Select cancels its standard F7 and opens a custom person list instead.
     */
    private static final String KEY_ADD_PERSON = "addperson";

    /**
     * 导出字段
     */
    private String[] EXPORT_FIELD_KEYS = {"number", "person", "company", "adminorg", "job", "position", "partya", "partya_modify",
            "limittype", "limittype_modify", "limit_modify", "startdate", "startdate_modify", "enddate", "enddate_modify", "changereason", "changedescription"};

    /**
     * Subscribes to clicks from the "advcontoolbarap" toolbar, so its new-entry, export and
     * unsubmit items reach itemClick below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * When existing data is loaded, the page mode is chosen here. afterCreateNewData makes the
     * same call for new data.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setVisibleField();
    }

    /**
     * The header is rebuilt after binding, and the data-changed flag is then cleared so these
     * programmatic values do not count as user edits when the form closes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setHeadValue();
        this.getModel().setDataChanged(false);
    }

    /**
     * Pushes header values into both the edit and the view header panels through the helper,
     * passing the org name or null when no org is set. The QR code control, if present, shows the
     * "barcode" value.
     */
    private void setHeadValue() {
        ContractModifyUtil.setHeadPageEditValue(this);
        DynamicObject orgObj = (DynamicObject) this.getView().getModel().getValue("org");
        ContractModifyUtil.setHeadPageViewValue(this, null == orgObj ? null : orgObj.getString("name"));

        QRCode qrCode = this.getView().getControl("qrcode");
        if (null != qrCode) {
            qrCode.setUrl((String) this.getView().getModel().getValue("barcode"));
        }
    }

    /**
     * 单据界面创建完后，生成批量号，给单据的批量号设置值
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisibleField();
        //生成批量号，给单据的批量号设置值
        String batchNo = (String) this.getView().getModel().getValue("batchno");
        // A batch number is generated only when none exists, so one already filled by
        // setHeaderBill during setVisibleField is kept. The new value is built from the current
        // time in the pattern shown.
        if (HRStringUtils.isEmpty(batchNo)) {
            this.getModel().setValue("batchno", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmssSS"));
        }
    }

    /**
     * 设置字段、界面和各种控件等显示
     */
    private void setVisibleField() {
        //判断是否从列表批量维护按钮打开界面的
        String openByList = this.getView().getFormShowParameter().getCustomParam("billno");
        // The mode is chosen in a fixed order: a non-empty businessKey means single view,
        // otherwise a non-empty billno means batch view, otherwise edit. If both parameters are
        // present, single view wins.
        String bizKey = this.getView().getFormShowParameter().getCustomParam("businessKey");
        //是否打开单个查看界面
        if (!HRStringUtils.isEmpty(bizKey)) {
            //是，只显示查看界面
            this.getView().setVisible(false, "headpaneledit", "titlepanelflex", KEY_EDITPANEL);
            this.getView().setVisible(true, "headpanelview");
            // Single view loads the single adjustment bills whose contractmodbill equals the
            // business key.
            setHeaderBill(new QFilter[]{new QFilter("contractmodbill", "=", bizKey)});
        } else if (!HRStringUtils.isEmpty(openByList)) {
            //设置批量查看界面按钮所需的显示
            ContractModifyUtil.setVisibleButtonBatchView(this, this.getView().getFormShowParameter().getCustomParam("auditstatus"),
                this.getView().getFormShowParameter().getCustomParam("contractStatus"));
            //如果是批量查看过来的。设置阅览界面和分录都显示，页面切换
            this.getView().setVisible(false, "headpaneledit");
            this.getView().setVisible(true, "headpanelview");
            this.getView().setVisible(false, KEY_EDITPANEL);
            //批量查看，只能查看
            this.getView().setStatus(OperationStatus.VIEW);
            // In batch view the batch number field is made optional, in step with the view-only
            // status set just above.
            FieldEdit batchno = this.getView().getControl("batchno");
            batchno.setMustInput(false);
            //列表打开的，参数为批量号
            List<String> batchNoList = this.getView().getFormShowParameter().getCustomParam("params");
            // In batch view "params" holds batch numbers. Single bills from all of them fill the
            // grid, but setHeaderBill takes header values from the first one only.
            setHeaderBill(new QFilter[]{new QFilter("batchno", "in", batchNoList)});
        } else {
            //是否从批量维护和从页面单个维护打开的
            ContractModifyUtil.setVisibleButtonEdit(this, this.getView().getFormShowParameter().getCustomParam("auditstatus"));
            // In edit mode the same "params" key holds contract ids instead of batch numbers, so
            // its element type depends on the mode.
            List<Long> contractIdList = this.getView().getFormShowParameter().getCustomParam("params");
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            // A new barcode is generated with the "ULC" rule every time edit mode is entered.
            // setHeadValue later copies it to the QR code control.
            String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "ULC");
            this.getModel().setValue("barcode", barCode);
            this.getModel().setValue("applier", RequestContext.get().getUserId());
            this.getView().setVisible(true, KEY_EDITPANEL);
            this.getView().setVisible(true, "headpaneledit");
            this.getView().setVisible(false, "headpanelview");
            //批量维护
            setEntryValue(DueContractServiceHelper.getContractByIdList(contractIdList), 0, false);

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case KEY_BTN_NEWENTRY:
                // 新增：弹出选择人员界面
                BasedataEdit basedataEdit = this.getView().getControl(KEY_ADD_PERSON);
                if (null != basedataEdit) {
                    QFilter personFilter = null;
                    // Persons already in the grid are excluded from the selectable list, so the
                    // same person is not added twice through this dialog.
                    List<Long> personEntryList = getEntryPerson(this);
                    if (!personEntryList.isEmpty()) {
                        personFilter = new QFilter("person.id", "not in", personEntryList);
                    }
                    Map<String, String> contractMap = new HashMap<>();
                    // The helper fills contractMap, which closedCallBack later reads as person id
                    // to contract number, and returns the allowed person ids. Both go into the
                    // page cache because the F7 dialog and its callback run in later events.
                    List<Long> personList = ContractModifyServiceHelper.getPersonFilterByOrg(contractMap, personFilter, this);
                    // The allowed person ids are cached under this page's id, and openPersonList
                    // reads them back to restrict the list filter.
                    this.getPageCache().put(this.getView().getPageId(), SerializationUtils.toJsonString(personList));
                    this.getPageCache().put("person_constract_cache", JSON.toJSONString(contractMap));
                    // The listener must be attached before click(), because the click fires
                    // beforeF7Select, which cancels the standard selector and opens the custom
                    // list.
                    basedataEdit.addBeforeF7SelectListener(this);
                    basedataEdit.click();
                }

                break;

            case KEY_BTN_EXPORT:
                //判断是否有数据
                int rows = this.getView().getModel().getEntryRowCount("entryentity");
                // An empty grid stops the export with a tip, so the export code below always has
                // at least one row.
                if (rows <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录暂无数据。", "ContractModBillPlugin_0", "hr-hlcs-formplugin", new Object[0]));
                    return;
                }
                exportEntryData();
                break;

            // Unsubmit shows the "bar_modify" button and keeps the form read-only until modify is
            // chosen.
            case "btnunsubmit":
                this.getView().setVisible(true, "bar_modify");
                this.getView().setStatus(OperationStatus.VIEW);
                break;
            default:
        }
    }

    /**
     * 导出数据
     */
    private void exportEntryData() {
        // Each row becomes a map that holds only the fields in EXPORT_FIELD_KEYS. Base data values
        // export their name, dates export as yyyy-MM-dd, and other values export as strings. For a
        // person, the number also goes under "number", so a person with number E001 and name X
        // gives number=E001 and person=X.
        List<String> exportFieldList = Arrays.asList(EXPORT_FIELD_KEYS);
        List<Map<String, Object>> exportDataList = new ArrayList<>();
        List<HRExportHeadObject> headDataList = getExcelHead(exportFieldList);

        //循环获取model中的数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            Map<String, Object> exportDataMap = new HashMap<>();
            for (IDataEntityProperty iDataEntityProperty : properties) {
                String fieldKey = iDataEntityProperty.getName();
                if (!exportFieldList.contains(fieldKey)) {
                    continue;
                }
                Object value = dynamicObject.get(fieldKey);
                if (value instanceof DynamicObject) {
                    // 人员同时导出员工编号
                    if (HRStringUtils.equals(fieldKey, "person")) {
                        exportDataMap.put("number", ((DynamicObject) value).getString("number"));
                    }
                    exportDataMap.put(fieldKey, ((DynamicObject) value).getString("name"));
                } else if (value instanceof Date && null != value) {
                    exportDataMap.put(fieldKey, HRDateTimeUtils.format((Date) value, "yyyy-MM-dd"));
                } else {
                    exportDataMap.put(fieldKey, dynamicObject.getString(fieldKey));
                }
            }
            exportDataList.add(exportDataMap);
        }

        // exportExcel reports success as a boolean, which chooses between the failure and success
        // messages.
        boolean isSuccess = ContractModifyUtil.exportExcel(this.getView(), exportDataList, headDataList, "exportData");
        if (!isSuccess) {
            this.getView().showMessage(ResManager.loadKDString("分录导出失败，请联系管理员。", "ContractModBillPlugin_1", "hr-hlcs-formplugin", new Object[0]));
        } else {
            this.getView().showMessage(ResManager.loadKDString("数据导出成功！", "ContractModBillPlugin_2", "hr-hlcs-formplugin", new Object[0]));
        }
    }

    /**
     * 获取导出表头信息
     *
     * @param exportFieldList 需要导出的字段列表
     * @return 返回组装的表头信息
     */
    private List<HRExportHeadObject> getExcelHead(List<String> exportFieldList) {
        // Column order follows the grid's own column indexes. "number" is placed at key 0, and
        // each exported field is keyed by its dataIndex position, then the map is sorted by key.
        // For example, person at 3 and company at 5 give the order number, person, company. Every
        // row has the same properties, so later rows only rewrite the same entries.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Map<Integer, HRExportHeadObject> excelHeadMap = new HashMap<>();
        EntryGrid entryGrid = this.getControl("entryentity");
        //唯一字段，员工编号
        HRExportHeadObject numberHeadObject = new HRExportHeadObject("number",
                ResManager.loadKDString("员工编号", "ContractModBillPlugin_3", "hr-hlcs-formplugin", new Object[0]));
        excelHeadMap.put(0, numberHeadObject);
        Map<String, Integer> dataIndex = entryGrid.getDataIndex();
        for (DynamicObject dynamicObject : entryEntity) {
            // 循环获取导字段信息
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty iDataEntityProperty : properties) {
                String fieldKey = iDataEntityProperty.getName();
                if (!exportFieldList.contains(fieldKey)) {
                    continue;
                }
                LocaleString displayName = iDataEntityProperty.getDisplayName();
                HRExportHeadObject exportHeadObject = new HRExportHeadObject(fieldKey, displayName + "");
                excelHeadMap.put(dataIndex.get(fieldKey), exportHeadObject);
            }
        }

        // 对map按key进行升序排序
        return ContractModifyUtil.sortMapByAsc(excelHeadMap);
    }

    /**
     * Only the "callBackId" confirmation refreshes the parent. sendFormAction pushes the parent's
     * update to the client before this form closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        //确认后刷新父视图并关闭当前界面
        String callbackId = e.getCallBackId();
        if (HRStringUtils.equals(KEY_CALLBACKID, callbackId)) {
            this.getView().getParentView().updateView();
            // 调用父视图刷新
            this.getView().sendFormAction(this.getView().getParentView());
            //关闭当前视图
            this.getView().close();
        }
    }

    /**
     * 设置修改单分录行的合同调整其他信息
     *
     * @param qFilters
     */
    private void setHeaderBill(QFilter[] qFilters) {
        // Header values come from the first matching single bill, while every match becomes a grid
        // row. The header field "changecause" is filled from the bill's "changereason", and
        // "changeremark" from "changedescription". The adjusted-field columns are resolved from
        // the first bill's id only. If nothing matches, the model is left unchanged.
        HRBaseServiceHelper modSinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        DynamicObject[] modifySinObjs = modSinBillHelper.loadDynamicObjectArray(qFilters);
        IDataModel model = this.getView().getModel();
        if (modifySinObjs.length > 0) {
            DynamicObject dynamicObject = modifySinObjs[0];
            model.setValue("org", dynamicObject.get("org"));
            model.setValue("billno", dynamicObject.get("billno"));
            model.setValue("batchno", dynamicObject.get("batchno"));
            model.setValue("changecause", dynamicObject.get("changereason"));
            model.setValue("changeremark", dynamicObject.get("changedescription"));
            model.setValue("applier", dynamicObject.get("applier"));
            QRCode qrCode = this.getView().getControl("qrcode");
            if (null != qrCode) {
                qrCode.setUrl(dynamicObject.getString("barcode"));
            }
            setEntryValue(modifySinObjs, 0, true);
            setModifyInfo(dynamicObject.getLong("id"), true);
        }
    }

    /**
     * 展示调整字段界面信息
     *
     * @param modifyFieldObj
     */
    private void showModifyPage(DynamicObject modifyFieldObj) {
        // Runs only after setModifyInfo has cached "visible_field". The child page is shown
        // read-only, then each field's "_img" control in the app-cached field list is hidden on
        // that child view, and sendFormAction sends the changes to the client.
        String cache = this.getPageCache().get("visible_field");
        if (!HRStringUtils.isEmpty(cache)) {
            this.getView().setVisible(true, new String[]{KEY_EDITPANEL});
            this.getView().setVisible(false, new String[]{KEY_PANELEDIT});
            List<String> visibleList = SerializationUtils.fromJsonString(cache, List.class);
            ContractModifyUtil.showFieldChangePage(this, this.getPageCache(), "hlcs_modifyfield", modifyFieldObj.getPkValue(), visibleList, OperationStatus.VIEW);
            // The child page id is read from the cache under this page's id plus "_modify".
            String modifyFieldPageId = this.getPageCache().get(this.getView().getPageId() + "_modify");
            IFormView modifyView = this.getView().getView(modifyFieldPageId);
            String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
            List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
            for (String modifyField : modifyFieldList) {
                modifyView.setVisible(false, modifyField + "_img");
            }

            this.getView().sendFormAction(modifyView);
        }
    }

    /**
     * 根据合同调整单据的ID，查看调整了哪些字段，只显示调整过的字段
     *
     * @param modSinBillId 合同调整单个单据ID
     */
    private void setModifyInfo(Long modSinBillId, Boolean isShowModifyPage) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");
        // The list of adjustable field names comes from the "hlcs" app cache, and the same names
        // are used as the select list of the query below.
        String modifyFieldStr = HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
        List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
        DynamicObject modifyFieldObj = helper.queryOne(String.join(",", modifyFieldList), new QFilter[]{new QFilter("modsinbill", "=", modSinBillId)});
        if (null != modifyFieldObj) {
            int count = this.getModel().getEntryRowCount("entryentity");
            Set<String> modifySet = new HashSet<>();
            // Every row gets the same values, because the one modify-field record is written into
            // each row's "<field>_modify" column.
            for (int i = 0; i < count; ++i) {
                for (String modifyField : modifyFieldList) {
                    Object value = modifyFieldObj.get(modifyField);
                    // A value is shown only if it is non-null and its string form is not exactly
                    // "0". For example, a Long 0 gives "0" and stays hidden, while "0.00" or false
                    // would still show.
                    if (null != value && !HRStringUtils.equals("0", value + "")) {
                        // 数据不为空且不为默认数值0的，才显示
                        this.getView().setVisible(true, modifyField + "_modify");
                        this.getModel().setValue(modifyField + "_modify", value, i);
                        modifySet.add(modifyField);
                    }
                }
            }
            // The set removes repeats across rows. These three cache entries are what
            // showModifyPage and modifyOperation read later. If no record is found, none of them
            // is written.
            this.getPageCache().put("visible_field", SerializationUtils.toJsonString(new ArrayList<>(modifySet)));
            // 缓存保存修改字段pkId
            this.getPageCache().put("modifyFieldValue", modifyFieldObj.getPkValue() + "");
            this.getPageCache().put(KEY_MODIFY_SINGLE, modSinBillId + "");
            if (isShowModifyPage) {
                showModifyPage(modifyFieldObj);
            }
        }
    }

    /**
     * 分录赋值函数
     *
     * @param dynamicObjects 分录行
     * @param startRow       插入的位置索引
     * @param isView         查看或者编辑
     */
    private void setEntryValue(DynamicObject[] dynamicObjects, int startRow, Boolean isView) {
        // ER file relations for all persons are fetched in one call before the loop, instead of
        // once per row. Each source object fills the row at startRow + i.
        IDataModel model = this.getView().getModel();
        Map<Long, Object> eRFileRelMap = getERFileRel(dynamicObjects);
        int len = dynamicObjects.length;
        for (int i = 0; i < len; ++i) {
            DynamicObject obj = dynamicObjects[i];

            // Rows are inserted at startRow + i, so startRow = 0 fills from the top and startRow = entry size
            // appends at the end.
            model.insertEntryRow("entryentity", i + startRow);
            DynamicObject personObj = obj.getDynamicObject("person");
            if (null != personObj) {
                Long personId = personObj.getLong("id");
                if (null != eRFileRelMap && !eRFileRelMap.isEmpty()) {
                    // Each map value is itself a map of org, admin org, group, dependency and file
                    // id/vid. A person with no entry leaves those cells unset.
                    Map<String, Object> orgMessage = (Map<String, Object>) eRFileRelMap.get(personId);
                    if (null != orgMessage) {
                        model.setValue("hrbu", orgMessage.get("org"), i + startRow);
                        model.setValue("affiliateadminorg", orgMessage.get("affiliateadminorg"), i + startRow);
                        model.setValue("empgroup", orgMessage.get("empgroup"), i + startRow);
                        model.setValue("dependency", orgMessage.get("dependency"), i + startRow);
                        model.setValue("dependencytype", orgMessage.get("dependencytype"), i + startRow);
                        model.setValue("ermanfileid", orgMessage.get("id"), i + startRow);
                        model.setValue("ermanfilevid", orgMessage.get("vid"), i + startRow);
                    }
                }
                model.setValue("person", personObj.getLong("id"), i + startRow);
                model.setValue("personheadimage", personObj.get("headsculpture"), i + startRow);
            }
            model.setValue("position", obj.get("position.id"), i + startRow);
            model.setValue("employee", obj.get("employee.id"), i + startRow);
            model.setValue("startdate", obj.get("startdate"), i + startRow);
            model.setValue("enddate", obj.get("enddate"), i + startRow);
            model.setValue("limittype", obj.get("limittype.id"), i + startRow);
            model.setValue("partya", obj.get("partya.id"), i + startRow);
            model.setValue("company", obj.get("company.id"), i + startRow);
            model.setValue("adminorg", obj.get("adminorg.id"), i + startRow);
            model.setValue("job", obj.get("job.id"), i + startRow);
            model.setValue("position", obj.get("position.id"), i + startRow);
            // In view mode the source is a single adjustment bill, so contract, change reason and
            // description come from its fields. In edit mode the source is the contract itself.
            if (isView) {
                model.setValue("contract", obj.get("contract.id"), i + startRow);
                model.setValue("changereason", obj.get("changereason.id"), i + startRow);
                model.setValue("changedescription", obj.getLocaleString("changedescription"), i + startRow);
                //查看时变更说明不能修改
                this.getView().setEnable(false, i + startRow, "changedescription");
            } else {
                model.setValue("contract", obj.getLong("id"), i + startRow);
            }
        }
    }


    /**
     * 根据人员获取档案的组织关联信息
     *
     * @param dynamicObjects
     * @return
     */
    private Map<Long, Object> getERFileRel(DynamicObject[] dynamicObjects) {
        // Person ids are collected from rows that have a person, in row order, and rows without a
        // person are skipped.
        List<Long> personIdList = new ArrayList<>();
        int len = dynamicObjects.length;
        for (int i = 0; i < len; ++i) {
            DynamicObject obj = dynamicObjects[i];
            DynamicObject personObj = obj.getDynamicObject("person");
            if (null != personObj) {
                personIdList.add(personObj.getLong("id"));
            }
        }
        return ERFileAndContractRelService.getInstance().getERFileRel(personIdList);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the two header change fields are mirrored to the grid. Any other property change
        // falls through to the default case.
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "changecause":
                setChangeEntry("changecause", "changereason");
                break;
            case "changeremark":
                setChangeEntry("changeremark", "changedescription");
                break;
            default:
        }
    }

    /**
     * 将变更原因，变更说明，同步到分录上
     *
     * @param fieldKey   头字段标识
     * @param entryField 分录字段标识
     */
    private void setChangeEntry(String fieldKey, String entryField) {
        // The current header value is copied into every existing row, overwriting what those rows
        // held.
        int count = this.getModel().getEntryRowCount("entryentity");
        Object change = this.getModel().getValue(fieldKey);
        for (int i = 0; i < count; ++i) {
            this.getModel().setValue(entryField, change, i);
        }
    }

    /**
     * 查询分录已经有的自然人
     *
     * @param plugIn
     * @return
     */
    private List<Long> getEntryPerson(AbstractFormPlugin plugIn) {
        // Rows without a person are skipped, so the list can be shorter than the row count.
        List<Long> personFilterList = new ArrayList<>();
        DynamicObjectCollection entry = plugIn.getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entry) {
            DynamicObject person = dynamicObject.getDynamicObject("person");
            if (null != person) {
                personFilterList.add(person.getLong("id"));
            }
        }
        return personFilterList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        Object returnData = e.getReturnData();
        String actionStr = e.getActionId();
        // Only the person list dialog's action id with non-null data is handled. A
        // ListSelectedRowCollection return is ignored, so only a list of maps goes further.
        if (null == returnData || !HRStringUtils.equals("hbss_depemptreelistf7", actionStr)) {
            return;
        }
        if (returnData instanceof ListSelectedRowCollection) {
            return;
        }
        List<Map<String, Object>> returnDataList = (List<Map<String, Object>>) returnData;
        Map<String, String> contractMap = JSON.parseObject(this.getPageCache().get("person_constract_cache"), Map.class);
        // 有可选合同且有选择结果时才处理
        if (null != contractMap && !contractMap.isEmpty() && !returnDataList.isEmpty()) {
            //只会选择一个人员

            String personId = returnDataList.get(0).get("person") + "";
            // Only the first selected person is checked for an existing adjustment record. A
            // non-empty message stops the whole selection.
            String errorMsg = ContractModifyUtil.isExistModifyRecorded(personId);
            if (!HRStringUtils.isEmpty(errorMsg)) {
                // 如果存在一个问题，就提示离开，不再走后面校验
                this.getView().showErrorNotification(errorMsg);
                return;
            }

            // Each selected person id is mapped to its contract number from the cached map before
            // the contracts are loaded.
            List<String> numberList = new ArrayList<>(contractMap.size());
            for (Map<String, Object> map : returnDataList) {
                String person = map.get("person") + "";
                numberList.add(contractMap.get(person));
            }
            DynamicObject[] dynamicObjects = DueContractServiceHelper.getContractByNumberList(numberList);
            // Passing the current row count as startRow appends the new contracts after the
            // existing rows.
            DynamicObjectCollection listDys = this.getModel().getEntryEntity("entryentity");
            // 各种合同的信息到分录行
            setEntryValue(dynamicObjects, listDys.size(), false);
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String opKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // With no operation result, only the edit buttons are reset from the model's audit status.
        if (null == operationResult) {
            ContractModifyUtil.setVisibleButtonEdit(this, (String) this.getModel().getValue("auditstatus"));
            return;
        }
        // 走正常逻辑
        if (operationResult.isSuccess()) {
            //其他界面操作成功后，放开查看界面，隐藏编辑界面
            switch (opKey) {
                case "save":
                    operationSaveOrSubmit(e);
                    break;
                case "submit":
                    operationSaveOrSubmit(e);
                    //显示界面可以批量提交
                    ContractModifyUtil.setVisibleButtonBatchView(this, (String) this.getModel().getValue("auditstatus"), (String) this.getModel().getValue("contractStatus"));
                    break;
                case "unsubmit":
                    //撤销后提交还是可以修改
                    ContractModifyUtil.setVisibleButtonEdit(this, (String) this.getModel().getValue("auditstatus"));
                    // Single bills tied to the successful ids get audit status "A" after unsubmit.
                    // The invalid case below sets "F".
                    updateAuditstatusAfterOperation(e, "A");
                    this.getView().setStatus(OperationStatus.VIEW);
                    break;
                case "save_effect":
                    operationSaveOrSubmit(e);
                    ContractModifyUtil.setVisibleButtonEdit(this, (String) this.getModel().getValue("auditstatus"));
                    break;
                case "bar_modify":
                    modifyOperation();
                    break;
                case "invalid":
                    updateAuditstatusAfterOperation(e, "F");
                    break;
                default:
            }
            // 员工明细行为空时，按批量号重新加载单据
            int count = this.getModel().getEntryRowCount("entryentity");
            String batchNo = (String) this.getView().getModel().getValue("batchno");
            if (count <= 0 && !HRStringUtils.isEmpty(batchNo)) {
                setHeaderBill(new QFilter[]{new QFilter("batchno", "=", batchNo)});
            }

        }
    }

    /**
     * 更新操作后的单据的审核状态
     *
     * @param e      操作后参数
     * @param status 新状态
     */
    private void updateAuditstatusAfterOperation(AfterDoOperationEventArgs e, String status) {
        // Finds the single bills whose contractmodbill is among the successful ids, reads only id
        // and auditstatus, sets the new status on each, and writes them back in one update.
        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        HRBaseServiceHelper modSinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");

        QFilter idFilter = new QFilter("contractmodbill", "in", successPkIds);
        DynamicObject[] contractModifyBills = modSinBillHelper.query("id,auditstatus", new QFilter[]{idFilter});
        for (DynamicObject dco : contractModifyBills) {
            dco.set("auditstatus", status);
        }
        modSinBillHelper.update(contractModifyBills);
    }

    /**
     * 修改操作后切换为编辑界面
     */
    private void modifyOperation() {
        // Switches to the edit panels and locks "org". Button visibility uses the audit status
        // from the show parameters, not the model.
        this.getView().setVisible(true, KEY_EDITPANEL, KEY_PANELEDIT);
        this.getView().setVisible(true, "headpaneledit");
        this.getView().setVisible(false, "headpanelview");
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setEnable(false, "org");
        ContractModifyUtil.setVisibleButtonEdit(this, this.getView().getFormShowParameter().getCustomParam("auditstatus"));
        //从页面缓存获取修改字段信息和修改单据ID
        String cache = this.getPageCache().get("visible_field");
        if (!HRStringUtils.isEmpty(cache)) {
            List<String> visibleList = SerializationUtils.fromJsonString(cache, List.class);
            Object modifyPkId = this.getPageCache().get("modifyFieldValue");
            // The modify-field child page is reopened with a null status instead of VIEW. Then
            // setModifyInfo runs again without reopening it, to refill the "_modify" columns and
            // cache entries.
            ContractModifyUtil.showFieldChangePage(this, this.getPageCache(), "hlcs_modifyfield", modifyPkId, visibleList, null);
            String modSibBillIdStr = this.getPageCache().get(KEY_MODIFY_SINGLE);
            if (!HRStringUtils.isEmpty(modSibBillIdStr)) {
                setModifyInfo(Long.parseLong(modSibBillIdStr), false);
            }
        }
    }

    private void operationSaveOrSubmit(AfterDoOperationEventArgs e) {
        //保存或者提交后，显示查看界面，隐藏编辑界面
        this.getView().setStatus(OperationStatus.VIEW);
        this.getView().setVisible(false, "headpaneledit", KEY_EDITPANEL);
        this.getView().setVisible(true, "headpanelview", "rightmainpanel");
        // 根据操作成功的单据ID，查询单个调整单据
        HRBaseServiceHelper modSinBillHelper = new HRBaseServiceHelper("hlcs_contractmodsinbill");
        // Even when several ids succeeded, only one single bill is taken to resolve the adjusted
        // fields.
        DynamicObject modifySinObj = modSinBillHelper.queryOne("id", new QFilter[]{new QFilter("contractmodbill", "in", e.getOperationResult().getSuccessPkIds())});
        setModifyInfo((Long) modifySinObj.getPkValue(), true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The standard F7 is always cancelled. The custom list opens only when an org is set,
        // otherwise an error asks for one first.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        e.setCancel(true);
        IDataModel dataModel = this.getModel();
        DynamicObject org = (DynamicObject) dataModel.getValue("org");
        if (org != null) {
            openPersonList(showParameter, org);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择人事业务单元", "ContractModBillPlugin_4", "hr-hlcs-formplugin", new Object[0]));
        }

    }

    /**
     * 打开自然人列表
     *
     * @param listShowParameter
     * @param org
     */
    private void openPersonList(ListShowParameter listShowParameter, DynamicObject org) {
        Long orgId = org.getLong("id");
        // A new parameter object replaces the one passed in. Because the later
        // setMultiSelect(false) call wins, the modal 900x600 list allows one selection.
        listShowParameter = new ListShowParameter();
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId("hers_ermanfilef7list");
        listShowParameter.setFormId("hers_erfiletreelistf7");
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("900px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(false);
        // This action id must match the one checked in closedCallBack, or the selection would be
        // ignored there.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "hbss_depemptreelistf7")
        );

        // Persons are limited to a primary position relation, status "1", and an org that is the
        // chosen org or one of its child admin orgs. When the cache holds the allowed ids, they
        // narrow the list further.
        QFilter qFilter = new QFilter("hers_empposorgrel.isprimary", "=", 1);
        qFilter.and((new QFilter("status", "=", "1")));
        List<Long> queryAdminOrgList = HREntityTreeNodeServiceHelper.queryAdminOrgChildrenNodes(orgId);
        queryAdminOrgList.add(orgId);
        qFilter.and("org", "in", queryAdminOrgList);
        String personStr = this.getPageCache().get(this.getView().getPageId());
        if (!HRStringUtils.isEmpty(personStr)) {
            List<String> personList = SerializationUtils.fromJsonString(personStr, List.class);
            qFilter.and(new QFilter("person.id", "in", personList));
        }
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(listShowParameter);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String opKey = formOperate.getOperateKey();
        // Save, submit and save_effect are checked only when the form was opened with a non-null,
        // non-view status. A non-empty validation message shows an error and cancels the
        // operation.
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey) || HRStringUtils.equals("save_effect", opKey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (null != status && status != OperationStatus.VIEW) {
                String msg = ContractModifyUtil.validatorModifyPage(this, this.getPageCache());
                if (!HRStringUtils.isEmpty(msg)) {
                    this.getView().showErrorNotification(msg);
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 查看状态关闭时不检查数据变更
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        OperationStatus status = showParameter.getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            e.setCheckDataChange(false);
        }
    }
}
