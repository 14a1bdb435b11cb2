/*
 * Drives a single-person contract-signing bill form. The signer is chosen either from onboarding
 * records (preperson) or from current employees (entryperson), and the bill's person,
 * organization, contact and probation fields are filled from the matching onboarding record. The
 * contract end date is derived from the sign rule or from a typed term, and lookups for both
 * signer fields are narrowed to the bill's org in beforeF7Select, with the employee picker
 * answering through closedCallBack. afterBindData rebuilds labels, field visibility, the barcode
 * and org data on each load, while propertyChanged routes edits to the changeFor methods, which
 * all funnel into setEntryPrePersonInfo. beforeDoOperation guards save, submit and approval with a
 * stale-status, date, employee-file and transfer/departure check; the last one asks the user, and
 * confirmCallBack re-runs the same operation with a flag that skips it.
 */
package kd.hr.hlcs.formplugin.web.sign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.ApprovalRecord;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.util.HLCSCommonUtils;
import kd.hr.hlcs.formplugin.web.common.ContractCommonHelper;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * One instance is registered as the F7 listener of three fields, so beforeF7Select tells them
 * apart by property name; the plugin keeps no instance fields, reading and writing all state
 * through the model and view.
 */
public class ContractSignSinglePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only in beforeDoOperation, to record a failure to read the confirm flag from the
     * operation options.
     */
    private static Log logger = LogFactory.getLog(ContractSignSinglePlugin.class);

    /**
     * F7部门组织树人员列表
     */
    private static final String DEPEMPTREELISTF7 = "hbss_depemptreelistf7";

    /**
     * F7部门组织人员列表
     */
    private static final String DEPEMPLIST = "hbss_depemplist";

    /**
     * 拟入职人员字段标识
     */
    private static final String PREPERSON_F7 = "preperson";
    /**
     * 已入职人员字段标识
     */
    private static final String PERSON_F7 = "entryperson";

    /**
     * Key of the editable contract panel; initViewPanel copies each field inside it to its
     * read-only twin.
     */
    private static final String CONTRACTINFO_EDIT = "contractinfo";

    private static final String CONTRACTINFO_VIEW = "contractview";

    /**
     * Suffix that names a field's read-only twin, e.g. startdate is mirrored into startdate_view
     * when the entity has both properties.
     */
    private static final String EXTENDFIELDKEY = "_view";

    /**
     * Option variable that confirmCallBack sets to "true" when re-running an operation after the
     * user answers Yes; beforeDoOperation reads it to skip the transfer/departure prompt on that
     * second pass.
     */
    private static final String OP_AFTERCONFIRM = "op_afterconfirm";

    /**
     * 刷新单据操作
     */
    private static Set<String> refreshBtn = new HashSet<>();

    static {
        // Operation keys that beforeDoOperation cancels when auditStatusCheck finds the stored
        // audit status differs from the page; delete and discard are not listed and get their own
        // status check instead. The set is static and filled once when the class loads.
        refreshBtn.add("save");// 保存
        refreshBtn.add("submit");// 提交
        refreshBtn.add("approvepass");// 审批通过
        refreshBtn.add("unsubmit");// 撤回
        refreshBtn.add("invalid");// 作废
    }

    /**
     * Hooks the lookups of the pre-hire, employee and sign-rule fields; the sign-rule lookup gets
     * only the org-required check in beforeF7Select, as no branch there adds a filter for it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit prepersonEdit = this.getView().getControl(PREPERSON_F7);//拟入职人员
        BasedataEdit personEdit = this.getView().getControl(PERSON_F7);//已入职人员
        BasedataEdit signRuleEdit = this.getView().getControl("signrule");//签署规则
        prepersonEdit.addBeforeF7SelectListener(this);
        personEdit.addBeforeF7SelectListener(this);
        signRuleEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Stamps the fill-in date and user on a new bill; afterBindData later reads them back for the
     * creator and date labels.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setBaseFieldValue();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        IDataModel model = this.getModel();

        // All three lookups require the HR business unit; without it the lookup is cancelled and
        // an error shown, so no unfiltered list opens.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            //请先选择人事业务单元
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择人事业务单元", "ContractSignSinglePlugin_0", "hr-hlcs-formplugin", new Object[0]));
            return;
        }
        Long orgId = org.getLong("id");

        if (PREPERSON_F7.equals(key)) {
            // Type-ahead and number entry return before the filter below is set, so a pre-hire
            // picked by typing is not narrowed by these statuses; only a pick from the opened list
            // is.
            if (this.isFuzzyQuery()) {
                return;
            }

            // 录用状态：正式（1）、储备（-2）、预入职（0）；呈批关联单据类型：1-录用审批单、2-预入职登记单；招聘流程录用阶段；入职登记 1080 /未入职 1070/ 录用 1060
            List<String> list = new ArrayList<String>();
            list.add("1");
            list.add("-2");
            list.add("0");
            List<String> billresourceList = new ArrayList<String>();
            billresourceList.add("1");
            billresourceList.add("2");
            List<Long> preenrollStatus = new ArrayList<Long>();
            preenrollStatus.add(0L);
            preenrollStatus.add(1060L);
            preenrollStatus.add(1070L);
            preenrollStatus.add(1080L);
            // The conditions are ANDed, so a row must match one listed value of each status field
            // and belong to the bill's org; the enrollment and bill-type codes are compared as
            // strings, the progress codes as longs.
            QFilter qFilter = new QFilter("enrollstatus", "in", list);
            qFilter.and(new QFilter("billresource", "in", billresourceList));
            qFilter.and(new QFilter("preenrollstatus", "in", preenrollStatus));
            qFilter.and(new QFilter("org", QCP.equals, orgId));

            // No close callback is registered for this branch, unlike the employee branch below.
            showParameter.setCaption(ResManager.loadKDString("待入职人员列表", "ContractSignSinglePlugin_1", "hr-hlcs-formplugin", new Object[0]));// 自定义列表标题
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // Employee lookup: the list is swapped for an employee-file tree picker shown modally, and
        // the chosen row returns through closedCallBack with action id DEPEMPTREELISTF7, where
        // addPersonInfo writes it into the model.
        if (PERSON_F7.equals(key)) {
            if (this.isFuzzyQuery()) {
                return;
            }
            showParameter.setBillFormId("hers_ermanfilef7list");
            showParameter.setFormId("hers_erfiletreelistf7");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, DEPEMPTREELISTF7));

            // Candidates must be active, on a primary position relation with business status "1",
            // under the labor-relation class named in the inline comment, and in the bill's org.
            QFilter qFilter = new QFilter("hers_empposorgrel.isprimary", QCP.equals, true);
            qFilter.and(new QFilter("status", QCP.equals, "1"));
            qFilter.and(new QFilter("hers_empposorgrel.businessstatus", QCP.equals, "1"));
            // 业务关系类型：用工关系（1010、）
            qFilter.and(new QFilter("hers_empentrel.laborreltype.laborreltypecls.id", QCP.equals, 1010L));
            qFilter.and(new QFilter("org", QCP.equals, orgId));

            // Persons who already have a contract source record in status "0" or "1" are dropped
            // from the picker. This query is not limited by org, so an open record under any org
            // excludes the person. Example: open records for persons 5 and 9 add the condition
            // person not in [5, 9].
            HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_laborcontractsource");
            List<String> statusList = new ArrayList<String>();
            statusList.add("0");
            statusList.add("1");
            QFilter statusFilter = new QFilter("status", "in", statusList);// 暂存和提交
            QFilter[] filters = new QFilter[]{statusFilter};
            DynamicObject[] contractInfos = help.query("id,person.id", filters);
            List<Long> personIds = this.getPersonIds(contractInfos);
            // With no open records the not-in condition is left out entirely rather than built
            // from an empty list.
            if (personIds != null && personIds.size() > 0) {
                qFilter.and(new QFilter("person", "not in", personIds));
            }

            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 设置基础字段/只读项
     */
    public void setBaseFieldValue() {
        // Writes the current time as the fill-in date and the logged-in user id, converted from
        // the request context to a Long, as the fill-in user.
        IDataModel model = this.getModel();

        // 单据日期
        Date date = new Date();
        // 制单人
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        model.setValue("fillindate", date);
        model.setValue("filliner", userId);
    }

    /**
     * 判断是否模糊查询
     *
     * @return
     */
    private boolean isFuzzyQuery() {
        // The op method comes from the thread-bound operation context; getLookUpList and
        // setItemByNumber are treated as typed lookups, and any other method returns false.
        String opMethod = OperationContext.get().getOpMethod();
        if ("getLookUpList".equals(opMethod) || "setItemByNumber".equals(opMethod)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a new list, empty rather than null for null or empty input; rows whose person id is
     * null or 0 are skipped and repeated ids are kept, so ids [5, 0, 5] yield [5, 5].
     */
    private List<Long> getPersonIds(DynamicObject[] contractInfos) {
        List<Long> personIds = new ArrayList<Long>();
        if (contractInfos == null || contractInfos.length < 1) {
            return personIds;
        }

        for (DynamicObject dy : contractInfos) {
            Long personId = dy.getLong("person.id");
            if (personId != null && personId.longValue() != 0) {
                personIds.add(personId);
            }
        }

        return personIds;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IDataModel model = this.getModel();

        // 合同提报人员列表加载后，合同单据相关数据加载。

        // 若单据审批状态= G 待提交，则将单据状态改为 暂存
        String auditStatus = (String) model.getValue("auditstatus");
        // The rewrite happens before binding and afterBindData clears the dirty flag at its end,
        // so this change alone does not leave the page marked as edited.
        if ("G".equals(auditStatus)) {// G: 待提交
            model.setValue("billstatus", "A");// A:暂存
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on each load and rebuilds display state from the model: header labels, signer field
        // visibility, barcode, embedded info page, employment flag, probation and end-date fields,
        // then org and employee data for bills opened from the not-signed list. The closing
        // setDataChanged(false) means none of the values written here count as user edits.
        IDataModel model = this.getModel();

        // 初始化单据编号、制单人、制单日期等
        String billNo = (String) model.getValue("billno");

        // 单据日期
        Object fillinDate = model.getValue("fillindate");
        // A missing fill-in date gives null label text; a missing creator gives "", and a missing
        // org gives null for the org label.
        String fillinTime = fillinDate == null ? null : HRDateTimeUtils.formatDate((java.util.Date) fillinDate);
        // 制单人
        DynamicObject filliner = (DynamicObject) model.getValue("filliner");
        String fillinName = "";
        if (null != filliner) {
            fillinName = filliner.getString("name");// 多语言文本字段
        }
        //签订人事业务单元
        DynamicObject org = (DynamicObject) model.getValue("org");
        String orgName = null;
        if (org != null) {
            orgName = org.getString("name");
        }

        // 编辑态展示
        Label lblbillnoedit = this.getView().getControl("lblbillnoedit");
        // The same values go to both the edit-mode and view-mode label sets, since the form
        // carries both; only the view set shows the org.
        lblbillnoedit.setText(billNo);

        Label lblcreatoredit = this.getView().getControl("lblcreatoredit");
        lblcreatoredit.setText(fillinName);

        Label lblcreatetimeedit = this.getView().getControl("lblcreatetimeedit");
        lblcreatetimeedit.setText(fillinTime);

        // 提报查看页
        Label lblbillnoview = this.getView().getControl("lblbillnoview");
        lblbillnoview.setText(billNo);

        Label lblcreatorview = this.getView().getControl("lblcreatorview");
        lblcreatorview.setText(fillinName);

        Label lblcreatetimeview = this.getView().getControl("lblcreatetimeview");
        lblcreatetimeview.setText(fillinTime);

        Label lblorgview = this.getView().getControl("lblorgview");
        lblorgview.setText(orgName);

        //打开单据的类型在customParam里面
        OperationStatus pageStatus = this.getView().getFormShowParameter().getStatus();
        // isEntried is a custom parameter from whoever opened the form; only the exact string
        // "isEntried" selects the employee path, and any other value or none selects the pre-hire
        // path.
        String isEntried = this.getView().getFormShowParameter().getCustomParam("isEntried");
        Long id = (Long) model.getValue("id");

        // 判断基本信息页是否加载
        if (OperationStatus.ADDNEW.compareTo(pageStatus) == 0 && (id == null || id.longValue() == 0)) {
            // Signer fields are offered only for a brand-new unsaved bill (ADDNEW status and id
            // null or 0); for a saved bill both are hidden and the signer shows through the
            // read-only name label. Example: a new bill opened with isEntried shows entryperson as
            // mandatory and hides preperson, and the reverse otherwise.
            FieldEdit personF7 = this.getControl(PERSON_F7);
            FieldEdit prePersonF7 = this.getControl(PREPERSON_F7);
            if ("isEntried".equals(isEntried)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{PREPERSON_F7});
                this.getView().setVisible(Boolean.TRUE, new String[]{PERSON_F7});
                personF7.setMustInput(true);
                prePersonF7.setMustInput(false);
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{PREPERSON_F7});
                this.getView().setVisible(Boolean.FALSE, new String[]{PERSON_F7});
                personF7.setMustInput(false);
                prePersonF7.setMustInput(true);
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{PREPERSON_F7});
            getView().setVisible(Boolean.FALSE, new String[]{PERSON_F7});
        }

        // 判断是否已入职
        if ("isEntried".equals(isEntried)) {
            // isentry is forced true from the open parameter whatever the page status; a stored
            // true is kept, since the later person check runs only when the flag is false.
            model.setValue("isentry", Boolean.TRUE);
        }

        // 设置员工字段只读显示
        String personName = (String) model.getValue("personname");
        // The label is null-checked before use; pername receives the same name, as the bill stores
        // the signer's name under that key.
        Label lblpersonname = this.getView().getControl("lblpersonname");
        if (lblpersonname != null) {
            lblpersonname.setText(personName);
        }

        //从人员延续过来的，签署人员名称为personname，在单据里面为pername
        model.setValue("pername", personName);

        // Mirrors editable contract fields into their view twins from the values just loaded,
        // before the rest of the setup runs.
        this.initViewPanel();

        // 初始化二维码
        String barCode = (String) model.getValue("barcode");
        // A barcode is generated from the number generator with the current date and the SLC rule
        // only when the stored one is empty; writing it back means a save keeps it, and the QR
        // control is given the barcode string as its content.
        if (HRStringUtils.isEmpty(barCode)) {
            barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "SLC");
        }
        model.setValue("barcode", barCode);
        QRCode qrCode = this.getView().getControl("qrcode");
        if (qrCode != null) {
            qrCode.setUrl(barCode);
        }

        // A non-zero entrybill means an onboarding record is linked, so its personal-info page is
        // embedded in the perinfoap container in view mode.
        Long entryBill = (Long) model.getValue("entrybill");
        if (entryBill != null && entryBill.longValue() != 0) {
            showBaseInfoPage("hlcs_contractperinfo", entryBill);
        }

        // An empty photo path is replaced by the default avatar image path.
        String photo = (String) model.getValue("headsculpture");
        if (HRStringUtils.isEmpty(photo)) {
            model.setValue("headsculpture", "/images/pc/emotion/default_person_82_82.png");
        }

        // 判断人员是否已入职
        boolean isEntry = (boolean) model.getValue("isentry");
        // When isentry is false the person number is looked up among person records; a match sets
        // the flag true, and the flag then decides whether setERManFileView shows the
        // employee-file panel.
        if (!isEntry) {
            isEntry = this.personIsEntry();
            model.setValue("isentry", isEntry);
        }
        // 初始化雇员档案字段显示
        this.setERManFileView((boolean) model.getValue("isentry"));

        // 初始化按钮显示
        this.initButtonVisible();

        //初始化试用期隐藏显示
        boolean hasProbation = (boolean) model.getValue("isprobation");
        // The four probation fields are shown or hidden as a group from isprobation; the same
        // block recurs in changeForPrePerson and changeForPerson.
        if (!hasProbation) {
            // 不存在 试用期，则试用期隐藏
            getView().setVisible(Boolean.FALSE, new String[]{"probationperiod", "probationstartdate",
                    "probationenddate", "perprobationtime"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"probationperiod", "probationstartdate",
                    "probationenddate", "perprobationtime"});
        }

        //根据签订模式设置签订截止日期
        this.endDateControl();

        // endDateControl runs just before this on every load, so for a rule whose limit type is
        // 1020 or 1030 the stored limit and end date are cleared again each time.
        // notSignListPerson fills preperson from the entrybill parameter, which setERFileRel below
        // reads, so these two calls must keep this order.
        this.notSignListPerson(isEntried);

        // setERFileRel writes person, which setEmployeeInfo reads next to find the employee.
        this.setERFileRel(model);

        this.setEmployeeInfo(model);

        model.setDataChanged(false);
    }

    /**
     * 未签列表打开显示相应信息
     */
    private void notSignListPerson(String isEntried) {
        // The body runs only when the form was opened with an entrybill parameter, as from the
        // not-signed list; the parameter must be a decimal id string, since Long.valueOf parses
        // it.
        IDataModel model = this.getModel();
        String preBillId = getView().getFormShowParameter().getCustomParam("entrybill");
        if (!HRStringUtils.isEmpty(preBillId)) {
            if ("isEntried".equals(isEntried)) {
                // Employee path: the onboarding record goes into preperson, its aperson value is
                // copied into entryperson, and entryperson is locked; the pre-hire path sets and
                // locks preperson instead.
                model.setValue(PREPERSON_F7, Long.valueOf(preBillId));
                DynamicObject prePerson = (DynamicObject) model.getValue(PREPERSON_F7);
                if (prePerson != null) {
                    Object person = prePerson.get("aperson");
                    model.setValue(PERSON_F7, person);
                }
                this.getView().setEnable(Boolean.FALSE, new String[]{PERSON_F7});
            } else {
                model.setValue(PREPERSON_F7, Long.valueOf(preBillId));
                this.getView().setEnable(Boolean.FALSE, new String[]{PREPERSON_F7});
            }

            // Both paths then load org data for the record and lock the org field.
            this.initOrgForNotSignPerson(preBillId);
        }
    }

    /**
     * 未签列表需要加载人事业务单元
     *
     * @param preBillId
     */
    private void initOrgForNotSignPerson(String preBillId) {
        // The org field is locked even when enrollstatus is missing and nothing else is loaded.
        this.getView().setEnable(Boolean.FALSE, new String[]{"org"});

        String enrollstatus = this.getView().getFormShowParameter().getCustomParam("enrollstatus");
        if (HRStringUtils.isEmpty(enrollstatus)) {
            return;
        }

        IDataModel model = this.getModel();
        Long orgId = null;
        // enrollstatus "0" reads org data straight from the onboarding record by id; any other
        // value reads it from the person's employee file.
        if ("0".equals(enrollstatus)) { // 录用状态为预入职
            // hpbs_onbrdbillbase
            HRBaseServiceHelper help = new HRBaseServiceHelper("hpbs_onbrdbillbase");
            // If no onboarding record has this id the method returns before any field changes.
            DynamicObject preBillDy = help.queryOne("org.id,affiliateadminorg.id,empgroup.id,dependency.id,dependencytype.id", preBillId);
            if (preBillDy == null) {
                return;
            }

            model.setValue("affiliateadminorg", preBillDy.get("affiliateadminorg.id"));
            model.setValue("empgroup", preBillDy.get("empgroup.id"));
            model.setValue("dependency", preBillDy.get("dependency.id"));
            model.setValue("dependencytype", preBillDy.get("dependencytype.id"));
            orgId = preBillDy.getLong("org.id"); // 人事业务单元
            model.setValue("hrbu", orgId);
        } else {
            DynamicObject prePersonDy = (DynamicObject) model.getValue("preperson");
            if (prePersonDy == null) {
                return;
            }

            // The person comes from the aperson field of the onboarding record now in preperson;
            // the file must be active and match the labor-relation class and status codes given.
            Long personId = prePersonDy.getLong("aperson");
            // hers_ermanfile
            HRBaseServiceHelper help = new HRBaseServiceHelper("hers_ermanfile");
            QFilter filter = new QFilter("person", QCP.equals, personId);
            filter.and(new QFilter("status", QCP.equals, "1"));
            filter.and(new QFilter("filetype.laborreltype.laborreltypecls", "=", 1010L));
            filter.and(new QFilter("filetype.laborreltype.labrelstatusprd", "=", 1020L));
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] erFileDys = help.query("org.id,,affiliateadminorg.id,empgroup.id,dependency.id,dependencytype.id", filters);
            if (erFileDys == null || erFileDys.length < 1) {
                return;
            }

            // When several files match, the first row returned is used; the query gives no sort
            // order.
            orgId = erFileDys[0].getLong("org.id"); // 人事业务单元
            model.setValue("affiliateadminorg", erFileDys[0].get("affiliateadminorg.id"));
            model.setValue("empgroup", erFileDys[0].get("empgroup.id"));
            model.setValue("dependency", erFileDys[0].get("dependency.id"));
            model.setValue("dependencytype", erFileDys[0].get("dependencytype.id"));
            model.setValue("hrbu", orgId);
        }

        // org is set only for a non-zero id, while hrbu was already written above even when the id
        // is null.
        if (orgId != null && orgId.longValue() != 0) {
            model.setValue("org", orgId);
        }
    }

    /**
     * 加载雇员ID
     *
     * @param model
     */
    private void setEmployeeInfo(IDataModel model) {
        // person and employee can be held as a Long id or as a loaded object, depending on how
        // they were set, so both forms are handled.
        Object employeeDy = model.getValue("employee");
        Object personObj = model.getValue("person");
        Long personId = 0L;
        if (personObj instanceof Long) {
            personId = (Long) personObj;
        } else if (personObj instanceof DynamicObject) {
            DynamicObject personDy = (DynamicObject) personObj;
            personId = personDy.getLong("id");
        }

        // No person means no lookup, and an employee already on the bill is never replaced.
        if (personId.longValue() == 0) {
            return;
        }

        if (employeeDy == null) {
            // The newest matching employee file by create time supplies the employee id; unlike
            // initOrgForNotSignPerson, this query has no status filter.
            HRBaseServiceHelper help = new HRBaseServiceHelper("hers_ermanfile");
            QFilter filter = new QFilter("person", QCP.equals, personId);
            filter.and(new QFilter("filetype.laborreltype.laborreltypecls", "=", 1010L));
            filter.and(new QFilter("filetype.laborreltype.labrelstatusprd", "=", 1020L));
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] erFileDys = help.query("employee.id", filters, "createtime desc");
            if (erFileDys == null || erFileDys.length < 1) {
                return;
            }

            model.setValue("employee", erFileDys[0].getLong("employee.id"));
        }
    }

    private void setERFileRel(IDataModel model) {
        // Only bills opened with an entrybill parameter are linked to an employee file here.
        String entryId = this.getView().getFormShowParameter().getCustomParam("entrybill");
        if (HRStringUtils.isEmpty(entryId)) {
            return;
        }

        DynamicObject entryDy = (DynamicObject) model.getValue("preperson");
        if (entryDy == null) {
            return;
        }

        // The person id comes from the onboarding record's aperson; null or 0 leaves the bill
        // untouched.
        Long personId = entryDy.getLong("aperson");
        if (personId == null || personId.longValue() == 0) {
            return;
        }

        model.setValue("person", personId);

        List<Long> idList = new ArrayList<Long>();
        idList.add(personId);
        // The result is read as a map keyed by person id whose values are maps holding the keys
        // used below. Example: asking for [7] and getting {7: {org: 100, id: 55, vid: 56}} sets
        // hrbu to 100, ermanfileid to 55 and ermanfilevid to 56, and absent keys write nulls.
        Map<Long, Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(idList);
        Map<String, Object> orgMessage = (Map<String, Object>) orgList.get(personId);
        if (null != orgMessage) {
            model.setValue("hrbu", orgMessage.get("org"));   //人事业务单元
            model.setValue("affiliateadminorg", orgMessage.get("affiliateadminorg"));   //行政组织
            model.setValue("empgroup", orgMessage.get("empgroup"));   //员工组别
            model.setValue("dependency", orgMessage.get("dependency"));   //参保依据
            model.setValue("dependencytype", orgMessage.get("dependencytype"));   //参保依据类型
            model.setValue("ermanfileid", orgMessage.get("id"));   //雇员档案ID
            model.setValue("ermanfilevid", orgMessage.get("vid"));   //雇员档案vID
        }
    }

    /**
     * 判断人员是否存在
     *
     * @return
     */
    private boolean personIsEntry() {
        // True when any person record has the bill's personnumber as its number.
        String personNum = (String) this.getModel().getValue("personnumber");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hers_person");
        QFilter filter = new QFilter("number", QCP.equals, personNum);
        return hrBaseServiceHelper.isExists(filter);
    }

    /**
     * 设置雇员档案显示信息
     *
     * @param value
     */
    private void setERManFileView(boolean value) {
        // Shows or hides the employee-file panel ermanflex.
        this.getView().setVisible(value, new String[]{"ermanflex"});
    }

    /**
     * 基本信息显示
     *
     * @param opPage
     * @param entryBill
     */
    private void showBaseInfoPage(String opPage, Long entryBill) {
        // Opens the given form inside the perinfoap container in view mode, passing entrybill,
        // employee and person as custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("perinfoap");
        formShowParameter.setFormId(opPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        Map<String, Object> customParamMap = new HashMap<String, Object>();
        customParamMap.put("entrybill", entryBill);

        // 添加雇员id
        Object empIdObj = this.getModel().getValue("employee");
        // Employee and person are reduced to ids whichever form the model holds them in; a null or
        // any other type is left out of the parameters.
        if (empIdObj instanceof Long) {
            customParamMap.put("employee", empIdObj);
        } else if (empIdObj instanceof DynamicObject) {
            DynamicObject employee = (DynamicObject) empIdObj;
            customParamMap.put("employee", employee.get("id"));
        }

        Object personIdObj = this.getModel().getValue("person");
        if (personIdObj instanceof Long) {
            customParamMap.put("person", personIdObj);
        } else if (personIdObj instanceof DynamicObject) {
            DynamicObject person = (DynamicObject) personIdObj;
            customParamMap.put("person", person.get("id"));
        }

        formShowParameter.setCustomParams(customParamMap);
        formShowParameter.setStatus(OperationStatus.VIEW);

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after each operation, whatever its outcome.
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        // save, submit and approvepass count as successful when no validation errors came back;
        // then save switches the page to view mode and hides unsubmit and discard.
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        if ("save".equals(key) || "submit".equals(key) || "approvepass".equals(key)) {
            ValidateResultCollection errorLists = args.getOperationResult().getValidateResult();
            if (errorLists == null || errorLists.getValidateErrors() == null || errorLists.getValidateErrors().size() < 1) { //保存、提交、审批通过成功时设置为只读提交提交
                if ("save".equals(key)) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"unsubmit", "discard"});
                }

                // 设置员工字段只读显示
                String personName = (String) model.getValue("personname");
                Label lblpersonname = this.getView().getControl("lblpersonname");
                if (lblpersonname != null) {
                    lblpersonname.setText(personName);
                }
            }
        } else if ("unsubmit".equals(key))
            this.getView().setStatus(OperationStatus.VIEW);

        // After save or submit the approval record is pointed at the saved bill's id.
        if ("save".equals(key) || "submit".equals(key)) {
            this.refreshWFRecord(args);
        }

        // The view twins and button hook are refreshed after every operation so view mode reflects
        // current values; clearing the dirty flag keeps these programmatic writes from counting as
        // edits.
        this.initViewPanel();

        this.initButtonVisible();
        model.setDataChanged(false);

        // A successful unsubmit reloads the page through the refresh operation; the earlier
        // unsubmit branch sets view status whether or not it succeeded.
        if ("unsubmit".equals(key) && args.getOperationResult().isSuccess())
            this.getView().invokeOperation("refresh");  // 撤回后刷新页面

    }

    private void refreshWFRecord(AfterDoOperationEventArgs args) {
        // The first successful primary key becomes the approval record's business key; with no
        // successful keys or a null first key the control is left as it was.
        List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
        if (pkIds == null || pkIds.size() < 1) {
            return;
        }

        Object objPk = pkIds.get(0);
        if (objPk == null) {
            return;
        }
        String pkId = objPk.toString();
        ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
        approvalRecord.setBusinessKey(pkId);
    }

    private String getId() {
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        Object id = param.getPkId();
        if (null == id)
            return "";
        return param.getPkId().toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Selected list rows, when present, end the save/submit/approve checks early, before the
        // transfer/departure prompt.
        ListSelectedRowCollection selectRowColl = args.getListSelectedData();
        IDataModel model = this.getModel();
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // 判断单据是否有跟后台冲突
        boolean isValid = this.auditStatusCheck();
        // The stale-status check runs for every operation but cancels only those in refreshBtn, so
        // the user must reload before acting on a bill whose status changed elsewhere. Example:
        // page status A with stored status B cancels save.
        if (!isValid && refreshBtn.contains(key)) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("后台数据有变化，请刷新页面重新操作", "ContractSignSinglePlugin_2", "hr-hlcs-formplugin", new Object[0]));
            return;
        }

        if ("save".equals(key) || "submit".equals(key) || "approvepass".equals(key)) {  // 若选择保存按钮，将“签署状态”更新为“未签”状态
            // signstatus is set before the checks below, so it stays "1" in the model even when
            // one of them cancels.
            model.setValue("signstatus", "1"); // 1: 未签

            // 合同结束日期不能早于合同开始日期
            boolean dateValid = this.checkDateValid();
            // checkDateValid passes when either date is empty or both fall on the same day.
            if (!dateValid) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("合同结束日期不能早于合同开始日期", "ContractSignSinglePlugin_3", "hr-hlcs-formplugin", new Object[0]));
                return;
            }


            // Plain save skips the employee-file check; submit and approvepass are cancelled when
            // the signer has no employee file.
            if (!"save".equals(key)) {

                boolean valid = this.checkPersonQuit(model);
                if (!valid) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("检测到该员工已离职，无法继续当前操作", "ContractSignSinglePlugin_4", "hr-hlcs-formplugin", new Object[0]));
                    return;
                }
            }


            // 判断是否选择的人员数据
            if (selectRowColl != null && selectRowColl.size() > 0) {
                // A non-empty selection returns here, so neither the option read nor the prompt
                // below runs.
                return;
            }

            // Another handler may already have cancelled; then no prompt is shown.
            if (args.isCancel()) {
                return;
            }

            String skipCheck = "";
            // Reading the flag can fail; a failure is logged and treated as no flag, so the prompt
            // still runs.
            try {
                skipCheck = formOperate.getOption().getVariableValue(OP_AFTERCONFIRM);
            } catch (Exception exception) {
                logger.warn("", exception);
            }

            // confirmCallBack sets this flag to "true" on its re-run, so the re-run does not
            // prompt a second time.
            if ("true".equals(skipCheck)) {
                return;
            }

            // When the employee has a pending departure or transfer the operation is cancelled and
            // a Yes/No box opens, with the operation key as callback id so confirmCallBack knows
            // which operation to re-run. The re-run still passes through the stale-status, date
            // and employee-file checks.
            isValid = this.checkPersonExistBillEvent(args);
            if (!isValid) {
                args.setCancel(true);

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                String personName = (String) model.getValue("personname");
                //所选人员 %s 存在调动或者离职的记录，是否继续操作？
                String msg = ResManager.loadKDString("所选人员 - ", "ContractSignSinglePlugin_5", "hr-hlcs-formplugin", new Object[0])
                        + personName + ResManager.loadKDString(" 存在调动或者离职的记录，是否继续操作？", "ContractSignSinglePlugin_6", "hr-hlcs-formplugin", new Object[0]);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        }

        String errorMsg = "";
        IFormView view = this.getView();
        // Delete and discard check the bill's own id; a null id still builds a one-element list.
        Long id = (Long) model.getValue("id");
        List<Long> ids = Collections.singletonList(id);
        switch (key) {
            case "delete":  // 判断单据 删除 状态
                errorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "ContractSignSinglePlugin_10", "hr-hlcs-formplugin", new Object[0]);
                // The helper's boolean becomes the cancel flag, and the message is passed to it
                // for the case it rejects.
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_signbillsingle", errorMsg));
                break;
            case "discard": // 判断单据 废弃 状态
                errorMsg = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "ContractSignSinglePlugin_12", "hr-hlcs-formplugin", new Object[0]);
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_signbillsingle", errorMsg));
                break;
        }
    }

    /**
     * 判断签署人员是否离职
     *
     * @param model
     * @return
     */
    private boolean checkPersonQuit(IDataModel model) {
        // Returns true when no person is set; otherwise false exactly when the employee-file
        // service returns an empty map for the person. Example: person 7 with no file gives {} and
        // blocks submit.
        boolean valid = true;
        // 人员信息
        List<Long> personIds = new ArrayList<Long>();
        Object personObj = model.getValue("person");
        Long personId = null;
        if (personObj instanceof DynamicObject) {
            personId = ((DynamicObject) personObj).getLong("id");
        } else if (personObj instanceof Long) {
            personId = (Long) personObj;
        }
        if (personId == null || personId.longValue() == 0) {
            return valid;
        }
        personIds.add(personId);

        Map<Long, Object> erFile = ERFileAndContractRelService.getInstance().getERFileRel(personIds);
        if (erFile.size() < 1) { //无雇员档案数据，判断为离职
            return false;
        }
        return valid;
    }

    /**
     * 判断合同信息是否填写正确
     *
     * @return
     */
    private boolean checkDateValid() {
        // before() is strict, so an end date equal to the start passes; either date missing also
        // passes.
        IDataModel model = this.getModel();
        boolean valid = true;
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        if (startDate != null && endDate != null) {
            if (endDate.before(startDate)) {
                // 合同结束日期不能早于合同开始日期
                valid = false;
            }
        }

        return valid;
    }

    /**
     * 消息确认框调用方法
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only Yes re-invokes the stored operation, with OP_AFTERCONFIRM set; any other answer
        // leaves the original operation cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OP_AFTERCONFIRM, "true");
            this.getView().invokeOperation(callBackId, operateOption);
        }
    }

    /**
     * 判断签订页面人员是否存在 调动/离职 记录
     *
     * @param args
     * @return
     */
    private boolean checkPersonExistBillEvent(BeforeDoOperationEventArgs args) {
        // Returns true, meaning no prompt, when there is no person or no employee can be found;
        // false when either the quit or the transfer check reports a pending event.
        boolean isValid = true;
        IDataModel model = this.getModel();
        Object personObj = model.getValue("person");
        Long personId = 0L;
        if (personObj instanceof Long) {
            personId = (Long) personObj;
        } else if (personObj instanceof DynamicObject) {
            personId = ((DynamicObject) personObj).getLong("id");
        }
        if (personId == null || personId.longValue() == 0) {
            return isValid;
        }

        Object employeeObj = model.getValue("employee");
        Long employeeId = 0L;
        if (employeeObj == null) {
            // With no employee on the bill, the first employee row for the person with business
            // status "1" is used; the query names no fields or order.
            HRBaseServiceHelper help = new HRBaseServiceHelper("hers_employee");
            QFilter filter = new QFilter("person", QCP.equals, personId);
            filter.and(new QFilter("businessstatus", QCP.equals, "1"));
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] employeeDys = help.query(filters);
            if (employeeDys == null || employeeDys.length < 1) {
                return isValid;
            }
            employeeId = employeeDys[0].getLong("id");
        } else {
            if (employeeObj instanceof Long) {
                employeeId = (Long) employeeObj;
            } else if (employeeObj instanceof DynamicObject) {
                employeeId = ((DynamicObject) employeeObj).getLong("id");
            }
        }

        if (employeeId == null || employeeId.longValue() == 0) {
            return isValid;
        }

        String personName = (String) model.getValue("personname");

        // 判断是否离职
        boolean isQuit = (boolean) HRMServiceHelper.invokeHRService(
                "hers", "IHERSService", "isBillEventValid", new Object[]{employeeId, "quit"});
        // Both service calls run once an employee id is known, and each result is unboxed, so the
        // service must return a non-null Boolean.
        if (isQuit) {
            isValid = false;
        }

        // 判断是否调动中
        boolean isTransferByEmployee = (boolean) HRMServiceHelper.invokeHRService(
                "hers", "IHERSService", "isBillEventValid", new Object[]{employeeId, "transfer"});
        if (isTransferByEmployee) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * 判断单据审批状态是否被修改
     *
     * @return
     */
    private boolean auditStatusCheck() {
        boolean isValid = true;
        IDataModel model = this.getModel();
        // An unsaved bill (id null or 0) or a bill no longer stored counts as valid, so only bills
        // with a stored counterpart can be blocked.
        Long id = (Long) model.getValue("id");
        String auditStatusPage = (String) model.getValue("auditstatus");
        if (id == null || id.longValue() == 0) {
            return isValid;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_signbillsingle");
        DynamicObject billDy = helper.queryOne("auditstatus", id);
        if (billDy == null) {
            return isValid;
        }

        String auditStatus = billDy.getString("auditstatus");
        if (!HRStringUtils.equals(auditStatus, auditStatusPage)) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * 给查看面板字段赋值
     */
    private void initViewPanel() {
        IFormView formView = this.getView();
        // Only field edits inside the contractinfo container are considered; an empty list leaves
        // the view twins untouched.
        List<Control> fields = HLCSCommonUtils.getFieldEditList(formView, CONTRACTINFO_EDIT);
        if (fields == null || fields.size() < 1) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject dy = model.getDataEntity();
        for (Control control : fields) {
            String key = control.getKey();

            // A field is copied only when both its property and its _view twin exist on the
            // entity; either missing skips it.
            boolean proExist = HLCSCommonUtils.existProperty(dy, key);
            if (!proExist) {
                continue;
            }

            Object value = model.getValue(key);
            boolean proExtendExist = HLCSCommonUtils.existProperty(dy, key + EXTENDFIELDKEY);
            if (!proExtendExist) {
                continue;
            }

            model.setValue(key + EXTENDFIELDKEY, value);
        }
    }

    /**
     * 拟入职人员改变带出相关信息
     *
     * @param model
     * @param formView
     */
    private void changeForPrePerson(IDataModel model, IFormView formView) {
        // A chosen pre-hire loads the full onboarding record by id and copies it into the bill;
        // clearing the field empties the signer data.
        DynamicObject prePerson = (DynamicObject) model.getValue(PREPERSON_F7);
        Long prePersonId = 0L;
        if (prePerson != null) {
            prePersonId = prePerson.getLong("id");
            // The info container is shown before the query, so it stays visible when no record is
            // found, with no other field changed.
            formView.setVisible(Boolean.TRUE, new String[]{"perinfoap"});

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hpbs_onbrdbillbase");
            QFilter filter = new QFilter("id", QCP.equals, prePersonId);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] prePersons = hrBaseServiceHelper.query("id,empnumber,name,aadminorg,aposition,ajob,effectdate,hasprobationperiod,regulardata,probationtime,mobile,email,certificatetype,certificatenumber,regulardata,aenterprise,acompany,alaborreltype,alaborrelstatus,workplace,perprobationtime", filters);
            if (prePersons == null || prePersons.length < 1) {
                return;
            }
            this.setEntryPrePersonInfo(prePersons[0], model);

            //从人员延续过来的，签署人员名称为personname，在单据里面为pername
            String personName = (String) model.getValue("personname");
            model.setValue("pername", personName);

            // entrybill is written again with the same id setEntryPrePersonInfo stored, then read
            // back to open the info page.
            model.setValue("entrybill", prePersonId);

            Long entryBill = (Long) model.getValue("entrybill");
            if (entryBill != null && entryBill.longValue() != 0) {
                showBaseInfoPage("hlcs_contractperinfo", entryBill);
            }

            //初始化试用期隐藏显示
            boolean hasProbation = (boolean) model.getValue("isprobation");
            if (!hasProbation) {
                // 不存在 试用期，则试用期隐藏
                getView().setVisible(Boolean.FALSE, new String[]{"probationperiod", "probationstartdate",
                        "probationenddate", "perprobationtime"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"probationperiod", "probationstartdate",
                        "probationenddate", "perprobationtime"});
            }
        } else {
            // 拟入职人员被清空后带出基本信息及人员信息清空
            model.setValue("entrybill", null);

            // Clearing hides the info container and empties the signer fields through
            // emptyPersonInfo.
            formView.setVisible(Boolean.FALSE, new String[]{"perinfoap"});
            setEntryPrePersonInfo(null, model);
        }
    }

    /**
     * 已入职人员改变带出相关信息
     *
     * @param model
     * @param formView
     */
    private void changeForPerson(IDataModel model, IFormView formView) {
        DynamicObject personDy = (DynamicObject) model.getValue(PERSON_F7);
        // Clearing the employee hides the info container and empties the signer fields, as
        // clearing the pre-hire does.
        if (personDy == null) {
            formView.setVisible(Boolean.FALSE, new String[]{"perinfoap"});
            setEntryPrePersonInfo(null, model);
            return;
        }

        formView.setVisible(Boolean.TRUE, new String[]{"perinfoap"});
        Long personId = personDy.getLong("id");
        String empNumber = personDy.getString("number");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hpbs_onbrdbillbase");
        // The onboarding record is matched by aperson equal to the employee's id or, when the
        // employee has a number, by empnumber equal to it, and the first matching row is used.
        // Example: an employee with id 7 and number E1 matches rows with aperson 7 or empnumber
        // E1.
        QFilter filter = new QFilter("aperson", QCP.equals, personId);
        if (!HRStringUtils.isEmpty(empNumber)) {
            filter.or(new QFilter("empnumber", QCP.equals, empNumber));
        }
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] prePersons = hrBaseServiceHelper.query("id,empnumber,name,aadminorg,aposition,ajob,effectdate,hasprobationperiod,regulardata,probationtime,mobile,email,certificatetype,certificatenumber,regulardata,aenterprise,acompany,alaborreltype,alaborrelstatus,workplace,perprobationtime", filters);
        // No match shows an error and leaves the bill fields as they were, while the info
        // container has already been shown.
        if (prePersons == null || prePersons.length < 1) {
            getView().showErrorNotification(ResManager.loadKDString("入职信息获取错误，请检查人员入职信息", "ContractSignSinglePlugin_7", "hr-hlcs-formplugin", new Object[0]));
            return;
        }
        this.setEntryPrePersonInfo(prePersons[0], model);

        //从人员延续过来的，签署人员名称为personname，在单据里面为pername
        String personName = (String) model.getValue("personname");
        model.setValue("pername", personName);

        // entrybill here was stored by setEntryPrePersonInfo as the matched onboarding record's
        // id.
        Long entryBill = (Long) model.getValue("entrybill");
        if (entryBill != null && entryBill.longValue() != 0) {
            showBaseInfoPage("hlcs_contractperinfo", entryBill);
        }

        //初始化试用期隐藏显示
        boolean hasProbation = (boolean) model.getValue("isprobation");
        if (!hasProbation) {
            // 不存在 试用期，则试用期隐藏
            getView().setVisible(Boolean.FALSE, new String[]{"probationperiod", "probationstartdate", "probationenddate", "perprobationtime"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"probationperiod", "probationstartdate", "probationenddate", "perprobationtime"});
        }
    }

    /**
     * 签署规则改变相关信息改变
     *
     * @param model
     * @param formView
     */
    private void changeForSignRule(IDataModel model, IFormView formView) {

        // endDateControl runs first, even when the rule is being cleared, and may wipe limit and
        // enddate for the rule's limit type.
        this.endDateControl();

        DynamicObject signRuleDy = (DynamicObject) model.getValue("signrule");
        if (signRuleDy == null) {
            return;
        }

        Object personObj = model.getValue(PERSON_F7);
        Object prePersonObj = model.getValue(PREPERSON_F7);
        Object personDy = model.getValue("person");
        String personnumber = (String) model.getValue("personnumber");
        // A rule picked while the bill has no signer in any of these four fields is removed again
        // and an error is shown.
        if (personObj == null && prePersonObj == null && personDy == null && HRStringUtils.isEmpty(personnumber)) {
            model.setValue("signrule", null);
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择签订人员", "ContractSignSinglePlugin_8", "hr-hlcs-formplugin", new Object[0]));
            return;
        }

        // The four contract-type flags are copied as stored on the rule.
        model.setValue("isfulltime", signRuleDy.get("isfulltime"));
        model.setValue("isconfidence", signRuleDy.get("isconfidence"));
        model.setValue("isintellectual", signRuleDy.get("isintellectual"));
        model.setValue("isprotocol", signRuleDy.get("isprotocol"));

        String signMode = signRuleDy.getString("signmode");
        Long partyaId = signRuleDy.getLong("partya.id");
        // setPartyaLeader fills party A and its contact fields; a rule without party A leaves them
        // unchanged.
        this.setPartyaLeader(model, partyaId);

        model.setValue("limittype", signRuleDy.get("limittype.id"));
        // limit is added as years and monthlimit as months in the standard-mode calculation below.
        int limit = signRuleDy.getInt("limit");
        int monthLimit = signRuleDy.getInt("monthlimit");
        // 标准合同
        Date startDate = (Date) model.getValue("startdate");
        // Mode "2": the end date is start plus limit years plus monthlimit months, minus one day.
        // Example: limit 3 and monthlimit 6 on a start at the first of a month ends on the last
        // day of the month before the three-and-a-half-year mark. Without a start date only limit
        // is set.
        if ("2".equals(signMode)) {

            model.setValue("limit", Integer.valueOf(limit));
            if (startDate == null) {
                return;
            }

            Date endDate = HRDateTimeUtils.addYear(startDate, limit);
            endDate = HRDateTimeUtils.addMonth(endDate, monthLimit);
            endDate = HRDateTimeUtils.getBeforeDay(endDate);
            model.setValue("enddate", endDate);
        }
        // 自定义合同
        else if ("1".equals(signMode)) {
            // Mode "1": the term field is locked and the end date comes from ContractCommonHelper
            // using the rule's end month and day; a null result shows an error and sets neither
            // limit nor end date. Any other mode leaves limit and end date alone.
            formView.setEnable(Boolean.FALSE, new String[]{"limit"});
            String endMonth = signRuleDy.getString("endmonth");
            String endDay = signRuleDy.getString("endday");
            Date endDate = ContractCommonHelper.caculateEndDate(startDate, limit, endMonth, endDay);
            if (endDate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("合同结束日期计算错误，请检查", "ContractSignSinglePlugin_9", "hr-hlcs-formplugin", new Object[0]));
                return;
            }
            model.setValue("limit", Integer.valueOf(limit));
            model.setValue("enddate", endDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        // Each branch is a separate if keyed on the changed property name; only these four
        // properties react.
        String propertyName = e.getProperty().getName();

        if (PREPERSON_F7.equals(propertyName)) {
            this.changeForPrePerson(model, formView);
        }

        if (PERSON_F7.equals(propertyName)) {
            this.changeForPerson(model, formView);
        }

        if ("signrule".equals(propertyName)) {
            this.changeForSignRule(model, formView);
        }

        // 若选择了“签订期限”字段，则需要系统将“签订期限”换算成“合同结束日期”
        if ("limit".equals(propertyName)) {
            // A manual change to the limit recomputes the end date as start plus whole years, ending
            // the day before that anniversary, as the sign-rule path does. Without a start date the
            // end date is left as it was, as there too.
            int limit = (int) model.getValue(propertyName);
            // monthlimit is not used here, so editing the term replaces a rule-derived end date
            // that included months with a whole-year one. Example: limit 2 ends the day before the
            // second anniversary of the start.
            Date startDate = (Date) model.getValue("startdate");
            if (startDate != null) {
                Date endDate = HRDateTimeUtils.getBeforeDay(HRDateTimeUtils.addYear(startDate, limit));
                model.setValue("enddate", endDate);
            }
        }
    }

    /**
     * 控制签订结束日期是否可以编辑
     */
    private void endDateControl() {
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        // No rule means the term and end-date fields keep their current state.
        DynamicObject signRuleDy = (DynamicObject) model.getValue("signrule");
        if (signRuleDy == null) {
            return;
        }

        Long limitType = signRuleDy.getLong("limittype.id");
        FieldEdit fieldEndDate = this.getControl("enddate");
        // Limit types 1020 and 1030 clear and lock both the term and the end date and drop the end
        // date's mandatory flag; every other type unlocks both and makes the end date mandatory.
        if (limitType.longValue() == 1020 || limitType.longValue() == 1030) {
            model.setValue("limit", null);
            model.setValue("enddate", null);
            formView.setEnable(Boolean.FALSE, new String[]{"limit", "enddate"});
            fieldEndDate.setMustInput(false);
        } else {
            formView.setEnable(Boolean.TRUE, new String[]{"limit", "enddate"});
            fieldEndDate.setMustInput(true);
        }
    }

    /**
     * 设置我方负责人信息
     *
     * @param model
     * @param partyaId
     */
    private void setPartyaLeader(IDataModel model, Long partyaId) {
        // A null or 0 id leaves the party A fields untouched.
        if (partyaId == null || partyaId.longValue() == 0) {
            return;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_partya");
        DynamicObject dy = hrBaseServiceHelper.queryOne("id,partyunitleader.id,address,telephone,postcode,fax", partyaId);
        // A party A id with no stored record also changes nothing, not even the partya field.
        if (dy == null) {
            return;
        }
        model.setValue("partya", partyaId);
        model.setValue("partyunitleader", dy.get("partyunitleader.id"));
        model.setValue("address", dy.get("address"));
        model.setValue("telephone", dy.get("telephone"));
        model.setValue("postcode", dy.get("postcode"));
        model.setValue("fax", dy.get("fax"));
    }

    /**
     * 清空签署人员信息
     *
     * @param model
     */
    private void emptyPersonInfo(IDataModel model) {
        // 人员
        model.setValue("personnumber", null);
        // Clears every field that setEntryPrePersonInfo fills, plus hrbu, the other org-related
        // fields and pername; person, employee, org, the employee-file ids and enddate keep their
        // values.
        model.setValue("personname", null);
        // 组织和岗位信息
        model.setValue("adminorg", null);
        model.setValue("position", null);
        model.setValue("job", null);
        model.setValue("preentrydate", null);
        model.setValue("startdate", null);
        model.setValue("probationstartdate", null);
        model.setValue("isprobation", null);
        model.setValue("probationperiod", null);
        model.setValue("workplace", null);
        // 联系信息
        model.setValue("phonenumber", null);
        model.setValue("email", null);
        // 证件信息
        model.setValue("credentialstype", null);
        model.setValue("cardnumber", null);
        model.setValue("probationenddate", null);

        model.setValue("enterprise", null);
        model.setValue("company", null);
        model.setValue("laborreltype", null);
        model.setValue("laborrelstatus", null);
        model.setValue("perprobationtime", null);

        // 拟入职信息ID
        model.setValue("entrybill", null);

        // 生成户口地址
        model.setValue("homeaddress", null);

        // 人事业务单元
        model.setValue("hrbu", null);
        model.setValue("affiliateadminorg", null);
        model.setValue("empgroup", null);
        model.setValue("dependency", null);
        model.setValue("dependencytype", null);

        model.setValue("pername", null);
    }

    /**
     * 设置拟入转人员信息
     *
     * @param prePerDy
     * @param model
     */
    private void setEntryPrePersonInfo(DynamicObject prePerDy, IDataModel model) {
        // A null record empties the signer fields instead.
        if (prePerDy == null) {
            this.emptyPersonInfo(model);
            return;
        }
        // The name is a multi-language value; the current locale's text is taken, and a missing
        // value gives a null name.
        ILocaleString nameLocal = prePerDy.getLocaleString("name");
        String name = null;
        if (nameLocal != null) {
            name = nameLocal.getLocaleValue();
        }
        // preId is the onboarding record's id; it becomes entrybill and is also the person key for
        // the contact lookup below.
        Long preId = prePerDy.getLong("id");
        String hasProbation = prePerDy.getString("hasprobationperiod");
        model.setValue("personnumber", prePerDy.getString("empnumber"));
        model.setValue("personname", name);
        model.setValue("adminorg", Long.valueOf(prePerDy.getLong("aadminorg.id")));
        model.setValue("position", Long.valueOf(prePerDy.getLong("aposition.id")));
        model.setValue("job", Long.valueOf(prePerDy.getLong("ajob.id")));
        model.setValue("preentrydate", prePerDy.getDate("effectdate"));
        model.setValue("startdate", prePerDy.getDate("effectdate"));
        // Probation start is copied only for "true" or "1"; otherwise the field keeps whatever it
        // held before.
        if ("true".equals(hasProbation) || "1".equals(hasProbation)) {
            model.setValue("probationstartdate", prePerDy.getDate("effectdate"));
        }

        // isprobation receives the raw hasprobationperiod string.
        model.setValue("isprobation", hasProbation);
        model.setValue("probationperiod", prePerDy.get("probationtime"));
        model.setValue("workplace", prePerDy.get("workplace"));

        model.setValue("phonenumber", prePerDy.get("mobile"));
        model.setValue("email", prePerDy.get("email"));

        model.setValue("credentialstype", prePerDy.get("certificatetype.id"));
        model.setValue("cardnumber", prePerDy.get("certificatenumber"));
        model.setValue("probationenddate", prePerDy.get("regulardata"));

        model.setValue("enterprise", prePerDy.get("aenterprise.id"));
        model.setValue("company", prePerDy.get("acompany.id"));
        model.setValue("laborreltype", prePerDy.get("alaborreltype.id"));
        model.setValue("laborrelstatus", prePerDy.get("alaborrelstatus.id"));
        model.setValue("perprobationtime", prePerDy.get("perprobationtime"));
        model.setValue("entrybill", preId);

        // Home address is rebuilt from the first contact row for the record when one exists;
        // without one, homeaddress keeps its previous value.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("heo_contact");
        QFilter filter = new QFilter("person", QCP.equals, preId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] prePerContract = hrBaseServiceHelper.query("live,liveaddress", filters);
        if (prePerContract == null || prePerContract.length < 1) {
            return;
        }
        Long liveId = prePerContract[0].getLong("live");
        ILocaleString address = prePerContract[0].getLocaleString("liveaddress");
        String liveStr = "";
        String addressStr = "";
        if (liveId != null && liveId.longValue() != 0) {
            liveStr = this.getFullName(liveId.toString());
        }

        if (address != null) {
            addressStr = address.getLocaleValue();
        }

        // Region full name and street address are joined with no separator, and a missing part
        // contributes "". Example: full name "A" and address "B" give "AB".
        model.setValue("homeaddress", liveStr + addressStr);
    }

    /**
     * 获取 地区 全名
     *
     * @param cityId
     * @return
     */
    private String getFullName(String cityId) {
        // Resolves a region id to its full name; an empty id or an id with no stored region gives
        // "".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bd_admindivision");

        if (HRStringUtils.isEmpty(cityId)) {
            return "";
        }

        DynamicObject object = helper.queryOriginalOne("fullname", cityId);

        return object == null ? "" : object.getString("fullname");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Map<String, Object> uRLMap = this.getView().getFormShowParameter().getCustomParams();

        String actionId = e.getActionId();
        IDataModel dataModel = this.getModel();
        // Only the employee picker's callback is handled; its return data goes to addPersonInfo.
        if (DEPEMPTREELISTF7.equals(actionId)) { //人员雇员选择列表回调
            Object returnData = e.getReturnData();
            this.addPersonInfo(returnData);
        }
    }

    /**
     * 加入选中人员信息
     *
     * @param returnData
     */
    private void addPersonInfo(Object returnData) {
        if (returnData == null) {
            return;
        }
        // A ListSelectedRowCollection return is ignored; any other non-null value is read as a
        // list of maps and only the first map is used.
        if (!(returnData instanceof ListSelectedRowCollection)) {
            List<Map<String, Object>> personList = (List<Map<String, Object>>) returnData;
            if (personList.size() < 1) {
                return;
            }

            IDataModel dataModel = this.getModel();
            // The map's person value goes into entryperson, and its org, affiliateadminorg,
            // empgroup, id, vid, dependency and dependencytype values go into the matching bill
            // fields.
            Map<String, Object> personMap = personList.get(0);
            // 员工
            dataModel.setValue("entryperson", personMap.get("person"));

            DynamicObject dy = dataModel.getDataEntity();
            // 人事业务单元
            if (this.existProperty(dy, "hrbu")) {
                // Each of these fields is written only when the bill's entity type defines it;
                // otherwise that value is skipped.
                dataModel.setValue("hrbu", personMap.get("org"));
            }
            // 行政组织
            if (this.existProperty(dy, "affiliateadminorg")) {
                dataModel.setValue("affiliateadminorg", personMap.get("affiliateadminorg"));
            }
            // 员工组别
            if (this.existProperty(dy, "empgroup")) {
                dataModel.setValue("empgroup", personMap.get("empgroup"));
            }
            // 雇员档案ID
            if (this.existProperty(dy, "ermanfileid")) {
                dataModel.setValue("ermanfileid", personMap.get("id"));
            }
            // 雇员档案VID
            if (this.existProperty(dy, "ermanfilevid")) {
                dataModel.setValue("ermanfilevid", personMap.get("vid"));
            }
            // 参保依据
            if (this.existProperty(dy, "dependency")) {
                dataModel.setValue("dependency", personMap.get("dependency"));
            }
            // 参保依据类型
            if (this.existProperty(dy, "dependencytype")) {
                dataModel.setValue("dependencytype", personMap.get("dependencytype"));
            }
        }
    }

    /**
     * 判断字段是否存在
     *
     * @param obj
     * @param key
     * @return
     */
    private boolean existProperty(DynamicObject obj, String key) {
        boolean existProperty = false;
        // False when the object, its type or its property collection is null; otherwise a lookup
        // of the key among the type's properties.
        if (obj == null
                || obj.getDataEntityType() == null
                || obj.getDataEntityType().getProperties() == null) {
            return existProperty;
        }

        existProperty = obj.getDataEntityType().getProperties().containsKey(key);
        return existProperty;
    }

    /**
     * 按钮显示控制，当前无需处理
     */
    private void initButtonVisible() {
    }
}
