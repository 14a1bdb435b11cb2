/*
 * Drives a single contract change bill form. On load it opens in view mode when a task passes a
 * business key or a bill number is given, and in edit mode otherwise, where it can be prefilled
 * from a contract chosen in a list; panels, head values and buttons are set to match.
 * setFieldValue copies contract or bill values into the model, while setModifyInfo renders before
 * and after labels for each changeable field named in the app cache and records the changed fields
 * in the page cache. The person F7 lookup stores a person-to-contract-number map in the page
 * cache, which propertyChanged and closedCallBack read later to load the contract. Before save,
 * submit and save_effect it checks the person, pending change records, transactions, the embedded
 * change page and the start date; after them it saves the modify-field record and switches the
 * form to view mode.
 */
package kd.hr.hlcs.formplugin.web.modify;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hlcs.business.modify.util.ContractModifyUtil;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.ContractModifyServiceHelper;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * Implements BeforeF7SelectListener so that registerListener can attach this plugin to the person
 * field; beforeF7Select then runs for each F7 lookup on that field.
 */
public class ContractModSinBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(ContractModSinBillPlugin.class);

    private final static String KEY_VIEWPANEL = "viewpanel";
    private final static String KEY_EDITPANEL = "editpanel";
    private final static String PANEL_CONTRACTINFO = "panelcontractinfo";
    private final static String KEY_CALLBACKID = "callBackId";
    private final static String KEY_PERSON = "person";
    private final static String KEY_CONTRACT = "contract";
    /**
     * Page cache key for the JSON map from person id to contract number. beforeF7Select writes it,
     * and propertyChanged and closedCallBack read it, so the key must stay identical in all three
     * places.
     */
    private final static String PERSON_CONSTRACT_CACHE = "person_constarct";
    /**
     * Date pattern for every Date value written onto a before or after label, and for unchanged
     * after labels.
     */
    private static final String KEY_FORMAT = "yyyy-MM-dd";
    private final static String KEY_EDIT = "edit";
    private final static String PERINFO_AP = "perinfoap";// 基本信息
    private final static String PANEL_PERSON_INFO = "panelpersoninfo";// 人员信息
    private final static String PANEL_CONTRACT_BASE = "panelcontractbase";// 合同信息
    private final static String PANEL_CONTRACT = "panelcontract";// 合同信息
    /**
     * Shared helper bound to the hlcs_contractmodsinbill entity; setHeaderBill loads the bills it
     * displays through it.
     */
    private static final HRBaseServiceHelper CONTRACT_MODIFYSINBILL_HELP =
        new HRBaseServiceHelper("hlcs_contractmodsinbill");
    private static final String RIGHTMAIN_PANEL = "rightmainpanel";// 右侧面板KEY

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl returns null when the layout has no person control, so the listener is
        // attached only when the field exists.
        BasedataEdit personEdit = getView().getControl(KEY_PERSON);
        if (personEdit != null) {
            personEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // The embedded basic info panel starts hidden; showBaseInfoPage shows it again only in the
        // modes where a person can be known.
        getView().setVisible(false, new String[] {PERINFO_AP});
        setVisibleField();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New bills take the same path as loaded bills, so mode selection in setVisibleField is
        // identical for both.
        getView().setVisible(false, new String[] {PERINFO_AP});
        setVisibleField();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data binding, so it reads the org and barcode values already placed in the
        // model by the load or create handlers.
        setHeadValue();
    }

    /**
     * 设置单据头部编辑和展示信息
     */
    private void setHeadValue() {
        // 设置头部编辑信息
        ContractModifyUtil.setHeadPageEditValue(this);
        // 设置单据头展示模式信息
        DynamicObject orgObj = (DynamicObject)this.getView().getModel().getValue("org");
        // A missing org passes null as the name instead of failing on getString.
        ContractModifyUtil.setHeadPageViewValue(this, orgObj == null ? null : orgObj.getString("name"));
        // 设置二维码
        QRCode qrCode = this.getView().getControl("qrcode");
        if (null != qrCode) {
            // The QR code shows the bill's barcode value; for a new bill this is the number
            // generated in setVisibleField.
            qrCode.setUrl((String)this.getView().getModel().getValue("barcode"));
        }
    }

    private void setVisibleField() {
        // 设置字段的可见性
        String billNo = getView().getFormShowParameter().getCustomParam("billno");
        String listSource = getView().getFormShowParameter().getCustomParam("list");
        // 任务待办跳转进来的时候
        String bizKey = getView().getFormShowParameter().getCustomParam("businessKey");
        // Opened from a task: the business key is used as the single bill id to load.
        if (!HRStringUtils.isEmpty(bizKey)) {
            getView().setVisible(false, new String[]{"headpaneledit", KEY_EDITPANEL, "titlepanelflex", PANEL_CONTRACT});
            getView().setVisible(true, new String[]{"headpanelview", KEY_VIEWPANEL, PANEL_CONTRACTINFO});
            // setHeaderBill fills the model first because showBaseInfoPage reads the employee and
            // person ids from it.
            setHeaderBill(Collections.singletonList(bizKey));
            showBaseInfoPage();
        } else if (!HRStringUtils.isEmpty(billNo)) {
            String auditStatus = getView().getFormShowParameter().getCustomParam("auditstatus");
            String contractStatus = getView().getFormShowParameter().getCustomParam("contractStatus");
            ContractModifyUtil.setVisibleButtonSingleView(this, auditStatus, contractStatus);// 设置按钮的可见性
            getView().setVisible(false, new String[] {"headpaneledit", PANEL_CONTRACT});
            getView().setVisible(true, new String[] {"headpanelview", PANEL_CONTRACTINFO});
            getView().setVisible(true, new String[] {KEY_VIEWPANEL});
            getView().setVisible(false, new String[] {KEY_EDITPANEL});
            // Here the params custom parameter carries bill ids; in the list branch below the same
            // key carries contract ids.
            List<Object> billIdList = getView().getFormShowParameter().getCustomParam("params");
            setHeaderBill(billIdList);
            // 设置员工信息
            showBaseInfoPage();
        } else {
            // 设置按钮的可见性
            ContractModifyUtil.setVisibleButtonEdit(this,
                getView().getFormShowParameter().getCustomParam("auditstatus"));
            getModel().setValue("contractstatus", "0");// 变更人事合同状态未初始化
            // Each new bill gets a freshly generated number, built from the current date and a
            // fixed prefix, stored as its barcode.
            String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "ULC");
            getModel().setValue("barcode", barCode);// 设置编码
            DynamicObject orgObj = (DynamicObject)this.getModel().getValue("org");
            // The applier defaults to the id of the current user.
            getModel().setValue("applier", RequestContext.get().getUserId());
            // Opened from the contract list: the person field is locked and the bill is filled
            // from the selected contracts.
            if (HRStringUtils.equals("list", listSource)) {
                getView().setEnable(false, KEY_PERSON);
                List<Long> contractIdList = getView().getFormShowParameter().getCustomParam("params");
                if (null != contractIdList && !contractIdList.isEmpty()) {
                    // Only the first selected id becomes the contract field; for example params
                    // [101, 102] sets contract 101 and passes both ids to the lookup, whose first
                    // result setFieldValue copies.
                    getView().getModel().setValue(KEY_CONTRACT, contractIdList.get(0));
                    setFieldValue(DueContractServiceHelper.getContractByIdList(contractIdList), false, null);
                }
                showBaseInfoPage();
            }
            getView().setVisible(false, new String[] {KEY_VIEWPANEL});
            getView().setVisible(true, new String[] {KEY_EDITPANEL});
            getView().setVisible(true, new String[] {"headpaneledit", PANEL_CONTRACT});
            getView().setVisible(false, new String[] {"headpanelview", PANEL_CONTRACTINFO});
        }
        // 设置工作性质
        DynamicObject contractObj = (DynamicObject)getView().getModel().getValue(KEY_CONTRACT);
        if (null != contractObj) {
            getView().getModel().setValue("isfulltime", contractObj.get("isfulltime"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callbackId = e.getCallBackId();
        // Only the confirmation raised with callBackId reaches this branch; the parent view is
        // refreshed and told about the change before this form closes.
        if (HRStringUtils.equals(KEY_CALLBACKID, callbackId)) {
            this.getView().getParentView().updateView();
            getView().sendFormAction(getView().getParentView());
            this.getView().close();
        }
    }

    private void setHeaderBill(List<Object> billIdList) {
        // Loads the bills by id and fills the head from the first one only; an empty result leaves
        // the model untouched.
        DynamicObject[] modifySinObjs =
            CONTRACT_MODIFYSINBILL_HELP.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", billIdList)});
        if (modifySinObjs.length > 0) {
            DynamicObject modifySinObj = modifySinObjs[0];
            getView().getModel().setValue("org", modifySinObj.get("org"));
            getView().getModel().setValue("billno", modifySinObj.get("billno"));
            getView().getModel().setValue("batchno", modifySinObj.get("batchno"));
            getView().getModel().setValue("contractmodbill", modifySinObj.get("contractmodbill.id"));
            getView().getModel().setValue("applier", modifySinObj.get("applier"));
            // 设置二维码
            QRCode qrCode = this.getView().getControl("qrcode");
            if (null != qrCode) {
                qrCode.setUrl(modifySinObj.getString("barcode"));
            }
            // The contract is set before setModifyInfo and setFieldValue so that both later steps
            // work against the bill's own contract.
            getView().getModel().setValue(KEY_CONTRACT, modifySinObj.get(KEY_CONTRACT));
            // A non-null change record makes setFieldValue skip every changeable field when
            // copying the bill, so those fields keep the values set here and by setModifyInfo.
            DynamicObject modifyAfter = setModifyInfo(billIdList, modifySinObj);
            setFieldValue(modifySinObjs, true, modifyAfter);
        }
    }

    private void setERFileRel(Long personId, IDataModel model) {
        // Looks up relation data for one person and copies org, hrbu and file fields into the
        // model; when nothing is returned for that person, the model is left unchanged.
        List<Long> idList = new ArrayList<>();
        idList.add(personId);
        Map<Long, Object> erFileRelMap = ERFileAndContractRelService.getInstance().getERFileRel(idList);
        Map<String, Object> relMessage = (Map<String, Object>)erFileRelMap.get(personId);
        if (null != relMessage) {
            model.setValue("hrbu", relMessage.get("org"));
            model.setValue("org", relMessage.get("org"));
            // Org follows the person's relation data and is locked so it cannot be changed away
            // from the value also written to hrbu.
            this.getView().setEnable(false, "org");
            model.setValue("affiliateadminorg", relMessage.get("affiliateadminorg"));
            model.setValue("empgroup", relMessage.get("empgroup"));
            model.setValue("dependency", relMessage.get("dependency"));
            model.setValue("dependencytype", relMessage.get("dependencytype"));
            model.setValue("ermanfileid", relMessage.get("id"));
            model.setValue("ermanfilevid", relMessage.get("vid"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 屏蔽关闭时单据数据的校验
        // 点关闭，提示单据已更改。是否保存修改？
        e.setCheckDataChange(false);
    }

    /**
     * 设置变更相关信息
     *
     * @param modsinbillPkList 变更单主键
     * @param contractObj 合同信息
     * @return 将获取到的变更记录返回用于后面生效是的改变原始数据
     */
    private DynamicObject setModifyInfo(List<Object> modsinbillPkList, DynamicObject contractObj) {
        // The changeable field names come as a JSON list from the app cache; the same list is used
        // as the query's select fields and as label key prefixes, so ["startdate"] selects
        // startdate and targets startdate_before and startdate_after.
        String modifyFieldStr =
            HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
        List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_modifyfield");
        // Only change records linked through modsinbill to the given bill ids are read.
        DynamicObject[] modifyObjects = helper.query(String.join(",", modifyFieldList),
            new QFilter[] {new QFilter("modsinbill", "in", modsinbillPkList)});
        if (contractObj != null) {
            // Before labels are filled from the object passed in, which is the loaded bill or the
            // current entity depending on the caller.
            setModifyFieldLabel(contractObj, "_before", modifyFieldList);
        }
        // Only the first change record drives after labels, visibility, unchanged fields and
        // _modify values; with no record, after labels keep their current text and null is
        // returned.
        if (modifyObjects.length > 0) {
            DynamicObject modifyObject = modifyObjects[0];
            setModifyFieldLabel(modifyObject, "_after", modifyFieldList);
            // setModifyFieldLabelVisible and setModifyValue write the same two page cache entries
            // using the same null or "0" test, so their relative order does not change what is
            // cached.
            setModifyFieldLabelVisible(modifyObject, modifyFieldList);
            // Fills after labels of fields that were not changed with the before value, so both
            // columns read the same.
            setNotModifyField(modifyObject, modifyFieldList, contractObj);
            setModifyValue(modifyObject, modifyFieldList);
            return modifyObject;
        }
        return null;
    }

    /***
     * @description:设置没有变更的字段
     */
    private void setNotModifyField(DynamicObject modifyObject, List<String> modifyFieldList,
        DynamicObject contractObj) {
        // Both objects are required; if either is null no label is touched.
        if (null == contractObj || null == modifyObject) {
            return;
        }
        IFormView formView = getView();
        // One LabelAp is reused; each iteration sets key, color and name again before building the
        // control metadata, so a label never keeps a previous field's text.
        LabelAp labelAp = new LabelAp();
        for (String modifyField : modifyFieldList) {
            Object modifyObj = modifyObject.get(modifyField);
            String key = modifyField + "_after";
            Label label = formView.getControl(key);
            // Only fields that are null in the change record and have an _after label are
            // rewritten; a value of "0" is not null and is skipped here even though it hides the
            // panel elsewhere.
            if (null == modifyObj && null != label) {
                labelAp.setForeColor("#000000");
                labelAp.setKey(key);
                Object objBefore = contractObj.get(modifyField);
                // Before values that are neither Date nor DynamicObject leave the text empty, so
                // for example a plain string before value produces a blank after label.
                String text = "";
                if (objBefore instanceof Date) {
                    text = HRDateTimeUtils.format((Date)objBefore, KEY_FORMAT);
                }
                if (objBefore instanceof DynamicObject) {
                    text = ((DynamicObject)objBefore).getString("name");
                }
                labelAp.setName(new LocaleString(text));
                // Replacing the control metadata pushes the new text and black color to the
                // rendered label.
                formView.updateControlMetadata(key, labelAp.createControl());
            }
        }
    }

    /**
     * 设置有变更的字段控件可见性
     *
     * @param modifyObj 字段变更数据
     * @param modifyFieldList 全部字段
     */
    private void setModifyFieldLabelVisible(DynamicObject modifyObj, List<String> modifyFieldList) {
        IFormView formView = getView();
        // Each field's panel pair is shown only when the change record holds a value other than
        // null or "0"; a startdate value shows panel_startdate_before and panel_startdate_after,
        // while an integer 0 becomes "0" and hides them.
        List<String> modifyList = new ArrayList<>(modifyFieldList.size());
        for (String modifyField : modifyFieldList) {
            Object obj = modifyObj.get(modifyField);
            if (null == obj || HRStringUtils.equals("0", obj + "")) {
                formView.setVisible(false, "panel_" + modifyField + "_before", "panel_" + modifyField + "_after");
            } else {
                formView.setVisible(true, "panel_" + modifyField + "_before", "panel_" + modifyField + "_after");
                modifyList.add(modifyField);
            }
        }
        // The shown field names and the change record's primary key are cached as JSON;
        // modifyOperation reads both to reopen the change page.
        getPageCache().put("visible_field", SerializationUtils.toJsonString(modifyList));
        getPageCache().put("modifyFieldValue", SerializationUtils.toJsonString(modifyObj.getPkValue()));
    }

    /**
     * 设置控件标签
     *
     * @param dynamicObject dynamicObject
     * @param suffix 后缀，用于修改取值区别
     */
    private void setModifyFieldLabel(DynamicObject dynamicObject, String suffix, List<String> modifyFieldList) {
        IFormView formView = getView();
        // Uses the same null or "0" filter as the visibility step; a field whose label control
        // does not exist on the form is skipped.
        for (String modifyField : modifyFieldList) {
            Object obj = dynamicObject.get(modifyField);
            if (null != obj && !HRStringUtils.equals("0", obj + "")) {
                Label label = formView.getControl(modifyField + suffix);
                if (null == label) {
                    continue;
                }
                // Basedata values show their name, dates use the yyyy-MM-dd pattern and anything
                // else its string form, so Boolean true shows as "true".
                if (obj instanceof DynamicObject) {
                    String name = ((DynamicObject)obj).getString("name");
                    label.setText(name);
                } else if (obj instanceof Date) {
                    Date date = (Date)obj;
                    if (null != date) {
                        label.setText(HRDateTimeUtils.format(date, KEY_FORMAT));
                    }
                } else {
                    label.setText(obj + "");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only person changes are handled; every other property falls through the empty default
        // case.
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case KEY_PERSON:
                DynamicObject person = (DynamicObject)getModel().getValue(KEY_PERSON);

                // Clearing the person hides the info panel and empties the person, contract base
                // and contract panels, then stops.
                if (null == person) {
                    getView().setVisible(false, PERINFO_AP);
                    // 清空面板字段
                    clearFieldValue(PANEL_PERSON_INFO);
                    clearFieldValue(PANEL_CONTRACT_BASE);
                    clearFieldValue(PANEL_CONTRACT);
                    return;
                }
                String personId = person.getString("id");
                // 校验人员的信息
                String errorMsg = ContractModifyUtil.isExistModifyRecorded(personId);
                if (!HRStringUtils.isEmpty(errorMsg)) {
                    getView().showErrorNotification(errorMsg);
                    return;
                }
                // The map is the one beforeF7Select cached for this page; when it is missing or
                // empty, picking a person loads nothing.
                Map<String, String> contractMap =
                    JSON.parseObject(getPageCache().get(PERSON_CONSTRACT_CACHE), Map.class);
                if (null != contractMap && !contractMap.isEmpty()) {
                    List<String> numberList = new ArrayList<>();
                    // The person id is mapped to one contract number, and the first contract found
                    // sets both the contract and isfulltime fields.
                    numberList.add(contractMap.get(personId));
                    DynamicObject[] dynamicObjects = DueContractServiceHelper.getContractByNumberList(numberList);
                    if (dynamicObjects.length > 0) {
                        getView().getModel().setValue(KEY_CONTRACT, dynamicObjects[0].getPkValue());
                        getView().getModel().setValue("isfulltime", dynamicObjects[0].get("isfulltime"));
                    }
                    // 设置合同的到期时间等相关信息
                    setFieldValue(dynamicObjects, false, null);
                    // 设置员工信息
                    showBaseInfoPage();
                }
                break;
            default:
        }
    }

    /**
     * 清空字段
     */
    private void clearFieldValue(String containerKey) {
        // Walks the container's direct items and one level of nested containers, setting each
        // field to null; deeper nesting is not visited.
        Container container = getView().getControl(containerKey);
        IDataModel model = getView().getModel();
        if (null != container) {
            for (Control control : container.getItems()) {
                if (control instanceof FieldEdit) {
                    FieldEdit fieldEdit = (FieldEdit)control;
                    model.setValue(fieldEdit.getKey(), null);
                }
                if (control instanceof Container) {
                    Container childContainer = (Container)control;
                    for (Control childControl : childContainer.getItems()) {
                        // Inside nested containers, BasedataPropEdit controls are left as they
                        // are; at the top level every FieldEdit is cleared.
                        if (childControl instanceof BasedataPropEdit) {
                            continue;
                        }
                        if (childControl instanceof FieldEdit) {
                            FieldEdit fieldEdit = (FieldEdit)childControl;
                            model.setValue(fieldEdit.getKey(), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置字段值, 将合同的值放入变更人事合同数据模型中
     *
     * @param dynamicObjects 合同信息
     * @param isView 是否是查看模式,如果是查看模式需要设置变更原因等值
     * @param modifyAfter 如果是查看模式的时候，修改后的值
     */
    private void setFieldValue(DynamicObject[] dynamicObjects, Boolean isView, DynamicObject modifyAfter) {
        // Copies each property of this form's entity type from the first given object into the
        // model; an empty or null array leaves the model unchanged.
        IDataModel model = getModel();
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            DynamicObject obj = dynamicObjects[0];
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            String modifyFieldStr =
                HRAppCache.get("hlcs").get("hlcs_modifyfieldinitModifyPageCache", String.class);
            List<String> modifyFieldList = SerializationUtils.fromJsonString(modifyFieldStr, List.class);
            for (IDataEntityProperty property : properties) {
                // 如果该值，modifyfield 对应的字段值为null 或者 0 的时候，设置该值
                // 1 校验字段是否是修改的字段
                // 2 校验是否是表头字段
                String fieldKey = property.getName();
                // get throws for a property the source object does not have; such properties are
                // logged and skipped, which lets the same loop copy from either a contract or a
                // bill.
                try {
                    obj.get(fieldKey);
                } catch (Exception e) {
                    LOG.error("kd.hr.hlcs.formplugin.web.modify.ContractModSinBillPlugin.setFieldValue(..) error", e);
                    continue;
                }
                // Identity, org, audit date and creator or modifier stamps are never copied; with
                // a change record given, changeable fields are skipped as well, so a bill's
                // startdate is not copied when startdate is in the list.
                if ((null == modifyAfter || !modifyFieldList.contains(fieldKey)) && !"id".equals(fieldKey)
                    && !"org".equals(fieldKey) && !"createtime".equals(fieldKey) && !"modifytime".equals(fieldKey)
                    && !"modifier".equals(fieldKey) && !"creator".equals(fieldKey) && !"auditdate".equals(fieldKey)) {
                    // Basedata values are written by id rather than as whole objects.
                    if (obj.get(fieldKey) instanceof DynamicObject) {
                        model.setValue(fieldKey, obj.getDynamicObject(fieldKey).getLong("id"));
                    } else {
                        model.setValue(fieldKey, obj.get(fieldKey));
                    }
                }
            }
            // The relation lookup runs after the copy, so org, hrbu and the file fields end up
            // taken from the person's relation data, not from the source object.
            DynamicObject person = obj.getDynamicObject(KEY_PERSON);
            if (!ObjectUtils.isEmpty(person)) {
                this.setERFileRel(person.getLong("id"), this.getModel());
            }
            // In view mode barcode, change reason and the multilingual change description are set
            // again from the source, the description read as a LocaleString.
            if (isView) {
                model.setValue("barcode", obj.get("barcode"));
                model.setValue("changereason", obj.get("changereason"));
                model.setValue("changedescription", obj.getLocaleString("changedescription"));
            }
        }
    }

    /**
     * 设置变更
     *
     * @param modifyAfter 变更之后字段
     * @param modifyFieldList 所有字段
     */
    private void setModifyValue(DynamicObject modifyAfter, List<String> modifyFieldList) {
        // Writes each changed value into the model's field name plus _modify, so startdate goes to
        // startdate_modify, which beforeDoOperation reads for save_effect; a null record does
        // nothing.
        if (null != modifyAfter) {
            List<String> modifyList = new ArrayList<>();
            IDataModel model = getModel();
            for (String modifyField : modifyFieldList) {
                Object value = modifyAfter.get(modifyField);
                if (null != value && !HRStringUtils.equals("0", value + "")) {
                    modifyList.add(modifyField);
                    model.setValue(modifyField + "_modify", value);
                }
            }
            // The cached list and primary key match the ones written by setModifyFieldLabelVisible
            // for the same record.
            getPageCache().put("visible_field", SerializationUtils.toJsonString(modifyList));
            getPageCache().put("modifyFieldValue", SerializationUtils.toJsonString(modifyAfter.getPkValue()));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // For the person F7 only: computes the allowed person ids and, as a side effect, fills
        // contractMap with person id to contract number.
        String key = event.getProperty().getName();
        if (HRStringUtils.equals(KEY_PERSON, key)) {
            Map<String, String> contractMap = new HashMap<>();
            List<Long> personList = ContractModifyServiceHelper.getPersonFilterByOrg(contractMap, null, this);
            // The allowed person ids are stored as JSON under the entity id in an HRPageCache
            // keyed by this page id.
            HRPageCache pageCache = new HRPageCache(getView().getPageId());
            pageCache.put(getView().getEntityId(), SerializationUtils.toJsonString(personList));
            // 设置缓存用于之后的取值
            getPageCache().put(PERSON_CONSTRACT_CACHE, SerializationUtils.toJsonString(contractMap));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionStr = closedCallBackEvent.getActionId();
        // Only the callback with action id hbss_depemptreelistf7 and non-null data is handled; a
        // ListSelectedRowCollection return is ignored and any other is treated as a list of row
        // maps.
        if (null != returnData && HRStringUtils.equals("hbss_depemptreelistf7", actionStr)) {
            if (returnData instanceof ListSelectedRowCollection) {
                return;
            }
            List<Map<String, Object>> returnDataList = (List<Map<String, Object>>)returnData;
            Map<String, String> contractMap = SerializationUtils
                .fromJsonString(getPageCache().get(PERSON_CONSTRACT_CACHE), Map.class);
            if (null != contractMap && !contractMap.isEmpty()) {
                List<String> numberList = new ArrayList<>(returnDataList.size());
                // Each returned row's person value is turned into a contract number; the first
                // contract found becomes the contract field and is also the one setFieldValue
                // copies.
                for (Map<String, Object> map : returnDataList) {
                    String person = (String)map.get(KEY_PERSON);
                    numberList.add(contractMap.get(person));
                }
                DynamicObject[] dynamicObjects = DueContractServiceHelper.getContractByNumberList(numberList);
                if (dynamicObjects.length > 0) {
                    getView().getModel().setValue(KEY_CONTRACT, dynamicObjects[0].getPkValue());
                }
                setFieldValue(dynamicObjects, false, null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Nothing below runs unless an operation result exists and reports success.
        if (null != operationResult && operationResult.isSuccess()) {
            if (opKey.equals("save") || opKey.equals("submit")) {
                // The change record comes from the embedded change page or, failing that, from
                // storage, and is saved on its own; a failed save throws, so the panels are not
                // switched.
                DynamicObject modifyFieldObj = getModifyFieldByView(operationResult);
                if (null != modifyFieldObj) {
                    Boolean isSuccessSave = ContractModifyUtil.saveModifyField(new DynamicObject[] {modifyFieldObj});
                    if (!isSuccessSave) {
                        throw new KDBizException(ResManager.loadKDString("保存变更字段失败！",
                            "ContractModSinBillPlugin_0", "hr-hlcs-formplugin", new Object[0]));
                    }
                }
                // Switches to view mode and rebuilds the before and after labels from the ids just
                // saved.
                operationSaveOrSubmit(e);
                ContractModifyUtil.setVisibleButtonSingleView(this, (String)getModel().getValue("auditstatus"),
                    (String)getModel().getValue("contractStatus"));
            } else if (opKey.equals("unsubmit")) {
                // Unsubmit sets billstatus to "A", restores edit buttons and keeps the form in
                // view status.
                getModel().setValue("billstatus", "A");
                ContractModifyUtil.setVisibleButtonEdit(this, (String)getModel().getValue("auditstatus"));
                getView().setStatus(OperationStatus.VIEW);
            }
            // 生效操作
            else if (opKey.equals("save_effect")) {
                DynamicObject modifyFieldObj = getModifyFieldByView(operationResult);
                if (null != modifyFieldObj) {
                    DynamicObject thisEntity = this.getModel().getDataEntity();
                    // Effect is applied with both the bill and its change record.
                    ContractModifyUtil.submitAndEffectSingle(thisEntity, modifyFieldObj);
                    // The change record's start date wins and the bill's is the fallback; when it
                    // lies after now, for example tomorrow, the result message is replaced to say
                    // a scheduled task will apply the change.
                    Date startDate = modifyFieldObj.getDate("startdate");
                    if (null == startDate) {
                        startDate = thisEntity.getDate("startdate");
                    }
                    Date nowTime = new Date();
                    if (null != startDate && startDate.getTime() > nowTime.getTime()) {
                        operationResult.setMessage(
                                ResManager.loadKDString("提交成功，合同开始日期晚于当前日期，将由定时任务执行生效操作。",
                                "ContractModSinBillPlugin_1", "hr-hlcs-formplugin", new Object[0]));
                    }
                }
                operationSaveOrSubmit(e);
                ContractModifyUtil.setVisibleButtonEdit(this, (String)getModel().getValue("auditstatus"));
            } else if (HRStringUtils.equals(opKey, KEY_EDIT)) {
                modifyOperation();
            }
            // Separate from the chain above, so a successful refresh always returns the form to
            // view status.
            if (HRStringUtils.equals("refresh", opKey)) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

    private void modifyOperation() {
        // Switches to edit panels and edit status, with org locked because it follows the person's
        // relation data.
        getView().setVisible(false, new String[] {KEY_VIEWPANEL});
        getView().setVisible(true, new String[] {KEY_EDITPANEL});
        getView().setVisible(true, new String[] {"headpaneledit", PANEL_CONTRACT});
        getView().setVisible(false, new String[] {"headpanelview", PANEL_CONTRACTINFO});
        getView().setStatus(OperationStatus.EDIT);
        this.getView().setEnable(false, "org");
        ContractModifyUtil.setVisibleButtonEdit(this,
            getView().getFormShowParameter().getCustomParam("auditstatus"));
        // 获取变更字段显示字段
        // 获取变更字段值
        String cache = getPageCache().get("visible_field");
        // Only when a previous setModifyInfo cached the shown fields is the change page reopened
        // with them and the labels rebuilt from the current entity; otherwise only panels, status
        // and buttons change.
        if (!HRStringUtils.isEmpty(cache)) {
            List<String> visibleList = SerializationUtils.fromJsonString(cache, List.class);
            Object modifyPkId = getPageCache().get("modifyFieldValue");
            ContractModifyUtil.showFieldChangePage(this, getPageCache(), "hlcs_modifyfield", modifyPkId, visibleList,
                null);
            DynamicObject object = getView().getModel().getDataEntity();
            setModifyInfo(Collections.singletonList(object.getPkValue()), object);
        }
    }

    /**
     * 获取变更字段对象
     *
     * @param operationResult 操作返回值
     * @return null 或者变更字段对象
     */
    private DynamicObject getModifyFieldByView(OperationResult operationResult) {
        DynamicObject modifyEntity = null;
        try {
            // The page cache entry under this page id plus "_modify" holds the page id of the
            // embedded field change page. Without it, or without a success id, the saved record is loaded.
            String modifyFieldPageId = getPageCache().get(getView().getPageId() + "_modify");
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (null != successPkIds && !successPkIds.isEmpty() && !HRStringUtils.isEmpty(modifyFieldPageId)
                && null != getView().getView(modifyFieldPageId).getModel()) {
                IFormView childView = getView().getView(modifyFieldPageId);
                modifyEntity = childView.getModel().getDataEntity();
                // The change record is linked to the first saved bill id so the separate save in
                // afterDoOperation ties it to this bill.
                modifyEntity.set("modsinbill", (Long)successPkIds.get(0));
                LOG.info("getModifyFieldByView:" + getView().getView(modifyFieldPageId).getModel());
            }
        } catch (Exception e) {
            // Any failure reading the child page is logged rather than thrown, and the stored
            // record is loaded below instead.
            LOG.error("getModifyFieldByView(..) error:", e);
        }
        if (null == modifyEntity) {
            // 子页面不可用时从已保存的变更记录中加载
            modifyEntity = new HRBaseServiceHelper("hlcs_modifyfield")
                .loadDynamicObject(new QFilter("modsinbill", "=", getModel().getDataEntity().getPkValue()));
        }
        return modifyEntity;
    }

    private void operationSaveOrSubmit(AfterDoOperationEventArgs e) {
        // Sets view status first, then rebuilds labels from the successful ids, then shows the
        // view head, right main panel, view panel and contract info.
        getView().setStatus(OperationStatus.VIEW);
        setModifyInfo(e.getOperationResult().getSuccessPkIds(), getView().getModel().getDataEntity());
        getView().setVisible(false, new String[] {"headpaneledit", KEY_EDITPANEL, PANEL_CONTRACT});
        getView().setVisible(true,
            new String[] {"headpanelview", RIGHTMAIN_PANEL, KEY_VIEWPANEL, PANEL_CONTRACTINFO});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String opKey = formOperate.getOperateKey();
        // The status is the one the form was opened with, taken from the show parameter, not the
        // current view status.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // save, submit and save_effect share checks in this order: person required, no other
        // change in progress for the person, transaction check on the contract, then change page
        // validation; the first failure cancels the operation and returns.
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey)
            || HRStringUtils.equals("save_effect", opKey)) {
            DynamicObject person = (DynamicObject)getModel().getValue(KEY_PERSON);
            if (null == person) {
                e.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("请填写变更人员",
                    "ContractModSinBillPlugin_2", "hr-hlcs-formplugin", new Object[0]));
                return;
            }
            String errorMsg = ContractModifyUtil.isExistModifyRecorded(person.getString("id"));
            if (!HRStringUtils.isEmpty(errorMsg)) {
                e.setCancel(true);
                getView().showErrorNotification(errorMsg);
                return;
            }
            // 校验单据事务提交性
            DynamicObject contract = (DynamicObject)getModel().getValue(KEY_CONTRACT);
            Long contractId = null == contract ? null : contract.getLong("id");
            String billNo = (String)getModel().getValue("billno");
            // A missing contract or id 0 skips the transaction check.
            if (null != contractId && 0 != contractId) {
                String pageTypeStr = ResManager.loadKDString("变更", "ContractModSinBillPlugin_4",
                    "hr-hlcs-formplugin", new Object[0]);
                if (!HLCSEventUtil.singleTransactionCheck(contractId, person, billNo, pageTypeStr,
                    this.getView(), true)) {
                    e.setCancel(true);
                    return;
                }
            }

            if (OperationStatus.VIEW.equals(status)) {
                String modifyPageId = getPageCache().get(getView().getPageId() + "_modify");
                // In a form opened in view status with no cached change page id, either missing or
                // the text "null", the handler returns at once, before any later check in this
                // method.
                if (HRStringUtils.equals("null", modifyPageId) || HRStringUtils.isEmpty(modifyPageId)) {
                    return;
                }
                String msg = ContractModifyUtil.validatorModifyPage(this, getPageCache());
                if (!HRStringUtils.isEmpty(msg)) {
                    getView().showErrorNotification(msg);
                    e.setCancel(true);
                    return;
                }
            }
            String msg = ContractModifyUtil.validatorModifyPage(this, getPageCache());
            if (!HRStringUtils.isEmpty(msg)) {
                getView().showErrorNotification(msg);
                e.setCancel(true);
                return;
            }
        }

        // save_effect needs a start date; a form opened in view status checks the saved change
        // record, otherwise the record on the embedded change page.
        if (HRStringUtils.equals("save_effect", opKey)) {
            DynamicObject currEntity = this.getModel().getDataEntity();
            DynamicObject modifyEntity = new HRBaseServiceHelper("hlcs_modifyfield")
                .queryOne("id,startdate", new QFilter[] {new QFilter("modsinbill", "=", currEntity.getPkValue())});
            if (OperationStatus.VIEW.equals(status)) {
                checkStartDate(e, modifyEntity, currEntity);
            } else {
                checkStartDate(e);
            }
            Date oldDate = (Date)getModel().getValue("startdate");
            Date newDate = (Date)getModel().getValue("startdate_modify");
            // The effective start is startdate_modify when set, else startdate; a start on an
            // earlier day than today, such as one last month, sets eventeffectdate to now.
            Date startDate = Optional.ofNullable(newDate).orElse(oldDate);
            Date now = new Date();
            if (null != startDate && HRDateTimeUtils.dayBefore(startDate, now)) {
                getModel().setValue("eventeffectdate", now);
            }
        }

        // Delete and discard cancel when deleteAndDiscardCheck returns true, passing it the
        // localized message to report; other operations leave the cancel flag unchanged here.
        String errorMsg = "";
        String entityNumber = "hlcs_contractmodsinbill";
        IFormView view = this.getView();
        Long billId = (Long)this.getModel().getValue("id");
        List<Long> ids = Collections.singletonList(billId);
        switch (opKey) {
            case "delete":
                errorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作",
                    "ContractModSinBillPlugin_5", "hr-hlcs-formplugin", new Object[0]);
                e.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, entityNumber, errorMsg));
                break;
            case "discard":
                errorMsg = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作",
                    "ContractModSinBillPlugin_7", "hr-hlcs-formplugin", new Object[0]);
                e.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, entityNumber, errorMsg));
                break;
            default:
                break;
        }
    }

    /**
     * 检查生效时间
     *
     * @param e event
     */
    private void checkStartDate(BeforeDoOperationEventArgs e) {
        // The embedded change page's id is cached under this page id plus "_modify"; its data
        // entity serves as the change record.
        String modifyFieldPageId = getPageCache().get(getView().getPageId() + "_modify");
        IFormView childView = getView().getView(modifyFieldPageId);
        DynamicObject modifyEntity = childView.getModel().getDataEntity();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        checkStartDate(e, modifyEntity, dataEntity);
    }

    /**
     * 检查开始时间
     *
     * @param e 事件
     * @param modifyEntity 变更记录
     * @param currEntity 当前实体
     */
    private void checkStartDate(BeforeDoOperationEventArgs e, DynamicObject modifyEntity, DynamicObject currEntity) {
        // A bill without a saved change record falls back to its own start date.
        Date startDate = null == modifyEntity ? null : modifyEntity.getDate("startdate");
        // With no start date on either the change record or the bill, the operation is cancelled
        // and the exception stops it with the message.
        if (null == startDate) {
            startDate = currEntity.getDate("startdate");
            if (null == startDate) {
                e.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("合同开始日期为空，无法执行生效操作。", "ContractModSinBillPlugin_3",
                    "hr-hlcs-formplugin", new Object[0]));
            }
        }
    }

    private void showBaseInfoPage() {
        // Opens hlcs_contractperinfo in view status inside the perinfoap container, passing the
        // employee and person ids from the model; each is null when its field is empty.
        getView().setVisible(true, new String[] {PERINFO_AP});// 基本信息
        IDataModel model = this.getModel();

        DynamicObject employee = (DynamicObject)model.getValue("employee");// 员工
        DynamicObject person = (DynamicObject)model.getValue(KEY_PERSON);// 人员
        Long employeeId = null;
        Long personId = null;
        if (employee != null) {
            employeeId = employee.getLong("id");
        }
        if (person != null) {
            personId = person.getLong("id");
        }

        getView().setVisible(true, new String[] {PERINFO_AP});
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey(PERINFO_AP);
        formShowParameter.setFormId("hlcs_contractperinfo");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("employee", employeeId);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }
}
