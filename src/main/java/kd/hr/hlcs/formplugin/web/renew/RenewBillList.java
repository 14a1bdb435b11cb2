/*
 * Provides the list view for contract renewal bills. It filters the list by a batch parameter,
 * opens bills read-only with their status passed along, checks delete and discard requests, and
 * sends signing notices and urge reminders. Signing notices start with the sendmsg operation and
 * go through sendSignMsg, which gathers person ids and opens a modal notify form; that form's
 * close callback reports the outcome. Urge reminders start with a click on the query icon column,
 * pass a status check and a confirm box, and reach showQueryMsg. showQueryMsg calls
 * sendAskUrgeMessage to retract and resend the platform message, then calls updateRegularListById
 * to flag the bill. packageData decides which rows show the query icon at all.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hlcs.business.service.helper.RenewQueryServiceHelper;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;
import kd.hr.hlcs.formplugin.web.HLCSFilterList;
import kd.hr.hlcs.formplugin.web.common.HLCSEventUtil;

/**
 * 续签单据列表界面插件
 */
public class RenewBillList extends HLCSFilterList {
    private Log logger = LogFactory.getLog(RenewBillList.class);
    private static final String QUERY_ICON = "queryicon";
    /**
     * Toolbar item key registered for click events in registerListener. afterDoOperation also
     * compares it with the operate key to decide whether to show the consultation reminder success
     * notice.
     */
    private static final String KEY_BARQUERY = "bar_query";

    /**
     * 事件监听注册
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_BARQUERY);
    }

    /**
     * 操作完成后调用
     *
     * @param args 操作事件参数。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // The signing notice is sent only after the platform has run the sendmsg operation. Any
        // validation error from that run stops here, with a log entry but no notice to the user.
        if ("sendmsg".equals(opKey)) {
            OperationResult opResult = args.getOperationResult();
            ValidateResultCollection errorLists = null;
            if (opResult != null) {
                errorLists = opResult.getValidateResult();
            }
            if (errorLists != null) {
                List<ValidateResult> errResult = errorLists.getValidateErrors();
                if (errResult != null && errResult.size() > 0) {
                    logger.error("操作错误，发送签订通知终止");
                    return;
                }
            }
            // The selection decides the path. More than one row opens a confirmation form built by
            // HLCSEventUtil. One row goes straight to sendSignMsg, and zero rows also reach
            // sendSignMsg, which returns at once.
            IListView listview = (IListView) this.getView();
            ListSelectedRowCollection selectRow = listview.getSelectedRows();
            if (selectRow.size() > 1) {
                FormShowParameter showParameter = HLCSEventUtil.showConfirmBeforeSendMsg(selectRow, "renew");
                getView().showForm(showParameter);
            } else {
                sendSignMsg(selectRow);
            }
        } else if (KEY_BARQUERY.equals(opKey)) {
            // The success notice appears only when the operation result reports success; a failed
            // result shows nothing here.
            if (args.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送征询提醒成功", "RenewBillList_17", "hr-hlcs-formplugin"));
            }
        }
    }

    /**
     * 过滤条件设置事件
     *
     * @param e 参数对象
     */
    public void setFilter(SetFilterEvent e) {
        String noiceBanchNo = this.getView().getFormShowParameter().getCustomParam("noicebanchno");
        // The noicebanchno custom parameter passed by whoever opened this list controls the
        // filter. The value all keeps rows whose publicstatus is 1, any other value keeps rows of
        // that batch, and an absent parameter adds no filter.
        if (null != noiceBanchNo) {
            switch (noiceBanchNo) {
                case "all":
                    QFilter allFilter = new QFilter("publicstatus", "=", "1");
                    e.getQFilters().add(allFilter);
                    break;
                default:
                    QFilter noiceBanchNoFilter = new QFilter("noicebanchno", "=", noiceBanchNo);
                    e.getQFilters().add(noiceBanchNoFilter);
            }
        }
    }

