/*
 * Drives the edit form of a labor-contract renewal bill: it fills the bill from the employee's
 * original contract, derives the new contract term from a renewal rule, and guards the bill's
 * operations. A new bill gets the filler and fill-in date. Each bind stamps a batch number and,
 * when the view was opened with a "contractid" custom parameter, copies the original contract, the
 * person's archive and the business unit's default rule onto the bill. Changes to person,
 * renewrule and relimittype re-run parts of that fill. The page cache carries state between
 * events: the original contract id (for the pre-save transaction check), the audit status (for
 * button visibility on the next bind) and the bill number captured before invalidation.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.hlcs.business.service.ERFileAndContractRelService;
import kd.hr.hlcs.business.service.helper.ContractModifyServiceHelper;
import kd.hr.hlcs.business.service.helper.DueContractServiceHelper;
import kd.hr.hlcs.business.service.helper.LaborContractServiceHelper;
import kd.hr.hlcs.business.service.helper.RenewQueryServiceHelper;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;
import kd.hr.hlcs.common.util.BillShowButtonUtil;
import kd.hr.hlcs.common.util.RenewRuleUtil;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * @Description 续签单单据插件
 */
public class RenewSignBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(HRCoreBaseBillEdit.class);
    /**
     * Each entry is copied by setViewFields from its field to a field named with the "v" prefix,
     * so the form must define a prefixed field for every entry; for example "email" is mirrored
     * into "vemail".
     */
    private static final String[] VIEW_FIELDS = {"partya", "partyunitleader", "address", "telephone", "postcode", "postcode", "fax", "credentialstype", "cardnumber", "phonenumber", "homeaddress",
                                                 "homepostcode", "email"};
    /**
     * Prefix joined to each VIEW_FIELDS name to form the name of its display-only mirror field.
     */
    private static final String VIEW_FLAG = "v";
    /**
     * 人员与合同对应关系缓存常量
     */
    private static final String PERSON_CONSTRACT_CACHE = "person_constarct";
    /**
     * 确认后继续执行操作的标识
     */
    private static final String OP_AFTERCONFIRM = "op_afterconfirm";

    /**
     * 合同主键缓存
     */
    private static final String CONTRACT_ID = "contractId";

    /**
     * Registers this plugin as the F7 listener of both the person and renewrule fields, so
     * beforeF7Select runs for each of them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fieldEdit = this.getView().getControl("person");
        fieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit renewFieldEdit = this.getView().getControl("renewrule");
        renewFieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Runs only for a new bill, so the filler and fill-in date are stamped once and are not
     * overwritten when an existing bill is opened.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置单据基本信息等
        setBaseFieldValue();
    }


    @Override
    public void beforeBindData(EventObject e) {
        // 设置劳动合同来源单据批号
        super.beforeBindData(e);
        // Stamps a fresh batch number on every bind, including when an existing bill is reopened.
        serBatchNo();
        // 获取到员工所选的合同主键
        Object contractId = this.getView().getFormShowParameter().getCustomParam("contractid");

        // 根据合同主键，设置续签信息
        if (!ObjectUtils.isEmpty(contractId)) {
            // Passes true so that the person, archive, business unit and default renewal rule are
            // filled along with the contract fields; afterDoOperation clears this parameter so a
            // later bind does not copy the contract again.
            setRenewBillMsg(contractId, true);
        }
        // Runs after the contract copy so the header labels show the filler and date currently in
        // the model.
        setBillTitle();
        // 获取到该单据的查询结果，如果存在则显示在面板上
        setRenewResult();
        // Must follow setRenewBillMsg so the display mirrors pick up the values just copied from
        // the contract.
        setViewFields();

        // 自定义续签页面状态
        String auditStatus = this.getView().getFormShowParameter().getCustomParam("auditstatus");
        // A status passed in by the caller decides the buttons; the page-cache value, which
        // afterDoOperation writes after submit, unsubmit and invalid, takes precedence when
        // present.
        if (!HRStringUtils.isEmpty(auditStatus)) {
            String auditStatusCache = this.getPageCache().get("auditstatus");
            if (!HRStringUtils.isEmpty(auditStatusCache)) {
                auditStatus = auditStatusCache;
            }
            BillShowButtonUtil.showButtonByAuditstatus(auditStatus, this.getView());
        } else {
            // With no status parameter, button visibility follows the bill's own stored audit
            // status; a null status leaves the buttons as they are.
            Object modelAuditStatus = this.getModel().getValue("auditstatus");
            if (null != modelAuditStatus) {
                BillShowButtonUtil.showButtonByAuditstatus(String.valueOf(modelAuditStatus), this.getView());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object personDy = this.getModel().getValue("person");
        if (!ObjectUtils.isEmpty(personDy)) {
            // The embedded person-information page is opened only once a person is set, because
            // showBaseInfoPage passes the person and employee ids to it.
            showBaseInfoPage("hlcs_contractperinfo");
        }
        // String.valueOf turns a null field into the text "null", so that text is treated as empty
        // too; in that case a new number with the prefix "RLC" is generated from the current time.
        String barCode = String.valueOf(this.getModel().getValue("barcode"));
        if (HRStringUtils.isEmpty(barCode) || "null".equals(barCode)) {
            barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "RLC");
        }
        // Writes the code back even when it was already set, and the QR code control, if present
        // on the form, encodes the same string.
        this.getModel().setValue("barcode", barCode);
        QRCode qrCode = this.getView().getControl("qrcode");
        if (qrCode != null) {
            qrCode.setUrl(barCode);
        }
        String personName = (String)this.getModel().getValue("personname");
        Label lblpersonname = this.getView().getControl("lblpersonname");
        if (lblpersonname != null) {
            lblpersonname.setText(personName);
        }
        // The person field is shown only when the caller passed an "isNew" parameter; otherwise it
        // stays hidden.
        String isNew = this.getView().getFormShowParameter().getCustomParam("isNew");
        if (!HRStringUtils.isEmpty(isNew)) {
            this.getView().setVisible(true, "person");
        } else {
            this.getView().setVisible(false, "person");
        }
        // 单据识别码
        setTitleCard();
        // Resolves the original contract number to its id and caches the first match under
        // CONTRACT_ID; beforeDoOperation reads this id for the transaction check, and a person
        // change replaces it.
        String contractno = (String)this.getModel().getValue("oldcontractno");
        if (HRStringUtils.isNotEmpty(contractno)){
            List<String> numberList = new ArrayList(8);
            numberList.add(contractno);
            List<Long> contractIds = LaborContractServiceHelper.queryByContractNumber(numberList);
            if (!contractIds.isEmpty()){
                this.getPageCache().put(CONTRACT_ID,String.valueOf(contractIds.get(0)));
            }
        }


        // Clears the modified flag last, so values written during binding (batch number, barcode,
        // copied fields) do not mark the bill as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置单据基本信息
     */
    public void setBaseFieldValue() {
        // Fill-in date is the current system time, and the filler is the logged-in user, whose id
        // is parsed from the request context.
        IDataModel model = this.getModel();
        Date date = new Date();
        // 填写日期= 当前系统时间
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 填写人 = 当前登录用户
        model.setValue("fillindate", date);
        model.setValue("filliner", userId);
    }

    /**
     * 单据识别码信息
     */
    private void setTitleCard() {
        // The bill number is taken from the page cache first, where beforeDoOperation stores it
        // before an invalid operation; otherwise it comes from the model.
        IDataModel model = this.getModel();
        String billNo = this.getPageCache().get("billno");
        if (HRStringUtils.isEmpty(billNo)) {
            billNo = (String)model.getValue("billno");
        }
        Object fillinDate = model.getValue("fillindate");
        // When the fill-in date is null, the time label gets null text rather than a formatted
        // date.
        String fillinTime = fillinDate == null ? null : HRDateTimeUtils.formatDate((Date)fillinDate);
        DynamicObject filliner = (DynamicObject)model.getValue("filliner");
        String fillinName = "";
        if (null != filliner) {
            fillinName = filliner.getString("name");
        }
        Label lblbillnoview = this.getView().getControl("lblbillnoview");
        lblbillnoview.setText(billNo);
        Label lblbillnoedit = this.getView().getControl("lblbillnoedit");
        lblbillnoedit.setText(billNo);
        Label lblcreatoredit = this.getView().getControl("lblcreatoredit");
        lblcreatoredit.setText(fillinName);
        Label lblcreatetimeedit = this.getView().getControl("lblcreatetimeedit");
        lblcreatetimeedit.setText(fillinTime);
        // 业务单元
        DynamicObject org = (null == model.getValue("org")) ? null : (DynamicObject)model.getValue("org");
        String orgName = null;
        if (org != null) {

            orgName = org.getString("name");
        }
        Label lblorgview = this.getView().getControl("lblorgview");
        lblorgview.setText(orgName);
    }

    /**
     * 赋值批次号
     */
    private void serBatchNo() {
        // The pattern yields 17 digits: year, month, day, hour, minute, second and millisecond.
        // Two binds within the same millisecond would therefore produce the same batch number.
        IDataModel model = this.getModel();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String dateStr = sdf.format(new Date());
        model.setValue("batchno", dateStr);
    }

    /**
     * 设置劳动合同相关信息
     *
     * @param contractId        合同主键
     * @param isSelectedPerson  是否同时带入人员及续签规则信息
     */
    private void setRenewBillMsg(Object contractId, boolean isSelectedPerson) {
        // When no contract is found for the id, an empty hlcs_laborcontractsource object is used,
        // so setValue overwrites every copied field with empty values instead of leaving the
        // previous person's data on the bill.
        IDataModel model = this.getModel();
        DynamicObject dueContractDy = DueContractServiceHelper.getContractById(contractId);
        if (!ObjectUtils.isEmpty(dueContractDy)) {
            setValue(model, dueContractDy, isSelectedPerson);
        } else {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
            dueContractDy = hrBaseServiceHelper.generateEmptyDynamicObject();
            setValue(model, dueContractDy, isSelectedPerson);
        }

    }

    /**
     * 为原合同表相关字段赋值
     *
     * @param model            模型
     * @param dy               数据对象
     * @param isSelectedPerson 是否同时带入人员及续签规则信息
     */
    private void setValue(IDataModel model, DynamicObject dy, boolean isSelectedPerson) {
        // ID
        model.setValue("oldcon", dy.getLong("id"));
        // 原姓名
        model.setValue("personname", dy.getString("personname"));
        // 原工号
        model.setValue("personnumber", dy.getString("personnumber"));
        // 原合同编号
        model.setValue("oldcontractno", dy.getString("number"));
        // 原签订日期
        model.setValue("oldstartdate", dy.getDate("startdate"));
        // 原合同期限
        int limit = dy.getInt("limit");
        model.setValue("oldlimit", limit);
        // 原合同到期日期
        Date endDate = dy.getDate("enddate");
        model.setValue("oldenddate", endDate);
        // 甲方
        Long partyaId = ObjectUtils.isEmpty(dy.getDynamicObject("partya")) ? null : dy.getLong("partya.id");
        // Reference fields are set by id; the guard yields null when the source has no referenced
        // object, which clears the field. The same pattern is used for every reference below.
        model.setValue("partya", partyaId);
        // 原甲方
        model.setValue("oldpartya", partyaId);
        // 地址
        model.setValue("address", dy.get("address"));
        // 电话号码
        model.setValue("telephone", dy.get("telephone"));
        // 邮编
        model.setValue("postcode", dy.get("postcode"));
        // 传真
        model.setValue("fax", dy.get("fax"));
        // 法定代表人
        model.setValue("partyunitleader", dy.get("partyunitleader"));
        // 原法定代表人
        model.setValue("oldleader", dy.get("partyunitleader"));
        // 原联系电话
        model.setValue("phonenumber", dy.get("phonenumber"));
        // 原乙方电子信箱
        model.setValue("email", dy.get("email"));
        // 原乙方家庭地址
        model.setValue("homeaddress", dy.get("homeaddress"));
        // 原家庭地址邮编
        model.setValue("homepostcode", dy.get("homepostcode"));
        // 原证件类型
        Long credentialstypeId = ObjectUtils.isEmpty(dy.getDynamicObject("credentialstype")) ? null : dy.getLong("credentialstype.id");
        model.setValue("credentialstype", credentialstypeId);
        // 原乙方证件号
        model.setValue("cardnumber", dy.get("cardnumber"));
        // 原合同期限类型
        Long limittypeId = ObjectUtils.isEmpty(dy.getDynamicObject("limittype")) ? null : dy.getLong("limittype.id");
        model.setValue("oldlimittype", limittypeId);
        // 姓名
        model.setValue("personname", dy.get("personname"));
        // 员工编号
        model.setValue("personnumber", dy.get("personnumber"));
        // 岗位
        Long positionId = ObjectUtils.isEmpty(dy.getDynamicObject("position")) ? null : dy.getLong("position.id");
        model.setValue("position", positionId);
        // 行政组织
        Long adminorgId = ObjectUtils.isEmpty(dy.getDynamicObject("adminorg")) ? null : dy.getLong("adminorg.id");
        model.setValue("adminorg", adminorgId);
        // 职务
        Long jobId = ObjectUtils.isEmpty(dy.getDynamicObject("job")) ? null : dy.getLong("job.id");
        model.setValue("job", jobId);
        // 公司
        Long companyId = ObjectUtils.isEmpty(dy.getDynamicObject("company")) ? null : dy.getLong("company.id");
        model.setValue("company", companyId);
        // 法人
        Long enterpriseId = ObjectUtils.isEmpty(dy.getDynamicObject("enterprise")) ? null : dy.getLong("enterprise.id");
        model.setValue("enterprise", enterpriseId);
        // Employee reference; showBaseInfoPage later passes its id to the embedded information
        // page.
        Long employeeId = ObjectUtils.isEmpty(dy.getDynamicObject("employee")) ? null : dy.getLong("employee.id");
        model.setValue("employee", employeeId);
        // 续签次数
        int signCount = dy.getInt("signcount");
        // Kept on the bill so setRenewInfo can recompute the renewal term when the rule changes
        // later.
        model.setValue("oldsigncount", signCount);
        // The isrenew flag is applied only when the page cache holds a value; otherwise the field
        // keeps whatever it had.
        String isRenew = this.getPageCache().get("isrenew");
        if (!StringUtils.isEmpty(isRenew)) {
            model.setValue("isrenew", isRenew);
        }
        // 需要带入人员信息时，同时设置人员、档案及续签规则
        if (isSelectedPerson) {
            // 人员
            Long personId = ObjectUtils.isEmpty(dy.getDynamicObject("person")) ? 0L : dy.getLong("person.id");
            // 设置档案、组织等信息
            setERFileRel(personId, model);
            // 业务单元
            Long orgId = (null == this.getModel().getValue("org")) ? 0L : ((DynamicObject)this.getModel().getValue("org")).getLong("id");
            // 人员头像
            String headsculPture = ObjectUtils.isEmpty(dy.getDynamicObject("person")) ? "/images/pc/emotion/default_person_82_82.png" : dy.getString("person.headsculpture");
            // A contract without a person sets person to 0L and the headsculpture to the default
            // avatar path; setERFileRel has already run, so the org read just above comes from the
            // person's archive.
            model.setValue("person", personId);
            model.setValue("headsculpture", headsculPture);
            // 未选择续签规则时，带入业务单元默认的续签规则
            DynamicObject renewRule = RenewSignServiceHelper.getInstance().queryRenewRuleByOrgId(orgId);
            Object rule = model.getValue("renewrule");
            // The default rule is applied only when the org is known, the org has a rule and none
            // is chosen yet. A rule already on the bill is kept. With no rule at all, the user is
            // told to add one.
            if (0L != orgId && null != renewRule && null == rule) {
                model.setValue("renewrule", renewRule.getLong("id"));
            } else if (null == rule) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("请添加续签规则", "RenewSignBillEdit_0", "hr-hlcs-formplugin", new Object[0]));
            }
            // 根据原合同期限类型为新合同劳动合同期限类型赋值，并根据续签规则带入续签期限
            caculateContractInfo(model, endDate, limittypeId, signCount);
        }
    }

    /**
     * 设置档案、员工信息中组织等信息
     */
    private void setERFileRel(Long personId, IDataModel model) {
        // The service returns a map keyed by person id whose value holds the archive's org,
        // grouping and dependency data and its id and version id.
        List<Long> idList = new ArrayList<>();
        idList.add(personId);
        Map<Long, Object> orgList = ERFileAndContractRelService.getInstance().getERFileRel(idList);
        Map<String, Object> orgMessage = (Map<String, Object>)orgList.get(personId);
        // When the person has no archive relation, the archive and org fields keep their previous
        // values.
        if (null != orgMessage) {
            model.setValue("hrbu", orgMessage.get("org"));
            model.setValue("org", orgMessage.get("org"));
            // The business unit is locked once it comes from the archive, so the user cannot set a
            // unit that differs from the archive.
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
     * 设置展示字段
     */
    private void setViewFields() {
        // Mirrors each VIEW_FIELDS value into its "v"-prefixed field; a null source writes null
        // into the mirror.
        IDataModel model = this.getModel();
        for (String fieldName : VIEW_FIELDS) {
            model.setValue(VIEW_FLAG + fieldName, model.getValue(fieldName));
        }
    }

    /**
     * 自动计算续签合同信息
     *
     * @param model     模型
     * @param endDate   合同终止日期
     * @param limitType 合同期限类型
     */
    private void caculateContractInfo(IDataModel model, Date endDate, Long limitType, int signCount) {
        // Only acts when a renewal rule is set; the rule's "entryentity" rows are matched against
        // the old contract by RenewRuleUtil.
        if (!ObjectUtils.isEmpty(model.getValue("renewrule"))) {
            DynamicObjectCollection renewRuleEntrys = ((DynamicObject)model.getValue("renewrule")).getDynamicObjectCollection("entryentity");
            Map<String, Object> returnMap = RenewRuleUtil.getRenewByOld(renewRuleEntrys, limitType, endDate, signCount, true);
            // A non-empty map fills the new limit type, start date, end date and limit. An empty
            // map means no rule row matched, so the four fields are cleared and the user is asked
            // to pick another rule.
            if (returnMap.size() != 0) {
                model.setValue("relimittype", returnMap.get("relimittype"));
                model.setValue("restartdate", returnMap.get("restartdate"));
                model.setValue("reenddate", returnMap.get("reenddate"));
                model.setValue("relimit", returnMap.get("relimit"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("默认续签规则与原合同续签条件不匹配，无法自动生成续签合同基本信息，请重新选择", "RenewSignBillEdit_1",
                    "hr-hlcs-formplugin", new Object[0]));
                setRenewInfoNull(model);
            }
        }
    }

    /**
     * 设置合同续签结果面板
     */
    private void setRenewResult() {
        // The panel stays hidden when quiryresult is empty, "0" or null, which String.valueOf
        // renders as "null"; only other values load the feedback details.
        String queryResult = String.valueOf(this.getModel().getValue("quiryresult"));
        if (HRStringUtils.isEmpty(queryResult) || "0".equals(queryResult) || "null".equals(queryResult)) {
            this.getView().setVisible(false, "renewresultpanelap");
        } else {
            this.getView().setVisible(true, "renewresultpanelap");
            Object billId = this.getModel().getValue("id");
            // Feedback is looked up by this bill's id; the default avatar and the "no information"
            // text remain when no record or no leader or person is found.
            DynamicObject queryMsg = RenewQueryServiceHelper.getInstance().queryQueryMsgByRenewBillId(billId);
            String leaderImg = "/images/pc/emotion/default_person_82_82.png";
            String personImg = "/images/pc/emotion/default_person_82_82.png";
            String leaderName = ResManager.loadKDString("暂无信息", "RenewSignBillEdit_2", "hr-hlcs-formplugin", new Object[0]);
            String personName = ResManager.loadKDString("暂无信息", "RenewSignBillEdit_2", "hr-hlcs-formplugin", new Object[0]);
            if (!ObjectUtils.isEmpty(queryMsg)) {
                DynamicObject leader = queryMsg.getDynamicObject("leader");
                if (!ObjectUtils.isEmpty(leader)) {
                    // The leader's picture field is used as stored, while the person's
                    // headsculpture is expanded to a full URL first.
                    leaderImg = leader.getString("picturefield");
                    leaderName = leader.getString("name");
                }
                DynamicObject person = queryMsg.getDynamicObject("person");
                if (!ObjectUtils.isEmpty(person)) {
                    personImg = HRImageUrlUtil.getImageFullUrl(person.getString("headsculpture"));
                    personName = person.getString("name");
                }
            }

            Label leaderLabel = this.getView().getControl("leadernamelbl");
            leaderLabel.setText(leaderName);
            Label personLabel = this.getView().getControl("personnamelbl");
            personLabel.setText(personName);
            Image leaderImage = this.getView().getControl("leaderimg");
            leaderImage.setUrl(leaderImg);
            Image personImage = this.getView().getControl("personimg");
            personImage.setUrl(personImg);
            setQueryResultLbl();
        }

    }

    /**
     * 赋值领导、人员反馈结果
     */
    private void setQueryResultLbl() {
        // Maps quiryresult to label texts. "1" and "2" set only the leader label (no feedback,
        // disagrees); "3" shows the leader agreeing and the person not yet responding; "4" shows
        // the person disagreeing; "5" shows both agreeing. Any other value leaves both labels
        // unchanged.
        String queryResult = String.valueOf(this.getModel().getValue("quiryresult"));
        Label leaderLabel = this.getView().getControl("leaderresultlbl");
        Label personLabel = this.getView().getControl("personresultlbl");
        switch (queryResult) {
            case "1":
                leaderLabel.setText(ResManager.loadKDString("未反馈", "RenewSignBillEdit_3", "hr-hlcs-formplugin", new Object[0]));
                break;
            case "2":
                leaderLabel.setText(ResManager.loadKDString("不同意续签", "RenewSignBillEdit_4", "hr-hlcs-formplugin", new Object[0]));
                break;
            case "3":
                leaderLabel.setText(ResManager.loadKDString("同意续签", "RenewSignBillEdit_5", "hr-hlcs-formplugin", new Object[0]));
                personLabel.setText(ResManager.loadKDString("未反馈", "RenewSignBillEdit_3", "hr-hlcs-formplugin", new Object[0]));
                break;
            case "4":
                leaderLabel.setText(ResManager.loadKDString("同意续签", "RenewSignBillEdit_5", "hr-hlcs-formplugin", new Object[0]));
                personLabel.setText(ResManager.loadKDString("不同意续签", "RenewSignBillEdit_4", "hr-hlcs-formplugin", new Object[0]));
                break;
            case "5":
                leaderLabel.setText(ResManager.loadKDString("同意续签", "RenewSignBillEdit_5", "hr-hlcs-formplugin", new Object[0]));
                personLabel.setText(ResManager.loadKDString("同意续签", "RenewSignBillEdit_5", "hr-hlcs-formplugin", new Object[0]));
                break;
            default:
                break;
        }

    }


    /**
     * 业务现场的头部名称
     */
    private void setBillTitle() {
        // Fills the edit-header filler and fill-in date labels; setTitleCard writes the same data
        // into the title card's own controls.
        IDataModel model = this.getModel();
        Object fillinDate = model.getValue("fillindate");
        String fillinTime = fillinDate == null ? null : HRDateTimeUtils.formatDate((Date)fillinDate);
        DynamicObject filliner = (DynamicObject)model.getValue("filliner");
        String fillinName = "";
        if (null != filliner) {
            fillinName = filliner.getString("name");
        }
        Label lblcreatoredit = this.getView().getControl("lblfillineredit");
        lblcreatoredit.setText(fillinName);
        Label lblcreatetimeedit = this.getView().getControl("lblfillindateedit");
        lblcreatetimeedit.setText(fillinTime);
    }

    /**
     * Selecting a person first computes the contracts eligible for renewal and caches both the
     * person id list (under the view's entity id) and the person-to-contract map (under
     * PERSON_CONSTRACT_CACHE) as JSON in the page cache.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (HRStringUtils.equals("person", key)) {
            Map<String, String> contractMap = new HashMap();
            QFilter normalExpireFilter = this.getNormalExpireFilter();
            List<Long> personList = ContractModifyServiceHelper.addPersonFilter(contractMap, normalExpireFilter, "or");
            HRPageCache pageCache = new HRPageCache(this.getView().getPageId());
            pageCache.put(this.getView().getEntityId(), SerializationUtils.toJsonString(personList));
            pageCache.put(PERSON_CONSTRACT_CACHE, SerializationUtils.toJsonString(contractMap));
        } else if (HRStringUtils.equals("renewrule", key)) {
            // Opening the renewal-rule list is cancelled, with a message, until a business unit is
            // set.
            DynamicObject orgDy = (DynamicObject)this.getModel().getValue("org");
            if (ObjectUtils.isEmpty(orgDy)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择业务单元！", "RenewSignBillEdit_6", "hr-hlcs-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

    }


    /**
     * 获取无生效合同人员的最新合同过滤条件
     *
     * @return QFilter
     */
    private QFilter getNormalExpireFilter() {
        // Collects every person who has a contract with status "1"; those people are excluded from
        // the candidates below.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        QFilter effectStatusFilter = new QFilter("status", "=", "1");
        DynamicObject[] personIds = serviceHelper.query("person.id", new QFilter[] {effectStatusFilter});
        List<Long> personIdList = new ArrayList<>(personIds.length);
        for (DynamicObject dco : personIds) {
            personIdList.add(dco.getLong("person.id"));

        }
        // Candidates are contracts with status "-3", no relieve date and a person outside that
        // list.
        QFilter statusFilter = new QFilter("status", "=", "-3");
        QFilter withoutEffectContractFilter = new QFilter("person.id", "not in", personIdList);
        QFilter relievedateFilter = new QFilter("relievedate", "is null", "");
        DynamicObject[] contractIds =
            serviceHelper.query("id,person,status,createtime", new QFilter[] {statusFilter, withoutEffectContractFilter, relievedateFilter});
        // Keeps one contract per person, the one with the latest createtime. For example, if a
        // person has contract A created earlier and contract B created later, B is kept. With
        // equal times the first row read stays, because the comparison is strict.
        Map<Long, DynamicObject> checkMap = new HashMap<>(contractIds.length);
        for (DynamicObject dy : contractIds) {
            long personId = dy.getLong("person.id");
            // 按创建时间保留每个人员最新的合同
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
        List<Long> result = new ArrayList<>(checkMap.size());

        for (Map.Entry<Long, DynamicObject> entry : checkMap.entrySet()) {
            long contractId = entry.getValue().getLong("id");
            result.add(contractId);
        }

        // Returns an id-in filter on the kept contract ids; with no candidates the list is empty.
        return new QFilter("id", "in", result);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        DynamicObject personDy = null;
        switch (propertyName) {
            // A rule change matters only once a person is chosen. Clearing the rule blanks the
            // derived term and warns the user; any other rule recomputes the term from the stored
            // original-contract values.
            case "renewrule":
                DynamicObject renewRuleDy = (DynamicObject)model.getValue(propertyName);
                personDy = (DynamicObject)model.getValue("person");
                if (!ObjectUtils.isEmpty(personDy)) {
                    if (ObjectUtils.isEmpty(renewRuleDy)) {
                        setRenewInfoNull(model);
                        this.getView().showErrorNotification(ResManager.loadKDString("请添加续签规则", "RenewSignBillEdit_0", "hr-hlcs-formplugin", new Object[0]));
                    } else {
                        setRenewInfo(model);
                    }
                }
                break;
            // When a person is chosen, the person panel is shown and the person's contract is
            // looked up. If one exists, its id replaces the cached CONTRACT_ID and its fields are
            // copied with false, so the person and rule already on the bill are left alone.
            case "person":
                personDy = (DynamicObject)model.getValue(propertyName);
                if (!ObjectUtils.isEmpty(personDy)) {
                    this.getView().setVisible(true, new String[] {"perinfoap"});
                    Long personId = personDy.getLong("id");
                    DynamicObject contractDy = LaborContractServiceHelper.queryIdByPersonId(personId);
                    // Falls back to the default avatar path when the person has no headsculpture.
                    String headsculPture = ObjectUtils.isEmpty(personDy) || HRStringUtils.isEmpty(personDy.getString("headsculpture"))
                        ? "/images/pc/emotion/default_person_82_82.png" : personDy.getString("headsculpture");
                    model.setValue("person", personId);
                    model.setValue("headsculpture", headsculPture);
                    if (!ObjectUtils.isEmpty(contractDy)) {
                        Long contractId = contractDy.getLong("id");
                        this.getPageCache().put(CONTRACT_ID,String.valueOf(contractId));
                        setRenewBillMsg(contractId, false);
                        showBaseInfoPage("hlcs_contractperinfo");
                    }
                } else {
                    // Clearing the person hides the panel and blanks the archive fields. It then
                    // passes 0L so the contract fields are overwritten from an empty object when
                    // no contract has that id.
                    this.getView().setVisible(false, new String[] {"perinfoap"});
                    model.setValue("affiliateadminorg", null);
                    model.setValue("empgroup", null);
                    model.setValue("dependency", null);
                    model.setValue("dependencytype", null);
                    model.setValue("hrbu", null);
                    model.setValue("ermanfileid", null);
                    model.setValue("ermanfilevid", null);
                    setRenewBillMsg(0L, false);
                }
                break;
            case "relimittype":
                Long limitTypeId = ObjectUtils.isEmpty(this.getModel().getValue("relimittype")) ? null
                    : ((DynamicObject)this.getModel().getValue("relimittype")).getLong("id");
                // Limit type ids 1020 and 1030 clear and lock both the limit and the end date, and
                // 1020 also hides the end date. For example, 1030 leaves the end date visible but
                // empty and disabled; any other type re-enables both fields.
                if (null != limitTypeId && (limitTypeId == 1020L || limitTypeId == 1030L)) {
                    model.setValue("relimit", null);
                    model.setValue("reenddate", null);
                    this.getView().setEnable(false, new String[] {"relimit", "reenddate"});
                } else {
                    this.getView().setEnable(true, new String[] {"relimit", "reenddate"});
                }
                if (null != limitTypeId && 1020L == limitTypeId) {
                    this.getView().setVisible(false, new String[] {"reenddate"});
                } else {
                    this.getView().setVisible(true, new String[] {"reenddate"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 置空规则明细内容
     */
    private void setRenewInfoNull(IDataModel model) {
        // Clears the four derived renewal-term fields together so a partial term never remains
        // after a failed match.
        model.setValue("relimittype", null);
        model.setValue("restartdate", null);
        model.setValue("reenddate", null);
        model.setValue("relimit", null);
    }

    /**
     * 重新设置续签规则明细
     */
    private void setRenewInfo(IDataModel model) {
        // Reads back the original-contract values that setValue stored. A missing end date falls
        // back to the current time, while a missing limit type or sign count shows the mismatch
        // message and leaves the term as it is.
        Object endDateObj = model.getValue("oldenddate");
        Object limitTypeObj = model.getValue("oldlimittype");
        Object signCountObj = model.getValue("oldsigncount");
        if (!ObjectUtils.isEmpty(limitTypeObj) && !ObjectUtils.isEmpty(signCountObj)) {
            Long limitTypeId = ((DynamicObject)limitTypeObj).getLong("id");
            endDateObj = ObjectUtils.isEmpty(endDateObj) ? new Date() : endDateObj;
            caculateContractInfo(model, (Date)endDateObj, limitTypeId, (Integer)signCountObj);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("默认续签规则与原合同续签条件不匹配，无法自动生成续签合同基本信息，请重新选择", "RenewSignBillEdit_1",
                "hr-hlcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Nothing happens unless the operation succeeded. Save switches to view mode, and submit
        // records audit status "B" in the page cache without changing the mode. Unsubmit records
        // "A" and refreshes, invalid records "F", and any other operation returns to edit mode.
        super.afterDoOperation(e);
        // 操作成功调整状态为查看，单据状态改为对应状态，并清除掉合同信息
        String auditStatus = "";
        if (null != e.getOperationResult() && e.getOperationResult().isSuccess()) {
            if (HRStringUtils.equals(e.getOperateKey(), "save")) {
                this.getView().setStatus(OperationStatus.VIEW);
            } else {
                switch (e.getOperateKey()) {
                    case "submit":
                        this.getView().getFormShowParameter().setCustomParam("auditstatus", "B");
                        auditStatus = this.getView().getFormShowParameter().getCustomParam("auditstatus");
                        this.getPageCache().put("auditstatus", auditStatus);
                        break;
                    case "unsubmit":
                        this.getView().setStatus(OperationStatus.VIEW);
                        if (e.getOperationResult().isSuccess()) {
                            this.getView().getFormShowParameter().setCustomParam("auditstatus", "A");
                            auditStatus = this.getView().getFormShowParameter().getCustomParam("auditstatus");
                            this.getPageCache().put("auditstatus", auditStatus);
                            this.getView().invokeOperation("refresh");
                        } else {
                            return;
                        }
                        break;
                    case "invalid":
                        this.getView().setStatus(OperationStatus.VIEW);
                        if (e.getOperationResult().isSuccess()) {
                            this.getView().getFormShowParameter().setCustomParam("auditstatus", "F");
                            auditStatus = this.getView().getFormShowParameter().getCustomParam("auditstatus");
                            this.getPageCache().put("auditstatus", auditStatus);
                        } else {
                            return;
                        }
                        break;
                    default:
                        this.getView().setStatus(OperationStatus.EDIT);
                        break;
                }
            }

            // Clears the contract parameter so the updateView rebind does not copy the original
            // contract over the values just saved.
            this.getView().getFormShowParameter().setCustomParam("contractid", null);
            this.getView().updateView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        this.getView().getFormShowParameter().getCustomParam("contractid");
        String errorMsg = "";
        IFormView view = this.getView();
        Long billId = (Long)getModel().getValue("id");
        List<Long> ids = Collections.singletonList(billId);
        String billNo = (String)getModel().getValue("billno");
        // Save, submit and approvepass share the same checks; a cancel in either check breaks out
        // of the switch, so the operation does not run.
        switch (formOperate.getOperateKey()) {
            case "save":
            case "submit":
            case "approvepass":
                //验证单据中是否已存在该用户的续签申请单据，如果存在，给出提示，单据不允许发起
                Long id = Long.valueOf(getModel().getValue("id").toString());
                boolean continueOp = true;
                // 仅对尚未保存的单据做重复申请校验
                if (null != id && id != 0L) {
                    continueOp = true;
                } else if (null == getModel().getDataEntity().getDynamicObject("person")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择人员", "RenewSignBillEdit_14", "hr-hlcs-formplugin", new Object[0]));
                    e.setCancel(true);
                    break;
                } else {
                    Long personId = getModel().getDataEntity().getDynamicObject("person").getLong("id");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_renewsinglebill");
                    Map<String, String> result = HLCSEventUtil.getBillNoAndPersonNameIfExists(personId, helper);
                    if(result.size()>0){
                        String name = result.get("name");
                        String billno= result.get("billno");
                        this.getView().showErrorNotification(ResManager.loadKDString("检测到",
                                "RenewSignBillEdit_8", "hr-hlcs-formplugin", new Object[0])+name+
                                ResManager.loadKDString("已有进行中的的续签申请单，单据编号为",
                                        "RenewSignBillEdit_9","hr-hlcs-formplugin", new Object[0])+billno+ResManager.loadKDString(
                                "，不可发起续签","RenewSignBillEdit_10", "hr-hlcs-formplugin", new Object[0]));
                        e.setCancel(true);
                        continueOp=false;
                    }
                }
                // The transaction check needs a cached nonzero original-contract id and a person.
                // When HLCSEventUtil.singleTransactionCheck returns false, the operation is
                // cancelled.
                if(continueOp){
                    String oldcontractIdStr = this.getPageCache().get(CONTRACT_ID);
                    Long oldcontractId = HRStringUtils.isEmpty(oldcontractIdStr) ? null : Long.valueOf(oldcontractIdStr);
                    DynamicObject person = (DynamicObject)this.getModel().getValue("person");
                    String oldBillNo = (String)this.getModel().getValue("billno");
                    // 校验原合同是否存在进行中的其他事务
                    if (null != oldcontractId && 0L != oldcontractId && null != person) {
                        String pageTypeStr = ResManager.loadKDString("续签", "RenewSignBillEdit_7", "hr-hlcs-formplugin", new Object[0]);
                        if (!HLCSEventUtil.singleTransactionCheck(oldcontractId, person, oldBillNo, pageTypeStr, this.getView(), true)) {
                            e.setCancel(true);
                            break;
                        }
                    }
                }


                break;
            case "invalid":
                // Captures the bill number before invalidation so setTitleCard can show it on the
                // next bind.
                this.getPageCache().put("billno", billNo);
                break;

            case "delete":
                // Delete and discard are cancelled when HLCSEventUtil.deleteAndDiscardCheck
                // returns true for this bill; the message is passed to that check.
                errorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作", "RenewSignBillEdit_11", "hr-hlcs-formplugin", new Object[0]);
                e.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_renewsinglebill", errorMsg));
                break;
            case "discard":
                errorMsg = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作", "RenewSignBillEdit_13", "hr-hlcs-formplugin", new Object[0]);
                e.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_renewsinglebill", errorMsg));
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // When the user answers Yes to a confirmation whose callback id is save, submit or
        // approvepass, the same operation is invoked again with the op_afterconfirm variable set
        // to "true".
        super.confirmCallBack(e);
        switch (e.getCallBackId()) {
            case "save":
            case "submit":
            case "approvepass":
                if (e.getResult() == MessageBoxResult.Yes) {

                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(OP_AFTERCONFIRM, "true");
                    this.getView().invokeOperation(e.getCallBackId(), operateOption);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 在人员信息面板中打开基础信息页面，传入员工id和人员id
     *
     * @param opPage 页面标识
     */
    private void showBaseInfoPage(String opPage) {
        // Opens the given form inside the "perinfoap" container in view mode, passing the employee
        // and person ids, each null when the field is empty.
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
}
