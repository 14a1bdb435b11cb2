/*
 * Shows and records an answer about contract renewal on a hlcs_querymessage record. When the page
 * loads, it looks up the record named by the formPkId parameter and writes two things to the page
 * cache: whether the record exists and its stored quiryresult. Before data binding, those cached
 * values decide what happens next: the page closes as an expired link, or it turns read-only
 * unless the result is "1". Two flex buttons drive the yes/no checkboxes. Saving or submitting
 * turns the choice into quiryresult "3" or "2", and an agree also messages the leader and stores
 * the message id. After a successful save, the result is copied onto the linked renewal bill.
 */
package kd.hr.hlcs.formplugin.web.renew;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hlcs.business.service.helper.RenewSignServiceHelper;

/**
 * @description: 续签意向书
 */
public class QueryMessageEdit extends HRDataBaseEdit {
    //按钮标识
    private static final String BTN_SAVE = "save";
    /**
     * Both button keys are matched with contains, so any operation key holding "save" or "submit"
     * passes the checks in beforeDoOperation and afterDoOperation.
     */
    private static final String BTN_SUBMIT = "submit";
    /**
     * 同意按钮
     */
    private static final String FLEX_AGREE = "flexagree";
    /**
     * 不同意按钮
     */
    private static final String FLEX_DISAGREE = "flexdisagree";
    /**
     * “是”字段
     */
    private static final String FIELD_CHECKBOXAGREE = "checkboxagree";
    /**
     * “否”字段
     */
    private static final String FIELD_CHECKBOXDISAGREE = "checkboxdisagree";

    /**
     * 询问结果
     */
    private static final String FIELD_QUIRYRESULT = "quiryresult";
    /**
     * 同意标识
     */
    private static final String INT_AGREE = "3";
    /**
     * 不同意标识
     */
    private static final String INT_DISAGREE = "2";
    /**
     * 询问人员字段
     */
    private static final String KEY_ASKPERSON = "askperson";
    /**
     * 页面是否数据失效
     */
    private static final String CACHEKEY_DATA_INVALID = "isDataInvalid";
    /**
     * 询问结果缓存key
     */
    private static final String CACHEKEY_QUIRYRESULT = "quiryresult";

