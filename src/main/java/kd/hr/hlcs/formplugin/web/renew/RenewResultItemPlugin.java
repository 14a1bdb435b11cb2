/*
 * Turns each row of the renewal result entry into a renewal sign bill plus a linked intention
 * query record, then sends each query to the row's leader as a message. afterDoOperation drives
 * this: after a successful save it calls batchOp. batchOp builds every bill from header fields
 * (setBillInfo), row fields (setBillInfoFromEntry) and the code rule (initBillNo), and builds one
 * query per row with saveRenewQuery in a parallel array. All bills are saved in one operation
 * call, and the queries are stored and messaged only when that call is accepted. The bill id
 * generated before saving is what ties each query to its bill.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hlcs.business.service.helper.RenewQueryServiceHelper;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * 续签结果分录：批量生成续签单并发送续签意向征询
 */
public class RenewResultItemPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    /**
     * 子单据界面
     */
    private static final String SUBAP = "queryitemap";
    /**
     * 保存
     */
    private static final String SAVEOP = "save";

    /**
     * 分录按钮
     */
    private static final String BTN_ENTRYADD = "btnentryadd";
    /**
     * Disabled together with the add button once a save has generated the bills, so the saved rows
     * can no longer be added to, deleted or moved out.
     */
    private static final String BTN_ENTRYDEL = "btnentrydel";
    private static final String BTN_ENTRYOUT = "btnentryout";

    /**
     * 单据数组字段
     */
    private static final String[] BATCHBILLENTRY_COLUMNS =
            new String[]{"personnumber", "personname", "relimit", "restartdate", "reenddate", "signdate", "address",
            "telephone", "postcode", "fax", "cardnumber", "homeaddress", "phonenumber", "homepostcode", "email",
            "oldcontractno", "oldlimit", "oldstartdate", "oldenddate", "headsculpture", "oldcon", "oldsigncount",
            "affiliateadminorg", "empgroup", "ermanfileid", "ermanfilevid", "hrbu", "dependency", "dependencytype"};

    /**
     * 单据单选框等字段
     */
    private static final String[] BATCHBILLENTRY_DYCOLUMNS =
            new String[]{"adminorg", "position", "partya", "relimittype", "person", "credentialstype", "oldpartya",
                "oldleader", "oldlimittype", "employee", "job", "enterprise", "partyunitleader", "company"};

    /**
     * 注册事件监听
     *
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the toolbar control named toolbarap.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Runs after any form operation. Bill generation and the status switch happen only for
     * operations that succeeded, and the contractid parameter is cleared for each of them.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed form operation stops here, so no bills or query messages are generated for it.
        if (!e.getOperationResult().isSuccess()) {
            return;
        }
        boolean succeeded = false;
        switch (e.getOperateKey()) {
            case SAVEOP:
                // Bills and queries are generated only after the form's own save has succeeded.
                // The view turns read-only only if batchOp also reports success.
                succeeded = this.batchOp(SAVEOP);
                if (succeeded) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().setEnable(false, new String[]{BTN_ENTRYADD, BTN_ENTRYDEL, BTN_ENTRYOUT});
                }
                break;
            // Both modify and edit put the view back into edit status; the entry buttons are not
            // re-enabled here.
            case "modify":
            case "edit":
                this.getView().setStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
        // Clears contractid after every successful operation, whatever its key, before the view is
        // refreshed.
        this.getView().getFormShowParameter().setCustomParam("contractid", null);
        this.getView().updateView();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        HLCSEventUtil.setMainBuValue(this.getView(), model);
    }

    /**
     * 单据保存
     *
     * @param opKey 操作 保存或提交
     */
    private boolean batchOp(String opKey) {
        // Returns true when the bills are saved, or when no error text is collected from an
        // accepted operation. Returns false when there are no rows or the batch save is rejected.
        IDataModel model = this.getModel();

        boolean isError = false;
        DynamicObjectCollection billEntry = model.getEntryEntity("entryentity");
        // With no rows there is nothing to generate, so the user is told to pick people and
        // nothing is saved.
        if (billEntry == null || billEntry.size() < 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择需要发起续签申请的人员", "RenewResultItemPlugin_2",
                            "hr-hlcs-formplugin", new Object[0]));
            return false;
        }
        HRBaseServiceHelper help = new HRBaseServiceHelper("hlcs_renewsinglebill");
        // The two arrays are filled at the same index i, so the bill and the query built from one
        // row always sit at the same position.
        DynamicObject[] signBillDys = new DynamicObject[billEntry.size()];
        DynamicObject[] queryMessageBillDys = new DynamicObject[billEntry.size()];
        int i = 0;
        for (DynamicObject entryDy : billEntry) {
            DynamicObject signBillDy = help.generateEmptyDynamicObject();
            // Header fields are set first. None of them is among the copied row columns, so the
            // row copy does not overwrite them.
            this.setBillInfo(signBillDy, opKey);
            Long renewBillId = this.setBillInfoFromEntry(signBillDy, entryDy);
            // The number is taken after the header and row fields are filled, because the filled
            // bill is passed to the code rule lookup and number generation.
            this.initBillNo(signBillDy);
            signBillDys[i] = signBillDy;
            // The query is only built here, not stored. It carries the new bill's id so it can
            // point at a bill that is saved later in the same call.
            queryMessageBillDys[i] = this.saveRenewQuery(entryDy, renewBillId);
            i++;
        }
        // All bills go through one operation call. Query messages are stored and sent only when
        // that call succeeds and reports no validation errors.
        OperationResult opResult =
                OperationServiceHelper.executeOperate(opKey, "hlcs_renewsinglebill", signBillDys,
                        OperateOption.create());
        ValidateResultCollection errorLists = opResult.getValidateResult();
        // Labels the result notice by operation key. For example, opKey save yields the save label
        // followed by the success text; submit has its own label.
        Map<String, String> tipMappings = new HashMap<String, String>(2);
        tipMappings.put("submit", ResManager.loadKDString("提交", "RenewResultItemPlugin_0", "hr-hlcs-formplugin",
                new Object[0]));
        tipMappings.put(SAVEOP, ResManager.loadKDString("发送意向征询", "RenewResultItemPlugin_1", "hr-hlcs-formplugin",
                new Object[0]));
        // When no validation collection comes back, the else branch below reports success and
        // stores and sends the queries without checking isSuccess.
        if (errorLists != null) {
            List<ValidateResult> errResult = errorLists.getValidateErrors();
            // The operation succeeded with no validation errors: the query messages are stored
            // first, then sent. Storing first means the form link in each message opens a record
            // that already exists.
            if (opResult.isSuccess() && (errResult == null || errResult.size() < 1)) {
                this.getView().showSuccessNotification(tipMappings.get(opKey)
                        + ResManager.loadKDString("成功", "RenewResultItemPlugin_3", "hr-hlcs-formplugin", new Object[0]));
                RenewQueryServiceHelper.getInstance().saveQueryMessage(queryMessageBillDys);
                this.sendAndSaveQueryMessage(queryMessageBillDys);
                return true;
            }
            // Collects every error message from every validation result, one per line, to show as
            // the failure text.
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
            // If every validation result of a successful operation has an empty error list, isError
            // stays false. The method then returns true with no notice, and no query message is
            // stored or sent. A failure that is not a validation error is shown with the
            // operation's message.
            if (isError || !opResult.isSuccess()) {
                this.getView()
                        .showMessage(tipMappings.get(opKey)
                                + ResManager.loadKDString("失败", "RenewResultItemPlugin_4", "hr-hlcs-formplugin",
                                        new Object[0]),
                                isError ? errMsgs.toString() : opResult.getMessage(), MessageTypes.Default);
                return false;
            }
        } else {
            this.getView().showSuccessNotification(tipMappings.get(opKey)
                    + ResManager.loadKDString("成功", "RenewResultItemPlugin_3", "hr-hlcs-formplugin", new Object[0]));
            RenewQueryServiceHelper.getInstance().saveQueryMessage(queryMessageBillDys);
            this.sendAndSaveQueryMessage(queryMessageBillDys);
        }
        return true;
    }

    /**
     * 设置单据号
     *
     * @param signBillDy 续签单
     */
    private void initBillNo(DynamicObject signBillDy) {
        // The code rule is looked up for the bill entity with the filled bill. When no rule is
        // configured, billno is left unset here.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("hlcs_renewsinglebill", signBillDy,
                null);
        // 如果已经配置编码规则，则自动生成
        if (null != codeRuleInfo) {
            String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, signBillDy);
            signBillDy.set("billno", number);
        }
    }

    /**
     * 设置单据信息
     *
     * @param signBillDy 续签单
     * @param opKey 操作 保存或提交
     */
    private void setBillInfo(DynamicObject signBillDy, String opKey) {
        // Fills the fields shared by every bill of the batch: barcode, filler, fill date, org,
        // creation time, both statuses and the header's rule, batch and renew flag.
        IDataModel model = this.getModel();
        // A new barcode is generated for each bill from the current date and the RLC argument.
        String barCode = NumberGenerater.getInstance().generaterNextNumber(new Date(), "RLC");
        signBillDy.set("barcode", barCode);// 条形码

        // The current user is recorded as the filler of every bill in the batch.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date sysCurrentTime = new Date();
        signBillDy.set("filliner", userId); // 填报人
        signBillDy.set("fillindate", sysCurrentTime);// 填报日期

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_laborcontractsource");
        DynamicObject billDy = hrBaseServiceHelper.generateEmptyDynamicObject();

        // The header org may be null. The bill then gets a null org.
        DynamicObject orgDy = (DynamicObject) model.getValue("org");
        Long orgId = null;
        if (orgDy != null) {
            orgId = orgDy.getLong("id");
        }
        signBillDy.set("org", orgDy);

        signBillDy.set("createtime", new Date());
        // 设置审核状态为未提交
        signBillDy.set("auditstatus", "A");
        // 设置单据状态
        signBillDy.set("billstatus", "A");
        // Renew rule, batch number and the renew flag come from the header, so all bills of one
        // batch share them.
        DynamicObject renewRule = (DynamicObject) model.getValue("renewrule");
        String batchNo = (String) model.getValue("batchno");// 批次
        signBillDy.set("renewrule", renewRule);// 续签规则
        signBillDy.set("batchno", batchNo);// 批次
        signBillDy.set("isbillrenew", model.getValue("isrenew"));// 是否续签
    }

    /**
     * 赋值续签单
     *
     * @param signBillDy 续签单
     * @param entryDy 续签单分录
     */
    private Long setBillInfoFromEntry(DynamicObject signBillDy, DynamicObject entryDy) {
        // Plain values are copied field by field under the same names. Reference fields are copied
        // separately below with getDynamicObject.
        for (String field : BATCHBILLENTRY_COLUMNS) {
            signBillDy.set(field, entryDy.get(field));
        }

        for (String field : BATCHBILLENTRY_DYCOLUMNS) {
            signBillDy.set(field, entryDy.getDynamicObject(field));
        }
        // The id is generated before saving so that the query message built from the same row can
        // reference this bill.
        Long renewBillid = DBServiceHelper.genGlobalLongId();
        signBillDy.set("id", renewBillid);
        // The bill's quiryresult matches the value given to its query message in saveRenewQuery.
        signBillDy.set("quiryresult", "1");
        signBillDy.set("signstatus", "1");
        return renewBillid;
    }

    /**
     * 生成续签意向征询
     *
     * @param entryDy 续签分录
     */
    private DynamicObject saveRenewQuery(DynamicObject entryDy, Long renewBillId) {
        // Builds the query record for one row with a new id, audit fields for the current user,
        // the person's data and the renewal terms.
        DynamicObject quertMessageDy = RenewQueryServiceHelper.getInstance().getDynamicObject();
        Long queryMessageId = DBServiceHelper.genGlobalLongId();
        quertMessageDy.set("id", queryMessageId);
        quertMessageDy.set("createtime", new Date());
        quertMessageDy.set("modifytime", new Date());
        quertMessageDy.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        quertMessageDy.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        quertMessageDy.set("person", entryDy.getDynamicObject("person"));
        quertMessageDy.set("headsculpture", entryDy.getString("headsculpture"));
        quertMessageDy.set("employee", entryDy.getDynamicObject("employee"));
        // Only the id of the renewal limit type is stored here, while the bill receives the whole
        // referenced object.
        quertMessageDy.set("relimittype", entryDy.getLong("relimittype.id"));
        quertMessageDy.set("relimit", entryDy.getInt("relimit"));
        quertMessageDy.set("restartdate", entryDy.getDate("restartdate"));
        quertMessageDy.set("reenddate", entryDy.getDate("reenddate"));

        quertMessageDy.set("partya", entryDy.getDynamicObject("partya"));// 甲方信息
        quertMessageDy.set("oldenddate", entryDy.getDate("oldenddate"));
        // oldlimit is always 0 on the query, whatever the row holds.
        quertMessageDy.set("oldlimit", 0);
        quertMessageDy.set("adminorg", entryDy.getDynamicObject("adminorg"));
        quertMessageDy.set("position", entryDy.getDynamicObject("position"));
        quertMessageDy.set("job", entryDy.getDynamicObject("job"));
        // The leader is the recipient of the query message later, read back as leader.id in
        // sendAndSaveQueryMessage.
        quertMessageDy.set("leader", entryDy.getDynamicObject("leader"));
        quertMessageDy.set("renewbill", renewBillId);
        quertMessageDy.set("quiryresult", "1");
        return quertMessageDy;
    }

    /**
     * 发送意向征询消息并回写消息id
     *
     * @param queryMessageBillDys 续签意向征询
     */
    private void sendAndSaveQueryMessage(DynamicObject[] queryMessageBillDys) {
        // Sends one message per query, in array order. Each query must have a person, since its
        // name goes into the message text.
        for (DynamicObject queryMessage : queryMessageBillDys) {
            String personName = queryMessage.getDynamicObject("person").getString("name");
            String pkId = String.valueOf(queryMessage.getLong("id"));
            Long askPerson = queryMessage.getLong("leader.id");
            long messageId = this.sendMessageToLeader(personName, askPerson, pkId);
            // The id returned by the message center is kept on the query so it can be written back
            // below.
            queryMessage.set("message", messageId);
        }
        // Message ids are written back in one update, after all messages have been sent.
        RenewQueryServiceHelper.getInstance().updateMessage(queryMessageBillDys);
    }

    /**
     * 发送征询消息给领导
     *
     * @param personName 人
     * @param askPerson 询问人
     * @param pkId 单据id
     */
    private long sendMessageToLeader(String personName, Long askPerson, String pkId) {
        // Title and content are built by joining localized fragments around the person's name.
        String title = ResManager.loadKDString("请对", "RenewResultItemPlugin_5", "hr-hlcs-formplugin", new Object[0])
                + personName + ResManager.loadKDString("进行续签意向征询", "RenewResultItemPlugin_6", "hr-hlcs-formplugin",
                        new Object[0]);
        String content = ResManager.loadKDString("关于", "RenewResultItemPlugin_7", "hr-hlcs-formplugin", new Object[0])
                + personName + ResManager.loadKDString("续签意向征询情况，请进行评价！", "RenewResultItemPlugin_8",
                        "hr-hlcs-formplugin", new Object[0]);
        // The desktop link opens the stored query record by its id, which is why the queries are
        // stored before sending.
        String contentUrl =
                UrlService.getDomainContextUrl() + "/?formId=hlcs_querymessage&formPkId=" + pkId;
        // The leader is used both as the only recipient and, in sendMessage, as the sender.
        Long userId = askPerson;
        String tag = ResManager.loadKDString("续签意向征询", "RenewResultItemPlugin_9", "hr-hlcs-formplugin", new Object[0]);
        return this.sendMessage(pkId, title, content, contentUrl, userId, tag);
    }

    /**
     * 发送消息
     */
    private long sendMessage(String pkId, String title, String content, String contentUrl, Long userId, String tag) {
        // 移动端消息链接
        String client = UrlService.getDomainContextUrl();
        // Adds a slash only when the domain context URL lacks one, so the path joins with exactly
        // one separator.
        StringBuilder mobUrl = new StringBuilder(client);
        if (!client.trim().endsWith("/")) {
            mobUrl.append('/');
        }
        mobUrl.append("integration/yzjShareOpen.do?").append("mb_formId=").append("hlcs_querymessage_mob&formPkId=")
                .append(pkId);
        String mobileUrl =
                UrlService.getDomainContextUrl() + "/?formId=hlcs_querymessage_mob&formPkId=" + pkId;
        MessageInfo messageInfo = new MessageInfo();
        // 消息类型
        messageInfo.setType("message");
        // 标题
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setMobContentUrl(mobUrl.toString());
        // 消息接收人
        List<Long> userIds = new ArrayList<>();
        // The message goes to one recipient only, the user passed in.
        userIds.add(userId);
        messageInfo.setUserIds(userIds);
        // 发送人
        messageInfo.setSenderId(userId);
        // 发送时间
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        // 实体编码
        messageInfo.setEntityNumber("hlcs_querymessage");
        // 公共号
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);
        // Returns the id the message center assigns to the message. sendAndSaveQueryMessage stores
        // it on the query.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
