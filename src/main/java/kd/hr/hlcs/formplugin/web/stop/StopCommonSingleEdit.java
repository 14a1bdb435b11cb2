/*
 * Backs the edit form of a bill that ends a labor contract. It fills the bill from the person's
 * current contract, either when the form opens with a contractid parameter or when a person is
 * picked, and it also copies the party, organization and employee file fields. The work runs
 * through platform events: registerListener hooks the person selector, beforeBindData loads and
 * mirrors data and sets the buttons, afterBindData shows the person panel and header labels, and
 * the operation events check and track audit status. The page cache carries state between these
 * events: the contract id (written on bind and on person change, read before save), the bill
 * number (written before unsubmit or invalid, read by the header) and the audit status (written
 * after operations, preferred on the next bind).
 */
package kd.hr.hlcs.formplugin.web.stop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.ContractModifyServiceHelper;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.business.service.helper.LaborContractServiceHelper;
import kd.hr.hlcs.common.util.BillShowButtonUtil;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * @description 终止劳动续订合同
 */
public class StopCommonSingleEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    /**
     * Field names that setViewFields copies into a second field whose name has VIEW_FLAG put in
     * front, so "partya" is copied into "vpartya".
     */
    private static final String[] VIEW_FIELDS = {"partya", "partyunitleader", "address", "telephone", "postcode",
            "postcode", "fax", "credentialstype", "cardnumber", "phonenumber", "homeaddress", "homepostcode", "email"};

    /**
     * Prefix joined to each VIEW_FIELDS name to form the name of the mirror field.
     */
    private static final String VIEW_FLAG = "v";

    /**
     * Key under which beforeF7Select stores the serialized contract map in an HRPageCache tied to
     * this page id.
     */
    private static final String PERSON_CONSTRACT_CACHE = "person_constarct";

    /**
     * Holds the selected contract id as a string.
     */
    private static final String CONTRACT_ID_KEY = "contractId";



    /**
     * Makes this plugin the before-F7 listener of the person base data field, so beforeF7Select
     * runs before the person selection list opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl("person");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * When a contractid parameter is present, the contract is loaded with isPersonSelect true, so
     * the person, head image and employee file org fields are also set; only after that are the
     * mirror fields copied, so they hold the loaded values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 续订
        Object contractId = this.getView().getFormShowParameter().getCustomParam("contractid");
        if (!ObjectUtils.isEmpty(contractId)) {
            setRenewBillMsg(contractId, true);
        }
        serBatchNo();
        setViewFields();
        setBillTitle();
        String auditStatus = this.getView().getFormShowParameter().getCustomParam("auditstatus");
        // If an auditstatus parameter was passed, a cached value written by afterDoOperation wins
        // over it; for example, a parameter "A" with cache "B" after a submit shows the buttons
        // for "B". With no parameter, the model's own auditstatus decides, and no buttons change
        // when it is null.
        if (!HRStringUtils.isEmpty(auditStatus)) {
            String auditStatusCache = this.getPageCache().get("auditstatus");
            if (!HRStringUtils.isEmpty(auditStatusCache)) {
                auditStatus = auditStatusCache;
            }
            BillShowButtonUtil.showButtonByAuditstatus(auditStatus, getView());
        } else {
            Object modelAuditStatus = this.getModel().getValue("auditstatus");
            if (null != modelAuditStatus) {
                BillShowButtonUtil.showButtonByAuditstatus(String.valueOf(modelAuditStatus), getView());
            }
        }
        // The setValue calls above are programmatic, so the dirty flag is reset and opening the
        // bill does not count as an unsaved edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The embedded person info form is opened only when the bill already has a person.
        Object personDy = this.getModel().getValue("person");
        if (!ObjectUtils.isEmpty(personDy)) {
            showBaseInfoPage("hlcs_contractperinfo");
        }
        String personName = (String)this.getModel().getValue("personname");
        Label lblpersonname = this.getView().getControl("lblpersonname");
        if (lblpersonname != null) {
            lblpersonname.setText(personName);
        }
        // The person field is shown only when the caller passed a non-empty isNew parameter, and
        // is hidden otherwise.
        String isNew = this.getView().getFormShowParameter().getCustomParam("isNew");
        if (!HRStringUtils.isEmpty(isNew)) {
            this.getView().setVisible(true, "person");
        } else {
            this.getView().setVisible(false, "person");
        }
        setTitleCard();
        // The contract id is found again from the contract number. Only the first matching id is
        // cached, and when there is no match, any id cached earlier stays as it was.
        String contractno = (String)this.getModel().getValue("contractno");
        if (HRStringUtils.isNotEmpty(contractno)) {
            List<String> numberList = new ArrayList<>(8);
            numberList.add(contractno);
            List<Long> contractIds = LaborContractServiceHelper.queryByContractNumber(numberList);
            if (!contractIds.isEmpty()) {
                this.getPageCache().put(CONTRACT_ID_KEY,
                    String.valueOf(contractIds.get(0)));
            }
        }
        // The header labels and the lookup above must not mark the bill as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * A bill number cached before unsubmit or invalid wins over the model value. A null fill-in
     * date gives null label text, and a missing filler gives an empty name.
     */
    private void setTitleCard() {
        IDataModel model = this.getModel();
        String billNo = this.getPageCache().get("billno");
        if (HRStringUtils.isEmpty(billNo)) {
            billNo = (String)model.getValue("billno");
        }
        Object fillinDate = model.getValue("fillindate");
        String fillinTime = fillinDate == null ? null : HRDateTimeUtils.formatDate((Date)fillinDate);
        DynamicObject filliner = (DynamicObject)model.getValue("filliner");
        String fillinName = "";
        if (null != filliner) {
            fillinName = filliner.getString("name");
        }

        Label lblbillnoedit = this.getView().getControl("lblbillnoedit");
        lblbillnoedit.setText(billNo);
        Label lblbillnoview = this.getView().getControl("lblbillnoview");
        lblbillnoview.setText(billNo);

        Label lblcreatoredit = this.getView().getControl("lblcreatoredit");
        lblcreatoredit.setText(fillinName);

        Label lblcreatetimeedit = this.getView().getControl("lblcreatetimeedit");
        lblcreatetimeedit.setText(fillinTime);

        DynamicObject org =
            null == model.getValue("org") ? null : (DynamicObject)model.getValue("org");
        String orgName = null;
        if (org != null) {
            orgName = org.getString("name");
        }
        Label lblorgview = this.getView().getControl("lblorgview");
        lblorgview.setText(orgName);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        switch (formOperate.getOperateKey()) {
            case "save":
            case "submit":
            case "approvepass":
                DynamicObject person = (DynamicObject)getModel().getValue("person");
                if (null != person) {
                    // The check is skipped when the bill has no person or no cached contract id,
                    // or when the id parses to 0. For example, a cached "123" becomes 123L and is
                    // checked.
                    String cachedContractId = this.getPageCache().get(CONTRACT_ID_KEY);
                    Long contractId = HRStringUtils.isEmpty(cachedContractId) ? null : Long.valueOf(cachedContractId);
                    String oldBillNo = (String)this.getModel().getValue("billno");
                    if (null != contractId && 0 != contractId) {
                        // When pageType is absent from the cache, the action label comes from
                        // resource StopCommonSingleEdit_2; any cached value selects
                        // StopCommonSingleEdit_0. The label is passed to the check together with
                        // the current bill number.
                        final String pageType = this.getPageCache().get("pageType");
                        final String pageTypeStr =
                            HRStringUtils.isEmpty(pageType) ? ResManager.loadKDString("解除", "StopCommonSingleEdit_2",
                                "hr-hlcs-formplugin", new Object[0])
                                : ResManager.loadKDString("终止", "StopCommonSingleEdit_0",
                                    "hr-hlcs-formplugin", new Object[0]);
                        boolean restult = HLCSEventUtil.singleTransactionCheck(contractId, person, oldBillNo,
                            pageTypeStr, this.getView(), true);
                        // A false result cancels the operation, so nothing is saved or submitted.
                        if (!restult) {
                            e.setCancel(true);
                        }
                    }
                }
                break;
            case "unsubmit":
            case "invalid":
                // The bill number is cached so that setTitleCard reads it from the cache on the
                // next bind instead of from the model.
                String billNo = (String)getModel().getValue("billno");
                this.getPageCache().put("billno", billNo);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only successful operations change view status or audit status. Each status is written
        // both to the show parameter and to the page cache, so that beforeBindData picks up the
        // cached value on the next bind.
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            String auditStatus = "";
            if (HRStringUtils.equals(e.getOperateKey(), "save")) {
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                switch (e.getOperateKey()) {
                    case "unsubmit":
                        // After unsubmit the code "A" is stored and the view is refreshed, which
                        // binds the data again with the new buttons.
                        this.getView().getFormShowParameter().setCustomParam("auditstatus", "A");
                        auditStatus =
                            this.getView().getFormShowParameter().getCustomParam("auditstatus");
                        this.getPageCache().put("auditstatus", auditStatus);
                        this.getView().invokeOperation("refresh");
                        break;
                    case "invalid":
                        this.getView().setStatus(OperationStatus.VIEW);
                        if (e.getOperationResult().isSuccess()) {
                            // After invalid the code "F" is stored and the form stays read-only.
                            this.getView().getFormShowParameter().setCustomParam("auditstatus", "F");
                            auditStatus =
                                this.getView().getFormShowParameter().getCustomParam("auditstatus");
                            this.getPageCache().put("auditstatus", auditStatus);
                        } else {
                            return;
                        }
                        break;
                    case "submit":
                        // After submit the code "B" is stored, and the view status left by the
                        // operation is kept.
                        this.getView().getFormShowParameter().setCustomParam("auditstatus", "B");
                        auditStatus =
                            this.getView().getFormShowParameter().getCustomParam("auditstatus");
                        this.getPageCache().put("auditstatus", auditStatus);
                        break;
                    case "approvepass":
                        // After approvepass the form goes back to edit status and stores the code
                        // "C".
                        this.getView().setStatus(OperationStatus.EDIT);
                        this.getView().getFormShowParameter().setCustomParam("auditstatus", "C");
                        auditStatus =
                            this.getView().getFormShowParameter().getCustomParam("auditstatus");
                        this.getPageCache().put("auditstatus", auditStatus);
                        break;
                    default:
                        // Any other successful operation puts the form into edit status.
                        this.getView().setStatus(OperationStatus.EDIT);
                }
            }
            // The contractid parameter is cleared so that a later bind does not reload the
            // contract over the bill's own values.
            this.getView().getFormShowParameter().setCustomParam("contractid", null);
            this.getView().updateView();
        }
    }


    /**
     * Opens the given form inside the perinfoap container in view status. It passes the employee
     * and person ids, each null when its field is empty.
     */
    private void showBaseInfoPage(String opPage) {
        IDataModel model = this.getModel();
        DynamicObject employee = (DynamicObject)model.getValue("employee");
        DynamicObject person = (DynamicObject)model.getValue("person");
        Long employeeId = null;
        Long personId = null;
        if (employee != null) {
            employeeId = employee.getLong("id");
        }
        if (person != null) {
            personId = person.getLong("id");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("perinfoap");
        formShowParameter.setFormId(opPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("employee", employeeId);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置续订单据基本信息参数
     */
    private void setViewFields() {
        // For example, the value of "email" is written into "vemail". The value is read live from
        // the model, so this must run after setRenewBillMsg to mirror the loaded contract.
        IDataModel model = this.getModel();
        for (String string : VIEW_FIELDS) {
            model.setValue(VIEW_FLAG + string, model.getValue(string));
        }
    }

    /**
     * 设置单据流水号
     */
    private void serBatchNo() {
        // The pattern yyyyMMddHHmmssSSS gives a 17-digit timestamp down to the millisecond. It is
        // regenerated on every bind, so batchno changes each time the form binds.
        IDataModel model = this.getModel();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        model.setValue("batchno", dateStr);
    }

    /**
     * 设置单据头展示信息
     */
    private void setBillTitle() {
        // Fills the filler name and fill-in date labels in the same way as setTitleCard, but on
        // different label controls.
        IDataModel model = this.getModel();
        Object fillinDate = model.getValue("fillindate");
        String fillinTime = fillinDate == null ? null : HRDateTimeUtils.formatDate((Date)fillinDate);
        DynamicObject filliner = (DynamicObject)model.getValue("filliner");
        String fillinName = "";
        if (null != filliner) {
            fillinName = filliner.getString("name");
        }
        Label lblfillineredit = this.getView().getControl("lblfillineredit");
        lblfillineredit.setText(fillinName);

        Label lblfillindateedit = this.getView().getControl("lblfillindateedit");
        lblfillindateedit.setText(fillinTime);
    }

    /**
     * 带出当前劳动合同信息进行续订
     * 
     * @param contractId 劳动合同Id
     * @param isPersonSelect
     */
    private void setRenewBillMsg(Object contractId, boolean isPersonSelect) {
        // When no contract is found, for example for the 0L passed after the person is cleared, an
        // empty hlcs_laborcontractsource object is built, and its empty values overwrite the
        // contract fields.
        IDataModel model = this.getModel();
        DynamicObject dueContractDy = DueContractServiceHelper.getContractById(contractId);
        if (ObjectUtils.isEmpty(dueContractDy)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_laborcontractsource");
            dueContractDy = helper.generateEmptyDynamicObject();
        }
        setValue(model, dueContractDy, isPersonSelect);
    }

    private void setValue(IDataModel model, DynamicObject dy, boolean isPersonSelect) {
        // Copies the contract's header values into the bill. Each reference field is checked
        // first: when the referenced object is empty, null is written instead of reading its ".id"
        // path.
        model.setValue("contract", Long.valueOf(dy.getLong("id")));
        model.setValue("personname", dy.getString("personname"));
        model.setValue("personnumber", dy.getString("personnumber"));
        model.setValue("contractno", dy.getString("number"));
        model.setValue("startdate", dy.getDate("startdate"));
        model.setValue("signdate", dy.getDate("signdate"));
        // limit is read as an int, so an empty contract writes 0 rather than null.
        int limit = dy.getInt("limit");
        model.setValue("limit", limit);
        model.setValue("enddate", dy.getDate("enddate"));
        // 基础信息参数
        Long partyaId =
            ObjectUtils.isEmpty(dy.getDynamicObject("partya")) ? null : dy.getLong("partya.id");
        model.setValue("partya", partyaId);
        model.setValue("address", dy.get("address"));
        model.setValue("telephone", dy.get("telephone"));
        model.setValue("postcode", dy.get("postcode"));
        model.setValue("fax", dy.get("fax"));
        model.setValue("partyunitleader", dy.get("partyunitleader"));
        model.setValue("phonenumber", dy.get("phonenumber"));
        model.setValue("email", dy.get("email"));
        model.setValue("homeaddress", dy.get("homeaddress"));
        model.setValue("homepostcode", dy.get("homepostcode"));
        Long credentialstypeId = ObjectUtils.isEmpty(dy.getDynamicObject("credentialstype")) ? null
            : dy.getLong("credentialstype.id");
        model.setValue("credentialstype", credentialstypeId);
        model.setValue("cardnumber", dy.get("cardnumber"));
        // 关联信息
        Long limittypeId =
            ObjectUtils.isEmpty(dy.getDynamicObject("limittype")) ? null : dy.getLong("limittype.id");
        model.setValue("limittype", limittypeId);
        Long positionId = ObjectUtils.isEmpty(dy.getDynamicObject("position")) ? null
            : dy.getLong("position.id");
        model.setValue("position", positionId);
        Long enterpriseId = ObjectUtils.isEmpty(dy.getDynamicObject("enterprise")) ? null
            : dy.getLong("enterprise.id");
        model.setValue("enterprise", enterpriseId);
        Long employeeId =
            ObjectUtils.isEmpty(dy.getDynamicObject("employee")) ? null : dy.getLong("employee.id");
        model.setValue("employee", employeeId);
        Long adminorgId =
            ObjectUtils.isEmpty(dy.getDynamicObject("adminorg")) ? null : dy.getLong("adminorg.id");
        model.setValue("adminorg", adminorgId);
        Long jobId = ObjectUtils.isEmpty(dy.getDynamicObject("job")) ? null : dy.getLong("job.id");
        model.setValue("job", jobId);
        Long companyId =
            ObjectUtils.isEmpty(dy.getDynamicObject("company")) ? null : dy.getLong("company.id");
        model.setValue("company", companyId);
        // The contract's status property fills the bill's constatus field.
        model.setValue("constatus", dy.getString("status"));
        // 是否在弹出页面选择人员(选择人员事件)
        if (isPersonSelect) {
            // Only the load started from the contractid parameter sets the person. propertyChanged
            // passes false because the user has already chosen the person there. When the contract
            // has no person, the default head image path is used, and the employee file lookup
            // runs with a null id.
            Long personId =
                ObjectUtils.isEmpty(dy.getDynamicObject("person")) ? null : dy.getLong("person.id");
            String headsculPture =
                ObjectUtils.isEmpty(dy.getDynamicObject("person")) ? "/images/pc/emotion/default_person_82_82.png"
                    : dy.getDynamicObject("person").getString("headsculpture");
            setERFileRel(personId, model);
            model.setValue("person", personId);
            model.setValue("headsculpture", headsculPture);
        }
    }

    /**
     * Looks up the employee file for one person id. The entry found for that id is cast to a map.
     * When no entry exists, none of the org fields are touched.
     */
    private void setERFileRel(Long personId, IDataModel model) {
        List<Long> idList = new ArrayList<>();
        idList.add(personId);
        Map<Long, Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(idList);
        Map<String, Object> orgMessage = (Map<String, Object>)orgList.get(personId);
        if (null != orgMessage) {
            // The org value goes to both hrbu and org, and the org field is then locked so it
            // cannot be edited.
            model.setValue("hrbu", orgMessage.get("org"));
            model.setValue("org", orgMessage.get("org"));
            this.getView().setEnable(false, "org");
            model.setValue("affiliateadminorg", orgMessage.get("affiliateadminorg"));
            model.setValue("empgroup", orgMessage.get("empgroup"));
            model.setValue("dependency", orgMessage.get("dependency"));
            model.setValue("dependencytype", orgMessage.get("dependencytype"));
            model.setValue("ermanfileid", orgMessage.get("id"));
            model.setValue("ermanfilevid", orgMessage.get("vid"));
        }
    }

    /**
     * Only the person field is handled. The person ids and contract map are built by
     * ContractModifyServiceHelper.addPersonFilter with a null filter and "and". Both are stored as
     * JSON in an HRPageCache for this page id, the person list under the entity id and the map
     * under PERSON_CONSTRACT_CACHE. The event itself is left unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if (HRStringUtils.equals("person", key)) {
            Map<String, String> contractMap = new HashMap<>();
            List<Long> personList = ContractModifyServiceHelper.addPersonFilter(contractMap, null, "and");
            HRPageCache pageCache = new HRPageCache(this.getView().getPageId());
            pageCache.put(this.getView().getEntityId(),SerializationUtils.toJsonString(personList));
            pageCache.put(PERSON_CONSTRACT_CACHE, SerializationUtils.toJsonString(contractMap));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        DynamicObject personDy = null;
        // Only changes to person are handled; every other property falls through with no effect.
        switch (propertyName) {
            case "person":
                personDy = (DynamicObject)model.getValue(propertyName);
                // With a person chosen, the info panel is shown and the person's labor contract is
                // looked up. When no contract is found, the contract fields and the cached
                // contract id keep their old values.
                if (!ObjectUtils.isEmpty(personDy)) {
                    this.getView().setVisible(true, "perinfoap");
                    Long personId = personDy.getLong("id");
                    DynamicObject contractDy = LaborContractServiceHelper.queryIdByPersonId(personId);
                    String headsculPture = ObjectUtils.isEmpty(personDy) ? "/images/pc/emotion/default_person_82_82.png"
                        : personDy.getString("headsculpture");
                    model.setValue("person", personId);
                    model.setValue("headsculpture", headsculPture);
                    if (!ObjectUtils.isEmpty(contractDy)) {
                        Long contractId = contractDy.getLong("id");
                        this.getPageCache().put(CONTRACT_ID_KEY, String.valueOf(contractId));
                        // false keeps setRenewBillMsg from setting the person field again, since
                        // the user has just set it.
                        setRenewBillMsg(contractId, false);
                        // 显示人员信息
                        showBaseInfoPage("hlcs_contractperinfo");
                    }
                } else {
                    // With the person cleared, the panel is hidden and the employee file fields
                    // are emptied. Loading contract 0L then empties the contract fields through
                    // the empty object.
                    this.getView().setVisible(false, "perinfoap");
                    model.setValue("affiliateadminorg", null);
                    model.setValue("empgroup", null);
                    model.setValue("dependency", null);
                    model.setValue("dependencytype", null);
                    model.setValue("hrbu", null);
                    model.setValue("ermanfileid", null);
                    model.setValue("ermanfilevid", null);
                    // 续订单据清空
                    setRenewBillMsg(0L,false);
                }
                break;
        }
    }

    /**
     * A new bill is stamped with the current time and the current user, which setBillTitle and
     * setTitleCard later show.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setBaseFieldValue();
    }

    /**
     * 设置基础字段信息
     */
    public void setBaseFieldValue() {
        IDataModel model = this.getModel();
        Date date = new Date();
        // The user id from the request context is parsed to a Long, so filliner is set by id.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        model.setValue("fillindate", date);
        model.setValue("filliner", userId);
    }


}