    /**
     * 根据选中的数据，生成发送消息参数form，打开动态消息表单供用户选择
     *
     * @param selectRow 选中的数据
     */
    private void sendSignMsg(ListSelectedRowCollection selectRow) {
        // A null or empty selection opens no form and sends nothing.
        if (selectRow == null || selectRow.size() < 1) {
            return;
        }
        List<Object> pkIds = new ArrayList<>();
        for (ListSelectedRow row : selectRow) {
            pkIds.add(row.getPrimaryKeyValue());
        }
        // Reloads the selected renewal bills to read both the linked person id and the person
        // number, because a bill may carry only a number.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        QFilter filter = new QFilter("id", "in", pkIds);
        QFilter[] filters = {filter};
        DynamicObject[] signBills = hrBaseServiceHelper.query("id,personnumber,person.id", filters);
        List<Long> userIds = new ArrayList<>();
        if (signBills != null && signBills.length > 0) {
            List<String> perNums = new ArrayList<>();
            for (DynamicObject dy : signBills) {
                Long personId = dy.getLong("person.id");
                String personNumber = dy.getString("personnumber");
                // A null or zero person id means the bill has no linked person, so its number is
                // kept for a second lookup. For example, bills with person ids 5 and 0 give
                // userIds [5] and one number left to resolve.
                if (personId == null || personId == 0) {
                    perNums.add(personNumber);
                } else {
                    userIds.add(personId);
                }
            }
            // Resolves the leftover numbers against hers_person and adds the ids found, so userIds
            // mixes ids from both sources. A number with no matching person adds nothing.
            hrBaseServiceHelper = new HRBaseServiceHelper("hers_person");
            filter = new QFilter("number", "in", perNums);
            filters = new QFilter[]{filter};
            DynamicObject[] personDys = hrBaseServiceHelper.query(filters);
            if (personDys != null && personDys.length > 0) {
                for (DynamicObject dy : personDys) {
                    userIds.add(dy.getLong("id"));
                }
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hlcs_renewsignnotify");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The collected ids go to the hlcs_renewsignnotify form as its id parameter. The sendmsg
        // close callback sends that form's answer back to closedCallBack.
        showParameter.setCustomParam("id", userIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "sendmsg"));
        this.getView().showForm(showParameter);
    }

    /**
     * 动态消息弹出框的回调方法。
     *
     * @param e 返回动态字符串
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the notify form opened by sendSignMsg uses the sendmsg action id. An empty return
        // shows nothing, the text success shows the success notice, and any other text shows the
        // failure notice.
        if ("sendmsg".equals(actionId)) {
            String returnData = (String) e.getReturnData();
            if (HRStringUtils.isEmpty(returnData)) {
                return;
            }
            if ("success".equals(returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送签订通知成功", "RenewBillList_18", "hr-hlcs-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("发送签订通知失败", "RenewBillList_19", "hr-hlcs-formplugin"));
            }
        }
    }


    /**
     * 打开续签单据，需要区分是新增打开还是编辑（查看）
     *
     * @param e 打开事件对象
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // Both EDIT and VIEW requests are switched to VIEW, so an existing bill never opens
        // editable from this list. The caption gets the person name of the focused row, and the
        // bill's auditstatus and constatus are passed as custom parameters for the bill form.
        if (billShowParameter.getStatus().equals(OperationStatus.EDIT)
                || billShowParameter.getStatus().equals(OperationStatus.VIEW)) {
            IListView listView = (IListView) this.getView();
            Object rowId = listView.getFocusRowPkId();
            String personName = RenewSignServiceHelper.getPersonNameById(rowId);
            billShowParameter.setCaption(ResManager.loadKDString("续签申请单 - ", "RenewBillList_2",
                    "hr-hlcs-formplugin") + personName);
            // The bill for the focused row is read by its primary key, and its fields are used
            // directly, so the row must still exist.
            DynamicObject rowDy = RenewSignServiceHelper.getInstance().queryOne(rowId);
            billShowParameter.setCustomParam("auditstatus", rowDy.getString("auditstatus"));
            billShowParameter.setCustomParam("constatus", rowDy.getString("constatus"));
            billShowParameter.setStatus(OperationStatus.VIEW);
        } else if (billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            billShowParameter.setCaption(ResManager.loadKDString("新增续签申请单", "RenewBillList_3",
                    "hr-hlcs-formplugin"));
            // New bills get only a caption and the isNew marker, with no status parameters.
            billShowParameter.setCustomParam("isNew", "isNew");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // The event source is the column being rendered. Only the queryicon column is changed;
        // every other column keeps its default formatting.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        StringBuilder stringBuilder = new StringBuilder();
        String fieldKey = columnDesc.getFieldKey();
        switch (fieldKey) {
            case QUERY_ICON:
                // String.valueOf turns a missing quiryresult into the text null, which matches
                // neither case. Only the values 1 and 3 get the icon value, so the clickable icon
                // appears only on those rows.
                String quiryResult = String.valueOf(e.getRowData()
                        .get("quiryresult"));
                if (HRStringUtils.equals("1", quiryResult) ||
                        HRStringUtils.equals("3", quiryResult)) {
                    setStatusIconValue(e, stringBuilder);
                }
                break;
        }
    }

    /**
     * 操作执行前校验
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IListView view = (IListView) this.getView();
        // 获取选中的数据
        ListSelectedRowCollection data = args.getListSelectedData();
        // Primary keys are cast to Long, so every selected row must have a Long id or the cast
        // fails before any check runs.
        List<Long> ids = data.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        switch (key) {
            case "delete":
                String deleteErrorMsg = ResManager.loadKDString("暂存的单据才能删除，请先撤销至暂存状态再行删除操作",
                        "RenewBillList_20", "hr-hlcs-formplugin");
                // The check result becomes the cancel flag. Delete and discard differ only in the
                // message passed, and each message says the bill must be back in the staged state
                // first.
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_renewsinglebill", deleteErrorMsg));
                break;
            case "discard":
                String discardErrorMsg = ResManager.loadKDString("暂存的单据才能废弃，请先撤销至暂存状态再行废弃操作",
                        "RenewBillList_22", "hr-hlcs-formplugin");
                args.setCancel(HLCSEventUtil.deleteAndDiscardCheck(view, ids, "hlcs_renewsinglebill", discardErrorMsg));
                break;
        }
    }

    /**
     * 设置状态栏图标值
     *
     * @param e 事件对象
     * @param stringBuilder 字符串
     */
    private void setStatusIconValue(PackageDataEvent e,
                                    StringBuilder stringBuilder) {
        // The value set is always the text 1, and it becomes the formatted content of the query
        // icon cell.
        stringBuilder.append(String.format("%s", 1));
        e.setFormatValue(stringBuilder);
    }

    /**
     * 列表超链接监听
     *
     * @param args 事件参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldKey = args.getHyperLinkClickEvent().getFieldName();
        // Only clicks on the query icon column are handled. The default link action is cancelled,
        // so the click only starts the urge flow.
        if (HRStringUtils.equals(QUERY_ICON, fieldKey)) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The status is read fresh from the stored bill rather than from the row data, then
            // checked against the allowed audit statuses. Status C qualifies only when constatus
            // is 0.
            DynamicObject focusDy = RenewSignServiceHelper.getInstance().queryOne(listView.getFocusRowPkId());
            String auditStatus = focusDy.getString("auditstatus");
            String conStatus = focusDy.getString("constatus");
            //审批状态为暂存、已提交、待重新提交、审批中、审批通过未生效的可发送催办
            if (!(HRStringUtils.equals("A", auditStatus)
                    || HRStringUtils.equals("B", auditStatus)
                    || HRStringUtils.equals("D", auditStatus)
                    || HRStringUtils.equals("G", auditStatus)
                    || (HRStringUtils.equals("C", auditStatus)
                        && HRStringUtils.equals("0", conStatus)))){
                this.getView().showErrorNotification(ResManager.loadKDString("只可向审批状态为暂存/已提交/待重新提交/审批中/审批通过未生效的单据发送催办",
                        "RenewBillList_5", "hr-hlcs-formplugin"));
            } else {
                // The callback id renew is the value that confirmCallBack and showQueryMsg match
                // on.
                ConfirmCallBackListener callBack = new ConfirmCallBackListener("renew", this);
                // 展示二次确认框
                getView().showConfirm(ResManager.loadKDString("你确定要发送催办消息吗？", "RenewBillList_4"
                        , "hr-hlcs-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, callBack);
            }
        }
    }

    /**
     * 催办确认框回调，确认后向焦点行对应的意向征询发送催办消息
     *
     * @param messageBoxClosedEvent 弹框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IListView listview = (IListView) this.getView();
        // Continues only for the renew confirm, and only when the result value equals the string
        // form of MessageBoxResult.Yes. The focused row is read again at this point, so it is the
        // row focused when the box closes that gets the reminder.
        if (HRStringUtils.equals(callBackId, "renew")
                && HRStringUtils.equals(String.valueOf(MessageBoxResult.Yes), messageBoxClosedEvent.getResultValue())) {
            Object rowId = listview.getFocusRowPkId();
            DynamicObject queryMsgs = RenewQueryServiceHelper.getInstance().queryQueryMsgByRenewBillId(rowId);
            showQueryMsg(queryMsgs, rowId, callBackId);
        }
    }

    // 发送催办消息并提示发送结果
    private void showQueryMsg(DynamicObject queryMsgs, Object rowId, String callBackId) {
        // No consultation record for the bill means there is nothing to urge, so an error is shown
        // and no message is sent.
        if (ObjectUtils.isEmpty(queryMsgs)) {
            this.getView().showErrorNotification(ResManager.loadKDString("选中人员没有发送过意向征询",
                    "RenewBillList_6", "hr-hlcs-formplugin"));
            return;
        }
        String quiryResult = queryMsgs.getString("quiryresult");
        // A false result means the 24-hour limit blocked the send. The notice shown depends on the
        // callback id: renew gives the urge wording, and any id containing barquery gives the
        // reminder wording.
        boolean isUrge = sendAskUrgeMessage(rowId, quiryResult);
        // The bill is marked as reminded and its remind time is reset only when the urge was sent.
        if (isUrge) {
            updateRegularListById(rowId);
        }
        if (HRStringUtils.equals(callBackId, "renew")) {
            if (!isUrge) {
                this.getView().showErrorNotification(ResManager.loadKDString("催办消息已经发送，请不要在一天之内多次催办。",
                        "RenewBillList_7", "hr-hlcs-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送催办消息成功",
                        "RenewBillList_8", "hr-hlcs-formplugin"));
            }
        } else if (callBackId.contains("barquery")) {
            if (!isUrge) {
                this.getView().showErrorNotification(ResManager.loadKDString("征询提醒已经发送，请不要在一天之内多次发送。",
                        "RenewBillList_16", "hr-hlcs-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("发送征询提醒成功",
                        "RenewBillList_17", "hr-hlcs-formplugin"));
            }
        }
    }

    /**
     * 标记续签单据已提醒并记录提醒时间
     *
     * @param rowId 行实体ID
     */
    public static void updateRegularListById(Object rowId) {
        // Loads only id, isremind and remindtime, sets isremind to 1 and remindtime to now, then
        // saves. The bill found by rowId must exist, because the result is used without a null
        // check.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_renewsinglebill");
        DynamicObject renewBill = helper.queryOne("id,isremind,remindtime",
                new QFilter[]{new QFilter("id", "=", rowId)});
        renewBill.set("isremind", "1");
        renewBill.set("remindtime", new Date());
        helper.updateOne(renewBill);
    }

    /**
     * 发送征询意见单催办消息
     *
     * @param rowId      续签单据ID
     * @param quiryResult    征询意见结果是自评还是他评
     * @return 发送状态
     */
    public boolean sendAskUrgeMessage(Object rowId, String quiryResult) {
        // Loads the consultation record linked to the renewal bill. Its modifytime and oldlimit
        // fields together act as a once-per-day guard on urging.
        HRBaseServiceHelper askPersonHelper = new HRBaseServiceHelper("hlcs_querymessage");
        QFilter idFilter = new QFilter("renewbill","=",rowId);
        QFilter[] filters = {idFilter};
        String select = "id,person,message,leader,creator,createtime,modifier,modifytime,oldlimit";
        DynamicObject askPersonObj = askPersonHelper.queryOne(select, filters);
        String personName = askPersonObj.getString("person.name");
        String pkId = askPersonObj.get("id").toString();
        Long msgId = askPersonObj.getLong("message");
        Date createTime = askPersonObj.getDate("createtime");
        Date modifyTime = askPersonObj.getDate("modifytime");
        int oldLimit = askPersonObj.getInt("oldlimit");
        // modifier and modifytime are set on the record before the check, but the local modifyTime
        // already holds the stored value. The check therefore uses the time of the previous
        // change, and the new values are saved only if the send goes ahead.
        askPersonObj.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        askPersonObj.set("modifytime", new Date());

        Date nowTime = new Date();
        // A record that was never modified falls back to its creation time, so the first urge is
        // measured from when the consultation was created.
        if (modifyTime == null) {
            modifyTime = createTime;
        }
        // The send is blocked only when the gap is under 86400000 and oldlimit is 1. For example,
        // a record changed 10 hours ago with oldlimit 1 returns false, while one changed 30 hours
        // ago, or one with oldlimit 0, is sent again.
        long diffTime = HRDateTimeUtils.dateDiff(modifyTime, nowTime);
        //判断24小时内上次发送的消息是否为旧限制 0 代表旧限制，1 代表新限制
        if ((diffTime < 86400000L) && (1 == oldLimit)) {
            return false;
        }
        // 撤回之前发送的消息。
        MessageCenterServiceHelper.retractMessage(msgId);
        // 构建动态消息内容。
        String title = ResManager.loadKDString("请尽快反馈", "RenewBillList_9", "hr-hlcs-formplugin")
                + personName + ResManager.loadKDString("的续签意向征询，您的意见很重要！", "RenewBillList_10",
                "hr-hlcs-formplugin");
        String content = ResManager.loadKDString("关于", "RenewBillList_11", "hr-hlcs-formplugin")
                + personName + ResManager.loadKDString("续签意向征询情况，请进行评价！", "RenewBillList_12",
                "hr-hlcs-formplugin");
        // The desktop link opens the hlcs_querymessage form for this record's id. The mobile link
        // is built separately in sendMessage from the page key chosen here.
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hlcs_querymessage&formPkId=" + pkId;
        String mobPageValue = "hlcs_querymessage_mob";
        Long userId = askPersonObj.getLong("leader.id");
        String tag = ResManager.loadKDString("续签意向征询",
                "RenewBillList_13", "hr-hlcs-formplugin");
        // For quiryresult 3, the title and content switch to the self-evaluation wording and the
        // mobile page becomes hlcs_quertpermsg_mob. Any other value keeps the wording built above
        // and the recipient stays the leader.
        if (HRStringUtils.equals("3", quiryResult)){
            title = ResManager.loadKDString("续签意向征询评价，请注意查看！",
                    "RenewBillList_14", "hr-hlcs-formplugin");
            content = ResManager.loadKDString("请进行自我评价！",
                    "RenewBillList_15", "hr-hlcs-formplugin");
            mobPageValue = "hlcs_quertpermsg_mob";
        }
        // 发送动态消息。
        long messageId = sendMessage(pkId, title, content, contentUrl, userId, tag, mobPageValue);

        // set 本次消息id并更新
        askPersonObj.set("message", messageId);

        // 旧限制设置为1，代表本次发送是新限制
        askPersonObj.set("oldlimit", 1);
        // Saving the new message id with oldlimit 1 and the fresh modifytime starts a new 24-hour
        // window for the next urge on this record.
        askPersonHelper.updateOne(askPersonObj);
        return true;
    }

    private long sendMessage(String pkId, String title, String content, String contentUrl, Long userId
            , String tag, String mobPageValue) {
        String client = UrlService.getDomainContextUrl();
        StringBuilder mobUrl = new StringBuilder(client);
        // A slash is added only when the domain URL lacks a trailing one. The mobile link then
        // reads domain, slash, integration/yzjShareOpen.do, followed by the mb_formId and formPkId
        // query parameters.
        if (!client.trim().endsWith("/")) {
            mobUrl.append("/");
        }
        mobUrl.append("integration/yzjShareOpen.do?").append("mb_formId=")
                .append(mobPageValue).append("&formPkId=").append(pkId);
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setMobContentUrl(mobUrl.toString());
        List<Long> userIds = new ArrayList<>();
        // The single recipient is also set as the sender, and the message is tied to the
        // hlcs_querymessage entity with the edit operation. The id returned by the message center
        // is what sendAskUrgeMessage stores on the record.
        userIds.add(userId);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(userId);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setEntityNumber("hlcs_querymessage");
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

}