    /**
     * 事件监听
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // click reacts only to the two flex keys; each of them toggles a checkbox instead of the
        // user ticking it directly.
        this.addClickListeners(new String[]{FLEX_AGREE, FLEX_DISAGREE, FIELD_CHECKBOXAGREE});
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Each button owns one checkbox and treats the other as its opposite. Example: pressing
        // agree while disagree is ticked only clears and re-enables disagree, leaving agree
        // unticked. A second press then ticks agree and disables it, so it stays set until the
        // disagree button is pressed.
        if (FLEX_AGREE.equals(key) || FLEX_DISAGREE.equals(key)) {
            String propertyName = FLEX_AGREE.equals(key) ? FIELD_CHECKBOXAGREE : FIELD_CHECKBOXDISAGREE;
            String anotherPropertyName = FLEX_AGREE.equals(key) ? FIELD_CHECKBOXDISAGREE : FIELD_CHECKBOXAGREE;
            Boolean value = (Boolean) this.getModel().getValue(anotherPropertyName);
            if (value) {
                this.getModel().setValue(anotherPropertyName, false);
                this.getView().setEnable(true, new String[]{anotherPropertyName});
            } else {
                this.getModel().setValue(propertyName, true);
                this.getView().setEnable(false, new String[]{propertyName});
            }
        }
    }

    /**
     * 根据formPkId校验询问数据，并将数据状态写入页面缓存
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // This runs before data binding, so the flags written to the page cache here are what
        // checkDataStatus later reads. The cache is keyed by this page's id, so each open page
        // keeps its own flags.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();

        // 获取formPkId
        String pkId = billShowParameter.getCustomParam("formPkId");
        // 校验formPkId对应的数据状态是否有效
        HRBaseServiceHelper queryMessageHelper = new HRBaseServiceHelper("hlcs_querymessage");
        QFilter idFilter = new QFilter("id", "=", pkId);
        String select = "id,quiryresult";
        QFilter[] filters = {idFilter};
        // Only id and quiryresult are loaded. A null result means no record carries the given
        // formPkId, and the page is then treated as an expired link.
        DynamicObject askObj = queryMessageHelper.queryOne(select, filters);

        //查询BOS默认提供的当前页面的缓存cache
        String pageId = billShowParameter.getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);

        if (askObj == null) {
            // 无数据，标记为失效
            pageCache.put(CACHEKEY_DATA_INVALID, true);
        } else {
            // 有数据，加载询问信息
            billShowParameter.setPkId(pkId);
            // 有数据，设置缓存
            pageCache.put(CACHEKEY_DATA_INVALID, false);

            String queryResult = (String) askObj.get(FIELD_QUIRYRESULT);
            pageCache.put(CACHEKEY_QUIRYRESULT, queryResult);
        }
    }

    /**
     * Hides the comment label, then validates the cached status, then embeds the person info page.
     * checkDataStatus depends on loadCustomControlMetas having filled the cache for this page
     * first.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, new String[]{"lblcomment"});
        // 检查状态
        checkDataStatus();
        showBaseInfoPage("hlcs_contractperinfo");
    }

    /**
     * 在容器中展示人员基本信息页面
     */
    private void showBaseInfoPage(String opPage) {
        IDataModel model = this.getModel();
        // Either reference may be empty; the matching id then stays null and is handed to the
        // embedded page as null.
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        DynamicObject person = (DynamicObject) model.getValue("person");
        Long employeeId = null;
        Long personId = null;
        if (employee != null) {
            employeeId = employee.getLong("id");
        }
        if (person != null) {
            personId = person.getLong("id");
        }

        //调用表单页面，perinfoap为页面内容器的标识
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setTargetKey("perinfoap");
        formShowParameter.setFormId(opPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("employee", employeeId);
        formShowParameter.setCustomParam("person", personId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 设置数据状态
     */
    private void checkDataStatus() {
        //获取bos默认提供的当前页面的缓存cache
        String pageId = this.getView().getFormShowParameter().getPageId();
        HRPageCache pageCache = new HRPageCache(pageId);
        // loadCustomControlMetas writes this flag in both of its branches: true when the record is
        // missing, false otherwise.
        boolean isInvalid = pageCache.get(CACHEKEY_DATA_INVALID, boolean.class);
        if (isInvalid) {
            // 如果数据无效，关闭页面，并提示
            this.getView().close();
            // The tip is raised on the parent view because this view is closing. sendFormAction
            // then pushes the parent's queued actions to the client so the tip appears there.
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("该链接已失效！", "QueryMessageEdit_0", "hr-hlcs-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            // 根据缓存中数据状态，设置操作状态
            String queryResult = pageCache.get(CACHEKEY_QUIRYRESULT, String.class);
            // Any stored result other than "1" locks the form. For example, a record already
            // answered with "3" opens with no save bar and with its choice and description
            // disabled.
            if (!HRStringUtils.equals(queryResult, "1")) {
                setOperateStatusCantEdit();
            }
        }
    }

    /**
     * 如果状态不是待确认，各按钮不可见
     */
    private void setOperateStatusCantEdit() {
        // Called both for an already answered record and after a successful save, so the same page
        // stops offering save once an answer exists.
        this.getView().setVisible(false, new String[]{"save_bar", "resend_bar", "refresh_bar"});
        this.getView().setEnable(false, new String[]{FLEX_AGREE, FLEX_DISAGREE, "description"});

    }

    /**
     * 如果询问人员即被询问人本人，评价标签改为自我评价
     */
    private void mySelfRegularAsk() {
        // 个人信息id
        Object personId = this.getView().getFormShowParameter().getCustomParam("person");
        // 询问人员
        Object askPersonId = this.getView().getFormShowParameter().getCustomParam(KEY_ASKPERSON);
        // Compares the person and askperson page parameters, not model fields. On a match, the
        // comment label is relabelled as a self-evaluation.
        if (HRObjectUtils.equals(personId, askPersonId)) {
            Label lblAskComment = this.getView().getControl("lblaskcomment");
            lblAskComment.setText(ResManager.loadKDString("自我评价：", "QueryMessageEdit_1", "hr-hlcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.contains(BTN_SAVE) || operateKey.contains(BTN_SUBMIT)) {
            //获取bos默认提供的当前页面的缓存cache
            final HRPageCache pageCache = new HRPageCache(this.getView().getPageId());
            // Agree is tested before disagree; the click handler keeps at most one of the two
            // boxes ticked.
            Boolean value = (Boolean) this.getModel().getValue(FIELD_CHECKBOXAGREE);
            // Agree stores "3" and notifies the leader before the save runs. Disagree stores "2"
            // and sends no message. With neither box ticked the save is cancelled.
            if (value) {
                // 用户点击“是”
                this.getModel().setValue(FIELD_QUIRYRESULT, INT_AGREE);
                //给领导发消息
                sendAndSaveQueryMessage();
            } else if ((Boolean) this.getModel().getValue(FIELD_CHECKBOXDISAGREE)) {
                // 用户点击“否”
                this.getModel().setValue(FIELD_QUIRYRESULT, INT_DISAGREE);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择是否同意续签", "QueryMessageEdit_7", "hr-hlcs-formplugin", new Object[0]));
                // Cancelling stops the operation before anything is written, so no message is sent
                // and the renewal bill is not touched.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // isSuccess keeps a result whose save failed from being copied to the renewal bill.
        if ((operateKey.contains(BTN_SAVE) || operateKey.contains(BTN_SUBMIT))
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Once saved, buttons are locked first, then the result is copied to the renewal bill.
            setOperateStatusCantEdit();
            updateRenewSignQueryStatus();
        }

    }

    /**
     * 更新续签意向询问状态
     */
    private void updateRenewSignQueryStatus() {
        Object renewSignId = this.getModel().getValue("renewbill");
        String queryResult = String.valueOf(this.getModel().getValue(FIELD_QUIRYRESULT));
        // Only a refusal sets a renewal flag: "2" maps to "0", while "3" and any other value pass
        // an empty string. String.valueOf turns a null result into "null", which also falls to the
        // default.
        String isRenew = "";
        switch (queryResult) {
            case INT_DISAGREE:
                isRenew = "0";
                break;
            default:
        }
        RenewSignServiceHelper.getInstance().updateQueryResult(renewSignId, queryResult, isRenew);
    }

    /**
     * 给领导发送征询消息，并保存消息id
     */
    private void sendAndSaveQueryMessage() {
        //给领导发消息
        DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
        // Both person and leader must be filled. getString or getLong on a null reference throws
        // here, inside beforeDoOperation, before the save proceeds.
        String personName = personDy.getString("name");
        String pkId = String.valueOf(this.getModel().getValue("id"));
        Long askPerson = personDy.getLong("id");
        DynamicObject leaderDy = (DynamicObject) this.getModel().getValue("leader");
        // 询问人员是被询问人的领导
        askPerson = leaderDy.getLong("id");
        long messageId = sendMessageToLeader(personName, askPerson, pkId);

        //信息传递单保存
        DynamicObject queryMessage = getModel().getDataEntity();
        // The message id goes into the current data entity. updateOne writes that entity,
        // including the quiryresult just set to "3", before the save operation itself runs.
        queryMessage.set("message", messageId);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hlcs_querymessage");
        helper.updateOne(queryMessage);
    }

    private long sendMessageToLeader(final String personName, final Long askPerson, String pkId) {
        // 发送消息
        String title = ResManager.loadKDString("请对", "QueryMessageEdit_2", "hr-hlcs-formplugin", new Object[0])
                + personName
                + ResManager.loadKDString("进行续签意向征询", "QueryMessageEdit_3", "hr-hlcs-formplugin", new Object[0]);
        String content = ResManager.loadKDString("关于", "QueryMessageEdit_4", "hr-hlcs-formplugin", new Object[0])
                + personName
                + ResManager.loadKDString("续签意向征询情况，请进行评价！", "QueryMessageEdit_5", "hr-hlcs-formplugin", new Object[0]);
        // The desktop link passes this record's id as formPkId, the same parameter
        // loadCustomControlMetas resolves into a record.
        String contentUrl = UrlService.getDomainContextUrl() + "/?formId=hlcs_quertpermsg&formPkId=" + pkId;
        Long userId = askPerson;
        String tag = ResManager.loadKDString("续签意向征询", "QueryMessageEdit_6", "hr-hlcs-formplugin", new Object[0]);
        // Title and content each wrap the person's name between two localized fragments; pkId is
        // passed on for the mobile link.
        return sendMessage(pkId, title, content, contentUrl, userId, tag);
    }

    /**
     * 发送消息
     *
     * @param title
     * @param content
     * @param contentUrl
     * @param userId
     * @param tag
     */
    private long sendMessage(String pkId, String title, String content, String contentUrl, Long userId, String tag) {
        String client = UrlService.getDomainContextUrl();
        final StringBuilder mobUrl = new StringBuilder(client);
        // A separator is added only when the context URL lacks a trailing slash, so one slash
        // joins it to the integration path.
        if (!client.trim().endsWith("/")) {
            mobUrl.append("/");
        }
        mobUrl.append("integration/yzjShareOpen.do?")
                .append("mb_formId=")
                .append("hlcs_quertpermsg_mob")
                .append("&formPkId=")
                .append(pkId);

        String mobileUrl = UrlService.getDomainContextUrl() + "/?formId=hlcs_querymessage_mob&formPkId=" + pkId;

        final MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setContentUrl(contentUrl);
        messageInfo.setMobContentUrl(mobUrl.toString());
        List<Long> userIds = new ArrayList<Long>();
        // The leader's id is both the only recipient and the sender.
        userIds.add(userId);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(userId);
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setEntityNumber("hlcs_quertpermsg");
        messageInfo.setPubaccNumber("flowassist");
        messageInfo.setOperation("edit");
        messageInfo.setTag(tag);
        // The value returned here is what sendAndSaveQueryMessage stores in the message field of
        // the record.
        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }
}
